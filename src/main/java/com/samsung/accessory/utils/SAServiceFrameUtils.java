/*
 * Builds and reads the byte frames that open and close service connections with an accessory.
 * Outgoing frames start from a filled SAProtocolMessageParams: obtainServiceConnectionMessage and
 * obtainCloseServiceConnectionMessage use the default session and pass it to a validation step.
 * That step rejects an overlong profile id and dispatches on _messageType to one composer per
 * frame type. Incoming frames go through getMessageParams, which picks a parser by the first
 * payload byte and returns a new params object or null. Every frame shares one prefix: a type
 * byte, a 16-bit big-endian acceptor id, a 16-bit initiator id, then the service profile id,
 * either in a fixed 17-byte form starting with '=' or in a ';'-terminated form. No state is kept
 * between calls.
 */
package com.samsung.accessory.utils;

import com.samsung.accessory.protocol.SAProtocolMessageConstants;
import com.samsung.accessory.protocol.SAProtocolMessageParams;
import com.samsung.accessory.protocol.SAProtocolMessageParams.ChannelRecord;
import com.samsung.accessory.protocol.SAProtocolMessageParams.ChannelRecord.QosParams;
import com.samsung.accessory.session.SAMessage;
import com.samsung.accessory.session.SASessionManager;
import com.samsung.accessory.utils.logging.SALog;

import java.util.ArrayList;
import java.util.List;

/**
 * A holder of static helpers. A composer and the parser for the same frame type must agree byte
 * for byte, so a layout change in one needs the matching change in the other.
 */
public class SAServiceFrameUtils {
    private static final String TAG = SAServiceFrameUtils.class.getSimpleName();

    /**
     * Builds the outgoing frame for opening a connection, always on
     * SASessionManager.DEFAULT_SESSION_ID. The result is a dummy message when validation fails and
     * null when the packet could not be allocated.
     */
    public static SAMessage obtainServiceConnectionMessage(SAProtocolMessageParams params, long accessoryId) {
        // Since "DEBUG".equals("DEBUG") is true, the assertion reduces to params != null, and it
        // is checked only when assertions are enabled; otherwise a null params fails later, on
        // field access.
        assert !"DEBUG".equals("DEBUG") || params != null;
        return composeServiceConnectionCreationMessage(accessoryId, SASessionManager.DEFAULT_SESSION_ID, params);
    }

    /**
     * Works like the creation path but for termination frames, also on the default session.
     */
    public static SAMessage obtainCloseServiceConnectionMessage(SAProtocolMessageParams params, long accessoryId) {
        assert !"DEBUG".equals("DEBUG") || params != null;
        return composeServiceConnectionClosureMessage(accessoryId, SASessionManager.DEFAULT_SESSION_ID, params);
    }

    /**
     * Validates and dispatches a creation frame. Only the request and response types are accepted
     * here, so a termination type passed in ends in the invalid-command branch.
     */
    protected static SAMessage composeServiceConnectionCreationMessage(long accessoryId, long sessionId, SAProtocolMessageParams params) {
        SAMessage message;
        // The check runs before any length arithmetic, so an overlong id never reaches a composer.
        // The caller gets a dummy message rather than null, the same return as for an unknown
        // type.
        if (params._profileId.length > SAProtocolMessageConstants.SAP_APP_SERVICE_PROFILE_ID_MAX_LENGTH) {
            SALog.e(TAG, "in composeServiceConnectionCreationMessage!!  Application service profile ID cannot be more than 128 characters");
            return SAMessage.createDummyToSend(accessoryId, sessionId);
        } else if (params._messageType == SAProtocolMessageConstants.SAP_MESSAGE_TYPE_SERVICE_CONNECTION_CREATION_REQUEST) {
            message = composeServiceConnectionRequest(accessoryId, sessionId, params);
            return message;
        } else if (params._messageType == SAProtocolMessageConstants.SAP_MESSAGE_TYPE_SERVICE_CONNECTION_CREATION_RESPONSE) {
            message = composeServiceConnectionResponse(accessoryId, sessionId, params);
            return message;
        } else {
            SALog.e(TAG, "in composeServiceConnectionCreationMessage!! Invalid command ID!");
            return SAMessage.createDummyToSend(accessoryId, sessionId);
        }
    }

