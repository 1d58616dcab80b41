/*
 * Routes connect, cancel and disconnect requests for discovered devices to transport-specific
 * code, choosing by the device's transport bitmask. The constructor gets the Bluetooth scan and
 * Wi-Fi utility singletons with the shared Handler, so they exist before any request arrives.
 */
package com.samsung.discovery.core;

import android.os.Handler;

import com.samsung.accessory.utils.logging.SALogger;
import com.samsung.discovery.api.SADevice;
import com.samsung.discovery.connectivity.bt.SABtClientDevice;
import com.samsung.discovery.connectivity.scs.SAScsDevice;
import com.samsung.discovery.core.autoconnect.SAAutoConnectionManager;
import com.samsung.discovery.scan.SABtScan;
import com.samsung.discovery.scan.SAWifiUtility;

public class SADiscoveryScan {

    private static final String TAG = SADiscoveryScan.class.getSimpleName();

    private final Handler mHandler;

    public SADiscoveryScan(Handler mHandler) {
        this.mHandler = mHandler;
        SABtScan.getInstance (mHandler);
        SAWifiUtility.getInstance(mHandler);
    }

    public void cancelConnectDevice(SADevice device) {
        // A Bluetooth connection in progress is cancelled by closing its socket.
        SABtClientDevice client = SABtClientDevice.getClient(device.getAddress());
        // No client is registered for the address when, for example, the device uses another
        // transport; then nothing happens.
        if (client != null) {
            client.tearDownSocket();
        }
    }

    public void disconnectDevice(SADevice device) {
        // Disconnects on every transport go through the auto connection manager, keyed by address
        // and transport type.
        SAAutoConnectionManager.getInstance(mHandler).removeDevice(device.getAddress(), device.getTransportType());
    }

    public void connectDevice(SADevice device) {
        // transport bits: 2 = Bluetooth, 0x10 = SCS
        if ((device.getTransportType() & 2) == 2) {
            // Each connect request makes a new client object.
            SABtClientDevice attachedDevice = new SABtClientDevice (mHandler);
            attachedDevice.connectDevice(device);
        }
        else if ((device.getTransportType() & 0x10) == 16){
            SALogger.print(TAG, 2, 2,"SCS Trying to connect");
            // SCS connects the in-progress record that SADiscoveryCore holds for the address, not
            // the device passed in.
            SAScsDevice.connectPeer(SADiscoveryCore.getDeviceInProgress(device.getAddress()));
        }
        else if ((device.getTransportType() & 4) == 4) {
            // BLE: the platform's auto connection hands the connected GATT over (120)
            SAAutoConnectionManager.getInstance(mHandler).connectGatt(device.getAddress());
        }
    }
}
