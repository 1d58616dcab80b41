package com.samsung.android.sdk.accessory;

/**
 * Result of a framework write on a service connection channel: status 0 sent, -1 no space (wait
 * for space available), anything else failed; the length is what the framework took, which an
 * encrypted payload may change.
 */
public class SAWriteStatus {
    private final int mStatus;
    private final int mLength;

    public SAWriteStatus(int status, int length) {
        mStatus = status;
        mLength = length;
    }

    public int getStatus() {
        return mStatus;
    }

    public int getLength() {
        return mLength;
    }
}
