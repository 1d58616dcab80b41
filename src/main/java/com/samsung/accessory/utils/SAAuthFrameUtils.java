/*
 * Builds and parses authentication frames at two levels: agent authenticate request/response data
 * packets for a session, and accessory authenticate device packets. An agent frame holds a type
 * byte, the acceptor and initiator IDs as big-endian 16-bit values, and a profile ID. The profile
 * ID is either a ';'-terminated string or a 17-byte block that starts with '='. A response frame
 * then adds a signature, encrypted or decrypted in place through SASecurityManager unless
 * shouldSkipSecurity allows the remote version to skip it. setCommonPayload writes the shared
 * header for composing, and parseAgentAuthenticateCommon returns the end offset of that header
 * when parsing, or -1 on failure.
 */
package com.samsung.accessory.utils;

import com.samsung.accessory.api.SAFrameworkAccessory;
import com.samsung.accessory.api.SAFrameworkServiceDescription;
import com.samsung.accessory.protocol.SAAccessoryAuthenticateMessageParams;
import com.samsung.accessory.protocol.SAProtocolMessageConstants;
import com.samsung.accessory.protocol.SAProtocolMessageParams;
import com.samsung.accessory.security.SASecurityManager;
import com.samsung.accessory.server.SACapabilityManager;
import com.samsung.accessory.session.SAMessage;
import com.samsung.accessory.session.SASessionManager;
import com.samsung.accessory.utils.buffer.SABuffer;
import com.samsung.accessory.utils.buffer.SABufferPool;
import com.samsung.accessory.utils.logging.SALog;
import com.samsung.discovery.core.SAAccessoryManager;

import java.io.UnsupportedEncodingException;

public class SAAuthFrameUtils {

	private static final String TAG = SAAuthFrameUtils.class.getSimpleName();

	public static SAMessage getAuthenticateMessage(
			SAProtocolMessageParams params, long accessoryId) {

		if ("DEBUG".equals("DEBUG"))
			assert (null != params);

		// Agent messages built here always go on the default session.
		return composeAgentAuthenticateMessage(accessoryId,
				SASessionManager.DEFAULT_SESSION_ID, params);
	}

	/**
	 * Bad input gives a dummy message instead of null, so callers still get something to send. The
	 * response path can still return null.
	 */
	protected static SAMessage composeAgentAuthenticateMessage(
			long accessoryId, long sessionId, SAProtocolMessageParams params) {

		SAMessage message;
		if (params._profileId.length > SAProtocolMessageConstants.SAP_APP_SERVICE_PROFILE_ID_MAX_LENGTH) {
			SALog.e(TAG, "in composeAgentAuthenticateMessage!! Application service profile ID cannot be more than 128 characters");
			message = SAMessage.createDummyToSend(accessoryId, sessionId);
		} else if (params._messageType == SAProtocolMessageConstants.SAP_MESSAGE_TYPE_APP_AUTHENTICATE_REQUEST) {
			message = composeAgentAuthenticateRequest(accessoryId, sessionId,
					params);
		} else if (params._messageType == SAProtocolMessageConstants.SAP_MESSAGE_TYPE_APP_AUTHENTICATE_RESPONSE) {
			message = composeAgentAuthenticateResponse(accessoryId, sessionId,
					params);
		} else {
			SALog.e(TAG, "in composeAgentAuthenticateMessage!! Invalid command ID!");
			message = SAMessage.createDummyToSend(accessoryId, sessionId);
		}

		return message;
	}

