// Stand-in for a wearable accessory (a device): connects to the app over loopback TCP and speaks its wire protocol.
package com.samsung.accessory.stub;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.samsung.accessory.protocol.SACapabilityDiscoveryMessageParams;
import com.samsung.accessory.protocol.SACapabilityDiscoveryUpdateParams;
import com.samsung.accessory.protocol.SALiteProtocolConstants;
import com.samsung.accessory.session.SAMessage;
import com.samsung.accessory.utils.SACapexFrameUtils;
import com.samsung.accessory.utils.SAFrameUtils;
import com.samsung.accessory.utils.SAFrameworkUtils;
import com.samsung.accessory.utils.SAProtocolFrameUtils;
import com.samsung.accessory.utils.buffer.SABufferPool;
import com.samsung.discovery.pd.SAPdMessageUtils;
import com.samsung.discovery.pd.SAPdProbeMessageUtils;
import com.samsung.discovery.pd.SAPeerDescriptionParams;

/**
 * A plain accessory program. It reaches the app's Wi-Fi listener (port 8230) and answers what the
 * app sends, in the accessory's part of the protocol as the app's code defines it:
 * <ul>
 * <li>link framing: a 2-byte big-endian length, then the frame; from the attach on (after the
 * authentication), if the peer description agreed on CL mode 1 (or version 0x201), the length is
 * followed by its CRC-16 and the frame by its own;</li>
 * <li>peer description, client side: request (5) answered by a response (6) and ended by the app's
 * success (9) or error (8); probe (19) answered by a confirm (22); offer (20) answered by an
 * answer (21);</li>
 * <li>authentication as WSM client, for versions above 0x200 ({@link #authenticate});</li>
 * <li>then the frames of the sessions ({@link #serve}): capability exchange, and where service
 * connections and message exchange join.</li>
 * </ul>
 * Options: --host H --port P --name N --product P --vendor V --version V --min-version V
 * --services a,b (profile ids of its agents) --role consumer|provider --auth-wrong 1 (spoils its
 * authentication answer) --category C --connections N --hold SECONDS --wait SECONDS (to keep trying to
 * reach the app) --local ADDRESS (its own address, e.g. 127.0.0.2, when several run on one host);
 * over given streams ({@link #run(InputStream, OutputStream)}): --pd legacy|server (the accessory starts the
 * peer description: the app connected to it), --link ble (BLE framing), --address A. It prints one line per event and
 * ends with 0 once every connection passed its peer description, 1 on an error or a refused one.
 */
public class SAAccessoryStub {
    private final Map<String, String> mOptions = new HashMap<>();
    private final String mPeerId;
    /** The app's peer id once a peer description with it succeeded: what makes the app a cached peer. */
    private String mCachedAppPeerId;
    private int mVersion;
    /** CL mode agreed in the peer description (ours is 1): with version 0x201 it puts a CRC on the frames. */
    private int mClMode;
    private boolean mCrc;
    /** Set at the start of each link, until its first frame is read. */
    private boolean mFirstFrame;
    private Socket mSocket;
    private DataInputStream mIn;
    private OutputStream mOut;
    /** Set once the accessory drops a link it was given as streams. */
    private volatile boolean mDropped;

    public SAAccessoryStub(String[] args) {
        mOptions.put("host", "127.0.0.1");
        mOptions.put("port", "8230");
        mOptions.put("name", "Stub Gear");
        mOptions.put("product", "SM-STUB");
        mOptions.put("vendor", "Stub");
        mOptions.put("version", "774");
        mOptions.put("min-version", "512");
        mOptions.put("services", "/system/stub");
        mOptions.put("category", "0");
        mOptions.put("connections", "1");
        mOptions.put("hold", "0");
        mOptions.put("wait", "0");
        for (int i = 0; i + 1 < args.length; i += 2) {
            mOptions.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        }
        mPeerId = UUID.nameUUIDFromBytes((opt("name") + opt("product")).getBytes(StandardCharsets.UTF_8)).toString();
    }

    public static void main(String[] args) {
        System.exit(new SAAccessoryStub(args).run());
    }

    private String opt(String key) {
        return mOptions.get(key);
    }

    private int intOpt(String key) {
        return Integer.parseInt(opt(key));
    }

    private static void log(String line) {
        System.out.println("[accessory] " + line);
    }

    public int run() {
        for (int n = 0; n < intOpt("connections"); n++) {
            try (Socket socket = connect()) {
                mSocket = socket;
                mIn = new DataInputStream(socket.getInputStream());
                mOut = socket.getOutputStream();
                log("connected to " + opt("host") + ":" + opt("port"));
                if (link() != 0) {
                    return 1;
                }
            } catch (IOException e) {
                log("link error: " + e);
                return 1;
            }
        }
        return 0;
    }

