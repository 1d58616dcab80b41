// Stand-in for a wearable accessory (a device), its service-connection part: answers and makes service connections, echoes their data.
package com.samsung.accessory.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.samsung.accessory.protocol.SACapabilityDiscoveryLegacyMessageParams;
import com.samsung.accessory.protocol.SACapabilityDiscoveryLegacyMessageParams.LegacyServiceRecord;
import com.samsung.accessory.protocol.SAProtocolMessageParams;
import com.samsung.accessory.session.SAMessage;
import com.samsung.accessory.utils.SAAuthFrameUtils;
import com.samsung.accessory.utils.SACapexFrameUtils;
import com.samsung.accessory.utils.SACodec;
import com.samsung.accessory.utils.SAProtocolFrameUtils;
import com.samsung.accessory.utils.SAServiceFrameUtils;
import com.samsung.accessory.utils.buffer.SABuffer;
import com.samsung.accessory.utils.buffer.SABufferPool;
import com.sec.android.WSM.AppCipher;
import com.sec.android.WSM.WSMException;

/**
 * The accessory's service connections, as the app's session layer defines them: requests (1),
 * responses (2), closes (3) and their confirms (4), agent authentication (5 / 6), all on the
 * default session 1023; then one session per channel. The app's requests for one of the
 * accessory's agents (component id n for the n-th --services profile) are accepted with the
 * proposed sessions, refused (status 1) for an unknown agent or with --sc-reject 1, refused with
 * status 3 when a proposed session is in use. Data on a connection (SDK header byte, then the
 * payload; bit 0x04 encrypted with the app cipher above version 0x200, bit 0x10 zlib) is echoed as
 * it came, unless the connection is /system/filetransfer ({@link SAFileTransferPeer}) or
 * /system/webproxy ({@link SAWebProxyPeer}: with --proxy URL its request goes out once connected).
 * {@link #connect} asks the app for a connection to one of its agents. Below version 771 the
 * capabilities are exchanged on a connection of their own (agent 65535 to 65535, profile
 * {@value #CAPEX_PROFILE}, channel 255), opened by the side that made the link: the app's is
 * accepted, the accessory opens it on a TCP link; on it the accessory asks (5) for the app's
 * agents of its profiles, and the app's legacy queries (5) are answered (6).
 */
public class SAServicePeer {
    private static final long DEFAULT_SESSION = 1023;
    private static final String CAPEX_PROFILE = "/System/Reserved/ServiceCapabilityDiscovery";
    private static final int CAPEX_AGENT = 65535;
    private final SAAccessoryStub mAccessory;
    private final List<Connection> mConnections = new CopyOnWriteArrayList<>();
    private final Map<Long, ByteArrayOutputStream> mFragments = new HashMap<>();
    private long mNextSession = 600;

    SAServicePeer(SAAccessoryStub accessory) {
        mAccessory = accessory;
    }

    private static void log(String line) {
        System.out.println("[accessory] " + line);
    }

    /** One service connection between an agent of the accessory and one of the app. */
    public final class Connection {
        final int mAgent;
        final int mAppAgent;
        final String mProfile;
        /** Channel id by session id. */
        final Map<Long, Integer> mChannels = new ConcurrentHashMap<>();
        private final List<byte[]> mReceived = new CopyOnWriteArrayList<>();
        private volatile boolean mConnected;
        private volatile int mStatus = -1;
        private int mAttempts;
        private AppCipher mCipher;
        private SAFileTransferPeer mFileTransfer;
        private SAWebProxyPeer mWebProxy;

        Connection(int agent, int appAgent, String profile) {
            mAgent = agent;
            mAppAgent = appAgent;
            mProfile = profile;
        }

        public boolean isConnected() {
            return mConnected;
        }

        /** The status of the app's answer to the accessory's request; -1 before it. */
        public int status() {
            return mStatus;
        }

        /** The payloads received (header byte removed, decrypted, inflated). */
        public List<byte[]> received() {
            return mReceived;
        }

        public SAFileTransferPeer fileTransfer() {
            return mFileTransfer;
        }

        public SAWebProxyPeer webProxy() {
            return mWebProxy;
        }

        public List<Long> sessions() {
            return new ArrayList<>(mChannels.keySet());
        }

