/*
 * Builds and parses the byte payload of peer-description messages exchanged with a connected
 * device. composeMessage writes fields in a fixed order: type, versions, an optional status, a
 * configuration code, size and mode fields, ';'-terminated text fields, then fields gated on
 * protocol version. parseMessage reads the same layout back, checks bounds before each field and
 * returns null on any shortfall or mismatch. composeErrorMessage and composeSuccessMessage write
 * only a one- or two-byte header into a packet of the requested length. textFieldLength gives the
 * capped byte count for the name fields, and it can be used to size the payload before composing.
 */
package com.samsung.discovery.pd;

import com.samsung.accessory.session.SAMessage;
import com.samsung.accessory.utils.buffer.SABuffer;
import com.samsung.accessory.utils.logging.SALog;

import java.nio.charset.Charset;

/**
 * Utils class -  Responsible for construction of required PD message and Parsing PD messages
 */
public class SAPdMessageUtils {

    private static final String TAG = SAPdMessageUtils.class.getSimpleName();

    /**
     * Writes type byte 8 at offset 0 and the error code at offset 1, so length must be at least 2;
     * bytes past offset 1 are not written here.
     */
    public static SAMessage composeErrorMessage(byte errorCode, int length) {
        SALog.w(TAG, "composeErrorMessage: " + errorCode);
        SAMessage message = SAMessage.createToSendDevicePacket(length);
        // message type: error
        message.setPayloadData(0, (byte) 8);
        message.setPayloadData(1, errorCode);
        return message;
    }

    /**
     * Writes only type byte 9 at offset 0; length is the full payload size requested from
     * SAMessage.
     */
    public static SAMessage composeSuccessMessage(int length) {
        SALog.v(TAG, "composeSuccessMessage ");
        SAMessage message = SAMessage.createToSendDevicePacket(length);
        // message type: success
        message.setPayloadData(0, (byte) 9);
        return message;
    }

    /** The bytes composeMessage writes for a name: its UTF-8 length, at most 32. */
    public static int textFieldLength(String str) {
        // Counts encoded bytes, not characters: "é" is one char but two UTF-8 bytes. A 40-byte
        // name returns 32, the most composeMessage copies and the most parseMessage reads for a
        // name field.
        int length = str.getBytes(Charset.forName("UTF-8")).length;
        return (length > 32) ? 32 : length;
    }

