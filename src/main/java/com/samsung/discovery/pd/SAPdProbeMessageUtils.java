/*
 * Builds and parses the byte payloads of the peer-discovery handshake: probe, offer and confirm
 * messages, each starting with a type byte and a big-endian two-byte protocol version. Compose
 * methods allocate a device packet of the caller's length and write fields at fixed offsets; when
 * a required peer id is missing they recycle the payload and return null. Parse methods check the
 * buffer against a caller-supplied minimum length, then fill a new SAPeerDescriptionParams, or
 * return null. Offer messages branch on isLiteDevice into either a fixed-width layout or a counted
 * list of id-tagged feature parameters, and the same test must hold on both sides for the layouts
 * to match. Parsed offers then get defaults for fields left unset.
 */
package com.samsung.discovery.pd;

import com.samsung.accessory.session.SAMessage;
import com.samsung.accessory.utils.SAFrameworkUtils;
import com.samsung.accessory.utils.buffer.SABuffer;
import com.samsung.accessory.utils.logging.SALog;

import java.nio.charset.Charset;
import java.util.List;

/**
 * Every member is static and the only state is the log tag, so calls need no instance and no
 * particular order.
 */
public class SAPdProbeMessageUtils {
	private static final String TAG = SAPdProbeMessageUtils.class.getSimpleName();

	/**
	 * Probe tagged with type byte 1; the 3P3 variant below differs only in its type byte.
	 */
	public static SAMessage composeProbeMessage(SAPeerDescriptionParams peerDescription, int messageLength) {
		return composeProbeMessageInternal(peerDescription, messageLength, 1);
	}

	/**
	 * Same layout as composeProbeMessage, tagged with type 19 instead of 1.
	 */
	public static SAMessage composeProbeMessage3P3(SAPeerDescriptionParams peerDescription, int messageLength) {
		 return composeProbeMessageInternal(peerDescription, messageLength, 19);
	}
	
	/**
	 * Layout: byte 0 type, bytes 1-2 protocol version high byte first, bytes 3-38 the first 36
	 * UTF-8 bytes of the peer id, all written into a packet of the caller's messageLength.
	 */
	private static SAMessage composeProbeMessageInternal(SAPeerDescriptionParams peerDescription, int messageLength, int messageType) {
		SAMessage message;

		SALog.d(TAG, "Composing Probe Message of length:" + messageLength);
		/* Setup payload and data. */
		message = SAMessage.createToSendDevicePacket(messageLength);
		message.setPayloadData(0, (byte) messageType);
		// Big-endian split: protocol version 1025 (0x0401) gives byte 1 = 0x04 and byte 2 = 0x01.
		message.setPayloadData(1,
				(byte) ((peerDescription.getProtocolVersion() >> 8) & 0xFF));
		message.setPayloadData(2,
				(byte) ((peerDescription.getProtocolVersion() >> 0) & 0xFF));

		// A missing peer id aborts the compose; the payload is recycled before returning null so
		// the packet allocated above is not left with a discarded message.
		if (peerDescription.getPeerId() != null) {
			message.setPayloadDataRange(peerDescription.getPeerId().getBytes(Charset.forName("UTF-8")),
					0, 3, 36);
		} else {
			SALog.e(TAG, "Peer Id is null ! Returning..");
			message.getPayload().recycle();
			return null;
		}
		return message;
	}

	// Writes at most 16 bytes of the value and pads the field with zeros up to 16 bytes.
	private static int composeMessageId(final SAMessage message, final String value, int index) {
		// The value must be non-null; callers substitute an empty string only for the friendly
		// name.
		byte[] bytes = value.getBytes(Charset.forName("UTF-8"));
		// The cap keeps the value inside its 16-byte field, so a 20-byte value writes only its
		// first 16 bytes and no padding.
		int effectiveLengthToWrite = ((bytes.length > 16) ? 16 : bytes.length);
		message.setPayloadDataRange(bytes, 0, index, effectiveLengthToWrite);
		index += effectiveLengthToWrite;
		// Padding makes every field exactly 16 bytes wide, so the returned index is always the
		// input index plus 16; "ABC" writes 3 bytes and 13 zeros.
		for (int i = effectiveLengthToWrite; i < 16; i++) {
			message.setPayloadData(index++, (byte) 0);
		}
		return index;
	}

