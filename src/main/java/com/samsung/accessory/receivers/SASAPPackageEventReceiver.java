/*
 * Reacts to a package enabled-state broadcast by registering or unregistering that package with
 * the accessory framework. onReceive reads the package name and enabled state from the intent.
 * Enabled or default states go to registerService, which looks for matching receivers or services
 * in the package and wakes them. Disabled states go to unregisterService, which removes the
 * package from the registered set, package info, local capabilities and granted permissions.
 */
package com.samsung.accessory.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.samsung.accessory.platform.SAPlatformPermissionUtils;
import com.samsung.accessory.platform.SAPlatformUtils;
import com.samsung.accessory.server.SACapabilityManager;
import com.samsung.accessory.services.SAFrameworkService;
import com.samsung.accessory.utils.logging.SALog;
import com.samsung.discovery.core.SAAccessoryManager;

import java.util.List;

public class SASAPPackageEventReceiver extends BroadcastReceiver {

    private static final String TAG = SASAPPackageEventReceiver.class.getSimpleName();
    public static final String ACTION_SAP_PACKAGE_CHANGED = "cam.samsung.accessory.action.SAP_PACKAGE_CHANGED";

    public SASAPPackageEventReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SALog.i(TAG, "onReceive");
        // The platform context is filled in only when nothing has set it yet, so later
        // SAPlatformUtils calls in this process can use the application context.
        if (SAPlatformUtils.getContext() == null) {
            SAPlatformUtils.setContext(context.getApplicationContext());
        }

        if (context != null && intent != null) {
            String action = intent.getAction();
            if (null == action) {
                SALog.i(TAG, "action null");
                return;
            }

            if (action.equals(ACTION_SAP_PACKAGE_CHANGED)) {
				String packageName = intent.getStringExtra("package");
				// A missing extra reads as 0, which is COMPONENT_ENABLED_STATE_DEFAULT, so an
				// intent without "enabled_state" is treated as enabled and triggers registration.
				int appState = intent.getIntExtra("enabled_state", 0);
				if (packageName != null) {
                    SALog.i(TAG, "The current enabled state for " + packageName + " : "+appState);
					// A package is handled only when the extra is present; a null package name
					// skips both registration and unregistration without logging.
					switch (appState) {
						case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
						case PackageManager.COMPONENT_ENABLED_STATE_DEFAULT:
							registerService(context,packageName);
							break;
						case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
						case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER:
                        case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED:
                            unregisterService(packageName);
						    break;
                        default:
                            SALog.w(TAG, "Invalid PACKAGE_CHANGED event. Ignoring ...");
                            break;
					}
                }
            }
        }
    }

	/**
	 * Runs three independent checks in a fixed order: receiver, service, then agent receiver. A
	 * package matching several of them is added to the registered set and passed to putPackageInfo
	 * once per match.
	 */
	private void registerService(Context context, String packageName) {
		SALog.d(TAG, "registerService : " + packageName);

		Intent intent;
		List<ResolveInfo> broadcastList;
		List<ResolveInfo> serviceList;
		PackageManager pm = context.getPackageManager();
		intent = new Intent("android.accessory.device.action.REGISTER_AFTER_INSTALL");
		// Check whether the package includes a BroadcastReceiver with the
		// Intent Filter "android.accessory.device.action.REGISTER_AFTER_INSTALL"
		intent.setPackage(packageName);
		// This intent carries no flags and is used only for querying. It is reused below for the
		// service query.
		broadcastList = pm.queryBroadcastReceivers(intent, PackageManager.GET_RESOLVED_FILTER);
		if (broadcastList != null && !broadcastList.isEmpty()) {
			SAAccessoryManager.getInstance().addToRegisteredPackageSet(packageName);
			// Receivers are recorded with false; the service branch below records the same package
			// with true.
			SAFrameworkService.putPackageInfo(packageName, false);
			Intent broadcastIntent = new Intent("android.accessory.device.action.REGISTER_AFTER_INSTALL");
			broadcastIntent.setPackage(packageName);
			// Broadcasts skip packages in the stopped state by default, so this flag lets a
			// freshly enabled app's receiver still get the broadcast.
			broadcastIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			// this will start BroadcastReceiver
			context.sendBroadcast(broadcastIntent);
		}
		// Now, check whether the package includes a Service with the Intent Filter "android.accessory.device.action.REGISTER_AFTER_INSTALL"
		serviceList = pm.queryIntentServices(intent, PackageManager.GET_RESOLVED_FILTER);
		if (serviceList != null && !serviceList.isEmpty()) {
			SAAccessoryManager.getInstance().addToRegisteredPackageSet(packageName);
			// If a receiver also matched above, putPackageInfo is called again for the same
			// package, this time with true.
			SAFrameworkService.putPackageInfo(packageName, true);
			intent = new Intent("android.accessory.device.action.REGISTER_AFTER_INSTALL");
			intent.setPackage(packageName);
			intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			// this will start the service
			context.startService(intent);
		}
		// Now, check whether the package includes a BroadcastReceiver with the Intent Filter "com.samsung.accessory.action.REGISTER_AGENT"
		intent = new Intent("com.samsung.accessory.action.REGISTER_AGENT");
		intent.setPackage(packageName);
		broadcastList = pm.queryBroadcastReceivers(intent, PackageManager.GET_RESOLVED_FILTER);
		if (broadcastList != null && !broadcastList.isEmpty()) {
			SAAccessoryManager.getInstance().addToRegisteredPackageSet(packageName);
			SAFrameworkService.putPackageInfo(packageName, false);
			intent = new Intent("com.samsung.accessory.action.REGISTER_AGENT");
			intent.setPackage(packageName);
			intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			// this will start BroadcastReceiver
			context.sendBroadcast(intent);
		}
	}

	/**
	 * Undoes registration in full, whether or not the package was registered before.
	 */
	private void unregisterService(String packageName) {
		SALog.d(TAG, "unregisterService : " + packageName);
		SAAccessoryManager.getInstance().removeFromRegisteredPackageSet(packageName);
		SAFrameworkService.removePackageInfo(packageName);
		SACapabilityManager.getInstance().removeLocalServices(packageName);
		SAPlatformPermissionUtils.unRegisterPermissionGranted(packageName);
	}

}
