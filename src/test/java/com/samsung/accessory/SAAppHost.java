package com.samsung.accessory;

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
        System.out.println("SAAppHost: application " + SAHost.app().getClass().getName() + " created");
        SAHost.boot();
        System.out.println("SAAppHost: boot broadcasts delivered");
        long seconds = Long.getLong("sa.seconds", Long.MAX_VALUE / 1000);
        SAHost.pump(seconds * 1000);
        SAHost.stop();
    }
}
