package com.samsung.accessory.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Generic Service Channel
 */
public class SAServiceChannel implements Parcelable {
    /** If set to true, it will be a stateful service channel else stateless */
    private final boolean mbStateful;
    /** If set to true, it will be a Json service channel else binary */
    private final boolean mbJson;

    /**
     * Creates Generic Service Channel
     * 
     * @param bStateful
     * @param bJson
     */
    public SAServiceChannel(boolean bStateful, boolean bJson) {
        mbStateful = bStateful;
        mbJson = bJson;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The two flags are written as one byte each, stateful first; createFromParcel reads them
        // back in the same order.
        parcel.writeByte((byte) (mbStateful ? 1 : 0));
        parcel.writeByte((byte) (mbJson ? 1 : 0));
    }

    public static final Parcelable.Creator<SAServiceChannel> CREATOR = new Parcelable.Creator<SAServiceChannel>() {
        @Override
        public SAServiceChannel createFromParcel(Parcel in) {
            // Only a byte equal to 1 reads as true; any other value gives false.
            boolean bStateful = (in.readByte() == 1);
            boolean bJson = (in.readByte() == 1);
            return new SAServiceChannel(bStateful, bJson);
        }

        @Override
        public SAServiceChannel[] newArray(int size) {
            return new SAServiceChannel[size];
        }
    };
}
