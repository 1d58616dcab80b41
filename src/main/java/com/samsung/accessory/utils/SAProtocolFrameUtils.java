package com.samsung.accessory.utils;

import com.samsung.accessory.protocol.SALiteProtocolConstants;
import com.samsung.accessory.protocol.SAProtocolHeaderConstants;
import com.samsung.accessory.session.SAMessage;
import com.samsung.accessory.utils.buffer.SABuffer;
import com.samsung.accessory.utils.logging.SALog;

/**
 * SAP frame headers written into and read out of a message's buffer. Every frame starts with the
 * 2-byte classic header (session id in 10 bits, so lite sessions 1024-1026 travel as their low 10
 * bits); frames of lite sessions carry the 2-byte lite header after it, or a lite ACK (4 bytes) or
 * ABORT (2 bytes) in control frames.
 */
public class SAProtocolFrameUtils {
    private static final String TAG = SAProtocolFrameUtils.class.getSimpleName();

    private SAProtocolFrameUtils() {
    }

    /**
     * Writes the classic header in front of the payload: version 0, frame type (0 data, 1
     * control), session id and fragmentation (0 none, 1 first, 2 middle, 3 last).
     */
    public static boolean composeProtocolHeader(SAMessage m, int frameType, int fragmentation) {
        if (m == null || m.getPayload() == null || m.getSessionId() < 0) {
            SALog.e(TAG, "Invalid message parameters!");
            return false;
        }
        long sessionId = m.getSessionId();
        m.decrementOffset(SAProtocolHeaderConstants.SAP_PROTOCOL_HEADER_LENGTH);
        m.setPayloadData(0, (byte) (((frameType << SAProtocolHeaderConstants.SAP_PROTOCOL_FRAME_TYPE_BIT_SHIFT)
                & SAProtocolHeaderConstants.SAP_PROTOCOL_FRAME_TYPE_MASK)
                | ((sessionId & SAProtocolHeaderConstants.SAP_PROTOCOL_SESSION_ID_4_BIT_MSB_BIT)
                >> SAProtocolHeaderConstants.SAP_PROTOCOL_SESSION_ID_MSB_BIT_SHIFT)));
        m.setPayloadData(1, (byte) (((sessionId & SAProtocolHeaderConstants.SAP_PROTOCOL_SESSION_ID_6_BIT_LSB_BIT)
                << SAProtocolHeaderConstants.SAP_PROTOCOL_SESSION_ID_LSB_BIT_SHIFT)
                | (fragmentation & SAProtocolHeaderConstants.SAP_PROTOCOL_FRAGMENTATION_MASK)));
        return true;
    }

    /**
     * Reads the classic header of a received frame. The params' message holds the buffer with the
     * offset past the header. Returns null for another protocol version or a frame too short.
     */
    public static SAFrameUtils.ProtocolParams parseProtocolFrame(SABuffer buffer) {
        if (buffer == null || buffer.getPayloadLength() < SAProtocolHeaderConstants.SAP_PROTOCOL_HEADER_LENGTH) {
            return null;
        }
        byte[] data = buffer.getBuffer();
        int offset = buffer.getOffset();
        byte version = (byte) ((data[offset] & SAProtocolHeaderConstants.SAP_PROTOCOL_VERSION_MASK)
                >> SAProtocolHeaderConstants.SAP_PROTOCOL_VERSION_BIT_SHIFT);
        if (version != SAProtocolHeaderConstants.SAP_PROTOCOL_VERSION) {
            SALog.e(TAG, "Unsupported protocol version (" + version + ")");
            return null;
        }
        SAFrameUtils.ProtocolParams params = new SAFrameUtils.ProtocolParams();
        params._protocolVersion = version;
        params._frameType = (byte) ((data[offset] & SAProtocolHeaderConstants.SAP_PROTOCOL_FRAME_TYPE_MASK)
                >> SAProtocolHeaderConstants.SAP_PROTOCOL_FRAME_TYPE_BIT_SHIFT);
        params._sessionId = ((data[offset] & SAProtocolHeaderConstants.SAP_PROTOCOL_SESSION_ID_MSB_MASK)
                << SAProtocolHeaderConstants.SAP_PROTOCOL_SESSION_ID_MSB_BIT_SHIFT)
                | ((data[offset + 1] & SAProtocolHeaderConstants.SAP_PROTOCOL_SESSION_ID_LSB_MASK)
                >> SAProtocolHeaderConstants.SAP_PROTOCOL_SESSION_ID_LSB_BIT_SHIFT);
        params._fragmentation = (byte) (data[offset + 1] & SAProtocolHeaderConstants.SAP_PROTOCOL_FRAGMENTATION_MASK);
        params._message = new SAMessage(params._sessionId);
        params._message.setPayload(buffer);
        params._message.setFrameType(params._frameType);
        params._message.setFragmentIndex(params._fragmentation);
        params._message.incrementOffset(SAProtocolHeaderConstants.SAP_PROTOCOL_HEADER_LENGTH);
        return params;
    }

