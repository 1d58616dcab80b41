/*
 * Parcelable wrapper that adds a service description's limit and timeout, which
 * SAServiceDescription's own layout omits. The stream is an empty-string marker, then the
 * description fields, then limit and timeout as ints. createFromParcel skips the marker, rebuilds
 * the description with its CREATOR and sets the two values on it.
 */
package com.samsung.accessory.api;

import android.os.Parcel;
import android.os.Parcelable;

public class SAServiceDescriptionV2 implements Parcelable {

    private SAServiceDescription mServiceDescription;

    public  SAServiceDescriptionV2(SAServiceDescription serviceDescription) {

        mServiceDescription = serviceDescription;
    }

    /**
     * Package-private; leaves the description null, and writeToParcel needs it to be non-null.
     */
    SAServiceDescriptionV2() {
    }

    public SAServiceDescription getServiceDescription() {

        return mServiceDescription;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString("");
        // The description fields come between the marker and the two ints, matching the read order
        // in createFromParcel.
        mServiceDescription.writeToParcel(dest, flags);
        dest.writeInt(mServiceDescription.getServiceLimit());
        dest.writeInt(mServiceDescription.getServiceTimeout());
    }

    @Override
    public int describeContents() {

        return 0;
    }

    public static final Creator<SAServiceDescriptionV2> CREATOR =
            new Creator<SAServiceDescriptionV2>() {
        @Override
        public SAServiceDescriptionV2 createFromParcel(Parcel source) {
            source.readString();

            SAServiceDescription description =
                    SAServiceDescription.CREATOR.createFromParcel(source);

            description.setServiceLimit(source.readInt());
            description.setServiceTimeout(source.readInt());

            return new SAServiceDescriptionV2(description);
        }

        @Override
        public SAServiceDescriptionV2[] newArray(int size) {
                return new SAServiceDescriptionV2[size];
            }
        };
}
