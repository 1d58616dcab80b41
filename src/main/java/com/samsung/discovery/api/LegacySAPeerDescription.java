/*
 * Builds and reads the peer description frame, a UTF-8 string of four elements separated by a null
 * character. parseProtoclFrame splits a received frame and fills the fields in order, and
 * composeProtocolFrame writes the fields back in the same layout, first calling length() to set
 * the two-hex-digit payload length. The first element packs a one-digit fragment value, the
 * payload length, a one-digit message type and the product ID. The fourth element packs two hex
 * version bytes, the 32-character provided profile ID, the 32-character UUID and the address.
 * Fields keep device build values and the Bluetooth adapter address until a setter or a parse
 * changes them.
 */
package com.samsung.discovery.api;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;

import com.samsung.accessory.utils.logging.SALogger;

import java.nio.charset.Charset;

/**
 * Peer description message which will be exchanged during connection stage
 */
public class LegacySAPeerDescription {

    /**
     * Width in characters of the fragment value at the start of the first element; the parser
     * reads it as one decimal digit.
     */
    private static final int SA_PEER_FRAGMENT_BITS_SIZE = 1;

    /**
     * Width in characters of the protocol version, and of the software version that follows it;
     * both are written in hex.
     */
    private static final int SA_PEER_VERSION_SIZE = 2;

    /**
     * Separator between the four elements. String.split drops trailing empty strings, so a frame
     * ending in this character yields fewer elements.
     */
    private static final String SA_DELIMITER = "\0";

    private static final String SA_DEFAULT_PEER_INFO_VALUE = "0";

    /**
     * The parser rejects any frame that does not split into exactly this many elements.
     */
    private static final int SA_PEER_DESCRIPTION_NUMBER_OF_ELEMENTS = 4;

    /**
     * Same 32-character value as the default of mAccessoryProfileIdProvidedService below.
     */
    private static final String SERVICE_STRING = "532d42616e6400000000000000000004";

    /**
     * Same value as the default of mUUID.
     */
    private static final String UUID_STRING = "00000000000000000000000000000005";

    private static final String TAG = LegacySAPeerDescription.class.getSimpleName();

    // fragment bits which will be used to identify the fragmentation
    private int mFragmentBits = 0;

    // Payload length of the peer description
    private int mPayloadLen = 0;


    // Message type
    private int mMessageType = 0;

    // Manufacturer ID
    private String mManufacturerId = Build.MANUFACTURER;

    // Product ID
    private String mProductId = Build.MODEL;

    // User friendly name which will be used to display to user
    private String mFriendlyName = "SAMSUNG";

    // Version of the protocol
    private int mAccessoryProtocolVersion = 0;

    // Version of the software
    private int mAccessorySoftwareVersion = 0;

    // Profile ID of the service that this peer is good at producing
    private String mAccessoryProfileIdProvidedService = "532d42616e6400000000000000000004";

    // Profile ID of the service that this peer is good at consuming
    private String mAccessoryProfileIdConsumedService;

    // Address of the peer
    private String mAddress;

    /**
     * 32 characters in a well-formed frame; it is taken from the fourth element, right after the
     * provided profile ID.
     */
    private String mUUID = "00000000000000000000000000000005";

