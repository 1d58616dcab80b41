package com.samsung.accessory.transport.transmit;

import com.samsung.accessory.session.SAMessageItem;

/**
 * A frame held in the retransmission window, with the number of times it was sent again.
 */
public class SAMessageDetails {
    private final SAMessageItem mMsgItem;
    private int mRetryAttempts;

    public SAMessageDetails(SAMessageItem msgItem) {
        mMsgItem = msgItem;
    }

    public SAMessageItem getMsgItem() {
        return mMsgItem;
    }

    public int getRetryAttempts() {
        return mRetryAttempts;
    }

    public void setRetryAttempts(int retryAttempts) {
        mRetryAttempts = retryAttempts;
    }
}
