// Stand-in for a wearable accessory's web proxy client (a device's part): proxy requests for a URL, the app's framed replies read back.
package com.samsung.accessory.stub;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The accessory's side of the app's /system/webproxy service (--proxy URL, --proxy-mobile 1): each
 * message on the web proxy's channels is an 8-byte header [main 1, sub 1 (2: over mobile data),
 * type, transaction id, payload length big-endian] and the payload. Requests go as type 1 with the
 * HTTP bytes (an https URL opens a CONNECT tunnel to its host); the app answers type 2 with the
 * server's bytes and type 4 with payload 1 (FIN) once the server closed. Type 4 payload 1 from the
 * accessory closes the app's client.
 */
public class SAWebProxyPeer {
    /** The channel the accessory sends on; the app answers on 502. */
    public static final int CHANNEL = 501;
    private final int mTransactionId;
    private final ByteArrayOutputStream mReceived = new ByteArrayOutputStream();
    private boolean mClosed;

    public SAWebProxyPeer(int transactionId) {
        mTransactionId = transactionId;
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

    /** The request for the URL, in the absolute form a proxy takes (CONNECT host:port for https). */
    public byte[] request(String url, boolean mobileData) throws java.net.MalformedURLException {
        URL u = new URL(url);
        String http = "https".equals(u.getProtocol())
                ? "CONNECT " + u.getHost() + ":" + (u.getPort() < 0 ? 443 : u.getPort()) + " HTTP/1.1\r\nHost: "
                        + u.getHost() + "\r\n\r\n"
                : "GET " + url + " HTTP/1.1\r\nHost: " + u.getAuthority() + "\r\nConnection: close\r\n\r\n";
        log("web proxy request " + http.substring(0, http.indexOf('\r')));
        return message(mobileData ? 2 : 1, 1, mTransactionId, http.getBytes(StandardCharsets.US_ASCII));
    }

    /** More bytes of the same transaction (a request body, or data through a tunnel). */
    public byte[] data(byte[] bytes) {
        return message(1, 1, mTransactionId, bytes);
    }

    /** The accessory's close notification. */
    public byte[] close() {
        return message(1, 4, mTransactionId, new byte[] {1});
    }

    /**
     * Takes one message of the app: the server's bytes are kept; false once the app sent the FIN.
     */
    public boolean onReceive(byte[] m) {
        int length = ((m[4] & 0xFF) << 24) | ((m[5] & 0xFF) << 16) | ((m[6] & 0xFF) << 8) | (m[7] & 0xFF);
        if (m[2] == 4 && length == 1 && m[8] == 1) {
            log("web proxy FIN, " + mReceived.size() + " bytes received");
            mClosed = true;
        } else {
            mReceived.write(m, 8, length);
            log("web proxy reply type " + m[2] + ", " + length + " bytes");
        }
        return !mClosed;
    }

    private static void log(String line) {
        System.out.println("[accessory] " + line);
    }

    public byte[] received() {
        return mReceived.toByteArray();
    }

    public boolean isClosed() {
        return mClosed;
    }
}
