// Stand-in for the accessory SDK's exception (outside code no registry serves); type 2 = framework not installed.
package com.samsung.android.sdk.accessory;

public class SAException extends Exception {
    private final int mType;

    public SAException(int type, String message) {
        super(message);
        mType = type;
    }

    public int getType() {
        return mType;
    }
}