    /**
     * Writes the lite data header from the message's fields: byte 0 frame type, message type,
     * fragment index and reliability; byte 1 transaction id, window id and sequence number. The
     * classic header goes in front of it.
     */
    public static boolean composeLiteDataFrame(SAMessage m) {
        if (m == null || m.getPayload() == null) {
            return false;
        }
        m.decrementOffset(SALiteProtocolConstants.SAP_LITE_PROTOCOL_HEADER_LENGTH);
        m.setPayloadData(0, (byte) (((m.getFrameType() << SALiteProtocolConstants.SAP_LITE_PROTOCOL_FRAME_TYPE_BIT_SHIFT)
                & SALiteProtocolConstants.SAP_LITE_PROTOCOL_FRAME_TYPE_MASK)
                | ((m.getMessageType() << SALiteProtocolConstants.SAP_LITE_PROTOCOL_MESSAGE_TYPE_BIT_SHIFT)
                & SALiteProtocolConstants.SAP_LITE_PROTOCOL_MESSAGE_TYPE_MASK)
                | ((m.getFragmentIndex() << SALiteProtocolConstants.SAP_LITE_PROTOCOL_FRAGMENT_TYPE_BIT_SHIFT)
                & SALiteProtocolConstants.SAP_LITE_PROTOCOL_FRAGMENT_TYPE_MASK)
                | (m.isReliable() ? SALiteProtocolConstants.SAP_LITE_PROTOCOL_RELIABILITY_MASK : 0)));
        m.setPayloadData(1, (byte) (((m.getTransactionId() << SALiteProtocolConstants.SAP_LITE_PROTOCOL_TRANSACTION_ID_BIT_SHIFT)
                & SALiteProtocolConstants.SAP_LITE_PROTOCOL_TRANSACTION_ID_MASK)
                | ((m.getWindowId() << SALiteProtocolConstants.SAP_LITE_PROTOCOL_WINDOW_ID_BIT_SHIFT)
                & SALiteProtocolConstants.SAP_LITE_PROTOCOL_WINDOW_ID_MASK)
                | (m.getSeqNum() & SALiteProtocolConstants.SAP_LITE_PROTOCOL_SEQ_ID_MASK)));
        return composeProtocolHeader(m, SAProtocolHeaderConstants.SAP_PROTOCOL_DATA_FRAME, 0);
    }

    /**
     * Builds a lite ACK (status, window id, 16-bit bitmap held in the seq number) or ABORT
     * (initiator, reason) frame from the params, for the given session.
     */
    public static SAMessage composeLiteControlFrame(long accessoryId, long sessionId, SAFrameUtils.ProtocolParams params) {
        boolean isAck = params._message.getMessageType() == SALiteProtocolConstants.SAP_LITE_CONTROL_ACK;
        SAMessage m = SAMessage.createToSendDataPacket(accessoryId, sessionId, isAck
                ? SALiteProtocolConstants.SAP_LITE_PROTOCOL_ACK_HEADER_LENGTH
                : SALiteProtocolConstants.SAP_LITE_PROTOCOL_CONTROL_HEADER_LENGTH);
        SAFrameUtils.ControlLiteInfo info = params._controlLiteInfo;
        m.setPayloadData(0, (byte) ((SALiteProtocolConstants.SAP_LITE_PROTOCOL_CONTROL_FRAME << SALiteProtocolConstants.SAP_LITE_PROTOCOL_FRAME_TYPE_BIT_SHIFT)
                | ((params._message.getMessageType() << SALiteProtocolConstants.SAP_LITE_CONTROL_MESSAGE_TYPE_SHIFT)
                & SALiteProtocolConstants.SAP_LITE_CONTROL_MESSAGE_TYPE_MASK)));
        int byte1 = (params._message.getTransactionId() << SALiteProtocolConstants.SAP_LITE_CONTROL_TRANSACTION_ID_SHIFT)
                & SALiteProtocolConstants.SAP_LITE_CONTROL_TRANSACTION_ID_MASK;
        if (isAck) {
            byte1 |= ((params._message.getWindowId() << SALiteProtocolConstants.SAP_LITE_CONTROL_ACK_WINDOW_ID_SHIFT)
                    & SALiteProtocolConstants.SAP_LITE_CONTROL_ACK_WINDOW_ID_MASK)
                    | ((info == null ? 0 : info.getStatus()) & SALiteProtocolConstants.SAP_LITE_CONTROL_ACK_STATUS_MASK);
            long bitmap = params._message.getSeqNum();
            m.setPayloadData(2, (byte) (bitmap >> 8));
            m.setPayloadData(3, (byte) bitmap);
        } else if (info != null) {
            byte1 |= ((info.getInitiator() << SALiteProtocolConstants.SAP_LITE_CONTROL_ABORT_INITIATOR_SHIFT)
                    & SALiteProtocolConstants.SAP_LITE_CONTROL_ABORT_INITIATOR_MASK)
                    | (info.getReason() & SALiteProtocolConstants.SAP_LITE_CONTROL_ABORT_REASON_MASK);
        }
        m.setPayloadData(1, (byte) byte1);
        composeProtocolHeader(m, SAProtocolHeaderConstants.SAP_PROTOCOL_CONTROL_FRAME, 0);
        return m;
    }

