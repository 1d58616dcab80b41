/*
 * Holds the transfer id of a single cancel request and maps it to and from the JSON key
 * "TransactionId".
 */
package com.samsung.accessory.safiletransfer.datamodel;

import org.json.JSONException;
import org.json.JSONObject;

public class CancelFileRequest {
    private int mTransactionId;

    public CancelFileRequest() {
    }

    public CancelFileRequest(int transactionId) {
        this.mTransactionId = transactionId;
    }

    public int getTransactionId() { return mTransactionId; }

    public JSONObject toJSON() throws  JSONException {
        JSONObject json = new JSONObject();

        json.put("TransactionId", mTransactionId);

        return json;
    }

    public void fromJSON(Object data) throws JSONException {

        // Throws JSONException when the text is not a JSON object or the key is absent or cannot
        // be read as an int.
        JSONObject json = new JSONObject((String)data);

        mTransactionId = json.getInt("TransactionId");
    }
}
