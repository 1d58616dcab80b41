/*
 * Starts the framework service once the device finishes booting, but only on API levels below O; a
 * null intent, action or context is logged and ignored.
 */
package com.samsung.accessory.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.samsung.accessory.platform.SAPlatformUtils;
import com.samsung.accessory.services.SAFrameworkService;
import com.samsung.accessory.utils.logging.SALog;

public class SAFrameworkBootReceiver extends BroadcastReceiver {

    private static final String TAG = SAFrameworkBootReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent == null) {
            SALog.w(TAG, "received NULL intent!");
            return;
        }

        String action = intent.getAction();
        if (action == null) {
            SALog.w(TAG, "received NULL action!");
            return;
        }

        // Both the normal boot action and the locked (direct-boot) action are accepted; on O and
        // later neither does anything here.
        if (SAPlatformUtils.isApiLevelBelowO() &&
                (Intent.ACTION_BOOT_COMPLETED.equals(action) ||
                        "android.intent.action.LOCKED_BOOT_COMPLETED".equals(action))) {

            // Context is checked only once the action has matched, since it is needed only to
            // start the service.
            if (context == null) {
                SALog.w(TAG, "received NULL context! Cannot start the Framework Service.");
                return;
            }
            Log.i(TAG, "Starting Samsung Accessory Framework for Android...");
            context.startService(new Intent(context, SAFrameworkService.class));
        }
    }
}
