/*
 * Describes a file send as source and destination paths, peer, container and accessory
 * identifiers, plus an optional package name and agent class name. toJson writes these under
 * capitalized keys such as "SourcePath" and "AccessoryId". fromJSON parses a JSON string back,
 * requiring the first five keys and reading the last two only when "PackageName" is present.
 */
package com.samsung.accessory.safiletransfer.datamodel;

import org.json.JSONException;
import org.json.JSONObject;

public class SendFileRequest {
    private String mSrcFilePath;
    private String mDestFilePath;
    private String mPeerID;
    private String mContainerID;
    private long mAccessoryID;
    private String mPackageName;
    private String mAgentClassName;

    public String getSrcFilePath() {
        return mSrcFilePath;
    }

    public String getDestFilePath() {
        return mDestFilePath;
    }

    public String getPeerID() {
        return mPeerID;
    }

    public String getContainerID() {
        return mContainerID;
    }

    public long getAccessoryID() {
        return mAccessoryID;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getAgentClassName() {
        return mAgentClassName;
    }

    public SendFileRequest() {
    }

    public SendFileRequest(String mSrcFilePath, String mDestFilePath, String mPeerID, String mContainerID, long mAccessoryID, String mPackageName, String mAgentClassName) {
        this.mSrcFilePath = mSrcFilePath;
        this.mDestFilePath = mDestFilePath;
        this.mPeerID = mPeerID;
        this.mContainerID = mContainerID;
        this.mAccessoryID = mAccessoryID;
        this.mPackageName = mPackageName;
        this.mAgentClassName = mAgentClassName;
    }

    /**
     * A null package or agent name drops its key, because org.json's put removes the entry for a
     * null value; that absence is what fromJSON tests for.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject client = new JSONObject();
        client.put("SourcePath", mSrcFilePath);
        client.put("DestinationPath", mDestFilePath);
        client.put("PeerId", mPeerID);
        client.put("ContainerId", mContainerID);
        client.put("AccessoryId", mAccessoryID);
        client.put("PackageName", mPackageName);
        client.put("AgentClassName", mAgentClassName);
        return client;
    }

    public void fromJSON(Object message) throws JSONException {
        JSONObject client = new JSONObject((String) message);
        mSrcFilePath = client.getString("SourcePath");
        mDestFilePath = client.getString("DestinationPath");
        mPeerID = client.getString("PeerId");
        mContainerID = client.getString("ContainerId");
        mAccessoryID = client.getLong("AccessoryId");
        // opt returns null only when the key is absent. So {"SourcePath":"a",...,"AccessoryId":5}
        // with no package leaves both name fields unchanged. If "PackageName" exists,
        // "AgentClassName" must exist too, or getString throws.
        if (client.opt("PackageName") != null) {
            mPackageName = client.getString("PackageName");
            mAgentClassName = client.getString("AgentClassName");
        }
    }
}
