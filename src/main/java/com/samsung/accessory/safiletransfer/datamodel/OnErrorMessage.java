/*
 * Carries a transaction id, an error code and a message as a flat JSON object keyed "id",
 * "errorCode" and "errorMsg". toJSON writes these keys, and fromJSON parses a JSON string back
 * into the same fields.
 */
package com.samsung.accessory.safiletransfer.datamodel;

import org.json.JSONException;
import org.json.JSONObject;

public class OnErrorMessage {
    private int mTransactionId;
    private int mErrorCode;
    private String mErrorMsg;

    /**
     * The defaults of -1, -1 and empty text stand until a constructor argument or fromJSON
     * replaces them.
     */
    public OnErrorMessage(){
        mTransactionId = -1;
        mErrorCode = -1;
        mErrorMsg = "";
    }

    public OnErrorMessage(int mTransactionId, int mErrorCode, String mErrorMsg) {
        this.mTransactionId = mTransactionId;
        this.mErrorCode = mErrorCode;
        this.mErrorMsg = mErrorMsg;
    }

    public int getTransactionId() {
        return mTransactionId;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    String getErrorMsg() {
        return mErrorMsg;
    }
    public JSONObject toJSON() throws JSONException {
        JSONObject client = new JSONObject();
        client.put("id", mTransactionId);
        client.put("errorCode", mErrorCode);
        client.put("errorMsg", mErrorMsg);
        return client;
    }
    /**
     * The message must be a String, else the cast throws ClassCastException. Each key is required,
     * and a missing one throws JSONException after the earlier fields were already assigned.
     */
    public void fromJSON(Object message) throws JSONException {
        JSONObject client = new JSONObject((String) message);
        mTransactionId = client.getInt("id");
        mErrorCode = client.getInt("errorCode");
        mErrorMsg = client.getString("errorMsg");
    }
}
