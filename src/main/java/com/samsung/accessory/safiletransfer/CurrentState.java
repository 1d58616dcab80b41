/*
 * Holds one int state value, which reads as zero until setState is called.
 */
package com.samsung.accessory.safiletransfer;

public class CurrentState {
    private int mState;

    public void setState(int state) {
        mState = state;
    }

    public int getState() {
        return mState;
    }
}
