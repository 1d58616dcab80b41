package com.samsung.accessory.connectivity.ble;

/**
 * Callbacks from the GATT link into SABleConnection. onMessageSent lets a writer waiting between
 * chunks go on before its pause runs out.
 */
public interface IBleConnectionListener {

    /**
     * Notified endpoint about new message coming from GATT link
     * @param buffer raw frame data from BLE link
     */
    void onMessageReceived(final byte[] buffer);

    /**
     * Notified endpoint about acknowledgment being sent by BLE GATT
     */
    void onMessageSent();

    /**
     * Notified endpoint about new MTU size.
     * @param mtuSize new MTU size
     */
    void onMtuChanged(final int mtuSize);

    /**
     * Notified the endpoint about updated BLE connection state
     * @param connectionStatus new connection status
     * @param connectionError new connection error
     */
    void onConnectionStateChanged(final int connectionStatus,
        final int connectionError);
}
