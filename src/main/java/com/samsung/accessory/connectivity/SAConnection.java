/*
 * Base for transport connections: subclasses supply open, read, write and close, while this class
 * holds the status and error codes and frames outgoing messages in place. updateConnectivityData
 * moves a message's offset back to prepend a length header. With CRC on, it also writes a second
 * header field and appends a 2-byte CRC of the payload. resetConnectivityData reverses that
 * framing. setCrcEnabled decides whether CRC framing applies, and getHeaderSize reports how many
 * header bytes it adds.
 */
package com.samsung.accessory.connectivity;

import com.samsung.accessory.api.SAFrameworkAccessory;
import com.samsung.accessory.session.SAMessage;
import com.samsung.accessory.session.SAMessageItem;
import com.samsung.accessory.utils.SAFrameworkUtils;

public abstract class SAConnection {

    public static final int CONNECTION_ERROR_NONE = 0;

    public static final int CONNECTION_ERROR_FAIL = 1;

    public static final int CONNECTION_ERROR_PACKET = 2;

    public static final int CONNECTION_STATUS_UNKNOWN = 0;

    public static final int CONNECTION_STATUS_OPEN = 1;

    public static final int CONNECTION_STATUS_CLOSED = 2;

    public static final int CONNECTION_STATUS_INVALID = 3;

    public static final int CONNECTION_STATUS_DORMANT = 4;

    public static final int CONNECTION_STATUS_CONNECTED = 5;

    public static final int SEND_ERROR_NONE = 0;

    public static final int SEND_ERROR_FAIL = 1;

    public static final int SEND_ERROR_DORMANT = 2;

    protected int _status;

    protected int _error;

    public static final int BT_MAX_UNCORRUPTED_DATA_SIZE = 12275;

    public static final int PAYLOAD_LENGTH_FIELD_SIZE_IN_BYTES = 2;

    public static final int BLE_PAYLOAD_LENGTH_FIELD_SIZE_IN_BYTES = 1;

    // Connectivity type value used for BLE transports
    private static final int CONNECTIVITY_TYPE_BLE = 4;

    /**
     * Set by setCrcEnabled and read by both framing methods, so it must not change between a
     * matching update and reset of the same message.
     */
    protected boolean isCrcEnabled = false;

    /** Size of the length field, and of the field after it (length CRC, or BLE's repeated length). */
    protected int mLengthSize = PAYLOAD_LENGTH_FIELD_SIZE_IN_BYTES;

    protected int mLengthCrcSize = PAYLOAD_LENGTH_FIELD_SIZE_IN_BYTES;

    public abstract int write(SAMessageItem sendMessage, long msgId);

    public abstract int openConnection(SAFrameworkAccessory saAccessory, IConnectionEventListener connectivityListener);

    public abstract int activateConnection();

    public abstract void initializeReader();

    public abstract void initializeWriter();

    public abstract void clearConnection();

    public abstract void close();

    public abstract void forceClose();

    public abstract void connect(SAFrameworkAccessory mAccessory, IConnectionEventListener cListener);

    public abstract void setChecksum(boolean clMode);

    public abstract void resumeReader();

    public abstract int getMaxPayloadLength();

    /**
     * Only getHeaderSize reads these sizes; the framing methods derive their field sizes from the
     * connectivity flag instead.
     */
    protected void setHeaderSize(int lengthSize, int lengthCrcSize) {
        mLengthSize = lengthSize;
        mLengthCrcSize = lengthCrcSize;
    }

    /**
     * Bytes ahead of the frame: the length field, plus the second field when CRC is on.
     */
    public int getHeaderSize() {
        // With the default sizes of 2 and 2, this is 4 with CRC on and 2 with it off.
        return mLengthSize + (isCrcEnabled ? mLengthCrcSize : 0);
    }

