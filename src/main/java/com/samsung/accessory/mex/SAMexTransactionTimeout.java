package com.samsung.accessory.mex;

/**
 * Posted when a request is sent; it reports the transaction timed out unless its delivery status
 * came first and removed it from the handler.
 */
public class SAMexTransactionTimeout implements Runnable {
    private final SAMexTransaction mTransaction;
    private final IMexSessionListener mListener;

    public SAMexTransactionTimeout(SAMexTransaction transaction, IMexSessionListener listener) {
        mTransaction = transaction;
        mListener = listener;
    }

    @Override
    public void run() {
        mListener.onTransactionTimedOut(mTransaction);
    }
}
