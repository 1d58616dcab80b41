/*
 * Holds the numeric codes, default sizes and field widths of the peer-description exchange, plus
 * three static readers that each pull one field out of a received packet, counting from the
 * packet's offset. Each reader first checks that the backing array is non-null and that the packet
 * length covers the field and does not exceed PEER_DESCRIPTION_SIZE. On a failed check it logs an
 * error and returns -1 instead of throwing. The readers keep no state, so they can be called in
 * any order on the same packet.
 */
package com.samsung.discovery.pd;

import com.samsung.accessory.utils.buffer.SABuffer;
import com.samsung.accessory.utils.logging.SALog;

public class SAPdUtils {

    /**
     * Log tag taken from the runtime class name, used by every error log in the readers.
     */
    private final static String TAG = SAPdUtils.class.getSimpleName();

    public final static byte ERROR_UNSUPPORTED_DEV_CATEGORY = 0x00;
    public final static byte ERROR_MAX_CONNECTIONS_REACHED = 0x01;
    public final static byte ERROR_ALREADY_ONGOING_CONNECTION = 0x02;
    public final static byte ERROR_PD_VERSION_INCOMPATIBLE = 0x03;

    public static final byte PEER_DESCRIPTION_SUCCESS = 0x09;
    public final static byte PEER_DESCRIPTION_ERROR = 0x08;
    public static final int PEER_DESCRIPTION_REQUEST = 0x05;
    public static final int PEER_DESCRIPTION_RESPONSE = 0x06;
    public static final int PEER_DESCRIPTION_CONFIRM = 0x07;

    /**
     * Message-type codes compared against the first payload byte returned by getMessageType; the
     * _3_3 codes further down use values 0x13 to 0x16.
     */
    public static final int PD_PROBE = 0x01;
    public static final int PD_OFFER = 0x02;
    public static final int PD_COUNTER_OFFER = 0x03;
    public static final int PD_CONFIRM = 0x04;
    /**
     * Status codes are not in numeric order: NO_CACHE is 0x03 and CONFIG_CHANGE is 0x05.
     * getStatusCode returns a signed byte, so a 0xFF status arrives as -1, the same value it
     * returns for rejected input.
     */
    public static final int PD_STATUS_ACCEPT = 0x00;
    public static final int PD_STATUS_REJECT_VERSION_INCOMPATIBLE = 0x01;
    public static final int PD_STATUS_REJECT_HIGHER_VERSION = 0x02;
    public static final int PD_STATUS_REJECT_NEGOTIATION_UNACCEPTABLE = 0x04;
    public static final int PD_STATUS_REJECT_CONFIG_CHANGE = 0x05;
    public static final int PD_STATUS_REJECT_NO_CACHE = 0x03;

    public static final int PD_STATUS_REJECT_UNKNOWN = 0xFF;

    public static final int PD_PROBE_3_3 = 0x13;
    public static final int PD_OFFER_3_3 = 0x14;
    public static final int PD_ANSWER_3_3 = 0x15;
    public static final int PD_CONFIRM_3_3 = 0x16;

    protected final static String DEFAULT_MANUFACTURER_ID = "SAMSUNG";
    protected final static String DEFAULT_PRODUCT_ID = "GEAR";
    public final static int DEFAULT_SOFTWARE_CATEGORY = 0x02;
    public final static byte PEER_DESCRIPTION_CATEGORY_DEFAULT = 0x00;

    /**
     * Upper bound on packet length for all three readers; a 1025-byte packet makes each of them
     * return -1.
     */
    protected static final int PEER_DESCRIPTION_SIZE = 1024;
    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes, the APDU size SAPeerDescription uses for any connection
     * layer mode other than 4.
     */
    protected static final int DEFAULT_APDU_SIZE = 2 * 1024 * 1024;
    public static final int APDU_SIZE_LITE = 7680;
    protected static final int DEFAULT_SSDU_SIZE = 65531;
    protected static final int DEFAULT_CSDU_SIZE = 65531;
    protected static final int BLE_APDU_SIZE = 7680;
    protected static final int BLE_SSDU_SIZE = 500;
    public static final int SSDU_SIZE_LITE = 7680;
    protected static final int DEFAULT_TL_WINDOW_SIZE = 10;
    public static final int TL_WINDOW_SIZE_LITE = 10;

