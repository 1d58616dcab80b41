/*
 * Pairs a transaction id and a path with a boolean flag, exchanged as the JSON keys "id", "path"
 * and "accepted" through toJSON and fromJSON.
 */
package com.samsung.accessory.safiletransfer.datamodel;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiveFileJson {
    private int mId;
    private String mPath;
    private boolean mAccept;

    public int getId() {
        return mId;
    }

    public String getPath() {
        return mPath;
    }

    public boolean isAccept() {
        return mAccept;
    }

    public ReceiveFileJson() {
    }

    public ReceiveFileJson(int id, String path, boolean accept) {
        mId = id;
        mPath = path;
        mAccept = accept;
    }

    /**
     * After the no-arg constructor, mPath is null, and org.json's put drops a key whose value is
     * null. The output then has no "path" key and cannot be read back by fromJSON.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject client = new JSONObject();
        client.put("id", mId);
        client.put("path", mPath);
        client.put("accepted", mAccept);
        return client;
    }

    public void fromJSON(Object message) throws JSONException {
        JSONObject client = new JSONObject((String) message);
        mId = client.getInt("id");
        mPath = client.getString("path");
        mAccept = client.getBoolean("accepted");
    }
}
