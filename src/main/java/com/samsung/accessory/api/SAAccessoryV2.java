/*
 * Parcelable envelope around an SAAccessory that also carries the SSDU, APDU and encryption
 * padding sizes, which SAAccessory's own layout leaves out. The stream is an empty-string marker,
 * then the accessory fields, then the three sizes as ints. createFromParcel reads them back in
 * that order and applies the sizes through the setters, so non-positive sizes come back as
 * defaults.
 */
package com.samsung.accessory.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class SAAccessoryV2 implements Parcelable {
    private static final String TAG = "SAAccessoryV2";

    private final SAAccessory mAccessory;

    public SAAccessoryV2(SAAccessory accessory) {
        mAccessory = accessory;
    }

    public SAAccessory getAccessory() {
        return mAccessory;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Leading marker that createFromParcel reads and throws away.
        dest.writeString("");
        if (mAccessory != null) {
            mAccessory.writeToParcel(dest, flags);
            dest.writeInt(mAccessory.getSsduSize());
            dest.writeInt(mAccessory.getApduSize());
            dest.writeInt(mAccessory.getEncryptionPaddingLength());
        } else {
            Log.e(TAG, "Write to parcel failed! Accessory instance is null");
        }
    }

    public static final Creator<SAAccessoryV2> CREATOR = new Creator<SAAccessoryV2>() {

        @Override
        public SAAccessoryV2 createFromParcel(Parcel source) {
            source.readString();
            // The sizes follow the accessory fields, so the accessory must be read before them.
            SAAccessory accessory = SAAccessory.CREATOR.createFromParcel(source);
            accessory.setSsduSize(source.readInt());
            accessory.setApduSize(source.readInt());
            accessory.setEncryptionPadding(source.readInt());
            return new SAAccessoryV2(accessory);
        }

        @Override
        public SAAccessoryV2[] newArray(int size) {
            return new SAAccessoryV2[size];
        }
    };
}
