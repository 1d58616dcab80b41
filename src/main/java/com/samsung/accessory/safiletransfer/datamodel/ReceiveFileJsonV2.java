package com.samsung.accessory.safiletransfer.datamodel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ReceiveFileJson with the URI the file is written to.
 */
public class ReceiveFileJsonV2 {
    private int mId;
    private String mPath;
    private boolean mAccept;
    private String mFileUri;

    public int getId() {
        return mId;
    }

    public String getPath() {
        return mPath;
    }

    public boolean isAccept() {
        return mAccept;
    }

    public String getFileUri() {
        return mFileUri;
    }

    public ReceiveFileJsonV2() {
    }

    public void fromJSON(Object message) throws JSONException {
        JSONObject client = new JSONObject((String) message);
        mId = client.getInt("id");
        mPath = client.getString("path");
        mAccept = client.getBoolean("accepted");
        mFileUri = client.optString("fileUri", null);
    }
}
