package com.samsung.discovery.core.autoconnect;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.samsung.accessory.connectivity.ble.SAGattHolder;
import com.samsung.accessory.platform.SAPlatformUtils;
import com.samsung.accessory.platform.ble.SAGattCallback;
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

    /**
     * A connect request: its retry mode says whether the device is reconnected after a drop (2, 4)
     * and whether the platform's GATT auto connection may hand its link over (4).
     */
    public void addDevice(String address, int transport, int retryMode) {
        if (!SAAutoConnectionUtil.isAutoConnectFeatureEnabled(retryMode)) {
            return;
        }
        synchronized (mDevices) {
            if (!mDevices.containsKey(address)) {
                mDevices.put(address, new SAAutoConnectDevice(address, transport, retryMode));
            }
        }
        if (SAAutoConnectionUtil.isPlatformAcEnabled(retryMode) && !mPlatformController.isDetailsPresent(address, transport)) {
            mPlatformController.addDeviceDetails(address, 0, transport);
        }
    }

    /**
     * Connects the GATT of a BLE device with the platform's auto connection: the connected link
     * comes back through SABleAutoConnectHandler as a new connection (120).
     */
    public void connectGatt(String address) {
        if (!mPlatformController.isDetailsPresent(address, 4)) {
            mPlatformController.addDeviceDetails(address, 0, 4);
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            SALog.e(TAG, "No Bluetooth adapter");
            return;
        }
        BluetoothDevice device = adapter.getRemoteDevice(address);
        SAGattCallback callback = SAGattCallback.getGattCallbackInstance(address);
        // the default listener: the auto connect handler
        callback.deregisterListener();
        BluetoothGatt gatt = device.connectGatt(SAPlatformUtils.getContext(), true, callback,
                BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK);
        if (gatt != null) {
            SAGattHolder.INSTANCE.addBluetoothGatt(address, gatt);
        }
    }

    /**
     * A disconnect was requested: the device is not connected again.
     */
    public void removeDevice(String address, int transport) {
        SAAutoConnectDevice device = getDevice(address);
        if (device != null && device.getTransport() == transport) {
            synchronized (mDevices) {
                mDevices.remove(address);
            }
            mTimer.cleanup(device);
        }
        mPlatformController.removeDeviceDetails(address, transport);
    }

    /**
     * The device is attached: its pending reconnection stops and the back-off starts again.
     */
    public void stopReconnect(String address, int transport) {
        SAAutoConnectDevice device = getDevice(address);
        if (device != null && device.getTransport() == transport) {
            mTimer.cleanup(device);
            device.resetReconnectTime();
            device.setRetryStatus(0);
        }
    }

    /**
     * The link of a device dropped: unless a disconnect was requested, it is connected again after
     * the back-off delay (121); a GATT with the platform's auto connection comes back by itself.
     */
    public void onDeviceDetached(String address, int transport) {
        SAAutoConnectDevice device = getDevice(address);
        if (device == null || device.getTransport() != transport || device.isDisconnectRequested()) {
            return;
        }
        if (transport == 4 && SAAutoConnectionUtil.isPlatformAcEnabled(device.getRetryMode())) {
            SALog.d(TAG, "Platform auto connection for " + SAPlatformUtils.getAddrforLog(address));
            return;
        }
        mTimer.postDelayed(device.getRunnable(), device.getReconnectTime() * 1000L);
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
