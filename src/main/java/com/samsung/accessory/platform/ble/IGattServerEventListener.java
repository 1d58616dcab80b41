/*
 * Declares the callbacks for the server side of a GATT link: read and write requests from a remote
 * device, connection changes per device, MTU changes and service registration.
 */
package com.samsung.accessory.platform.ble;

import android.bluetooth.BluetoothDevice;

public interface IGattServerEventListener {

    void onCharacteristicReadRequest(final BluetoothDevice device, final int requestId, final int offset, final byte[] data);
    /**
     * requestId ties the request to any reply, and responseNeeded says whether the remote device
     * expects one.
     */
    void onCharacteristicWriteRequest (final BluetoothDevice device, final int requestId, final boolean responseNeeded, final int offset, final byte[] data);
    /**
     * Unlike the client listener, no status is passed here.
     */
    void onConnectionStateChanged(final BluetoothDevice device, final int newState);
    void onDescriptorReadRequest(final BluetoothDevice device, final int requestId, final int offset, final byte[] data);
    void onDescriptorWriteRequest(final BluetoothDevice device, final int requestId, final int offset, final byte[] data);
    /**
     * Takes no arguments, so it does not say which service was added.
     */
    void onServiceAdded();
    void onMtuChanged(final BluetoothDevice device, final int mtu);

}
