/*
 * Same error payload as the single-id form, but for several transactions at once, with the ids
 * carried as a JSON array under "id". For example, ids {3, 7} with code 2 become
 * {"id":[3,7],"errorCode":2,"errorMsg":...}. fromJSON rebuilds the int array from that JSON array.
 */
package com.samsung.accessory.safiletransfer.datamodel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnMultipleErrorMessage {
    private int[] mTransactionId;
    private int mErrorCode;
    private String mErrorMsg;

    public OnMultipleErrorMessage(){
        mTransactionId = null;
        mErrorCode = -1;
        mErrorMsg = "";
    }

    public OnMultipleErrorMessage(int[] mTransactionId, int mErrorCode, String mErrorMsg) {
        this.mTransactionId = mTransactionId;
        this.mErrorCode = mErrorCode;
        this.mErrorMsg = mErrorMsg;
    }

    public int[] getTransactionId() {
        return mTransactionId;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    String getErrorMsg() {
        return mErrorMsg;
    }
    /**
     * The ids must be set first: the no-arg constructor leaves the array null, and this loop then
     * throws NullPointerException.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject client = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        for (int id : mTransactionId) {
            jsonArray.put(id);
        }
        client.put("id", jsonArray);
        client.put("errorCode", mErrorCode);
        client.put("errorMsg", mErrorMsg);
        return client;
    }
    public void fromJSON(Object message) throws JSONException {
        JSONObject client = new JSONObject((String) message);
        JSONArray jsonArray = client.getJSONArray("id");
        mErrorCode = client.getInt("errorCode");
        mErrorMsg = client.getString("errorMsg");

        // The array is sized from the JSON length, so an empty "id" array yields a zero-length
        // array. A non-integer element throws midway and leaves the later slots at 0.
        mTransactionId = new int[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++) {
            mTransactionId[i] = jsonArray.getInt(i);
        }
    }
}
