/*
 * Declares the callbacks for the client side of a GATT link: connection state, service discovery,
 * MTU changes, and the results of characteristic and descriptor reads and writes.
 */
package com.samsung.accessory.platform.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

public interface IGattEventListener {

    /**
     * Receives only the value bytes, with no gatt or characteristic, so an implementer cannot tell
     * from this call which characteristic changed.
     */
    void onCharacteristicChanged(byte[] data);

    void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic gattCharacteristic, int status);

    void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic gattCharacteristic, int status);

    /**
     * Takes newState before status, so implementers must keep that order.
     */
    void onConnectionStateChanged(BluetoothGatt gatt, int newState, int status);

    void onDescriptorRead(BluetoothGattDescriptor gattDescriptor);

    void onDescriptorWrite(BluetoothGatt gatt, int status);

    void onServicesDiscovered();

    void onMtuChanged(BluetoothGatt gatt, int mtu, int status);
}
