/*
 * Holds what is known about one accessory peer: its id, name, address, role, transport type and
 * connection state. It also carries link parameters (version, APDU and SSDU sizes, sessions,
 * timeout, TL and CL modes, window size) and untyped socket and accessory handles. Values come in
 * through constructors or setters and are never checked against the ACC_* or DEV_STATE_*
 * constants. The copy constructor copies every field except the vendor ID and the accessory
 * handle, and the Parcel form, which writeToParcel and SADevice(Parcel) keep in one fixed order,
 * also leaves out the product ID. read, getRemoteAddress and writes return fixed values in this
 * class.
 */
package com.samsung.discovery.api;

import android.bluetooth.BluetoothSocket;
import android.os.Parcel;
import android.os.Parcelable;

import com.samsung.accessory.utils.buffer.SABuffer;
import com.samsung.accessory.utils.logging.SALogger;

/**
 * Samsung Accessory Peer a.k.a Accessory ( device )
 */
public class SADevice implements Parcelable {

    /**
     * Untyped. The Parcel constructor reads it with the BluetoothSocket class loader, and the copy
     * constructor shares the same reference.
     */
    private Object mSocket;

    /**
     * Set only through setAccessory; it is neither copied nor parcelled.
     */
    private Object mAccessory;

    private int mVersion;

    /**
     * Copied by the copy constructor but not written to a Parcel, so it is null after
     * unparcelling.
     */
    private String mProductId;

    /**
     * Vendor ID, set by setVendorId and shown by toString; it is neither copied nor parcelled.
     */
    private String mManfId;

    private int mAPDUSize;

    private int mSSDUSize;

    private int mSessions;

    private int mTimeout;

    private byte mTlMode;

    private int mTlWindowSize;

    private byte mClMode;

    private String mName;

    private String mAddress;

    /**
     * Role value; the five-argument constructor sets ACC_UNKNOWN, and no setter checks the value.
     */
    private int mRole;

    /**
     * Starts at 0, which equals DEV_STATE_UNKNOWN, when the no-argument constructor is used.
     */
    private int mState;

    /**
     * Transport type, written by both setType and setTransportType and read by getTransportType.
     */
    private int mType;

    /**
     * Unknown role which may be server or client
     */
    public static final int ACC_UNKNOWN = 0;

    /**
     * Accessory of type server
     */
    public static final int ACC_SERVER = 1;

    /**
     * Accessory of type client
     */
    public static final int ACC_CLIENT = 2;

    /**
     * Device in Connected State
     */
    public static final int DEV_STATE_CONNECTED = 1;

    /**
     * Device in Disconnected state
     */
    public static final int DEV_STATE_DISCONNECTED = 2;

    /**
     * Device in unknown state
     */
    public static final int DEV_STATE_UNKNOWN = 0;

    /**
     * Device in connecting
     */
    public static final int DEV_STATE_CONNECTION_IN_PROGRESS = 3;

    /**
     * Device is in disconnecting
     */
    public static final int DEV_STATE_DISCONNECTION_IN_PROGRESS = 4;

    /**
     * Device states under the names the discovery core reads them by
     */
    public static final class SADeviceState {
        /**
         * Each alias has the same value as the outer constant, so comparing with either name gives
         * the same result.
         */
        public static final int DEV_STATE_UNKNOWN = SADevice.DEV_STATE_UNKNOWN;
        public static final int DEV_STATE_CONNECTED = SADevice.DEV_STATE_CONNECTED;
        public static final int DEV_STATE_DISCONNECTED = SADevice.DEV_STATE_DISCONNECTED;
        public static final int DEV_STATE_CONNECTION_IN_PROGRESS = SADevice.DEV_STATE_CONNECTION_IN_PROGRESS;
        public static final int DEV_STATE_DISCONNECTION_IN_PROGRESS = SADevice.DEV_STATE_DISCONNECTION_IN_PROGRESS;
    }

    /**
     * Device roles under the names the Wi-Fi discovery reads them by
     */
    public static final class SADeviceRole {
        /**
         * Same aliasing as SADeviceState, for the three ACC_* roles.
         */
        public static final int ACC_UNKNOWN = SADevice.ACC_UNKNOWN;
        public static final int ACC_SERVER = SADevice.ACC_SERVER;
        public static final int ACC_CLIENT = SADevice.ACC_CLIENT;
    }

