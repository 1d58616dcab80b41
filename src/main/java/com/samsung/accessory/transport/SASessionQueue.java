/*
 * Pools reusable per-session message queues and tracks the total byte length of the messages each
 * one holds. Callers obtain a queue from a static free list guarded by OBTAIN_LOCK and configure
 * it with a session id, traffic class and connectivity type. They then add, peek, poll or remove
 * message items, with each operation synchronized on the queue's own monitor. Each added item is
 * stamped with a number from one counter shared by every queue, and recycle empties the queue and
 * pushes it back onto a free list of at most 32 entries.
 */
package com.samsung.accessory.transport;

import com.samsung.accessory.session.SAMessage;
import com.samsung.accessory.session.SAMessageItem;
import com.samsung.accessory.utils.pool.SAPool;

import java.util.List;
import java.util.Vector;

public class SASessionQueue {
    /**
     * Equals 3 × 1024 × 1024, that is 3145728.
     */
    public static final int MAX_RECEIVER_QUEUE_CACHE_SIZE = 3145728;

    private static final Object OBTAIN_LOCK = new Object();

    private static final String TAG = "SASessionQueue";

    private static final int START_INDEX = 0;

    private static final int MAX_SESSION_QUEUE_POOL_SIZE = 32;

    /**
     * Head of a singly linked free list threaded through mNext; it and sPoolSize change only while
     * OBTAIN_LOCK is held.
     */
    private static SASessionQueue sPool;

    private static int sPoolSize;


    /**
     * Pops the head of the free list and clears its recycled flag, or builds a fresh queue when
     * the list is empty. A reused queue keeps the session id, class and connectivity type it had
     * before, since clearForRecycle does not reset them; configure replaces them.
     */
    public static SASessionQueue obtain() {
        synchronized (OBTAIN_LOCK) {
            if (sPool != null) {
                SASessionQueue sessionQueue = sPool;
                sPool = sessionQueue.getNext();
                // Detaches the popped node so it no longer links into the remaining list.
                sessionQueue.setNext(null);
                sPoolSize--;
                sessionQueue.setRecycled(false);
                return sessionQueue;
            }
            return new SASessionQueue();
        }
    }


    public void recycle() {
        synchronized (OBTAIN_LOCK) {
            // The recycled flag turns a second recycle call into a no-op, so one queue cannot be
            // pushed twice and end up linking to itself.
            if (!isRecycled()) {
                setRecycled(true);
                clearForRecycle();
                // When 32 queues are already pooled, this one is still cleared and marked recycled
                // but is not linked in, so obtain never hands it out again.
                if (sPoolSize < MAX_SESSION_QUEUE_POOL_SIZE) {
                    setNext(sPool);
                    sPool = this;
                    sPoolSize++;
                }
            }
        }
    }


    /**
     * Drops the whole free list so later obtain calls construct new queues; queues already handed
     * out can still be recycled into the emptied list.
     */
    public static void clearCache() {
        synchronized (OBTAIN_LOCK) {
            sPool = null;
            sPoolSize = 0;
        }
    }


    /**
     * Lists the pool size and the session id of each pooled queue; the builder is borrowed from
     * SAPool and handed back in finally, after toString has built the returned string.
     */
    public static String dumpPool() {
        StringBuilder sb = SAPool.getStringBuilder();
        try {
            sb.append("<< ").append(TAG).append(" >>");
            synchronized (OBTAIN_LOCK) {
                sb.append("\nPool Size: ").append(sPoolSize);
                SASessionQueue pool = sPool;
                if (pool != null) {
                    sb.append("\n Session Ids: ");
                    while (pool != null) {
                        sb.append(pool.getSessionId()).append(", ");
                        pool = pool.getNext();
                    }
                }
            }
            return sb.toString();
        } finally {
            SAPool.recycleStringBuilder(sb);
        }
    }


    /**
     * Incremented by getNewSequenceNo on every add and addAtBeginning of any queue, so tag numbers
     * rise across all queues together.
     */
    private static long sSequenceId;




    private      int                       mClassType;
    private      int                       mConnectivityType;
    private      long                      mSessionId;
    private      long                      mTagNum;
    /**
     * Sum of getLength over queued items; an item whose message is null counts as 0 both when
     * added and when removed.
     */
    private      long                      mCurrentSize;
    private      boolean                   mIsFlushing;
    private      boolean                   mIsBufferFull;
    private      SASessionQueue                         mNext;

    private      int                       mQueueStatus;
    private boolean isRecycled = false;

    private final List<SAMessageItem> mMessageList;


    /**
     * Resets the list, size, buffer-full flag, status and flush state; session id, class type,
     * connectivity type and mTagNum keep their values.
     */
    public synchronized void clearForRecycle() {
        this.mMessageList.clear();
        this.mCurrentSize = START_INDEX;
        this.mIsBufferFull = false;
        this.mQueueStatus = SATransportUtils.SQ_EMPTY;
        setFlushState(false);
    }


