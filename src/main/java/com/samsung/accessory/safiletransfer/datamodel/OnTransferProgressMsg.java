/*
 * Reports how far a transfer has advanced as a transaction id plus a long progress value. toJSON
 * writes these as {"id":...,"progress":...}, and fromJSON reads them back from a JSON string.
 */
package com.samsung.accessory.safiletransfer.datamodel;

import org.json.JSONException;
import org.json.JSONObject;

public class OnTransferProgressMsg {
    private int mTransactionId;
    /**
     * Stored as a long, so values above 2147483647 fit without overflow; getLong reads them back
     * at full width.
     */
    private long mProgress;

    public OnTransferProgressMsg(){
        mTransactionId = -1;
        mProgress = 0L;
    }

    public OnTransferProgressMsg(int transactionId, long progress) {
        mTransactionId = transactionId;
        mProgress = progress;
    }
    public int getTransactionId() {
        return mTransactionId;
    }
    public long getProgress() {
        return mProgress;
    }
    public JSONObject toJSON() throws JSONException {
        JSONObject client = new JSONObject();
        client.put("id", mTransactionId);
        client.put("progress", mProgress);
        return client;
    }
    /**
     * The message must be a String, and both keys must be present.
     */
    public void fromJSON(Object message) throws JSONException {
        JSONObject client = new JSONObject((String) message);
        mTransactionId = client.getInt("id");
        mProgress = client.getLong("progress");
    }
}
