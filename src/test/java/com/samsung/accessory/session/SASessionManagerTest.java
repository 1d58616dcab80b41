/*
 * Robolectric test of SASessionManager over a real loopback socket: the test starts the transport
 * listener and connects as the peer on port 8230, framing every message by hand. A frame is a
 * 2-byte length, 2 header bytes holding a 10-bit session id, then the payload. Control messages
 * use session 1023 and are built and parsed with SAServiceFrameUtils. All listener callbacks put
 * their events into one queue; next(Class) takes the first event of the wanted type and drops any
 * others. The single test goes in order through accept, data, close, connecting out, rejection,
 * timeout, duplicate session id and link loss, and each step depends on the state the earlier ones
 * left.
 */
package com.samsung.accessory.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.samsung.accessory.api.SAFrameworkAccessory;
import com.samsung.accessory.api.SAFrameworkServiceChannelDescription;
import com.samsung.accessory.api.SAFrameworkServiceDescription;
import com.samsung.accessory.connectivity.IServerEventListener;
import com.samsung.accessory.platform.SAPlatformUtils;
import com.samsung.accessory.protocol.SAProtocolMessageParams;
import com.samsung.accessory.server.SACapabilityManager;
import com.samsung.accessory.transport.SATransportManager;
import com.samsung.accessory.utils.SAFrameworkUtils;
import com.samsung.accessory.utils.SAServiceFrameUtils;
import com.samsung.discovery.core.SAAccessoryEventItem;
import com.samsung.discovery.scan.SAWifiUtility;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Service connections on the default session between the app and a peer that frames by hand on
 * the app's Wi-Fi link (loopback, port 8230).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SASessionManagerTest {
    /**
     * A single queue receives accessory events, reconfiguration results, session maps, failure
     * reasons and disconnect ids; each kind is told apart by its Java type.
     */
    private final LinkedBlockingQueue<Object> mEvents = new LinkedBlockingQueue<>();
    private Socket mPeer;
    private DataInputStream mIn;
    private OutputStream mOut;

    @After
    public void tearDown() {
        // Stops the listener the test started, so it does not stay open after the test.
        SATransportManager.getInstance().stopListening(1);
    }

    private <T> T next(Class<T> kind) throws InterruptedException {
        // Waits up to 10 s for each event and drops those of other types. If the queue stays empty
        // for 10 s, the test fails with an AssertionError.
        for (Object e; (e = mEvents.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (kind.isInstance(e)) {
                return kind.cast(e);
            }
        }
        throw new AssertionError("no " + kind.getSimpleName());
    }

    private void send(long session, byte[] payload) throws Exception {
        byte[] frame = new byte[payload.length + 4];
        // The length field covers the 2 header bytes and the payload. The session id goes in 10
        // bits: for session 300, byte 2 is (300 >> 6) & 0x0F = 4 and byte 3 is (300 & 0x3F) << 2 =
        // 44 << 2 = 176.
        frame[0] = (byte) ((payload.length + 2) >> 8);
        frame[1] = (byte) (payload.length + 2);
        frame[2] = (byte) ((session >> 6) & 0x0F);
        frame[3] = (byte) ((session & 0x3F) << 2);
        System.arraycopy(payload, 0, frame, 4, payload.length);
        mOut.write(frame);
    }

    /** The next frame on a session: its payload. */
    private byte[] receive(long session) throws Exception {
        while (true) {
            byte[] frame = new byte[mIn.readUnsignedShort()];
            mIn.readFully(frame);
            // Decodes the same 10 bits that send writes: the low nibble of the first header byte
            // gives the high 4 bits, and the top 6 bits of the second give the low 6. Frames for
            // other sessions are read and dropped.
            if ((((frame[0] & 0x0F) << 6) | ((frame[1] & 0xFF) >> 2)) == session) {
                return Arrays.copyOfRange(frame, 2, frame.length);
            }
        }
    }

    private static byte[] payload(SAMessage m) {
        return m.getPayload().extractPayload();
    }

    private SAProtocolMessageParams receiveControl() throws Exception {
        SAMessage m = new SAMessage();
        // The payload of the next frame on session 1023 is wrapped in a fresh SAMessage so that
        // the frame utilities can parse it into message parameters.
        m.setPayload(receive(1023));
        return SAServiceFrameUtils.getMessageParams(m);
    }

    /**
     * Sends a connection request of type 1 that proposes one session and one channel, 104 (QoS
     * type 4, class 1), matching the local service's channel.
     */
    private void request(int initiator, String acceptor, long sessionId) throws Exception {
        SAProtocolMessageParams p = new SAProtocolMessageParams();
        p._messageType = 1;
        p._initiatorId = initiator;
        p._acceptorId = Integer.parseInt(acceptor);
        p._profileId = "/system/stub".getBytes();
        p._nSessions = 1;
        p._sessionIds.add(sessionId);
        SAProtocolMessageParams.ChannelRecord channel = new SAProtocolMessageParams.ChannelRecord();
        channel._channelId = 104;
        channel._qosParams._type = 4;
        channel._qosParams._classType = 1;
        p._channelInfoRecords.add(channel);
        send(1023, payload(SAServiceFrameUtils.obtainServiceConnectionMessage(p, 0)));
    }

    private void control(int type, int initiator, String acceptor, int status, List<Long> sessions) throws Exception {
        SAProtocolMessageParams p = new SAProtocolMessageParams();
        p._messageType = (byte) type;
        p._initiatorId = initiator;
        p._acceptorId = Integer.parseInt(acceptor);
        p._profileId = "/system/stub".getBytes();
        p._statusCode = (byte) status;
        p._sessionIds.addAll(sessions);
        p._nSessions = sessions.size();
        // Types 1 and 2 (request and response) are built as connection messages; higher types,
        // such as the close of type 3, are built as close messages.
        send(1023, payload(type <= 2 ? SAServiceFrameUtils.obtainServiceConnectionMessage(p, 0)
                : SAServiceFrameUtils.obtainCloseServiceConnectionMessage(p, 0)));
    }

    /**
     * Puts a success on the queue as its session map, a failure as its Integer reason and a
     * disconnect as its String connection id.
     */
    private final IServiceConnectionListener mConnectionListener = new IServiceConnectionListener() {
        public void onConnectionSuccess(long acc, String initiator, String acceptor, Map<Long, SASession> sessions) {
            mEvents.add(sessions);
        }
        public void onConnectionFailure(long acc, String initiator, String acceptor, int reason) {
            mEvents.add(reason);
        }
        public void onDisconnect(long acc, String connectionId, int reason) {
            mEvents.add(connectionId);
        }
    };

    @Test
    public void serviceConnectionsOpenCarryDataAndClose() throws Exception {
        SAPlatformUtils.setContext(RuntimeEnvironment.getApplication());
        SAWifiUtility.getInstance(new Handler(Looper.getMainLooper()));
        List<SAFrameworkServiceChannelDescription> channels = new ArrayList<>();
        channels.add(new SAFrameworkServiceChannelDescription(104, 1, 0, 4, 1));
        // The component id of the local service stands as the acceptor in every peer request
        // below.
        SAFrameworkServiceDescription local = SACapabilityManager.getInstance().addLocalService(new SAFrameworkServiceDescription(
                "", "Stub", "", channels, 1, 0, "/system/stub", "2.0", 0, 0, 0, 0, 0, 0, 9, "com.example.stub", "Agent"));
        String acceptor = local.getComponentId();

        final SASessionManager sm = SASessionManager.getInstance();
        sm.addListener(item -> mEvents.add(item));
        final LinkedBlockingQueue<SAFrameworkAccessory> accepted = new LinkedBlockingQueue<>();
        SATransportManager.getInstance().registerServerCallback(new IServerEventListener() {
            public void onConnectionAccepted(String serviceId, SAFrameworkAccessory accessory) {
                // The result of reconfiguring the accepted connection goes into the event queue;
                // next(Boolean) below requires it to be true.
                mEvents.add(sm.reconfigureConnection(accessory));
                accepted.add(accessory);
            }
            public void onConnectionRequested(SAFrameworkAccessory accessory) { }
            public void onError(int errorCode, SAFrameworkAccessory accessory) { }
        });
        assertTrue(SATransportManager.getInstance().startListening(1));
        mPeer = new Socket("127.0.0.1", 8230);
        mIn = new DataInputStream(mPeer.getInputStream());
        mOut = mPeer.getOutputStream();
        // accepted.poll returns null if no connection arrives within 10 s, so getId would then
        // fail the test at this line.
        long acc = accepted.poll(10, TimeUnit.SECONDS).getId();
        assertTrue(next(Boolean.class));

        // The peer asks; the request is handed on with a record; the app accepts in time.
        request(100, acceptor, 300);
        SAAccessoryEventItem event = next(SAAccessoryEventItem.class);
        assertEquals(SAAccessoryEventItem.ACCESSORY_SERVICE_REQUEST_RECEIVED, event.getEventCode());
        assertEquals("com.example.stub", event.getServiceDescription().getAppPackage());
        long uid = SAFrameworkUtils.getConnectionUid(acc, "100", acceptor);
        // The connection record is keyed by the uid built from accessory, initiator "100" and
        // acceptor, and it holds the same transaction id as the event.
        assertEquals(event.getTransactionId(), sm.getConnectionRecord(uid).transactionId);
        // Sessions are keyed by channel id. Channel 104 gets session 300, the id the peer
        // proposed, and the peer receives a response of type 2 with status 0 naming that session.
        Map<Long, SASession> sessions = sm.acceptConnection(acc, "/system/stub", "100", acceptor, mConnectionListener, 0, false);
        SASession session = sessions.get(104L);
        assertEquals(300L, session.getId());
        SAProtocolMessageParams response = receiveControl();
        assertEquals(Arrays.asList(2, 0, Arrays.asList(300L)),
                Arrays.asList((int) response._messageType, (int) response._statusCode, response._sessionIds));

        // Data both ways on the session.
        final LinkedBlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
        // Payloads arriving on session 300 are put into the received queue.
        sm.addSessionEventListener(session, new ISessionEventListener() {
            public boolean isKeepAliveRequired() { return false; }
            public void onFlushed() { }
            public void onMessageDelivered(SAMessageItem item, int result) { }
            public void onMessageReceived(SAMessageItem item) { received.add(payload(item.getMessage())); }
            public void onSpaceAvailable(long sessionId, boolean available) { }
        });
        send(300, "hello".getBytes());
        assertArrayEquals("hello".getBytes(), received.poll(10, TimeUnit.SECONDS));
        SAMessage out = SAMessage.createToSendDataPacket(acc, 300, 3);
        out.setPayloadDataRange("hey".getBytes(), 0, 0, 3);
        // A message dispatched on the session has to arrive at the peer as a frame on session 300
        // with the same bytes.
        assertTrue(sm.dispatchMessage(acc, session, out));
        assertArrayEquals("hey".getBytes(), receive(300));

        // The peer closes: confirmed (4) and reported.
        control(3, 100, acceptor, 0, new ArrayList<Long>());
        // The disconnect callback reports the connection uid as a string.
        assertEquals(4, receiveControl()._messageType);
        assertEquals(String.valueOf(uid), next(String.class));

        // The app opens one to the peer; the peer accepts with the proposed session.
        SASessionManager.ServiceConnectionRecord record = new SASessionManager.ServiceConnectionRecord();
        // Here the app is the initiator and peer "200" is the acceptor; createServiceConnection
        // returns 0, and the peer sees a request of type 1.
        record.accessoryId = acc;
        record.initiatorId = acceptor;
        record.acceptorId = "200";
        record.profileId = "/system/stub";
        record.channelDescriptions = channels;
        assertEquals(0, sm.createServiceConnection(record, SAFrameworkUtils.getConnectionUid(acc, acceptor, "200"),
                mConnectionListener, 1, 0));
        SAProtocolMessageParams ours = receiveControl();
        assertEquals(1, ours._messageType);
        // The peer answers with exactly the session ids the app proposed; the success map then
        // holds a channel-104 session with the first of them.
        control(2, Integer.parseInt(acceptor), "200", 0, ours._sessionIds);
        assertEquals(ours._sessionIds.get(0).longValue(), ((SASession) next(Map.class).get(104L)).getId());

        // Rejected by the app, the peer gets status 1 and the record goes.
        request(101, acceptor, 301);
        // Rejecting with the null listener and the arguments 1 and true sends status 1 to the peer
        // and removes the record.
        next(SAAccessoryEventItem.class);
        sm.acceptConnection(acc, "/system/stub", "101", acceptor, null, 1, true);
        assertEquals(1, receiveControl()._statusCode);
        assertNull(sm.getConnectionRecord(SAFrameworkUtils.getConnectionUid(acc, "101", acceptor)));

        // Not answered within 10 s: status 4.
        request(102, acceptor, 302);
        // Advancing the clock by 10001 ms, just over 10 s, makes the manager answer the unanswered
        // request with status 4 and drop its record.
        next(SAAccessoryEventItem.class);
        ShadowSystemClock.advanceBy(Duration.ofMillis(10001));
        assertEquals(4, receiveControl()._statusCode);
        assertNull(sm.getConnectionRecord(SAFrameworkUtils.getConnectionUid(acc, "102", acceptor)));

        // A session id already in use: status 3. Another accessory's reserved session frees none.
        SASession.obtain().setId(SASessionManager.DEFAULT_SESSION_ID);
        // setId returns false for 300, so that id is still held; a new request proposing 300 is
        // refused with status 3.
        assertFalse(SASession.obtain().setId(300));
        request(103, acceptor, 300);
        assertEquals(3, receiveControl()._statusCode);

        // The app's request the peer rejects ends in the rejection error.
        record.acceptorId = "201";
        // The peer rejects the app's request with status 1; the failure callback reports reason
        // 4628.
        sm.createServiceConnection(record, SAFrameworkUtils.getConnectionUid(acc, acceptor, "201"), mConnectionListener, 1, 0);
        control(2, Integer.parseInt(acceptor), "201", 1, receiveControl()._sessionIds);
        assertEquals(4628, (int) next(Integer.class));

        // The link drops: disconnection reported, the accessory's sessions gone.
        mPeer.close();
        // Closing the socket produces a disconnection event, and afterwards neither the default
        // session nor the session the app opened can be found for the accessory.
        assertEquals(SAAccessoryEventItem.ACCESSORY_DISCONNECTED, next(SAAccessoryEventItem.class).getEventCode());
        assertNull(sm.getDefaultSession(acc));
        assertNull(sm.getSession(acc, ours._sessionIds.get(0)));
    }
}
