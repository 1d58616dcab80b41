/*
 * Encodes and decodes the frames of an accessory link protocol. Each frame has a two-byte header
 * carrying the version, a frame type and a 10-bit session id, and its payload is a service
 * connection setup or teardown message or a capability discovery message. To send, a params object
 * goes through a compose* method to bytes, an obtain* method wraps those bytes in an SAMessage,
 * and composeProtocolFrame puts the header in front. On receipt, parseProtocolFrame yields an
 * SAMessage, then getMessageParams or getCapabilityParams dispatch on the first payload byte to a
 * parse* method that reads the layout its compose* counterpart writes. The methods are static and
 * keep no state between calls.
 */
package com.samsung.accessory.utils;

import android.util.Log;

import com.samsung.accessory.protocol.SACapabilityDiscoveryMessageParams;
import com.samsung.accessory.protocol.SACapabilityDiscoveryMessageParams.ServiceRecord;
import com.samsung.accessory.protocol.SAProtocolMessageParams;
import com.samsung.accessory.protocol.SAProtocolMessageParams.ChannelRecord;
import com.samsung.accessory.session.SAMessage;
import com.samsung.accessory.utils.logging.SALogger;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class SAFrameUtils {
	private static final String TAG = "SAFrameUtils";

	/**
	 * A profile id whose first byte is this marker travels as exactly 17 bytes, the marker plus 16
	 * fixed bytes, with no end marker.
	 */
	public static final char SAP_FIXED_LENGTH_FIELD_START_MARKER = '=';
	public static final char SAP_STRING_FIELD_START_MARKER = '/';
	/**
	 * Ends variable-length profile ids and friendly names; the parsers stop at the first
	 * occurrence, so a field holding this byte is cut short on receipt.
	 */
	public static final char SAP_STRING_FIELD_END_MARKER = ';';
	public static final int SAP_FIXED_LENGTH_BYTES = 16;

	/**
	 * Result of parseProtocolFrame: the decoded header fields plus the payload wrapped in an
	 * SAMessage keyed by the same session id.
	 */
	public static final class ProtocolParams {
		public byte _protocolVersion;
		public byte _frameType;
		/**
		 * parseProtocolFrame sets this to 0 and does not read the fragmentation bits of the
		 * header.
		 */
		public byte _fragmentation;
		/**
		 * Ten bits wide on the wire, so 0..1023.
		 */
		public long _sessionId;
		public SAMessage _message;
		/** Sequence number of a lite data frame (0..15). */
		public long _seqNum;
		/** Status of a lite ACK, or initiator and reason of a lite ABORT. */
		public ControlLiteInfo _controlLiteInfo;
	};

	/**
	 * One entry of a classic control frame: its type (0 immediate ACK, 1 block ACK, 2 NAK) and
	 * the sequence numbers it names, two per hole.
	 */
	public static final class ControlInfo {
		public byte _controlType;
		public List<Long> _seqNums = new ArrayList<Long>();
	}

	/**
	 * Control fields of a lite frame: an ACK carries a status, an ABORT its initiator (0 sender,
	 * 1 receiver) and reason (0 max retry).
	 */
	public static final class ControlLiteInfo {
		/**
		 * Only the fields set by the chosen constructor carry meaning; the others hold 0.
		 */
		private final int mStatus;
		private final int mInitiator;
		private final int mReason;

		/**
		 * For a lite ACK; initiator and reason stay 0.
		 */
		public ControlLiteInfo(int status) {
			mStatus = status;
			mInitiator = 0;
			mReason = 0;
		}

		/**
		 * For a lite ABORT; status stays 0.
		 */
		public ControlLiteInfo(int initiator, int reason) {
			mStatus = 0;
			mInitiator = initiator;
			mReason = reason;
		}

		public int getStatus() {
			return mStatus;
		}

		public int getInitiator() {
			return mInitiator;
		}

		public int getReason() {
			return mReason;
		}
	}

	/**
	 * Writes the 2-byte MEX lite header in front of the payload: byte 0 frame type (bits 7-6) and
	 * message type (bits 5-3), byte 1 transaction id (bits 7-5). Returns false without a payload.
	 */
	public static boolean composeMexLiteHeader(SAMessage m) {
		if (m == null || m.getPayload() == null) {
			return false;
		}
		// Moves the payload start back two bytes, so indices 0 and 1 address the space in front of
		// the existing body.
		m.decrementOffset(2);
		// Example: frame type 1 and message type 3 give (1<<6)|(3<<3) = 0x40|0x18 = 0x58; the
		// masks drop any higher bits.
		m.setPayloadData(0, (byte) (((m.getFrameType() << 6) & 0xC0) | ((m.getMessageType() << 3) & 0x38)));
		// Only three bits survive, so transaction id 5 becomes 0xA0 and 9 wraps to 0x20.
		m.setPayloadData(1, (byte) ((m.getTransactionId() << 5) & 0xE0));
		return true;
	}

	/**
	 * Reads the MEX lite header into the message's frame type and message type and skips it.
	 * Returns false when the payload is shorter than the header.
	 */
	public static boolean parseMexLiteHeader(SAMessage m) {
		if (m == null || m.getPayload() == null || m.getPayloadLength() < 2) {
			return false;
		}
		// Example: a first byte of 0x58 yields frame type 1 and message type 3; the transaction id
		// in byte 1 is not read back here.
		m.setFrameType((m.getPayloadData(0) & 0xC0) >> 6);
		m.setMessageType((m.getPayloadData(0) & 0x38) >> 3);
		// Skips both header bytes so later payload reads start at the body.
		m.incrementOffset(2);
		return true;
	}

	/**
	 * Splits a raw frame: byte 0 holds version (bits 7-5), frame type (bit 4) and session id bits
	 * 9-6 (bits 3-0); byte 1 holds session id bits 5-0 (bits 7-2). Returns null for any version
	 * other than 0.
	 */
	public static ProtocolParams parseProtocolFrame(byte[] protocolFrame) {
		assert (protocolFrame != null);

		ProtocolParams params = null;
		byte protocolVersion, frameType, fragmentation;
		long sessionId;
		int payloadLength;
		byte payload[];

		protocolVersion = (byte)((protocolFrame[0] & 0xE0) >> 5);
		if (protocolVersion != 0) {
			Log.e(TAG, "Unsupported protocol version (" + Byte.toString(protocolVersion) + "). I cannot understand this! Returning ...");
			return params;
		}

		frameType = (byte)((protocolFrame[0] & (byte)0x10) >> 4);
		// Example: header bytes 0x1A, 0xB4 give version 0, frame type 1, high part 0xA = 10
		// shifted to 640, low part 0xB4>>2 = 45, so session id 685.
		sessionId = (long)(protocolFrame[0] & 0x0F);
		sessionId <<= 6;
		sessionId |= (long)((protocolFrame[1] & 0xFC) >> 2);
		fragmentation = 0;

		// Everything after the two header bytes is payload, so a frame of exactly two bytes yields
		// an empty payload.
		payloadLength = getPayloadLength(protocolFrame);

		payload = new byte[payloadLength];
		// Copies into a fresh array so the message does not share storage with the raw frame.
		System.arraycopy(protocolFrame, 2, payload, 0, payloadLength);

		SAMessage message = new SAMessage(sessionId);
		message.setPayload(payload);

		params = new ProtocolParams();
		params._protocolVersion = protocolVersion;
		params._frameType = frameType;
		params._sessionId = sessionId;
		params._fragmentation = fragmentation;
		params._message = message;

		return params;
	}

	/**
	 * Builds a wire frame from a message: header from formProtocolHeader followed by the payload
	 * bytes. Returns null when the message has no payload, an empty payload or session id -1.
	 */
	public static byte[] composeProtocolFrame(SAMessage m, boolean isControlFrame) {
		assert (m != null);

		byte[] rawProtocolFrame = null;
		byte protocolVersion, frameType, fragmentation;
		byte[] payload;

		payload = payloadOf(m);
		if (payload == null) {
			SALogger.print(TAG, 2, SALogger.LogType.ERROR, "payload = null");
			return rawProtocolFrame;
		}
		else {
			protocolVersion = 0;
			// Control frames set header bit 4, data frames leave it clear.
			frameType = isControlFrame? (byte)1:0;
			fragmentation = 0;

			// formProtocolHeader allocates the whole frame with the header already in bytes 0 and
			// 1, so only the payload copy remains.
			rawProtocolFrame = formProtocolHeader(protocolVersion, frameType, fragmentation, m.getSessionId(), payload.length);
			if (rawProtocolFrame == null) {
				SALogger.print(TAG, 2, SALogger.LogType.ERROR, "rawProtocolFrame = null");
				return null;
			}

			System.arraycopy(payload, 0, rawProtocolFrame, 2, payload.length);
			return rawProtocolFrame;
		}
	}

	/**
	 * The payload comes from composeServiceConnectionCreationMessage, which picks the request or
	 * response layout from _messageType.
	 */
	public static SAMessage obtainServiceConnectionMessage(SAProtocolMessageParams protocolMessageParams) {
		assert (protocolMessageParams != null);

		byte[] payload = null;

		payload = composeServiceConnectionCreationMessage(protocolMessageParams);

		// 1023 sets all ten bits of the header's session field; closing messages use the same id.
		SAMessage m = new SAMessage(1023);
		m.setPayload(payload);

		return m;
	}

	public static SAMessage obtainCloseServiceConnectionMessage(SAProtocolMessageParams protocolMessageParams) {
		assert (protocolMessageParams != null);

		byte[] payload;

		payload = composeServiceConnectionClosureMessage(protocolMessageParams);

		SAMessage m = new SAMessage(1023);
		m.setPayload(payload);

		return m;
	}

	/**
	 * Unlike connection messages, discovery queries travel on the session id the caller passes.
	 */
	public static SAMessage obtainCapabilityDiscoveryQueryMessage(SACapabilityDiscoveryMessageParams capabilityParams, long sessionId) {
		assert (capabilityParams != null);

		byte[] payload;

		payload = composeCapabilityDiscoveryQueryMessage(capabilityParams);

		SAMessage m = new SAMessage(sessionId);
		m.setPayload(payload);

		return m;
	}

	public static SAMessage obtainCapabilityDiscoveryResponseMessage(SACapabilityDiscoveryMessageParams capabilityParams, long sessionId) {
		assert (capabilityParams != null);

		byte[] payload;

		payload = composeCapabilityDiscoveryResponseMessage(capabilityParams);

		SAMessage m = new SAMessage(sessionId);
		m.setPayload(payload);

		return m;
	}

	/**
	 * Dispatches on the first payload byte: 1 connection request, 2 connection response, 3
	 * termination request, 4 termination response. Any other value, or a missing or empty payload,
	 * gives null.
	 */
	public static SAProtocolMessageParams getMessageParams(SAMessage m) {
		byte[] payload = null;
		SAProtocolMessageParams params = null;
		byte messageType;

		payload = payloadOf(m);
		if ((payload == null) || (payload.length == 0))
			return null;

		messageType = payload[0];

		if (1 == messageType) {
			params = parseServiceConnectionRequest(payload);
		} else if (2 == messageType) {
			params = parseServiceConnectionResponse(payload);
		} else if (3 == messageType) {
			params = parseServiceTerminationRequest(payload);
		} else if (4 == messageType) {
			params = parseServiceTerminationResponse(payload);
		}

		return params;
	}

	/**
	 * Type 5 is parsed as a discovery query and 6 as a discovery response; any other type is
	 * logged and gives null, as does a missing or empty payload.
	 */
	public static SACapabilityDiscoveryMessageParams getCapabilityParams(SAMessage m) {
		SACapabilityDiscoveryMessageParams params = null;
		byte[] payload = null;
		byte messageType;

		payload = payloadOf(m);
		if (payload == null || payload.length == 0)
			return null;

		messageType = payload[0];

		if (messageType == 5) {
			params = parseCapabilityDiscoveryQueryMessage(payload);
		} else if (messageType == 6) {
			params = parseCapabilityDiscoveryResponseMessage(payload);
		} else {
			SALogger.print(TAG, 1, SALogger.LogType.WARN, "Invalid message received by Capability Manager");
		}
		return params;
	}

	/**
	 * Reads the first payload byte without checks, so callers must pass a message with a non-empty
	 * payload.
	 */
	public static int getCapabilityMessageType(SAMessage m) {
		byte[] payload = payloadOf(m);

		return payload[0];
	}

	/**
	 * Profile ids longer than 64 bytes, or a _messageType other than 1 or 2, yield a one-byte zero
	 * payload rather than an exception.
	 */
	protected static byte[] composeServiceConnectionCreationMessage(SAProtocolMessageParams params) {
		byte[] payload = null;

		if (params._profileId.length > 64) {
			SALogger.print(TAG, 0, SALogger.LogType.ERROR, "Application service profile ID cannot be more than 128 characters");
			payload = new byte[1];
			return payload;
		}

		if (params._messageType == 1)
			payload = composeServiceConnectionRequest(params);
		else if (params._messageType == 2)
			payload = composeServiceConnectionResponse(params);
		else {
			SALogger.print(TAG, 0, SALogger.LogType.ERROR, "Invalid command ID!");
			payload = new byte[1];
		}

		return payload;
	}

	/**
	 * Same guards as connection creation, but accepts _messageType 3 or 4.
	 */
	protected static byte[] composeServiceConnectionClosureMessage(SAProtocolMessageParams params) {
		byte[] payload = null;

		if (params._profileId.length > 64) {
			SALogger.print(TAG, 0, SALogger.LogType.ERROR, "Application service profile ID cannot be more than 128 characters");
			payload = new byte[1];
			return payload;
		}

		if (params._messageType == 3)
			payload = composeServiceTerminationRequest(params);
		else if (params._messageType == 4)
			payload = composeServiceTerminationResponse(params);
		else {
			SALogger.print(TAG, 0, SALogger.LogType.ERROR, "Invalid command ID!");
			payload = new byte[1];
		}

		return payload;
	}

	/**
	 * Layout: type (1), acceptor id (2), initiator id (2), profile id (17 fixed or length+1),
	 * session count (2), then per kind for all sessions: ids (2), channel ids (2), QoS triples
	 * (3), payload types (1). The 7 covers type, both ids and the count, 8 is per session; profile
	 * "abc" with 2 sessions gives 7+16+4 = 27 bytes.
	 */
	public static byte[] composeServiceConnectionRequest(SAProtocolMessageParams params) {
		// Message cannot be more than 64 (+1, this is to accomodate a field demarcator) bytes for Service Profile ID field
		byte[] payload = new byte[7 + params._nSessions*8 + (params._profileId[0] == SAP_FIXED_LENGTH_FIELD_START_MARKER? SAP_FIXED_LENGTH_BYTES + 1: params._profileId.length + 1)];
		int index = 0;

		payload[index++] = params._messageType;
		payload[index++] = (byte)((params._acceptorId >> 8) & 0xFF);
		payload[index++] = (byte)((params._acceptorId >> 0) & 0xFF);
		payload[index++] = (byte)((params._initiatorId >> 8) & 0xFF);
		payload[index++] = (byte)((params._initiatorId >> 0) & 0xFF);
		// Requires a non-empty profile id; a fixed-form id must hold at least 17 bytes.
		// _sessionIds and _channelInfoRecords need at least _nSessions entries.
		if (params._profileId[0] == SAP_FIXED_LENGTH_FIELD_START_MARKER) {
			// start marker followed by the fixed length bytes
			System.arraycopy(params._profileId, 0, payload, index, SAP_FIXED_LENGTH_BYTES + 1);
			index += SAP_FIXED_LENGTH_BYTES + 1;
		}
		else {
			for (int i = 0; i < params._profileId.length; i++)
				payload[index++] = params._profileId[i];
			payload[index++] = SAP_STRING_FIELD_END_MARKER;				// demarcate field
		}
		payload[index++] = (byte)((params._nSessions >> 8) & 0xFF);
		payload[index++] = (byte)((params._nSessions >> 0) & 0xFF);
		// Fields are grouped by kind across sessions, not by session, so the parser must read all
		// ids, then all channel ids, then all QoS triples, then all payload types.
		for (int i = 0; i < params._nSessions; i++) {
			payload[index++] = (byte)((params._sessionIds.get(i) >> 8) & 0xFF);
			payload[index++] = (byte)((params._sessionIds.get(i) >> 0) & 0xFF);
		}
		for (int i = 0; i < params._nSessions; i++) {
			payload[index++] = (byte)((params._channelInfoRecords.get(i)._channelId >> 8) & 0xFF);
			payload[index++] = (byte)((params._channelInfoRecords.get(i)._channelId >> 0) & 0xFF);
		}
		for (int i = 0; i < params._nSessions; i++) {
			payload[index++] = params._channelInfoRecords.get(i)._qosParams._type;
			payload[index++] = params._channelInfoRecords.get(i)._qosParams._dataRate;
			payload[index++] = params._channelInfoRecords.get(i)._qosParams._classType;
		}
		for (int i = 0; i < params._nSessions; i++)
			payload[index++] = params._channelInfoRecords.get(i)._payloadType;

		return payload;
	}

	/**
	 * Reads the layout composeServiceConnectionRequest writes; returns null when a string profile
	 * id runs past the end of the payload without an end marker.
	 */
	public static SAProtocolMessageParams parseServiceConnectionRequest(byte[] payload) {
		SAProtocolMessageParams params;
		int index = 0;
		int i;

		params = new SAProtocolMessageParams();
		params._messageType = 1;
		// Skips the message-type byte, which the caller already used to pick this parser.
		index++;

		// Both ids are big-endian: bytes 0x01, 0x2C give 300.
		params._acceptorId = (payload[index]&0xFF)<<8 | (payload[index+1]&0xFF);
		index += 2;
		params._initiatorId = (payload[index]&0xFF)<<8 | (payload[index+1]&0xFF);
		index += 2;
		if (payload[index] == SAP_FIXED_LENGTH_FIELD_START_MARKER) {
			params._profileId = new byte[SAP_FIXED_LENGTH_BYTES + 1];
			System.arraycopy(payload, index, params._profileId, 0, SAP_FIXED_LENGTH_BYTES + 1);
			index += SAP_FIXED_LENGTH_BYTES + 1;
		}
		else {
			int numProfileIDBytes = 0;
			// the counter is not advanced, so the scan only stops at the end marker
			for (i = 0; i < 64; ) {
				// Stops before reading past the payload when no end marker is present.
				if (index >= payload.length) {
					SALogger.print(TAG, 0, SALogger.LogType.ERROR, "Truncated service connection request");
					return null;
				}
				if (payload[index++] == SAP_STRING_FIELD_END_MARKER)
					break;

				numProfileIDBytes++;
			}

			params._profileId = new byte[numProfileIDBytes];
			// Offset 5 is where the profile id starts, right after the type byte and both ids.
			System.arraycopy(payload, 5, params._profileId, 0, numProfileIDBytes);

			String pID = null;
			try {
				pID = new String(params._profileId, "UTF-8");
			} catch (UnsupportedEncodingException uee) {
				SALogger.print(TAG, 0, SALogger.LogType.WARN, uee.getMessage());
			}
			SALogger.print(TAG, 2, SALogger.LogType.VERBOSE, "Application service profile ID: " + pID);
		}

		// The session count and each following field are read from wherever the profile id ended.
		params._nSessions = (payload[index]&0xFF)<<8 | (payload[index+1]&0xFF);
		index += 2;
		for (i = 0; i < params._nSessions; i++) {
			int sessionId = 0;
			sessionId = (payload[index]&0xFF)<<8 |(payload[index+1]&0xFF);
			index += 2;
			params._sessionIds.add((long) sessionId);
		}

		// Records are created up front so the three passes below can fill channel ids, QoS triples
		// and payload types in the grouped order the composer writes them.
		List<ChannelRecord> channelInfoRecords = new ArrayList<ChannelRecord>();
		for (i = 0; i < params._nSessions; i++)
			channelInfoRecords.add(new ChannelRecord());

		for (i = 0; i < params._nSessions; i++) {
			ChannelRecord record = channelInfoRecords.get(i);
			record._channelId = (payload[index]&0xFF)<<8 | (payload[index+1]&0xFF);
			index += 2;

			channelInfoRecords.set(i, record);
		}

		for (i = 0; i < params._nSessions; i++) {
			ChannelRecord record = channelInfoRecords.get(i);
			record._qosParams._type = payload[index++];
			record._qosParams._dataRate = payload[index++];
			record._qosParams._classType = payload[index++];

			channelInfoRecords.set(i, record);
		}

		for (i = 0; i < params._nSessions; i++) {
			ChannelRecord record = channelInfoRecords.get(i);
			record._payloadType = payload[index++];

			channelInfoRecords.set(i, record);
		}
		params._channelInfoRecords = channelInfoRecords;

		return params;
	}

	/**
	 * Layout: type (1), acceptor id (2), initiator id (2), profile id, status (1), session count
	 * (2), session ids (2 each); no channel records. A fixed profile id with 3 sessions gives
	 * 1+2+2+17+1+2+6 = 31 bytes.
	 */
	public static byte[] composeServiceConnectionResponse(SAProtocolMessageParams params) {
		// Message cannot be more than 64 (+1, this is to accomodate a field demarcator) bytes for Service Profile ID field
		//						  1           2           2             p                     (+1)                  1        2             2*n
		byte[] payload = new byte[1 + 2 + 2 + (params._profileId[0] == SAP_FIXED_LENGTH_FIELD_START_MARKER? SAP_FIXED_LENGTH_BYTES + 1: ((params._profileId.length) + 1)) + 1 + 2 + (2*params._nSessions)];
		int index = 0;

		payload[index++] = params._messageType;
		payload[index++] = (byte)((params._acceptorId >> 8) & 0xFF);
		payload[index++] = (byte)((params._acceptorId >> 0) & 0xFF);
		payload[index++] = (byte)((params._initiatorId >> 8) & 0xFF);
		payload[index++] = (byte)((params._initiatorId >> 0) & 0xFF);
		if (params._profileId[0] == SAP_FIXED_LENGTH_FIELD_START_MARKER) {
			System.arraycopy(params._profileId, 0, payload, index, SAP_FIXED_LENGTH_BYTES + 1);
			index += SAP_FIXED_LENGTH_BYTES + 1;
		}
		else {
			for (int i = 0; i < params._profileId.length; i++)
				payload[index++] = params._profileId[i];
			payload[index++] = SAP_STRING_FIELD_END_MARKER;				// demarcate field
		}
		payload[index++] = params._statusCode;
		payload[index++] = (byte)((params._nSessions >> 8) & 0xFF);
		payload[index++] = (byte)((params._nSessions >> 0) & 0xFF);

		for (int i = 0; i < params._nSessions; i++) {
			payload[index++] = (byte)((params._sessionIds.get(i) >> 8) & 0xFF);
			payload[index++] = (byte)((params._sessionIds.get(i) >> 0) & 0xFF);
		}

		return payload;
	}

	/**
	 * Reads the layout composeServiceConnectionResponse writes, with the status byte between the
	 * profile id and the session count.
	 */
	public static SAProtocolMessageParams parseServiceConnectionResponse(byte[] payload) {
		SAProtocolMessageParams params;
		int index = 0;
		int i;

		params = new SAProtocolMessageParams();
		params._messageType = 2;
		index++;

		params._acceptorId = (payload[index]&0xFF)<<8 | (payload[index+1]&0xFF);
		index += 2;
		params._initiatorId = (payload[index]&0xFF)<<8 | (payload[index+1]&0xFF);
		index += 2;
		if (payload[index] == SAP_FIXED_LENGTH_FIELD_START_MARKER) {
			params._profileId = new byte[SAP_FIXED_LENGTH_BYTES + 1];
			System.arraycopy(payload, index, params._profileId, 0, SAP_FIXED_LENGTH_BYTES + 1);
			// Together with the next line this steps past all 17 bytes of the fixed-form id.
			index += SAP_FIXED_LENGTH_BYTES;
			index++;
		}
		else {
			int numProfileIDBytes = 0;
			// the counter is not advanced, so the scan only stops at the end marker
			for (i = 0; i < 64; ) {
				if (payload[index++] == SAP_STRING_FIELD_END_MARKER)
					break;

				numProfileIDBytes++;
			}

			params._profileId = new byte[numProfileIDBytes];
			System.arraycopy(payload, 5, params._profileId, 0, numProfileIDBytes);
		}

		// The status byte directly follows the profile id in either form.
		params._statusCode = payload[index++];
		params._nSessions = (payload[index]&0xFF)<<8 | (payload[index+1]&0xFF);
		index += 2;
		for (i = 0; i < params._nSessions; i++) {
			int sessionId = 0;
			sessionId = (payload[index]&0xFF)<<8 | (payload[index+1]&0xFF);
			index += 2;
			params._sessionIds.add((long) sessionId);
		}

		return params;
	}

	/**
	 * Carries only the type, both ids and the profile id; profile "svc" gives 1+2+2+4 = 9 bytes.
	 */
	public static byte[] composeServiceTerminationRequest(SAProtocolMessageParams params) {
		// Message cannot be more than 64 (+1, this is to accomodate a field demarcator) bytes for Service Profile ID field
		//						  1           2           2              p                (+1)
		byte[] payload = new byte[1 + 2 + 2 + (params._profileId[0] == SAP_FIXED_LENGTH_FIELD_START_MARKER? SAP_FIXED_LENGTH_BYTES + 1: (params._profileId.length + 1))];
		int index = 0;

		payload[index++] = params._messageType;
		payload[index++] = (byte)((params._acceptorId >> 8) & 0xFF);
		payload[index++] = (byte)((params._acceptorId >> 0) & 0xFF);
		payload[index++] = (byte)((params._initiatorId >> 8) & 0xFF);
		payload[index++] = (byte)((params._initiatorId >> 0) & 0xFF);
		if (params._profileId[0] == SAP_FIXED_LENGTH_FIELD_START_MARKER) {
			System.arraycopy(params._profileId, 0, payload, index, SAP_FIXED_LENGTH_BYTES + 1);
			index += SAP_FIXED_LENGTH_BYTES + 1;
		}
		else {
			for (int i = 0; i < params._profileId.length; i++)
				payload[index++] = params._profileId[i];
			payload[index++] = SAP_STRING_FIELD_END_MARKER;				// demarcate field
		}

		return payload;
	}

	/**
	 * Reads the type-3 layout from fixed offsets: ids at bytes 1-4, profile id from byte 5.
	 */
	public static SAProtocolMessageParams parseServiceTerminationRequest(byte[] payload) {
		SAProtocolMessageParams params;
		int index = 0;
		int i;

		params = new SAProtocolMessageParams();
		params._messageType = 3;

		params._acceptorId = (payload[1]&0xFF)<<8 | (payload[2]&0xFF);
		params._initiatorId = (payload[3]&0xFF)<<8 | (payload[4]&0xFF);

		index = 5;

		if (payload[index] == SAP_FIXED_LENGTH_FIELD_START_MARKER) {
			params._profileId = new byte[SAP_FIXED_LENGTH_BYTES + 1];
			System.arraycopy(payload, index, params._profileId, 0, SAP_FIXED_LENGTH_BYTES + 1);
			index += SAP_FIXED_LENGTH_BYTES;
			index++;
		}
		else {
			int numProfileIDBytes = 0;
			// the counter is not advanced, so the scan only stops at the end marker
			for (i = 0; i < 64; ) {
				if (payload[index++] == SAP_STRING_FIELD_END_MARKER)
					break;

				numProfileIDBytes++;
			}

			params._profileId = new byte[numProfileIDBytes];
			System.arraycopy(payload, 5, params._profileId, 0, numProfileIDBytes);
		}

		return params;
	}

	/**
	 * Same as the termination request plus a trailing status byte; profile "svc" gives 10 bytes.
	 */
	public static byte[] composeServiceTerminationResponse(SAProtocolMessageParams params) {
		// Message cannot be more than 64 (+1, this is to accommodate a field demarcator) bytes for Service Profile ID field
		//						  1           2           2             p                (+1)              1
		byte[] payload = new byte[1 + 2 + 2 + (params._profileId[0] == SAP_FIXED_LENGTH_FIELD_START_MARKER? SAP_FIXED_LENGTH_BYTES + 1: (params._profileId.length + 1)) + 1];
		int index = 0;

		payload[index++] = params._messageType;
		payload[index++] = (byte)((params._acceptorId >> 8) & 0xFF);
		payload[index++] = (byte)((params._acceptorId >> 0) & 0xFF);
		payload[index++] = (byte)((params._initiatorId >> 8) & 0xFF);
		payload[index++] = (byte)((params._initiatorId >> 0) & 0xFF);
		if (params._profileId[0] == SAP_FIXED_LENGTH_FIELD_START_MARKER) {
			System.arraycopy(params._profileId, 0, payload, index, SAP_FIXED_LENGTH_BYTES + 1);
			index += SAP_FIXED_LENGTH_BYTES + 1;
		}
		else {
			for (int i = 0; i < params._profileId.length; i++)
				payload[index++] = params._profileId[i];
			payload[index++] = SAP_STRING_FIELD_END_MARKER;				// demarcate field
		}
		payload[index++] = params._statusCode;

		return payload;
	}

	/**
	 * Reads the type-4 layout; the status is the byte after the profile id.
	 */
	public static SAProtocolMessageParams parseServiceTerminationResponse(byte[] payload) {
		SAProtocolMessageParams params;
		int index = 0;
		int i;

		params = new SAProtocolMessageParams();
		params._messageType = 4;

		params._acceptorId = (payload[1]&0xFF)<<8 | (payload[2]&0xFF);
		params._initiatorId = (payload[3]&0xFF)<<8 | (payload[4]&0xFF);

		index = 5;

		if (payload[index] == SAP_FIXED_LENGTH_FIELD_START_MARKER) {
			params._profileId = new byte[SAP_FIXED_LENGTH_BYTES + 1];
			System.arraycopy(payload, index, params._profileId, 0, SAP_FIXED_LENGTH_BYTES + 1);
			index += SAP_FIXED_LENGTH_BYTES;
			index++;
		}
		else {
			int numProfileIDBytes = 0;
			// the counter is not advanced, so the scan only stops at the end marker
			for (i = 0; i < 64; ) {
				if (payload[index++] == SAP_STRING_FIELD_END_MARKER)
					break;

				numProfileIDBytes++;
			}

			params._profileId = new byte[numProfileIDBytes];
			System.arraycopy(payload, 5, params._profileId, 0, numProfileIDBytes);
		}

		params._statusCode = payload[index++];

		return params;
	}

	/**
	 * Layout: type (1), a byte with query type in bit 7 and record count in bits 6-0, persistence
	 * duration (2, big-endian), then each record's profile id. The byte length follows
	 * _serviceRecords while the header carries _nRecords, and the parser trusts _nRecords, so the
	 * two must match.
	 */
	public static byte[] composeCapabilityDiscoveryQueryMessage(SACapabilityDiscoveryMessageParams capabilityParams) {
		byte[] message;
		int messageIndex = 0;

		// Four header bytes plus each profile id's wire size: 17 for the fixed form, length+1 for
		// the string form.
		int capabilityDiscoveryMessageLength = 4;
		for (ServiceRecord record: capabilityParams._serviceRecords)
			capabilityDiscoveryMessageLength += (record._profileId[0] == SAP_FIXED_LENGTH_FIELD_START_MARKER? SAP_FIXED_LENGTH_BYTES + 1: record._profileId.length + 1);

		message = new byte[capabilityDiscoveryMessageLength];

		message[messageIndex++] = capabilityParams._messageType;
		// Example: 3 records and query type 1 give 0x03|0x80 = 0x83; counts above 127 lose their
		// high bits.
		byte temp = (byte)(((byte)(((byte)(capabilityParams._nRecords >> 0)) & 0x7F)) | ((byte)(capabilityParams._queryType << 7)));
		message[messageIndex++] = temp;
		message[messageIndex++] = (byte)((capabilityParams._persistanceDuration >> 8) & 0xFF);
		message[messageIndex++] = (byte)((capabilityParams._persistanceDuration >> 0) & 0xFF);
		for (ServiceRecord record: capabilityParams._serviceRecords) {
			if (record._profileId[0] == SAP_FIXED_LENGTH_FIELD_START_MARKER) {
				System.arraycopy(record._profileId, 0, message, messageIndex, SAP_FIXED_LENGTH_BYTES + 1);
				messageIndex += SAP_FIXED_LENGTH_BYTES + 1;
			}
			else {
				for (int j = 0; (j < 64) && (j < record._profileId.length); j++)
					message[messageIndex++] = record._profileId[j];
				message[messageIndex++] = SAP_STRING_FIELD_END_MARKER;				// demarcate field
			}
		}

		return message;
	}

	public static SACapabilityDiscoveryMessageParams parseCapabilityDiscoveryQueryMessage(byte[] message) {
		SACapabilityDiscoveryMessageParams capabilityParams = new SACapabilityDiscoveryMessageParams();
		int messageIndex = 0;

		capabilityParams._messageType = message[messageIndex++];
		// Example: byte 0x83 gives 3 records and, on the next line, query type 1.
		capabilityParams._nRecords = (byte)((byte)(message[messageIndex] & 0x7F) >> 0);
		capabilityParams._queryType = (byte)((message[messageIndex++] & 0xFF) >> 7);
		// Java evaluates the left operand first, so the high byte is read before the low byte.
		capabilityParams._persistanceDuration = (message[messageIndex++]&0xFF)<<8 | (message[messageIndex++]&0xFF);
		for (int i = 0; i < capabilityParams._nRecords; i++)
			capabilityParams._serviceRecords.add(new ServiceRecord());

		for (int i = 0; i < capabilityParams._nRecords; i++) {
			ServiceRecord record = capabilityParams._serviceRecords.get(i);
			int numProfileIDBytes = 0;
			// Remembers where this record's id starts, so the copy takes the id's own bytes and
			// not the marker.
			int holder = messageIndex;

			if (message[messageIndex] == SAP_FIXED_LENGTH_FIELD_START_MARKER) {
				record._profileId = new byte[SAP_FIXED_LENGTH_BYTES + 1];
				System.arraycopy(message, holder, record._profileId, 0, SAP_FIXED_LENGTH_BYTES + 1);
				messageIndex += SAP_FIXED_LENGTH_BYTES;
				messageIndex++;
			}
			else {
				// the counter is not advanced, so the scan only stops at the end marker
				for (int j = 0; j < 64; ) {
					// Returns null instead of reading past the end when a string id has no end
					// marker.
					if (messageIndex >= message.length) {
						SALogger.print(TAG, 0, SALogger.LogType.ERROR, "Truncated capability discovery query");
						return null;
					}
					if (message[messageIndex++] == SAP_STRING_FIELD_END_MARKER)
						break;

					numProfileIDBytes++;
				}

				record._profileId = new byte[numProfileIDBytes];
				System.arraycopy(message, holder, record._profileId, 0, numProfileIDBytes);
			}

			capabilityParams._serviceRecords.set(i, record);
		}

		return capabilityParams;
	}

	/**
	 * Layout: type (1), record count (4, big-endian), then per record uuid (2), friendly name and
	 * end marker, two interface protocol bytes, component id (2), profile id, ASP version (2) and
	 * a role byte. Name "Watch" with profile "xyz" gives 10+4+5 = 19 bytes per record, so 24 for
	 * one record.
	 */
	public static byte[] composeCapabilityDiscoveryResponseMessage(SACapabilityDiscoveryMessageParams capabilityParams) {
		byte[] message;
		int messageIndex = 0;

		int capabilityDiscoveryMessageLength = 5;
		for (ServiceRecord record: capabilityParams._serviceRecords)
			// per record: uuid, friendly name with end marker, interface protocol bytes, component id, profile id, asp version and role
			capabilityDiscoveryMessageLength += (2 + 1 + 2 + (record._profileId[0] == SAP_FIXED_LENGTH_FIELD_START_MARKER? SAP_FIXED_LENGTH_BYTES + 1: record._profileId.length + 1) + 2 + 2 + record._friendlyName.length + 1);

		message = new byte[capabilityDiscoveryMessageLength];

		message[messageIndex++] = capabilityParams._messageType;
		message[messageIndex++] = (byte)((capabilityParams._nRecords >> 24) & 0xFF);
		message[messageIndex++] = (byte)((capabilityParams._nRecords >> 16) & 0xFF);
		message[messageIndex++] = (byte)((capabilityParams._nRecords >> 8) & 0xFF);
		message[messageIndex++] = (byte)((capabilityParams._nRecords >> 0) & 0xFF);
		for (ServiceRecord record: capabilityParams._serviceRecords) {
			message[messageIndex++] = (byte)((record._uuid >> 8) & 0xFF);
			message[messageIndex++] = (byte)((record._uuid >> 0) & 0xFF);
			// Writes at most 30 name bytes, matching the parser's scan limit.
			for (int j = 0; (j < 30) && (j < record._friendlyName.length); j++)
				message[messageIndex++] = record._friendlyName[j];

			message[messageIndex++] = SAP_STRING_FIELD_END_MARKER;

			// Interface protocol bytes are fixed at 0 and 1; the parser skips both.
			message[messageIndex++] = 0;
			message[messageIndex++] = (byte)(1 & 0xFF);
			message[messageIndex++] = (byte)((record._componentId >> 8) & 0xFF);
			message[messageIndex++] = (byte)((record._componentId >> 0) & 0xFF);

			if (record._profileId[0] == SAP_FIXED_LENGTH_FIELD_START_MARKER) {
				System.arraycopy(record._profileId, 0, message, messageIndex, SAP_FIXED_LENGTH_BYTES + 1);
				messageIndex += SAP_FIXED_LENGTH_BYTES + 1;
			}
			else {
				for (int j = 0; (j < 64) && (j < record._profileId.length); j++)
					message[messageIndex++] = record._profileId[j];
				message[messageIndex++] = SAP_STRING_FIELD_END_MARKER;				// demarcate field
			}

			message[messageIndex++] = (byte)((record._aspVersion >> 8) & 0xFF);
			message[messageIndex++] = (byte)(record._aspVersion & 0xFF);
			// Role goes in bits 7-6: role 2 gives 0x80, and only two bits survive.
			message[messageIndex++] = (byte)(((int)(record._role << 6)) & 0xC0);
		}

		return message;
	}

	/**
	 * Reverses composeCapabilityDiscoveryResponseMessage, checking bounds before each field and
	 * returning null on any truncation.
	 */
	public static SACapabilityDiscoveryMessageParams parseCapabilityDiscoveryResponseMessage(byte[] message) {
		SACapabilityDiscoveryMessageParams capabilityParams = new SACapabilityDiscoveryMessageParams();
		int messageIndex = 0;

		if (message.length < 5) {
			SALogger.print(TAG, 0, SALogger.LogType.ERROR, "Capability discovery response is too short");
			return null;
		}

		capabilityParams._messageType = message[messageIndex++];
		capabilityParams._nRecords = (int)((message[messageIndex++]&0xFF)<<24 | (message[messageIndex++]&0xFF)<<16 | (message[messageIndex++]&0xFF)<<8 | (message[messageIndex++]&0xFF)<<0);
		// smallest record: uuid, name end marker, interface protocol bytes, component id, profile id end marker, asp version and role
		if (capabilityParams._nRecords < 0 || capabilityParams._nRecords > (message.length - messageIndex) / 11) {
			SALogger.print(TAG, 0, SALogger.LogType.ERROR, "Invalid record count in capability discovery response");
			return null;
		}
		for (int i = 0; i < capabilityParams._nRecords; i++)
			capabilityParams._serviceRecords.add(new ServiceRecord());

		for (int i = 0; i < capabilityParams._nRecords; i++) {
			ServiceRecord record = capabilityParams._serviceRecords.get(i);
			if (messageIndex + 2 > message.length) {
				SALogger.print(TAG, 0, SALogger.LogType.ERROR, "Truncated capability discovery response");
				return null;
			}
			record._uuid = (message[messageIndex++]&0xFF)<<8 | (message[messageIndex++]&0xFF);
			int numFriendlyNameBytes = 0;
			int holder = messageIndex;

			// the counter is not advanced, so the scan only stops at the end marker
			for (int j = 0; j < 30; ) {
				if (messageIndex >= message.length) {
					SALogger.print(TAG, 0, SALogger.LogType.ERROR, "Truncated capability discovery response");
					return null;
				}
				if (message[messageIndex++] == SAP_STRING_FIELD_END_MARKER)
					break;

				numFriendlyNameBytes++;
			}

			record._friendlyName = new byte[numFriendlyNameBytes];
			System.arraycopy(message, holder, record._friendlyName, 0, numFriendlyNameBytes);

			// Five bytes cover the two interface bytes, the component id and the first profile id
			// byte, which is read before the fixed-form check.
			if (messageIndex + 5 > message.length) {
				SALogger.print(TAG, 0, SALogger.LogType.ERROR, "Truncated capability discovery response");
				return null;
			}

			messageIndex++;		// skip interface protocol
			messageIndex++;		// skip interface protocol-specific variant information

			record._componentId = (message[messageIndex++]&0xFF)<<8 | (message[messageIndex++]&0xFF);
			int numProfileIDBytes = 0;
			holder = messageIndex;

			if (message[messageIndex] == SAP_FIXED_LENGTH_FIELD_START_MARKER) {
				// The fixed form needs all 17 bytes to be present.
				if (holder + SAP_FIXED_LENGTH_BYTES + 1 > message.length) {
					SALogger.print(TAG, 0, SALogger.LogType.ERROR, "Truncated capability discovery response");
					return null;
				}
				record._profileId = new byte[SAP_FIXED_LENGTH_BYTES + 1];
				System.arraycopy(message, holder, record._profileId, 0, SAP_FIXED_LENGTH_BYTES + 1);
				messageIndex += SAP_FIXED_LENGTH_BYTES;
				messageIndex++;
			}
			else {
				// the counter is not advanced, so the scan only stops at the end marker
				for (int j = 0; j < 64; ) {
					if (messageIndex >= message.length) {
						SALogger.print(TAG, 0, SALogger.LogType.ERROR, "Truncated capability discovery response");
						return null;
					}
					if (message[messageIndex++] == SAP_STRING_FIELD_END_MARKER)
						break;

					numProfileIDBytes++;
				}

				record._profileId = new byte[numProfileIDBytes];
				System.arraycopy(message, holder, record._profileId, 0, numProfileIDBytes);
			}

			// Three bytes cover the ASP version and the role byte.
			if (messageIndex + 3 > message.length) {
				SALogger.print(TAG, 0, SALogger.LogType.ERROR, "Truncated capability discovery response");
				return null;
			}
			record._aspVersion = (message[messageIndex++]&0xFF)<<8 | (message[messageIndex++]&0xFF);
			// The shift sign-extends, but the mask keeps only the two role bits: 0x80 gives role
			// 2.
			record._role = (byte)((byte)(message[messageIndex++] >> 6) & 0x03);

			capabilityParams._serviceRecords.set(i,  record);
		}

		return capabilityParams;
	}

	/**
	 * Returns null when the payload length is not positive or the session id is -1. Otherwise it
	 * returns a zeroed array of 2+payloadLength bytes with the header in bytes 0 and 1.
	 */
	private static byte[] formProtocolHeader(byte protocolVersion, byte frameType, byte fragmentation, long sessionId, int payloadLength) {
		byte[] protocolHeader = null;
		byte temp;

		if (payloadLength <= 0 || sessionId == -1) {
			Log.e(TAG, "Invalid message parameters!");
		}
		else {
			protocolHeader = new byte[2 + payloadLength];

			// Form octet #1
			temp = (byte)(((byte)(protocolVersion << 5)) & 0xE0);
			temp = (byte)(((byte)((frameType << 4) & (byte)0x10)) | temp);
			// Session bits 9-6 go to bits 3-0: for session 685, (685 & 0x3C0)>>6 = 10, and with
			// frame type 1 the byte becomes 0x1A.
			temp = (byte)(((byte)((byte)(((long)((sessionId & 0x000003C0)) >> 6))&(byte)0x0F)) | temp);
			protocolHeader[0] = temp;

			// Form octet #2
			temp = (byte)(((byte)(((byte)(sessionId & 0x3F)) << 2)) & 0xFC);
			temp = (byte)(((byte)(((byte)(fragmentation << 0)) & 0x03)) | temp);
			protocolHeader[1] = temp;
		}

		return protocolHeader;
	}

	/** A copy of the message's payload bytes, or null without a payload. */
	private static byte[] payloadOf(SAMessage m) {
		return (m.getPayload() == null) ? null : m.getPayload().extractPayload();
	}

	/**
	 * The payload is whatever follows the two header bytes.
	 */
	protected static int getPayloadLength(byte[] rawProtocolFrame) {
		return rawProtocolFrame.length - 2;
	}

}
