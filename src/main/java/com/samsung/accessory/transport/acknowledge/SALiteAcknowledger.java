/*
 * Receiver-side acknowledgement for one accessory and session on the lite transport. Incoming
 * data, abort, disconnect and timer events are passed, under a shared lock, to the current
 * SALiteAckFsm state, which calls back into the package-private do* helpers. Received packets are
 * kept in a 16-slot map keyed by sequence number. A single ack control frame is built whose 16-bit
 * sequence field doubles as a bitmap of received slots, and it is sent through the transport
 * callback. Payloads go to the reassembler, and the per-accessory receiver window id lives in the
 * SALiteWindowHandler singleton.
 */
package com.samsung.accessory.transport.acknowledge;

import android.os.Handler;
import android.os.Looper;

import com.samsung.accessory.session.SAMessage;
import com.samsung.accessory.transport.SALiteWindowHandler;
import com.samsung.accessory.utils.SAFrameUtils;
import com.samsung.accessory.utils.logging.SALog;
import com.samsung.accessory.utils.thread.SAThreadUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class SALiteAcknowledger implements IAcknowledger{

    private final ITlAckCallBack mTransportCallBack;
    private final IReassemblerAckCallBack mReassembleCallBack;

    private final long mAccessoryId;
    private final long mSessionId;

    private final String TAG = SALiteAcknowledger.class.getSimpleName();

    private SAFrameUtils.ProtocolParams mControlParams;
    private boolean mHasTimeout;
    private int mNakAttempt;
    /**
     * Every FSM event and state change goes through this lock, so data frames, aborts, disconnects
     * and timer expiries are handled one at a time per instance.
     */
    private final Object mLock = new Object();
    private final LinkedList<Long> mSeqNumList = new LinkedList<>();
    /**
     * Keyed by sequence number 0..15; a repeated sequence number replaces the earlier packet
     * rather than adding one.
     */
    private final Map<Long, SAFrameUtils.ProtocolParams> mRecvdPktMap = new HashMap<>();
    private long mLastValidSeqNo = 0;
    private SALiteAckFsm mFsm;
    /**
     * The handlers are static and shared by all instances; each instance posts and removes only
     * its own runnable, so one instance's timers leave the others' pending.
     */
    private static Handler sTimeoutHandler;
    private final TimeoutEventHandler mTimeoutEventHandler;
    private static Handler sNakTimeoutHandler;
    private final TimeoutEventHandler mNakTimeoutEventHandler;

    static {
        // Handlers are created only when SAThreadUtil supplies a looper; with a null handler the
        // timer start and stop methods silently do nothing.
        Looper ackTimeoutHandlerLooper = SAThreadUtil.getInstance().getLooper(1);
        if (ackTimeoutHandlerLooper != null) {
            sTimeoutHandler = new Handler(ackTimeoutHandlerLooper);
        }

        Looper nakTimeoutHandlerLooper = SAThreadUtil.getInstance().getLooper(1);
        if (nakTimeoutHandlerLooper != null) {
            sTimeoutHandler = new Handler(nakTimeoutHandlerLooper);
        }

        Looper timeoutHandlerLooper = SAThreadUtil.getInstance().getLooper(1);
        if(timeoutHandlerLooper != null) {
            sNakTimeoutHandler = new Handler(timeoutHandlerLooper);
        }

    }

    public SALiteAcknowledger(long accessoryId, long sessionId,
                              ITlAckCallBack transportCallBack, IReassemblerAckCallBack reassembleCallBack){

        mTransportCallBack = transportCallBack;
        mReassembleCallBack = reassembleCallBack;

        mAccessoryId = accessoryId;
        mSessionId = sessionId;

        // Every instance starts in IDLE and returns there after doAbortCleanup.
        mFsm = SALiteAckFsm.IDLE;
        // The ack and NAK timers each get their own runnable so removeCallbacks can cancel one
        // without the other.
        mTimeoutEventHandler = new TimeoutEventHandler();
        mNakTimeoutEventHandler = new TimeoutEventHandler();

    }

    @Override
    public boolean hasTimeout() {
        return false;
    }

    @Override
    public void processDataFrame(SAFrameUtils.ProtocolParams params) {
        synchronized (mLock){
            if(mFsm != null){
                mFsm.onDataReceived(this, params);
            }
        }

    }

    @Override
    public void processControlFrame() {
        synchronized (mLock){
            if(mFsm != null){
                mFsm.onAbortReceived(this);
            }
        }

    }

    @Override
    public void disconnect() {
        // The FSM reacts first while holding the lock; the reassembler is then told outside the
        // lock.
        synchronized (mLock){
            if(mFsm != null){
                mFsm.onDisconnect(this);
            }
        }

        mReassembleCallBack.onDisconnect();
    }

    @Override
    public void connectionStateChanged(int connectionSate) {

    }

    public boolean isWindowFull(){
        boolean isFull;
        // the lite window holds 16 packets
        isFull = (mRecvdPktMap.size() == 16);
        if(isFull)
            SALog.v(TAG, "window is full");
        else
            SALog.v(TAG, "window is not full");
        return isFull;
    }

    /**
     * Returns the lowest missing sequence number, stopping at a stored end fragment. With slots 0,
     * 1 and 3 stored it returns 2; with slots 0 and 1 stored and 1 marked as the end fragment it
     * returns -1.
     */
    public int getFirstHole(){
        for(int seqNum = 0; seqNum < 16; seqNum++){
            if(!mRecvdPktMap.containsKey(Long.valueOf(seqNum))){
                SALog.v(TAG, "Hole Present at index "+seqNum);
                return seqNum;
            }
            else{
                SAFrameUtils.ProtocolParams params = mRecvdPktMap.get(Long.valueOf(seqNum));
                SALog.v(TAG, "packet with seq num: "+seqNum+" has already been recvd");
                // fragment index 3 marks the end fragment
                if(params._message.getFragmentIndex() == 3){
                    SALog.v(TAG, "end fragment reached, window has no holes");
                    return -1;
                }
            }
        }
        SALog.v(TAG, "window full and has no holes");
        return -1;
    }


    /**
     * Keeps sequence numbers inside the 16-slot window: 16 becomes 0 and 17 becomes 1.
     */
    private long wrapSeqNum(long seqNum){

        if(seqNum >= 16){
            seqNum = seqNum % 16;
        }
        return seqNum;
    }

    public long getLastValidSeqNum() {
        return this.mLastValidSeqNo;
    }

    public void setLastValidSeqNum(long seqNum){
        this.mLastValidSeqNo = seqNum;
    }


    private final class TimeoutEventHandler implements Runnable{

        @Override
        public void run() {
            synchronized (mLock){
                if(mFsm != null){
                    mFsm.onTimerExpired(SALiteAcknowledger.this);
                }
            }
            mHasTimeout = false;
        }
    }

    void doSaveSeqNum(long seqNum){
        // Updating mLastValidSeqNo moves the next expected sequence number used by
        // getPacketStatus.
        mSeqNumList.add(seqNum);
        mLastValidSeqNo = seqNum;
    }

    void doStartAckTimer(){
        if(sTimeoutHandler != null){
            SALog.v(TAG, "timer started");
            // Ack timer fires after 1400 ms unless doStopAckTimer or doRestartAckTimer removes it
            // first.
            sTimeoutHandler.postDelayed(mTimeoutEventHandler, 1400L);
        }
    }

    void doStopAckTimer(){
        if(sTimeoutHandler != null){
            SALog.v(TAG, "timer stopped");
            sTimeoutHandler.removeCallbacks(mTimeoutEventHandler);
        }
    }

    void doStartNakTimer() {
        if(sNakTimeoutHandler != null) {
            SALog.v(TAG, "NAK timer started");
            // NAK timer waits 4500 ms.
            sNakTimeoutHandler.postDelayed(mNakTimeoutEventHandler, 4500L);
        }
    }

    void doStopNakTimer(){
        if(sNakTimeoutHandler != null){
            SALog.v(TAG, "NAK timer stopped");
            sNakTimeoutHandler.removeCallbacks(mNakTimeoutEventHandler);
        }
    }



    void doSendPacket(SAFrameUtils.ProtocolParams params){
        mReassembleCallBack.reassemble(mAccessoryId, params._fragmentation, params._message);
    }

    void doReassemble(SAFrameUtils.ProtocolParams params){
        // Only a reliable fragmented message is rebuilt from the window; whole or unreliable
        // packets go straight to the reassembler.
        if(params._message.isReliable()) {
            //if packet is not a whole packet
            if(params._fragmentation != 0) {
                // Walks stored fragments from slot 0 upward and stops after the one whose
                // fragmentation value is 3, so every slot from 0 up to that end fragment must
                // already be in the map.
                for (int seqCount = 0; seqCount < 16; seqCount++) {
                    SAFrameUtils.ProtocolParams packetParams = mRecvdPktMap.get(Long.valueOf(seqCount));
                    mReassembleCallBack.reassemble(mAccessoryId, packetParams._fragmentation, packetParams._message);
                    if(packetParams._fragmentation == 3){
                        break;
                    }
                }
                // After a complete fragmented message is delivered, the receiver window id flips
                // so the next batch is told apart from this one.
                doToggleWindow();
                SALog.v(TAG, "Packets reassembled, window id toggled to " + SALiteWindowHandler.getInstance().getReceiverWindow(mAccessoryId));
            }
            else{
                mReassembleCallBack.reassemble(mAccessoryId, params._fragmentation, params._message);
            }

        }
        else{
            mReassembleCallBack.reassemble(mAccessoryId,params._fragmentation,params._message);
        }
    }

    void doRestartAckTimer(){
        // Stopping first removes any pending post, so a restart leaves just one expiry queued.
        doStopAckTimer();
        doStartAckTimer();
    }

    void doRestartNakTimer() {
        doStopNakTimer();
        doStartNakTimer();
    }

    /**
     * Full reset: unlike doCleanup it also drops the ack frame, stops both timers, returns to IDLE
     * and sets the window id to -1, so isExpectedWindowId adopts the next packet's window.
     */
    void doAbortCleanup(){
        SALog.v(TAG,"do abort cleanup");
        mLastValidSeqNo = 0;
        mSeqNumList.clear();
        mRecvdPktMap.clear();
        mControlParams= null;
        mNakAttempt = 0;
        doStopAckTimer();
        doStopNakTimer();
        mFsm = SALiteAckFsm.IDLE;
        SALiteWindowHandler.getInstance().updateReceiverWindow(mAccessoryId, -1);
    }

    /**
     * Lighter reset that keeps the built ack frame, timers, FSM state and window id.
     */
    void doCleanup(){
        SALog.v(TAG, "do cleanup");
        mNakAttempt = 0;
        mLastValidSeqNo = 0;
        mSeqNumList.clear();
        mRecvdPktMap.clear();
    }

    /**
     * Must run before doSetAckBits, which returns early while mControlParams is null. The sequence
     * field starts at 0, so the bitmap begins with no slots acknowledged.
     */
    void doCreateNewAckParams(SAFrameUtils.ProtocolParams params){
        createControlPacket(params);
        mControlParams._message.setMessageType(1);
        mControlParams._message.setSeqNum(0L);
        mControlParams._controlLiteInfo = new SAFrameUtils.ControlLiteInfo(0);
        SALog.v(TAG, "Ack Packet created");
    }

    /**
     * Resends the last ack frame unchanged, including every ack bit set so far.
     */
    void doSendPrevAck(){
        SALog.v(TAG, "Sending Prev Ack for accId: "+mAccessoryId);
        if(mControlParams != null)
            doSendAck();
        else
            SALog.v(TAG, "control params is null!");
    }

    void doSaveRcvdPacket(SAFrameUtils.ProtocolParams params){
        mRecvdPktMap.put(params._message.getSeqNum(), params);
        doSaveSeqNum(params._message.getSeqNum());
        // Marks this slot in the pending ack bitmap as well as storing the packet.
        doSetAckBits(params._message.getSeqNum());
    }

    void doToggleWindow(){
        int windowId = SALiteWindowHandler.getInstance().toggleReceiverWindow(mAccessoryId);
        SALog.v(TAG, "Window id toggled to "+windowId);
    }

    SALiteAckFsm getFsm(){
        synchronized (mLock) {
            return this.mFsm;
        }
    }

    void setFsm(SALiteAckFsm fsm){
        synchronized (mLock) {
            this.mFsm = fsm;
        }
    }

    // returns 0 for in-sequence, 1 for out-of-sequence and 2 for duplicate packets
    int getPacketStatus(long recvdSeqNum){
        // With mLastValidSeqNo 15, the expected value 16 wraps to 0, so sequence 0 counts as in
        // sequence.
        long expectedSeqNum = mLastValidSeqNo + 1;
        expectedSeqNum = wrapSeqNum(expectedSeqNum);

        SALog.v(TAG,"Exp seq num: "+expectedSeqNum+" recvd seq num: "+recvdSeqNum);
        int status = 0;
        if(expectedSeqNum == recvdSeqNum){
            status = 0;
        }
        else if(expectedSeqNum > recvdSeqNum){
            int firstHoleSeqNum = getFirstHole();
            if(firstHoleSeqNum != -1) {
                status = 1;
                mLastValidSeqNo = firstHoleSeqNum-1;
            }
            else {
                SALog.v(TAG, "Received DUPLICATE packet : "+recvdSeqNum);
                status = 2;
            }
        }
        else if(expectedSeqNum < recvdSeqNum){
            SALog.v(TAG, "Received Out Of Sequence packet : "+recvdSeqNum);
            status = 1;
        }
        return status;
    }

    boolean hasMaxWindowSizeReached(SAFrameUtils.ProtocolParams params){
        boolean isMaxPactRecvd = false;
        // Sequence 15 is the last slot of the 16-packet window.
        if(params._seqNum == 15L){
            isMaxPactRecvd = true;
        }
        return isMaxPactRecvd;
    }


    boolean isExpectedWindowId(int windowId){
        boolean isExpectedWindowId = false;
        int expectedWindowId = SALiteWindowHandler.getInstance().getReceiverWindow(mAccessoryId);
        //in case this is the first packet with windowId
        if(expectedWindowId == -1) {
            // The first window id seen is adopted as the expected one, so the first packet is
            // always accepted.
            SALiteWindowHandler.getInstance().updateReceiverWindow(mAccessoryId, windowId);
            isExpectedWindowId = true;
        }
        else if(expectedWindowId == windowId){
            isExpectedWindowId = true;
        }
        return isExpectedWindowId;
    }

    /**
     * Frame type 2 marks a control frame; transaction id and priority come from the received
     * packet and the window id from the current receiver window.
     */
    private void createControlPacket(SAFrameUtils.ProtocolParams params){
        mControlParams = new SAFrameUtils.ProtocolParams();
        mControlParams._message = new SAMessage();
        mControlParams._message.setFrameType(2);
        mControlParams._message.setTransactionId(params._message.getTransactionId());
        int windowId = SALiteWindowHandler.getInstance().getReceiverWindow(mAccessoryId);
        mControlParams._message.setWindowId(windowId);
        mControlParams._message.setPriority(params._message.getPriority());
    }

    public void doSetAckBits(long seqNumToBeAcked){

        if(mControlParams == null){
            SALog.v(TAG, "control params null");
            return;
        }
        long seqNumValue = mControlParams._message.getSeqNum();
        String seqNumValueString = Long.toBinaryString(seqNumValue);
        SALog.v(TAG, "seq bits : " + seqNumValue + " bit string: " + seqNumValueString);
        // Slot 0 maps to the highest of 16 bits and slot 15 to the lowest: sequence 0 gives
        // 0x8000, sequence 3 gives 0x1000 and sequence 15 gives 0x0001.
        long ackBit = (1 << ((15L-seqNumToBeAcked) & 0xFFFF));
        SALog.v(TAG, "ack bit set for seqNum: "+seqNumToBeAcked);

        seqNumValue = (int)seqNumValue | (int)ackBit;
        // Only the low 16 bits are kept, matching the 16 window slots.
        seqNumValue = (long)seqNumValue & 0xFFFF;
        mControlParams._message.setSeqNum(seqNumValue);

        SALog.v(TAG, "set ack: "+mControlParams._message.getSeqNum());
    }

    public void doSendAck(){
        if(mControlParams == null){
            SALog.v(TAG, "control params are null");
            return;
        }
        SALog.v(TAG, "sending ack");
        mTransportCallBack.sendLiteAck(mAccessoryId, mSessionId, mControlParams);
        SALog.v(TAG, "ack sent with seq num value: "+ mControlParams._message.getSeqNum());
    }

    public void doSendAbort(){
        // Reads the priority from mControlParams, so an ack frame must already exist when this is
        // called.
        SALog.v(TAG, "Max nak retry counts exceeded, forming abort params");
        int transId = mControlParams._message.getPriority();
        SAFrameUtils.ProtocolParams liteAbortParams = new SAFrameUtils.ProtocolParams();
        liteAbortParams._message = new SAMessage();
        liteAbortParams._message.setFrameType(2);
        liteAbortParams._message.setMessageType(2);
        liteAbortParams._message.setTransactionId(transId);
        liteAbortParams._message.setPriority(transId);
        liteAbortParams._controlLiteInfo = new SAFrameUtils.ControlLiteInfo(1, 0);
        SALog.v(TAG, "sending abort message");
        mTransportCallBack.sendLiteAck(mAccessoryId, mSessionId, liteAbortParams);
        SALog.v(TAG, "abort message sent, doing abort cleaup and entering idle");
        // The abort is sent before cleanup, since cleanup resets the window id and returns the FSM
        // to IDLE.
        doAbortCleanup();
    }

    /**
     * Counts NAK attempts; doCleanup and doAbortCleanup both set it back to 0.
     */
    public void doUpdateNakCounts(){
        mNakAttempt++;
    }

    public boolean doCheckAckRetryAttemptsExceeded() {
        boolean isAttemptExceeded = false;
        // True from the third doUpdateNakCounts call on; both cleanups reset the count.
        if(mNakAttempt > 2){
            isAttemptExceeded = true;
        }
        return isAttemptExceeded;
    }
}