    /**
     * Mirror of the creation dispatcher, for the termination request and response types.
     */
    protected static SAMessage composeServiceConnectionClosureMessage(long accessoryId, long sessionId, SAProtocolMessageParams params) {
        SAMessage message;
        if (params._profileId.length > SAProtocolMessageConstants.SAP_APP_SERVICE_PROFILE_ID_MAX_LENGTH) {
            SALog.e(TAG, "in composeServiceConnectionClosureMessage!! Application service profile ID cannot be more than 128 characters");
            return SAMessage.createDummyToSend(accessoryId, sessionId);
        } else if (params._messageType == SAProtocolMessageConstants.SAP_MESSAGE_TYPE_SERVICE_CONNECTION_TERMINATION_REQUEST) {
            message = composeServiceTerminationRequest(accessoryId, sessionId, params);
            return message;
        } else if (params._messageType == SAProtocolMessageConstants.SAP_MESSAGE_TYPE_SERVICE_CONNECTION_TERMINATION_RESPONSE) {
            message = composeServiceTerminationResponse(accessoryId, sessionId, params);
            return message;
        } else {
            SALog.e(TAG, "in composeServiceConnectionClosureMessage!! Invalid command ID!");
            return SAMessage.createDummyToSend(accessoryId, sessionId);
        }
    }

    /**
     * Lays out a creation request: the common prefix, a 2-byte session count, then four
     * column-wise blocks of nSessions entries each (session ids, channel ids, three QoS bytes,
     * payload type) rather than one record per session. _sessionIds and _channelInfoRecords must
     * each hold at least _nSessions entries, and _profileId must be non-empty because its first
     * byte selects the id form.
     */
    public static SAMessage composeServiceConnectionRequest(long accessoryId, long sessionId, SAProtocolMessageParams params) {
        // The 7 covers the type, the two ids and the session count. Each session adds 2+2+3+1 = 8
        // bytes. The id adds 17 in '=' form, or else its length plus the ';'. Example: id "abc"
        // and 2 sessions give 16 + 7 + 4 = 27 bytes.
        int messageLength = ((params._nSessions * 8) + 7) + (params._profileId[0] == '=' ? 17 : params._profileId.length + 1);
        // A null result is logged and returned as is, and the dispatching wrappers pass that null
        // on to their callers.
        SAMessage msg = SAMessage.createToSendDataPacket(accessoryId, sessionId, messageLength);
        if (msg == null) {
            SALog.e(TAG, "failed creating SAMessage by Invalid PayloadLength! - 1");
        } else {
            msg.setPayloadData(0, (byte) params._messageType);
            // Ids are written big-endian and cut to their low 16 bits, so an id above 65535 loses
            // its upper bits.
            msg.setPayloadData(1, (byte) ((params._acceptorId >> 8) & 255));
            msg.setPayloadData(2, (byte) (params._acceptorId & 255));
            msg.setPayloadData(3, (byte) ((params._initiatorId >> 8) & 255));
            msg.setPayloadData(4, (byte) (params._initiatorId & 255));
            // the service profile id follows the acceptor and initiator ids
            int offset = 5;
            // A leading '=' marks the fixed form: exactly 17 bytes are copied with no terminator,
            // matching the 17 counted in messageLength.
            if (params._profileId[0] == '=') {
                msg.setPayloadDataRange(params._profileId, 0, offset, 17);
                offset += 17;
            } else {
                for (byte b : params._profileId) {
                    msg.setPayloadData(offset++, b);
                }
                // 59 is the ';' byte that the parsers scan for to find the end of a
                // variable-length id.
                msg.setPayloadData(offset++, (byte) 59);
            }
            // The session count is written as 16-bit big-endian; the matching parser treats a
            // count of zero as malformed.
            msg.setPayloadData(offset++, (byte) ((params._nSessions >> 8) & 255));
            msg.setPayloadData(offset++, (byte) (params._nSessions & 255));
            // Session ids come from Long values narrowed through intValue(), then masked to 16
            // bits.
            for (int j = 0; j < params._nSessions; j++) {
                msg.setPayloadData(offset++, (byte) ((params._sessionIds.get(j).intValue() >> 8) & 255));
                msg.setPayloadData(offset++, (byte) (params._sessionIds.get(j).intValue() & 255));
            }
            // Channel ids come from the records in the same index order as the session ids, so
            // entry j of each block describes the same session.
            for (int j = 0; j < params._nSessions; j++) {
                msg.setPayloadData(offset++, (byte) ((params._channelInfoRecords.get(j)._channelId >> 8) & 255));
                msg.setPayloadData(offset++, (byte) (params._channelInfoRecords.get(j)._channelId & 255));
            }
            // Three QoS bytes per session, in the order type, data rate, class type;
            // parseServiceConnectionRequest reads them back in the same order.
            for (int j = 0; j < params._nSessions; j++) {
                msg.setPayloadData(offset++, (byte) params._channelInfoRecords.get(j)._qosParams._type);
                msg.setPayloadData(offset++, (byte) params._channelInfoRecords.get(j)._qosParams._dataRate);
                msg.setPayloadData(offset++, (byte) params._channelInfoRecords.get(j)._qosParams._classType);
            }
            // The payload-type block is the last one. With the 8-bytes-per-session sizing above,
            // offset ends exactly at messageLength.
            for (int j = 0; j < params._nSessions; j++) {
                msg.setPayloadData(offset++, (byte) params._channelInfoRecords.get(j)._payloadType);
            }
        }
        return msg;
    }

