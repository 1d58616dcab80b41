package com.samsung.android.sdk.accessory;

import com.samsung.accessory.api.SAFrameworkAccessory;

/**
 * Turns the framework's accessory into the SDK's SAPeerAccessory and back to its id.
 */
public class SAPeerAccessoryWrapper {

    /**
     * The flags argument is not part of the SDK form; callers pass 0.
     */
    public static SAPeerAccessory createPeerAccessory(SAFrameworkAccessory accessory, int flags) {
        return new SAPeerAccessory(accessory.getId(), accessory.getConnectivityFlags());
    }

    public static long getId(SAPeerAccessory accessory) {
        return accessory.getId();
    }
}
