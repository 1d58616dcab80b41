/*
 * Keeps one process-wide map from device address strings to BluetoothGatt objects, held in an enum
 * singleton over a ConcurrentHashMap so threads can read and update it without extra locking. Get,
 * add and remove reject a null or empty address with a warning instead of touching the map. Adding
 * under an existing address replaces the earlier object.
 */
package com.samsung.accessory.connectivity.ble;

import android.bluetooth.BluetoothGatt;
import android.text.TextUtils;

import com.samsung.accessory.platform.SAPlatformUtils;
import com.samsung.accessory.utils.logging.SALog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public enum SAGattHolder {
    INSTANCE;

    private static final String TAG = SAGattHolder.class.getSimpleName();

    private Map<String, BluetoothGatt> mBluetoothGattMap = new ConcurrentHashMap<>();

    // Caches the BluetoothGatt objects, keyed by device address.

    public BluetoothGatt getBluetoothGatt(String address) {
        // Stays null for an invalid address or an address with no entry, so callers must handle
        // null.
        BluetoothGatt bluetoothGatt = null;
        if (TextUtils.isEmpty(address)) {
            SALog.w(TAG, "getBluetoothGatt: Invalid address");
        } else {
            bluetoothGatt = mBluetoothGattMap.get(address);
        }

        return bluetoothGatt;
    }

    public void addBluetoothGatt(String address, BluetoothGatt bluetoothGatt) {
        if (TextUtils.isEmpty(address)) {
            SALog.w(TAG, "addBluetoothGatt: Invalid address");
        } else {
            SALog.d(TAG, "addBluetoothGatt: Adding Address " + SAPlatformUtils.getAddrforLog(address));
            // ConcurrentHashMap throws NullPointerException if bluetoothGatt is null.
            mBluetoothGattMap.put(address, bluetoothGatt);
        }
    }

    public void removeBluetoothGatt(String address) {
        if (TextUtils.isEmpty(address)) {
            SALog.w(TAG, "removeBluetoothGatt: Invalid address");
        } else {
            // This check only chooses which message is logged.
            if (mBluetoothGattMap.containsKey(address)) {
                SALog.d(TAG, "removeBluetoothGatt: Removing Address " + SAPlatformUtils.getAddrforLog(address));
                mBluetoothGattMap.remove(address);
            } else {
                SALog.w(TAG, "removeBluetoothGatt: address does not exists");
            }
        }
    }

    /**
     * Only drops the references; the held BluetoothGatt objects are not closed here.
     */
    public void clearGattDetails() {
        mBluetoothGattMap.clear();
    }
}
