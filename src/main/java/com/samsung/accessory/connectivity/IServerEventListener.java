package com.samsung.accessory.connectivity;

import com.samsung.accessory.api.SAFrameworkAccessory;

/**
 * Callbacks of an IServerInterface: the accessory of an accepted link carries its socket.
 */
public interface IServerEventListener {

    public void onConnectionAccepted(String serviceId, SAFrameworkAccessory accessory);

    public void onConnectionRequested(SAFrameworkAccessory accessory);

    public void onError(int errorCode, SAFrameworkAccessory accessory);
}
