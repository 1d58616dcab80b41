package com.samsung.discovery.core.autoconnect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.samsung.accessory.platform.SAPlatformUtils;
import com.samsung.accessory.utils.logging.SALog;
import com.samsung.discovery.core.SADiscoveryCore;

import java.util.HashMap;
import java.util.Map;

/**
 * Owns the devices to reconnect, their timers and the platform auto connection, and turns a due
 * reconnection into a connect request of the discovery core.
 */
public class SAAutoConnectionManager {
    private static final String TAG = SAAutoConnectionManager.class.getSimpleName();

    private static SAAutoConnectionManager sInstance = null;

    private final SAAutoConnectionTimer mTimer;
    private final SAPlatformAutoConnectionController mPlatformController;
    private final Map<String, SAAutoConnectDevice> mDevices = new HashMap<>();

    /**
     * The discovery handler given on the first call receives the reconnect (121, 123) and new
     * connection (120) events.
     */
    public static synchronized SAAutoConnectionManager getInstance(Handler discoveryHandler) {
        if (sInstance == null) {
            sInstance = new SAAutoConnectionManager(discoveryHandler);
        }
        return sInstance;
    }

    private SAAutoConnectionManager(Handler discoveryHandler) {
        mTimer = new SAAutoConnectionTimer();
        mTimer.setHandler(discoveryHandler);
        mPlatformController = new SAPlatformAutoConnectionController();
        mPlatformController.setHandler(discoveryHandler);
    }

    private SAAutoConnectDevice getDevice(String address) {
        synchronized (mDevices) {
            return mDevices.get(address);
        }
    }

    /**
     * A due reconnection (121, 123): connects the device on its transport unless a disconnect was
     * requested for it.
     */
    public void reconnect(String address, int reason) {
        SAAutoConnectDevice device = getDevice(address);
        if (device == null || device.isDisconnectRequested()) {
            SALog.w(TAG, "No reconnection for " + SAPlatformUtils.getAddrforLog(address) + " reason: " + reason);
            return;
        }
        device.setRetryStatus(1);
        SADiscoveryCore.getInstance().connectDevice(address, device.getTransport(), device.getRetryMode());
    }

    public void stopReconnect(String address, int transport) {
        SAAutoConnectDevice device = getDevice(address);
        if (device != null && device.getTransport() == transport) {
            synchronized (mDevices) {
                mDevices.remove(address);
            }
            mTimer.cleanup(device);
            mPlatformController.removeDeviceDetails(address, transport);
        }
    }

    /**
     * The alarm of a device is due.
     */
    public static class ReconnectReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (sInstance != null && "com.samsung.accessory.action.AUTO_CONNECT".equals(intent.getAction())) {
                sInstance.mTimer.reconnect(intent.getStringExtra("address"), 0);
            }
        }
    }

    /**
     * The delayed retry of a device is due.
     */
    static class DeviceConnectRunnable implements Runnable {
        private final String mAddress;
        private final int mTransport;

        DeviceConnectRunnable(String address, int transport) {
            mAddress = address;
            mTransport = transport;
        }

        @Override
        public void run() {
            SALog.d(TAG, "Reconnect " + SAPlatformUtils.getAddrforLog(mAddress) + " on " + mTransport);
            sInstance.mTimer.reconnect(mAddress, 0);
        }
    }
}
