/*
 * Holds one accessory's link, its negotiated parameters and the list of its services, and moves
 * them between processes as a Parcelable. Fields are filled through the setters, the copy
 * constructor or the Parcel constructor, which reads in exactly the order that writeToParcel
 * writes. Services are kept as SAFrameworkServiceDescription but are parcelled as
 * SAServiceDescription, converted by SAServiceDescriptionWrapper in both directions. Equality and
 * hashing use only id, connectivity and address, so changing any other field keeps equals and
 * hashCode stable.
 */
package com.samsung.accessory.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Framework record of a connected accessory: the link (address, connectivity, socket), the
 * parameters agreed in peer description and the services learnt in capability exchange.
 * SAAccessoryWrapper maps it to the API's SAAccessory. The socket is not parcelled.
 */
public class SAFrameworkAccessory implements Parcelable {

    /**
     * Part of the identity, together with connectivity and address, that equals and hashCode use.
     */
    private long mId;
    private String mAddress;
    /**
     * Set by the first constructor, which also copies it into mType; setConnectivity changes only
     * this field.
     */
    private int mConnectivityFlags;
    private int mState;
    private int mVersion;
    private String mPeerId;
    private String mLocalAddress;
    private String mFriendlyName;
    private int mRole;
    private int mType;
    private String mVendorId;
    private String mProductId;
    private int mSSDUSize;
    private int mAPDUSize;
    private int mEncryptionPaddingSize;
    private byte mTlMode;
    private byte mClMode;
    private boolean mCompressionEnabled;
    private boolean mIsMexSupported;
    /**
     * Because writeToParcel skips it, a record rebuilt from a Parcel has null here.
     */
    private Object mSocket;
    /**
     * Never null after construction, since setService replaces null with an empty list.
     */
    private List<SAFrameworkServiceDescription> mServices = new ArrayList<SAFrameworkServiceDescription>();

    // Peer description extras
    private byte mDevCategory;
    private boolean mCached;
    private int mLocalServiceCount;
    private boolean mAccessoryConnecting;

    /**
     * Id, state and every other field keep their Java defaults (0, null, false) until they are
     * set.
     */
    public SAFrameworkAccessory(String address, int connectivity) {
        mAddress = address;
        mConnectivityFlags = connectivity;
        // The type is the transport it was found on, as SAAccessory's (0: none, an older framework)
        mType = connectivity;
    }

    /**
     * Copies every field; the copy gets its own service list, so the caller may change it without
     * touching the source.
     */
    public SAFrameworkAccessory(SAFrameworkAccessory acc) {
        mId = acc.mId;
        mAddress = acc.mAddress;
        mConnectivityFlags = acc.mConnectivityFlags;
        mState = acc.mState;
        mVersion = acc.mVersion;
        mPeerId = acc.mPeerId;
        mLocalAddress = acc.mLocalAddress;
        mFriendlyName = acc.mFriendlyName;
        mRole = acc.mRole;
        mType = acc.mType;
        mVendorId = acc.mVendorId;
        mProductId = acc.mProductId;
        mSSDUSize = acc.mSSDUSize;
        mAPDUSize = acc.mAPDUSize;
        mEncryptionPaddingSize = acc.mEncryptionPaddingSize;
        mTlMode = acc.mTlMode;
        mClMode = acc.mClMode;
        mCompressionEnabled = acc.mCompressionEnabled;
        mIsMexSupported = acc.mIsMexSupported;
        // The connection object is shared, not copied, so both records refer to the same handle.
        mSocket = acc.mSocket;
        // The list itself is new, but its element objects are shared with the source.
        mServices = new ArrayList<SAFrameworkServiceDescription>(acc.mServices);
        mDevCategory = acc.mDevCategory;
        mCached = acc.mCached;
        mLocalServiceCount = acc.mLocalServiceCount;
        mAccessoryConnecting = acc.mAccessoryConnecting;
    }