    /**
     * One link over the given streams (a Bluetooth socket's, as tests hand them over). With
     * --pd legacy the accessory starts the legacy text peer description (F2) it sends on the
     * legacy RFCOMM UUID, and reads the app's; otherwise the exchange runs as over TCP.
     */
    public int run(InputStream in, OutputStream out) {
        mIn = new DataInputStream(new PipeReader(in));
        mOut = new java.io.FilterOutputStream(out) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // A pipe refuses bytes while no thread of the other side reads: wait for the next
                for (int tries = 0; ; tries++) {
                    try {
                        out.write(b, off, len);
                        return;
                    } catch (IOException e) {
                        if (mDropped || tries > 500 || !"Read end dead".equals(e.getMessage())) {
                            throw e;
                        }
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException ie) {
                            throw e;
                        }
                    }
                }
            }
        };
        return link();
    }

    /**
     * Over the link's streams: the peer description and authentication (as --pd and --auth choose),
     * then the sessions until the link ends; 0 then, 1 on an error or a refusal.
     */
    private int link() {
        mFirstFrame = true;
        mMexLast = -1;
        try {
            boolean server = "server".equals(opt("pd"));
            if (!("legacy".equals(opt("pd")) ? legacyPeerDescription() : server ? serverPeerDescription() : peerDescription())
                    || !("local".equals(opt("auth")) ? crcAsAgreed() : server ? authenticateAsServer() : authenticate())) {
                return 1;
            }
            serve();
        } catch (IOException e) {
            log("link error: " + e);
            return 1;
        }
        log("disconnected");
        return 0;
    }

    /** A pipe's reader fails while no thread of the other side writes: it waits for the next. */
    private final class PipeReader extends FilterInputStream {
        PipeReader(InputStream in) {
            super(in);
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            while (true) {
                try {
                    return super.read(b, off, len);
                } catch (IOException e) {
                    if (mDropped || !("Pipe broken".equals(e.getMessage()) || "Write end dead".equals(e.getMessage()))) {
                        throw e;
                    }
                }
            }
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }
    }

    /**
     * From the attach on, the frames carry CRCs as the peer description agreed. Alone (--auth
     * local), the app authenticates on its side (the older Bluetooth path).
     */
    private boolean crcAsAgreed() {
        mCrc = mVersion == 0x201 || mClMode == 1;
        return true;
    }

    private boolean legacyPeerDescription() throws IOException {
        com.samsung.discovery.api.LegacySAPeerDescription pd = new com.samsung.discovery.api.LegacySAPeerDescription(
                opt("address") == null ? "00:00:00:00:00:00" : opt("address"));
        pd.setProductId(opt("product"));
        pd.setManufacturerId(opt("vendor"));
        pd.setFriendlyName(opt("name"));
        writeFrame(pd.composeProtocolFrame());
        mVersion = 512;
        if (!new com.samsung.discovery.api.LegacySAPeerDescription("").parseProtoclFrame(readFrame())) {
            log("legacy PD not understood");
            return false;
        }
        return succeeded();
    }

    private Socket connect() throws IOException {
        long end = System.currentTimeMillis() + intOpt("wait") * 1000L;
        while (true) {
            try {
                return opt("local") == null ? new Socket(opt("host"), intOpt("port"))
                        : new Socket(opt("host"), intOpt("port"), InetAddress.getByName(opt("local")), 0);
            } catch (IOException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    throw e;
                }
            }
        }
    }

    // ---- link framing ----

    private byte[] readFrame() throws IOException {
        if ("ble".equals(opt("link"))) {
            return readBleFrame();
        }
        int length = mIn.readUnsignedShort();
        int lengthCrc = SAFrameworkUtils.computeCrc(new byte[] {(byte) (length >> 8), (byte) length}, 0, 2);
        byte[] frame = new byte[length];
        int read = 0;
        if (mFirstFrame && length >= 2) {
            // A link's first frame: the app frames the link of an accessory it described before (this
            // address) with the CRCs agreed then, which the accessory learns from the length's CRC
            mIn.readFully(frame, 0, 2);
            mCrc = u16(frame, 0) == lengthCrc;
            read = mCrc ? 0 : 2;
        } else if (mCrc && mIn.readUnsignedShort() != lengthCrc) {
            throw new IOException("length CRC mismatch");
        }
        mFirstFrame = false;
        mIn.readFully(frame, read, length - read);
        if (mCrc && mIn.readUnsignedShort() != SAFrameworkUtils.computeCrc(frame, 0, length)) {
            log("frame CRC mismatch, frame dropped");
            return readFrame();
        }
        return frame;
    }

    private synchronized void writeFrame(byte[] frame) throws IOException {
        if ("ble".equals(opt("link"))) {
            writeBleFrame(frame);
            return;
        }
        int header = mCrc ? 4 : 2;
        byte[] out = new byte[frame.length + header + (mCrc ? 2 : 0)];
        out[0] = (byte) (frame.length >> 8);
        out[1] = (byte) frame.length;
        if (mCrc) {
            int lengthCrc = SAFrameworkUtils.computeCrc(out, 0, 2);
            out[2] = (byte) (lengthCrc >> 8);
            out[3] = (byte) lengthCrc;
            int frameCrc = SAFrameworkUtils.computeCrc(frame, 0, frame.length);
            out[out.length - 2] = (byte) (frameCrc >> 8);
            out[out.length - 1] = (byte) frameCrc;
        }
        System.arraycopy(frame, 0, out, header, frame.length);
        mOut.write(out);
        mOut.flush();
    }

    // ---- peer description ----

    private static int u16(byte[] b, int i) {
        return ((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF);
    }

    /**
     * The version answered to a peer's: ours, or the peer's when it is lower and we support it.
     */
    private int negotiate(int peerVersion) {
        int version = intOpt("version");
        return (peerVersion < version && peerVersion >= intOpt("min-version")) ? peerVersion : version;
    }

    private String[] services() {
        return opt("services").split(",");
    }

    /**
     * Runs the exchange until it succeeds (true) or the app refuses it (false).
     */
    private boolean peerDescription() throws IOException {
        while (true) {
            byte[] m = readFrame();
            int type = m.length > 0 ? m[0] : -1;
            log("PD message " + type);
            switch (type) {
                case 5: {
                    SAPeerDescriptionParams request = SAPdMessageUtils.parseMessage(SABufferPool.wrapPayload(m, 0), 5);
                    mVersion = negotiate(request.getProtocolVersion());
                    mClMode = Math.min(1, request.getCLMode());
                    writeFrame(response(request));
                    log("PD response sent, version " + mVersion);
                    mCachedAppPeerId = request.getPeerId();
                    if (mVersion < 769) {
                        return succeeded();
                    }
                    break;
                }
                case 9:
                    return succeeded();
                case 8:
                    log("PD error " + (m.length > 1 ? m[1] : -1));
                    return false;
                case 19: {
                    SAPeerDescriptionParams probe = SAPdProbeMessageUtils.parseProbeMessage(SABufferPool.wrapPayload(m, 0), 39);
                    int appVersion = probe.getProtocolVersion();
                    mVersion = negotiate(appVersion);
                    int status = mVersion > appVersion ? 1 : probe.getPeerId().equals(mCachedAppPeerId) ? 0 : 3;
                    SAPeerDescriptionParams confirm = pdParams(mVersion);
                    confirm.setSoftwareVersion(0x00FF);
                    writeFrame(bytes(SAPdProbeMessageUtils.composeConfirmMessage3P3(confirm, status, 6)));
                    log("PD confirm sent, status " + status);
                    if (status == 0) {
                        return succeeded();
                    }
                    break;
                }
                case 20: {
                    SAPeerDescriptionParams offer = SAPdProbeMessageUtils.parseOfferMessage(SABufferPool.wrapPayload(m, 0), 20, 6);
                    mVersion = negotiate(offer.getProtocolVersion());
                    mCachedAppPeerId = offer.getPeerId();
                    mClMode = Math.min(1, offer.getCLMode());
                    writeFrame(answer());
                    log("PD answer sent");
                    return succeeded();
                }
                default:
                    log("PD message " + type + " not understood");
                    return false;
            }
        }
    }

    private boolean succeeded() {
        log("PD success: version " + mVersion + " name " + opt("name"));
        return true;
    }

    /**
     * The accessory's own fields of its peer description messages: software version 0x0201, TL
     * mode 2, CL mode 1, its texts and peer id, category, no compression, one profile per agent.
     */
    private SAPeerDescriptionParams pdParams(int version) {
        SAPeerDescriptionParams params = new SAPeerDescriptionParams();
        params.setProtocolVersion(version);
        params.setSoftwareVersion(0x0201);
        params.setTLMode((byte) 2);
        params.setCLMode((byte) 1);
        params.setProductId(opt("product"));
        params.setManufacturerId(opt("vendor"));
        params.setFriendlyName(opt("name"));
        params.setProfileIdProvidedService(services()[0]);
        params.setPeerId(mPeerId);
        params.setDevCategory((byte) intOpt("category"));
        params.setCompressionBit(0);
        params.setServiceProfileCount(services().length);
        return params;
    }

    /** A request (5) or response (6, status 0) as SAPdMessageUtils writes it, of its exact length. */
    private byte[] pdMessage(SAPeerDescriptionParams params, int type) {
        int version = params.getProtocolVersion();
        int length = (type == 6 ? 21 : 20) + SAPdMessageUtils.textFieldLength(params.getProductId())
                + SAPdMessageUtils.textFieldLength(params.getManufacturerId())
                + SAPdMessageUtils.textFieldLength(params.getFriendlyName()) + params.getProfileIdProvidedService().length() + 4 + 36
                + (version >= 769 ? 1 : 0) + (version >= 771 ? 2 : 0);
        return bytes(SAPdMessageUtils.composeMessage(params, type, 0, length));
    }

    private byte[] response(SAPeerDescriptionParams request) {
        SAPeerDescriptionParams params = pdParams(mVersion);
        params.setAPDUSize(Math.min(request.getAPDUSize(), 65536));
        params.setSSDUSize(Math.min(request.getSSDUSize(), 65531));
        params.setMaxSessions(Math.min(request.getMaxSessions(), 1022));
        params.setSLTimeout(request.getSLTimeout());
        params.setTLWindowSize(request.getTLWindowSize());
        return pdMessage(params, 6);
    }

    /** The answer (21): modes CL 1, Auth 0, TL 2; then the features product, vendor, name, category, compression, profiles. */
    private byte[] answer() {
        SAPeerDescriptionParams params = pdParams(mVersion);
        params.setSoftwareVersion(0x00FF);
        params.setNegotiableParams(Arrays.asList(6, 7, 8, 10, 11, 12));
        int length = 56 + params.getProductId().length() + params.getManufacturerId().length() + params.getFriendlyName().length();
        return bytes(SAPdProbeMessageUtils.composeOfferMessage(params, 21, length));
    }

    // ---- accessory authentication, as WSM client (the app, peer description server, is the WSM server) ----

    /**
     * After a peer description of a version that authenticates (above 0x200): commitment (0x20),
     * the app's challenge (0x10) answered (0x11; with --auth-wrong 1 its proof is spoiled), the
     * app's confirm (0x12) checked. The frames carry no SAP header.
     */
    private boolean authenticate() throws IOException {
        if (mVersion <= 0x200) {
            return crcAsAgreed();
        }
        try {
            com.sec.android.WSM.Client client = mWsmClient = new com.sec.android.WSM.Client("app", mPeerId);
            writeFrame(authFrame(0x20, client.generateCommitment().getPayload()));
            byte[] answer = client.checkAndGenerateServerChallenge(
                    new com.sec.android.WSM.AuthPacket(authPacket(0x10))).getPayload();
            if ("1".equals(opt("auth-wrong"))) {
                answer[answer.length - 1] ^= 1;
            }
            writeFrame(authFrame(0x11, answer));
            client.checkClientResponse(new com.sec.android.WSM.AuthPacket(authPacket(0x12)));
        } catch (com.sec.android.WSM.WSMException e) {
            log("authentication failed: " + e.getMessage());
            return false;
        }
        log("authenticated");
        return crcAsAgreed();
    }

    private static byte[] authFrame(int type, byte[] packet) {
        com.samsung.accessory.protocol.SAAccessoryAuthenticateMessageParams params =
                new com.samsung.accessory.protocol.SAAccessoryAuthenticateMessageParams();
        params.messageType = (byte) type;
        params.securityPacket = packet;
        return bytes(com.samsung.accessory.utils.SAAuthFrameUtils.composeAccessoryAuthenticateMessage(params));
    }

    /** The security packet of the app's next frame, which must be of the given type. */
    private byte[] authPacket(int type) throws IOException {
        byte[] frame = readFrame();
        log("auth message " + (frame.length > 0 ? frame[0] & 0xFF : -1));
        if (frame.length < 2 || (frame[0] & 0xFF) != type) {
            throw new IOException("authentication refused");
        }
        return com.samsung.accessory.utils.SAAuthFrameUtils.parseAccessoryAuthenticateRequest(
                SABufferPool.wrapPayload(frame, 0)).securityPacket;
    }

    // ---- after the peer description ----

    /**
     * Serves the link until the app closes it, or until --hold seconds pass (then the accessory
     * drops the link). Frames carry the classic header: the session id in the 10 bits after the
     * version and frame type.
     */
    private void serve() throws IOException {
        final int hold = intOpt("hold");
        if (mSocket != null) {
            mSocket.setSoTimeout(hold > 0 ? hold * 1000 : 0);
        } else if (hold > 0) {
            final Thread reader = Thread.currentThread();
            new Thread(() -> {
                try {
                    Thread.sleep(hold * 1000L);
                    mDropped = true;
                    mOut.close();
                    mIn.close();
                    // A pipe's blocked reader notices no close of its own end: it is interrupted
                    reader.interrupt();
                } catch (InterruptedException | IOException e) {
                    log("drop: " + e);
                }
            }).start();
        }
        // Below 771 the capability exchange runs on a service connection, opened by the side that
        // made the link (the app's role 1 opens it): here the accessory, unless the app connected
        // to it (--pd legacy or server)
        if (mVersion < 771 && opt("pd") == null) {
            servicePeer().openCapex();
        }
        try {
            while (true) {
                byte[] frame = readFrame();
                int sessionId = frame.length < 2 ? -1 : ((frame[0] & 0x0F) << 6) | ((frame[1] & 0xFF) >> 2);
                log("frame on session " + sessionId + ", " + frame.length + " bytes");
                // As the app's transport: a session that a service connection holds first, then the lite sessions
                if (serveCapex(sessionId, frame) || servicePeer().serve(sessionId, frame) || serveMex(sessionId, frame)) {
                    continue;
                }
                // Authentication, capability exchange (its reserved session), service connections
                // (session 1023) and message exchange answer here as they join.
            }
        } catch (SocketTimeoutException e) {
            log("dropping the link");
        } catch (EOFException e) {
            log("link closed by the app");
        } catch (IOException e) {
            if (!mDropped) {
                throw e;
            }
            log("dropping the link");
        }
    }

    // ---- capability exchange: the reserved session 1021 ----

    /** The app's agents, from its answer to the accessory's query. */
    private final List<SACapabilityDiscoveryMessageParams.ServiceInfo> mAppAgents = new java.util.concurrent.CopyOnWriteArrayList<>();
    private boolean mCapexQueried;
    private volatile int mAnsweredRecords = -1;

    /** The number of agents in the accessory's last answer to the app's capability query, -1 before one. */
    public int answeredRecords() {
        return mAnsweredRecords;
    }

    /**
     * The app's query is answered with the accessory's agents (one per --services profile id,
     * component ids 1, 2 ..., role --role consumer or provider, socket and message support; those
     * of the profiles it names, if it names any), or with no records when its checksum already
     * matches them; then the accessory asks for the app's agents once (with the checksum it
     * knows), and follows the app's incremental updates of them (asking again with its checksum
     * when theirs does not fit).
     */
    private boolean serveCapex(int sessionId, byte[] frame) throws IOException {
        if (sessionId != 1021 || mVersion < 771) {
            return false;
        }
        SAMessage message = SAProtocolFrameUtils.parseProtocolFrame(SABufferPool.wrapPayload(frame, 0))._message;
        int type = SACapexFrameUtils.getCapabilityMessageType(message);
        if (type == 1) {
            SACapabilityDiscoveryMessageParams query = SACapexFrameUtils.parseCapabilityDiscoveryQueryMessage(message);
            SACapabilityDiscoveryMessageParams answer = agents();
            answer.mQueryType = query.mQueryType;
            if (query.mQueryType == 3 && query.mChecksum == answer.mChecksum) {
                answer.mAleRecords.clear();
            } else if (!query.mAspFilters.isEmpty()) {
                // A query for profiles gets the agents of those
                answer.mAleRecords.get(0)._serviceRecords.removeIf(agent -> query.mAspFilters.stream()
                        .noneMatch(filter -> filter._profileId.equals(agent._profileId)));
                answer.mAleRecords.removeIf(ale -> ale._serviceRecords.isEmpty());
            }
            answer.mNoOfRecords = answer.mAleRecords.size();
            mAnsweredRecords = answer.mAleRecords.isEmpty() ? 0 : answer.mAleRecords.get(0)._serviceRecords.size();
            writeFrame(sessionFrame(SACapexFrameUtils.composeCapabilityDiscoveryResponseMessage(0, 1021, answer)));
            log("capability query answered, " + answer.mNoOfRecords + " records");
            if (!mCapexQueried) {
                mCapexQueried = true;
                askApp(3, mAppChecksum);
            }
        } else if (type == 2) {
            SACapabilityDiscoveryMessageParams answer = SACapexFrameUtils.parseCapabilityDiscoveryResponseMessage(message);
            int records = 0;
            // An answer without records (its checksum matched) leaves the app's agents as they were
            if (answer.mNoOfRecords > 0) {
                mAppAgents.clear();
            }
            mAppChecksum = answer.mChecksum;
            for (SACapabilityDiscoveryMessageParams.AleInfo ale : answer.mAleRecords) {
                for (SACapabilityDiscoveryMessageParams.ServiceInfo agent : ale._serviceRecords) {
                    appAgentFound(agent, ale._uuid);
                    records++;
                    // --proxy: the accessory connects to the app's web proxy
                    if (opt("proxy") != null && "/system/webproxy".equals(agent._profileId)) {
                        servicePeer().connect(agent._profileId, agent._componentId, SAWebProxyPeer.CHANNEL, 502);
                    }
                }
            }
            mAppAnswers.add(records);
        } else if (type == 3) {
            // The app's agents installed (1) or removed (0); a checksum that does not fit asks again
            SACapabilityDiscoveryUpdateParams update = SACapexFrameUtils.parseCapabilityIncrUpdateMessage(message);
            mAppChecksum = update.mCheckSum;
            for (SACapabilityDiscoveryUpdateParams.AleRecord ale : update.mAleRecords) {
                for (SACapabilityDiscoveryUpdateParams.ServiceAgentRecord record : ale._serviceRecords) {
                    mAppAgents.removeIf(a -> a._componentId == record._componentId);
                    SACapabilityDiscoveryMessageParams.ServiceInfo agent = new SACapabilityDiscoveryMessageParams.ServiceInfo();
                    agent._componentId = record._componentId;
                    agent._profileId = record._profileId;
                    agent._aspVersion = record._aspVersion;
                    agent._role = record._role;
                    if (ale._updateType == 1) {
                        appAgentFound(agent, ale._uuid);
                    } else {
                        log("app agent " + agent._componentId + " removed");
                    }
                }
            }
            if (update.mCheckSum != viewChecksum()) {
                log("capability update checksum mismatch, asking again");
                askApp(3, viewChecksum());
            }
        } else {
            log("capability message " + type);
        }
        return true;
    }

    /** The app's agents as the accessory knows them, with their application (ALE) ids. */
    private final Map<Integer, Integer> mAppAgentAle = new java.util.concurrent.ConcurrentHashMap<>();
    private volatile int mAppChecksum;
    /** Number of agents in each answer of the app, in order. */
    private final java.util.concurrent.BlockingQueue<Integer> mAppAnswers = new java.util.concurrent.LinkedBlockingQueue<>();

    void appAgentFound(SACapabilityDiscoveryMessageParams.ServiceInfo agent, int uuid) {
        mAppAgents.add(agent);
        mAppAgentAle.put(agent._componentId, uuid);
        log("app agent " + agent._componentId + " " + agent._profileId);
    }

    /** The profile ids of the app's agents, as its answers and updates told the accessory. */
    public List<String> appAgents() {
        List<String> profiles = new ArrayList<>();
        for (SACapabilityDiscoveryMessageParams.ServiceInfo agent : mAppAgents) {
            profiles.add(agent._profileId);
        }
        return profiles;
    }

    /** The checksum the app gave with its last answer (to a checksum query) or update. */
    public int appChecksum() {
        return mAppChecksum;
    }

    /** The checksum of the app's agents as the accessory knows them (the app's rule: CRC-32 in component id order). */
    private int viewChecksum() {
        List<SACapabilityDiscoveryMessageParams.ServiceInfo> agents = new ArrayList<>(mAppAgents);
        agents.sort((a, b) -> a._componentId - b._componentId);
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        for (SACapabilityDiscoveryMessageParams.ServiceInfo agent : agents) {
            checksum(crc, agent, mAppAgentAle.get(agent._componentId));
        }
        return (int) crc.getValue();
    }

    /** Adds an agent's record to a capability checksum: component id, profile, role (low 2 bits), ASP version, ALE id. */
    private static void checksum(java.util.zip.CRC32 crc, SACapabilityDiscoveryMessageParams.ServiceInfo agent, int ale) {
        crc.update((agent._componentId + ":" + agent._profileId + ":" + (agent._role & 3) + ":" + agent._aspVersion
                + ":" + ale + ";").getBytes(StandardCharsets.UTF_8));
    }

    private void askApp(int queryType, int checksum) throws IOException {
        SACapabilityDiscoveryMessageParams ask = new SACapabilityDiscoveryMessageParams();
        ask.mMessageType = 1;
        ask.mQueryType = (byte) queryType;
        ask.mChecksum = checksum;
        writeFrame(sessionFrame(SACapexFrameUtils.composeCapabilityDiscoveryQueryMessage(0, 1021, ask)));
    }

    /**
     * Asks the app for its agents with a checksum (query type 3): the number of agents in its
     * answer (none when the checksum fits its records), -1 without an answer within 5 s.
     */
    public int askApp(int checksum) throws IOException, InterruptedException {
        mAppAnswers.clear();
        askApp(3, checksum);
        Integer records = mAppAnswers.poll(5, java.util.concurrent.TimeUnit.SECONDS);
        return records == null ? -1 : records;
    }

    /** The accessory's agents as a capability answer, with their checksum (CRC-32 of the records). */
    private SACapabilityDiscoveryMessageParams agents() {
        SACapabilityDiscoveryMessageParams answer = new SACapabilityDiscoveryMessageParams();
        answer.mMessageType = 2;
        SACapabilityDiscoveryMessageParams.AleInfo ale = new SACapabilityDiscoveryMessageParams.AleInfo();
        ale._uuid = 1;
        ale._friendlyName = opt("name");
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        int role = "provider".equals(opt("role")) ? 0 : 1;
        for (int i = 0; i < services().length; i++) {
            SACapabilityDiscoveryMessageParams.ServiceInfo agent = new SACapabilityDiscoveryMessageParams.ServiceInfo();
            agent._componentId = i + 1;
            agent._profileId = services()[i];
            agent._aspVersion = 0x0200;
            agent._role = (byte) (role | (1 << 2) | (1 << 3));
            agent._connTimeOut = 30;
            ale._serviceRecords.add(agent);
            checksum(crc, agent, ale._uuid);
        }
        answer.mAleRecords.add(ale);
        answer.mChecksum = (int) crc.getValue();
        return answer;
    }

    /** The frame of a session message: the classic header (data frame) and the message. */
    private static byte[] sessionFrame(SAMessage message) {
        SAProtocolFrameUtils.composeProtocolHeader(message, 0, 0);
        return bytes(message);
    }

    /** The bytes of a message the app's codecs composed, headers included. */
    private static byte[] bytes(SAMessage message) {
        return Arrays.copyOfRange(message.getPayload().getBuffer(), message.getOffset(),
                message.getOffset() + message.getPayloadLength());
    }

    // ---- message exchange: lite sessions 1025 and 1026, carried as their low 10 bits 1 and 2 ----

    /** Window id of the accessory's next reliable message, and the messages it acknowledged. */
    private int mMexWindow;
    private int mMexAcked;
    /** Window id and sequence number of the last reliable message taken on this link; -1 before it. */
    private int mMexLast;

    /**
     * A data frame of the app (classic header, lite header, MEX lite header, source and
     * destination agent ids, data) is acknowledged by a lite ACK of its window and sequence
     * number, then answered by the agent it was for to the agent that sent it, with the data
     * reversed. The app's own ACKs are only read. With --mex-ack N only the first N messages get
     * an ACK and an answer: the accessory falls silent after them.
     */
    private boolean serveMex(int sessionId, byte[] frame) throws IOException {
        if ((sessionId != 1 && sessionId != 2) || mVersion < 771 || frame.length < 4) {
            return false;
        }
        SAFrameUtils.ProtocolParams params = SAProtocolFrameUtils.parseProtocolFrame(SABufferPool.wrapPayload(frame, 0));
        SAMessage message = params._message;
        if (!SAProtocolFrameUtils.parseLiteFrame(params) || params._frameType != 0 || frame.length < 10) {
            log("MEX control frame " + message.getMessageType());
            return true;
        }
        SAFrameUtils.parseMexLiteHeader(message);
        int src = u16(frame, 6);
        int dst = u16(frame, 8);
        log("MEX message from agent " + src + " to agent " + dst + ", " + (frame.length - 10) + " bytes");
        // A resent message keeps its window and sequence number: it gets its ACK again, and no second answer
        int taken = message.isReliable() ? message.getWindowId() << 8 | (int) params._seqNum : -1;
        boolean resent = taken >= 0 && taken == mMexLast;
        if (!resent && opt("mex-ack") != null && mMexAcked >= intOpt("mex-ack")) {
            // Silent from here on: a later message in that window is no resend
            mMexLast = -1;
            return true;
        }
        mMexAcked += resent ? 0 : 1;
        // The ACK keeps the frame's transaction and window ids; its bitmap has the bit of the sequence number
        message.setMessageType(SALiteProtocolConstants.SAP_LITE_CONTROL_ACK);
        message.setSeqNum(1 << (15 - params._seqNum));
        writeFrame(bytes(SAProtocolFrameUtils.composeLiteControlFrame(0, sessionId, params)));
        if (resent) {
            log("MEX message resent: acknowledged again");
            return true;
        }
        mMexLast = taken;
        byte[] body = new byte[frame.length - 6];
        System.arraycopy(frame, 8, body, 0, 2);
        System.arraycopy(frame, 6, body, 2, 2);
        for (int i = 4; i < body.length; i++) {
            body[i] = frame[frame.length + 3 - i];
        }
        SAMessage answer = new SAMessage(sessionId, mMexAcked & 7);
        answer.setPayload(body);
        answer.setIsReliable(true);
        answer.setWindowId(mMexWindow);
        SAFrameUtils.composeMexLiteHeader(answer);
        SAProtocolFrameUtils.composeLiteDataFrame(answer);
        writeFrame(bytes(answer));
        mMexWindow ^= 1;
        log("MEX message acknowledged and answered");
        return true;
    }

    /**
     * The file-transfer part, for a service connection to /system/filetransfer: options
     * --ft-folder DIR (files sent and received), --ft-reject 1, --ft-cancel-at BYTES, --ft-silent 1.
     */
    SAFileTransferPeer fileTransfer(SAFileTransferPeer.Channel channel) {
        return new SAFileTransferPeer(new java.io.File(mOptions.getOrDefault("ft-folder", ".")), channel,
                "1".equals(mOptions.get("ft-reject")), Long.parseLong(mOptions.getOrDefault("ft-cancel-at", "0")),
                "1".equals(mOptions.get("ft-silent")));
    }

    /**
     * The web proxy part, for a service connection to /system/webproxy: options --proxy URL (the
     * request sent once it is open), --proxy-mobile 1 (over the phone's mobile data).
     */
    SAWebProxyPeer webProxy(SAFileTransferPeer.Channel channel) {
        return new SAWebProxyPeer(channel, opt("proxy"), "1".equals(mOptions.get("proxy-mobile")), 1);
    }

    // ---- service connections: the default session 1023 and the connections' sessions ({@link SAServicePeer}) ----

    /** The WSM client of the authentication: the app ciphers of the connections are keyed from it. */
    private com.sec.android.WSM.Client mWsmClient;
    private SAServicePeer mServicePeer;

    public synchronized SAServicePeer servicePeer() {
        if (mServicePeer == null) {
            mServicePeer = new SAServicePeer(this);
        }
        return mServicePeer;
    }

    String option(String key) {
        return opt(key);
    }

    int version() {
        return mVersion;
    }

    com.sec.android.WSM.Client wsmClient() {
        return mWsmClient;
    }

    void writeSessionMessage(SAMessage message) throws IOException {
        writeFrame(sessionFrame(message));
    }

    /** Drops the link at once, as a device that goes away. */
    public void drop() throws IOException {
        mDropped = true;
        servicePeer().onLinkLost();
        if (mSocket != null) {
            mSocket.close();
        }
    }

    // ---- over BLE (--link ble): the app, GATT client, connects to the accessory ----

    /**
     * BLE framing: a 1-byte length; with CRC, the length again and the frame's CRC-16 after it.
     * The GATT link carries the frames in chunks of its MTU (the test's radio splits them).
     */
    private byte[] readBleFrame() throws IOException {
        int length = mIn.readUnsignedByte();
        if (mCrc && mIn.readUnsignedByte() != length) {
            throw new IOException("length mismatch");
        }
        byte[] frame = new byte[length];
        mIn.readFully(frame);
        if (mCrc && mIn.readUnsignedShort() != SAFrameworkUtils.computeCrc(frame, 0, length)) {
            log("frame CRC mismatch, frame dropped");
            return readBleFrame();
        }
        return frame;
    }

    private void writeBleFrame(byte[] frame) throws IOException {
        int header = mCrc ? 2 : 1;
        byte[] out = Arrays.copyOf(new byte[] {(byte) frame.length, (byte) frame.length}, frame.length + header + (mCrc ? 2 : 0));
        System.arraycopy(frame, 0, out, header, frame.length);
        if (mCrc) {
            int crc = SAFrameworkUtils.computeCrc(frame, 0, frame.length);
            out[out.length - 2] = (byte) (crc >> 8);
            out[out.length - 1] = (byte) crc;
        }
        mOut.write(out);
        mOut.flush();
    }

    /**
     * --pd server: the app connected, so the accessory, peer description server, sends the
     * request (5); the app's response (6) gives the version and CL mode; from version 769 on the
     * accessory ends the exchange with success (9).
     */
    private boolean serverPeerDescription() throws IOException {
        SAPeerDescriptionParams request = pdParams(intOpt("version"));
        request.setAPDUSize(65536);
        request.setSSDUSize(500);
        request.setMaxSessions(1022);
        request.setSLTimeout(10000);
        request.setTLWindowSize(10);
        writeFrame(pdMessage(request, 5));
        byte[] m = readFrame();
        log("PD message " + (m.length > 0 ? m[0] : -1));
        // A response refused (status 1) or short is no peer description
        SAPeerDescriptionParams response = SAPdMessageUtils.parseMessage(SABufferPool.wrapPayload(m, 0), 6);
        if (response == null) {
            return false;
        }
        mVersion = negotiate(response.getProtocolVersion());
        mClMode = Math.min(1, response.getCLMode());
        if (mVersion >= 769) {
            writeFrame(bytes(SAPdMessageUtils.composeSuccessMessage(1)));
        }
        return succeeded();
    }

    /**
     * --pd server: the app, peer description client, authenticates as WSM client: its commitment
     * (0x20) answered by the challenge (0x10), its answer (0x11) checked and confirmed (0x12).
     */
    private boolean authenticateAsServer() throws IOException {
        if (mVersion > 0x200) {
            try {
                com.sec.android.WSM.Server server = new com.sec.android.WSM.Server(mPeerId, "app");
                writeFrame(authFrame(0x10, server.generateClientChallenge(authPacket(0x20)).getPayload()));
                writeFrame(authFrame(0x12, server.checkAndGenerateClientResponse(
                        new com.sec.android.WSM.AuthPacket(authPacket(0x11))).getPayload()));
            } catch (com.sec.android.WSM.WSMException e) {
                log("authentication failed: " + e.getMessage());
                return false;
            }
            log("authenticated");
        }
        return crcAsAgreed();
    }

    // ---- the accessory on the relay ----

    /** Its peer id: in its peer description, and its id on the relay. */
    public String peerId() {
        return mPeerId;
    }

    /** A link resumed over new streams (the relay's after dormancy): the sessions go on as they were. */
    public void resume(InputStream in, OutputStream out) throws IOException {
        mIn = new DataInputStream(in);
        mOut = out;
        log("link resumed");
        serve();
    }
}