	/**
	 * Payload layout is [message type][auth type][security packet]. For example, a 32-byte
	 * security packet gives a 34-byte payload.
	 */
	public static SAMessage composeAccessoryAuthenticateMessage(
			SAAccessoryAuthenticateMessageParams params) {
		SAMessage message = null;

		switch (params.messageType) {
		case SAProtocolMessageConstants.SAP_MESSAGE_TYPE_ACCESSORY_AUTHENTICATE_INIT:
		case SAProtocolMessageConstants.SAP_MESSAGE_TYPE_ACCESSORY_AUTHENTICATE_REQUEST:
		case SAProtocolMessageConstants.SAP_MESSAGE_TYPE_ACCESSORY_AUTHENTICATE_RESPONSE:
		case SAProtocolMessageConstants.SAP_MESSAGE_TYPE_ACCESSORY_AUTHENTICATE_CONFIRM:
			int payloadLength = 1 // message type
					+ 1 // auth type
					+ params.securityPacket.length; // security packet

			// create common header
			message = SAMessage.createToSendDevicePacket(payloadLength);

			// Put message type
			message.setPayloadData(0, params.messageType);
			// Put auth type
			message.setPayloadData(1, params.authType);

			// security packet
			message.setPayloadDataRange(params.securityPacket, 0, 2,
					params.securityPacket.length);
			break;

		default:
			SALog.e(TAG,
					"in composeAccessoryAuthenticateMessage Invalid command ID!");
			// An unknown type gives a 1-byte packet whose content is never set here.
			message = SAMessage.createToSendDevicePacket(1);
			break;
		}

		return message;
	}

	public static SAMessage composeAgentAuthenticateRequest(long accessoryId,
			long sessionId, SAProtocolMessageParams params) {

		// The base is 5 bytes: the type byte plus two 2-byte IDs. A UUID profile adds 17 bytes. A
		// string profile adds its length plus 1 for the ';' terminator, so a 10-byte string gives
		// 16.
		int agentAuthRequestMessageLength = 1 // command type
				+ 2 // acceptor
				+ 2; // initiator

		if (params._profileId[0] == '=') {
			agentAuthRequestMessageLength += 17;
		} else {
			agentAuthRequestMessageLength += params._profileId.length + 1;
		}

		SAMessage msg = SAMessage.createToSendDataPacket(accessoryId,
				sessionId, agentAuthRequestMessageLength);
		if (null == msg) {
			SALog.e(TAG,
					"failed creating SAMessage by Invalid PayloadLength!");
		} else {
			// The return value is ignored here, because a request carries nothing after the
			// profile ID.
			setCommonPayload(params, msg);
		}

		return msg;
	}

	public static SAMessage composeAgentAuthenticateResponse(
			long accessoryId, long sessionId, SAProtocolMessageParams params) {

		SAMessage msg;
		// Without a certificate, nothing can be signed, so a dummy message is returned.
		if (params._certificate == null) {
			SALog.e(TAG, "encrypt failed!");
			msg = SAMessage.createDummyToSend(accessoryId, sessionId);
		} else {

			int signatureLength = params._certificate.getPayloadLength();
			int agentAuthResponseMessageLength = 1 // command type
					+ 2 // acceptor
					+ 2 // initiator
					+ signatureLength;

			SAFrameworkAccessory fwAccessory = SAAccessoryManager.getInstance()
					.getAccessoryById(accessoryId);
			// If the accessory is not known, the code assumes version 512. That is below the 518
			// threshold used for role lookup.
			int remoteSapVersion = 512;
			if (fwAccessory != null)
				remoteSapVersion = fwAccessory.getVersion();

			if (!SAFrameworkUtils.shouldSkipSecurity(remoteSapVersion)) {
				// Reserves room for the ciphertext to grow past the plain signature length. The
				// real size is settled after encryption, through resizePayload.
				agentAuthResponseMessageLength += 100; // encrypted signature overhead
			}

			if (params._profileId[0] == '=') {
				agentAuthResponseMessageLength += 17;
			} else {
				agentAuthResponseMessageLength += params._profileId.length + 1;
			}

			msg = SAMessage.createToSendDataPacket(accessoryId, sessionId,
					agentAuthResponseMessageLength);

			if (null == msg) {
				SALog.e(TAG,
						"failed creating SAMessage by Invalid PayloadLength!");
			} else {
				// setCommonPayload returns 5 for a UUID profile and the index of ';' for a string
				// profile. The step below moves past the profile in both cases, so the signature
				// starts right after it, at 22 for a UUID.
				int offset = setCommonPayload(params, msg);

				if (params._profileId[0] == '=') {
					offset += 16 + 1;
				} else {
					offset += 1;
				}

				// encrypt
				long providerId;
				long consumerId;
				// From version 518 on, the local service's role decides which ID is provider and
				// which is consumer. Older peers always treat the acceptor as provider. The parse
				// side does the mirror-image lookup, so both ends must agree.
				if (remoteSapVersion >= 518) {
					SALog.i(TAG, "Connected accessory is new!");
					// When composing, the initiator is the local service, so its record is the one
					// looked up.
					SAFrameworkServiceDescription sd = SACapabilityManager.getInstance().getLocalServiceRecord(String.valueOf(params._initiatorId));
					if (sd == null) {
						SALog.e(TAG, "ERROR !! Local service description is not found");
						return null;
					}
					if (sd.getRole() == 0) {
						providerId = params._initiatorId;
						consumerId = params._acceptorId;
					} else {
						providerId = params._acceptorId;
						consumerId = params._initiatorId;
					}
				} else {
					SALog.w(TAG, "Connected accessory is old!");
					providerId = params._acceptorId;
					consumerId = params._initiatorId;
				}

				// The plain signature is copied into the frame first and then encrypted in place
				// in the message buffer. Because of this, the copy must come before encrypt.
				msg.setPayloadDataRange(params._certificate.getBuffer(),
						params._certificate.getOffset(), offset,
						signatureLength);
				if (!SAFrameworkUtils.shouldSkipSecurity(remoteSapVersion)) {
					int encryptedSignatureLength = SASecurityManager
							.getInstance(null).encrypt(
									accessoryId,
									providerId,
									consumerId,
									msg.getPayload().getBuffer(),
									offset + msg.getOffset(),
									signatureLength);
					
					// The difference between the actual encrypted length and the reserved length
					// is passed to resizePayload to adjust the payload size.
					int pad = encryptedSignatureLength- (100 + signatureLength);
					msg.resizePayload(pad);
				}
			}
		}

		return msg;
	}

