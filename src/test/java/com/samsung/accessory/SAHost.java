package com.samsung.accessory;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * The host's part, as Android does it for this app inside Robolectric: the application is created
 * from the manifest, broadcasts reach the manifest's receivers, started services are created and
 * given their intents, and a bind of an action gets the binder of the service that the manifest
 * declares for it.
 */
public final class SAHost {
    private static final Map<String, ServiceController<? extends Service>> sServices = new HashMap<>();
    private static final Map<String, IBinder> sBinders = new HashMap<>();

    private SAHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Delivers the boot broadcasts as Android does after the application starts. */
    public static void boot() {
        answerBinds();
        app().sendBroadcast(new Intent("android.intent.action.LOCKED_BOOT_COMPLETED"));
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        pump(0);
    }

    /** Binds the service that the manifest declares for the action, creating it on first use. */
    public static IBinder bind(String action) {
        Intent intent = new Intent(action).setPackage(app().getPackageName());
        ResolveInfo info = app().getPackageManager().resolveService(intent, 0);
        ServiceController<? extends Service> service = service(info.serviceInfo.name);
        IBinder binder = service.get().onBind(intent);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app(), info.serviceInfo.name), binder);
        return binder;
    }

    /**
     * From the start, a bind of an action that the manifest declares is answered, as Android does:
     * the binder handed out stands for the one that the service (created by the first such bind)
     * returns for the action, both made on the main thread.
     */
    private static void answerBinds() {
        try {
            for (ServiceInfo service : app().getPackageManager().getPackageInfo(app().getPackageName(),
                    PackageManager.GET_SERVICES).services) {
                ComponentName component = new ComponentName(app(), service.name);
                for (IntentFilter filter : shadowOf(app().getPackageManager()).getIntentFiltersForService(component)) {
                    for (Iterator<String> actions = filter.actionsIterator(); actions.hasNext(); ) {
                        Intent intent = new Intent(actions.next()).setPackage(app().getPackageName());
                        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, component, new Binder() {
                            @Override
                            public IInterface queryLocalInterface(String descriptor) {
                                FutureTask<IBinder> bound = new FutureTask<>(() -> binder(service.name, intent));
                                if (Looper.myLooper() == Looper.getMainLooper()) {
                                    bound.run();
                                } else {
                                    new Handler(Looper.getMainLooper()).post(bound);
                                }
                                try {
                                    return bound.get().queryLocalInterface(descriptor);
                                } catch (InterruptedException | ExecutionException e) {
                                    throw new IllegalStateException(e);
                                }
                            }
                        });
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static IBinder binder(String service, Intent intent) {
        if (!sBinders.containsKey(intent.getAction())) {
            sBinders.put(intent.getAction(), service(service).get().onBind(intent));
        }
        return sBinders.get(intent.getAction());
    }

    /** Runs the main looper and hands started services their intents, for about the given time. */
    public static void pump(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            ShadowApplication shadow = shadowOf(app());
            for (Intent started; (started = shadow.getNextStartedService()) != null; ) {
                String name = started.getComponent() != null ? started.getComponent().getClassName()
                        : app().getPackageManager().resolveService(started, 0).serviceInfo.name;
                service(name).withIntent(started).startCommand(0, 0);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (millis > 0) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
        } while (System.currentTimeMillis() < end);
    }

    /** The service, created on first use; known before its creation runs the main looper. */
    @SuppressWarnings("unchecked")
    private static ServiceController<? extends Service> service(String name) {
        ServiceController<? extends Service> service = sServices.get(name);
        if (service == null) {
            try {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            sServices.put(name, service);
            service.create();
        }
        return service;
    }

    /** Destroys the services it created, as Android does when the process ends. */
    public static void stop() {
        for (ServiceController<? extends Service> service : sServices.values()) {
            service.destroy();
        }
        sServices.clear();
        sBinders.clear();
    }

    /** The instance of a service the host created (for its shadow), or null. */
    public static Service created(String name) {
        ServiceController<? extends Service> service = sServices.get(name);
        return service != null ? service.get() : null;
    }
}
