// Stand-in for the accessory SDK's peer accessory (outside code no registry serves): the accessory a peer agent lives on.
package com.samsung.android.sdk.accessory;

import android.os.Parcel;
import android.os.Parcelable;

public class SAPeerAccessory implements Parcelable {
    private final long mId;
    private final int mTransportType;

    SAPeerAccessory(long id, int transportType) {
        mId = id;
        mTransportType = transportType;
    }

    public long getId() {
        return mId;
    }

    /**
     * 1 Wi-Fi, 2 Bluetooth, 4 BLE, 8 USB, 16 mobile (relay).
     */
    public int getTransportType() {
        return mTransportType;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeInt(mTransportType);
    }

    public static final Parcelable.Creator<SAPeerAccessory> CREATOR = new Parcelable.Creator<SAPeerAccessory>() {
        public SAPeerAccessory createFromParcel(Parcel in) {
            return new SAPeerAccessory(in.readLong(), in.readInt());
        }

        public SAPeerAccessory[] newArray(int size) {
            return new SAPeerAccessory[size];
        }
    };
}