        /** Sends on a channel with the SDK header (0x04 encrypted, 0x10 compressed). */
        public void send(int channelId, byte[] data, int header) throws IOException {
            byte[] body = (header & 0x10) != 0 ? SACodec.compressData(data, 0, data.length) : data;
            byte[] payload = new byte[1 + body.length + 28];
            payload[0] = (byte) header;
            System.arraycopy(body, 0, payload, 1, body.length);
            int length = body.length;
            if ((header & 0x04) != 0 && mAccessory.version() > 0x200) {
                try {
                    length = cipher().encrypt(payload, 1, body.length);
                } catch (WSMException e) {
                    throw new IOException(e.getMessage());
                }
            }
            for (Map.Entry<Long, Integer> e : mChannels.entrySet()) {
                if (e.getValue() == channelId) {
                    SAMessage m = SAMessage.createToSendDataPacket(0, e.getKey(), length + 1);
                    m.setPayloadDataRange(payload, 0, 0, length + 1);
                    mAccessory.writeSessionMessage(m);
                    return;
                }
            }
            throw new IOException("no channel " + channelId);
        }

        public void send(int channelId, byte[] data) throws IOException {
            send(channelId, data, 0);
        }

        /** The accessory closes the connection (3); the app confirms (4). */
        public void close() throws IOException {
            ended();
            control(SAServiceFrameUtils.obtainCloseServiceConnectionMessage(params(3, mAgent, mAppAgent, 0), 0));
            log("service connection " + mProfile + " closed by the accessory");
        }

        /** The cipher of the agents' pair: (provider << 32) | consumer, as the app keys it. */
        private AppCipher cipher() throws WSMException {
            if (mCipher == null) {
                boolean provider = "provider".equals(mAccessory.option("role"));
                long providerId = provider ? mAgent : mAppAgent;
                long consumerId = provider ? mAppAgent : mAgent;
                mCipher = new AppCipher(mAccessory.wsmClient(), 0, new long[] {(providerId << 32) | consumerId});
            }
            return mCipher;
        }

        private SAProtocolMessageParams params(int type, int initiator, int acceptor, int status) {
            SAProtocolMessageParams p = new SAProtocolMessageParams();
            p._messageType = (byte) type;
            p._initiatorId = initiator;
            p._acceptorId = acceptor;
            p._profileId = mProfile.getBytes(StandardCharsets.UTF_8);
            p._statusCode = (byte) status;
            return p;
        }

        boolean joins(int a, int b) {
            return (a == mAgent && b == mAppAgent) || (a == mAppAgent && b == mAgent);
        }

        void established() throws IOException {
            mConnected = true;
            log("service connection " + mProfile + " up, sessions " + mChannels);
            if (CAPEX_PROFILE.equals(mProfile)) {
                askCapex(mChannels.keySet().iterator().next());
            } else if ("/system/filetransfer".equals(mProfile)) {
                mFileTransfer = mAccessory.fileTransfer((channelId, data) -> send(channelId, data));
            } else if ("/system/webproxy".equals(mProfile)) {
                mWebProxy = mAccessory.webProxy((channelId, data) -> send(channelId, data));
                if (mAccessory.option("proxy") != null) {
                    mWebProxy.start();
                }
            }
        }

        void ended() {
            mConnected = false;
            mConnections.remove(this);
            if (mFileTransfer != null) {
                mFileTransfer.onConnectionLost();
            }
        }

        void onData(long sessionId, byte[] payload) throws IOException {
            int header = payload[0] & 0xFF;
            byte[] body = Arrays.copyOfRange(payload, 1, payload.length);
            if ((header & 0x04) != 0 && mAccessory.version() > 0x200) {
                try {
                    body = Arrays.copyOf(body, cipher().decrypt(body, 0, body.length));
                } catch (WSMException e) {
                    log("data not decrypted: " + e.getMessage());
                    return;
                }
            }
            if ((header & 0x10) != 0) {
                SABuffer clear = SACodec.decompressData(body, 0, body.length);
                if (clear == null) {
                    throw new IOException("truncated compressed data");
                }
                body = Arrays.copyOf(clear.getBuffer(), clear.getPayloadLength());
            }
            int channelId = mChannels.get(sessionId);
            mReceived.add(body);
            log("data on channel " + channelId + ", " + body.length + " bytes, header " + header);
            if (mFileTransfer != null) {
                mFileTransfer.onReceive(channelId, body);
            } else if (mWebProxy != null) {
                mWebProxy.onReceive(body);
            } else {
                send(channelId, body, header & 0x14);
            }
        }
    }

