package com.samsung.accessory.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.samsung.accessory.platform.SAPlatformUtils;
import com.samsung.accessory.services.SAFrameworkService;

public class SAFrameworkStartTriggerReceiver extends BroadcastReceiver {

    private static final String TAG = SAFrameworkStartTriggerReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, final Intent intent) {
        // The action is not validated here; the intent is redirected to the framework service.

        if (context == null || intent == null) {
            Log.w(TAG, "received NULL context/intent!");
            return;
        }

        if (SAPlatformUtils.isApiLevelBelowO()) {
            // Make sure that the platform context is there
            if (SAPlatformUtils.getContext() == null) {
                SAPlatformUtils.setContext(context.getApplicationContext());
            }

            intent.setClass(SAPlatformUtils.getContext(), SAFrameworkService.class);
            context.startService(intent);
        }
    }
}
