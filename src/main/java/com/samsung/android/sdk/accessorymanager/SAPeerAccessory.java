/*
 * Holds one peer accessory's address, numeric id, name, product id, transport type, vendor id and
 * peer id as a Parcelable value. The public constructor fills the fields directly. writeToParcel
 * serializes them, and CREATOR rebuilds an instance through the private Parcel constructor, so
 * both sides must keep the same field order.
 */
package com.samsung.android.sdk.accessorymanager;

import android.os.Parcel;
import android.os.Parcelable;

public class SAPeerAccessory implements Parcelable {
    public static final Creator<SAPeerAccessory> CREATOR;
    private String mAddress;
    private long accessoryId;
    private String accessoryName;
    private String peerId;
    private String productId;
    private int transportType;
    private String vendorId;

    static {
        CREATOR = new Creator<SAPeerAccessory>() {
            public SAPeerAccessory createFromParcel(Parcel in) {
                return new SAPeerAccessory(in);
            }

            // Only allocates the array; every slot starts as null.
            public SAPeerAccessory[] newArray(int size) {
                return new SAPeerAccessory[size];
            }
        };
    }

    public SAPeerAccessory(String add, long accId, String accName, String product, int transport, String vendor, String peer) {
        this.mAddress = add;
        this.accessoryId = accId;
        this.accessoryName = accName;
        this.productId = product;
        this.transportType = transport;
        this.vendorId = vendor;
        this.peerId = peer;
    }

    /**
     * Reads in exactly the order writeToParcel writes: string, long, string, string, int, string,
     * string. Changing either side alone would shift values into the wrong fields.
     */
    private SAPeerAccessory(Parcel in) {
        this.mAddress = in.readString();
        this.accessoryId = in.readLong();
        this.accessoryName = in.readString();
        this.productId = in.readString();
        this.transportType = in.readInt();
        this.vendorId = in.readString();
        this.peerId = in.readString();
    }

    /**
     * Returns 0 because the parcel holds no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.mAddress);
        out.writeLong(this.accessoryId);
        out.writeString(this.accessoryName);
        out.writeString(this.productId);
        out.writeInt(this.transportType);
        out.writeString(this.vendorId);
        out.writeString(this.peerId);
    }
}
