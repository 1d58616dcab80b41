/*
 * Routes system and accessory broadcasts to SAAccessoryDiscoveryService. Boot completion starts
 * the service with a new intent. The connect, disconnect and connect-cancel actions re-target the
 * received intent to the service, so its action and extras reach it unchanged. Any other action is
 * ignored.
 */
package com.samsung.discovery.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.samsung.accessory.utils.logging.SALogger;
import com.samsung.accessory.utils.logging.SALogger.LogType;
import com.samsung.discovery.api.SAAccessoryDiscoveryService;

public class SADiscoveryTriggerReceiver extends BroadcastReceiver {

	private static final String TAG = "SAP/SADiscoveryTriggerReceiver";
	@Override
	public void onReceive(Context context, Intent intent) {

		// A null context or intent gives nothing to start the service with, so the broadcast is
		// dropped.
		if (context == null || intent == null)
			return;
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {

			SALogger.print(TAG, 2, LogType.DEBUG,
					"Starting Samsung Discovery Framework for Android");
			context.startService(new Intent(context,
					SAAccessoryDiscoveryService.class));

		} else if ("android.accessory.device.action.CONNECT".equals(intent
				.getAction())) {
			
			SALogger.print(TAG, 2, LogType.DEBUG,
					"Connect request from user");
			// Setting the class keeps the original action, so the service can tell the connect,
			// disconnect and cancel requests apart.
			intent.setClass(context, SAAccessoryDiscoveryService.class);
			context.startService(intent);

		} else if ("android.accessory.device.action.DISCONNECT".equals(intent
				.getAction())) {
			
			SALogger.print(TAG, 2, LogType.DEBUG,
					"DisConnect request from user");
			intent.setClass(context, SAAccessoryDiscoveryService.class);
			context.startService(intent);

		} else if ("android.accessory.device.action.CONNECT_CANCEL"
				.equals(intent.getAction())) {
			
			SALogger.print(TAG, 2, LogType.DEBUG,
					"Cancel request from user");
			intent.setClass(context, SAAccessoryDiscoveryService.class);
			context.startService(intent);

		}
	}
}