	/**
	 * Bytes 0-5 are type, protocol version and software version (two bytes each, high first) and
	 * one config code byte. What follows depends on messageType and on isLiteDevice, which reads
	 * the version and config code from peerDescription.
	 */
	public static SAMessage composeOfferMessage(SAPeerDescriptionParams peerDescription, int messageType, int messageLength) {
		int index = 0;
		SAMessage message;

		SALog.d(TAG, "composeOfferMessage length: " + messageLength);
		/* Setup payload and data. */
		message = SAMessage.createToSendDevicePacket(messageLength);
		message.setPayloadData(0, (byte) messageType);
		message.setPayloadData(1,
				(byte) ((peerDescription.getProtocolVersion() >> 8) & 0xFF));
		message.setPayloadData(2,
				(byte) ((peerDescription.getProtocolVersion() >> 0) & 0xFF));
		message.setPayloadData(3,
				(byte) ((peerDescription.getSoftwareVersion() >> 8) & 0xFF));
		message.setPayloadData(4,
				(byte) ((peerDescription.getSoftwareVersion() >> 0) & 0xFF));
		// The config code is truncated to its low byte, and that byte is what the parser feeds to
		// isLiteDevice.
		message.setPayloadData(5, (byte) (peerDescription.getConfigCode()));

		// These message types carry the peer id.
		if (messageType == 21
				|| messageType == 20
				|| messageType == 2) {
			// With a peer id the body starts at 42 (6 + 36); without one it starts at 6.
			index = 6;
			if (peerDescription.getPeerId() != null) {
				message.setPayloadDataRange(peerDescription.getPeerId().getBytes(Charset.forName("UTF-8")), 0, index,
						36);
			} else {
				SALog.e(TAG, "Peer Id is null ! Returning..");
				message.getPayload().recycle();
				return null;
			}
			index += 36;
		} else {
			// No peer id is sent for other message types.
			index = 6;
		}

		// Lite layout traced from index 42: mode byte at 42, CSDU 43-44, APDU 45-48, product id
		// 49-64, manufacturer id 65-80, friendly name 81-96. Without a peer id every offset shifts
		// down by 36.
		if ( isLiteDevice(peerDescription) ) {
			byte sapLayerModes = composeSapLayerModes(peerDescription);
			message.setPayloadData(index, sapLayerModes);
			index += 1;
			message.setPayloadData(index++, (byte) ((peerDescription.getCSDUSize() >> 8) & 0xFF));
			message.setPayloadData(index++, (byte) ((peerDescription.getCSDUSize() >> 0) & 0xFF));
			// APDU is four bytes, high first; 2097152 (0x00200000) becomes 00 20 00 00.
			message.setPayloadData(index++, (byte) ((peerDescription.getAPDUSize() >> 24) & 0xFF));
			message.setPayloadData(index++, (byte) ((peerDescription.getAPDUSize() >> 16) & 0xFF));
			message.setPayloadData(index++, (byte) ((peerDescription.getAPDUSize() >> 8) & 0xFF));
			message.setPayloadData(index++, (byte) ((peerDescription.getAPDUSize() >> 0) & 0xFF));

			/* Product Id */
			String productId = peerDescription.getProductId();
			// Each id call returns index + 16, so the three fields stay adjacent whatever the
			// string lengths.
			index = composeMessageId(message, productId, index);

			/* Manufacturer Id */
			String manufacturerId = peerDescription.getManufacturerId();
			index = composeMessageId(message, manufacturerId, index);

			/* Friendly name */
			String friendlyName = peerDescription.getFriendlyName();
			index = composeMessageId(message, (friendlyName != null) ? friendlyName : "", index);

			/* Service profile count */
			index += 6;
			message.setPayloadData(index, (byte) 2);
		} else {
			// Non-lite offers carry the mode byte and a counted parameter list from this same
			// index; the index that method advances is its own copy, so nothing more is written
			// here.
			composeFeatureParameters(message, peerDescription, index);
		}
		return message;
	}

	public static SAMessage composeConfirmMessage(SAPeerDescriptionParams peerDescription, int status, int messageLength) {
		return composeConfirmMessageInternal(peerDescription, status, messageLength, 4);
	}

