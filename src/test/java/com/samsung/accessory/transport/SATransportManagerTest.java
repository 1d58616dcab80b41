/*
 * Runs both ends of a Wi-Fi link inside the singleton SATransportManager: setUp starts its
 * listener, and each accepted connection is opened and queued in mAccepted. One listener object
 * takes session and message-exchange callbacks and records them as tagged Object arrays in
 * mEvents, which next() searches by kind with a 10 s wait. Tests then configure sessions on both
 * ends and check message delivery, credit exhaustion while queues are parked, the older
 * openConnection form, and raw framing with and without CRC from a socket peer. tearDown stops the
 * listener that setUp started.
 */
package com.samsung.accessory.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.samsung.accessory.api.SAAccessoryWrapper;
import com.samsung.accessory.api.SAFrameworkAccessory;
import com.samsung.accessory.connectivity.IServerEventListener;
import com.samsung.accessory.connectivity.SAConnectivityManager;
import com.samsung.accessory.connectivity.ip.SAWifiAccessory;
import com.samsung.accessory.platform.SAPlatformUtils;
import com.samsung.accessory.session.SAMessage;
import com.samsung.accessory.session.SAMessageItem;
import com.samsung.accessory.utils.SAFrameworkUtils;
import com.samsung.discovery.core.SAAccessoryEventItem;
import com.samsung.discovery.core.SAAccessoryManager;
import com.samsung.discovery.scan.SAWifiUtility;

