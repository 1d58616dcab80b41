// Stand-in for the mobile SDK's exception (outside code no registry serves): thrown when the SDK cannot run here.
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {
    private final int mType;

    public SsdkUnsupportedException(String message, int type) {
        super(message);
        mType = type;
    }

    public int getType() {
        return mType;
    }
}