	public static SAMessage composeConfirmMessage3P3(SAPeerDescriptionParams peerDescription, int status, int messageLength) {
		return composeConfirmMessageInternal(peerDescription, status, messageLength, 22);
	}

	/**
	 * Confirm messages are header only: bytes 0-4 as in the offer, then the status narrowed to one
	 * byte at offset 5, with no failure path.
	 */
	private static SAMessage composeConfirmMessageInternal(SAPeerDescriptionParams peerDescription, int status,
			int messageLength, int messageType) {
		SAMessage message;

		SALog.d(TAG, "Composing Confirm Message of length:" + messageLength + ", statusCode:" + status);
		/* Setup payload and data. */
		message = SAMessage.createToSendDevicePacket(messageLength);
		message.setPayloadData(0, (byte) messageType);
		message.setPayloadData(1,
				(byte) ((peerDescription.getProtocolVersion() >> 8) & 0xFF));
		message.setPayloadData(2,
				(byte) ((peerDescription.getProtocolVersion() >> 0) & 0xFF));
		message.setPayloadData(3,
				(byte) ((peerDescription.getSoftwareVersion() >> 8) & 0xFF));
		message.setPayloadData(4,
				(byte) ((peerDescription.getSoftwareVersion() >> 0) & 0xFF));
		message.setPayloadData(5, (byte) status);

		return message;
	}

	/**
	 * Reads the type at 0, the protocol version at 1-2 and a 36-byte peer id at 3-38. No length
	 * check other than minimumPayloadLength precedes these reads, so they rely on that minimum
	 * covering 39 bytes.
	 */
	public static SAPeerDescriptionParams parseProbeMessage(SABuffer buffer, int minimumPayloadLength) {
		int index = 0;
		int currentLength = 0;
		SAPeerDescriptionParams peerDescription;

		SALog.d(TAG, "parseProbeMessage minPayloadLen: " + minimumPayloadLength);
		byte[] payload = buffer.getBuffer();
		currentLength = buffer.getLength();
		if (currentLength < minimumPayloadLength) {
			SALog.e(TAG, "parseProbeMessage: improper payload with length: " + buffer.getLength());
			return null;
		}
		peerDescription = new SAPeerDescriptionParams();

		// Parse Message Type
		peerDescription.setMessageType(payload[index]);

		// Parse Protocol Version
		index++;
		// Masking with 0xFFFF drops the sign extension of the high byte and 0xFF that of the low
		// byte: bytes 0x84 0x01 give 0x8400 | 0x01 = 0x8401 rather than a negative int.
		peerDescription.setProtocolVersion(((payload[index] << 8) & 0xFFFF)
				| ((payload[index + 1] << 0) & 0xFF));

		// Parse PeerId
		index += 2;
		// All 36 bytes are decoded, so any zero padding becomes part of the string.
		peerDescription.setPeerId(new String(payload, index, 36, Charset.forName("UTF-8")));
		return peerDescription;
	}

	// Reads a 16 byte field, up to the first zero character.
	private static String parseMessageId(final byte[] payload, int index) {
		int productIdLength = 0;
		String messageId = new String(payload, index, 16, Charset.forName("UTF-8"));
		// Counts bytes up to the first zero, or all 16 if there is none. "ABC" followed by 13
		// zeros yields "ABC", which undoes the padding composeMessageId writes.
		for (int i = 0; i < 16; i++) {
			if (payload[index + i] == 0) {
				break;
			}
			productIdLength++;
		}
		return new String(payload, index, productIdLength, Charset.forName("UTF-8"));
	}

