/*
 * Collects the proxy's shared constants: 8-byte message header codes, HTTP request and response
 * text formats, recognized HTTP methods and per-transport receive limits. It also has big-endian
 * int packing helpers and an API-level check, and a static block fills the method set once at
 * class load.
 */
package com.samsung.accessory.sawebproxy;

import android.os.Build;

import java.util.HashSet;
import java.util.Set;

public class SAWebProxyConfig {

    public static final String PRE_HIPRI_REQUEST = "com.samsung.accessory.sawebproxy";
    static final String METHOD_CONNECT = "CONNECT";
    /**
     * The receive limit is 61449 + 160 = 61609 bytes over Wi-Fi, against 30 * 1024 = 30720 over
     * Bluetooth.
     */
    static final int MAX_CLIENT_RX_DATA_SIZE_WIFI = 61449 + 160;
    static final int MAX_CLIENT_RX_DATA_SIZE_BT = 30 * 1024;

    public static final int WPROXY_MSG_HEADER_SIZE = 8;

    public static final int WPROXY_MSG_MAIN_HTTP_MESSAGE_TRANSFER = 1;

    public static final int WPROXY_MSG_SUB_SEND_HTTP_REQUEST = 1;
    public static final int WPROXY_MSG_SUB_SEND_HTTP_REQUEST_MOBILE_DATA = 2;

    public static final int WPROXY_MSG_TYPE_REQUEST = 1;
    public static final int WPROXY_MSG_TYPE_RESPONSE_OK = 2;
    public static final int WPROXY_MSG_TYPE_RESPONSE_NOK = 3;
    public static final int WPROXY_MSG_TYPE_NOTIFICATION = 4;

    public static final int WPROXY_MSG_NOTI_CONNECTION_CLOSED = 1;
    static final byte[] WPROXY_FIN_MESSAGE = {WPROXY_MSG_NOTI_CONNECTION_CLOSED};

    static final String SCHEME_HTTP = "http";
    static final String SCHEME_HTTPS = "https";
    static final String SSL_SOCKET_CONNECT_RESPONSE = "HTTP/1.1 200 Connection established\r\n\r\n";

    static final String HTTP_REQUEST_LINE_FORMAT = "%s %s %s";
    static final String HTTP_REQUEST_HEADER_TRANSFER_ENCODING = "transfer-encoding";
    static final String HTTP_REQUEST_HEADER_ENCODING_CHUNKED =  "chunked";
    static final String HTTP_REQUEST_HEADER_ENCODING = "US-ASCII";
    /**
     * The static block below fills this with eight names, and lookups are case-sensitive.
     */
    static Set<String> sHttpMethods = new HashSet<>(8);

    static final int ERROR_BAD_REQEUST = 400;
    static final String ERROR_BAD_REQUEST_MESSAGE = "Bad Request";
    static final int ERROR_PROXY_INTERNAL = 500;
    static final String ERROR_PROXY_INTERNAL_MESSAGE = "Internal Proxy Server Error";

    /**
     * With 400 and "Bad Request" this gives a status line followed by a blank line, so the
     * response has no headers.
     */
    static final String HTTP_RESPONSE_HEADER_FORMAT = "HTTP/1.1 %d %s\r\n" + "\r\n";

    static boolean isApiLevelBelowLollipop() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    static {
        sHttpMethods.add("GET");
        sHttpMethods.add("POST");
        sHttpMethods.add("CONNECT");
        sHttpMethods.add("OPTIONS");
        sHttpMethods.add("HEAD");
        sHttpMethods.add("PUT");
        sHttpMethods.add("DELETE");
        sHttpMethods.add("TRACE");
    }

    // Big-endian conversion between four bytes and an int
    static final int bytesToInt(byte byte1, byte byte2, byte byte3, byte byte4) {
        int num = 0;
        // Masking strips the sign extension a negative byte gets when promoted, since (byte)0xFF
        // would otherwise set all 32 bits.
        num |= (byte1 << 24) & 0xFF000000;
        num |= (byte2 << 16) & 0xFF0000;
        num |= (byte3 << 8) & 0xFF00;
        num |= (byte4) & 0xFF;
        return num;
    }
    static final byte[] intToBytes(int num) {
        byte[] bytes = new byte[4];
        // Unsigned shifts plus byte casts keep eight bits per step, so 0x01020304 becomes {1, 2,
        // 3, 4}, the reverse of bytesToInt.
        bytes[0] = (byte) (num >>> 24);
        bytes[1] = (byte) (num >>> 16);
        bytes[2] = (byte) (num >>> 8);
        bytes[3] = (byte) (num);

        return bytes;
    }

    public static final int TRANSPORT_WIFI = 1;
    public static final int TRANSPORT_BT = 2;
}
