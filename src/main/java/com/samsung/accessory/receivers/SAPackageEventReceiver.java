/*
 * Reacts to package install, removal and enable-state broadcasts by registering or unregistering
 * that package with the accessory framework. Installed or re-enabled packages go through
 * registerService, which probes for components answering the registration actions, records the
 * package in the accessory manager's registered set and the service's package info, and sends the
 * matching intent. A PackageRegisterRunnable on the shared Handler then retries with growing
 * delays until the package has a component id, has left the registered set, or ten retries have
 * run. Removed or disabled packages go through unregisterService, which clears those same records.
 */
package com.samsung.accessory.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;

import com.samsung.accessory.platform.SAPlatformPermissionUtils;
import com.samsung.accessory.platform.SAPlatformUtils;
import com.samsung.accessory.server.SACapabilityManager;
import com.samsung.accessory.services.SAFrameworkService;
import com.samsung.accessory.utils.logging.SALog;
import com.samsung.android.sdk.accessorymanager.SAPolicyManager;
import com.samsung.discovery.core.SAAccessoryManager;

import java.util.List;

public class SAPackageEventReceiver extends BroadcastReceiver {

    private static final String TAG = SAPackageEventReceiver.class.getSimpleName();

    /**
     * Created at class load, so it is bound to the Looper of the thread that first loads this
     * class; every retry is posted here.
     */
    private static Handler DEFAULT_HANDLER = new Handler();