    public List<Connection> connections() {
        return mConnections;
    }

    /** The connection of a profile, or null. */
    public Connection connection(String profileId) {
        for (Connection c : mConnections) {
            if (c.mProfile.equals(profileId)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Asks the app for a connection from the accessory's agent of the profile to the app's agent,
     * one session per channel; the app's answer sets {@link Connection#status()}.
     */
    public Connection connect(String profileId, int appAgentId, int... channelIds) throws IOException {
        int agent = Arrays.asList(mAccessory.option("services").split(",")).indexOf(profileId) + 1;
        Connection c = new Connection(agent, appAgentId, profileId);
        mConnections.add(c);
        for (int channelId : channelIds) {
            c.mChannels.put(nextSession(), channelId);
        }
        request(c);
        return c;
    }

    /**
     * Below version 771, on a link the accessory made: it opens the capability connection (65535
     * to 65535, channel 255), asking again every 500 ms until the app answers (the app drops
     * frames that come before it set up the link's default session).
     */
    void openCapex() {
        Connection c = new Connection(CAPEX_AGENT, CAPEX_AGENT, CAPEX_PROFILE);
        mConnections.add(c);
        c.mChannels.put(nextSession(), 255);
        new Thread(() -> {
            try {
                for (int attempt = 0; attempt < 10 && c.mStatus == -1; attempt++) {
                    request(c);
                    Thread.sleep(500);
                }
            } catch (IOException | InterruptedException e) {
                log("capability connection: " + e);
            }
        }).start();
    }

    private synchronized long nextSession() {
        while (sessionInUse(++mNextSession)) {
            // the next free one
        }
        return mNextSession;
    }

    private boolean sessionInUse(long sessionId) {
        for (Connection c : mConnections) {
            if (c.mChannels.containsKey(sessionId)) {
                return true;
            }
        }
        return false;
    }

    private void request(Connection c) throws IOException {
        SAProtocolMessageParams p = c.params(1, c.mAgent, c.mAppAgent, 0);
        for (Map.Entry<Long, Integer> e : c.mChannels.entrySet()) {
            p._sessionIds.add(e.getKey());
            SAProtocolMessageParams.ChannelRecord channel = new SAProtocolMessageParams.ChannelRecord();
            channel._channelId = e.getValue();
            p._channelInfoRecords.add(channel);
        }
        p._nSessions = p._sessionIds.size();
        control(SAServiceFrameUtils.obtainServiceConnectionMessage(p, 0));
        log("service connection " + c.mProfile + " requested from app agent " + c.mAppAgent);
    }

    private void control(SAMessage m) throws IOException {
        mAccessory.writeSessionMessage(m);
    }

    /**
     * Takes a frame of the default session or of a connection's session; false for another.
     */
    boolean serve(int sessionId, byte[] frame) throws IOException {
        Connection owner = null;
        for (Connection c : mConnections) {
            owner = c.mChannels.containsKey((long) sessionId) && c.isConnected() ? c : owner;
        }
        if (sessionId != DEFAULT_SESSION && owner == null) {
            return false;
        }
        // Classic fragments (1 first, 2 middle, 3 last) are joined before the message is read
        int fragmentation = frame[1] & 0x03;
        if (fragmentation != 0) {
            ByteArrayOutputStream joined = mFragments.computeIfAbsent((long) sessionId, k -> new ByteArrayOutputStream());
            joined.write(frame, fragmentation == 1 ? 0 : 2, fragmentation == 1 ? frame.length : frame.length - 2);
            if (fragmentation != 3) {
                return true;
            }
            frame = mFragments.remove((long) sessionId).toByteArray();
        }
        SAMessage m = SAProtocolFrameUtils.parseProtocolFrame(SABufferPool.wrapPayload(frame, 0))._message;
        if (owner != null && CAPEX_PROFILE.equals(owner.mProfile)) {
            answerCapex(sessionId, m);
            return true;
        }
        if (owner != null) {
            owner.onData(sessionId, Arrays.copyOfRange(frame, 2, frame.length));
            return true;
        }
        switch (m.getPayloadData(0)) {
            case 1:
                answer(SAServiceFrameUtils.parseServiceConnectionRequest(m));
                break;
            case 2:
                answered(SAServiceFrameUtils.parseServiceConnectionResponse(m));
                break;
            case 3: {
                SAProtocolMessageParams p = SAServiceFrameUtils.parseServiceTerminationRequest(m);
                for (Connection c : mConnections) {
                    if (c.joins(p._initiatorId, p._acceptorId)) {
                        c.ended();
                        log("service connection " + c.mProfile + " closed by the app");
                    }
                }
                p._messageType = 4;
                p._statusCode = 0;
                control(SAServiceFrameUtils.obtainCloseServiceConnectionMessage(p, 0));
                break;
            }
            case 5:
                authenticateAgent(SAAuthFrameUtils.parseAgentAuthenticateRequest(m));
                break;
            default:
                log("service connection message " + m.getPayloadData(0));
        }
        return true;
    }

    /** The app's request (1): accepted with its sessions, or refused (2 with a status). */
    private void answer(SAProtocolMessageParams request) throws IOException {
        String profile = new String(request._profileId, StandardCharsets.UTF_8);
        String[] agents = mAccessory.option("services").split(",");
        int index = request._acceptorId - 1;
        boolean capex = request._acceptorId == CAPEX_AGENT && CAPEX_PROFILE.equals(profile);
        int status = !capex && (index < 0 || index >= agents.length || !agents[index].equals(profile)
                || "1".equals(mAccessory.option("sc-reject"))) ? 1 : 0;
        for (Long sessionId : request._sessionIds) {
            status = status == 0 && sessionInUse(sessionId) ? 3 : status;
        }
        Connection c = new Connection(request._acceptorId, request._initiatorId, profile);
        SAProtocolMessageParams response = c.params(2, request._initiatorId, request._acceptorId, status);
        if (status == 0) {
            for (int i = 0; i < request._nSessions; i++) {
                c.mChannels.put(request._sessionIds.get(i), request._channelInfoRecords.get(i)._channelId);
            }
            response._sessionIds.addAll(request._sessionIds);
            response._nSessions = request._nSessions;
            mConnections.add(c);
        }
        control(SAServiceFrameUtils.obtainServiceConnectionMessage(response, 0));
        log("service connection request for " + profile + " answered, status " + status);
        if (status == 0) {
            c.established();
        }
    }

    /** The app's answer (2) to the accessory's request; a session collision (3) is retried with new sessions. */
    private void answered(SAProtocolMessageParams response) throws IOException {
        for (Connection c : mConnections) {
            if (!c.isConnected() && c.joins(response._initiatorId, response._acceptorId)) {
                c.mStatus = response._statusCode;
                log("service connection " + c.mProfile + " answered, status " + c.mStatus);
                if (c.mStatus == 0) {
                    c.established();
                } else if (c.mStatus == 3 && ++c.mAttempts <= 3) {
                    Map<Long, Integer> channels = new HashMap<>(c.mChannels);
                    c.mChannels.clear();
                    for (Integer channelId : channels.values()) {
                        c.mChannels.put(nextSession(), channelId);
                    }
                    request(c);
                } else {
                    mConnections.remove(c);
                }
                return;
            }
        }
    }

    /**
     * The app asks (5) for the accessory agent's certificate: answered (6) with a digest of the
     * accessory and the agent, encrypted with the pair's cipher above version 0x200.
     */
    private void authenticateAgent(SAProtocolMessageParams request) throws IOException {
        Connection pair = new Connection(request._acceptorId, request._initiatorId,
                new String(request._profileId, StandardCharsets.UTF_8));
        byte[] certificate;
        try {
            certificate = MessageDigest.getInstance("SHA-256").digest((mAccessory.option("name") + "/"
                    + request._acceptorId + pair.mProfile).getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        int length = certificate.length;
        certificate = Arrays.copyOf(certificate, length + 28);
        if (mAccessory.version() > 0x200) {
            try {
                length = pair.cipher().encrypt(certificate, 0, length);
            } catch (WSMException e) {
                throw new IOException(e.getMessage());
            }
        }
        byte[] profile = request._profileId;
        SAMessage m = SAMessage.createToSendDataPacket(0, DEFAULT_SESSION, 6 + profile.length + length);
        m.setPayloadData(0, (byte) 6);
        m.setPayloadData(1, (byte) (request._initiatorId >> 8));
        m.setPayloadData(2, (byte) request._initiatorId);
        m.setPayloadData(3, (byte) (request._acceptorId >> 8));
        m.setPayloadData(4, (byte) request._acceptorId);
        m.setPayloadDataRange(profile, 0, 5, profile.length);
        m.setPayloadData(5 + profile.length, (byte) ';');
        m.setPayloadDataRange(certificate, 0, 6 + profile.length, length);
        control(m);
        log("agent authentication answered for agent " + request._acceptorId);
    }

    /**
     * The app's legacy query (5) for profiles is answered (6) with the accessory's agent of each
     * (component id n for the n-th --services profile, role --role); a profile it has no agent
     * for gets the default record the app itself sends then (component id 65280).
     */
    private void answerCapex(long sessionId, SAMessage m) throws IOException {
        SACapabilityDiscoveryLegacyMessageParams query = SACapexFrameUtils.getLegacyCapabilityParams(m);
        if (query != null && query._messageType == 6) {
            // The app's answer: its agents of the profile (65280: it has none)
            for (LegacyServiceRecord r : query._serviceRecords) {
                if (r._componentId != 65280) {
                    com.samsung.accessory.protocol.SACapabilityDiscoveryMessageParams.ServiceInfo agent =
                            new com.samsung.accessory.protocol.SACapabilityDiscoveryMessageParams.ServiceInfo();
                    agent._componentId = r._componentId;
                    agent._profileId = new String(r._profileId, StandardCharsets.UTF_8);
                    agent._aspVersion = r._aspVersion;
                    agent._role = r._role;
                    mAccessory.appAgentFound(agent, r._uuid);
                }
            }
            return;
        }
        if (query == null || query._messageType != 5) {
            log("legacy capability message " + SACapexFrameUtils.getCapabilityMessageType(m));
            return;
        }
        List<String> agents = Arrays.asList(mAccessory.option("services").split(","));
        SACapabilityDiscoveryLegacyMessageParams answer = new SACapabilityDiscoveryLegacyMessageParams();
        answer._messageType = 6;
        for (LegacyServiceRecord asked : query._serviceRecords) {
            int index = agents.indexOf(new String(asked._profileId, StandardCharsets.UTF_8));
            LegacyServiceRecord r = new LegacyServiceRecord();
            r._uuid = 1;
            r._friendlyName = String.valueOf(mAccessory.option("name")).getBytes(StandardCharsets.UTF_8);
            r._componentId = index < 0 ? 65280 : index + 1;
            r._profileId = asked._profileId;
            r._aspVersion = 0x0200;
            r._role = (byte) (index >= 0 && "provider".equals(mAccessory.option("role")) ? 0 : 1);
            answer._serviceRecords.add(r);
        }
        answer._nRecords = answer._serviceRecords.size();
        control(SACapexFrameUtils.obtainCapabilityDiscoveryLegacyResponseMessage(answer, 0, sessionId));
        log("legacy capability query answered, " + answer._nRecords + " records");
    }

    /** The accessory asks (5) for the app's agents of each of its own agents' profiles, one query each. */
    private void askCapex(long sessionId) throws IOException {
        String[] agents = mAccessory.option("services").split(",");
        for (int i = 0; i < agents.length; i++) {
            SACapabilityDiscoveryLegacyMessageParams query = new SACapabilityDiscoveryLegacyMessageParams();
            query._messageType = 5;
            LegacyServiceRecord r = new LegacyServiceRecord();
            r._uuid = 1;
            r._friendlyName = String.valueOf(mAccessory.option("name")).getBytes(StandardCharsets.UTF_8);
            r._componentId = i + 1;
            r._profileId = agents[i].getBytes(StandardCharsets.UTF_8);
            r._aspVersion = 0x0200;
            r._role = (byte) ("provider".equals(mAccessory.option("role")) ? 0 : 1);
            query._serviceRecords.add(r);
            query._nRecords = 1;
            control(SACapexFrameUtils.obtainCapabilityDiscoveryLegacyQueryMessage(query, 0, sessionId));
        }
    }

    /** The link is gone: every connection ends. */
    void onLinkLost() {
        for (Connection c : mConnections) {
            c.ended();
        }
    }
}
