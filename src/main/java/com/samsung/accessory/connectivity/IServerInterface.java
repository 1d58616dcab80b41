package com.samsung.accessory.connectivity;

/**
 * A listener for incoming links of one connectivity (BT, BLE, Wi-Fi, SCS); accepted links are
 * reported to the registered IServerEventListener.
 */
public interface IServerInterface {

    public boolean start();

    public void stop();

    public void registerCallback(IServerEventListener listener);
}