	/**
	 * Mirrors composeOfferMessage: header fields at fixed offsets, then an optional 36-byte peer
	 * id chosen by the messageType argument rather than by the parsed byte 0, then the lite or
	 * feature-parameter body.
	 */
	public static SAPeerDescriptionParams parseOfferMessage(SABuffer buffer, int messageType, int minimumPayloadLength) {
		int index = 0;
		int currentLength = 0;
		SAPeerDescriptionParams peerDescription;

		SALog.d(TAG, "parseOfferMessage minPayloadLen: " + minimumPayloadLength);
		byte[] payload = buffer.getBuffer();
		currentLength = buffer.getLength();
		if (currentLength < minimumPayloadLength) {
			SALog.e(TAG, "parseOfferMessage: improper payload with length: " + currentLength);
			return null;
		}
		peerDescription = new SAPeerDescriptionParams();

		// Parse Message Type
		peerDescription.setMessageType(payload[index]);

		// Parse Protocol Version
		index++;
		peerDescription.setProtocolVersion(((payload[index] << 8) & 0xFFFF)
				| ((payload[index + 1] << 0) & 0xFF));

		// Parse Software Version
		index += 2;
		peerDescription.setSoftwareVersion(((payload[index] << 8) & 0xFFFF)
				| ((payload[index + 1] << 0) & 0xFF));

		// ConfigCode
		index += 2;
		peerDescription.setConfigCode(payload[index]);

		// PeerId
		index += 1;
		if (messageType == 21
				|| messageType == 20
				|| messageType == 2) {
			// The peer id needs 36 bytes beyond the caller's minimum, so a message that only just
			// meets the minimum is rejected here with null.
			if (currentLength < minimumPayloadLength + 36) {
				SALog.e(TAG, "parseOfferMessage: ERROR while parsing Peer Id, length : " + currentLength);
				return null;
			}
			peerDescription.setPeerId(
					new String(payload, index, 36, Charset.forName("UTF-8")));
			index += 36;
		}

		// isLiteDevice sees the protocol version and config code just parsed, so with matching
		// values this branch matches the one the sender took.
		if ( isLiteDevice(peerDescription) ) {
			SALog.v(TAG, "Mode value set to " + payload[index]);
			parseBooleanParameters(peerDescription, payload[index]);
			index += 1;
			// CSDU size is decoded like the protocol version, two bytes high first with sign
			// extension masked off.
			peerDescription.setCSDUSize(((payload[index] << 8) & 0xFFFF)
					| ((payload[index + 1] << 0) & 0xFF));
			SALog.v(TAG, "CSDU Size set to " + peerDescription.getCSDUSize());
			index += 2;
			// The top byte needs no mask because shifting by 24 pushes all sign-extension bits out
			// of the int; the lower bytes are masked to clear them. Bytes 00 20 00 00 give
			// 2097152.
			peerDescription
					.setAPDUSize((payload[index] << 24)
							| ((payload[index + 1] << 16) & 0xFFFFFF)
							| ((payload[index + 2] << 8) & 0xFFFF)
							| (payload[index + 3] & 0xFF));
			SALog.v(TAG, "APDU Size set to " + peerDescription.getAPDUSize());
			index += 4;
			// Each id is a fixed 16-byte field, so index advances by 16 whatever length
			// parseMessageId returns.
			peerDescription.setProductId(parseMessageId(payload, index));
			index += 16;
			peerDescription.setManufacturerId(parseMessageId(payload, index));
			index += 16;
			peerDescription.setFriendlyName(parseMessageId(payload, index));

		} else {
			// Feature parsing is bounded by currentLength, so a short body leaves the remaining
			// fields as they were.
			parseFeatureParameters(peerDescription, payload, currentLength, index);
		}

		// Defaults run after either branch, so sizes left at zero, empty or null ids, and a
		// compression bit of -1 are replaced before the caller sees the result.
		populateDefaultValues(peerDescription);
		return peerDescription;
	}

	/**
	 * Reads the same five header bytes as an offer, then the status byte at offset 5.
	 */
	public static SAPeerDescriptionParams parseConfirmMessage(SABuffer buffer, int minimumPayloadLength) {
		int index = 0;
		SAPeerDescriptionParams peerDescription;

		SALog.d(TAG, "parseConfirmMessage minPayloadLen: " + minimumPayloadLength);
		byte[] payload = buffer.getBuffer();
		if (buffer.getLength() < minimumPayloadLength) {
			SALog.e(TAG, "parseConfirmMessage: improper payload with length: " + buffer.getLength());
			return null;
		}
		peerDescription = new SAPeerDescriptionParams();

		// Parse Message Type
		peerDescription.setMessageType(payload[index]);

		// Parse Protocol Version
		index++;
		peerDescription.setProtocolVersion(((payload[index] << 8) & 0xFFFF)
				| ((payload[index + 1] << 0) & 0xFF));

		// Parse Software Version
		index += 2;
		peerDescription.setSoftwareVersion(((payload[index] << 8) & 0xFFFF)
				| ((payload[index + 1] << 0) & 0xFF));

		// Status
		index += 2;
		peerDescription.setStatus(payload[index]);
		return peerDescription;
	}