    /**
     * Feature keys run from 0 to 12 with no repeats, but not in declaration order: CSDU size is 0
     * and service profile count is 12.
     */
    public static final int FEATURE_APDU_SIZE = 1;
    public static final int FEATURE_SSDU_SIZE = 2;
    public static final int FEATURE_CSDU_SIZE = 0;
    public static final int FEATURE_MAX_SESSIONS = 3;
    public static final int FEATURE_SL_TIMEOUT = 4;
    public static final int FEATURE_TL_WINDOW_SIZE = 5;
    public static final int FEATURE_PRODUCT_ID = 6;
    public static final int FEATURE_MANUFACTURER_ID = 7;
    public static final int FEATURE_FRIENDLY_NAME = 8;
    public static final int FEATURE_SERVICE_PROFILE = 9;
    public static final int FEATURE_SERVICE_PROFILE_COUNT = 12;
    public static final int FEATURE_DEVICE_CATEGORY = 10;
    public static final int FEATURE_COMPRESSION = 11;

    protected static final int DEFAULT_MAX_SESSIONS = 1022;
    public static final int MAX_SESSIONS_LITE = 1022;
    public static final int MANUFACTURER_ID_SIZE_LITE = 16;
    public static final int PRODUCT_ID_SIZE_LITE = 16;
    public static final int FRIENDLY_NAME_SIZE_LITE = 16;
    protected static final int DEFAULT_SL_TIMEOUT = 10000;
    public static final int SL_TIMEOUT_LITE =  10000;

    /**
     * Field widths in bytes; getProtocolVersion adds the message type and protocol version widths
     * to get its 3-byte minimum packet length.
     */
    public static final int SA_PROTOCOL_VERSION_FIELD_LENGTH = 2;
    public static final int SA_SOFTWARE_VERSION_FIELD_LENGTH = 2;
    public static final int SA_MESSAGE_TYPE_FIELD_LENGTH = 1;
    public static final int SA_DEVICE_CATEGORY_LENGTH = 1;
    public static final int SA_SOFTWARE_CATEGORY_LENGTH = 1;
    public static final int SA_CONFIG_CODE_LENGTH = 1;
    public static final int SA_ERROR_CODE_LENGTH = 1;
    public static final int SA_DELIMITER_LENGTH = 1;
    public static final int SA_RESPONSE_STATUS_FIELD_LENGTH = 1;
    public static final int SA_PEERID_MAX_LENGTH = 36;
    public static final int SA_TRANSPORT_MODE_MAX_LENGTH = 1;
    public static final int SA_CONNECTION_LAYER_MODE_MAX_LENGTH = 1;
    public static final int SA_SESSION_MAX_LENGTH = 2;
    public static final int SA_SESSION_TIMEOUT_MAX_LENGTH = 2;
    public static final int SA_TRANSPORT_WINDOW_SIZE = 2;
    public static final int SA_SERVICE_PROFILE_COUNT_FIELD_LENGTH = 1;
    public static final int SA_COMPRESSION_BIT_LENGTH = 1;
    public static final int SA_BT_ADDRESS_MAX_LENGTH = 6;
    public static final int SA_APDU_LENGTH = 4;
    public static final int SA_CSDU_LITE_LENGTH = 2;
    public static final int SA_APDU_LITE_LENGTH = 4;
    public static final int SA_SSDU_LENGTH = 2;
    public final static byte SA_CONFIG_CODE = 2;
    /**
     * Used twice by getStatusCode: as the minimum packet length, and minus one as the status
     * byte's position (offset + 5).
     */
    protected static final int PD_CONFIRM_MAX_LEN = 6;