    /**
     * The inverse of composeServiceConnectionRequest. It returns a new params object on success,
     * and null on any failed length check, on zero sessions or on an IndexOutOfBoundsException
     * while reading. Trailing bytes after the last block only produce a warning. Byte 0 is not
     * checked here, because getMessageParams has already dispatched on it.
     */
    public static SAProtocolMessageParams parseServiceConnectionRequest(SAMessage msg) {
        SAProtocolMessageParams params = new SAProtocolMessageParams();
        // The type is set to match this parser rather than read from byte 0.
        params._messageType = SAProtocolMessageConstants.SAP_MESSAGE_TYPE_SERVICE_CONNECTION_CREATION_REQUEST;
        int offset;
        int payloadLength = msg.getPayloadLength();
        try {
            // At least 3 bytes are needed for the type and the acceptor id. Each later field
            // repeats a length check like this before it is read.
            if (3 <= payloadLength) {
                params._acceptorId = (msg.getPayloadData(1) & 255) << 8;
                params._acceptorId |= msg.getPayloadData(2) & 255;
                if (5 <= payloadLength) {
                    params._initiatorId = (msg.getPayloadData(3) & 255) << 8;
                    params._initiatorId |= msg.getPayloadData(4) & 255;
                    offset = 5;
                    // Byte 5 decides the id form, mirroring the composer's test of _profileId[0].
                    if (msg.getPayloadData(offset) != '=') {
                        int length = 0;
                        // Scans at most 64 bytes for ';'. Example: bytes "abc;" from index 5 stop
                        // the scan with length 3 and offset 8 on the ';'.
                        while (length < 64 && msg.getPayloadData(offset) != ';') {
                            length++;
                            offset++;
                        }
                        // Copies the scanned bytes from index 5, the fixed start of the id; the
                        // ';' itself is not included.
                        params._profileId = new byte[length];
                        msg.getPayloadDataRange(5, params._profileId, 0, length);
                        // The terminator is skipped when the scan stopped on ';' or when ';'
                        // follows a 64-byte id. Otherwise the next field starts right after the
                        // 64th byte.
                        if (length < 64 || msg.getPayloadData(offset) == ';') {
                            // skip the ';' terminator
                            offset++;
                        }
                    } else if (22 <= payloadLength) {
                        // The fixed form needs 5 + 17 = 22 bytes. All 17 bytes, '=' included, are
                        // kept as the id, so a composer can write it back unchanged.
                        params._profileId = new byte[17];
                        msg.getPayloadDataRange(offset, params._profileId, 0, 17);
                        offset += 17;
                    } else {
                        SALog.e(TAG, "Error while Parsing Service Connection Request Message!! Service Profile Id");
                        return null;
                    }
                    // Continuing the example, the count at offset 9 needs a payload of at least 11
                    // bytes.
                    if (offset + 2 <= payloadLength) {
                        params._nSessions = (msg.getPayloadData(offset) & 255) << 8;
                        params._nSessions |= msg.getPayloadData(offset + 1) & 255;
                        offset += 2;
                        // Zero sessions makes the frame invalid, and null is returned.
                        if (params._nSessions == 0) {
                            SALog.e(TAG, "Error while Parsing Service Connection Request Message!! NUMBER_OF_SESSIONS_FIELD>> " + params._nSessions);
                            params = null;
                        } else if (params._nSessions * 8 + offset <= payloadLength) {
                            for (int j = 0; j < params._nSessions; j++) {
                                // Each session id is rebuilt as an unsigned 16-bit value.
                                long sessionId = (msg.getPayloadData(offset++) & 255) << 8;
                                sessionId |= msg.getPayloadData(offset++) & 255;
                                params._sessionIds.add(Long.valueOf(sessionId));
                            }
                            // Records are created first because each block below fills one field
                            // across all sessions, matching the column-wise layout the composer
                            // writes.
                            List<ChannelRecord> records = new ArrayList<>();
                            for (int j = 0; j < params._nSessions; j++) {
                                records.add(new ChannelRecord());
                            }
                            for (int j = 0; j < params._nSessions; j++) {
                                ChannelRecord channelRecord = records.get(j);
                                channelRecord._channelId = (msg.getPayloadData(offset++) & 255) << 8;
                                channelRecord._channelId |= msg.getPayloadData(offset++) & 255;
                                records.set(j, channelRecord);
                            }
                            for (int j = 0; j < params._nSessions; j++) {
                                ChannelRecord channelRecord = records.get(j);
                                // QoS bytes are stored as the raw byte read, without the & 255
                                // masking used for the ids.
                                QosParams qosParams = channelRecord._qosParams;
                                qosParams._type = msg.getPayloadData(offset++);
                                qosParams._dataRate = msg.getPayloadData(offset++);
                                qosParams._classType = msg.getPayloadData(offset++);
                                records.set(j, channelRecord);
                            }
                            for (int j = 0; j < params._nSessions; j++) {
                                ChannelRecord channelRecord = records.get(j);
                                channelRecord._payloadType = msg.getPayloadData(offset++);
                                records.set(j, channelRecord);
                            }
                            params._channelInfoRecords = records;
                            // offset now sits just past the payload-type block; extra bytes are
                            // tolerated and logged.
                            if (offset != payloadLength) {
                                SALog.w(TAG, "Trailing bytes found in Service Connection Request Message! Ignoring");
                            }
                        } else {
                            SALog.e(TAG, "Error while Parsing Service Connection Request Message");
                            params = null;
                        }
                    } else {
                        SALog.e(TAG, "Error while Parsing Service Connection Request Message!! NUMBER_OF_SESSIONS_FIELD");
                        params = null;
                    }
                } else {
                    SALog.e(TAG, "Error while Parsing Service Connection Request Message!! Initiator Id");
                    params = null;
                }
            } else {
                SALog.e(TAG, "Error while Parsing Service Connection Request Message!! Acceptor Id");
                params = null;
            }
        } catch (IndexOutOfBoundsException e) {
            SALog.e(TAG, "Error while Parsing Service Connection Request Message");
            e.printStackTrace();
            params = null;
        }
        return params;
    }

