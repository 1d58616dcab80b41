package com.samsung.accessory.connectivity.scs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.samsung.accessory.SAHost;
import com.samsung.accessory.api.SAFrameworkServiceDescription;
import com.samsung.accessory.connectivity.SAConnection;
import com.samsung.accessory.connectivity.SAConnectivityManager;
import com.samsung.accessory.connectivity.scs.core.SAScsCore;
import com.samsung.accessory.platform.ICapexEventListener;
import com.samsung.accessory.platform.SAPlatformDbUtils;
import com.samsung.accessory.platform.SAPlatformUtils;
import com.samsung.accessory.server.SACapabilityManager;
import com.samsung.accessory.stub.SARelayAccessory;
import com.samsung.accessory.utils.thread.SAThreadUtil;
import com.samsung.android.sdk.accessorymanager.SamAccessoryManager;
import com.samsung.android.sdk.accessorymanager.SamAccount;
import com.samsung.android.sdk.accessorymanager.SamAccessoryManagerTest;
import com.samsung.android.sdk.accessorymanager.SamDevice;
import com.solvalor.relay.RelayServer;
import com.solvalor.seclib.SecLibJNI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The remote path from the app's start: an admin app sets the account and connects the watch
 * through the relay stand-in; the watch (the accessory stand-in in relay mode) is described,
 * authenticated and attached over SAScsConnection, asked for its agents, goes offline (dormant) and
 * comes back (resumed), or stays away and is detached.
 */
@RunWith(RobolectricTestRunner.class)
public class SAScsAttachTest {
    private static final String ADDRESS = "00:11:22:33:44:77";

    private RelayServer mRelay;
    private SamAccessoryManager mManager;

    @Before
    public void start() throws Exception {
        mRelay = new RelayServer(0).start();
        System.setProperty("scs.relay.port", String.valueOf(mRelay.getPort()));
        SamAccessoryManagerTest.installClient(true);
        SAHost.boot();
        mManager = SamAccessoryManagerTest.manager();
    }

    @After
    public void stop() {
        SAScsCore.getInstance().logOffAsynch();
        SAHost.pump(100);
        mManager.release();
        SAHost.stop();
        mRelay.stop();
        System.clearProperty("scs.relay.port");
    }

    /** The next event of the kind, within 20 s. */
    private static Object[] event(String kind) {
        return SamAccessoryManagerTest.event(kind, 20000);
    }

    /** The app asks the watch for its agents of the profile over the link: the profile of the answer. */
    private static String findPeerAgent(long accessoryId) {
        final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
        SACapabilityManager.getInstance().findPeerAgents(accessoryId, "/system/hostmanager", new ICapexEventListener() {
            public void onCapabilityAnswerReceived(long queryId, List<SAFrameworkServiceDescription> remoteServices) {
                answers.add(remoteServices.isEmpty() ? "" : remoteServices.get(0).getProfileId());
            }

            public void onCapabilityQueryFailure(long queryId, int errorCode) {
                answers.add("error " + errorCode);
            }
        });
        for (long end = System.currentTimeMillis() + 10000; answers.isEmpty() && System.currentTimeMillis() < end; ) {
            SAHost.pump(50);
        }
        return answers.poll();
    }