    /**
     * Parses the received peer description frame, whose elements are separated by a null character
     * 
     * @param desc
     * @return true if the whole description was parsed
     */
    public boolean parseProtoclFrame(byte[] desc) {

        // Stays true unless a parse exception is caught; the early returns below report false
        // directly.
        boolean isComplete = true;
        int index = 0;
        String temp;

        if (desc == null) {

            isComplete = false;
            SALogger.print(TAG, 0, 0, "Parsing protocol frame failed! received null payload, returning...");
        } else {

            // A null character inside the product ID, manufacturer or friendly name would add an
            // element and make the count check fail.
            String[] arrayData = new String(desc, Charset.forName("UTF-8")).split(SA_DELIMITER);
            if (arrayData.length != SA_PEER_DESCRIPTION_NUMBER_OF_ELEMENTS) {

                SALogger.print(TAG, 0, 0, "Parsing protocol frame failed! not received full peer description, returning...");
                return false;
            } else {
                // total peer description contains 4 elements
                
                try {

                    // First element, e.g. "10a2SM-X": fragment 1, payload length 0x0a = 10,
                    // message type 2, product ID "SM-X". An element shorter than 4 characters
                    // makes substring throw, which is caught below.
                    temp = arrayData[index++];
                    SALogger.print(TAG, 2, 3, "temp length:  " + temp.length());
                    
                    // First character: fragment bits
                    int start = 0;
                    int end = start + SA_PEER_FRAGMENT_BITS_SIZE;
                    mFragmentBits = Integer.parseInt(temp.substring(start, end));

                    // Next 2 characters: payload length in hex
                    start = end;
                    end += 2;
                    // Base 16, so "60" gives 96. The fragment bits and message type are parsed as decimal.
                    mPayloadLen = Integer.parseInt(temp.substring(start, end), 16);

                    // Next character: message type
                    start = end;
                    end += 1;
                    // Read as a single decimal digit, so a non-digit here throws
                    // NumberFormatException and the method returns false.
                    mMessageType = Integer.parseInt(temp.substring(start, end));

                    // The remaining characters are the product ID
                    mProductId = temp.substring(end);

                    // The second and third elements are taken whole, with no length or content
                    // check.
                    mManufacturerId = arrayData[index++];


                    mFriendlyName = arrayData[index++];

                    // Fourth element: 2 hex characters of protocol version, 2 of software version,
                    // 32 of profile ID, 32 of UUID, then the address. For example, a prefix "0201"
                    // gives protocol version 2 and software version 1.
                    temp = arrayData[index++];

                    // Protocol Version
                    start = 0;
                    // Each check below compares against the cumulative end offset (2, 4, 36, 68).
                    // A short element therefore stops at the first field that does not fit and
                    // returns false, while fields assigned earlier in this call keep their new
                    // values.
                    if (SA_PEER_VERSION_SIZE <= temp.length()) {
                        end = start + SA_PEER_VERSION_SIZE;
                        mAccessoryProtocolVersion = Integer.parseInt(temp.substring(start, end), 16);
                    } else {

                        SALogger.print(TAG, 0, 0, "Error while  parsing Protocol Version ");
                        return false;
                    }

                    // Software Version
                    start = end;
                    // 2 characters
                    if (4 <= temp.length()) {
                        end = start + 2;
                        mAccessorySoftwareVersion = Integer.parseInt(temp.substring(start, end), 16);
                    } else {

                        SALogger.print(TAG, 0, 0, "Error while parsing Software Version ");
                        return false;
                    }

                    // Peer Profile provided
                    start = end;
                    // 32 characters
                    if (36 <= temp.length()) {
                        end = start + 32;
                        mAccessoryProfileIdProvidedService = temp.substring(start, end);
                    } else {

                        SALogger.print(TAG, 0, 0, "Error while parsing Profile Id Provided Service");
                        return false;
                    }

                    start = end;
                    // 32 characters
                    if (68 <= temp.length()) {
                        end = start + 32;
                        mUUID = temp.substring(start, end);
                    } else {

                        SALogger.print(TAG, 0, 0, "Eroor while parsing UUID");
                        return false;
                    }
                    // Everything after offset 68 is the address, which is empty when the element
                    // is exactly 68 characters long.
                    start = end;
                    end = temp.length();
                    mAddress = temp.substring(start, end);
                } catch (IndexOutOfBoundsException exception) {
                    SALogger.print(TAG, 0, 0, "Error while  Parsing Peer Description Message");
                    isComplete = false;
                } catch (NumberFormatException exception) {
                    SALogger.print(TAG, 0, 0, "Error while Parsing Peer Description Message");
                    isComplete = false;
                }
            }
        }
        return isComplete;
    }

    /**
     * Composes the protocol frame to be send to peer
     * 
     * @return the frame as UTF-8 bytes
     */
    public byte[] composeProtocolFrame() {

        StringBuilder stBuilder = new StringBuilder();
        String description = null;
        // Written with append(int), so the parser reads it back correctly only when it is a single
        // digit from 0 to 9.
        stBuilder.append(mFragmentBits);

        // Payload length in hex, padded to 2 characters
        mPayloadLen = length();
        // mPayloadLen has just been overwritten by length(), so any value given to
        // setPayloadLength is replaced here.
        description = Integer.toHexString(mPayloadLen);
        // One leading zero is added for a single hex digit, e.g. 10 becomes "0a", matching the two
        // hex characters the parser reads.
        if (description.length() != 2) {
            stBuilder.append(0);
        }
        stBuilder.append(description);

        // Message type
        stBuilder.append(mMessageType);

        // The product ID follows the message type with no separator; the parser takes the rest of
        // the first element as the product ID.
        stBuilder.append(mProductId);

        stBuilder.append(SA_DELIMITER);

        stBuilder.append(mManufacturerId);
        stBuilder.append(SA_DELIMITER);

        stBuilder.append(mFriendlyName);
        stBuilder.append(SA_DELIMITER);

        // Versions get the same padding, e.g. 1 is written as "01", matching the two hex
        // characters the parser reads for each version.
        description = Integer.toHexString(mAccessoryProtocolVersion);
        if (description.length() != 2) {
            stBuilder.append(0);
        }
        stBuilder.append(description);

        description = Integer.toHexString(mAccessorySoftwareVersion);
        if (description.length() != 2) {
            stBuilder.append(0);
        }
        stBuilder.append(description);

        // The fourth element has no separators inside it. The parser finds each part by its fixed
        // width, so the profile ID and UUID must be 32 characters each for the address to start at
        // offset 68. The consumed-service profile ID is not part of the frame.
        stBuilder.append(mAccessoryProfileIdProvidedService);
        stBuilder.append(mUUID);
        stBuilder.append(mAddress);

        description = stBuilder.toString();
        // Encoded as UTF-8, the same charset the parser decodes with.
        return description.getBytes(Charset.forName("UTF-8"));
    }