import android.os.Handler;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Both ends of the app's own Wi-Fi link in one transport manager: its listener on port 8230 and
 * a connect to 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class SATransportManagerTest {
    /**
     * Each event is {kind, accessory id, session or event code, ...}; kind is "rx", "delivered",
     * "state" or "space".
     */
    private final LinkedBlockingQueue<Object[]> mEvents = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<SAFrameworkAccessory> mAccepted = new LinkedBlockingQueue<>();
    private SATransportManager mTm;

    @Before
    public void setUp() {
        SAPlatformUtils.setContext(RuntimeEnvironment.getApplication()); // as the framework's start does
        SAWifiUtility.getInstance(new Handler(Looper.getMainLooper())); // Wi-Fi state, as discovery sets it up
        // A singleton, so registrations and the listener carry over between tests in the same run.
        mTm = SATransportManager.getInstance();
        ITransportListener listener = new ITransportListener() {
            public void onMessageReceived(long acc, long session, SAMessage m) {
                mEvents.add(new Object[] {"rx", acc, session, m.getPayload().extractPayload()});
            }
            public void onMessageDelivered(long acc, long session, SAMessageItem item, int error) {
                mEvents.add(new Object[] {"delivered", acc, session, error});
            }
            public void onConnectionStateChanged(SAAccessoryEventItem item) {
                mEvents.add(new Object[] {"state", item.getAccessoryId(), item.getEventCode()});
            }
            public void onSessionSpaceAvailable(long acc, long session) {
                mEvents.add(new Object[] {"space", acc, session});
            }
            public void onMessageLost(long acc, long session) { }
            public void onSessionFlushed(long acc, long session) { }
        };
        mTm.registerSessionCallback(listener);
        mTm.registerMexCallback(listener);
        mTm.registerServerCallback(new IServerEventListener() {
            public void onConnectionAccepted(String serviceId, SAFrameworkAccessory accessory) {
                // The accepted side has to be opened by the server callback before it can carry
                // traffic; the accessory is then handed to the test.
                mTm.openConnection(accessory);
                mAccepted.add(accessory);
            }
            public void onConnectionRequested(SAFrameworkAccessory accessory) { }
            public void onError(int errorCode, SAFrameworkAccessory accessory) { }
        });
        assertTrue(mTm.startListening(1));
    }

    @After
    public void tearDown() {
        // Undoes setUp's startListening(1) on the shared manager.
        mTm.stopListening(1);
    }

    /**
     * Events of other kinds are thrown away while searching, so a test must ask for events in the
     * order it needs them; an empty queue for 10 s fails the test.
     */
    private Object[] next(String kind) throws InterruptedException {
        for (Object[] e; (e = mEvents.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (e[0].equals(kind)) {
                return e;
            }
        }
        throw new AssertionError("no " + kind + " event");
    }

    private static SAMessage message(long session, int length, boolean reliable) {
        SAMessage m = SAMessage.createToSendDataPacket(0, session, length);
        for (int i = 0; i < length; i++) {
            // Values cycle through 0..250 so long payloads do not repeat on a byte boundary.
            m.setPayloadData(i, (byte) (i % 251));
        }
        m.setIsReliable(reliable);
        return m;
    }

    @Test
    public void twoEndsOfTheWifiLinkExchangeMessages() throws Exception {
        SAWifiAccessory client = new SAWifiAccessory("127.0.0.1");
        client.setId(11);
        client.setVersion(0x201); // the peer version asks for CRC
        assertTrue(mTm.openConnection(client));
        SAFrameworkAccessory server = mAccepted.poll(10, TimeUnit.SECONDS);
        assertNotNull(server);
        // Turns CRC on for the accepted end too, so both ends frame the same way.
        SAConnectivityManager.getInstance().getConnection(server.getId()).setChecksum(true);

        mTm.configureSession(11, 5, SATransportManager.SessionQoSType.SESSION_QOS_RESTRICTED_UNORDER,
                SATransportManager.SessionPriority.SESSION_TRAFFIC_PRIORITY_HIGH,
                SATransportManager.SessionDataRate.SESSION_TRAFFIC_DATA_RATE_LOW);
        mTm.configureSession(server.getId(), 5, SATransportManager.SessionQoSType.SESSION_QOS_RESTRICTED_UNORDER,
                SATransportManager.SessionPriority.SESSION_TRAFFIC_PRIORITY_HIGH,
                SATransportManager.SessionDataRate.SESSION_TRAFFIC_DATA_RATE_LOW);
        // The lite session 1025 is configured on both ends, like classic session 5 above, since
        // each end sends or receives on it.
        mTm.configureLiteSession(11, 1025, 2, 1, 0x201, (byte) 0);
        mTm.configureLiteSession(server.getId(), 1025, 2, 1, 0x201, (byte) 0);

        // Classic session: larger than one frame, so it crosses in two fragments.
        SAMessage big = message(5, 65535, false);
        byte[] sent = big.getPayload().extractPayload();
        assertEquals(0, mTm.sendMessage(11, big));
        Object[] rx = next("rx");
        assertEquals(server.getId(), rx[1]);
        assertEquals(5L, rx[2]);
        assertArrayEquals(sent, (byte[]) rx[3]);

        // Lite session, reliable, back the other way: acknowledged, then reported delivered.
        SAMessage lite = message(1025, 65535, true);
        sent = lite.getPayload().extractPayload();
        assertEquals(0, mTm.sendMessage(server.getId(), lite));
        rx = next("rx");
        assertEquals(11L, rx[1]);
        assertEquals(1025L, rx[2]);
        assertArrayEquals(sent, (byte[]) rx[3]);
        // The reliable lite send reports delivery to the sender only after the receiver has
        // acknowledged it, so this follows the rx event.
        Object[] delivered = next("delivered");
        assertEquals(server.getId(), delivered[1]);
        assertEquals(0, delivered[3]);

        // A session nobody configured is refused.
        assertEquals(SATransportUtils.SEND_ERROR_INVALID_SESSION, mTm.sendMessage(11, message(9, 10, false)));

        // Closing one end is seen by both.
        assertTrue(mTm.closeConnection(11));
        java.util.Set<Object> closed = new java.util.HashSet<>();
        // Both ends report a state change in no fixed order, so their ids are gathered into a set
        // until two distinct ones arrive.
        while (closed.size() < 2) {
            closed.add(next("state")[1]);
        }
        assertEquals(java.util.Set.of(11L, server.getId()), closed);
        assertNull(SAConnectivityManager.getInstance().getConnection(server.getId()));
    }

    @Test
    public void creditsRunOutWhileQueuedAndComeBackWhenSent() throws Exception {
        SAWifiAccessory client = new SAWifiAccessory("127.0.0.1");
        client.setId(12);
        assertTrue(mTm.openConnection(client));
        SACreditDetails.getInstance().initializeCredits(4);
        // A session counted against the BLE credits (3 x 8192 while the other classes are idle).
        mTm.configureSession(12, 6, 4, 1, 0, 4, 0, 0, (byte) 0);
        // Parked queues hold outgoing messages instead of sending them, so credits are taken but
        // not returned.
        mTm.parkAllDataQueue(12);
        assertEquals(0, mTm.sendMessage(12, message(6, 10000, false)));
        assertEquals(0, mTm.sendMessage(12, message(6, 10000, false)));
        assertEquals(0, mTm.sendMessage(12, message(6, 10000, false)));
        // Three 10000-byte messages use up the session's credits; a fourth is refused at once
        // instead of being queued.
        assertEquals(SATransportUtils.SEND_ERROR_INSUFFICIENT_CREDITS, mTm.sendMessage(12, message(6, 10000, false)));
        // Sending the parked messages returns their credits, which is reported as a "space" event
        // for accessory 12, session 6.
        mTm.moveAllParkedQueue(12, 6, null, null);
        Object[] space = next("space");
        assertEquals(12L, space[1]);
        assertEquals(6L, space[2]);
        assertEquals(0, mTm.sendMessage(12, message(6, 10000, false)));
        mTm.closeConnection(12);
        // One state event for each end of the closed link.
        next("state");
        next("state");
    }

    /**
     * A peer that frames by hand: with CRC a frame with a bad payload CRC is dropped and the link
     * stays; a bad length CRC closes it. Without CRC the frame is only length and bytes.
     */
    /** The older open form connects an accessory that discovery holds and the transport has not opened yet. */
    @Test
    @SuppressWarnings("unchecked")
    public void olderOpenFormConnectsAnAccessoryDiscoveryHolds() throws Exception {
        SAWifiAccessory client = new SAWifiAccessory("127.0.0.1");
        client.setId(13);
        SAAccessoryManager.getInstance();
        // The accessory is put into discovery's static map by reflection, since the older open
        // form looks it up there.
        Field field = SAAccessoryManager.class.getDeclaredField("sAccessoryMap");
        field.setAccessible(true);
        ((Map<Long, SAFrameworkAccessory>) field.get(null)).put(13L, client);
        LinkedBlockingQueue<SAAccessoryEventItem> closed = new LinkedBlockingQueue<>();
        // The second argument receives connection events; here only the close is expected.
        assertTrue(mTm.openConnection(SAAccessoryWrapper.createFromAccessory(client), closed::add));
        assertNotNull(mAccepted.poll(10, TimeUnit.SECONDS));
        assertTrue(mTm.closeConnection(13));
        assertEquals(13, closed.poll(10, TimeUnit.SECONDS).getAccessoryId());
        ((Map<Long, SAFrameworkAccessory>) field.get(null)).remove(13L);
    }

    @Test
    public void linkFramingWithAndWithoutCrc() throws Exception {
        // A plain socket as peer, so frames can be written by hand to the listening port.
        Socket peer = new Socket("127.0.0.1", 8230);
        SAFrameworkAccessory accepted = mAccepted.poll(10, TimeUnit.SECONDS);
        mTm.configureSession(accepted.getId(), 5, 4, 1, 0, 1, 0, 0, (byte) 0);
        OutputStream out = peer.getOutputStream();
        // Without CRC: a length of 4 covers the two header bytes plus the two payload bytes.
        out.write(new byte[] {0, 4, 0, 20, 'o', 'k'}); // LEN | SAP header (session 5) | payload
        assertArrayEquals("ok".getBytes(), (byte[]) next("rx")[3]);

        SAConnectivityManager.getInstance().getConnection(accepted.getId()).setChecksum(true);
        byte[] bad = crcFrame("no".getBytes());
        // Flipping a bit of the payload CRC makes the frame fail its check; the next "rx" must be
        // "yes", showing the bad frame was dropped and the link kept reading.
        bad[bad.length - 1] ^= 1;
        out.write(bad);
        out.write(crcFrame("yes".getBytes()));
        assertArrayEquals("yes".getBytes(), (byte[]) next("rx")[3]);

        byte[] badLength = crcFrame("bye".getBytes());
        // Byte 3 is the low byte of the length CRC; a bad one closes the link, seen as a state
        // event and then end of stream (-1) on the peer's socket.
        badLength[3] ^= 1;
        out.write(badLength);
        assertEquals(accepted.getId(), next("state")[1]);
        assertEquals(-1, new DataInputStream(peer.getInputStream()).read());
        peer.close();
    }

    /**
     * Builds a CRC frame: length, CRC of the length, header, payload, CRC over header and payload,
     * all big-endian. For "yes": len 5, an 11-byte array [0, 5, lenCrc hi, lenCrc lo, 0, 20, 'y',
     * 'e', 's', crc hi, crc lo].
     */
    private static byte[] crcFrame(byte[] payload) {
        int len = payload.length + 2;
        byte[] f = new byte[len + 6];
        f[0] = (byte) (len >> 8);
        f[1] = (byte) len;
        // The length CRC covers only the two length bytes.
        int lenCrc = SAFrameworkUtils.computeCrc(f, 0, 2);
        f[2] = (byte) (lenCrc >> 8);
        f[3] = (byte) lenCrc;
        f[4] = 0;
        f[5] = 20;
        System.arraycopy(payload, 0, f, 6, payload.length);
        // The payload CRC covers len bytes from index 4: the two header bytes and the payload.
        int crc = SAFrameworkUtils.computeCrc(f, 4, len);
        f[len + 4] = (byte) (crc >> 8);
        f[len + 5] = (byte) crc;
        return f;
    }
}
