/*
 * Wraps an integer operation code and a JSON parameter object in an envelope keyed "OpCode" and
 * "Parameters". toJson builds the envelope, and fromJSON overwrites both fields of an existing
 * instance from a JSON string.
 */
package com.samsung.accessory.safiletransfer.datamodel;

import org.json.JSONException;
import org.json.JSONObject;

public class FTJson {
    private int opCode;
    private JSONObject params;

    public FTJson(){
    }

    public int getOpCode() {
        return opCode;
    }

    public JSONObject getParams(){
        return params;
    }

    public FTJson(int mOpCode,JSONObject mParams){
        opCode = mOpCode;
        params = mParams;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject client = new JSONObject();
        client.put("OpCode", opCode);
        client.put("Parameters", params);
        return client;
    }

    public void fromJSON(String message)  throws JSONException {
        JSONObject client = new JSONObject(message);
        opCode = client.getInt("OpCode");
        // This runs after opCode is already set, so a missing or non-object "Parameters" throws
        // while keeping the new opCode.
        params = client.getJSONObject("Parameters");
    }
}