    /**
     * @return length of the peer description
     */
    public int length() {
        // Sums character counts, not UTF-8 bytes. For example, manufacturer 3 + 1, product 5,
        // friendly name "SAMSUNG" 7 + 4, profile 32, UUID 32 and address 17 give 101, sent as
        // "65". A null string field here throws NullPointerException.
        int len = 0;
        // 1. Manufacturer ID and its delimiter
        len += mManufacturerId.length() + 1;

        // 2. product ID
        len += mProductId.length();

        // 3. Friendly name
        len += mFriendlyName.length() + 4;

        // 4. Long Profile ID
        len += mAccessoryProfileIdProvidedService.length();

        // 5. UUID
        len += mUUID.length();

        // 6. mac address
        len += mAddress.length();

        return len;
    }

    /**
     * Constructs the peer description
     */
    public LegacySAPeerDescription() {

        // Default address
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null when the device has no Bluetooth adapter; a fixed address
        // is used then, so length() does not meet a null address.
        if (adapter != null) {
            mAddress = adapter.getAddress();
        } else {
            mAddress = "11:11:11:11:11:11";
        }
    }

    /**
     * @param ipaddr
     */
    public LegacySAPeerDescription(String ipaddr) {
        // The address is stored as given; a null here makes length(), and so composeProtocolFrame,
        // throw.
        mAddress = ipaddr;
    }

    /**
     * @return message type
     */
    public int getMessageType() {
        return mMessageType;
    }

    /**
     * The parser reads the message type as one decimal digit, so only values 0 to 9 survive a
     * compose and parse.
     */
    public void setMessageType(int mMsgtype) {
        this.mMessageType = mMsgtype;
    }

    public int getPayloadLength() {
        return mPayloadLen;
    }

    /**
     * composeProtocolFrame replaces this value with length() before writing the frame.
     */
    public void setPayloadLength(int mPayloadLen) {
        this.mPayloadLen = mPayloadLen;
    }

    public int getFragmentBits() {
        return mFragmentBits;
    }

    /**
     * Composed with append(int) and parsed as one digit, so only 0 to 9 round-trip.
     */
    public void setFragmentBits(int mFragLen) {
        this.mFragmentBits = mFragLen;
    }

    public String getProductId() {
        return mProductId;
    }

    /**
     * Becomes the tail of the first element, so it must not contain a null character.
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

    public void setFriendlyName(String mFriendlyName) {
        this.mFriendlyName = mFriendlyName;
    }

    public int getAccessoryProtocolVersion() {
        return mAccessoryProtocolVersion;
    }

    /**
     * Written in hex; values 0 to 255 fit the two characters the parser reads.
     */
    public void setAccessoryProtocolVersion(int mAccessoryProtocolVersion) {
        this.mAccessoryProtocolVersion = mAccessoryProtocolVersion;
    }

    public int getAccessorySoftwareVersion() {
        return mAccessorySoftwareVersion;
    }

    public void setAccessorySoftwareVersion(int mAccessorySoftwareVersion) {
        this.mAccessorySoftwareVersion = mAccessorySoftwareVersion;
    }

    public String getAccessoryProfileIdProvidedService() {
        return mAccessoryProfileIdProvidedService;
    }

    /**
     * The parser expects exactly 32 characters here to find the UUID and address at their offsets.
     */
    public void setAccessoryProfileIdProvidedService(String mAccessoryProfileIdProvidedService) {
        this.mAccessoryProfileIdProvidedService = mAccessoryProfileIdProvidedService;
    }

    public String getAccessoryProfileIdConsumedService() {
        return mAccessoryProfileIdConsumedService;
    }

    /**
     * Kept only in this object; neither the parser nor composeProtocolFrame reads or writes it.
     */
    public void setAccessoryProfileIdConsumedService(String mAccessoryProfileIdConsumedService) {
        this.mAccessoryProfileIdConsumedService = mAccessoryProfileIdConsumedService;
    }

    public String getAddress() {
        return mAddress;
    }

    /**
     * Written last in the fourth element, so on parse it is whatever follows offset 68.
     */
    public void setAddress(String mAddress) {
        this.mAddress = mAddress;
    }

    /**
     * The parser reads the UUID as exactly the 32 characters between offsets 36 and 68.
     */
    public void setUUID(String string) {
        this.mUUID = string;
    }

    public String getUUID() {
        return this.mUUID;
    }

}
