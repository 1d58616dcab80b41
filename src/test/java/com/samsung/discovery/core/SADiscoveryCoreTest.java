package com.samsung.discovery.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.samsung.accessory.SAHost;
import com.samsung.accessory.api.SAFrameworkAccessory;
import com.samsung.accessory.security.SASecurityManager;
import com.samsung.accessory.stub.SAAccessoryStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SADiscoveryCoreTest {
    private final ExecutorService mAccessories = Executors.newCachedThreadPool();
    private final BlockingQueue<Bundle> mErrors = new LinkedBlockingQueue<>();
    private final List<String> mBroadcasts = new ArrayList<>();

    /** The app's start with Wi-Fi on: boot broadcasts, services, the Wi-Fi listener. */
    @Before
    public void start() {
        ((WifiManager) SAHost.app().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        SAHost.boot();
        SAHost.bind("com.samsung.accessory.api.ISAFrameworkManager");
        SAHost.pump(300);
        for (final String action : new String[] {SAAccessoryManager.ACTION_ACCESSORY_ATTACHED_EVENT,
                SAAccessoryManager.ACTION_ACCESSORY_ATTACHED, SAAccessoryManager.ACTION_ACCESSORY_DETACHED_EVENT,
                SAAccessoryManager.ACTION_ACCESSORY_DETACHED}) {
            SAHost.app().registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getParcelableExtra("android.accessory.device.extra.Accessory") != null) {
                        mBroadcasts.add(action);
                    }
                }
            }, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        }
        SADiscoveryCore.getInstance().addReceiver(new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int event, Bundle extras) {
                if (event == 111) {
                    mErrors.add(extras);
                }
            }
        });
    }

    @After
    public void stop() {
        mAccessories.shutdownNow();
        SAHost.stop();
    }

    /** Runs the stand-in accessory; its exit status is the future's value. */
    private Future<Integer> accessory(final String... args) {
        final String[] all = new String[args.length + 2];
        System.arraycopy(args, 0, all, 0, args.length);
        all[args.length] = "--wait";
        all[args.length + 1] = "5";
        return mAccessories.submit(new Callable<Integer>() {
            @Override
            public Integer call() {
                return new SAAccessoryStub(all).run();
            }
        });
    }

    private static int await(Future<Integer> accessory) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!accessory.isDone() && System.currentTimeMillis() < end) {
            SAHost.pump(50);
        }
        return accessory.get(1, TimeUnit.SECONDS);
    }

    /**
     * Whether a broadcast of the action, with the accessory extra, reached a receiver within 10 s
     * (the app reuses one intent for the new and the legacy action: the receiver's own action counts).
     */
    private boolean broadcast(String action) {
        long end = System.currentTimeMillis() + 10000;
        do {
            if (mBroadcasts.remove(action)) {
                return true;
            }
            SAHost.pump(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    private static String peerId(String name, String product) {
        return UUID.nameUUIDFromBytes((name + product).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** Whether the discovery receivers are told of the error within 10 s. */
    private boolean reported(int error) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        for (Bundle b; (b = mErrors.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (b.getInt("android.accessory.device.extra.Error") == error) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void accessoryAttachesAndDetaches() throws Exception {
        Future<Integer> accessory = accessory("--name", "Gear S", "--product", "SM-R1", "--hold", "1", "--local", "127.0.0.2");

        assertTrue(broadcast(SAAccessoryManager.ACTION_ACCESSORY_ATTACHED_EVENT));
        assertTrue(broadcast(SAAccessoryManager.ACTION_ACCESSORY_ATTACHED));
        SAFrameworkAccessory listed = SAAccessoryManager.getInstance().getConnectedAccessory(peerId("Gear S", "SM-R1"));
        assertEquals("Gear S", listed.getFriendlyName());
        assertEquals(1, listed.getConnectivityFlags());
        assertTrue(SASecurityManager.getInstance(null).isAuthConfirmed(listed.getId()));

        assertEquals(0, await(accessory));
        assertTrue(broadcast(SAAccessoryManager.ACTION_ACCESSORY_DETACHED_EVENT));
        assertTrue(broadcast(SAAccessoryManager.ACTION_ACCESSORY_DETACHED));
        assertNull(SAAccessoryManager.getInstance().getConnectedAccessory(peerId("Gear S", "SM-R1")));
    }

    @Test
    public void peerDescriptionRules() throws Exception {
        // Version step-down: the app answers an older accessory in its version
        assertEquals(0, await(accessory("--name", "Old", "--version", "770", "--hold", "1", "--local", "127.0.0.3")));
        assertEquals(770, SADiscoveryCore.getAccessoryByPeerId(peerId("Old", "SM-STUB"), 1).getVersion());

        // Cached peer: the second connection is confirmed by the probe alone
        assertEquals(0, await(accessory("--name", "Again", "--connections", "2", "--hold", "1", "--local", "127.0.0.4")));
        assertTrue(SADiscoveryCore.getAccessoryByPeerId(peerId("Again", "SM-STUB"), 1).isCached());
        // A new run of it at that address, which does not know the app, is attached through the offer
        assertEquals(0, await(accessory("--name", "Again", "--hold", "1", "--local", "127.0.0.4")));

        // Error frame: a newer accessory that cannot step down gets error 3 and is not described
        assertEquals(1, await(accessory("--name", "New", "--version", "1025", "--min-version", "1025", "--local", "127.0.0.5")));
        assertNull(SADiscoveryCore.getAccessoryByPeerId(peerId("New", "SM-STUB"), 1));
    }

    @Test
    public void discoveryErrors() throws Exception {
        // A wrong authentication answer: refused, and the accessory is not attached
        assertEquals(1, await(accessory("--name", "Wrong", "--auth-wrong", "1", "--local", "127.0.0.8")));
        assertTrue(reported(SADiscoveryConstants.ERROR_DISCOVERY_AUTHENTICATION_REMOTE_CREDENTIALS_FAILED));
        SAHost.pump(100);
        assertTrue(mBroadcasts.isEmpty());
        assertNull(SAAccessoryManager.getInstance().getConnectedAccessory(peerId("Wrong", "SM-STUB")));

        // Incompatible version: the accessory is refused with the peer description error
        await(accessory("--name", "Ancient", "--version", "300", "--min-version", "300", "--local", "127.0.0.6"));
        assertTrue(reported(-1879048181));

        // A second connection while the first is in progress
        Intent connect = new Intent("android.accessory.device.action.CONNECT")
                .putExtra("EXTRA_TRANSPORT_TYPE", 1).putExtra("EXTRA_TRANSPORT_ADDRESS", "127.0.0.7");
        SAHost.app().sendBroadcast(connect);
        SAHost.app().sendBroadcast(connect);
        SAHost.pump(100);
        assertTrue(reported(-1879048173));
    }
}
