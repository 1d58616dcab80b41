/*
 * Drives SamAccessoryManager from a separate client package against the booted app. It connects a
 * bonded Bluetooth device served by SAAccessoryStub, lists it and disconnects it. It also checks
 * address and permission validation, and pushes account and network settings through to shared
 * preferences. Each test gets, from start, a shadow adapter with one bonded device and a manager
 * built by manager() on a worker thread while the test thread pumps the main looper. stop releases
 * the manager and shuts the app down. Listener callbacks fill one static queue that event() drains
 * by kind, so tests wait for callbacks by polling it while pumping.
 */
package com.samsung.android.sdk.accessorymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.samsung.accessory.SAHost;
import com.samsung.accessory.api.SAGenericAdapter;
import com.samsung.accessory.platform.SAGenericServiceNative;
import com.samsung.accessory.platform.SAPlatformUtils;
import com.samsung.accessory.stub.SAAccessoryStub;
import com.samsung.accessory.utils.thread.SAThreadUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The accessory-manager API as another app uses it: an admin app's SamAccessoryManager binds the
 * app's ISAGenFrameworkManager and sends its commands.
 */
@RunWith(RobolectricTestRunner.class)
public class SamAccessoryManagerTest {
    /**
     * The same package name is used by the wrapped context and by installClient, so permission
     * checks find the package info installed for it.
     */
    private static final String CLIENT = "com.example.accessoryadmin";
    private static final String ADDRESS = "00:11:22:33:44:66";
    // SamAccessoryManager is one for the process: one listener for all tests
    private static final BlockingQueue<Object[]> sEvents = new LinkedBlockingQueue<>();
    /**
     * Each callback enqueues a triple of kind, device and error code, with 0 where the callback
     * has none; event() matches on the first element.
     */
    private static final SamAccessoryManager.AccessoryEventListener sListener = new SamAccessoryManager.AccessoryEventListener() {
        public void onError(SamDevice accessory, int error) {
            sEvents.add(new Object[] {"error", accessory, error});
        }

        public void onAccessoryConnected(SamDevice accessory) {
            sEvents.add(new Object[] {"attached", accessory, 0});
        }

        public void onAccessoryDisconnected(SamDevice accessory, int error) {
            sEvents.add(new Object[] {"detached", accessory, error});
        }

        public void onAccountLoggedIn(SamDevice accessory) {
            sEvents.add(new Object[] {"loggedIn", accessory, 0});
        }

        public void onAccountLoggedOut(SamDevice accessory) {
            sEvents.add(new Object[] {"loggedOut", accessory, 0});
        }
    };

    /**
     * Runs the SAAccessoryStub side of the link; shutdownNow in stop interrupts it.
     */
    private final ExecutorService mAccessories = Executors.newCachedThreadPool();
    private BluetoothDevice mDevice;
    private SamAccessoryManager mManager;