	/**
	 * Writes the type byte and both IDs as high byte then low byte, then the profile. The returned
	 * offset is not advanced past a UUID profile. For example, acceptor 0x0102 is written as bytes
	 * 0x01 then 0x02.
	 */
	private static int setCommonPayload(SAProtocolMessageParams params,
			SAMessage msg) {
		int offset = 0;
		// message type
		msg.setPayloadData(offset++, params._messageType);

		msg.setPayloadData(offset++,
				(byte) ((params._acceptorId >> 8) & 0xff));
		msg.setPayloadData(offset++,
				(byte) ((params._acceptorId >> 0) & 0xff));

		msg.setPayloadData(offset++,
				(byte) ((params._initiatorId >> 8) & 0xff));
		msg.setPayloadData(offset++,
				(byte) ((params._initiatorId >> 0) & 0xff));

		if (params._profileId[0] == '=') { // UUID
			// The 17 copied bytes include the leading '='.
			msg.setPayloadDataRange(params._profileId, 0, offset,
					17);
		} else {
			for (byte c : params._profileId) {
				msg.setPayloadData(offset++, c);
			}
			// the returned offset points at the ';' terminator
			msg.setPayloadData(offset, (byte) ';');
		}
		return offset;
	}

	public static SAAccessoryAuthenticateMessageParams parseAccessoryAuthenticateInit(
			SABuffer payloadBuffer) {
		return parseAccessoryAuthenticateMessage(
				SAProtocolMessageConstants.SAP_MESSAGE_TYPE_ACCESSORY_AUTHENTICATE_INIT,
				payloadBuffer);
	}

	public static SAAccessoryAuthenticateMessageParams parseAccessoryAuthenticateRequest(
			SABuffer payloadBuffer) {
		return parseAccessoryAuthenticateMessage(
				SAProtocolMessageConstants.SAP_MESSAGE_TYPE_ACCESSORY_AUTHENTICATE_REQUEST,
				payloadBuffer);
	}

	public static SAAccessoryAuthenticateMessageParams parseAccessoryAuthenticateResponse(
			SABuffer payloadBuffer) {
		return parseAccessoryAuthenticateMessage(
				SAProtocolMessageConstants.SAP_MESSAGE_TYPE_ACCESSORY_AUTHENTICATE_RESPONSE,
				payloadBuffer);
	}

	public static SAAccessoryAuthenticateMessageParams parseAccessoryAuthenticateConfirm(
			SABuffer payloadBuffer) {
		return parseAccessoryAuthenticateMessage(
				SAProtocolMessageConstants.SAP_MESSAGE_TYPE_ACCESSORY_AUTHENTICATE_CONFIRM,
				payloadBuffer);
	}

