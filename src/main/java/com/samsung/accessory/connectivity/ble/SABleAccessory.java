/*
 * Models a BLE accessory as a framework accessory with a list of UUID strings, rebuilt from a
 * Parcel through CREATOR, which calls the Parcel constructor.
 */
package com.samsung.accessory.connectivity.ble;

import android.os.Parcel;
import android.os.Parcelable;

import com.samsung.accessory.api.SAFrameworkAccessory;

import java.util.ArrayList;
import java.util.List;

public class SABleAccessory extends SAFrameworkAccessory implements Parcelable {

    /**
     * Android finds this field by its name to unmarshal instances; newArray returns an array of
     * null slots.
     */
    public static final Parcelable.Creator<SABleAccessory> CREATOR = new Parcelable.Creator<SABleAccessory>() {
        @Override
        public SABleAccessory createFromParcel(Parcel in) {
            return new SABleAccessory(in);
        }

        @Override
        public SABleAccessory[] newArray(int size) {
            return new SABleAccessory[size];
        }
    };

    private List<String> mUuids;

    public SABleAccessory(Parcel in) {
        super(in);
        mUuids = new ArrayList<String>();
        // The superclass constructor reads its data first, so the UUID list must come right after
        // it in the parcel.
        in.readStringList(mUuids);
    }

    public SABleAccessory(String addr) {
        super(addr, 4);
        // Starting with an empty list keeps mUuids non-null on both construction paths.
        mUuids = new ArrayList<String>();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public boolean equals(Object accessory) {
        return super.equals(accessory);
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }

}