    /**
     * Lays out a creation response: the common prefix, a status byte, a 2-byte session count and
     * nSessions 2-byte session ids, with no channel or QoS data. _sessionIds must hold at least
     * _nSessions entries, and _profileId must be non-empty.
     */
    public static SAMessage composeServiceConnectionResponse(long accessoryId, long sessionId, SAProtocolMessageParams params) {
        // The 8 covers the type, the two ids, the status and the count, and each session id adds
        // 2. Example: a 17-byte '=' id and 1 session give 2 + 8 + 17 = 27 bytes.
        int messageLength = ((params._nSessions * 2) + 8) + (params._profileId[0] == '=' ? 17 : params._profileId.length + 1);
        SAMessage msg = SAMessage.createToSendDataPacket(accessoryId, sessionId, messageLength);
        if (msg == null) {
            SALog.e(TAG, "failed creating SAMessage by Invalid PayloadLength! - 1");
        } else {
            // The type byte is written from _messageType as given; only
            // composeServiceConnectionCreationMessage checks that it matches this layout.
            msg.setPayloadData(0, (byte) params._messageType);
            msg.setPayloadData(1, (byte) ((params._acceptorId >> 8) & 255));
            msg.setPayloadData(2, (byte) (params._acceptorId & 255));
            msg.setPayloadData(3, (byte) ((params._initiatorId >> 8) & 255));
            msg.setPayloadData(4, (byte) (params._initiatorId & 255));
            int offset = 5;
            if (params._profileId[0] == '=') {
                msg.setPayloadDataRange(params._profileId, 0, offset, 17);
                offset += 17;
            } else {
                for (byte b : params._profileId) {
                    msg.setPayloadData(offset++, b);
                }
                msg.setPayloadData(offset++, (byte) 59);
            }
            // The status byte sits between the id and the session count, where
            // parseServiceConnectionResponse expects it.
            msg.setPayloadData(offset++, params._statusCode);
            msg.setPayloadData(offset++, (byte) ((params._nSessions >> 8) & 255));
            msg.setPayloadData(offset++, (byte) (params._nSessions & 255));
            for (int j = 0; j < params._nSessions; j++) {
                msg.setPayloadData(offset++, (byte) ((params._sessionIds.get(j).intValue() >> 8) & 255));
                msg.setPayloadData(offset++, (byte) (params._sessionIds.get(j).intValue() & 255));
            }
        }
        return msg;
    }

