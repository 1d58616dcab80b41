/*
 * Abstract server side of a transport device, with a factory that picks the implementation from
 * the transport bitmask.
 */
package com.samsung.discovery.core;

import android.os.Handler;

import com.samsung.discovery.api.SADevice;
import com.samsung.discovery.connectivity.bt.SABtServerDevice;

public abstract class SAServerDevice extends SADevice {
    public abstract boolean start ();
    public abstract boolean stop();
    public abstract void processPendingRequest(String requestedOSPart);

    /**
     * Any mask with bit 2 set, such as 6, gets the default Bluetooth server. Every other mask,
     * including 0, gets null, so callers must check.
     */
    public static SAServerDevice getServerDevice (int transportType, Handler handler) {
        // only the Bluetooth transport (bit 2) has a server device
        if ((transportType & 2) == 2) {
            return (SABtServerDevice.getDefaultBtServer(handler));
        }
        else {
            return (null);
        }
    }
}
