/*
 * Hands each incoming data frame straight to the reassembler callback without sending any
 * acknowledgement, so it keeps no frames; aborts and state changes do nothing.
 */
package com.samsung.accessory.transport.acknowledge;

import com.samsung.accessory.utils.SAFrameUtils;

public class SANoAcknowledger implements IAcknowledger {
    private final long mAccessoryId;
    private final IReassemblerAckCallBack mReassembleCallBack;

    public SANoAcknowledger(long accessoryID, IReassemblerAckCallBack reassembleCallBack) {
        mAccessoryId = accessoryID;
        mReassembleCallBack = reassembleCallBack;
    }

    @Override
    public void processDataFrame(SAFrameUtils.ProtocolParams protocolParams) {
        // Only the fragmentation value and the message payload reach the reassembler; the other
        // params fields are not passed on.
        mReassembleCallBack.reassemble(mAccessoryId, protocolParams._fragmentation, protocolParams._message);
    }

    @Override
    public void processControlFrame() {
        // Nothing is held here, so an abort has nothing to drop.
    }

    @Override
    public void disconnect() {
        mReassembleCallBack.onDisconnect();
    }

    @Override
    public boolean hasTimeout() {
        // Nothing waits for an acknowledgement, so a timeout can never arise.
        return false;
    }

    @Override
    public void connectionStateChanged(int state) {
        //ignore. nothing
    }
}