    /**
     * payloadLen must already cover every byte written for this type and protocol version, because
     * the message is allocated once at that size and index only grows. All multi-byte numbers are
     * written big-endian: protocol version 769 (0x0301) becomes bytes 0x03, 0x01.
     */
    public static SAMessage composeMessage(SAPeerDescriptionParams params, int type, int status, int payloadLen) {

        int index = 0;
        SALog.d(TAG, "composeMessage payloadLen: " + payloadLen);
        SAMessage message = SAMessage.createToSendDevicePacket(payloadLen);

        // Offset 0 always holds the type, which is the byte parseMessage compares with its
        // expected type.
        message.setPayloadData(index, (byte) type);
        index++;

        //ProtocolVersion 2 bytes
        message.setPayloadData(index, (byte) ((params.getProtocolVersion() >> 8) & 0xFF));
        index++;
        message.setPayloadData(index, (byte) ((params.getProtocolVersion() >> 0) & 0xFF));
        index++;

        //Software Version 2 bytes
        message.setPayloadData(index, (byte) ((params.getSoftwareVersion() >> 8) & 0xFF));
        index++;
        message.setPayloadData(index, (byte) ((params.getSoftwareVersion() >> 0) & 0xFF));
        index++;

        //status - 1 byte
        if (type == 6 || type == 7) {
            // Only types 6 and 7 carry a status byte; for other types the configuration code
            // follows the software version directly.
            message.setPayloadData(index, (byte) status);
            index++;
        }

        // Type 7 stops after the status, so its payload is six bytes: type, two version pairs and
        // the status.
        if ((type == 7)) {
            return message;
        }
        // configuration code
        message.setPayloadData(index, (byte) 2);
        index++;

        //APDU - 4 bytes
        message.setPayloadData(index, (byte) ((params.getAPDUSize() >> 24) & 0xFF));
        index++;
        message.setPayloadData(index, (byte) ((params.getAPDUSize() >> 16) & 0xFF));
        index++;
        message.setPayloadData(index, (byte) ((params.getAPDUSize() >> 8) & 0xFF));
        index++;
        message.setPayloadData(index, (byte) ((params.getAPDUSize() >> 0) & 0xFF));
        index++;

        //SSDU - 2 bytes
        message.setPayloadData(index, (byte) ((params.getSSDUSize() >> 8) & 0xFF));
        index++;
        message.setPayloadData(index, (byte) ((params.getSSDUSize() >> 0) & 0xFF));
        index++;

        //SL Max Sessions - 2 bytes
        message.setPayloadData(index, (byte) ((params.getMaxSessions() >> 8) & 0xFF));
        index++;
        message.setPayloadData(index, (byte) ((params.getMaxSessions() >> 0) & 0xFF));
        index++;

        //SL Timeout - 2 bytes
        message.setPayloadData(index, (byte) ((params.getSLTimeout() >> 8) & 0xFF));
        index++;
        message.setPayloadData(index, (byte) ((params.getSLTimeout() >> 0) & 0xFF));
        index++;

        //TL Mode - 1 bytes
        message.setPayloadData(index, params.getTLMode());
        index++;

        //TL WindowSize - 2 bytes
        message.setPayloadData(index, (byte) ((params.getTLWindowSize() >> 8) & 0xFF));
        index++;
        message.setPayloadData(index, (byte) ((params.getTLWindowSize() >> 0) & 0xFF));
        index++;

        //CL Mode - 1 bytes
        message.setPayloadData(index, params.getCLMode());
        index++;

        //Product ID, at most 32 bytes
        String str = params.getProductId();
        // Copies only the first length encoded bytes, so a 40-byte id contributes 32 bytes and
        // index advances by 32 before the separator.
        int length = textFieldLength(str);
        message.setPayloadDataRange(str.getBytes(Charset.forName("UTF-8")), 0, index, length);
        index += length;

        // ';' field separator
        message.setPayloadData(index, (byte) 59);
        index++;

        // Add the MANUFACTURER NAME
        str = params.getManufacturerId();
        length = textFieldLength(str);
        message.setPayloadDataRange(str.getBytes(Charset.forName("UTF-8")), 0, index, length);
        index += length;

        message.setPayloadData(index, (byte) 59);
        index++;

        //Friendly Name
        str = params.getFriendlyName();
        length = textFieldLength(str);
        message.setPayloadDataRange(str.getBytes(Charset.forName("UTF-8")), 0, index, length);
        index += length;

        message.setPayloadData(index, (byte) 59);
        index++;

        //ProfileIDProvidedService

        str = params.getProfileIdProvidedService();

        // This field has no 32-byte cap, and parseMessage likewise reads it up to the next ';'
        // without a length limit.
        message.setPayloadDataRange(str.getBytes(Charset.forName("UTF-8")), 0, index, str.length());
        index += str.length();

        message.setPayloadData(index, (byte) 59);
        index++;

        // Set PEERID (36 bytes) only when present
        if (params.getPeerId() != null) {
            // Copies exactly 36 bytes of the encoded peer id and advances by 36; when the id is
            // null nothing is written, so payloadLen must not count those bytes.
            message.setPayloadDataRange(params.getPeerId().getBytes(Charset.forName("UTF-8")), 0, index, 36);
            index += 36;
        } else {
            SALog.v(TAG, "Peer PD version does not support SCS");
        }
        // DEVICECATEGORY is supported from protocol ver:0x0301
        if (params.getProtocolVersion() >= 769) {
            // The category takes one byte, and payloadLen must include it for these versions.
            SALog.v(TAG, "Adding device category: " + params.getDevCategory());
            message.setPayloadData(index, params.getDevCategory());
            index++;
        }

        // compression bit and service profile count from protocol ver:0x0303
        if (params.getProtocolVersion() >= 771) {
            // The compression bit and the profile count are each narrowed to a single byte.
            message.setPayloadData(index, (byte) params.getCompressionBit());
            index++;
            message.setPayloadData(index, (byte) params.getServiceProfileCount());
            index++;
        }

        return message;
    }