    /**
     * The inverse of composeServiceConnectionResponse. It returns null on any missing field, on an
     * accepting status with no sessions, or on an IndexOutOfBoundsException while reading. Unlike
     * the request parser, it lets a count of zero through when the status byte is non-zero.
     */
    public static SAProtocolMessageParams parseServiceConnectionResponse(SAMessage msg) {
        SAProtocolMessageParams params = new SAProtocolMessageParams();
        params._messageType = SAProtocolMessageConstants.SAP_MESSAGE_TYPE_SERVICE_CONNECTION_CREATION_RESPONSE;
        int offset;
        int payloadLength = msg.getPayloadLength();
        try {
            // Uses the same cascade of length checks as the request parser, but each failure
            // returns null at once.
            if (3 <= payloadLength) {
                params._acceptorId = (msg.getPayloadData(1) & 255) << 8;
                params._acceptorId |= msg.getPayloadData(2) & 255;
                if (5 <= payloadLength) {
                    params._initiatorId = (msg.getPayloadData(3) & 255) << 8;
                    params._initiatorId |= msg.getPayloadData(4) & 255;
                    offset = 5;
                    if (msg.getPayloadData(offset) != '=') {
                        int length = 0;
                        while (length < 64 && msg.getPayloadData(offset) != ';') {
                            length++;
                            offset++;
                        }
                        params._profileId = new byte[length];
                        msg.getPayloadDataRange(5, params._profileId, 0, length);
                        if (length < 64 || msg.getPayloadData(offset) == ';') {
                            // skip the ';' terminator
                            offset++;
                        }
                    } else if (22 <= payloadLength) {
                        params._profileId = new byte[17];
                        msg.getPayloadDataRange(offset, params._profileId, 0, 17);
                        offset += 17;
                    } else {
                        SALog.e(TAG, "Error while Parsing Service Connection Response Message (ServiceProfileId!)");
                        return null;
                    }
                    // The status needs one byte beyond the id.
                    if (offset + 1 <= payloadLength) {
                        params._statusCode = msg.getPayloadData(offset++);
                        if (offset + 2 <= payloadLength) {
                            params._nSessions = (msg.getPayloadData(offset) & 255) << 8;
                            params._nSessions |= msg.getPayloadData(offset + 1) & 255;
                            offset += 2;
                            // An acceptance with zero sessions is rejected; a refusal carries none.
                            if (params._nSessions == 0 && params._statusCode == 0) {
                                SALog.e(TAG, "Error while Parsing Service Connection Response Message (No Sessions!)");
                                return null;
                            }
                            SALog.d(TAG, "No of sessions while parsing are: " + params._nSessions);
                            // Session ids need 2 bytes each. Example: id "abc" puts the status at
                            // 9 and the count at 10 and 11, so 3 sessions need a payload of at
                            // least 12 + 6 = 18 bytes.
                            if (params._nSessions * 2 + offset <= payloadLength) {
                                for (int j = 0; j < params._nSessions; j++) {
                                    long sessionId = (msg.getPayloadData(offset++) & 255) << 8;
                                    sessionId |= msg.getPayloadData(offset++) & 255;
                                    params._sessionIds.add(Long.valueOf(sessionId));
                                }
                                // Extra bytes only produce a warning; the parsed params are still
                                // returned.
                                if (offset != payloadLength) {
                                    SALog.w(TAG, "Trailing bytes found in Service Connection Response Message! Ignoring");
                                }
                                return params;
                            }
                            SALog.e(TAG, "Error while Parsing Service Connection Response Message (SessionId!)");
                            return null;
                        }
                        SALog.e(TAG, "Error while Parsing Service Connection Response Message (Sessions!)");
                        return null;
                    }
                    SALog.e(TAG, "Error while Parsing Service Connection Response Message (StatusCode!)");
                    return null;
                }
                SALog.e(TAG, "Error while Parsing Service Connection Response Message (InitiatorId!)");
                return null;
            }
            SALog.e(TAG, "Error while Parsing Service Connection Response Message (AcceptorId!)");
            return null;
        } catch (IndexOutOfBoundsException e) {
            SALog.e(TAG, "Error while Parsing Service Connection Response Message");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Lays out a termination request: only the common prefix and the profile id, with no status or
     * sessions. _profileId must be non-empty.
     */
    public static SAMessage composeServiceTerminationRequest(long accessoryId, long sessionId, SAProtocolMessageParams params) {
        // That is 5 header bytes plus the id. Example: id "abc" gives 4 + 5 = 9 bytes, with the
        // ';' at index 8.
        int messageLength = (params._profileId[0] == '=' ? 17 : params._profileId.length + 1) + 5;
        SAMessage msg = SAMessage.createToSendDataPacket(accessoryId, sessionId, messageLength);
        if (msg == null) {
            SALog.e(TAG, "failed creating SAMessage by Invalid PayloadLength! - 1");
        } else {
            msg.setPayloadData(0, (byte) params._messageType);
            msg.setPayloadData(1, (byte) ((params._acceptorId >> 8) & 255));
            msg.setPayloadData(2, (byte) (params._acceptorId & 255));
            msg.setPayloadData(3, (byte) ((params._initiatorId >> 8) & 255));
            msg.setPayloadData(4, (byte) (params._initiatorId & 255));
            int offset = 5;
            // The 17-byte form fills the packet to its end, so offset is not advanced.
            if (params._profileId[0] == '=') {
                msg.setPayloadDataRange(params._profileId, 0, offset, 17);
            } else {
                for (byte b : params._profileId) {
                    msg.setPayloadData(offset++, b);
                }
                // The ';' is the last byte, so offset is not incremented afterwards.
                msg.setPayloadData(offset, (byte) 59);
            }
        }
        return msg;
    }

    /**
     * The inverse of composeServiceTerminationRequest. It succeeds once the acceptor id, the
     * initiator id and the profile id are read, and returns null on a short frame or an
     * IndexOutOfBoundsException.
     */
    public static SAProtocolMessageParams parseServiceTerminationRequest(SAMessage msg) {
        SAProtocolMessageParams params = new SAProtocolMessageParams();
        params._messageType = SAProtocolMessageConstants.SAP_MESSAGE_TYPE_SERVICE_CONNECTION_TERMINATION_REQUEST;
        int offset;
        int payloadLength = msg.getPayloadLength();
        try {
            if (3 <= payloadLength) {
                params._acceptorId = (msg.getPayloadData(1) & 255) << 8;
                params._acceptorId |= msg.getPayloadData(2) & 255;
                if (5 <= payloadLength) {
                    params._initiatorId = (msg.getPayloadData(3) & 255) << 8;
                    params._initiatorId |= msg.getPayloadData(4) & 255;
                    offset = 5;
                    if (msg.getPayloadData(offset) != '=') {
                        int length = 0;
                        while (length < 64 && msg.getPayloadData(offset) != ';') {
                            length++;
                            offset++;
                        }
                        params._profileId = new byte[length];
                        msg.getPayloadDataRange(5, params._profileId, 0, length);
                        // With the offset < payloadLength test, a 64-byte id that fills the rest
                        // of the payload is accepted without reading the byte after it.
                        if (length < 64 || (offset < payloadLength && msg.getPayloadData(offset) == ';')) {
                            // skip the ';' terminator
                            offset++;
                        }
                    } else if (22 <= payloadLength) {
                        params._profileId = new byte[17];
                        msg.getPayloadDataRange(offset, params._profileId, 0, 17);
                        offset += 17;
                    } else {
                        SALog.e(TAG, "Error while Parsing Service Termination Request Message!! Service Profile ID");
                        return null;
                    }
                    // Nothing follows the id in this frame type, so any remaining bytes are only
                    // warned about.
                    if (offset != payloadLength) {
                        SALog.w(TAG, "Trailing bytes found in Service Termination Request Message! Ignoring");
                    }
                } else {
                    SALog.e(TAG, "Error while Parsing Service Termination Request Message!! Initiator ID");
                    params = null;
                }
            } else {
                SALog.e(TAG, "Error while Parsing Service Termination Request Message!! Acceptor ID");
                params = null;
            }
            return params;
        } catch (IndexOutOfBoundsException e) {
            SALog.e(TAG, "Error while Parsing Service Termination Request Message");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Lays out a termination response: the common prefix, the id, then one status byte. _profileId
     * must be non-empty.
     */
    public static SAMessage composeServiceTerminationResponse(long accessoryId, long sessionId, SAProtocolMessageParams params) {
        // The 6 is the 5 header bytes plus the status. Example: id "abc" gives 4 + 6 = 10 bytes,
        // with the status at index 9.
        int messageLength = (params._profileId[0] == '=' ? 17 : params._profileId.length + 1) + 6;
        SAMessage msg = SAMessage.createToSendDataPacket(accessoryId, sessionId, messageLength);
        if (msg == null) {
            SALog.e(TAG, "failed creating SAMessage by Invalid PayloadLength! - 1");
        } else {
            msg.setPayloadData(0, (byte) params._messageType);
            msg.setPayloadData(1, (byte) ((params._acceptorId >> 8) & 255));
            msg.setPayloadData(2, (byte) (params._acceptorId & 255));
            msg.setPayloadData(3, (byte) ((params._initiatorId >> 8) & 255));
            msg.setPayloadData(4, (byte) (params._initiatorId & 255));
            int offset = 5;
            if (params._profileId[0] == '=') {
                msg.setPayloadDataRange(params._profileId, 0, offset, 17);
                offset += 17;
            } else {
                for (byte b : params._profileId) {
                    msg.setPayloadData(offset++, b);
                }
                msg.setPayloadData(offset++, (byte) 59);
            }
            // The status is the last byte, so it is written without advancing offset.
            msg.setPayloadData(offset, params._statusCode);
        }
        return msg;
    }

    /**
     * The inverse of composeServiceTerminationResponse. It requires a status byte after the id,
     * and returns null without one or on an IndexOutOfBoundsException.
     */
    public static SAProtocolMessageParams parseServiceTerminationResponse(SAMessage msg) {
        SAProtocolMessageParams params = new SAProtocolMessageParams();
        params._messageType = SAProtocolMessageConstants.SAP_MESSAGE_TYPE_SERVICE_CONNECTION_TERMINATION_RESPONSE;
        int offset;
        int payloadLength = msg.getPayloadLength();
        try {
            if (3 <= payloadLength) {
                params._acceptorId = (msg.getPayloadData(1) & 255) << 8;
                params._acceptorId |= msg.getPayloadData(2) & 255;
                if (5 <= payloadLength) {
                    params._initiatorId = (msg.getPayloadData(3) & 255) << 8;
                    params._initiatorId |= msg.getPayloadData(4) & 255;
                    offset = 5;
                    if (msg.getPayloadData(offset) != '=') {
                        int length = 0;
                        while (length < 64 && msg.getPayloadData(offset) != ';') {
                            length++;
                            offset++;
                        }
                        params._profileId = new byte[length];
                        msg.getPayloadDataRange(5, params._profileId, 0, length);
                        if (length < 64 || msg.getPayloadData(offset) == ';') {
                            // skip the ';' terminator
                            offset++;
                        }
                    } else if (22 <= payloadLength) {
                        params._profileId = new byte[17];
                        msg.getPayloadDataRange(offset, params._profileId, 0, 17);
                        offset += 17;
                    } else {
                        SALog.e(TAG, "Error while Parsing Service Termination Response Message!! Service Profile ID");
                        return null;
                    }
                    // The status needs one byte beyond the id; for id "abc", the payload must hold
                    // at least 10 bytes.
                    if (offset + 1 <= payloadLength) {
                        params._statusCode = msg.getPayloadData(offset++);
                        if (offset != payloadLength) {
                            SALog.w(TAG, "Trailing bytes found in Service Termination Response Message! Ignoring");
                        }
                    } else {
                        SALog.e(TAG, "Error while Parsing Service Termination Response Message!! Status Code");
                        params = null;
                    }
                } else {
                    SALog.e(TAG, "Error while Parsing Service Termination Response Message!! Initiator Id");
                    params = null;
                }
            } else {
                SALog.e(TAG, "Error while Parsing Service Termination Response Message!! Acceptor Id");
                params = null;
            }
        } catch (IndexOutOfBoundsException e) {
            SALog.e(TAG, "Error while Parsing Service Termination Response Message");
            e.printStackTrace();
            params = null;
        }
        return params;
    }
    /**
     * Reads a frame of the default session by its type byte (1 request, 2 response, 3 close, 4 close
     * response); null for another type or a malformed frame.
     */
    public static SAProtocolMessageParams getMessageParams(SAMessage msg) {
        // These guards run before byte 0 is read, so a null message, a null payload or an empty
        // payload gives null without logging.
        if (msg == null || msg.getPayload() == null || msg.getPayloadLength() <= 0) {
            return null;
        }
        // Byte 0 holds the frame type, which every composer writes at payload index 0.
        switch (msg.getPayloadData(0)) {
            case SAProtocolMessageConstants.SAP_MESSAGE_TYPE_SERVICE_CONNECTION_CREATION_REQUEST:
                return parseServiceConnectionRequest(msg);
            case SAProtocolMessageConstants.SAP_MESSAGE_TYPE_SERVICE_CONNECTION_CREATION_RESPONSE:
                return parseServiceConnectionResponse(msg);
            case SAProtocolMessageConstants.SAP_MESSAGE_TYPE_SERVICE_CONNECTION_TERMINATION_REQUEST:
                return parseServiceTerminationRequest(msg);
            case SAProtocolMessageConstants.SAP_MESSAGE_TYPE_SERVICE_CONNECTION_TERMINATION_RESPONSE:
                return parseServiceTerminationResponse(msg);
            default:
                // Unrecognized types are logged as a warning rather than an error, and give null.
                SALog.w(TAG, "Unknown service connection message type: " + msg.getPayloadData(0));
                return null;
        }
    }
}