    public Object getSocket() {
        return mSocket;
    }

    /**
     * @param socket
     */
    public void setSocket(Object socket) {
        this.mSocket = socket;
    }

    /**
     * Does nothing for this device type
     */
    public void tearDownSocket() {
    }

    public Object getAccessory() {
        return mAccessory;
    }

    /**
     * @param version
     */
    public void setVersion(int version) {
        mVersion = version;
    }

    public int getVersion() {
        return mVersion;
    }

    /**
     * @param apduSize
     */
    public void setAPDUSize(int apduSize) {
        mAPDUSize = apduSize;
    }

    public int getAPDUSize() {
        return mAPDUSize;
    }

    /**
     * @param ssduSize
     */
    public void setSSDUSize(int ssduSize) {
        mSSDUSize = ssduSize;
    }

    public int getSSDUSize() {
        return mSSDUSize;
    }

    /**
     * @param maxSessions
     */
    public void setSessions(int maxSessions) {
        mSessions = maxSessions;
    }

    public int getSessions() {
        return mSessions;
    }

    /**
     * @param timeout
     */
    public void setTimeout(int timeout) {
        mTimeout = timeout;
    }

    public int getTimeout() {
        return mTimeout;
    }

    /**
     * @param tlmode
     */
    public void setTlMode(byte tlmode) {
        mTlMode = tlmode;
    }

    public byte getTlMode() {
        return mTlMode;
    }

    /**
     * @param windowsize
     */
    public void setTlWindowSize(int windowsize) {
        mTlWindowSize = windowsize;
    }

    public int getTlWindowSize() {
        return mTlWindowSize;
    }

    /**
     * @param clmode
     */
    public void setClMode(byte clmode) {
        mClMode = clmode;
    }

    public byte getClMode() {
        return mClMode;
    }

    /**
     * @param accessory
     */
    public void setAccessory(Object accessory) {
        mAccessory = accessory;
    }

    public int getTransportType() {
        return mType;
    }

    /**
     * Id of the connection, this may be used to identify the device
     */
    private long mId;

    /**
     * @param type
     */
    public void setType(int type) {
        // Same effect as setTransportType.
        mType = type;
        
        
    }

    public long getId() {
        return mId;
    }

    /**
     * @param id
     */
    public void setId(long id) {
        mId = id;
    }

    public int getRole() {
        return mRole;
    }

    /**
     * @param role
     */
    public void setRole(int role) {
        mRole = role;
    }

    public int getState() {
        return mState;
    }

    /**
     * @param state
     */
    public void setState(int state) {
        mState = state;
    }

    public String getName() {
        return mName;
    }

    /**
     * @param name
     */
    public void setName(String name) {
        mName = name;
    }

    /**
     * @param ipaddress
     */
    public void setAddress(String ipaddress) {
        mAddress = ipaddress;
    }

    public void setTransportType( int type)
    {
        mType = type;
    }

    public String getAddress() {
        return mAddress;
    }

    /**
     * Constructor for creating SADevice
     */
    public SADevice() {
    }

    /**
     * @param acc
     */
    public SADevice(SADevice acc) {
        // Copies fields one by one. The socket reference is shared, not duplicated, and the vendor
        // ID and accessory stay null.
        this.mId = acc.getId();
        this.mName = acc.getName();
        this.mAddress = acc.getAddress();

        this.mRole = acc.getRole();
        this.mType = acc.getTransportType();
        this.mState = acc.getState();
        this.mSocket = acc.getSocket();

        this.mVersion = acc.getVersion(); // private int
        this.mProductId = acc.getProductId(); // private String
        this.mSSDUSize = acc.getSSDUSize(); // private int
        this.mAPDUSize = acc.getAPDUSize(); // private int
        this.mSessions = acc.getSessions(); // private int
        this.mTimeout = acc.getTimeout(); // private int
        this.mTlMode = acc.getTlMode(); // private byte
        this.mTlWindowSize = acc.getTlWindowSize(); // private int
        this.mClMode = acc.getClMode(); // private byte

    }

