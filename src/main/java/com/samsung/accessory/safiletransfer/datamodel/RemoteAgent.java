/*
 * Groups the ids that address a transfer peer: a peer agent id, a local agent id and a numeric
 * accessory id. Only the local agent id can change after construction, through setLocalAgentId.
 */
package com.samsung.accessory.safiletransfer.datamodel;

public class RemoteAgent {
    private String mPeerAgentId;
    private String mLocalAgentId;
    private long mAccessoryId;

    public RemoteAgent(String peerAgentId, String localAgentId, long accessoryId) {
        this.mPeerAgentId = peerAgentId;
        this.mLocalAgentId = localAgentId;
        this.mAccessoryId = accessoryId;
    }

    public String getPeerAgentId() {
        return mPeerAgentId;
    }

    public String getLocalAgentId() {
        return mLocalAgentId;
    }

    public long getAccessoryId() {
        return mAccessoryId;
    }


    public void setLocalAgentId(String mLocalAgentId) {
        this.mLocalAgentId = mLocalAgentId;
    }
}
