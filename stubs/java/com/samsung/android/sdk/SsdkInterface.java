// Stand-in for the mobile SDK's base interface (outside code no registry serves), written from its callers.
package com.samsung.android.sdk;

import android.content.Context;

public interface SsdkInterface {
    void initialize(Context context) throws SsdkUnsupportedException;

    int getVersionCode();

    String getVersionName();

    boolean isFeatureEnabled(int type);
}