    public synchronized void configure(
            long sessionId,
            int trafficClass,
            int connectivityType) {
        mSessionId = sessionId;
        mClassType = trafficClass;
        mConnectivityType = connectivityType;
    }


    public SASessionQueue() {
        mClassType = SATransportUtils.SESSION_TRAFFIC_CLASS_OTHER;
        mConnectivityType = 0;
        mMessageList = new Vector<SAMessageItem>();
        mCurrentSize = 0;
        mIsBufferFull = false;
        mQueueStatus = SATransportUtils.SQ_EMPTY;
        isRecycled = false;
    }


    public SASessionQueue(
            long sessionId,
            int trafficClass,
            int connectivityType) {
        this.mSessionId = sessionId;
        this.mClassType = trafficClass;
        mMessageList = new Vector<SAMessageItem>();
        this.mConnectivityType = connectivityType;
        this.mCurrentSize = 0;
        mIsBufferFull = false;
        mQueueStatus = SATransportUtils.SQ_EMPTY;
        isRecycled = false;
    }


    public synchronized boolean contains(SAMessageItem message) {
        return mMessageList.contains(message);
    }



    /**
     * Appends to the tail. Example: adding items of lengths 100 and 40 to an empty queue gives
     * getQueueCurrentSize 140, and polling the first brings it back to 40.
     */
    public synchronized void add(SAMessageItem message) {
        SAMessage msg = message.getMessage();
        int messageSize = (msg == null) ? 0 : msg.getLength();
        message.setTagNum(getNewSequenceNo());
        this.mMessageList.add(message);

        mCurrentSize += messageSize;
    }


    /**
     * Inserts at the head so peek and poll return this item next, and always returns true. Its tag
     * still comes from the shared counter, so a head item can carry a higher tag than the items
     * behind it.
     */
    public synchronized boolean addAtBeginning(SAMessageItem message) {
        SAMessage msg = message.getMessage();
        int messageSize = (msg == null) ? 0 : msg.getLength();
        message.setTagNum(getNewSequenceNo());
        this.mMessageList.add(0, message);
        this.mCurrentSize += messageSize;
        return true;
    }


    /**
     * The size drops only when the item was actually in the list, so removing an absent item
     * leaves the total unchanged.
     */
    public synchronized boolean remove(SAMessageItem message) {
        boolean isMessageRemoved = this.mMessageList.remove(message);
        if (isMessageRemoved && message.getMessage() != null) {
            mCurrentSize -= message.getMessage().getLength();
        }
        return isMessageRemoved;
    }


    public synchronized SAMessageItem peek() {
        if (mMessageList.isEmpty())
            return null;
        return mMessageList.get(START_INDEX);
    }


    /**
     * Returns null on an empty queue instead of throwing; otherwise removes the head and subtracts
     * its length.
     */
    public synchronized SAMessageItem poll() {
        if (mMessageList.isEmpty())
            return null;
        SAMessageItem outbFMessageItem = mMessageList.remove(START_INDEX);
        if (outbFMessageItem != null && outbFMessageItem.getMessage() != null)
            mCurrentSize -= outbFMessageItem.getMessage().getLength();
        return outbFMessageItem;
    }


    public synchronized boolean isEmpty() {
        return mMessageList.isEmpty();
    }


    public synchronized int getClassType() {
        return mClassType;
    }


    public synchronized void setClassType(int classType) {
        this.mClassType = classType;
    }


    public synchronized long getSessionId() {
        return mSessionId;
    }


    public synchronized long getQueueCurrentSize() {
        return mCurrentSize;
    }


    public synchronized int getConnType() {
        return mConnectivityType;
    }


    public synchronized void setFlushState(boolean isFlushing) {
        this.mIsFlushing = isFlushing;
    }


    public synchronized boolean isFlushing() {
        return this.mIsFlushing;
    }


    public synchronized long getTagNum() {
        return mTagNum;
    }


    public synchronized void setTagNum(long mTagNum) {
        this.mTagNum = mTagNum;
    }


    public synchronized int getQueueStatus() {
        return mQueueStatus;
    }


    public synchronized void setQueueStatus(int queueStatus) {
        this.mQueueStatus = queueStatus;
    }

    private synchronized void setRecycled(boolean isRecycled) {
        this.isRecycled = isRecycled;
    }

    private synchronized void setNext(SASessionQueue next) {
        this.mNext = next;
    }

    private synchronized SASessionQueue getNext() {
        return this.mNext;
    }

    private synchronized boolean isRecycled() {
        return isRecycled;
    }

    public synchronized void setBufferFull(boolean isFull) {
        mIsBufferFull = isFull;
    }

    public synchronized boolean isBufferFull() {
        return mIsBufferFull;
    }


    /**
     * Being static synchronized, this locks the class object rather than a queue, so concurrent
     * adds on different queues still get distinct numbers.
     */
    private static synchronized long getNewSequenceNo() {
        return sSequenceId++;
    }
}
