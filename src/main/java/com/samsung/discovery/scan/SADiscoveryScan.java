/*
 * Builds the SABtScan and SAWifiUtility singletons, handing both the same device handler.
 */
package com.samsung.discovery.scan;

import android.os.Handler;

public class SADiscoveryScan
{
    public SADiscoveryScan(Handler deviceHandler)
    {
        SABtScan.getInstance(deviceHandler);
        SAWifiUtility.getInstance(deviceHandler);
    }
}