    /**
     * Reads the fields in the order writeToParcel writes them. Services travel in their API form
     * (SAServiceDescription).
     */
    public SAFrameworkAccessory(Parcel in) {
        // Order and widths must match writeToParcel field for field; a single mismatch shifts
        // every later read.
        mId = in.readLong();
        mAddress = in.readString();
        mConnectivityFlags = in.readInt();
        mState = in.readInt();
        mVersion = in.readInt();
        mPeerId = in.readString();
        mLocalAddress = in.readString();
        mFriendlyName = in.readString();
        mRole = in.readInt();
        mType = in.readInt();
        mVendorId = in.readString();
        mProductId = in.readString();
        mSSDUSize = in.readInt();
        mAPDUSize = in.readInt();
        mEncryptionPaddingSize = in.readInt();
        mTlMode = in.readByte();
        mClMode = in.readByte();
        // Booleans travel as ints, and any nonzero value means true.
        mCompressionEnabled = in.readInt() != 0;
        mIsMexSupported = in.readInt() != 0;
        mDevCategory = in.readByte();
        mCached = in.readInt() != 0;
        mLocalServiceCount = in.readInt();
        mAccessoryConnecting = in.readInt() != 0;
        List<SAServiceDescription> sds = new ArrayList<SAServiceDescription>();
        // readList needs a class loader that can build SAServiceDescription; each entry is then
        // converted back to the framework form and appended to the list that the field initializer
        // started empty.
        in.readList(sds, SAServiceDescription.class.getClassLoader());
        for (SAServiceDescription sd : sds) {
            mServices.add(SAServiceDescriptionWrapper.createFrameworkServiceDesc(sd));
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A field added here must be read at the same position in the Parcel constructor.
        dest.writeLong(mId);
        dest.writeString(mAddress);
        dest.writeInt(mConnectivityFlags);
        dest.writeInt(mState);
        dest.writeInt(mVersion);
        dest.writeString(mPeerId);
        dest.writeString(mLocalAddress);
        dest.writeString(mFriendlyName);
        dest.writeInt(mRole);
        dest.writeInt(mType);
        dest.writeString(mVendorId);
        dest.writeString(mProductId);
        dest.writeInt(mSSDUSize);
        dest.writeInt(mAPDUSize);
        dest.writeInt(mEncryptionPaddingSize);
        dest.writeByte(mTlMode);
        dest.writeByte(mClMode);
        dest.writeInt(mCompressionEnabled ? 1 : 0);
        dest.writeInt(mIsMexSupported ? 1 : 0);
        dest.writeByte(mDevCategory);
        dest.writeInt(mCached ? 1 : 0);
        dest.writeInt(mLocalServiceCount);
        dest.writeInt(mAccessoryConnecting ? 1 : 0);
        // Builds the API-form list to parcel; an empty service list still writes an empty list, so
        // the reader always finds one.
        List<SAServiceDescription> sds = new ArrayList<SAServiceDescription>();
        for (SAFrameworkServiceDescription sd : mServices) {
            sds.add(SAServiceDescriptionWrapper.createFromServiceDecs(sd));
        }
        dest.writeList(sds);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written; the socket is left out of the parcel.
        return 0;
    }

    public static final Creator<SAFrameworkAccessory> CREATOR = new Creator<SAFrameworkAccessory>() {
        @Override
        public SAFrameworkAccessory createFromParcel(Parcel in) {
            return new SAFrameworkAccessory(in);
        }

        @Override
        public SAFrameworkAccessory[] newArray(int size) {
            return new SAFrameworkAccessory[size];
        }
    };

    /**
     * One accessory is one id over one link to one address.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SAFrameworkAccessory)) {
            return false;
        }
        SAFrameworkAccessory other = (SAFrameworkAccessory) o;
        // The address comparison is null-safe, so two null addresses match; for example, two
        // records with id 5, connectivity 1 and address "A" are equal even when their state or
        // services differ.
        return mId == other.mId && mConnectivityFlags == other.mConnectivityFlags
                && (mAddress == null ? other.mAddress == null : mAddress.equals(other.mAddress));
    }

    @Override
    public int hashCode() {
        // Combines the same three fields as equals, so equal records hash alike; for example, id
        // 0, connectivity 0 and a null address give 31*(31*0+0)+0 = 0.
        return 31 * (31 * Long.valueOf(mId).hashCode() + mConnectivityFlags)
                + (mAddress == null ? 0 : mAddress.hashCode());
    }

    @Override
    public String toString() {
        // Shows only id, connectivity, state, version and role, leaving out the address and the
        // services.
        return "Accessory[id:" + mId + " connectivity:" + mConnectivityFlags + " state:" + mState
                + " version:" + mVersion + " role:" + mRole + "]";
    }

    /**
     * Drops the services whose persistence flag is 0; the persistent ones stay known for the
     * next connection of this accessory.
     */
    public void resetPersistentProfiles() {
        // Builds a fresh list rather than removing entries during the loop, which would throw
        // ConcurrentModificationException; null entries are dropped too. For example, flags 1, 0,
        // 2 keep the first and third services.
        List<SAFrameworkServiceDescription> kept = new ArrayList<SAFrameworkServiceDescription>();
        for (SAFrameworkServiceDescription sd : mServices) {
            if (sd != null && sd.getPersistenceFlag() != 0) {
                kept.add(sd);
            }
        }
        // Replaces the list reference, so a list obtained earlier from getService still holds the
        // dropped entries.
        mServices = kept;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public int getConnectivityFlags() {
        return mConnectivityFlags;
    }

    public void setConnectivity(int connectivity) {
        mConnectivityFlags = connectivity;
    }

    public int getState() {
        return mState;
    }

    public void setState(int state) {
        mState = state;
    }

    public int getVersion() {
        return mVersion;
    }

    public void setVersion(int version) {
        mVersion = version;
    }

    public String getPeerId() {
        return mPeerId;
    }

    public void setPeerId(String peerId) {
        mPeerId = peerId;
    }

    public String getLocalAddress() {
        return mLocalAddress;
    }

    public void setLocalAddress(String localAddress) {
        mLocalAddress = localAddress;
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        mFriendlyName = friendlyName;
    }

    public int getRole() {
        return mRole;
    }

    public void setRole(int role) {
        mRole = role;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public String getVendorId() {
        return mVendorId;
    }

    public void setVendorId(String vendorId) {
        mVendorId = vendorId;
    }

    public String getProductId() {
        return mProductId;
    }

    public void setProductId(String productId) {
        mProductId = productId;
    }

    public int getSSDUSize() {
        return mSSDUSize;
    }

    public void setSSDUSize(int ssduSize) {
        mSSDUSize = ssduSize;
    }

    public int getAPDUSize() {
        return mAPDUSize;
    }

    public void setAPDUSize(int apduSize) {
        mAPDUSize = apduSize;
    }

    public int getEncryptionPaddingSize() {
        return mEncryptionPaddingSize;
    }

    public void setEncryptionPaddingSize(int paddingSize) {
        mEncryptionPaddingSize = paddingSize;
    }

    public byte getTlMode() {
        return mTlMode;
    }

    public void setTlMode(byte tlMode) {
        mTlMode = tlMode;
    }

    public byte getClMode() {
        return mClMode;
    }

    public void setClMode(byte clMode) {
        mClMode = clMode;
    }

    public boolean isCompressionEnabled() {
        return mCompressionEnabled;
    }

    public void setCompressionEnabled(boolean enabled) {
        mCompressionEnabled = enabled;
    }

    public boolean isMexSupported() {
        return mIsMexSupported;
    }

    public void setIsMexSupported(boolean isMexSupported) {
        mIsMexSupported = isMexSupported;
    }

    /**
     * BluetoothSocket, BluetoothGatt, BluetoothGattServer, SocketChannel, or the relay connection
     * id (Integer), by connectivity.
     */
    public Object getSocket() {
        return mSocket;
    }

    public void setSocket(Object socket) {
        mSocket = socket;
    }

    /**
     * Returns the live list, not a copy, so changes to it show in this record and in what
     * writeToParcel sends.
     */
    public List<SAFrameworkServiceDescription> getService() {
        return mServices;
    }

    public void setService(List<SAFrameworkServiceDescription> services) {
        // Keeps the caller's list itself, so later changes the caller makes to it show here.
        mServices = (services == null) ? new ArrayList<SAFrameworkServiceDescription>() : services;
    }

    public byte getDevCategory() {
        return mDevCategory;
    }

    public void setDevCategory(byte devCategory) {
        mDevCategory = devCategory;
    }

    public boolean isCached() {
        return mCached;
    }

    public void setCached(boolean cached) {
        mCached = cached;
    }

    public int getLocalServiceCount() {
        return mLocalServiceCount;
    }

    public void setLocalServiceCount(int count) {
        mLocalServiceCount = count;
    }

    public boolean isAccessoryConnecting() {
        return mAccessoryConnecting;
    }

    public void setAccessoryConnecting(boolean connecting) {
        mAccessoryConnecting = connecting;
    }
}