    /**
     * @param id
     * @param name
     * @param address
     * @param role
     * @param type
     * @param state
     */
    public SADevice(long id, String name, String address, int role, int type, int state) {
        this.mId = id;
        this.mName = name;
        this.mAddress = address;
        this.mRole = role;
        this.mType = type;
        this.mState = state;
    }

    /**
     * @param id
     * @param name
     * @param address
     * @param type
     * @param state
     */
    public SADevice(long id, String name, String address, int type, int state) {
        // Delegates to the full constructor with role ACC_UNKNOWN.
        this(id, name, address, ACC_UNKNOWN, type, state);
    }

    // Parcel Constructor
    /**
     * @param in
     */
    public SADevice(Parcel in) {
        // Reads fields in exactly the order writeToParcel writes them; changing one side without
        // the other misaligns every later read.
        mId = in.readLong();
        mName = in.readString();
        mAddress = in.readString();
        mRole = in.readInt();
        mType = in.readInt();
        mState = in.readInt();

        // A null socket was written as a null value and comes back as null; this case is only
        // logged.
        mSocket = in.readValue(BluetoothSocket.class.getClassLoader());
        if (mSocket == null) {
            SALogger.print("SADevice", 0, 1, "mSocket is null while reading ");

        }
        // The product ID is not in the Parcel, so it stays null here.
        mVersion = in.readInt(); // private int
        mAPDUSize = in.readInt(); // private int
        mSSDUSize = in.readInt(); // private int
        mSessions = in.readInt(); // private int
        mTimeout = in.readInt(); // private int
        mTlMode = in.readByte(); // private byte
        mTlWindowSize = in.readInt(); // private int
        mClMode = in.readByte(); // private byte
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int arg1) {
        // This order is the layout SADevice(Parcel) expects: id, name, address, role, type, state,
        // socket, then the link parameters.
        out.writeLong(mId);
        out.writeString(mName);
        out.writeString(mAddress);
        out.writeInt(mRole);
        out.writeInt(mType);
        out.writeInt(mState);

        if (mSocket == null) {
            SALogger.print("SADevice", 0, 1, "mSocket is null while writing to parcel ");

        }
        // Parcel.writeValue accepts null, so a device without a socket still parcels; the log
        // above is informational.
        out.writeValue(mSocket);

        out.writeInt(mVersion);
        out.writeInt(mAPDUSize);
        out.writeInt(mSSDUSize);
        out.writeInt(mSessions);
        out.writeInt(mTimeout);
        out.writeByte(mTlMode);
        out.writeInt(mTlWindowSize);
        out.writeByte(mClMode);
    }

    public static final Parcelable.Creator<SADevice> CREATOR = new Parcelable.Creator<SADevice>() {
        @Override
        public SADevice createFromParcel(Parcel in) {
            // Delegates to the Parcel constructor, so the read order lives in one place.
            return new SADevice(in);
        }

        @Override
        public SADevice[] newArray(int size) {
            return new SADevice[size];
        }
    };

    @Override
    public String toString() {
        // The vendor and product IDs are included but print as null after unparcelling, since
        // neither is parcelled.
        return "ID: " + mId + " Name: " + mName + " Address: " + mAddress + " Role: " + mRole + " Type: " + mType
                + " State: " + mState + " Vendor ID: " + mManfId + " Product ID: " + mProductId;
    }

    /**
     * @param productId
     */
    public void setProductId(String productId) {
        mProductId = productId;
    }

    /**
     * @param manufacturerId
     */
    public void setVendorId(String manufacturerId) {
        mManfId = manufacturerId;
    }

    public String getProductId() {
        return mProductId;
    }

    public String getVendorId() {
        return mManfId;
    }

    /**
     * Always returns null in this class.
     */
    public SABuffer read() {
        return null;
    }

    /**
     * Always returns null; getAddress holds the stored address.
     */
    public String getRemoteAddress()
    {
        return null;
    }
    
    /**
     * Reports success without using the response.
     */
    public boolean writes(byte[] response) {
        return true;
    }

}