    @Before
    public void start() throws Exception {
        // The admin permission is installed before boot so connect, disconnect and the account
        // calls in the tests pass the permission check.
        installClient(true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setAddress("02:00:00:00:00:01");
        mDevice = adapter.getRemoteDevice(ADDRESS);
        shadowOf(mDevice).setName("Gear AM");
        // Only mDevice is reported as bonded by the shadow adapter.
        shadowOf(adapter).setBondedDevices(Collections.singleton(mDevice));
        SAHost.boot();
        mManager = manager();
    }

    /** The admin client's manager, bound to the started app; its events are cleared. */
    public static SamAccessoryManager manager() throws Exception {
        // The bind completes on the main looper, which this thread runs while the client waits
        final Context client = new ContextWrapper(SAHost.app()) {
            // Overriding the package name makes the manager's calls arrive as coming from CLIENT
            // rather than from the app itself.
            @Override
            public String getPackageName() {
                return CLIENT;
            }
        };
        // A FutureTask lets the loop below poll isDone, and task.get then yields either the
        // manager or the exception getInstance threw.
        FutureTask<SamAccessoryManager> task = new FutureTask<>(() -> SamAccessoryManager.getInstance(client, sListener));
        new Thread(task).start();
        // This pumps in 20 ms slices for up to 10 s; if the bind never completes, task.get fails
        // after one more second with a TimeoutException.
        for (long end = System.currentTimeMillis() + 10000; !task.isDone() && System.currentTimeMillis() < end; ) {
            SAHost.pump(20);
        }
        SamAccessoryManager manager = task.get(1, TimeUnit.SECONDS);
        // Events produced while binding are dropped so each test sees only the events its own
        // calls cause.
        sEvents.clear();
        return manager;
    }

    @After
    public void stop() {
        // mManager stays null when start failed before manager() returned.
        if (mManager != null) {
            mManager.release();
        }
        mAccessories.shutdownNow();
        SAHost.stop();
    }

    public static void installClient(boolean admin) {
        PackageInfo info = new PackageInfo();
        info.packageName = CLIENT;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = CLIENT;
        // Calling this with false requests no permission at all; the permission test reinstalls
        // the package this way to take the admin permission away from an existing manager.
        info.requestedPermissions = admin ? new String[] {SamAccessoryManager.ACCESSORY_ADMIN_PERMISSION} : new String[0];
        shadowOf(SAHost.app().getPackageManager()).installPackage(info);
    }

    /** The next event of the kind the listener got, within 15 s. */
    private static Object[] event(String kind) {
        return event(kind, 15000);
    }

    public static Object[] event(String kind, long millis) {
        // Each pass drains every queued event, discarding those of other kinds, then pumps 50 ms;
        // discarded events are lost, and null comes back once the time runs out.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            for (Object[] e; (e = sEvents.poll()) != null; ) {
                if (kind.equals(e[0])) {
                    return e;
                }
            }
            SAHost.pump(50);
        }
        return null;
    }

    @Test
    public void connectListDisconnect() throws Exception {
        // The stand-in accessory on the app's RFCOMM socket
        BluetoothSocket socket = mDevice.createRfcommSocketToServiceRecord(UUID.fromString("a49eb41e-cb06-495c-9f4f-bb80a90cdf00"));
        // Robolectric's socket has no remote device of its own
        ReflectionHelpers.setField(socket, "mDevice", mDevice);
        final ShadowBluetoothSocket link = shadowOf(socket);
        // The stub runs on the pool, reading what the app writes through the socket's output sink
        // and answering into its input feeder.
        mAccessories.submit(() -> new SAAccessoryStub(new String[] {"--pd", "legacy", "--name", "Gear AM", "--address", ADDRESS,
                "--hold", "30"}).run(link.getOutputStreamSink(), link.getInputStreamFeeder()));

        // connect returns before the accessory is attached; the attached callback arrives later,
        // which is why event() is awaited.
        mManager.connect(ADDRESS, SamAccessoryManager.TRANSPORT_BT);
        Object[] attachedEvent = event("attached");
        assertNotNull(attachedEvent);
        SamDevice attached = (SamDevice) attachedEvent[1];
        assertEquals(ADDRESS, attached.getAddress());
        assertEquals("Gear AM", attached.getName());
        assertEquals(SamAccessoryManager.TRANSPORT_BT, attached.getTransportType());
        List<SamDevice> listed = mManager.getConnectedAccessories();
        assertEquals(1, listed.size());
        // Matching by id ties the listed device to the one the attached callback reported.
        assertEquals(attached.getId(), listed.get(0).getId());

        mManager.disconnect(ADDRESS, SamAccessoryManager.TRANSPORT_BT);
        Object[] detached = event("detached");
        assertNotNull(detached);
        assertEquals(attached.getId(), ((SamDevice) detached[1]).getId());
        // The third element is the boxed error code passed to onAccessoryDisconnected.
        assertEquals(SamAccessoryManager.ACCESSORY_DISCONNECTED_NORMAL, detached[2]);
        assertTrue(mManager.getConnectedAccessories().isEmpty());
    }

    @Test
    public void adminPermissionAndAddressChecks() throws Exception {
        // Lower-case BT addresses are refused before the framework is asked
        try {
            mManager.connect("00:1a:7d:da:71:13", SamAccessoryManager.TRANSPORT_BT);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // A client without ACCESSORY_FRAMEWORK_ADMIN may list, but not connect, disconnect or set the account
        installClient(false);
        assertTrue(mManager.getConnectedAccessories().isEmpty());
        try {
            mManager.connect("00:1A:7D:DA:71:13", SamAccessoryManager.TRANSPORT_BT);
            fail();
        } catch (SecurityException expected) {
        }
        try {
            mManager.disconnect("00:1A:7D:DA:71:13", SamAccessoryManager.TRANSPORT_BT);
            fail();
        } catch (SecurityException expected) {
        }
        try {
            // Activating an account goes through the same admin check as connect and disconnect.
            new SamAccount().activate();
            fail();
        } catch (SecurityException expected) {
        }
        // Nor may one that asks for the signature permission without being granted it
        PackageInfo requested = new PackageInfo();
        requested.packageName = CLIENT;
        requested.applicationInfo = new ApplicationInfo();
        requested.applicationInfo.packageName = CLIENT;
        requested.requestedPermissions = new String[] {SamAccessoryManager.ACCESSORY_ADMIN_PERMISSION};
        // A single zero flag leaves the requested permission marked as not granted, the case this
        // block checks.
        requested.requestedPermissionsFlags = new int[1];
        shadowOf(SAHost.app().getPackageManager()).installPackage(requested);
        try {
            mManager.connect("00:1A:7D:DA:71:13", SamAccessoryManager.TRANSPORT_BT);
            fail();
        } catch (SecurityException expected) {
        }
    }

    @Test
    public void accountAndNetworkPreferenceReachTheRelaySettingsAndReleaseUnbinds() throws Exception {
        SamAccount account = new SamAccount("am-guid", "am-app", "am-target", "am-token", "KR", "am@example.com",
                "am-secret", true, 450, 5, "");
        assertEquals(0, account.activate());
        // A null first argument is rejected with ERROR_INVALID_PARAMS.
        assertEquals(SamAccount.ERROR_INVALID_PARAMS,
                SamAccessoryManager.setAccount(null, "am-app", "am-target", "am-token", "KR", "am@example.com", "am-secret", true, 450, 5, ""));
        assertEquals(0, mManager.setNetworkPreference(SamAccessoryManager.NETWORK_PREFERENCE_MOBILE));
        // 7 is not one of the accepted network preference modes, so the assist-mode error comes
        // back.
        assertEquals(SamAccessoryManager.ERROR_ASSISTMODE_INVALID_MODE, mManager.setNetworkPreference(7));

        // The relay core stores them on its own thread
        shadowOf(SAThreadUtil.getInstance().getLooper(1)).idle();
        SharedPreferences scs = SAPlatformUtils.getSharedPreferences("SCSPreferences", Context.MODE_PRIVATE);
        // The stored record joins the fields with semicolons in its own order: app, token,
        // country, 450, guid, email, secret, target, true, 5, then the empty last field, which
        // leaves a trailing semicolon.
        assertEquals("am-app;am-token;KR;450;am-guid;am@example.com;am-secret;am-target;true;5;", scs.getString("SCSData", null));
        assertEquals(SamAccessoryManager.NETWORK_PREFERENCE_MOBILE, scs.getInt("SCSNetworkData", -1));

        // The manager is the one registered client, and release must remove it.
        assertEquals(1, SAGenericServiceNative.sClientele.size());
        mManager.release();
        assertTrue(SAGenericServiceNative.sClientele.isEmpty());
        // The client's binding is gone (the app's own SDK agents keep theirs)
        ServiceConnection binding = ReflectionHelpers.getStaticField(SAGenericAdapter.class, "mGenericConnection");
        assertFalse(shadowOf(SAHost.app()).getBoundServiceConnections().contains(binding));
        assertTrue(shadowOf(SAHost.app()).getUnboundServiceConnections().contains(binding));
    }
}
