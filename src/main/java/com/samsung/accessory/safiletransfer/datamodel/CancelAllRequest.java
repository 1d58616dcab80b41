/*
 * Holds one agent id for a cancel-all command and converts it to and from JSON under the key
 * "AgentId".
 */
package com.samsung.accessory.safiletransfer.datamodel;

import org.json.JSONException;
import org.json.JSONObject;

public class CancelAllRequest {
    private String mAgentId;

    public CancelAllRequest() {
    }

    public CancelAllRequest(String agentId) {
        this.mAgentId = agentId;
    }

    public String getAgentId() { return mAgentId; }

    public JSONObject toJSON() throws  JSONException {
        JSONObject json = new JSONObject();

        json.put("AgentId", mAgentId);

        return json;
    }

    public void fromJSON(Object data) throws JSONException {

        // data must be a String holding a JSON object; other types fail the cast, and a missing
        // "AgentId" makes getString throw JSONException.
        JSONObject json = new JSONObject((String)data);

        mAgentId = json.getString("AgentId");
    }
}
