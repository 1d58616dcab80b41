package com.samsung.android.sdk.accessorymanager;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This file includes the information of the peer device.
 */
public class SamDevice implements Parcelable {

	/**
	 * Creates the Parcelable object to travel between the process memory
	 */
	public static final Parcelable.Creator<SamDevice> CREATOR = new Parcelable.Creator<SamDevice>() {
		// Reads the fields in the order writeToParcel writes them.
		public SamDevice createFromParcel(Parcel in) {
			return new SamDevice(in);
		}
		public SamDevice[] newArray(int size) {
			return new SamDevice[size];
		}
	};
	
	/**
	 * accessoryId is the numeric ID returned by getId. peerId is what getAccessoryId returns.
	 */
	private String mAddress;
	private long accessoryId;
	private String accessoryName;
	private String productId;
	private int transportType;
	private String vendorId;
	private String peerId;
    
    /**
     * Constructs the SamDevice object with the given initial values
     * 
     * @param address Peer Address
     * @param id ID from the peer device
     * @param name Name of the peer device
     * @param productId Product ID of the peer device
     * @param transportType Transport type for the communication.
     * @param vendorId VendorId for the peer device
     * @param peerId PeerId from the peer device
     */
	SamDevice(String address, long id, String name, String productId, int transportType,
            String vendorId, String peerId ) {
		this.mAddress = address;
		this.accessoryId = id;
		this.accessoryName = name;
        this.productId = productId;
		this.transportType = transportType;
		this.vendorId = vendorId;
		this.peerId = peerId;
	}
	
	/**
     * Reads the SamDevice object from the parcel object
     * 
     * @param in Parcel object
     */
    private SamDevice(Parcel in)  {
        // The read order must match writeToParcel and the bytes unmarshalled in
        // SamAccessoryManager. Changing one side without the other shifts every later field.
        mAddress = in.readString();
        accessoryId = in.readLong();
        accessoryName = in.readString();
        productId = in.readString();
        transportType = in.readInt();
        vendorId = in.readString();
        peerId = in.readString();	
    }

    /**
     * Gets The address of the remote accessory or device. The format of the address depends on the transport type,
     * e.g. {@link SamAccessoryManager#TRANSPORT_BT}, {@link SamAccessoryManager#TRANSPORT_WIFI} or
     * {@link SamAccessoryManager#TRANSPORT_BLE}.
     * @return Return the address.
     */
	public String getAddress() {
		return mAddress;
	}
	
	/**
	 * Gets the ID of the accessory.
	 *
	 * @return Return the ID
	 */
	public long getId() {
		return accessoryId;
	}

	/**
	 * Gets the name of the accessory.
	 * 
	 * @return Return the accessory name.
	 */
	public String getName() {
		return accessoryName;
	}

    /**
     * Gets the product ID of the accessory.
     *
     * @return Return the product ID.
     */
    public String getProductId() {
        return productId;
    }
	
	/**
	 * Gets the transport type of the accessory connection.
	 * 
	 * @return Return the transport type 
	 */
	public int getTransportType() {
		return transportType;
	}
	
    /**
     * Return the vendor ID of the accessory
     * @return Return the vendor ID.
     */
    public String getVendorId() {
    	return vendorId;
	}

    /**
     * Gets the peer ID of the accessory.
     *
     * @return Return the peer ID.
     */
    public String getAccessoryId() {
        // Returns peerId, not the numeric accessoryId, which getId returns.
        return peerId;
    }
    
    @Override
	public int describeContents() {
		// No file descriptors are written, so there are no content flags to report.
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel parcel, int arg1) {
		
		// This write order must stay in step with the Parcel constructor.
		parcel.writeString(mAddress);
		parcel.writeLong(accessoryId);
		parcel.writeString(accessoryName);
		parcel.writeString(productId);
		parcel.writeInt(transportType);
		parcel.writeString(vendorId);
		parcel.writeString(peerId);
	}

}
