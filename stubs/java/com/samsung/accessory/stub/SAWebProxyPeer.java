// Stand-in for a wearable accessory (a device), its web proxy part: the accessory's end of /system/webproxy.
package com.samsung.accessory.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The accessory's end of the app's /system/webproxy service (--proxy URL, --proxy-mobile 1): each
 * message on the web proxy's channels is an 8-byte header [main 1, sub 1 (2: over mobile data),
 * type, transaction id, payload length big-endian] and the payload. Requests go as type 1 with the
 * HTTP bytes (an https URL opens a CONNECT tunnel to its host); the app answers type 2 with the
 * server's bytes and type 4 with payload 1 (FIN) once the server closed. Type 4 payload 1 from the
 * accessory closes the app's client.
 */
public class SAWebProxyPeer {
    /** The channel the accessory sends on; the app answers on 502. */
    public static final int CHANNEL = 501;
    private final SAFileTransferPeer.Channel mChannel;
    private final String mUrl;
    private final boolean mMobileData;
    private final int mTransactionId;
    private final ByteArrayOutputStream mReceived = new ByteArrayOutputStream();
    private boolean mClosed;

    public SAWebProxyPeer(SAFileTransferPeer.Channel channel, String url, boolean mobileData, int transactionId) {
        mChannel = channel;
        mUrl = url;
        mMobileData = mobileData;
        mTransactionId = transactionId;
    }

    private static void log(String line) {
        System.out.println("[accessory] web proxy " + line);
    }

    public static byte[] message(int sub, int type, int transactionId, byte[] payload) {
        byte[] m = new byte[8 + payload.length];
        m[0] = 1;
        m[1] = (byte) sub;
        m[2] = (byte) type;
        m[3] = (byte) transactionId;
        for (int i = 0; i < 4; i++) {
            m[4 + i] = (byte) (payload.length >> (24 - 8 * i));
        }
        System.arraycopy(payload, 0, m, 8, payload.length);
        return m;
    }

    /** Sends the request for the URL, in the absolute form a proxy takes (CONNECT host:port for https). */
    public void start() throws IOException {
        URL u = new URL(mUrl);
        String http = "https".equals(u.getProtocol())
                ? "CONNECT " + u.getHost() + ":" + (u.getPort() < 0 ? 443 : u.getPort()) + " HTTP/1.1\r\nHost: "
                        + u.getHost() + "\r\n\r\n"
                : "GET " + mUrl + " HTTP/1.1\r\nHost: " + u.getAuthority() + "\r\nConnection: close\r\n\r\n";
        log("request " + http.substring(0, http.indexOf('\r')));
        mChannel.send(CHANNEL, message(mMobileData ? 2 : 1, 1, mTransactionId, http.getBytes(StandardCharsets.US_ASCII)));
    }

    /** More bytes of the transaction (a request body, or data through a tunnel). */
    public void send(byte[] bytes) throws IOException {
        mChannel.send(CHANNEL, message(1, 1, mTransactionId, bytes));
    }

    /** The accessory's close notification. */
    public void close() throws IOException {
        mChannel.send(CHANNEL, message(1, 4, mTransactionId, new byte[] {1}));
    }

    /**
     * Takes one message of the app: the server's bytes are kept; false once the app sent the FIN.
     */
    public boolean onReceive(byte[] m) {
        int length = ((m[4] & 0xFF) << 24) | ((m[5] & 0xFF) << 16) | ((m[6] & 0xFF) << 8) | (m[7] & 0xFF);
        if (m[2] == 4 && length == 1 && m[8] == 1) {
            log("FIN, " + mReceived.size() + " bytes received");
            mClosed = true;
        } else {
            mReceived.write(m, 8, length);
            log("reply type " + m[2] + ", " + length + " bytes");
        }
        return !mClosed;
    }

    public byte[] received() {
        return mReceived.toByteArray();
    }

    public boolean isClosed() {
        return mClosed;
    }
}
