/*
 * Reports a finished transfer as a transaction id plus source and destination paths. These are
 * serialized under "id", "sourcePath" and "destPath" and parsed back by fromJSON into the same
 * fields.
 */
package com.samsung.accessory.safiletransfer.datamodel;

import org.json.JSONException;
import org.json.JSONObject;

public class OnTransferCompleteMsg {
    private int mTransactionId;
    private String mSrcPath;
    private String mDestPath;

    /**
     * The default id is 0 here, while the error and progress messages default theirs to -1; both
     * paths start empty.
     */
    public OnTransferCompleteMsg(){
        mTransactionId = 0;
        mSrcPath = "";
        mDestPath = "";
    }

    public OnTransferCompleteMsg(int transactionId, String srcPath, String destPath) {
        mTransactionId = transactionId;
        mSrcPath = srcPath;
        mDestPath = destPath;
    }

    public int getTransactionId() {
        return mTransactionId;
    }

    public String getSourcePath() {
        return mSrcPath;
    }

    public String getDestPath() {
        return mDestPath;
    }

    public JSONObject toJSON() throws JSONException {

        JSONObject client = new JSONObject();
        client.put("id", mTransactionId);
        client.put("sourcePath", mSrcPath);
        client.put("destPath", mDestPath);
        return client;
    }
    /**
     * The message must be a String, else the cast throws ClassCastException. All three keys are
     * required, and each missing one throws JSONException.
     */
    public void fromJSON(Object message) throws JSONException {
        JSONObject client = new JSONObject((String) message);
        mTransactionId = client.getInt("id");
        mSrcPath = client.getString("sourcePath");
        mDestPath = client.getString("destPath");
    }
}
