/*
 * Builds and parses a byte frame made of fixed-width big-endian numbers, then semicolon-terminated
 * name strings, then an optional 36-byte peer id. composeProtocolFrame sizes its buffer with
 * length() and writes this instance's names together with the link settings held in a
 * SAPeerDescriptionParams. parseProtocolFrame reads the same layout back: it stores the header
 * fields and names in this instance and returns the link settings in a new
 * SAPeerDescriptionParams. The names are state shared by both methods, so parsing a frame changes
 * the names a later compose on the same instance sends. Both methods handle the peer id only when
 * the protocol version is at least 518.
 */
package com.samsung.discovery.api;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;

import com.samsung.accessory.platform.SAPlatformUtils;
import com.samsung.accessory.utils.logging.SALogger;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class SAPeerDescription {
    private static final String ENCODING_FORMAT = "UTF-8";
    private static final String TAG = SAPeerDescription.class.getSimpleName();
    /**
     * Ends every name field; the parser scans forward for this byte to find where each name stops.
     */
    private static final byte SA_DELIMITER = ';';
    /**
     * A status byte with this value in a type 6 frame makes parseProtocolFrame give up and return
     * null.
     */
    private static final int SA_PEER_REQUEST_REJECT = 1;
    /**
     * Size of the peer id slot, both the bytes length() reserves and the bytes copied to or from
     * the frame.
     */
    private static final int SA_PEERID_MAX_LENGTH = 36;
    /**
     * Cap on each name: longer names are cut to 32 bytes when composing, and scanning stops after
     * 32 bytes when parsing.
     */
    private static final int SA_PEER_INFO_STRINGS_MAX_LENGTH = 32;
    private static final int SA_MESSAGE_TYPE_FIELD_LENGTH = 1;
    private static final int SA_PROTOCOL_VERSION_FIELD_LENGTH = 2;
    private static final int SA_SOFTWARE_VERSION_FIELD_LENGTH = 2;
    private static final int SA_RESPONSE_STATUS_FIELD_LENGTH = 1;
    private static final int SA_STATUS_CODE_FIXED_LENGTH = 1;
    /**
     * The 20 bytes of fixed numbers (1 status, 2 protocol version, 2 software version, 1 config
     * code, 4 APDU, 2 SSDU, 2 sessions, 2 timeout, 1 TL mode, 2 window, 1 CL mode) plus the 4 name
     * delimiters.
     */
    private static final int SA_PEER_FRAGMENT_FIXED_LENGTH = 24;
    /**
     * 518 is 0x206, the same as the default protocol version below.
     */
    private static final int SA_SCS_MIN_VERSION = 518;
    private int mPayloadLen = 0;
    private byte mMessageType = 0;
    /**
     * composeProtocolFrame writes the version from its params argument, not this field; only
     * parseProtocolFrame overwrites it.
     */
    private int mAccessoryProtocolVersion = 0x206;// Samsung Accessory Protocol Version
    /**
     * Written into every composed frame; parseProtocolFrame overwrites it, so a compose after a
     * parse sends the peer's software version.
     */
    private int mAccessorySoftwareVersion = 0x201;// Samsung Accessory Software Version
    /**
     * Zero-filled until a parse copies a full 36-byte id in.
     */
    private byte[] mPeerId = new byte[SA_PEERID_MAX_LENGTH];
    private String mProductId = Build.MODEL; // Product ID
    private String mFriendlyName = "SAMSUNG"; // FriendlyName
    private String mManufacturerId = Build.MANUFACTURER; // Manufacturer Name
    private String mAccessoryProfileIdProvidedService; // Service Name
    private int mAPDUSize;
    private int mSSDUSize;
    private int mSessions;
    private int mTimeout;
    private byte mTlMode;
    private int mTlWindowSize;
    private byte mClMode;
    private byte mConfigCode;

    private static final int SA_SOFTWARE_VERSION = 0x201;// Software Version
    private static final int SA_APDU_LENGTH = 4;
    private static final int SA_SSDU_LENGTH = 2;
    private static final int SA_SESSION_MAX_LENGTH = 2;
    private static final int SA_SESSION_TIMEOUT_MAX_LENGTH = 2;
    private static final int SA_TRANSPORT_MODE_MAX_LENGTH = 1;
    private static final int SA_TRANSPORT_WINDOW_SIZE = 2;
    private static final int SA_CONNECTION_LAYER_MODE_MAX_LENGTH = 1;
    private static final int SA_CONFIG_CODE_LENGTH = 1;
    /**
     * composeProtocolFrame always writes this constant, whatever mConfigCode holds.
     */
    private static final byte SA_CONFIG_CODE = 2;
    /**
     * Updated only when a parsed frame has message type 6 and its status byte is not the reject
     * value.
     */
    private byte mStatus;

    /**
     * Only transType 2 changes the friendly name. It does so only when a default Bluetooth adapter
     * exists and reports a non-null address, and then takes the adapter's name.
     */
    public SAPeerDescription(int transType) {
        if (transType == 2) {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (btAdapter != null) {
                String btAddress = btAdapter.getAddress();
                if (btAddress != null) {
                    mFriendlyName = btAdapter.getName();
                }
            }
        }
        // Set for every transType, so length() and composeProtocolFrame always find a service
        // name.
        mAccessoryProfileIdProvidedService = "SWatch";
    }

    /**
     * Payload size for composeProtocolFrame: 24 fixed bytes, plus each name's char count (the
     * friendly name's UTF-8 byte count), plus the full 36-byte peer id slot. For example, ASCII
     * names of 7, 5, 7 and 6 chars give 24 + 25 + 36 = 85. The copies below take the same char
     * counts as byte counts for the other names, so the two agree when those names are ASCII.
     */
    public int length() {
        int fixedLength = SA_PEER_FRAGMENT_FIXED_LENGTH;
        fixedLength = fixedLength + mManufacturerId.length();
        fixedLength = fixedLength + mProductId.length();
        fixedLength = fixedLength + mFriendlyName.getBytes(Charset.forName("UTF-8")).length;
        fixedLength = fixedLength + mAccessoryProfileIdProvidedService.length();
        fixedLength += SA_PEERID_MAX_LENGTH;

        return fixedLength;
    }

    /**
     * Writes the fields in the same order parseProtocolFrame reads them. The status argument goes
     * where the parser expects the message type, so a status of 6 makes the parser read the
     * error-code byte.
     */
    public byte[] composeProtocolFrame(int status, int errorCode, SAPeerDescriptionParams peerDesc) {
        SALogger.print(TAG, 2, 3, "composeProtocolFrame: ");
        // Kept for getPayloadLength; it counts neither the extra status-field byte nor any
        // truncation of long names.
        mPayloadLen = length();
        byte[] peerInfo;
        // Status 5 gets a buffer of exactly length() bytes. Any other status gets one more byte:
        // with status 6 it holds the error code, otherwise it stays zero at the end of the frame.
        if (status == 5) {
            peerInfo = new byte[mPayloadLen];
        } else {
            peerInfo = new byte[mPayloadLen + SA_RESPONSE_STATUS_FIELD_LENGTH];
        }
        int offset = 0;
        peerInfo[offset++] = (byte) status;
        // Big-endian: version 0x206 is written as 0x02 then 0x06.
        peerInfo[offset++] = (byte) ((peerDesc._sapVersion >> 8) & 0xFF);
        peerInfo[offset++] = (byte) ((peerDesc._sapVersion >> 0) & 0xFF);
        peerInfo[offset++] = (byte) ((mAccessorySoftwareVersion >> 8) & 0xFF);
        peerInfo[offset++] = (byte) ((mAccessorySoftwareVersion >> 0) & 0xFF);
        // Matches the parser, which reads this byte only when the message type is 6.
        if (status == 6) {
            peerInfo[offset++] = (byte) errorCode;
        }
        peerInfo[offset++] = SA_CONFIG_CODE;
        // Four bytes, high byte first: an APDU size of 4096 goes out as 00 00 10 00.
        peerInfo[offset++] = (byte) ((peerDesc._apduSize >> 24) & 0xFF);
        peerInfo[offset++] = (byte) ((peerDesc._apduSize >> 16) & 0xFF);
        peerInfo[offset++] = (byte) ((peerDesc._apduSize >> 8) & 0xFF);
        peerInfo[offset++] = (byte) ((peerDesc._apduSize >> 0) & 0xFF);

        peerInfo[offset++] = (byte) ((peerDesc._ssduSize >> 8) & 0xFF);
        peerInfo[offset++] = (byte) ((peerDesc._ssduSize >> 0) & 0xFF);
        peerInfo[offset++] = (byte) ((peerDesc._sessions >> 8) & 0xFF);
        peerInfo[offset++] = (byte) ((peerDesc._sessions >> 0) & 0xFF);
        peerInfo[offset++] = (byte) ((peerDesc._timeout >> 8) & 0xFF);
        peerInfo[offset++] = (byte) ((peerDesc._timeout >> 0) & 0xFF);
        peerInfo[offset++] = peerDesc._tlMode;
        peerInfo[offset++] = (byte) ((peerDesc._tlWindowSize >> 8) & 0xFF);
        peerInfo[offset++] = (byte) ((peerDesc._tlWindowSize >> 0) & 0xFF);
        peerInfo[offset++] = peerDesc._clMode;

        // The test counts chars but the copy counts bytes. A 40-char ASCII model name is cut to
        // its first 32 bytes, and a 10-char one is copied whole.
        if (mProductId.length() > SA_PEER_INFO_STRINGS_MAX_LENGTH) {
            System.arraycopy(mProductId.getBytes(Charset.forName("UTF-8")), 0, peerInfo, offset, SA_PEER_INFO_STRINGS_MAX_LENGTH);
            offset += SA_PEER_INFO_STRINGS_MAX_LENGTH;
        } else {
            System.arraycopy(mProductId.getBytes(Charset.forName("UTF-8")), 0, peerInfo, offset,
                    mProductId.length());
            offset += mProductId.length();
        }
        // The delimiter is written even when the name was truncated, so the parser can still find
        // the field's end.
        peerInfo[offset++] = SA_DELIMITER;
        if (mManufacturerId.length() > SA_PEER_INFO_STRINGS_MAX_LENGTH) {
            System.arraycopy(mManufacturerId.getBytes(Charset.forName("UTF-8")), 0, peerInfo, offset, SA_PEER_INFO_STRINGS_MAX_LENGTH);
            offset += SA_PEER_INFO_STRINGS_MAX_LENGTH;
        } else {
            System.arraycopy(mManufacturerId.getBytes(Charset.forName("UTF-8")), 0, peerInfo, offset,
                    mManufacturerId.length());
            offset += mManufacturerId.length();
        }
        peerInfo[offset++] = SA_DELIMITER;

        // Measured in UTF-8 bytes, as in length(), so a name with multi-byte characters is copied
        // in full when it fits in 32 bytes.
        byte[] friendlyNameBytes = mFriendlyName.getBytes(Charset.forName("UTF-8"));
        if (friendlyNameBytes.length > SA_PEER_INFO_STRINGS_MAX_LENGTH) {
            System.arraycopy(friendlyNameBytes, 0, peerInfo, offset, SA_PEER_INFO_STRINGS_MAX_LENGTH);
            offset += SA_PEER_INFO_STRINGS_MAX_LENGTH;
        } else {
            System.arraycopy(friendlyNameBytes, 0, peerInfo, offset,
                    friendlyNameBytes.length);
            offset += friendlyNameBytes.length;
        }
        peerInfo[offset++] = SA_DELIMITER;
        // The service name has no 32-byte cap; its char count is used as the byte count.
        System.arraycopy(mAccessoryProfileIdProvidedService.getBytes(Charset.forName("UTF-8")), 0, peerInfo,
                offset, mAccessoryProfileIdProvidedService.length());
        offset = offset + mAccessoryProfileIdProvidedService.length();
        peerInfo[offset++] = SA_DELIMITER;

        // length() always reserves the 36 id bytes. Below version 518 they stay zero in the
        // returned frame.
        if (peerDesc._sapVersion >= SA_SCS_MIN_VERSION) {
            String peerId = SAPlatformUtils.getScsPeerId();
            SALogger.print(TAG, 2, 4, "composeProtocolFrame: PeerId length " + peerId.length());
            SALogger.print(TAG, 2, 4, "composeProtocolFrame: peerId " + peerId);
            // Copies exactly the first 36 bytes of the platform peer id's UTF-8 form into the
            // reserved slot.
            System.arraycopy(peerId.getBytes(Charset.forName("UTF-8")), 0, peerInfo, offset, SA_PEERID_MAX_LENGTH);
            offset += SA_PEERID_MAX_LENGTH;
        } else {
            SALogger.print(TAG, 2, 3, "Peer PD version does not support SCS");
        }
        SALogger.print(TAG, 2, 3, "composeProtocolFrame: peerInfo length: " + peerInfo.length);
        return peerInfo;
    }

    /**
     * Returns the link settings, or null on any short, oversized, rejected or malformed frame.
     * Each field is stored in this instance as soon as it is read, so a failure partway through
     * leaves the earlier fields already overwritten.
     */
    public SAPeerDescriptionParams parseProtocolFrame(byte[] message) {
        SALogger.print(TAG, 2, 3, "parseProtocolMessage: ");
        // Accepts only frames of 1 to 1024 bytes.
        if (null == message || 0 == message.length || message.length > 1 * 1024) {
            SALogger
                    .print(TAG, 0, 0, "parseProtocolMessage: payload is null or exceeded than limit");
            return null;
        }
        SAPeerDescriptionParams parms = null;
        final int payloadLength = message.length;
        int offset = 0;
        try {
            if (SA_MESSAGE_TYPE_FIELD_LENGTH > payloadLength) {
                SALogger.print(TAG, 0, 0,
                        "Error while Parsing MessageType of Peer Description Message");
                return null;
            }
            // Read the message type
            mMessageType = message[offset++];

            // Read the protocol version
            if ((offset + SA_PROTOCOL_VERSION_FIELD_LENGTH) > payloadLength) {
                SALogger.print(TAG, 0, 0,
                        "Error while Parsing AccessoryProtocol Version of Peer Description Message");
                return null;
            }
            // Shift binds tighter than &, so the high byte is shifted and then masked to 16 bits,
            // dropping the sign extension of a negative byte.
            mAccessoryProtocolVersion = message[offset++] << 8 & 0xFFFF;
            // & binds tighter than |, so the low byte is masked before it is merged: bytes 0x02,
            // 0x06 give 0x206 = 518.
            mAccessoryProtocolVersion = mAccessoryProtocolVersion | message[offset++] & 0xFF;

            // Read the software version
            if ((offset + SA_SOFTWARE_VERSION_FIELD_LENGTH) > payloadLength) {
                SALogger.print(TAG, 0, 0,
                        "Error while Parsing AccessorySoftware Version of Peer Description Message");
                return null;
            }
            mAccessorySoftwareVersion = message[offset++] << 8 & 0xFFFF;
            mAccessorySoftwareVersion = mAccessorySoftwareVersion | message[offset++] & 0xFF;

            // only this message type carries a status code
            if (mMessageType == 6) {
                // read the status code
                if ((offset + SA_RESPONSE_STATUS_FIELD_LENGTH) <= payloadLength
                        && message[offset] == SA_PEER_REQUEST_REJECT) {
                    SALogger.print(TAG, 0, 0,
                            "Rejected the Peer information Request: ");
                    return null;
                } else if ((offset + SA_RESPONSE_STATUS_FIELD_LENGTH) > payloadLength) {
                    SALogger
                            .print(TAG, 0, 0,
                                    "Error while Parsing Status code of Peer Description Message");
                    return null;
                }
                // Reached only when the byte exists and is not the reject value 1; it is kept for
                // getStatus and not placed in the params.
                mStatus = message[offset++];
            }

            // Configuration Code
            if (offset + SA_CONFIG_CODE_LENGTH > payloadLength) {
                SALogger
                        .print(TAG, 0, 0,
                                "Error while Parsing Configuration Code of Peer Description Message");
                return null;
            }
            // Kept only in this instance for getConfigCode; the returned params has no config
            // code.
            mConfigCode = message[offset++];

            // APDUSize
            if (offset + SA_APDU_LENGTH > payloadLength) {
                SALogger.print(TAG, 0, 0,
                        "Error while Parsing Apdu of Peer Description Message");
                return null;
            }

            // The top byte needs no mask because shifting by 24 pushes its sign bits out. Each
            // lower byte is masked to its own position, so 00 00 10 00 decodes to 4096.
            mAPDUSize = message[offset++] << 24;
            mAPDUSize |= (message[offset++] << 16) & 0xFFFFFF;
            mAPDUSize |= (message[offset++] << 8) & 0xFFFF;
            mAPDUSize |= message[offset++] & 0xFF;

            // SSDUSize
            if ((offset + SA_SSDU_LENGTH) > payloadLength) {
                SALogger.print(TAG, 0, 0,
                        "Error while Parsing Ssdu of Peer Description Message");
                return null;
            }

            // Same two-byte big-endian decode as the version fields; each result lies in 0 to
            // 65535.
            mSSDUSize = message[offset++] << 8 & 0xFFFF;
            mSSDUSize |= message[offset++] & 0xFF;

            // Sessions
            if (offset + SA_SESSION_MAX_LENGTH > payloadLength) {
                SALogger
                        .print(TAG, 0, 0,
                                "Error while Parsing SL Max sessions of Peer Description Message");
                return null;
            }

            // Two-byte unsigned value, high byte first.
            mSessions = message[offset++] << 8 & 0xFFFF;
            mSessions |= message[offset++] & 0xFF;

            // Session Timeout
            if (offset + SA_SESSION_TIMEOUT_MAX_LENGTH > payloadLength) {
                SALogger
                        .print(TAG, 0, 0,
                                "Error while Parsing SL timeout of Peer Description Message");
                return null;
            }
            // Two-byte unsigned value, high byte first.
            mTimeout = message[offset++] << 8 & 0xFFFF;
            mTimeout |= message[offset++] & 0xFF;

            // Transport Mode
            if (offset + SA_TRANSPORT_MODE_MAX_LENGTH > payloadLength) {
                SALogger.print(TAG, 0, 0,
                        "Error while Parsing TL mode of Peer Description Message");
                return null;
            }
            // Single signed byte, stored without conversion.
            mTlMode = message[offset++];

            // Transport Window Size
            if (offset + SA_TRANSPORT_WINDOW_SIZE > payloadLength) {
                SALogger
                        .print(TAG, 0, 0,
                                "Error while Parsing TL Window Size of Peer Description Message");
                return null;
            }
            // Two-byte unsigned value, high byte first.
            mTlWindowSize = message[offset++] << 8 & 0xFFFF;
            mTlWindowSize |= message[offset++] & 0xFF;

            // Connection Layer Mode
            if (offset + SA_CONNECTION_LAYER_MODE_MAX_LENGTH > payloadLength) {
                SALogger.print(TAG, 0, 0,
                        "Error while Parsing CL mode of Peer Description Message");
                return null;
            }
            // Last fixed field; the variable-length names start at the next byte.
            mClMode = message[offset++];

            // ProductId
            int counter = 0;
            int startIndex = offset;
            // The post-increment consumes the delimiter, so offset ends just past it. The
            // condition reads the byte before checking the counter, so at the 32-byte cap the 33rd
            // byte is consumed whether or not it is a delimiter. Running off the array ends in the
            // IndexOutOfBoundsException handler below.
            while (message[offset++] != SA_DELIMITER
                    && counter < SA_PEER_INFO_STRINGS_MAX_LENGTH) {
                counter++;
            }
            // An empty field, with the delimiter as its first byte, is rejected.
            if (0 == counter) {
                SALogger.print(TAG, 0, 0,
                        "Error while parsing ProductId of Peer Description Message");
                return null;
            }
            // Copies only the counted name bytes; the delimiter is left out.
            byte[] productName = new byte[counter];
            System.arraycopy(message, startIndex, productName, 0, counter);
            try {
                mProductId = new String(productName, ENCODING_FORMAT);
            } catch (UnsupportedEncodingException e) {
                SALogger.print(TAG, 0, 1, e.getMessage());
            }

            // reset the counter
            counter = 0;
            // move to manufacturer name field
            startIndex = offset;
            // Same scan as the product id, starting just past the previous delimiter.
            while (message[offset++] != SA_DELIMITER
                    && counter < SA_PEER_INFO_STRINGS_MAX_LENGTH) {
                counter++;
            }
            if (0 == counter) {
                SALogger
                        .print(TAG, 0, 0,
                                "Error while Parsing ManufacturerName of Peer Description Message");
                return null;
            }
            byte[] manufacturerId = new byte[counter];
            System.arraycopy(message, startIndex, manufacturerId, 0, counter);
            try {
                mManufacturerId = new String(manufacturerId, ENCODING_FORMAT);
            } catch (UnsupportedEncodingException e) {
                SALogger.print(TAG, 0, 1, e.getMessage());
            }

            // reset the counter
            counter = 0;
            // move to friendlyName field
            startIndex = offset;
            // Same scan for the friendly name; its result replaces any name set from the Bluetooth
            // adapter.
            while (message[offset++] != SA_DELIMITER
                    && counter < SA_PEER_INFO_STRINGS_MAX_LENGTH) {
                counter++;
            }
            if (0 == counter) {
                SALogger
                        .print(TAG, 0, 0,
                                "Error while Parsing frindlyName of Peer Description Message");
                return null;
            }
            byte[] friendlyName = new byte[counter];
            System.arraycopy(message, startIndex, friendlyName, 0, counter);
            try {
                mFriendlyName = new String(friendlyName, ENCODING_FORMAT);
            } catch (UnsupportedEncodingException e) {
                SALogger.print(TAG, 0, 1, e.getMessage());
            }
            // reset the counter
            counter = 0;
            // move to accessory name field
            startIndex = offset;
            // Same scan for the service name; here parsing, unlike composing, caps the name at 32
            // bytes.
            while (message[offset++] != SA_DELIMITER
                    && counter < SA_PEER_INFO_STRINGS_MAX_LENGTH) {
                counter++;
            }
            if (0 == counter) {
                SALogger
                        .print(TAG, 0, 0,
                                "Error while Parsing AccessoryProfileIdProvidedService of Peer Description Message");
                return null;
            }
            byte[] accessoryProfileIdProvidedService = new byte[counter];
            System.arraycopy(message, startIndex, accessoryProfileIdProvidedService, 0, counter);
            try {
                mAccessoryProfileIdProvidedService = new String(accessoryProfileIdProvidedService, ENCODING_FORMAT);
            } catch (UnsupportedEncodingException e) {
                SALogger.print(TAG, 0, 1, e.getMessage());
            }
            // reset start index
            startIndex = offset;

            // The peer id is optional. Below version 518, or with fewer than 36 bytes left,
            // mPeerId keeps whatever it held before, and parsing still succeeds. Any bytes after
            // the id are ignored.
            if (mAccessoryProtocolVersion >= SA_SCS_MIN_VERSION
                    && startIndex + SA_PEERID_MAX_LENGTH <= message.length) {
                System.arraycopy(message, startIndex, mPeerId, 0, SA_PEERID_MAX_LENGTH);
                startIndex += SA_PEERID_MAX_LENGTH;
            } else {
                SALogger.print(TAG, 2, 3, "Peer PD version does not support SCS");
            }

            // Store to Parms
            parms = new SAPeerDescriptionParams();
            // Only the link settings and the protocol version go into params. Names, message type,
            // status, software version and config code stay on this instance for the getters.
            parms._apduSize = mAPDUSize;
            parms._ssduSize = mSSDUSize;
            parms._sapVersion = mAccessoryProtocolVersion;
            parms._sessions = mSessions;
            parms._timeout = mTimeout;
            parms._tlMode = mTlMode;
            parms._tlWindowSize = mTlWindowSize;
            parms._clMode = mClMode;
        } catch (IndexOutOfBoundsException e) {
            SALogger.print(TAG, 0, 0, "Error while Parsing Peer Description Message");
            return null;
        }
        return parms;
    }

    /**
     * Plain holder for link settings. Callers fill it through the setters before
     * composeProtocolFrame, and parseProtocolFrame returns a filled one. The outer class reads and
     * writes the private fields directly.
     */
    public static final class SAPeerDescriptionParams {
        private int _apduSize;
        private int _ssduSize;
        private int _sapVersion;
        private int _sessions;
        private int _timeout;
        private byte _tlMode;
        private int _tlWindowSize;
        private byte _clMode;

        public void setAPDUSize(int apduSize) {
            _apduSize = apduSize;
        }

        public int getAPDUSize() {
            return _apduSize;
        }

        public void setSSDUSize(int ssduSize) {
            _ssduSize = ssduSize;
        }

        public int getSSDUSize() {
            return _ssduSize;
        }

        public void setSAPVersion(int version) {
            _sapVersion = version;
        }

        public int getSAPVersion() {
            return _sapVersion;
        }

        public void setMaxSessions(int maxSession) {
            _sessions = maxSession;
        }

        public int getMaxSessions() {
            return _sessions;
        }

        public void setSLTimeout(int sessionTimeout) {
            _timeout = sessionTimeout;
        }

        public int getSLTimeout() {
            return _timeout;
        }

        public void setTLMode(byte transportMode) {
            _tlMode = transportMode;
        }

        public byte getTLMode() {
            return _tlMode;
        }

        public void setTLWindowSize(int transportWindowSize) {
            _tlWindowSize = transportWindowSize;
        }

        public int getTLWindowSize() {
            return _tlWindowSize;
        }

        public void setCLMode(byte connMode) {
            _clMode = connMode;
        }

        public byte getCLMode() {
            return _clMode;
        }
    }

    /**
     * After a parse, holds byte 0 of the frame, which composeProtocolFrame fills from its status
     * argument.
     */
    public byte getMessageType() {
        return mMessageType;
    }

    public void setMessageType(byte mMsgtype) {
        mMessageType = mMsgtype;
    }

    /**
     * Holds the status from the last parsed type 6 frame that was not rejected, or the value last
     * set.
     */
    public byte getStatus() {
        return mStatus;
    }

    public void setStatus(byte status) {
        mStatus = status;
    }

    /**
     * The length() value from the last composeProtocolFrame call, unless overwritten by the
     * setter.
     */
    public int getPayloadLength() {
        return mPayloadLen;
    }

    public void setPayloadLength(int payloadLength) {
        mPayloadLen = payloadLength;
    }

    public String getProductId() {
        return mProductId;
    }

    /**
     * Changes both length() and the bytes composeProtocolFrame writes.
     */
    public void setProductId(String mProductId) {
        this.mProductId = mProductId;
    }

    public String getManufacturerId() {
        return mManufacturerId;
    }

    public void setManufacturerId(String mManufacturerId) {
        this.mManufacturerId = mManufacturerId;
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }

    /**
     * Replaces the adapter name picked in the constructor; composeProtocolFrame measures it in
     * UTF-8 bytes.
     */
    public void setFriendlyName(String mFriendlyName) {
        this.mFriendlyName = mFriendlyName;
    }

    public int getAccessoryProtocolVersion() {
        return mAccessoryProtocolVersion;
    }

    public void setAccessoryProtocolVersion(int protocolVersion) {
        mAccessoryProtocolVersion = protocolVersion;
    }

    public int getAccessorySoftwareVersion() {
        return mAccessorySoftwareVersion;
    }

    public void setAccessorySoftwareVersion(int softwareVersion) {
        mAccessorySoftwareVersion = softwareVersion;
    }

    public String getAccessoryProfileIdProvidedService() {
        return mAccessoryProfileIdProvidedService;
    }

    /**
     * Changes length() and the service field of later composed frames, which is written without
     * the 32-byte cap.
     */
    public void setAccessoryProfileIdProvidedService(String profileId) {
        mAccessoryProfileIdProvidedService = profileId;
    }

    public void setConfigCode(byte configCode) {
        mConfigCode = configCode;
    }

    public byte getConfigCode() {
        return mConfigCode;
    }

    /**
     * Decodes all 36 bytes of the slot, including any bytes a parse did not overwrite.
     */
    public String getPeerId() {
        return new String(mPeerId, Charset.forName("UTF-8"));
    }
}
