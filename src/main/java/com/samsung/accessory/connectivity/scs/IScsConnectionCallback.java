/*
 * Callback interface for connection events: accept, loss, dormancy, and connect success or failure
 * with its return value.
 */
package com.samsung.accessory.connectivity.scs;

public interface IScsConnectionCallback {
    void onConnectionAccepted(int connectionId);

    void onConnectionLost();

    boolean onConnectionDormant();

    void onConnectSuccess(int connectionId);

    void onConnectFailure(int connectReturnValue);
}
