package com.samsung.accessory;

import android.content.Context;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app in Robolectric as the system would, and serves until it is stopped
 * (Ctrl-C), or for -Dsa.seconds=N. Run by the README's start command; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class SAAppHost {
    @Test
    public void serve() {
        ((WifiManager) SAHost.app().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        System.out.println("SAAppHost: application " + SAHost.app().getClass().getName() + " created");
        SAHost.boot();
        System.out.println("SAAppHost: boot broadcasts delivered");
        SAHost.bind("com.samsung.accessory.api.ISAFrameworkManager");
        SAHost.pump(1000);
        System.out.println("SAAppHost: SAFrameworkService bound; serving (Wi-Fi listener on port 8230)");
        long seconds = Long.getLong("sa.seconds", Long.MAX_VALUE / 1000);
        SAHost.pump(seconds * 1000);
        SAHost.stop();
    }
}