	/**
	 * Writes the mode byte at index, then a count byte, then, for each id in negotiableParams, the
	 * id byte followed by its value. Ids [1, 3] produce count 2, id 1 with four APDU bytes and id
	 * 3 with two max-session bytes: ten bytes from index in all.
	 */
	private static void composeFeatureParameters(SAMessage message, SAPeerDescriptionParams peerDescription, int index) {
		byte sapLayerModes = 0;

		SALog.v(TAG, "Composing Feature Parameters ... ");

		sapLayerModes = composeSapLayerModes(peerDescription);
		message.setPayloadData(index, sapLayerModes);
		index += 1;

		List<Integer> negotiableParamsList = peerDescription.getNegotiableParams();

		// A null or empty list still emits a zero count byte, so the parser finds a count after
		// the modes.
		if (null != negotiableParamsList && !negotiableParamsList.isEmpty()) {
			int paramCount = negotiableParamsList.size();
			// The count and each id are narrowed to one byte.
			message.setPayloadData(index++, (byte) paramCount);
			SALog.v(TAG, "No. of Negotiated Parameters: " + paramCount);

			for (int paramId : negotiableParamsList) {
				message.setPayloadData(index++, (byte) paramId);
				switch (paramId) {
				case 1: // APDU size
					message.setPayloadData(index++, (byte) ((peerDescription.getAPDUSize() >> 24) & 0xFF));
					message.setPayloadData(index++, (byte) ((peerDescription.getAPDUSize() >> 16) & 0xFF));
					message.setPayloadData(index++, (byte) ((peerDescription.getAPDUSize() >> 8) & 0xFF));
					message.setPayloadData(index++, (byte) ((peerDescription.getAPDUSize() >> 0) & 0xFF));
					break;

				case 2: // SSDU size
					message.setPayloadData(index++, (byte) ((peerDescription.getSSDUSize() >> 8) & 0xFF));
					message.setPayloadData(index++, (byte) ((peerDescription.getSSDUSize() >> 0) & 0xFF));
					break;

				case 3: // max number of sessions
					message.setPayloadData(index++, (byte) ((peerDescription.getMaxSessions() >> 8) & 0xFF));
					message.setPayloadData(index++, (byte) ((peerDescription.getMaxSessions() >> 0) & 0xFF));
					break;

				case 4: // session layer timeout
					message.setPayloadData(index++, (byte) ((peerDescription.getSLTimeout() >> 8) & 0xFF));
					message.setPayloadData(index++, (byte) ((peerDescription.getSLTimeout() >> 0) & 0xFF));
					break;

				case 5: // TL window size
					message.setPayloadData(index++, (byte) ((peerDescription.getTLWindowSize() >> 8) & 0xFF));
					message.setPayloadData(index++, (byte) ((peerDescription.getTLWindowSize() >> 0) & 0xFF));
					break;

				case 6: // product id
					// String parameters are length-prefixed: one length byte, then at most 32
					// bytes, with the cap taken from the string's character count.
					String productId = peerDescription.getProductId();
					int productIdFinalLengthToSend = ((productId.length() > 32)
							? 32 : productId.length());
					message.setPayloadData(index++, (byte) productIdFinalLengthToSend);
					message.setPayloadDataRange(productId.getBytes(Charset.forName("UTF-8")), 0, index, productIdFinalLengthToSend);
					index += productIdFinalLengthToSend;
					break;

				case 7: // manufacturer id
					String manufacturerId = peerDescription.getManufacturerId();
					int manufacturerIdFinalLengthToSend = ((manufacturerId.length() > 32)
							? 32 : manufacturerId.length());
					message.setPayloadData(index++, (byte) manufacturerIdFinalLengthToSend);
					message.setPayloadDataRange(manufacturerId.getBytes(Charset.forName("UTF-8")), 0, index, manufacturerIdFinalLengthToSend);
					index += manufacturerIdFinalLengthToSend;
					break;

				case 8: // friendly name
					String friendlyName = peerDescription.getFriendlyName();
					int friendlyNameFinalLengthToSend = ((friendlyName.length() > 32)
							? 32 : friendlyName.length());
					message.setPayloadData(index++, (byte) friendlyNameFinalLengthToSend);
					message.setPayloadDataRange(friendlyName.getBytes(Charset.forName("UTF-8")), 0, index, friendlyNameFinalLengthToSend);
					index += friendlyNameFinalLengthToSend;
					break;

				case 9: // provided service profile id
					String providedServiceProfileId = peerDescription.getProfileIdProvidedService();
					int providedServiceProfileIdFinalLengthToSend = ((providedServiceProfileId.length() > 32)
							? 32 : providedServiceProfileId.length());
					message.setPayloadData(index++, (byte) providedServiceProfileIdFinalLengthToSend);
					message.setPayloadDataRange(providedServiceProfileId.getBytes(Charset.forName("UTF-8")), 0, index, providedServiceProfileIdFinalLengthToSend);
					index += providedServiceProfileIdFinalLengthToSend;
					break;

				case 10: // device category
					// The device category is written as a single byte with no length prefix.
					message.setPayloadData(index++, peerDescription.getDevCategory());
					break;

				case 11: // compression bit
					message.setPayloadData(index++, (byte) (peerDescription.getCompressionBit() & 0xFF));
					break;

				case 12: // service profile count
					message.setPayloadData(index++, (byte) ((peerDescription.getServiceProfileCount() >> 0) & 0xFF));
					break;

				// An unrecognized id is written with no value bytes after it.
				default:
					break;
				}
			}
		} else {
			// Here index is the position just after the mode byte.
			message.setPayloadData(index, (byte) 0);
		}
	}

