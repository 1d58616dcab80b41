package com.samsung.accessory.mex;

/**
 * One outgoing message exchange transaction: its id on the accessory and the agents at both ends.
 */
public class SAMexTransaction {
    private final int mId;
    private final long mAccessoryId;
    private final String mSrcAgentId;
    private final String mDstAgentId;

    public SAMexTransaction(int id, long accessoryId, String srcAgentId, String dstAgentId) {
        mId = id;
        mAccessoryId = accessoryId;
        mSrcAgentId = srcAgentId;
        mDstAgentId = dstAgentId;
    }

    public int getId() {
        return mId;
    }

    public long getAccessoryId() {
        return mAccessoryId;
    }

    public String getSourceId() {
        return mSrcAgentId;
    }

    public String getDestinationId() {
        return mDstAgentId;
    }
}
