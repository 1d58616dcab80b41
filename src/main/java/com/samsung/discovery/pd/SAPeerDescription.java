/*
 * Builds and reads the text form of a peer description, with fields joined by NUL separators and
 * encoded as UTF-8. The constructor picks APDU and SSDU sizes from the connection layer mode, then
 * setSelfParams fills the local fields from Build and the default Bluetooth adapter.
 * composeMessage serializes those fields into an SAMessage, using length() for the header's hex
 * length digits. parseMessage splits a received buffer into four NUL-separated tokens and checks
 * the fixed positions of the header and the version token. The negotiation methods near the end do
 * not read their arguments; they write fixed values into mSelfParams or return constants.
 */
package com.samsung.discovery.pd;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;

import com.samsung.accessory.session.SAMessage;
import com.samsung.accessory.utils.buffer.SABuffer;
import com.samsung.accessory.utils.logging.SALog;

import java.nio.charset.Charset;

public class SAPeerDescription {

    private static final String TAG = SAPeerDescription.class.getSimpleName();

    /**
     * Created once in the constructor; getParams hands out this same instance, so the writes made
     * by updateCompatibleParams and updatePeerParams are visible to anyone holding it.
     */
    protected SAPeerDescriptionParams mSelfParams;

    /**
     * Set only in the constructor, from the connection layer mode.
     */
    protected int mAPDU;
    protected int mSSDU;

    /**
     * The char '0' widened to int, value 48.
     */
    public static final int PEER_DESCRIPTION_IDENTIFIER = '0';

    /**
     * NUL string used both to join fields in composeMessage and as the split regex in
     * parseMessage; NUL is not a regex metacharacter, so it matches literally.
     */
    private static final String SA_DELIMITER = "\0";

    private static final String SA_DEFAULT_PEER_INFO_VALUE = "0";

    /**
     * Values written by updateCompatibleParams: 1048575 is 2^20 - 1, and 512 is 0x0200.
     */
    private static final int LEGACY_APDU_SIZE = 1048575;
    private static final int LEGACY_SAP_VERSION = 512;
    private static final int LEGACY_SSDU_SIZE = 65529;

    /**
     * parseMessage expects exactly four tokens: header with product id, manufacturer id, friendly
     * name, and the version block.
     */
    private static final int SA_PEER_DESCRIPTION_NUMBER_OF_ELEMENTS = 4;
    private static final int SA_PEER_FRAGMENT_BITS_SIZE = 1;
    /**
     * Two hex characters per version field; also used as a multiplier, so 2 * 16 = 32 characters
     * for both the profile id slot and the UUID slot.
     */
    private static final int SA_PEER_VERSION_SIZE = 2;
    private static final String SERVICE_STRING = "532d42616e6400000000000000000004";


    private String mFriendlyName;
    private String mManufacturerId;
    private String mProductId;
    private int mAccessoryProtocolVersion;
    private int mAccessorySoftwareVersion;
    private String mAccessoryProfileIdProvidedService;
    private String mUUID;
    private String mAddress;
    private int mFragmentBits;
    private int mPayloadLen;
    private int mMessageType;

    public SAPeerDescription(int connectionLayerMode) {
        mSelfParams = new SAPeerDescriptionParams();

        // Connection layer mode 4 uses the smaller BLE sizes
        if (connectionLayerMode == 4) {
            mAPDU = SAPdUtils.BLE_APDU_SIZE;
            mSSDU = SAPdUtils.BLE_SSDU_SIZE;

        } else {
            mAPDU = SAPdUtils.DEFAULT_APDU_SIZE;
            mSSDU = SAPdUtils.DEFAULT_SSDU_SIZE;
        }
        // setSelfParams is protected, so a subclass override runs here, before that subclass's own
        // field initializers.
        setSelfParams();
    }

