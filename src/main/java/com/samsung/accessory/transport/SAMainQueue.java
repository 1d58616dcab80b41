/*
 * Orders session queues for sending in a thread-safe priority queue. add stamps each session queue
 * with a sequence number and inserts it only when it is not already queued. peek and poll then
 * yield the queue the comparator ranks first. The paused flag is only stored and reported here;
 * peek and poll ignore it.
 */
package com.samsung.accessory.transport;

import com.samsung.accessory.session.SAMessageItem;

import java.io.Serializable;
import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;

public class SAMainQueue {
    private static final int PAUSED = 0x00;
    private static final int RUNNING = 0x01;

    private final PriorityBlockingQueue<SASessionQueue> mQueue;

    private static long sSequenceId = 0;
    /**
     * Starts as RUNNING.
     */
    private int mState = 0x01;
    /**
     * Stays -1 when the no-argument constructor is used.
     */
    private long mAccessoryId = -1;

    public SAMainQueue() {
        mQueue = new PriorityBlockingQueue<SASessionQueue>(16, new SessionPriorityComparator());
    }

    public SAMainQueue(long accessoryId) {
        mQueue = new PriorityBlockingQueue<SASessionQueue>(16, new SessionPriorityComparator());
        mAccessoryId = accessoryId;
    }

    public synchronized boolean add(SASessionQueue sessionQueue) {
        // The counter is static and shared by every instance, so it needs the class lock; the
        // instance lock would only guard this queue.
        synchronized (SAMainQueue.class) {
            sessionQueue.setTagNum(sSequenceId++);
        }
        // A queue that is already present is not added twice and the call returns false, but its
        // tag number has still been replaced.
        if (!mQueue.contains(sessionQueue)) {
            return mQueue.add(sessionQueue);
        }
        return false;
    }

    public synchronized SASessionQueue peek() {
        return mQueue.peek();
    }

    public synchronized SASessionQueue poll() {
        return mQueue.poll();
    }

    public synchronized boolean remove(SASessionQueue sessionQueue) {
        return mQueue.remove(sessionQueue);
    }

    public synchronized boolean contains(SASessionQueue sessionQueue) {
        return mQueue.contains(sessionQueue);
    }

    public synchronized void clear() {
        mQueue.clear();
    }

    public synchronized int size() {
        return mQueue.size();
    }

    public synchronized void pause() {
        mState = PAUSED;
    }

    public synchronized void resume() {
        mState = RUNNING;
    }

    public synchronized boolean isPaused() {
        return mState == PAUSED;
    }

    public synchronized long getAccessoryId() {
        return mAccessoryId;
    }

    private static class SessionPriorityComparator implements Comparator<SASessionQueue>, Serializable {
        private static final long serialVersionUID = -7972841923213950758L;

        @Override
        public int compare(SASessionQueue lhs, SASessionQueue rhs) {
            // Never returns 0, so a tie goes to lhs. For example, class types 2 and 1 put lhs
            // first; equal types with head-message tags 5 and 9 also put lhs first.
            int RHS_PRIORITY = 1;
            int LHS_PRIORITY = -1;

            if (lhs.getClassType() == rhs.getClassType()) {
                SAMessageItem messageItemLhs = lhs.peek();
                SAMessageItem messageItemRhs = rhs.peek();

                // An empty session queue has no head message, so the queues' own sequence tags
                // decide instead.
                if (messageItemLhs == null || messageItemRhs == null) {
                    return lhs.getTagNum() <= rhs.getTagNum() ? LHS_PRIORITY : RHS_PRIORITY;
                }

                return messageItemLhs.getTagNum() <= messageItemRhs.getTagNum() ? LHS_PRIORITY : RHS_PRIORITY;
            }

            return lhs.getClassType() > rhs.getClassType() ? LHS_PRIORITY : RHS_PRIORITY;
        }
    }
}
