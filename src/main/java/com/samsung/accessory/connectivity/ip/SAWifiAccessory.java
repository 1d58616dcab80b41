/*
 * Represents a framework accessory on the Wi-Fi transport, built from a Parcel or an address, with
 * equality and hashing left unchanged to the parent.
 */
package com.samsung.accessory.connectivity.ip;

import android.os.Parcel;

import com.samsung.accessory.api.SAFrameworkAccessory;

public class SAWifiAccessory extends SAFrameworkAccessory {
    /**
     * Adds no fields, so all state comes from the superclass's Parcel reading.
     */
    public SAWifiAccessory(Parcel inParcel) {
        super(inParcel);
    }
    
    public SAWifiAccessory(String address) {
        // 1 is the Wi-Fi transport type
        super(address, 1);
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }
    
    @Override
    public int hashCode() {
    	return super.hashCode();
    }

}
