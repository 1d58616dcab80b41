/*
 * Runs the capability exchange end to end. start boots and binds the host, installs a client
 * package with permission, and opens a framework connection whose id every later framework call
 * carries. Each test registers agents for that client and launches accessory clients on worker
 * threads through accessory. It then waits through attached and await, which pump the host until
 * the framework reports what the test expects. The accessory object shows what the app sent it:
 * the app's agents, the number of records it answered, and the app's checksum. stop drops every
 * launched accessory before shutting the pool down and stopping the host.
 */
package com.samsung.accessory.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.ResultReceiver;

import com.samsung.accessory.SAHost;
import com.samsung.accessory.api.ISAFrameworkManager;
import com.samsung.accessory.api.SAAccessory;
import com.samsung.accessory.api.SAServiceChannelDescription;
import com.samsung.accessory.api.SAServiceDescription;
import com.samsung.accessory.platform.SAPlatformPermissionUtils;
import com.samsung.accessory.stub.SAAccessoryStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The capability exchange with the stand-in accessory over the Wi-Fi link, as a client of the
 * framework API sees it: the exchange after attach, the local agents' later changes and the
 * checksum, and the legacy exchange of an accessory below version 771.
 */
@RunWith(RobolectricTestRunner.class)
public class SACapabilityExchangeTest {
    /**
     * Package of the client app, installed and granted permission in start before the framework
     * connection is made for it.
     */
    private static final String CLIENT = "com.example.capex";
    /**
     * Runs each accessory's blocking run, so the test thread can pump the host.
     */
    private final ExecutorService mAccessories = Executors.newCachedThreadPool();
    /**
     * Every launched accessory, kept so stop can drop its link.
     */
    private final List<SAAccessoryStub> mStubs = new ArrayList<>();
    private ISAFrameworkManager mFramework;
    private long mClientId;

    @Before
    public void start() throws RemoteException {
        ((WifiManager) SAHost.app().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        SAHost.boot();
        mFramework = ISAFrameworkManager.Stub.asInterface(SAHost.bind(ISAFrameworkManager.class.getName()));
        // Gives the bound framework 300 ms of host work before the client package is set up and
        // connected.
        SAHost.pump(300);
        PackageInfo client = new PackageInfo();
        client.packageName = CLIENT;
        client.applicationInfo = new ApplicationInfo();
        client.applicationInfo.packageName = CLIENT;
        shadowOf(SAHost.app().getPackageManager()).installPackage(client);
        SAPlatformPermissionUtils.registerPermissionGranted(CLIENT);
        // The returned id keys every later call on mFramework in the test.
        mClientId = mFramework.makeFrameworkConnection(CLIENT, new ResultReceiver(null), 6, new Bundle());
    }

    @After
    public void stop() throws java.io.IOException {
        for (SAAccessoryStub stub : mStubs) {
            // Each accessory is dropped first, so its link ends before the host it talks to is
            // stopped.
            stub.drop();
        }
        mAccessories.shutdownNow();
        SAHost.stop();
    }

    private SAAccessoryStub accessory(String... args) {
        List<String> all = new ArrayList<>(Arrays.asList(args));
        // Every accessory gets the same --wait 10 and --hold 30 after the caller's own arguments.
        all.addAll(Arrays.asList("--wait", "10", "--hold", "30"));
        SAAccessoryStub accessory = new SAAccessoryStub(all.toArray(new String[0]));
        mStubs.add(accessory);
        // The cast picks the Callable overload of submit, so run's integer result is kept in the
        // Future.
        mAccessories.submit((java.util.concurrent.Callable<Integer>) accessory::run);
        return accessory;
    }

    private static void await(String what, BooleanSupplier condition) {
        // Pumps 20 ms of host work between checks and fails the test after 10 s, naming what was
        // awaited.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); SAHost.pump(20)) {
            if (System.currentTimeMillis() > end) {
                fail("no " + what);
            }
        }
    }

    /** The id of an attached accessory of that address (another than the given id), once the client sees it. */
    private long attached(String address, long other) {
        long[] id = {0};
        await("attached " + address, () -> {
            for (SAAccessory a : attachedDevices()) {
                // Keeps the last matching id across the loop and skips an id equal to other. This
                // lets a test find the accessory again under its new id after a drop. 0 means not
                // found, so passing 0 as other excludes nothing real.
                id[0] = address.equals(a.getAddress()) && a.getId() != other ? a.getId() : id[0];
            }
            return id[0] != 0;
        });
        return id[0];
    }