    /**
     * Expects the first byte to equal messageType and reads each field only after checking that
     * enough bytes remain. A short field, a wrong type or a rejected status returns null. Type 8
     * stops after the error code and type 7 after the status. The version-gated trailing fields
     * are optional: a missing one is logged, and compression and profile count then get the
     * defaults 0 and -1.
     */
    public static SAPeerDescriptionParams parseMessage(SABuffer packet, int messageType) {
        byte[] sendbuffer = packet.getBuffer();
        SALog.v(TAG, "parseMessage payload length: " + packet.getLength() + " buffer length: " + packet.getBufferLength());

        // An empty backing array, or one longer than 1024 bytes, is refused before any field is
        // read.
        if ((sendbuffer.length == 0) || (sendbuffer.length > 1024)) {
            SALog.e(TAG, "parseMessage: payload is null or exceeded than limit");
            return null;
        }

        SAPeerDescriptionParams params = new SAPeerDescriptionParams();
        int currentIndex = 0;
        if ((currentIndex + 1) <= (sendbuffer.length)) {
            // Verify the Message Type
            if (messageType == sendbuffer[currentIndex]) {
                // The type is stored only when it matches the caller's expected type; any mismatch
                // rejects the whole payload.
                params.setMessageType(sendbuffer[currentIndex]);
            } else {
                SALog.e(TAG, "Error while Parsing MessageType of PD Message");
                return null;
            }
            currentIndex++;
        } else {
            SALog.e(TAG, "Error while Parsing MessageType of PD Message");
            return null;
        }

        // error message
        if (params.getMessageType() == 8) {
            // Type 8 holds only the error code after the type byte, so a two-byte payload is
            // complete.
            if ((currentIndex + 1 <= (sendbuffer.length))) {
                params.setErrorCode(sendbuffer[currentIndex]);
            } else {
                SALog.e(TAG, "Error while Parsing error code of PD Message");
                return null;
            }
            return params;
        }
        // Big-endian 16-bit read. The sign-extended first byte is shifted and masked to 16 bits
        // and the second masked to 8, so bytes 0x83, 0x01 give 0x8301 rather than a negative
        // value.
        if ((currentIndex + 2) <= (sendbuffer.length)) {
            params.setProtocolVersion(

                    ((sendbuffer[currentIndex] << 8) & 0xFFFF)
                            | (sendbuffer[currentIndex + 1] & 0xFF));
            currentIndex += 2;
        } else {
            SALog.e(TAG, "Error while Parsing Protocol Version of PD Message");
            return null;
        }

        if (currentIndex + 2 <= (sendbuffer.length)) {
            params.setSoftwareVersion(

                    ((sendbuffer[currentIndex] << 8) & 0xFFFF)
                            | (sendbuffer[currentIndex + 1] & 0xFF));
            currentIndex += 2;
        } else {
            SALog.e(TAG, "Error while Parsing Software Version of PD Message");
            return null;
        }

        if (params.getMessageType() == 6
                || params.getMessageType() == 7) {
            if (currentIndex + 1 <= (sendbuffer.length)) {
                // status 1 means the request was rejected
                if (sendbuffer[currentIndex] == 1) {
                    // A rejection returns null, the same as a malformed payload, so callers cannot
                    // tell the two apart by the return value.
                    SALog.e(TAG, "Rejected the Peer information Request");
                    return null;
                }
            } else {
                SALog.e(TAG, "Error while Parsing Status code of PD Message");
                return null;
            }
            // Any status other than 1 is stored and parsing continues.
            params.setStatus(sendbuffer[currentIndex]);
            currentIndex++;
            // Type 7 is complete after the status; type 6 goes on to the full configuration block.
            if (params.getMessageType() == 7) {
                return params;
            }
        }

        // Configuration Code
        if (currentIndex + 1 <= (sendbuffer.length)) {
            params.setConfigCode(sendbuffer[currentIndex]);
            currentIndex++;
        } else {
            SALog.e(TAG, "Error while Parsing Configuration Code of PD Message");
            return null;
        }

        // APDU
        if (currentIndex + 4 <= (sendbuffer.length)) {
            // Four bytes big-endian; for example, 0x00, 0x00, 0x10, 0x00 yields 4096.
            params.setAPDUSize(

                    (sendbuffer[currentIndex] << 24)
                            | ((sendbuffer[currentIndex + 1] << 16) & 0xFFFFFF)
                            | ((sendbuffer[currentIndex + 2] << 8) & 0xFFFF)
                            | (sendbuffer[currentIndex + 3] & 0xFF));
            currentIndex += 4;
        } else {
            SALog.e(TAG, "Error while Parsing Apdu of PD Message");
            return null;
        }

        // SSDU
        if (currentIndex + 2 <= (sendbuffer.length)) {
            params.setSSDUSize(
                    ((sendbuffer[currentIndex] << 8) & 0xFFFF)
                            | (sendbuffer[currentIndex + 1] & 0xFF));
            currentIndex += 2;
        } else {
            SALog.e(TAG, "Error while Parsing Ssdu of PD Message");
            return null;
        }

        //SL Max Sessions
        if (currentIndex + 2 <= (sendbuffer.length)) {
            params.setMaxSessions(
                    (sendbuffer[currentIndex] << 8 & 0xFFFF)
                            | (sendbuffer[currentIndex + 1] & 0xFF
                    ));
            currentIndex += 2;
        } else {
            SALog.e(TAG, "Error while Parsing SL Max sessions of PD Message");
            return null;
        }

        //SL Timeout
        if (currentIndex + 2 <= (sendbuffer.length)) {
            params.setSLTimeout(
                    (sendbuffer[currentIndex] << 8 & 0xFFFF)
                            | (sendbuffer[currentIndex + 1] & 0xFF
                    ));
            currentIndex += 2;
        } else {
            SALog.e(TAG, "Error while Parsing SL timeout of PD Message");
            return null;
        }

        //TL Mode
        if (currentIndex + 1 <= (sendbuffer.length)) {
            params.setTLMode(
                    sendbuffer[currentIndex]
            );
            currentIndex++;
        } else {
            SALog.e(TAG, "Error while Parsing TL mode of PD Message");
            return null;
        }

        //TL Window Size
        if (currentIndex + 2 <= (sendbuffer.length)) {
            params.setTLWindowSize(
                    (sendbuffer[currentIndex] << 8 & 0xFFFF)
                            | (sendbuffer[currentIndex + 1] & 0xFF)
            );
            currentIndex += 2;
        } else {
            SALog.e(TAG, "Error while Parsing TL Window Size of PD Message");
            return null;
        }

        //CL Mode
        if (currentIndex + 1 <= (sendbuffer.length)) {
            params.setCLMode(sendbuffer[currentIndex]);
            currentIndex++;
        } else {
            SALog.e(TAG, "Error while Parsing CL mode of PD Message");
            return null;
        }

        //Product Name, up to the ';' separator or 32 bytes
        String str = null;
        byte[] bbuf = null;
        int bytesparsed = currentIndex;

        // Scans forward until a ';' or until 32 bytes from the field start, whichever comes first.
        // Reaching the end of the array first returns null, so the field must be followed by at
        // least one more byte.
        while (true) {
            if (currentIndex >= sendbuffer.length) {
                SALog.e(TAG, "Error while parsing ProductId of PD Message");
                return null;
            }
            if ((sendbuffer[currentIndex] == 59)
                    || (currentIndex - bytesparsed >= 32)) {
                break;
            }
            currentIndex++;
        }

        // A ';' right at the field start means an empty id, which is refused.
        if ((currentIndex - bytesparsed) == 0) {
            SALog.e(TAG, "Error while parsing ProductId of PD Message");
            return null;
        }

        // Copies exactly the scanned bytes, excluding the byte the scan stopped on, and decodes
        // them as UTF-8.
        bbuf = new byte[currentIndex - bytesparsed];
        System.arraycopy(sendbuffer, bytesparsed, bbuf, 0, bbuf.length);
        str = new String(bbuf, Charset.forName("UTF-8"));
        params.setProductId(str);
        // Skips the byte the scan stopped on. That is the ';', or for a 32-byte field the byte
        // right after it, which composeMessage writes as ';'.
        currentIndex++;

        //Manufacture Name
        bytesparsed = currentIndex;
        while (true) {
            if (currentIndex >= sendbuffer.length) {
                SALog.e(TAG, "Error while Parsing ManufacturerName of PD Message");
                return null;
            }
            if ((sendbuffer[currentIndex] == 59)
                    || (currentIndex - bytesparsed >= 32)) {
                break;
            }
            currentIndex++;
        }

        if ((currentIndex - bytesparsed) == 0) {
            SALog.e(TAG, "Error while Parsing ManufacturerName of PD Message");
            return null;
        }
        bbuf = new byte[currentIndex - bytesparsed];
        System.arraycopy(sendbuffer, bytesparsed, bbuf, 0, bbuf.length);
        str = new String(bbuf, Charset.forName("UTF-8"));
        params.setManufacturerId(str);
        currentIndex++;
        // The friendly name uses the same bounded scan, with the same 32-byte limit and the same
        // rejection of an empty field.
        bytesparsed = currentIndex;
        while (true) {
            if (currentIndex >= sendbuffer.length) {
                SALog.e(TAG, "Error while Parsing friendlyName of PD Message");
                return null;
            }
            if ((sendbuffer[currentIndex] == 59)
                    || (currentIndex - bytesparsed >= 32)) {
                break;
            }
            currentIndex++;
        }

        // Friendly Name
        if ((currentIndex - bytesparsed) == 0) {
            SALog.e(TAG, "Error while Parsing friendlyName of PD Message");
            return null;
        }
        bbuf = new byte[currentIndex - bytesparsed];
        System.arraycopy(sendbuffer, bytesparsed, bbuf, 0, bbuf.length);
        str = new String(bbuf, Charset.forName("UTF-8"));
        params.setFriendlyName(str);
        currentIndex++;

        // ProfileIdProvidedService
        bytesparsed = currentIndex;
        // Unlike the three name fields, this scan has no 32-byte limit and stops only at a ';' or
        // the end of the array.
        while (true) {
            if (currentIndex >= sendbuffer.length) {
                SALog.e(TAG, "Error while Parsing ProfileIdProvidedService of PD Message");
                return null;
            }
            if (sendbuffer[currentIndex] == 59) {
                break;
            }
            currentIndex++;
        }
        if ((currentIndex - bytesparsed) == 0) {
            SALog.e(TAG, "Error while Parsing ProfileIdProvidedService of PD Message");
            return null;
        }
        bbuf = new byte[currentIndex - bytesparsed];
        System.arraycopy(sendbuffer, bytesparsed, bbuf, 0, bbuf.length);
        str = new String(bbuf, Charset.forName("UTF-8"));
        params.setProfileIdProvidedService(str);
        currentIndex++;

        // Get PEERID (36 bytes) from protocol ver:0x0206
        if (params.getProtocolVersion() >= 518 && currentIndex + 36 <= (sendbuffer.length)) {
            // The id is read only when the version allows it and all 36 bytes are present;
            // otherwise it stays unset and the parse still succeeds.
            bbuf = new byte[36];
            bytesparsed = currentIndex;
            System.arraycopy(sendbuffer, bytesparsed, bbuf, 0, bbuf.length);
            str = new String(bbuf, Charset.forName("UTF-8"));
            params.setPeerId(str);
            currentIndex += 36;
        } else {
            SALog.i(TAG, "Peer PD version does not support SCS");
        }

        // Get DEVICECATEGORY from protocol ver:0x0301
        if (params.getProtocolVersion() >= 769 && (currentIndex + 1 <= packet.getLength())) {
            // From here the bound is packet.getLength() instead of the array length, and a missing
            // category byte is logged, not treated as an error.
            params.setDevCategory(sendbuffer[currentIndex]);
            currentIndex++;
        } else {
            SALog.e(TAG, "DeviceCategory is not Supported in PD Message ver: 0x" + Integer.toHexString(params.getProtocolVersion()));
        }

        // compression bit and service profile count from protocol ver:0x0303
        if (params.getProtocolVersion() >= 771 && (currentIndex + 1 <= packet.getLength())) {
            params.setCompressionBit(sendbuffer[currentIndex]);
            currentIndex++;
        } else {
            SALog.d(TAG, "Compression is not Supported in PD Message ver: 0x" + Integer.toHexString(params.getProtocolVersion()));
            // 0 is the default when the peer's version or the remaining length leaves no
            // compression byte.
            params.setCompressionBit(0);
        }

        // The profile count is the last field read, so currentIndex is not advanced; -1 marks a
        // peer that did not send it.
        if (params.getProtocolVersion() >= 771 && (currentIndex + 1 <= packet.getLength())) {
            params.setServiceProfileCount(sendbuffer[currentIndex]);
        } else {
            SALog.d(TAG, "Selective Capex is not Supported in PD Message ver: 0x" + Integer.toHexString(params.getProtocolVersion()));
            params.setServiceProfileCount(-1);
        }

        return params;
    }
}