	/**
	 * Byte 0 is skipped, and the message type comes from the caller rather than from the payload.
	 * Byte 1 is the auth type. Every remaining byte becomes the security packet, copied into a
	 * pooled buffer of exactly that size.
	 */
	private static SAAccessoryAuthenticateMessageParams parseAccessoryAuthenticateMessage(
			int messageType, SABuffer payloadBuffer) {
		SAAccessoryAuthenticateMessageParams params = null;

		if (null == payloadBuffer) {
			SALog.w(TAG, "AccessoryAuthenticateMessage payloadBuffer is null : "
					+ messageType);
		} else if (payloadBuffer.getLength() < 2
				|| payloadBuffer.getBuffer() == null
				|| payloadBuffer.getBuffer().length < payloadBuffer.getLength()) {
			SALog.e(TAG,
					"Error while Parsing AccessoryAuthenticateMessage : "
							+ messageType);
		} else {
			byte[] payload = payloadBuffer.getBuffer();
			int offset = 0;

			params = new SAAccessoryAuthenticateMessageParams();
			params.messageType = (byte) messageType;

			offset++;
			params.authType = payload[offset++];

			try {
				int securityPacketLength = payloadBuffer.getLength() - offset;
				params.securityPacket = SABufferPool.obtainExact(
						securityPacketLength).getBuffer();
				System.arraycopy(payload, offset, params.securityPacket, 0,
						securityPacketLength);
				offset += securityPacketLength;

				if (offset != payloadBuffer.getLength()) {
					SALog.w(TAG,
							"Trailing bytes found! Ignoring : " + messageType);
				}
			} catch (IndexOutOfBoundsException e) {
				SALog.e(TAG,
						"Error while Parsing AccessoryAuthenticateMessage : "
								+ messageType);
				e.printStackTrace();
				// A parse failure returns null instead of a half-filled object.
				params = null;
			}
		}
		return params;
	}

	public static SAProtocolMessageParams parseAgentAuthenticateRequest(
			SAMessage msg) {
		SAProtocolMessageParams params = new SAProtocolMessageParams();
		params._messageType = SAProtocolMessageConstants.SAP_MESSAGE_TYPE_APP_AUTHENTICATE_REQUEST;
		int payloadLength = msg.getPayloadLength();

		// A negative offset means the header or the profile ID could not be read.
		int offset = parseAgentAuthenticateCommon(msg, payloadLength, params);
		if (offset < 0) {
			SALog.e(TAG, "Error while Parsing AgentAuthenticateRequest");
			params = null;
		}
		return params;
	}

	public static SAProtocolMessageParams parseAgentAuthenticateResponse(
			SAMessage msg, long accessoryId) {
		// After the common header, everything left is the encrypted signature. It is decrypted in
		// place, and the message's own payload buffer is then exposed as the certificate.
		SAProtocolMessageParams params = new SAProtocolMessageParams();
		params._messageType = SAProtocolMessageConstants.SAP_MESSAGE_TYPE_APP_AUTHENTICATE_RESPONSE;
		int payloadLength = msg.getPayloadLength();

		int offset = parseAgentAuthenticateCommon(msg, payloadLength, params);
		if (offset < 0) {
			SALog.e(TAG, "Error while Parsing AgentAuthenticateRequest");
			params = null;
		} else {
			// decrypt
			long providerId;
			long consumerId;

			SAFrameworkAccessory fwAccessory = SAAccessoryManager.getInstance()
					.getAccessoryById(accessoryId);
			int remoteSapVersion = 512;
			if (fwAccessory != null)
				remoteSapVersion = fwAccessory.getVersion();
			if (remoteSapVersion >= 518) {
				SALog.i(TAG, "Connected accessory is new!");
				SAFrameworkServiceDescription sd = SACapabilityManager
						.getInstance().getLocalServiceRecord(
								String.valueOf(params._acceptorId));
				if (sd == null) {
					SALog.e(TAG,
							"ERROR !! Local service description is not found");
					return null;
				}
				if (sd.getRole() == 0) {
					providerId = params._acceptorId;
					consumerId = params._initiatorId;
				} else {
					providerId = params._initiatorId;
					consumerId = params._acceptorId;
				}
			} else {
				SALog.w(TAG, "Connected accessory is old!");
				providerId = params._acceptorId;
				consumerId = params._initiatorId;
			}

			// Locks the message because its payload buffer is decrypted and its offset and length
			// are rewritten below.
			synchronized (msg) {
				int encryptedSignatureLength = msg.getPayloadLength() - offset;

				if (!SAFrameworkUtils.shouldSkipSecurity(remoteSapVersion)) {
					int signLength = SASecurityManager.getInstance(null)
							.decrypt(accessoryId, providerId, consumerId,
									msg.getPayload().getBuffer(),
									offset + msg.getOffset(),
									encryptedSignatureLength);

					SABuffer certBuff = msg.getPayload();
					// Moves the shared payload buffer's offset to the signature start. Because of
					// this, params._certificate and msg see the same changed buffer.
					certBuff.setOffset(msg.getOffset() + offset);
					// The decrypted length can differ from the encrypted length, so the
					// certificate length comes from decrypt.
					certBuff.setPayloadLength(signLength);
					params._certificate = certBuff;
					offset += encryptedSignatureLength;
				} else {
					SABuffer certBuff = msg.getPayload();
					certBuff.setOffset(msg.getOffset() + offset);
					certBuff.setPayloadLength(encryptedSignatureLength);
					params._certificate = certBuff;
					offset += encryptedSignatureLength;
				}
			}

			if (offset != payloadLength) {
				SALog.w(TAG,
						"Trailing bytes found in AgentAuthenticate response Message! Ignoring");
			}
		}
		return params;
	}

