/*
 * A framework accessory for one peer ID, always built with the fixed value 16.
 */
package com.samsung.accessory.connectivity.scs;

import com.samsung.accessory.api.SAFrameworkAccessory;

public class SAScsAccessory extends SAFrameworkAccessory {
    public SAScsAccessory(String peerId) {
        super(peerId, 16);
    }
}