	/**
	 * Consumes the mode byte, a count byte, then that many id-tagged values, checking each read
	 * against payloadLength. A truncated value sets featureParamsCount to 0, so the decrement at
	 * the loop end makes it -1 and parsing stops, keeping whatever was already set.
	 */
	private static void parseFeatureParameters(SAPeerDescriptionParams peerDescription, final byte[] payload,
			int payloadLength, int index) {
		int featureParamsCount = 0;

		SALog.v(TAG, "Parsing Feature Parameters ... ");

		if (index >= payloadLength) {
			SALog.e(TAG, "Error while Parsing modes of PD Message");
			return;
		}

		// Parse Booleans
		parseBooleanParameters(peerDescription, payload[index]);
		index += 1;

		if (index >= payloadLength) {
			SALog.e(TAG, "Error while Parsing parameter count of PD Message");
			return;
		}

		// The count is a signed byte, so 0x80 and above read as negative and the loop is skipped
		// entirely.
		featureParamsCount = payload[index++];
		SALog.v(TAG, "featureParamsCount: " + featureParamsCount);

		while (featureParamsCount > 0) {// Loop to parse all params sent in
										// the message
			if (index >= payloadLength) {
				SALog.e(TAG, "Error while Parsing parameter id of PD Message");
				break;
			}
			// The id byte is consumed before the switch, so each case starts at its value bytes.
			switch (payload[index++]) {
			case 1: // APDU size
				// Four bytes are required after the id; otherwise the loop is ended as described
				// above.
				if (index + 4 <= payloadLength) {
					peerDescription
							.setAPDUSize((payload[index++] << 24)
									| ((payload[index++] << 16) & 0xFFFFFF)
									| ((payload[index++] << 8) & 0xFFFF)
									| (payload[index++] & 0xFF));
				} else {
					SALog.e(TAG, "Error while Parsing APDU of PD Message");
					featureParamsCount = 0;
				}
				break;

			case 2: // SSDU size
				if (index + 2 <= payloadLength) {
					peerDescription.setSSDUSize(
							((payload[index++] << 8) & 0xFFFF) | (payload[index++] & 0xFF));
				} else {
					SALog.e(TAG, "Error while Parsing SSDU of PD Message");
					featureParamsCount = 0;
				}
				break;

			case 3: // max number of sessions
				if (index + 2 <= payloadLength) {
					peerDescription.setMaxSessions(
							((payload[index++] << 8) & 0xFFFF) | (payload[index++] & 0xFF));
				} else {
					SALog.e(TAG, "Error while Parsing SL Max sessions of PD Message");
					featureParamsCount = 0;
				}
				break;

			case 4: // session layer timeout
				if (index + 2 <= payloadLength) {
					peerDescription.setSLTimeout(
							((payload[index++] << 8) & 0xFFFF) | (payload[index++] & 0xFF));
				} else {
					SALog.e(TAG, "Error while Parsing SL timeout of PD Message");
					featureParamsCount = 0;
				}
				break;

			case 5: // TL window size
				if (index + 2 <= payloadLength) {
					peerDescription.setTLWindowSize(
							((payload[index++] << 8) & 0xFFFF) | (payload[index++] & 0xFF));
				} else {
					SALog.e(TAG, "Error while Parsing TL Window Size of PD Message");
					featureParamsCount = 0;
				}
				break;

			case 6: // product id
				if (index + 1 > payloadLength) {
					SALog.e(TAG, "Error while Parsing Product Id of PD Message");
					featureParamsCount = 0;
					// This break leaves only the switch; the zeroed count is what ends the loop.
					break;
				}
				// The length is a signed byte: zero, or values of 0x80 and above, skip the string
				// without consuming its bytes, and the field keeps its previous value.
				int productIdLength = payload[index++];
				if (productIdLength > 0) {
					if (index + productIdLength > payloadLength) {
						SALog.e(TAG, "Error while Parsing Product Id of PD Message");
						featureParamsCount = 0;
						break;
					}
					peerDescription.setProductId(
							new String(payload, index, productIdLength, Charset.forName("UTF-8")));
					index += productIdLength;
				}
				break;

			case 7: // manufacturer id
				if (index + 1 > payloadLength) {
					SALog.e(TAG, "Error while Parsing Manufacturer Id of PD Message");
					featureParamsCount = 0;
					break;
				}
				int manufacturerIdLength = payload[index++];
				if (manufacturerIdLength > 0) {
					if (index + manufacturerIdLength > payloadLength) {
						SALog.e(TAG, "Error while Parsing Manufacturer Id of PD Message");
						featureParamsCount = 0;
						break;
					}
					peerDescription.setManufacturerId(
							new String(payload, index, manufacturerIdLength, Charset.forName("UTF-8")));
					index += manufacturerIdLength;
				}
				break;

			case 8: // friendly name
				if (index + 1 > payloadLength) {
					SALog.e(TAG, "Error while Parsing Friendly Name of PD Message");
					featureParamsCount = 0;
					break;
				}
				int friendlyNameLength = payload[index++];
				if (friendlyNameLength > 0) {
					if (index + friendlyNameLength > payloadLength) {
						SALog.e(TAG, "Error while Parsing Friendly Name of PD Message");
						featureParamsCount = 0;
						break;
					}
					peerDescription.setFriendlyName(
							new String(payload, index, friendlyNameLength, Charset.forName("UTF-8")));
					index += friendlyNameLength;
				}
				break;

			case 9: // provided service profile id
				if (index + 1 > payloadLength) {
					SALog.e(TAG, "Error while Parsing Service Profile Id of PD Message");
					featureParamsCount = 0;
					break;
				}
				int providedServiceProfileLength = payload[index++];
				if (providedServiceProfileLength > 0) {
					if (index + providedServiceProfileLength > payloadLength) {
						SALog.e(TAG, "Error while Parsing Service Profile Id of PD Message");
						featureParamsCount = 0;
						break;
					}
					peerDescription.setProfileIdProvidedService(
							new String(payload, index, providedServiceProfileLength, Charset.forName("UTF-8")));
					index += providedServiceProfileLength;
				}
				break;

			case 10: // device category
				if (index + 1 <= payloadLength) {
					peerDescription.setDevCategory((payload[index++]));
				} else {
					SALog.e(TAG, "Error while Parsing Device Category of PD Message");
					featureParamsCount = 0;
				}
				break;

			case 11: // compression bit
				if (index + 1 <= payloadLength) {
					peerDescription.setCompressionBit(payload[index++]);
				} else {
					SALog.e(TAG, "Error while Parsing Compression bit of PD Message");
					featureParamsCount = 0;
				}
				break;

			case 12: // service profile count
				if (index + 1 <= payloadLength) {
					peerDescription.setServiceProfileCount(payload[index++] & 0xFF);
				} else {
					SALog.e(TAG, "Error while Parsing service profile count field of PD Message");
					featureParamsCount = 0;
				}
				break;

			default:
				// An unknown id has no known width, so only the id byte is consumed and the next
				// byte is read as the following id.
				SALog.e(TAG, "Error: Unknown parameter");
				break;
			}
			// Every iteration counts against featureParamsCount, unknown ids included.
			featureParamsCount--;
		} // End of While loop.
	}