	/**
	 * Reads the header laid out by setCommonPayload. The length checks are 3 bytes for the
	 * acceptor ID, 5 for the initiator ID, and 22 for a UUID profile. Any out-of-range read is
	 * caught, and -1 is returned.
	 */
	private static int parseAgentAuthenticateCommon(SAMessage msg,
			int payloadLength, SAProtocolMessageParams params) {
		int result = -1;
		try {

			int offset = 1; // past the command id

			if (3 <= payloadLength) {
				params._acceptorId = ((msg.getPayloadData(offset++) & 0xff) << 8)
						| ((msg.getPayloadData(offset++) & 0xff));

				if (5 <= payloadLength) {

					params._initiatorId = ((msg.getPayloadData(offset++) & 0xff) << 8)
							| ((msg.getPayloadData(offset++) & 0xff));

					byte firstByte = msg.getPayloadData(offset);
					String pID = null;
					if (firstByte != '=') { // analyze string
						int index;
						// Scans at most 64 bytes for ';'. With "abc;" at offset 5, index ends at 3
						// and offset at 9, just past the terminator.
						for (index = 0; index < 64; index++) {
							byte value = msg.getPayloadData(offset++);
							if (value == ';') {
								break;
							}
						}
						// If the 64-byte limit is hit, a ';' in the very next byte is still
						// consumed.
						if (index == 64 && offset < payloadLength
								&& msg.getPayloadData(offset) == ';') {
							offset++;
						}

						params._profileId = new byte[index];
						msg.getPayloadDataRange(
								5,
								params._profileId, 0, index);

						try {
							pID = new String(params._profileId, "UTF-8");
						} catch (UnsupportedEncodingException uee) {
							SALog.w(TAG, uee.getMessage());
						}
						SALog.v(TAG, "Application service profile ID: " + pID);
					} else {
						if (22 <= payloadLength) {
							// 17-byte UUID profile id
							params._profileId = new byte[17];
							msg.getPayloadDataRange(offset, params._profileId,
									0, 17);
							// 5 header bytes plus 17 UUID bytes gives 22.
							offset = 22;
						} else {
							SALog.e(TAG,
									"Error while Parsing AgentAuthenticate!! Service Profile Id field");
							return result;
						}
					}

					if (offset != payloadLength) {
						SALog.w(TAG,
								"Trailing bytes found in AgentAuthenticate Message! Ignoring");
					}

					result = offset;

				} else {
					SALog.e(TAG,
							"Error while Parsing AgentAuthenticate!! Initiator Id");
				}
			} else {
				SALog.e(TAG,
						"Error while Parsing AgentAuthenticate!! Acceptor Id");
			}

		} catch (IndexOutOfBoundsException e) {
			SALog.e(TAG, "Error while Parsing AgentAuthenticate Message");
			e.printStackTrace();
		}

		return result;
	}
}
