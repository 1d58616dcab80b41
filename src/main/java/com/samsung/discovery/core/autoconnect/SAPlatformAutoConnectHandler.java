package com.samsung.discovery.core.autoconnect;

/**
 * Base class for platform auto connect handlers.
 */

abstract class SAPlatformAutoConnectHandler {

    abstract void registerCallback(IPlatformAutoConnectListener listener);

    /**
     * socket is typed Object so each subclass casts it to its own connection type; the BLE handler
     * expects BluetoothGatt.
     */
    abstract void disconnect(Object socket);
}
