/*
 * Maps a connectivity type code, either given directly or read from an accessory, to the matching
 * transport connection obtained from that transport's class; unknown codes yield null.
 */
package com.samsung.accessory.connectivity;

import com.samsung.accessory.api.SAFrameworkAccessory;
import com.samsung.accessory.connectivity.ble.SABleConnection;
import com.samsung.accessory.connectivity.bt.SABtRfConnection;
import com.samsung.accessory.connectivity.ip.SAWifiConnection;
import com.samsung.accessory.connectivity.scs.SAScsConnection;

public class SAConnectionFactory {

    // Connectivity types: 2 = BT, 1 = Wi-Fi, 16 = SCS, 4 = BLE
    public static SAConnection getConnection(int connectivityType) {
        if (connectivityType == 2) {
            return SABtRfConnection.obtain();
        } else if (connectivityType == 1) {
            return SAWifiConnection.obtain();
        } else if (connectivityType == 16) {
            return SAScsConnection.obtain();
        } else if (connectivityType == 4) {
            return SABleConnection.obtain();
        }
        // Callers must handle null for any code other than 2, 1, 16 or 4.
        return null;
    }

    /**
     * Compares the accessory's whole flags value with the same four codes, so a value combining
     * several bits, such as 6, matches none and returns null.
     */
    public static SAConnection getConnection(SAFrameworkAccessory accessory) {
        if (accessory.getConnectivityFlags() == 2) {
            return SABtRfConnection.obtain(accessory);
        } else if (accessory.getConnectivityFlags() == 1) {
            return SAWifiConnection.obtain(accessory);
        } else if (accessory.getConnectivityFlags() == 16) {
            return SAScsConnection.obtain(accessory);
        } else if (accessory.getConnectivityFlags() == 4) {
            return SABleConnection.obtain(accessory);
        }
        return null;
    }
}