    /** The link's status once it is the one awaited, or its last one after 10 s. */
    private static int status(SAConnection link, int awaited) {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; SAHost.pump(50)) {
            if ((int) ReflectionHelpers.getField(link, "_status") == awaited) {
                break;
            }
        }
        return ReflectionHelpers.getField(link, "_status");
    }

    /** The watch of that name, met on its direct link before at the address: its primary address. */
    private SARelayAccessory watch(String name, String address, String... options) throws Exception {
        String[] args = {"--relay-port", String.valueOf(mRelay.getPort()), "--app-peer", SAPlatformUtils.getMyUniqueId(),
                "--guid", "guid", "--name", name, "--product", "SM-R1", "--services", "/system/hostmanager"};
        List<String> all = new ArrayList<>(Arrays.asList(args));
        all.addAll(Arrays.asList(options));
        SARelayAccessory watch = new SARelayAccessory(all.toArray(new String[0]));
        SAPlatformDbUtils.storePeerParams(address, watch.peerId(), 774);
        assertEquals(0, new SamAccount("guid", "app", "app", "token", "US", "a@b.c", "secret", true, 450, 5, "").activate());
        return watch;
    }

    @Test
    public void watchAttachesThroughTheRelay() throws Exception {
        SARelayAccessory watch = watch("Gear R", ADDRESS);
        watch.login();

        // lazy login on connect, ic-rq / ic-rs / ic-cnf, the watch's link; peer description,
        // authentication and capability exchange over it
        mManager.connect(ADDRESS, SamAccessoryManager.TRANSPORT_SCS);
        Object[] attached = event("attached");
        assertNotNull(attached);
        SamDevice device = (SamDevice) attached[1];
        assertEquals(ADDRESS, device.getAddress());
        assertEquals("Gear R", device.getName());
        assertEquals(SamAccessoryManager.TRANSPORT_SCS, device.getTransportType());
        assertTrue(SecLibJNI.getInstance().getIsLoggedin());
        assertEquals(1, mManager.getConnectedAccessories().size());
        assertEquals("/system/hostmanager", findPeerAgent(device.getId()));

        // the watch goes offline: the link turns dormant and the watch stays attached; back online,
        // nc-rq / nc-rs / nc-cnf resume the link and the sessions go on over it
        SAConnection link = SAConnectivityManager.getInstance().getConnection(device.getId());
        long offline = SystemClock.uptimeMillis();
        watch.logout();
        assertEquals(SAConnection.CONNECTION_STATUS_DORMANT, status(link, SAConnection.CONNECTION_STATUS_DORMANT));
        // the app takes offline notices on its daemon thread and online ones on its IO thread: the
        // watch returns once the app has taken this one (the dormant link's detach is due)
        Looper daemon = SAThreadUtil.getInstance().getLooper(1);
        for (int i = 0; i < 500 && shadowOf(daemon).getLastScheduledTaskTime().toMillis() < offline + 10000; i++) {
            Thread.sleep(10);
        }
        watch.login();
        assertEquals(SAConnection.CONNECTION_STATUS_OPEN, status(link, SAConnection.CONNECTION_STATUS_OPEN));
        assertEquals("/system/hostmanager", findPeerAgent(device.getId()));
        assertEquals(1, mManager.getConnectedAccessories().size());

        mManager.disconnect(ADDRESS, SamAccessoryManager.TRANSPORT_SCS);
        Object[] detached = event("detached");
        assertNotNull(detached);
        assertEquals(device.getId(), ((SamDevice) detached[1]).getId());
    }

    @Test
    public void unknownPeerRefusedAndWatchOfflineAtConnectAsksFirstWhenBack() throws Exception {
        // an address never described on a direct link has no peer id to reach through the relay
        mManager.connect("00:11:22:33:44:79", SamAccessoryManager.TRANSPORT_SCS);
        Object[] refused = event("error");
        assertNotNull(refused);
        assertEquals(SAScsCore.ERROR_SCS + SAScsCore.ERROR_PEER_ID_INVALID_OR_NOT_FOUND, refused[2]);

        // the app's request waits while the watch is offline; back online, the watch asks for the
        // link itself (ic-rq) and this side connects on its confirmation
        SARelayAccessory watch = watch("Gear Q", "00:11:22:33:44:78", "--connect", "1");
        mManager.connect("00:11:22:33:44:78", SamAccessoryManager.TRANSPORT_SCS);
        for (long end = System.currentTimeMillis() + 10000; !SecLibJNI.getInstance().getIsLoggedin()
                && System.currentTimeMillis() < end; ) {
            SAHost.pump(50);
        }
        watch.login();
        Object[] attached = event("attached");
        assertNotNull(attached);
        assertEquals("Gear Q", ((SamDevice) attached[1]).getName());

        // offline beyond the grace that dormancy gives (10 s): the watch is detached
        watch.logout();
        Object[] detached = null;
        for (int i = 0; i < 60 && detached == null; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(500));
            detached = SamAccessoryManagerTest.event("detached", 100);
        }
        assertNotNull(detached);
        assertEquals(((SamDevice) attached[1]).getId(), ((SamDevice) detached[1]).getId());
        assertTrue(mManager.getConnectedAccessories().isEmpty());
    }
}
