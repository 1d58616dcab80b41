package com.samsung.accessory.connectivity.bt;

import com.samsung.accessory.api.SAFrameworkAccessory;

/**
 * Only the model name varies; every instance gets the same connectivity type.
 */
public class SABtRfAccessory extends SAFrameworkAccessory {

    public SABtRfAccessory(String modelName) {
        // 2 is the connectivity type for Bluetooth RF accessories
        super(modelName, 2);
    }
}
