package com.samsung.accessory.connectivity.scs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.samsung.accessory.connectivity.IConnectionEventListener;
import com.samsung.accessory.connectivity.SAConnection;
import com.samsung.accessory.connectivity.SAConnectionFactory;
import com.samsung.accessory.connectivity.scs.core.SAScsCore;
import com.samsung.accessory.platform.SAPlatformDbUtils;
import com.samsung.accessory.platform.SAPlatformUtils;
import com.samsung.accessory.session.SAMessage;
import com.samsung.accessory.session.SAMessageItem;
import com.samsung.accessory.stub.SARelayAccessory;
import com.samsung.accessory.utils.buffer.SABuffer;
import com.samsung.accessory.utils.thread.SAThreadUtil;
import com.solvalor.relay.RelayServer;
import com.solvalor.seclib.SMSNotifyManager;
import com.solvalor.seclib.SecLibJNI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The remote path: SAScsConnection through SAScsCore, SecLibJNI and the stand-in library to the
 * stand-in relay, with the relay-mode accessory stand-in as the peer, driven by hand. SCS tests keep
 * the default Robolectric configuration: the native library loads in one sandbox per JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class SAScsConnectionTest {
    private static final String PEER = "watch-peer";
    private static final String ADDRESS = "00:11:22:33:44:55";

    private RelayServer mRelay;
    private SARelayAccessory mWatch;
    private final BlockingQueue<Integer> mStates = new LinkedBlockingQueue<>();
    private final BlockingQueue<byte[]> mFrames = new LinkedBlockingQueue<>();
    private final BlockingQueue<Integer> mDispatched = new LinkedBlockingQueue<>();

    private final IConnectionEventListener mListener = new IConnectionEventListener() {
        public int onMessageReceived(long accId, SABuffer buffer) {
            mFrames.add(Arrays.copyOfRange(buffer.getBuffer(), buffer.getOffset(), buffer.getOffset() + buffer.getLength()));
            return 0;
        }

        public void onConnectionStateChanged(long accId, int status, int error) {
            mStates.add(status == 3 ? error : status);
        }

        public void onMessageDispatched(long accId, long sessionId, SAMessageItem item, int result) {
            mDispatched.add(result);
        }
    };

    @Before
    public void setUp() throws Exception {
        mRelay = new RelayServer(0).start();
        System.setProperty("scs.relay.port", String.valueOf(mRelay.getPort()));
        SAPlatformUtils.setContext(RuntimeEnvironment.getApplication());
        mWatch = new SARelayAccessory(new String[] {"--relay-port", String.valueOf(mRelay.getPort()), "--peer", PEER,
                "--app-peer", SAPlatformUtils.getMyUniqueId(), "--guid", "guid", "--connect", "1", "--link", "echo"});
        // the watch was met on its direct link before: its address there is its primary address
        SAPlatformDbUtils.storePeerParams(ADDRESS, PEER, 774);
        // the default network preference (another test of the process may have chosen mobile)
        SAScsCore.getInstance().setNetworkPreferenceAsynch(0);
    }

    @After
    public void tearDown() {
        SAScsCore.getInstance().logOffAsynch();
        idle();
        mRelay.stop();
        System.clearProperty("scs.relay.port");
    }

    @Test
    public void refusedLoginDormantResumeNetworkChangeAndShutdown() throws Exception {
        SAScsCore core = SAScsCore.getInstance();
        mRelay.refuseToken("revoked");
        assertTrue(core.setAccountAsynch("guid", "app", "revoked", "US", 450, "a@b.c", "secret", "app", true, 5, ""));
        idle();
        SAConnection refused = SAConnectionFactory.getConnection(16);
        refused.connect(accessory(), mListener);
        // -8 is retried 10 times (1 s, 2 s, then 15 s doubling), then reported as an authentication failure
        advance(Duration.ofSeconds(20));
        assertTrue(mStates.isEmpty());
        for (int i = 0; i < 10 && mStates.isEmpty(); i++) {
            advance(Duration.ofMinutes(21));
        }
        assertEquals(SAScsCore.ERROR_SCS + SAScsCore.ERROR_ACCOUNT_AUTHENTICATION_FAILED, (int) mStates.poll());
        assertFalse(SecLibJNI.getInstance().getIsLoggedin());
        assertFalse(core.setAccountAsynch("guid", "app", "revoked", "US", 450, "a@b.c", "secret", "app", true, 5, ""));
        refused.forceClose();

        SAConnection link = connect("token");
        // the library's keep-alive keeps the context of its first login (this test runs first)
        AlarmManager alarms = (AlarmManager) SAPlatformUtils.getContext().getSystemService(Context.ALARM_SERVICE);
        assertNotNull("keep-alive alarm", shadowOf(alarms).getNextScheduledAlarm());
        try (Socket phone = new Socket(InetAddress.getLoopbackAddress(), mRelay.getPort())) {
            phone.setSoTimeout(10000);
            PrintWriter out = new PrintWriter(phone.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(phone.getInputStream(), "UTF-8"));
            out.println("LOGIN observer guid app token");
            String line;
            while (!"OK".equals(line = in.readLine())) {
                assertTrue(line.startsWith("ONLINE "));
            }

            // the watch goes offline: the link turns dormant; back online, nc-rq ... resumes it
            mWatch.logout();
            assertEquals(SAConnection.CONNECTION_STATUS_DORMANT, await());
            assertEquals("PEER " + PEER + " 0 app", in.readLine());
            // the app takes offline notices on its daemon thread and online ones on its IO thread:
            // the watch logs back in once the app has taken this one (its link's detach is due)
            Looper daemon = SAThreadUtil.getInstance().getLooper(1);
            long detach = SystemClock.uptimeMillis() + 10000;
            for (int i = 0; i < 500 && shadowOf(daemon).getLastScheduledTaskTime().toMillis() < detach; i++) {
                Thread.sleep(10);
            }
            idle();
            mWatch.login();
            assertEquals(SAConnection.CONNECTION_STATUS_OPEN, await());
            link.initializeWriter();
            link.initializeReader();
            byte[] sent = {1, 2, 3};
            link.write(item(sent), 3);
            assertArrayEquals(sent, mFrames.poll(10, TimeUnit.SECONDS));
            assertEquals(0, (int) mDispatched.poll(10, TimeUnit.SECONDS));

            // a network change announces this device again; shutdown logs it off
            String me = SAPlatformUtils.getMyUniqueId();
            core.updateNetworkStateAsynch(3, true);
            core.updateNetworkStateAsynch(0, true);
            idle();
            while (!("PEER " + me + " 1 app").equals(line = in.readLine())) {
                assertTrue(line, line.startsWith("PEER " + PEER));
            }
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
            shadowOf(RuntimeEnvironment.getApplication().getMainLooper()).idle();
            idle();
            while (!("PEER " + me + " 0 app").equals(line = in.readLine())) {
                assertTrue(line, line.startsWith("PEER "));
            }
            // logged off, the link's frame can no longer be written: it is reported failed
            link.write(item(sent), 3);
            assertEquals(2, (int) mDispatched.poll(10, TimeUnit.SECONDS));
        }
    }

    /** Messages kept while logged off keep their serials when one is taken out before another is kept. */
    @Test
    public void storedMessagesKeepTheirSerials() {
        SMSNotifyManager store = new SMSNotifyManager();
        store.appendSMSInfo(0, "peer", "group", "", "first", 5);
        store.appendSMSInfo(0, "peer", "group", "", "second", 6);
        store.deleteSMSInfo(0);
        store.appendSMSInfo(0, "peer", "group", "", "third", 5);
        assertEquals("second", store.getSMSInfo(1).getSms_text());
        assertEquals("third", store.getSMSInfo(2).getSms_text());
    }

    /** Lazy login on connect, the watch's presence, ic-rq / ic-rs / ic-cnf, then the link. */
    private SAConnection connect(String token) throws Exception {
        assertTrue(SAScsCore.getInstance().setAccountAsynch("guid", "app", token, "US", 450, "a@b.c", "secret", "app",
                true, 5, ""));
        idle();
        SAConnection link = SAConnectionFactory.getConnection(16);
        link.connect(accessory(), mListener);
        idle();
        mWatch.login();
        assertEquals(SAConnection.CONNECTION_STATUS_OPEN, await());
        // as the transport and discovery do once the link is open and described (described before
        // the reader starts: its first read is then the one that takes a lost link as dormant)
        link.setChecksum(false);
        link.initializeWriter();
        link.initializeReader();
        return link;
    }

    private static SAScsAccessory accessory() {
        SAScsAccessory accessory = new SAScsAccessory(ADDRESS);
        accessory.setPeerId(PEER);
        accessory.setId(7);
        return accessory;
    }

    private static SAMessageItem item(byte[] data) {
        SAMessage message = new SAMessage(3);
        message.setPayload(data);
        SAMessageItem item = new SAMessageItem(7, 3);
        item.setMessage(message);
        return item;
    }

    private int await() throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            idle();
            Integer state = mStates.poll(20, TimeUnit.MILLISECONDS);
            if (state != null) {
                return state;
            }
        }
        return -1;
    }

    private static void idle() {
        shadowOf(SAThreadUtil.getInstance().getLooper(0)).idle();
        shadowOf(SAThreadUtil.getInstance().getLooper(1)).idle();
    }

    private static void advance(Duration time) {
        ShadowSystemClock.advanceBy(time);
        idle();
    }
}