    private List<SAAccessory> attachedDevices() {
        try {
            // Wraps the remote call so lambdas, which cannot throw RemoteException, can use it.
            return mFramework.getAttachedDevices(mClientId, 255);
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
    }

    private String register(String profileId) throws RemoteException {
        List<SAServiceChannelDescription> channels = new ArrayList<>();
        // One channel, id 104, per registered agent. The returned string is the component id that
        // deregisterComponent takes later.
        channels.add(new SAServiceChannelDescription(104, 0, 0, 0));
        return mFramework.registerComponent(mClientId, new SAServiceDescription("Agent", "1.0", channels, 0, 1,
                profileId, "", ""));
    }

    private List<String> servicesSupported(long accessoryId) throws RemoteException {
        List<String> profiles = new ArrayList<>();
        // Keeps only profile ids, in the order the framework returns them, since the tests compare
        // against ordered lists.
        for (SAServiceDescription sd : mFramework.getServicesSupported(mClientId, accessoryId)) {
            profiles.add(sd.getProfileId());
        }
        return profiles;
    }

    @Test
    public void exchangeAfterAttach() throws Exception {
        register("/system/phone");
        SAAccessoryStub stub = accessory("--name", "Gear CX", "--services", "/system/watch,/system/health",
                "--local", "127.0.0.41", "--connections", "2");

        // Attached with the accessory's agents known to clients; the accessory knows the app's
        long accessoryId = attached("127.0.0.41", 0);
        // Two records are answered on the first attach; the second attach below expects 0.
        assertEquals(2, stub.answeredRecords());
        assertEquals(Arrays.asList("/system/watch", "/system/health"), servicesSupported(accessoryId));
        // The app's agents reach the accessory on their own schedule, so this is awaited rather
        // than asserted.
        await("app agents", () -> stub.appAgents().contains("/system/phone"));

        // Back again: the app asks with the checksum it stored, and lists the agents it stored
        stub.drop();
        // Passing the old id makes attached wait for the new attachment rather than return the
        // dropped one.
        long again = attached("127.0.0.41", accessoryId);
        assertEquals(0, stub.answeredRecords());
        assertEquals(Arrays.asList("/system/watch", "/system/health"), servicesSupported(again));
    }

    @Test
    public void localChangesAnnouncedAndStaleChecksumAnswered() throws Exception {
        String first = register("/system/first");
        SAAccessoryStub stub = accessory("--name", "Gear UP", "--local", "127.0.0.42");
        attached("127.0.0.42", 0);
        await("app agents", () -> stub.appAgents().contains("/system/first"));
        // Both ends agree on the checksum: the accessory's query with it gets no records
        assertEquals(0, stub.askApp(stub.appChecksum()));

        // A later agent and a removed one reach the accessory as updates that keep the checksums equal
        register("/system/later");
        await("installed agent", () -> stub.appAgents().contains("/system/later"));
        // Deregisters by the component id that register returned for the first agent.
        assertTrue(mFramework.deregisterComponent(mClientId, first));
        await("removed agent", () -> !stub.appAgents().contains("/system/first"));
        assertEquals(0, stub.askApp(stub.appChecksum()));

        // A stale checksum gets all the local agents
        int local = SACapabilityManager.getInstance().getLocalServices(1).size();
        // Adding one to the accessory's copy of the checksum makes it stale. The answer must then
        // hold as many records as getLocalServices(1) lists.
        assertEquals(local, stub.askApp(stub.appChecksum() + 1));
    }

    @Test
    public void legacyAccessoryExchangesOnTheCapexConnection() throws Exception {
        register("/system/legacy");
        SAAccessoryStub stub = accessory("--name", "Gear LX", "--version", "770", "--services", "/system/legacy",
                "--local", "127.0.0.43");

        // The accessory opens the capex connection (65535, channel 255): attached on it
        long accessoryId = attached("127.0.0.43", 0);
        await("app agents", () -> stub.appAgents().contains("/system/legacy"));

        // A client's exchange asks on it for the profile's agents
        LinkedBlockingQueue<Bundle> capex = new LinkedBlockingQueue<>();
        SAServiceChannelDescription channel = new SAServiceChannelDescription(104, 0, 0, 0);
        mFramework.initiateCapabilityExchange(mClientId, new SAServiceDescription("Agent", "1.0",
                Arrays.asList(channel), 0, 1, "/system/legacy", "", ""), accessoryId, new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int code, Bundle data) {
                        capex.add(data);
                    }
                });
        Bundle found = null;
        // Polls 10 ms at a time and pumps 20 ms between polls, for up to 10 s. If nothing arrives,
        // found stays null and the next line fails.
        for (long end = System.currentTimeMillis() + 10000; found == null && System.currentTimeMillis() < end; SAHost.pump(20)) {
            found = capex.poll(10, TimeUnit.MILLISECONDS);
        }
        // Size in the result bundle is 1: the one agent registered for /system/legacy.
        assertEquals(1, found.getInt("Size"));
        assertEquals(Arrays.asList("/system/legacy"), servicesSupported(accessoryId));

        // Its link lost, the accessory is detached; a later accessory attaches and exchanges
        stub.drop();
        // Waits until no attached device has the dropped id before the next accessory is launched.
        await("detached", () -> attachedDevices().stream().noneMatch(a -> a.getId() == accessoryId));
        accessory("--name", "Gear NX", "--services", "/system/next", "--local", "127.0.0.44");
        // An accessory launched after the detach still attaches and reports only its own agent.
        assertEquals(Arrays.asList("/system/next"), servicesSupported(attached("127.0.0.44", 0)));
    }
}