    /**
     * Example, non-BLE with CRC off and a payload length of 300 (0x012C): the offset moves back 2,
     * and the bytes 0x01 and 0x2C are written big-endian ahead of the payload.
     */
    protected synchronized void updateConnectivityData(SAMessage message, int connectivityFlag) {

        int payloadLen;
        int payloadLengthFieldSize = PAYLOAD_LENGTH_FIELD_SIZE_IN_BYTES;
        if (connectivityFlag == CONNECTIVITY_TYPE_BLE) {
            payloadLengthFieldSize = BLE_PAYLOAD_LENGTH_FIELD_SIZE_IN_BYTES;
        }

        payloadLen = message.getPayloadLength();

        // The payload start before any header is added; the payload CRC below is computed from
        // here.
        int offset = message.getOffset();
        message.decrementOffset(payloadLengthFieldSize);

        if (isCrcEnabled) {
            int crcPayloadLenSize = 2;
            if (connectivityFlag == CONNECTIVITY_TYPE_BLE) {
                crcPayloadLenSize = BLE_PAYLOAD_LENGTH_FIELD_SIZE_IN_BYTES;
            }
            message.decrementOffset(crcPayloadLenSize);

            for (int i = 0; i < payloadLengthFieldSize; i++) {
                message.setPayloadData(i, (byte) (payloadLen >> ((payloadLengthFieldSize - (i + 1)) * 8)));
            }
            
            int crcPayLen;
            // On BLE the second 1-byte field repeats the length. Otherwise it holds the CRC of the
            // 2-byte length field just written, shifted by (2 - 2) * 8 = 0 bits.
            if (payloadLengthFieldSize == BLE_PAYLOAD_LENGTH_FIELD_SIZE_IN_BYTES) {
                crcPayLen = payloadLen;
            } else {
                int crc1 = SAFrameworkUtils.computeCrc(message.getPayload().getBuffer(), message.getPayload().getOffset(), crcPayloadLenSize);
                crcPayLen = (crc1 >> ((2 - crcPayloadLenSize) * 8));
            }
            
            for (int i = 0; i < crcPayloadLenSize; i++) {
                message.setPayloadData(payloadLengthFieldSize + i, (byte) (crcPayLen >> ((crcPayloadLenSize - (i + 1)) * 8)));
            }

            // Covers only the payload bytes, not the header fields written above.
            int crc = SAFrameworkUtils.computeCrc(message.getPayload().getBuffer(), offset, payloadLen);

            // The trailer follows the header and payload: for a non-BLE payload of 300 bytes it
            // starts at 2 + 2 + 300 = 304, once the payload has grown by 2 bytes to hold it.
            int crcpayloadOffset = payloadLengthFieldSize + crcPayloadLenSize + payloadLen;
            message.resizePayload(2);
            message.setPayloadData(crcpayloadOffset, (byte) (crc >> 8));
            message.setPayloadData(crcpayloadOffset + 1, (byte) (crc));
        } else {
            for (int i = 0; i < payloadLengthFieldSize; i++) {
                message.setPayloadData(i, (byte) (payloadLen >> ((payloadLengthFieldSize - (i + 1)) * 8)));
            }
        }
    }

    /**
     * Undoes updateConnectivityData for the same flag and CRC setting. It moves the offset forward
     * past the header and, with CRC on, shrinks the payload by the 2-byte trailer.
     */
    protected synchronized void resetConnectivityData(SAMessage message, int connectivityFlag) {

        if (connectivityFlag == CONNECTIVITY_TYPE_BLE) {
            message.incrementOffset(BLE_PAYLOAD_LENGTH_FIELD_SIZE_IN_BYTES);
        } else {
            message.incrementOffset(PAYLOAD_LENGTH_FIELD_SIZE_IN_BYTES);
        }

        if (isCrcEnabled) {
            // the second field: the length again on BLE (1 byte), the length's CRC otherwise (2)
            message.incrementOffset(connectivityFlag == CONNECTIVITY_TYPE_BLE ? BLE_PAYLOAD_LENGTH_FIELD_SIZE_IN_BYTES : 2);
            message.resizePayload(-2);
        }
    }

    protected void setCrcEnabled(int aspVersion, byte clMode) {
        isCrcEnabled = false;
        // CRC framing is on if either condition holds; any other call switches it off.
        if (aspVersion == 0x201 || clMode == 1) {
            isCrcEnabled = true;
        }
    }

}
