/*
 * Declares what a client-side transport device must provide: start and stop, connecting and
 * disconnecting a peer, and its own and the remote address.
 */
package com.samsung.discovery.core;

import com.samsung.discovery.api.SADevice;

public abstract class SAClientDevice extends SADevice {

    public abstract boolean connectDevice(SADevice device);
    public abstract boolean disconnectDevice(SADevice device);
    public abstract String getSelfAddress ();
    @Override
    public abstract String getRemoteAddress ();

    public abstract boolean start ();
    public abstract boolean stop();
}
