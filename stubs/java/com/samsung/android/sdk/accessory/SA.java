// Stand-in for the accessory SDK's entry class (outside code no registry serves): checks that the framework serves the SDK.
package com.samsung.android.sdk.accessory;

import android.content.Context;

import com.samsung.android.sdk.SsdkInterface;
import com.samsung.android.sdk.SsdkUnsupportedException;

public class SA implements SsdkInterface {

    /**
     * Fails when the framework package is missing; records its version for the agents.
     */
    public void initialize(Context context) throws SsdkUnsupportedException {
        try {
            new SASdkConfig(context);
        } catch (SAException e) {
            throw new SsdkUnsupportedException(e.getMessage(), e.getType());
        }
    }

    public int getVersionCode() {
        return SASdkConfig.VERSION_CODE;
    }

    public String getVersionName() {
        return SASdkConfig.VERSION_NAME;
    }

    /**
     * Feature 0, the agents' service connections, needs a framework answering ISAFrameworkManagerV2.
     */
    public boolean isFeatureEnabled(int type) {
        return type == 0 && SASdkConfig.isThinSdkSupported();
    }
}