    /**
     * Both version fields start at 0, which composeMessage writes as "00". The service string and
     * the UUID are each 32 characters, matching the two 32-character slots that parseMessage
     * slices. The friendly name is the fixed DEFAULT_MANUFACTURER_ID constant, not the result of
     * getFriendlyName().
     */
    protected void setSelfParams() {
        this.mFragmentBits = 0x00;
        this.mPayloadLen = 0x00;
        this.mMessageType = 0x00;
        this.mManufacturerId = Build.MANUFACTURER;
        this.mProductId = Build.MODEL;
        this.mFriendlyName = SAPdUtils.DEFAULT_MANUFACTURER_ID;
        this.mAccessoryProtocolVersion = 0x00;
        this.mAccessorySoftwareVersion = 0x00;
        this.mAccessoryProfileIdProvidedService = SERVICE_STRING;
        this.mUUID = "00000000000000000000000000000005";
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter != null) {
            this.mAddress = btAdapter.getAddress();
        } else {
            this.mAddress = "11:11:11:11:11:11";
        }
    }

    public SAPeerDescriptionParams getParams() {
        return mSelfParams;
    }

    /**
     * Always returns true and ignores params; it overwrites version, APDU and SSDU in mSelfParams
     * with the legacy constants.
     */
    public boolean updateCompatibleParams(SAPeerDescriptionParams params) {
        mSelfParams.setProtocolVersion(LEGACY_SAP_VERSION);
        mSelfParams.setAPDUSize(LEGACY_APDU_SIZE);
        mSelfParams.setSSDUSize(LEGACY_SSDU_SIZE);
        return true;
    }

    /**
     * Decodes the whole array from getBuffer; the packet's offset and length are not applied.
     * Parsed values are checked but not stored on this instance, and the returned params object is a fresh default
     * one. Returns null on any parse failure.
     */
    public SAPeerDescriptionParams parseMessage(SABuffer packet, int connectionLayerMode) {
        byte[] buffer = packet.getBuffer();
        if (buffer == null) {
            SALog.e(TAG, "Parsing protocol frame failed! received null payload");
            return null;
        }
        // Decodes the entire backing array, including any bytes past the packet's length.
        String str = new String(buffer, Charset.forName(SAPdUtils.ENCODING_FORMAT));
        // split drops trailing empty strings, so NUL padding after the last field still yields
        // four tokens, while a NUL inside a field adds a token and causes rejection.
        String[] tokens = str.split(SA_DELIMITER);
        if (tokens.length != SA_PEER_DESCRIPTION_NUMBER_OF_ELEMENTS) {
            SALog.e(TAG, "Parsing protocol frame failed! not received full peer description");
            return null;
        }

        try {
            String headerString = tokens[0];
            // Header layout: char 0 is the fragment digit (decimal), chars 1-2 are the payload
            // length (hex), char 3 is the message type (decimal), and the rest is the product id.
            // Example: "07f0ABC" gives 0, 127, 0, "ABC".
            int fragmentBits = Integer.parseInt(headerString.substring(0, SA_PEER_FRAGMENT_BITS_SIZE));
            int payloadLen = Integer.parseInt(headerString.substring(SA_PEER_FRAGMENT_BITS_SIZE, 3), 16);
            int messageType = Integer.parseInt(headerString.substring(SA_PEER_FRAGMENT_BITS_SIZE + 2, 4));
            String productId = headerString.substring(4);
            String manufacturerId = tokens[1];
            String friendlyName = tokens[2];

            String versionString = tokens[3];

            // Version token layout: [0,2) protocol and [2,4) software in hex, [4,36) profile id,
            // [36,68) UUID, and [68,end) address. Each length check returns null when the token is
            // too short, and exactly 68 characters gives an empty address.
            if (SA_PEER_VERSION_SIZE <= versionString.length()) {
                int accessoryProtocolVersion =
                        Integer.parseInt(versionString.substring(0, SA_PEER_VERSION_SIZE), 16);
            } else {
                SALog.e(TAG, "Error while parsing Protocol Version");
                return null;
            }

            if (SA_PEER_VERSION_SIZE + SA_PEER_VERSION_SIZE <= versionString.length()) {
                int accessorySoftwareVersion =
                        Integer.parseInt(versionString.substring(SA_PEER_VERSION_SIZE, SA_PEER_VERSION_SIZE + SA_PEER_VERSION_SIZE), 16);
            } else {
                SALog.e(TAG, "Error while parsing Software Version ");
                return null;

            }

            if (SA_PEER_VERSION_SIZE * 2 + (SA_PEER_VERSION_SIZE * 16) <= versionString.length()) {
                String accessoryProfileIdProvidedService =
                        versionString.substring(SA_PEER_VERSION_SIZE * 2,
                                SA_PEER_VERSION_SIZE * 2 + (SA_PEER_VERSION_SIZE * 16));
            } else {
                SALog.e(TAG, "Error while parsing Profile Id Provided Service");
                return null;
            }

            if (SA_PEER_VERSION_SIZE * 2 + (SA_PEER_VERSION_SIZE * 16) + (SA_PEER_VERSION_SIZE * 16) <= versionString.length()) {
                String uuid =
                        versionString.substring(SA_PEER_VERSION_SIZE * 2 + (SA_PEER_VERSION_SIZE * 16),
                                SA_PEER_VERSION_SIZE * 2 + (SA_PEER_VERSION_SIZE * 16) + (SA_PEER_VERSION_SIZE * 16));
            } else {
                SALog.e(TAG, "Eroor while parsing UUID");
                return null;
            }

            String address =
                    versionString.substring(SA_PEER_VERSION_SIZE * 2 + (SA_PEER_VERSION_SIZE * 16) + (SA_PEER_VERSION_SIZE * 16),
                            versionString.length());

            return new SAPeerDescriptionParams();

        } catch (IndexOutOfBoundsException e) {
            SALog.e(TAG, "parseMessage: IndexOutOfBoundsException");
            return null;
        } catch (NumberFormatException e) {
            SALog.e(TAG, "parseMessage: NumberFormatException");
            return null;
        }
    }

    /**
     * Neither type nor connectionLayerMode is read; the output depends only on the fields set by
     * setSelfParams.
     */
    public SAMessage composeMessage(int type, int connectionLayerMode) {
        String frameHeaderString = "";
        String versionString = "";
        String tempStr = "";

        // Appended as a decimal int, so 0 becomes "0", matching the single decimal digit
        // parseMessage reads.
        frameHeaderString += this.mFragmentBits;

        this.mPayloadLen = length();

        // Only one zero is ever prepended, whenever the hex length is not 2: 10 gives "0a", and
        // 300 gives "012c", four characters.
        tempStr = Integer.toHexString(this.mPayloadLen);
        if (tempStr.length() != 2) {
            frameHeaderString += "0";
        }

        frameHeaderString += tempStr;
        // The message type is appended as a decimal int, so 0 becomes the single "0" that
        // parseMessage reads from char 3.
        frameHeaderString += this.mMessageType;
        frameHeaderString += this.mProductId;

        // The product id goes straight after the type digit with no separator; parseMessage
        // recovers it as everything after char 3.
        frameHeaderString += SA_DELIMITER;

        frameHeaderString += this.mManufacturerId;

        frameHeaderString += SA_DELIMITER;

        frameHeaderString += this.mFriendlyName;

        frameHeaderString += SA_DELIMITER;

        // Same one-zero padding as the payload length: a version of 0 becomes "00".
        tempStr = Integer.toHexString(mAccessoryProtocolVersion);
        if (tempStr.length() != 2) {
            versionString += "0";
        }
        versionString += tempStr;
        tempStr = Integer.toHexString(this.mAccessorySoftwareVersion);

        if (tempStr.length() != 2) {
            versionString += "0";
        }

        versionString += tempStr;

        // The profile id, UUID and address are concatenated without separators; parseMessage
        // relies on their fixed 32-character widths to slice them back out.
        versionString += mAccessoryProfileIdProvidedService;

        versionString += mUUID;

        versionString += mAddress;

        frameHeaderString += versionString;

        // length() counts UTF-16 chars, so a non-ASCII name produces more bytes here than the
        // header's length value accounts for.
        byte[] buffer = frameHeaderString.getBytes(Charset.forName(SAPdUtils.ENCODING_FORMAT));
        SAMessage message = SAMessage.createToSendDevicePacket(buffer.length);

        message.setPayloadDataRange(buffer, 0, 0, buffer.length);

        return message;
    }

    /**
     * Counts 1 for the fragment digit plus each field's text, and leaves out the hex length
     * digits, the type digit and the three delimiters. With a 17-character address, the fixed
     * parts sum to 1 + 4 + 32 + 32 + 17 = 86; a 5-char manufacturer, a 6-char model and the 7-char
     * default name give 104 = 0x68.
     */
    private int length() {
        int length = 0;
        length += SA_PEER_FRAGMENT_BITS_SIZE;
        length += this.mManufacturerId.length();
        length += this.mProductId.length();
        length += this.mFriendlyName.length();
        length += SA_PEER_VERSION_SIZE * 2;
        length += mAccessoryProfileIdProvidedService.length();

        length += mUUID.length();

        length += mAddress.length();
        return length;
    }

    /**
     * Reads the adapter name only when the adapter and its address are both non-null; otherwise,
     * or when the name is null, it falls back to DEFAULT_MANUFACTURER_ID, so it never returns
     * null.
     */
    protected String getFriendlyName() {
        String deviceName = null;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && bluetoothAdapter.getAddress() != null) {
            deviceName = bluetoothAdapter.getName();
        }

        if (deviceName == null) {
            deviceName = SAPdUtils.DEFAULT_MANUFACTURER_ID;
        }
        return deviceName;
    }

    public void updatePeerParams(SAPeerDescriptionParams peerParms) {
        // peerParms is not read; this only resets the config code in mSelfParams to the default
        // category.
        mSelfParams.setConfigCode(SAPdUtils.PEER_DESCRIPTION_CATEGORY_DEFAULT);
    }

    public boolean isVersionCompatible(int protocolVersion) {
        // Accepts every protocol version.
        return true;
    }

    /**
     * Both compose methods return null, so callers must handle a null message.
     */
    public SAMessage composeErrorMessage(byte errorCode) {
        return null;
    }

    public SAMessage composeSuccessMessage() {
        return null;
    }

}
