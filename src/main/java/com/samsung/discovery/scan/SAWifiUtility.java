/*
 * Tracks Wi-Fi on/off changes and forwards them to a device handler as messages. The first
 * getInstance call creates the singleton, which registers a broadcast receiver for Wi-Fi state
 * changes on the platform context. The static receiver reads the shared static WifiManager and
 * routes each broadcast through the singleton, which posts a message. isWifiEnabled reads the same
 * manager, so getInstance must run before it.
 */
package com.samsung.discovery.scan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import com.samsung.accessory.platform.SAPlatformUtils;
import com.samsung.accessory.utils.logging.SALog;

public class SAWifiUtility
{
    private static final String TAG = SAWifiUtility.class.getSimpleName();
    private static WifiManager mWifiManager;
    private static SAWifiUtility sOnlyInstance = null;
    private final Handler mDeviceHandler;
    private final BroadcastReceiver mWfiEventRecvr;

    /**
     * The handler from the first call is kept; later calls return that same instance and ignore
     * their argument.
     */
    public static SAWifiUtility getInstance(Handler deviceHandler)
    {
        if(sOnlyInstance == null)
        {
            sOnlyInstance = new SAWifiUtility(deviceHandler);
        }
        return sOnlyInstance;
    }

    private  SAWifiUtility(Handler deviceHandler)
    {
        Context  appctx = SAPlatformUtils.getContext();
        mDeviceHandler = deviceHandler;
        mWifiManager = (WifiManager) appctx.getSystemService(Context.WIFI_SERVICE);
        IntentFilter wfiFilter = new IntentFilter();
        wfiFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

        mWfiEventRecvr = new WfiEventRecvr();
        appctx.registerReceiver(mWfiEventRecvr, wfiFilter);
    }

    private static class WfiEventRecvr extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every Wi-Fi state broadcast, including transitional ones, is reduced to the
            // manager's current enabled flag.
            if(mWifiManager.isWifiEnabled() == true)
            {
                sOnlyInstance.updateWifiStateChange(true);

            }else
            {
                sOnlyInstance.updateWifiStateChange(false);
            }
        }
    }

    public static boolean isWifiEnabled()
    {
        // Only the fully enabled state counts, so intermediate states such as enabling report
        // false.
        if(WifiManager.WIFI_STATE_ENABLED == mWifiManager.getWifiState())
        {
            // Wifi enabled
            SALog.v(TAG, "WiFi state is enabled");
            return true;
        }
        else
        {
            // wifi disabled
            SALog.v(TAG, "WiFi State is disabled");
            return false;
        }
    }
    private void updateWifiStateChange(boolean wifiState)
    {
        SALog.d(TAG, "updateWifiStateChange<"+wifiState+">");

        // Report the Wi-Fi state to the device handler: arg1 is 2 when enabled, 1 when disabled
        Message devMsg = mDeviceHandler.obtainMessage();
        // The what value of 109 and arg2 of 1 are the same for every Wi-Fi update; only arg1
        // changes.
        devMsg.what = 109;
        devMsg.arg2 = 1;

        if(wifiState)
        {
            devMsg.arg1 = 2;
        }else
        {
            devMsg.arg1 = 1;
        }
        mDeviceHandler.sendMessage(devMsg);
    }
}