	// Fill in default values for parameters the peer did not provide.
	private static void populateDefaultValues(SAPeerDescriptionParams peerDescription) {
		// Each numeric field is replaced only when it reads exactly zero, so any value parsed from
		// the message, however small, is kept.
		if (peerDescription.getAPDUSize() == 0) {
			peerDescription.setAPDUSize(2097152);
		}

		if (peerDescription.getSSDUSize() == 0) {
			peerDescription.setSSDUSize(65531);
		}

		if (peerDescription.getCSDUSize() == 0) {
			peerDescription.setCSDUSize(65531);
		}

		if (peerDescription.getMaxSessions() == 0) {
			peerDescription.setMaxSessions(1022);
		}

		if (peerDescription.getSLTimeout() == 0) {
			peerDescription.setSLTimeout(10000);
		}

		if (peerDescription.getTLWindowSize() == 0) {
			peerDescription.setTLWindowSize(10);
		}

		// Empty strings count as absent, so a zero-length id field also falls back to the fixed
		// default; the friendly name gets no default.
		if ((peerDescription.getProductId() == null) || peerDescription.getProductId().isEmpty()) {
			peerDescription.setProductId("GEAR");
		}

		if (null == peerDescription.getManufacturerId() || peerDescription.getManufacturerId().isEmpty()) {
			peerDescription.setManufacturerId("SAMSUNG");
		}

		// Only -1 is treated as unset for compression; a parsed 0 stays.
		if (peerDescription.getCompressionBit() == -1) {
			peerDescription.setCompressionBit(1);
		}
	}

