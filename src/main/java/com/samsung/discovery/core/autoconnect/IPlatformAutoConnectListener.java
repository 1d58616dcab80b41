/*
 * Callback for a new connection, given a transport code and peer agent object.
 */
package com.samsung.discovery.core.autoconnect;

public interface IPlatformAutoConnectListener {
    public void onNewConnection(int transport, Object peerAgent);
}
