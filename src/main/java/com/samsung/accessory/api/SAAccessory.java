/*
 * Holds one accessory record and carries it between processes as a Parcelable: id, name, address,
 * service descriptions, role, transport, state, vendor and product ids, and peer id. writeToParcel
 * and the Parcel constructor share one fixed field order, which is the wire format. The SSDU, APDU
 * and encryption padding sizes stay out of that stream, so a freshly read object holds defaults
 * until SAAccessoryV2 or a caller sets them. The size setters turn non-positive sizes into
 * defaults and negative padding into 0.
 */
package com.samsung.accessory.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class SAAccessory implements Parcelable {

    /**
     * Starts empty so the Parcel constructor can fill it with readList; the main constructor may
     * replace it with the caller's list, which is then kept by reference rather than copied.
     */
    private List<SAServiceDescription> mListServices = new ArrayList<>();

    /**
     * Bounds used when reading a parcel: a state above ACCESSORY_STATE_INVALID (6) becomes
     * ACCESSORY_STATE_UNKNOWN (0), while 6 and below, negatives included, are kept.
     */
    private static final int ACCESSORY_STATE_UNKNOWN = 0;
    private static final int ACCESSORY_STATE_INVALID = 6;

    /**
     * Transport type; getTransportType and getConnectivityFlags both return this value.
     */
    private int mType;
    private long mId;
    private String mName;
    private int mState;
    private String mAddress;
    /**
     * The Parcel constructor maps values above 2 to 0; the main constructor stores whatever it is
     * given.
     */
    private int mRole;
    private String mVendorId;
    private String mProductId;

    // The SDK version of the client the parcel is written for; below 3 the peer id is left out.
    // Unset means a current client, so the peer id goes in and SAAccessory(Parcel) reads it.
    private int mCompatibilityVersion = 3;
    private String mPeerId;
    /**
     * Opaque object stored and returned by setSocket and getSocket; it is not parcelled, copied or
     * printed.
     */
    private Object mSocket;

    /**
     * States of the framework accessory record that the older callers name.
     */
    public static final class SAAccessoryState {
        public static final int ACC_STATE_UNKNOWN = 0;
        public static final int ACC_STATE_CONNECTED = 5;
        public static final int ACC_STATE_INITIALIZED = 10;
    }
    /**
     * Fallback sizes: 65530 for SSDU and 1048576 for APDU, used by every constructor and by the
     * setters when given zero or less.
     */
    private static final int DEFAULT_SSDU_SIZE = 65530;
    private static final int DEFAULT_APDU_SIZE = 1048576; //1MB
    /**
     * These three are not in the parcel layout; each constructor starts them at the defaults and
     * zero padding.
     */
    private int mSSDUSize;
    private int mAPDUSize;
    private int mEncryptionPadding;

    public int getTransportType()

    {
        return mType;
    }

    public long getId() {

        return mId;
    }

    public int getState() {

        return mState;
    }

    public String getName() {

        return mName;
    }

    public String getAddress() {

        return mAddress;
    }

    /**
     * Returns the live list, so changes made through it, or through addService, show up in
     * writeToParcel and toString.
     */
    public List<SAServiceDescription> getService() {

        return mListServices;
    }


    /**
     * @param id               Unique identifier for {@link SAAccessory}
     * @param name             Friendly name of the {@link SAAccessory}
     * @param address          Address of the {@link SAAccessory}
     * @param sds              Service descriptions for this entry
     * @param role             Role of the accessory
     * @param transport        Transport type of the accessory
     * @param state            State of the {@link SAAccessory}
     * @param vendor           Vendor details
     * @param product          Product details
     */
    public SAAccessory(
            long id,
            String name,
            String address,
            List<SAServiceDescription> sds,
            int role,
            int transport,
            int state,
            String vendor,
            String product)

    {

        this.mId = id;
        this.mName = name;
        this.mAddress = address;
        // A null list becomes a fresh empty one so getService, addService and writeList never see
        // null; a non-null list is stored as given.
        if (sds == null) {
            mListServices = new ArrayList<>();
        } else {
            this.mListServices = sds;
        }
        this.mRole = role;
        this.mType = transport;
        this.mState = state;
        this.mVendorId = vendor;
        this.mProductId = product;
        this.mSSDUSize = DEFAULT_SSDU_SIZE;
        this.mAPDUSize = DEFAULT_APDU_SIZE;
        this.mEncryptionPadding = 0;
    }


    /**
     * Same as the full constructor with role 0.
     */
    public SAAccessory(
            long id,
            String name,
            String address,
            List<SAServiceDescription> sds,
            int transport,
            int state,
            String vendor,
            String product) {

        this(id, name, address, sds, 0, transport,
                state, vendor, product);
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them; a mismatch shifts every
     * later read.
     */
    public SAAccessory(Parcel in) {

        this.mId = in.readLong();
        this.mName = in.readString();
        this.mAddress = in.readString();

        // readList appends into the initial empty list and uses SAServiceDescription's class
        // loader to find its CREATOR.
        in.readList(mListServices, SAServiceDescription.class.getClassLoader());

        int role = in.readInt();
        // Unknown roles fall back to 0
        if (role > 2) {
            this.mRole = 0;
        } else {
            this.mRole = role;
        }

        this.mType = in.readInt();

        int state = in.readInt();
        // For example, a parcelled state of 7 is stored as 0, while 5 or 6 is kept.
        if (state > ACCESSORY_STATE_INVALID) {
            this.mState = ACCESSORY_STATE_UNKNOWN;
        } else {
            this.mState = state;
        }

        this.mVendorId = in.readString();
        this.mProductId = in.readString();
        this.mPeerId = in.readString();
        this.mSSDUSize = SAAccessory.DEFAULT_SSDU_SIZE;
        this.mAPDUSize = SAAccessory.DEFAULT_APDU_SIZE;
        this.mEncryptionPadding = 0;
    }

    /**
     * Goes through the eight-argument constructor, so the new object shares copy's service list
     * and starts from the default sizes and padding.
     */
    public SAAccessory(SAAccessory copy) {
        this(copy.getId(), copy.getName(), copy.getAddress(),
                copy.getService(), copy.getTransportType(), copy.getState(),
                copy.getVendorId(), copy.getProductId());
    }

    /**
     * Affects only later writeToParcel calls; the Parcel constructor does not consult it.
     */
    public void setCompatibilityVersion(int compatibilityVersion) {
        this.mCompatibilityVersion = compatibilityVersion;
    }

    @Override
    public int describeContents() {

        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Stream order: id, name, address, services, role, type, state, vendor, product, then the
        // peer id.
        dest.writeLong(this.mId);
        dest.writeString(this.mName);
        dest.writeString(this.mAddress);
        // writeList writes each SAServiceDescription through its own writeToParcel.
        dest.writeList(this.mListServices);
        dest.writeInt(this.mRole);
        dest.writeInt(this.mType);
        dest.writeInt(this.mState);
        dest.writeString(this.mVendorId);
        dest.writeString(this.mProductId);
        if (mCompatibilityVersion >= 3) {
            dest.writeString(this.mPeerId);
        }
    }

    /**
     * Used by Parcel readers and by SAAccessoryV2, which reads the same layout before its extra
     * size fields.
     */
    public static final Creator<SAAccessory> CREATOR = new Creator<SAAccessory>() {

        @Override
        public SAAccessory createFromParcel(Parcel in) {

            return new SAAccessory(in);
        }

        @Override
        public SAAccessory[] newArray(int size) {

            return new SAAccessory[size];
        }
    };

    @Override
    public String toString() {

        // Includes the sizes and padding, but not the peer id or socket.
        StringBuilder builder = new StringBuilder();
        builder.append("ID ")
               .append(this.mId)
               .append("Name ")
               .append(this.mName)
               .append("Address ")
               .append(this.mAddress)
               .append("List")
               .append(this.mListServices.toString())
               .append("Role ")
               .append(this.mRole)
               .append("Type ")
               .append(this.mType)
               .append("State ")
               .append(this.mState)
               .append(" Vendor :")
               .append(this.mVendorId)
               .append(" Product :")
               .append(this.mProductId)
               .append(" SSDU Size :")
               .append(mSSDUSize)
               .append(" APDU Size :")
               .append(mAPDUSize)
               .append(" Encryption Padding :")
               .append(mEncryptionPadding);
        return builder.toString();
    }

    public String getVendorId() {

        return this.mVendorId;
    }

    public String getPeerId() {
        return this.mPeerId;
    }

    public void setPeerId(String pid) {
        this.mPeerId = pid;
    }

    public String getProductId() {

        return this.mProductId;
    }

    public int getApduSize() {
        return this.mAPDUSize;
    }

    /**
     * Zero or less means the default: setApduSize(0) stores 1048576, while setApduSize(4096)
     * stores 4096.
     */
    public void setApduSize(int apduSize) {
        if (apduSize <= 0) {
            this.mAPDUSize = DEFAULT_APDU_SIZE;
        } else {
            this.mAPDUSize = apduSize;
        }
    }

    public int getSsduSize() {
        return this.mSSDUSize;
    }

    /**
     * Same rule as setApduSize: setSsduSize(-1) stores 65530.
     */
    public void setSsduSize(int ssduSize) {
        if (ssduSize <= 0) {
            this.mSSDUSize = DEFAULT_SSDU_SIZE;
        } else {
            this.mSSDUSize = ssduSize;
        }
    }

    public int getEncryptionPaddingLength() {
        return this.mEncryptionPadding;
    }

    /**
     * Negative padding becomes 0; zero and positive values are kept unchanged.
     */
    public void setEncryptionPadding(int encryptionPadding) {
        if (encryptionPadding < 0) {
            this.mEncryptionPadding = 0;
        } else {
            this.mEncryptionPadding = encryptionPadding;
        }
    }

    /**
     * Same value as getTransportType, under the getter name SAFrameworkAccessory uses.
     */
    public int getConnectivityFlags() {
        return mType;
    }

    public String getFriendlyName() {
        return mName;
    }

    /**
     * Appends to mListServices, which may be the list the caller handed to the constructor.
     */
    public void addService(SAServiceDescription sd) {
        mListServices.add(sd);
    }

    public void setState(int state) {
        this.mState = state;
    }

    public Object getSocket() {
        return mSocket;
    }

    public void setSocket(Object socket) {
        this.mSocket = socket;
    }
}
