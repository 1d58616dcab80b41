package com.samsung.accessory.connectivity.ble;

import com.samsung.accessory.api.SAFrameworkAccessory;

/**
 * Link to one peer accessory used by SABleConnection; the client or the server implementation is
 * chosen when the connection opens.
 */
public interface IBleConnectionInterface {

    /**
     * @param accessory peer accessory.
     * @return result of the connect operation
     */
    int connect(SAFrameworkAccessory accessory);

    /**
     * @return device name of the remote accessory.
     */
    String getRemoteDeviceName();

    /**
     * @return {@code true} if connection is valid
     */
    boolean isConnectionProper();

    /**
     * @param buffer data
     * @return {@code true} if write is successful
     */
    boolean write(byte[] buffer);

    /**
     * Closes and cleanup the connection
     */
    void close();
}
