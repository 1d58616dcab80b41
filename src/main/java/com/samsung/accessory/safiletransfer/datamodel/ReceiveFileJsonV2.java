/*
 * Adds the URI of the written file to the parsed receive-file message, read from the same JSON
 * string after the base class has read its own fields.
 */
package com.samsung.accessory.safiletransfer.datamodel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ReceiveFileJson with the URI the file is written to.
 */
public class ReceiveFileJsonV2 extends ReceiveFileJson {
    private String mFileUri;

    public String getFileUri() {
        return mFileUri;
    }

    public ReceiveFileJsonV2() {
    }

    @Override
    public void fromJSON(Object message) throws JSONException {
        super.fromJSON(message);
        // The message must be a JSON String, as the cast requires. A missing fileUri key leaves
        // mFileUri null, not an empty string.
        mFileUri = new JSONObject((String) message).optString("fileUri", null);
    }
}