    protected static final int SA_PEER_REQUEST_REJECT = 1;
    protected static final int SA_PEER_INFO_STRINGS_MAX_LENGTH = 32;
    protected static final int SA_PEER_INFO_STRINGS_MAX_LENGTH_LITE = 16;
    /**
     * Byte delimiter ';'; SAPeerDescription declares its own NUL string under the same name, and
     * inside that class the unqualified name resolves to the NUL string.
     */
    protected static final byte SA_DELIMITER = ';';
    /**
     * Charset name used by SAPeerDescription both to decode received bytes and to encode outgoing
     * text.
     */
    protected static final String ENCODING_FORMAT = "UTF-8";
    protected static final int SA_SCS_MIN_VERSION = 0x0206;

    protected static final int AUTH_BIT_MASK = 0x03;
    protected static final int CL_BIT_MASK = 0x03;
    protected static final int TL_BIT_MASK = 0x07;

    public static final int BOOLEAN_PARAMETERS_SIZE = 1;
    public static final int FEATURE_PARAMS_COUNT_SIZE = 1;
    public static final int FEATURE_PARAMS_KEY_SIZE = 1;
    public static final int FEATURE_PARAMS_LEN_SIZE = 1;

    /**
     * Returns the byte at the packet offset; any length from 1 to PEER_DESCRIPTION_SIZE passes, so
     * a one-byte packet is enough.
     */
    public static byte getMessageType(SABuffer packet) {
        // The -1 sentinel cannot be mistaken for a message type, because every message-type
        // constant above is positive.
        byte msgType = -1;
        byte []buffer = packet.getBuffer();
        int len = packet.getLength();

        if (buffer == null || len < 1 || len > PEER_DESCRIPTION_SIZE) {
            SALog.e(TAG, "getMessageType: payload is null or exceeded max limit, len: " + len);
            return msgType;
        }

        msgType = buffer[packet.getOffset()];
        return msgType;
    }

    /**
     * Needs at least PD_CONFIRM_MAX_LEN (6) bytes. The result is read at a fixed position, so
     * bytes after the sixth are ignored.
     */
    public static byte getStatusCode(SABuffer packet) {
        byte statuCode = -1;
        byte[] buffer = packet.getBuffer();
        int len = packet.getLength();

        if (buffer == null || len < PD_CONFIRM_MAX_LEN || len > PEER_DESCRIPTION_SIZE) {
            SALog.e(TAG, "getStatusCode: payload is null or exceeded max limit, len: " + len);
            return statuCode;
        }

        // The status code is the last byte of the confirm message
        statuCode = buffer[packet.getOffset() + PD_CONFIRM_MAX_LEN - 1];
        return statuCode;
    }

    /**
     * Reads the two bytes after the message type; the result lies in 0..65535 when input is
     * accepted, and is -1 otherwise.
     */
    public static int getProtocolVersion(SABuffer packet) {
        int protocolVersion = -1;
        byte []buffer = packet.getBuffer();
        int len = packet.getLength();

        if (buffer == null || len < SA_MESSAGE_TYPE_FIELD_LENGTH + SA_PROTOCOL_VERSION_FIELD_LENGTH ||
                len > PEER_DESCRIPTION_SIZE) {
            SALog.e(TAG, "getMessageType: payload is null or exceeded max limit, len: " + len);
            return protocolVersion;
        }

        // Big-endian 16-bit version following the message type byte
        protocolVersion =  (buffer[packet.getOffset() + 1] << 8 & 0xFFFF);
        // Without & 0xFF, a low byte of 0xFF would widen to -1 and the OR would set every high
        // bit.
        protocolVersion |= buffer[packet.getOffset() + 2] & 0xFF;
        return protocolVersion;
    }
}