    @Override
    public void onReceive(Context context, Intent intent) {

        // Seeds the shared platform context so the delayed runnable, which has no receiver
        // context, can use it later.
        if (SAPlatformUtils.getContext() == null) {
            SAPlatformUtils.setContext(context.getApplicationContext());
        }

        if (context == null || intent == null) {
            return;
        }

        String action = intent.getAction();
        if (action == null) {
            return;
        }
        if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
            // The data string has the form "package:com.example.app"; splitting on ':' and taking
            // index 1 yields "com.example.app".
            String addedAppData = intent.getDataString(); // package:<packagename>
            if (addedAppData != null) {
                String addedApp = addedAppData.split(":")[1];

                SALog.i(TAG, "App " + addedApp + " was installed.");

                // One immediate attempt, then the runnable's first retry follows after 5000 ms.
                registerService(context, addedApp);

                // Retry the registration after a delay
                Runnable runnable = new PackageRegisterRunnable(addedApp);
                DEFAULT_HANDLER.postDelayed(runnable, 5000);
            } else {
                SALog.w(TAG, "Invalid PACKAGE_ADDED event. Ignoring ...");
            }
        } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
            String removedAppData = intent.getDataString();
            if (removedAppData != null) {
                String removedApp = removedAppData.split(":")[1];
                // If the package manager still knows the name, the removal broadcast is stale and
                // nothing is cleaned up.
                if (isPackageInstalled(context, removedApp)) {
                    SALog.w(TAG, "PACKAGE_REMOVED intent came late : " + removedApp);
                    return;
                }
                SAPolicyManager.removeCMFromPrefs(removedApp, context);
                SALog.i(TAG, "App " + removedApp + " was removed.");

                if("com.samsung.android.gearoplugin".equals(removedApp) ||
                        "com.samsung.android.gear2plugin".equals(removedApp) ||
                        "com.samsung.android.gearfit2plugin".equals(removedApp) ||
                        "com.samsung.android.geargplugin".equals(removedApp)) {
                    PackageManager pm = context.getPackageManager();
                    // An empty result means no remaining package holds the admin permission, which
                    // is what allows the uninstall prompt below.
                    List<PackageInfo> packages = pm.getPackagesHoldingPermissions(new String[]{"com.samsung.accessory.permission.ACCESSORY_FRAMEWORK_ADMIN"}, 0);

                    if(packages.isEmpty()) {
                        ApplicationInfo appInfo = null;
                        try {
                            appInfo = pm.getApplicationInfo("com.samsung.accessory", 0);
                        } catch (PackageManager.NameNotFoundException e) {
                            SALog.w(TAG, "Not found on the system");
                        }

                        // A preloaded system copy of the accessory package is left alone;
                        // otherwise the user is asked to uninstall the package this receiver runs
                        // in.
                        if(appInfo != null && (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0){
                            SALog.i(TAG, "Don't need to remove a preload app");
                        } else {
                            Uri packageUri = Uri.parse("package:" + context.getPackageName());
                            Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri);
                            // NEW_TASK is required because the activity is started from a receiver
                            // context rather than an activity.
                            uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(uninstallIntent);
                        }
                    } else {
                        for(PackageInfo info : packages) {
                            SALog.w(TAG, "["+info.packageName+"] still uses ADMIN permission");
                        }
                    }
                }

                // remove the receiver registered services if needed
                unregisterService(removedApp);
            } else {
                SALog.w(TAG, "Invalid PACKAGE_REMOVED event. Ignoring ...");
            }
        } else if (action.equals(Intent.ACTION_PACKAGE_CHANGED)) {
            String changedAppData = intent.getDataString();
            if (changedAppData != null) {
                String changedApp = changedAppData.split(":")[1];

                PackageManager pm = context.getPackageManager();
                int currentPkgState;

                try {
                    // This call throws IllegalArgumentException for an unknown package, which is
                    // treated as gone and returns without unregistering.
                    currentPkgState = pm.getApplicationEnabledSetting(changedApp);
                } catch (IllegalArgumentException e) {
                    SALog.w(TAG, changedApp + " does not exist.");
                    return;
                }
                SALog.i(TAG, "The current enabled state for " + changedApp + " : " + currentPkgState);

                // Enabled or default state registers the package; every disabled variant
                // unregisters it; any other value is only logged.
                switch (currentPkgState) {
                    case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
                    case PackageManager.COMPONENT_ENABLED_STATE_DEFAULT:
                        registerService(context, changedApp);
                        break;
                    case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
                    case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER:
                    case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED:
                        // remove the receiver registered services if needed
                        unregisterService(changedApp);
                        break;
                    default:
                        SALog.w(TAG, "Invalid PACKAGE_CHANGED event. Ignoring ...");
                }
            }
        }
    }

    /**
     * Three independent probes (registration receivers, registration services, agent receivers); a
     * package may match more than one and is then recorded and signalled once per match, with the
     * boolean passed to putPackageInfo true only on the service path.
     */
    private void registerService(Context context, String changedApp) {

        SALog.d(TAG, "registerService : "+changedApp);

        // This intent is used only for the lookups; each match builds a fresh intent to send.
        Intent srIntent = new Intent("android.accessory.device.action.REGISTER_AFTER_INSTALL");
        srIntent.setPackage(changedApp);
        PackageManager packageManager = context.getPackageManager();

        List<ResolveInfo> receivers = packageManager.queryBroadcastReceivers(srIntent,
                PackageManager.GET_RESOLVED_FILTER);

        if (receivers != null && !receivers.isEmpty()) {
            SAAccessoryManager.getInstance().addToRegisteredPackageSet(changedApp);
            SAFrameworkService.putPackageInfo(changedApp, false);

            Intent regIntent = new Intent(
                    "android.accessory.device.action.REGISTER_AFTER_INSTALL");
            regIntent.setPackage(changedApp);
            // Lets the broadcast reach packages still in the stopped state, as a newly installed
            // app is until first launched.
            regIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            context.sendBroadcast(regIntent);
        }

        List<ResolveInfo> services = packageManager.queryIntentServices(srIntent,
                PackageManager.GET_RESOLVED_FILTER);

        if (services != null && !services.isEmpty()) {
            SAAccessoryManager.getInstance().addToRegisteredPackageSet(changedApp);
            SAFrameworkService.putPackageInfo(changedApp, true);

            Intent regIntent = new Intent(
                    "android.accessory.device.action.REGISTER_AFTER_INSTALL");
            regIntent.setPackage(changedApp);
            regIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            context.startService(regIntent);
        }

        // Registration using the agent intent
        Intent agentIntent = new Intent("com.samsung.accessory.action.REGISTER_AGENT");
        agentIntent.setPackage(changedApp);
        List<ResolveInfo> agentReceivers = packageManager.queryBroadcastReceivers(agentIntent,
                PackageManager.GET_RESOLVED_FILTER);
        // A match here records the package the same way as the receiver path and sends the agent
        // action instead.
        if (agentReceivers != null && !agentReceivers.isEmpty()) {
            SAAccessoryManager.getInstance().addToRegisteredPackageSet(changedApp);
            SAFrameworkService.putPackageInfo(changedApp, false);

            Intent regIntent = new Intent(
                    "com.samsung.accessory.action.REGISTER_AGENT");
            regIntent.setPackage(changedApp);
            regIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            context.sendBroadcast(regIntent);
        }
    }

    private class PackageRegisterRunnable implements Runnable {
        private String packageName;
        /**
         * Starts at 1 and is bumped before each retry; it also sets the next delay.
         */
        private int mAttempt;

        private PackageRegisterRunnable(String packageName){
            this.packageName = packageName;
            this.mAttempt = 1;
        }
        @Override
        public void run() {
            // unregisterService removes the package from this set, which ends any pending retry
            // chain on its next run.
            if(!SAAccessoryManager.getInstance().registeredPackageSetContains(packageName)){
                SALog.w(TAG, "["+packageName+"] removed. Stop sending intent");
                return;
            }
            // Trace: runs 1 to 10 bump the count to 2 through 11 and repost after 10 s, 15 s, up
            // to 55 s; run 11 sees 11 and stops, so at most ten retries.
            if(mAttempt>10){
                SALog.w(TAG, "Give up registration:"+packageName);
                return;
            }
            mAttempt++;

            // An empty component id means the package has not completed registration yet; a
            // non-empty one ends the chain without reposting.
            if (SACapabilityManager.getInstance().getComponentId(packageName).isEmpty()) {
                SALog.i(TAG, "["+packageName+"] not registered yet");
                // Uses the platform context seeded in onReceive, since the runnable holds none of
                // its own.
                registerService(SAPlatformUtils.getContext(), packageName);
                // Try few more times as a fail-over
                DEFAULT_HANDLER.postDelayed(this, mAttempt*5000L);
            } else {
                SALog.v(TAG, "["+packageName+"] registered. Stop sending intent");
            }
        }
    }

    /**
     * Clears the registered-set entry, package info, local services and granted permission for the
     * package; removing the set entry also stops its retry runnable.
     */
    private void unregisterService(String changedApp) {

        SALog.d(TAG, "unregisterService : " + changedApp);

        SAAccessoryManager.getInstance().removeFromRegisteredPackageSet(changedApp);
        SAFrameworkService.removePackageInfo(changedApp);
        SACapabilityManager.getInstance().removeLocalServices(changedApp);
        SAPlatformPermissionUtils.unRegisterPermissionGranted(changedApp);

    }

    /**
     * Any readable enabled setting counts as installed; only the IllegalArgumentException for an
     * unknown package yields false.
     */
    private boolean isPackageInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getApplicationEnabledSetting(packageName);
            return true;
        } catch (IllegalArgumentException e) {
            // Unknown package
        }
        return false;
    }
}