    /**
     * Reads the lite header that follows the classic one into the params: frame type and message
     * type always; fragment index, reliability, transaction id, window id and sequence number of a
     * data frame; status, window id and bitmap (as the seq number) of an ACK; initiator and reason
     * of an ABORT. Returns false for a frame too short.
     */
    public static boolean parseLiteFrame(SAFrameUtils.ProtocolParams params) {
        SAMessage m = params._message;
        if (m.getPayloadLength() < SALiteProtocolConstants.SAP_LITE_PROTOCOL_HEADER_LENGTH) {
            return false;
        }
        int byte0 = m.getPayloadData(0) & 0xFF;
        int byte1 = m.getPayloadData(1) & 0xFF;
        int frameType = (byte0 & SALiteProtocolConstants.SAP_LITE_PROTOCOL_FRAME_TYPE_MASK) >> SALiteProtocolConstants.SAP_LITE_PROTOCOL_FRAME_TYPE_BIT_SHIFT;
        m.setFrameType(frameType);
        m.setMessageType((byte0 & SALiteProtocolConstants.SAP_LITE_PROTOCOL_MESSAGE_TYPE_MASK) >> SALiteProtocolConstants.SAP_LITE_PROTOCOL_MESSAGE_TYPE_BIT_SHIFT);
        m.setTransactionId((byte1 & SALiteProtocolConstants.SAP_LITE_PROTOCOL_TRANSACTION_ID_MASK) >> SALiteProtocolConstants.SAP_LITE_PROTOCOL_TRANSACTION_ID_BIT_SHIFT);
        params._frameType = (byte) frameType;
        if (frameType == SALiteProtocolConstants.SAP_LITE_PROTOCOL_DATA_FRAME) {
            params._fragmentation = (byte) ((byte0 & SALiteProtocolConstants.SAP_LITE_PROTOCOL_FRAGMENT_TYPE_MASK) >> SALiteProtocolConstants.SAP_LITE_PROTOCOL_FRAGMENT_TYPE_BIT_SHIFT);
            params._seqNum = byte1 & SALiteProtocolConstants.SAP_LITE_PROTOCOL_SEQ_ID_MASK;
            m.setFragmentIndex(params._fragmentation);
            m.setIsReliable((byte0 & SALiteProtocolConstants.SAP_LITE_PROTOCOL_RELIABILITY_MASK) != 0);
            m.setWindowId((byte1 & SALiteProtocolConstants.SAP_LITE_PROTOCOL_WINDOW_ID_MASK) >> SALiteProtocolConstants.SAP_LITE_PROTOCOL_WINDOW_ID_BIT_SHIFT);
            m.setSeqNum(params._seqNum);
            m.incrementOffset(SALiteProtocolConstants.SAP_LITE_PROTOCOL_HEADER_LENGTH);
        } else if (m.getMessageType() == SALiteProtocolConstants.SAP_LITE_CONTROL_ACK) {
            if (m.getPayloadLength() < SALiteProtocolConstants.SAP_LITE_PROTOCOL_ACK_HEADER_LENGTH) {
                return false;
            }
            m.setWindowId((byte1 & SALiteProtocolConstants.SAP_LITE_CONTROL_ACK_WINDOW_ID_MASK) >> SALiteProtocolConstants.SAP_LITE_CONTROL_ACK_WINDOW_ID_SHIFT);
            m.setSeqNum(((m.getPayloadData(2) & 0xFF) << 8) | (m.getPayloadData(3) & 0xFF));
            params._controlLiteInfo = new SAFrameUtils.ControlLiteInfo(byte1 & SALiteProtocolConstants.SAP_LITE_CONTROL_ACK_STATUS_MASK);
        } else {
            params._controlLiteInfo = new SAFrameUtils.ControlLiteInfo(
                    (byte1 & SALiteProtocolConstants.SAP_LITE_CONTROL_ABORT_INITIATOR_MASK) >> SALiteProtocolConstants.SAP_LITE_CONTROL_ABORT_INITIATOR_SHIFT,
                    byte1 & SALiteProtocolConstants.SAP_LITE_CONTROL_ABORT_REASON_MASK);
        }
        return true;
    }
}