	/**
	 * Packs CL mode into bits 0-1, auth mode into bits 2-3 and TL mode from bit 4 up; CL 1, auth 2
	 * and TL 3 give 1 | 8 | 48 = 57 (0x39).
	 */
	private static byte composeSapLayerModes(SAPeerDescriptionParams peerDescription) {
		byte sapLayerModes = 0;

		sapLayerModes = (byte) (peerDescription.getCLMode() | (peerDescription.getAuthMode() << 2));
		sapLayerModes = (byte) (sapLayerModes | (peerDescription.getTLMode() << 4));

		SALog.v(TAG, "Combined CL/Auth/TL Modes : " + sapLayerModes);

		return sapLayerModes;
	}

	private static void parseBooleanParameters(SAPeerDescriptionParams peerDescription, byte sapLayerModes) {
		// Inverse of composeSapLayerModes: 0x39 splits into CL 1, auth (0x39 >> 2) & 3 = 2 and TL
		// (0x39 >> 4) & 7 = 3. TL is masked to three bits, so bit 7 is ignored.
		byte CLMode = (byte) (sapLayerModes & 0x03);
		byte AuthMode = (byte) ((sapLayerModes >> 2) & 0x03);
		byte TLMode = (byte) ((sapLayerModes >> 4) & 0x07);

		SALog.v(TAG, "CLMode: " + CLMode + " AuthMode: " + AuthMode + " TLMode: " + TLMode);

		peerDescription.setCLMode(CLMode);
		peerDescription.setAuthMode(AuthMode);
		peerDescription.setTLMode(TLMode);
	}
	
	/**
	 * Requires both a lite config code and protocol version 1025 (0x0401) or later. Compose and
	 * parse call it on the same two fields, so both sides choose the same offer layout.
	 */
	private static boolean isLiteDevice(SAPeerDescriptionParams params) {
		return (SAFrameworkUtils.isLiteConfigCode(params.getConfigCode()) && (params.getProtocolVersion() >= 1025));
	}
}
