/*
 * Starts and stops advertising for the transports chosen by a bitmask. The one Handler it holds is
 * passed to the Bluetooth server singletons.
 */
package com.samsung.discovery.core;

import android.os.Handler;

import com.samsung.discovery.connectivity.bt.SABtClientDevice;
import com.samsung.discovery.connectivity.bt.SABtServerDevice;
import com.samsung.discovery.connectivity.bt.SAPeerDescriptionServer;

public class SADiscoveryAdvertise {

    private static final String TAG = SADiscoveryAdvertise.class.getSimpleName();

    private final Handler mHandler;

    public SADiscoveryAdvertise(Handler mHandler) {
        this.mHandler = mHandler;
    }

    /**
     * Unlike starting, stopping also calls SABtClientDevice.stopClients. A mask without bit 2,
     * such as 4, does nothing.
     */
    public void stopAdvertise(int list) {
        // bit 2 selects the Bluetooth transport
        if ((list & 2) == 2) {
            SABtServerDevice.getDefaultBtServer (mHandler).stop();
            SAPeerDescriptionServer.getDefaultBtServer(mHandler).stop();
            SABtClientDevice.stopClients();
        }

    }

    public void startAdvertise(int list) {
        if ((list & 2) == 2) {
            // The device server and the peer description server start in the same order that
            // stopAdvertise stops them.
            SABtServerDevice.getDefaultBtServer (mHandler).start();
            SAPeerDescriptionServer.getDefaultBtServer(mHandler).start();
        }
    }
}
