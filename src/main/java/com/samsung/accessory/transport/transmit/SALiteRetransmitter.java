package com.samsung.accessory.transport.transmit;

import android.os.Handler;
import android.os.Looper;

import com.samsung.accessory.session.SAMessage;
import com.samsung.accessory.session.SAMessageItem;
import com.samsung.accessory.transport.SALiteWindowHandler;
import com.samsung.accessory.transport.SATransportUtils;
import com.samsung.accessory.transport.assemble.SAFragmenter;
import com.samsung.accessory.utils.SAFrameUtils;
import com.samsung.accessory.utils.logging.SALog;
import com.samsung.accessory.utils.thread.SAThreadUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SALiteRetransmitter implements ITransmitter{

    private static final String TAG = SALiteRetransmitter.class.getSimpleName();

    /**
     * Character that marks an acknowledged position in the padded binary string built by
     * doProcessAck.
     */
    private static final char ACK = '1';

    private final Object mLock = new Object();

    private final long mAccessoryId;
    private final long mSessionId;
    private final ITlTransmitterCallBack mTlCallback;
    private final int mConnectivityType;
    private SALiteRetransmitterFsm mFsm;
    /**
     * Keys are sequence numbers; TreeMap keeps them ascending, which doGetWindowMessage relies on
     * when it picks an entry by position.
     */
    private final TreeMap<Long, SAMessageDetails> mWindowBuffer;
    /**
     * Original, unfragmented item used for delivery status and parked-queue moves; null here is
     * what isStateCleanedUp reports as cleaned up.
     */
    private SAMessageItem mOriginalMsgItem;
    private SAFragmenter mLiteFragmenter;
    private List<SAMessageItem> mFragmentsList;
    private boolean mIsReliable;
    private final TimeoutEventHandler mTimeoutEventHandler;
    /**
     * Static, so every instance posts its timeouts to the same looper thread; stays null if no
     * looper was available, and the timer methods then do nothing.
     */
    private static Handler sTimeoutHandler;
    /**
     * Position in the ascending window buffer of the next entry to retransmit.
     */
    private long mRetransmitWindowCount;
    private int mCurrWindowId;
    private boolean mIsFragmented;

    static {
        // Shared handler that runs the ack timeouts
        final Looper looper = SAThreadUtil.getInstance().getLooper(1);
        if (looper != null) {
            sTimeoutHandler = new Handler(looper);
        }
    }

    public SALiteRetransmitter(final long accessoryId,
            final long sessionId,
            final ITlTransmitterCallBack tlCallback,
            final int connectivityType,
            final SAFragmenter fragmenter) {

        mAccessoryId = accessoryId;
        mSessionId = sessionId;
        mTlCallback = tlCallback;
        mConnectivityType = connectivityType;
        mFsm = SALiteRetransmitterFsm.IDLE;
        mWindowBuffer = new TreeMap<Long, SAMessageDetails>();
        mLiteFragmenter = fragmenter;
        mFragmentsList = new ArrayList<SAMessageItem>();
        mIsReliable = false;
        mRetransmitWindowCount = 0;
        mTimeoutEventHandler = new TimeoutEventHandler();
        mIsFragmented = false;
    }

    @Override
    public int send(long sessionId, final SAMessageItem msgItem) {

        synchronized (mLock) {
            // A null state rejects the send with 1 and sends nothing; mFsm becomes null only
            // through setFsm(null).
            if (mFsm != null) {
                mIsReliable = msgItem.getMessage().isReliable();
                msgItem.getMessage().setSeqNum((long)0);
                return mFsm.onSendMessage(this, msgItem);
            } else {
                return 1;
            }
        }

    }

    @Override
    public void processControlFrame(final SAFrameUtils.ProtocolParams params) {
        synchronized (mLock) {
            if (mFsm != null) {
                // Message type 1 is treated as an ack; every other type goes to the abort path.
                if (params._message.getMessageType() == 1) {
                    mFsm.onAckReceived(this, params);
                } else {
                    mFsm.onAbortReceived(this, params);
                }
            }
        }
        // Runs after the lock is released and even when mFsm is null, so the control payload is
        // recycled in every case.
        params._message.getPayload().recycle();
    }

    @Override
    public void disconnect() {
        synchronized (mLock) {
            if (mFsm != null) {
                mFsm.onDisconnect(this);
            }
        }
    }

    @Override
    public void connectionStateChanged(int state) {

    }

    @Override
    public void messageDispatched(long packetIndex, SAMessageItem msgItem) {

        synchronized (mLock) {
            if (mFsm != null) {
                mFsm.onMsgDispatched(this, msgItem);
            }
        }

    }

    /**
     * Keeps the original item for later status reports, returns the first fragment and leaves the
     * rest in mFragmentsList for doGetNextFragment; mIsFragmented is set only when more than one
     * fragment results.
     */
    SAMessageItem doFragmentation(final SAMessageItem msgItem) {
        mOriginalMsgItem= msgItem;
        mFragmentsList = mLiteFragmenter.prepareFragments(mAccessoryId, msgItem.getMessage());
        if(mFragmentsList.size() > 1) {
            mIsFragmented = true;
        }
        return mFragmentsList.remove(0);
    }

    SAMessageItem doGetNextFragment() {
        if(!mFragmentsList.isEmpty()) {
            return mFragmentsList.remove(0);
        } else {
            return null;
        }
    }

    void doAddMsgToWindow(SAMessageItem msgItem) {
        long seqNum = msgItem.getMessage().getSeqNum();
        SALog.v(TAG, "Packet with seq num: " + seqNum + " and window id: " + msgItem.getMessage().getWindowId() + " added to map");
        // A second fragment with the same sequence number replaces the earlier entry.
        mWindowBuffer.put(seqNum, new SAMessageDetails(msgItem));
    }

    int doSendMessage(final SAMessageItem msgItem) {
        SAMessageItem item = msgItem;
        // Status 1 is set on the caller's item before any copy is made, so recycleCleanup and
        // doCheckForBufferRecycle will not recycle its payload.
        msgItem.setStatus(1);
        // Large payloads on connectivity type 2 are sent as a copy of the item
        if (mConnectivityType== 2 && msgItem.getMessage().getPayloadLength()> 12275){
            item =new SAMessageItem(msgItem);
        }
        SALog.v(TAG, "Msg sent to CL seq#:"+item.getMessage().getSeqNum());
        return mTlCallback.sendMessage(mAccessoryId, mSessionId, item);
    }

    void doParkQueue() {
        mTlCallback.parkAllDataQueue(mAccessoryId);
    }

    void doSendDeliveryStatus(int status) {
        if (mOriginalMsgItem == null) {
            SALog.w(TAG, "msgItem is null while sending delivery status to upper layer");
            return;
        }
        mTlCallback.messageDeliveryStatus(mAccessoryId, mSessionId, mOriginalMsgItem, status);
        mOriginalMsgItem = null;
        mIsReliable = false;
    }

    boolean isReliable() {
        return mIsReliable;
    }

    /**
     * Allows two retries per sequence number: attempts 0 becomes 1 and returns true, 1 becomes 2
     * and returns true, and at 2 it returns false. A sequence number absent from the window also
     * returns false.
     */
    boolean shdDoRetry(long seqNum) {
        boolean shdDoRetry= false;

        SAMessageDetails itemDetails = mWindowBuffer.get(seqNum);
        if (itemDetails == null) {
            SALog.e(TAG, "Message details not found for seqNum " +seqNum);
            return false;
        }
        int attempts = itemDetails.getRetryAttempts();
        if (attempts < 2) {
            itemDetails.setRetryAttempts(attempts + 1);
            shdDoRetry = true;
        }else{
            SALog.w(TAG, "RETRY ATTEMPTS Exhausted");
        }

        return shdDoRetry;
    }

    public void setFsm(SALiteRetransmitterFsm fsm) {
        mFsm = fsm;
    }

    boolean isFragmentListEmpty() {
        return mFragmentsList.isEmpty();
    }

    boolean isWindowFull() {
        // The window counts as full only at exactly 16 buffered entries.
        if(mWindowBuffer.size() == 16) {
            SALog.v(TAG, "window full");
            return true;
        } else {
            return false;
        }
    }

    boolean isCurrWindowAck(int windowId) {
        return (windowId == mCurrWindowId);
    }

    boolean doProcessAck(final SAFrameUtils.ProtocolParams params) {
        final StringBuilder seqBits;
        if(params._controlLiteInfo !=null && params._controlLiteInfo.getStatus()!= 0){
            SALog.w(TAG, "Received ACK with error status : " + params._controlLiteInfo.getStatus());
            return false;
        }
        long seqNum = params._message.getSeqNum();
        // The ack carries a 16 bit mask; bit i acknowledges sequence number i
        seqBits = new StringBuilder(Long.toBinaryString((int)seqNum));
        for(int i=16- seqBits.length(); i>0; --i){
            seqBits.insert(0, '0');
        }
        SALog.v(TAG, "Seq Bits recvd: "+ seqBits);
        // Stops early once the buffer is empty, since nothing is left to remove.
        for(int i =0; i<16 && (!mWindowBuffer.isEmpty());++i){
            if(seqBits.charAt(i)== ACK){
                SAMessageDetails messageDetails= mWindowBuffer.remove((long)i);
                if(messageDetails!=null) {
                    SALog.v(TAG, "Removed seq num: "+i);
                    // The entry has just been removed, so the payload is recycled here if the
                    // item's status is still 0.
                    doCheckForBufferRecycle(messageDetails.getMsgItem());
                }
            }
        }

        return true;
    }

    SAMessageItem doGetWindowMessage() {
        SALog.v(TAG, "retransmit window size: " + mRetransmitWindowCount);
        // Returns null once every buffered entry has been handed out for retransmission.
        if(mWindowBuffer.size() <= mRetransmitWindowCount) {    // if retransmitWindowSize has reached the windowBuffer end
            SALog.v(TAG, "Window buffer is empty");
            return null;
        } else {
            // Rebuilds the key array on each call and takes the key at the current position.
            // Example: keys {3, 5, 9} with count 1 give the item for sequence number 5, and the
            // count becomes 2.
            SAMessageDetails details = mWindowBuffer.get(mWindowBuffer.keySet().toArray()[(int)mRetransmitWindowCount]);
            ++mRetransmitWindowCount;
            return details.getMsgItem();
        }
    }

    boolean isWindowEmpty() {
        return mWindowBuffer.isEmpty();
    }

    /**
     * Besides reporting completion, it resets the count to 0 so the next retransmission round
     * starts from the lowest sequence number.
     */
    boolean isRetransmissionWindowSent() {
        if(mRetransmitWindowCount == mWindowBuffer.size()) {
            mRetransmitWindowCount = 0;
            return true;
        } else {
            return false;
        }
    }

    void doSetCurrentWindowId(int windowId) {
        mCurrWindowId = windowId;
    }

    void doStartAckTimer() {
        if (sTimeoutHandler != null) {
            SALog.v(TAG, "timer started");
            // Posting again without stopping leaves two pending runs; doStopAckTimer's
            // removeCallbacks drops every pending post of this runnable.
            sTimeoutHandler.postDelayed(mTimeoutEventHandler, 3500L);
        }
    }

    void doStopAckTimer() {
        if (sTimeoutHandler != null) {
            SALog.v(TAG, "timer stopped");
            sTimeoutHandler.removeCallbacks(mTimeoutEventHandler);
        }
    }

    /**
     * Unlike doAbortCleanup, this resets the window id to 0 and does not notify the window
     * handler.
     */
    void doCleanup() {
        recycleCleanup();
        mFragmentsList.clear();
        mFsm = SALiteRetransmitterFsm.IDLE;
        mCurrWindowId =0;
        mIsReliable = false;
        mRetransmitWindowCount = 0;
        mIsFragmented = false;
    }

    void doAbortCleanup() {
        recycleCleanup();
        mFragmentsList.clear();
        // After an abort the sender window id is toggled and published, so the next send uses the
        // other window.
        mCurrWindowId = SATransportUtils.toggleWindow(mCurrWindowId);
        SALiteWindowHandler.getInstance().updateSenderWindow(mAccessoryId, mCurrWindowId);
        mIsReliable = false;
        mRetransmitWindowCount = 0;
        mFsm = SALiteRetransmitterFsm.IDLE;
        mIsFragmented = false;
    }

    void doResetRetransmitWindowCount() {
        SALog.d(TAG, "resetting retransmitWindowCount to 0");
        mRetransmitWindowCount = 0;
    }

    @Override
    public boolean isQueueEmpty() {
        return false;
    }

    /**
     * Only payloads of items still at status 0 are recycled; those marked 1 by doSendMessage are
     * left, and then the whole buffer is emptied.
     */
    void recycleCleanup(){
        Iterator<Map.Entry<Long, SAMessageDetails>> mapIterator = mWindowBuffer.entrySet().iterator();
        while(mapIterator.hasNext()){
            Map.Entry<Long, SAMessageDetails> node = mapIterator.next();
            SAMessageDetails details= node.getValue();
            if(details!=null && details.getMsgItem().getStatus() == 0){
                details.getMsgItem().getMessage().getPayload().recycle();
            }
        }
        mWindowBuffer.clear();
    }

    void doSendAbort(int priority){
        SAFrameUtils.ProtocolParams params = new SAFrameUtils.ProtocolParams();
        params._message = new SAMessage();
        params._message.setFrameType(2);
        params._message.setMessageType(2);
        params._message.setPriority(priority);
        params._controlLiteInfo = new SAFrameUtils.ControlLiteInfo(0, 0);
        SALog.v(TAG, "Abort Msg sent to CL ");
        // The abort is built as frame type 2 and message type 2 with control info (0, 0), and is
        // sent with the fixed session id 1024.
        mTlCallback.sendAbort(mAccessoryId, 1024L, params);
    }

    void doMoveParkedQueue(){
        if (isStateCleanedUp()) {
            SALog.w(TAG, "Message is also already cleaned up. No processing required!");
            return;
        }
        List<SAMessageItem> unReliableList = new ArrayList<>();
        unReliableList.add(mOriginalMsgItem);
        // A reliable, unfragmented message is passed as a null list; otherwise the original item
        // is passed in a one-element list.
        if (mIsReliable && !mIsFragmented) {
            unReliableList = null;
        }

        // Status 0 makes the original item eligible for payload recycling by recycleCleanup and
        // doCheckForBufferRecycle.
        mOriginalMsgItem.setStatus(0);
        mTlCallback.moveAllParkedQueue(mAccessoryId, mSessionId, unReliableList, null);
    }

    void doCheckForBufferRecycle(SAMessageItem msgItem){

        SAMessageDetails messageDetails = mWindowBuffer.get(msgItem.getMessage().getSeqNum());
        // Recycles only when the item's sequence number is no longer in the window and its status
        // is 0.
        if (messageDetails == null && msgItem.getStatus()==0) {
            SALog.v(TAG, "Buffer is recycled ..");
            msgItem.getMessage().getPayload().recycle();
        } else {
            SALog.v(TAG, "buffer not recycled, msg status: " + msgItem.getStatus());
        }
    }

    boolean isStateCleanedUp() {
        return mOriginalMsgItem == null;
    }

    /**
     * One instance per retransmitter, so removeCallbacks cancels only this sender's timeouts. It
     * runs on the shared looper thread and takes mLock before passing the expiry to the state.
     */
    private final class TimeoutEventHandler implements Runnable {

        @Override
        public void run() {
            SALog.w(TAG, "Timer expired:");
            synchronized (mLock) {
                if (mFsm != null) {
                    mFsm.onTimerExpired(SALiteRetransmitter.this);
                }
            }
        }
    }
}
