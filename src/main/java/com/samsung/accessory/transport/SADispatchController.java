/*
 * Sends one accessory's queued messages one at a time on a Handler thread. SAMainQueue orders the
 * session queues, and the synchronized wrappers change it. postDequeTask schedules DequeTask,
 * which takes the head session's next message, gets a record from SASessionDetails and transmits
 * through it. Before each send the main queue is paused and a 60-second WriteTimeout is armed, so
 * a DequeTask pass sends nothing until the queue is resumed. When the timeout fires, it reports a
 * connection state change and resumes the queue.
 */
package com.samsung.accessory.transport;

import android.os.Handler;

import com.samsung.accessory.connectivity.IConnectionEventListener;
import com.samsung.accessory.session.SAMessageItem;
import com.samsung.accessory.utils.logging.SALog;

public class SADispatchController {
    private static final String TAG = SADispatchController.class.getSimpleName();
    private long mAccessoryId;
    private SAMainQueue mPriorityQueue;
    private IConnectionEventListener mCallback;
    private Handler mHandler;
    private DequeTask mDequeTask;
    private WriteTimeout mWriteTimeout;
    private SASessionDetails mSessionDetails;

    public SADispatchController(long accessoryId, SASessionDetails sessionDetails,
            Handler handler, IConnectionEventListener callback) {
        this.mAccessoryId = accessoryId;
        this.mSessionDetails = sessionDetails;
        this.mHandler = handler;
        this.mCallback = callback;

        // The timeout object is built before DequeTask, which holds this same instance so it can
        // arm and cancel it.
        this.mPriorityQueue = new SAMainQueue(accessoryId);
        this.mWriteTimeout = new WriteTimeout(mPriorityQueue, mCallback);
        this.mDequeTask = new DequeTask(mPriorityQueue, mWriteTimeout);
    }

    /**
     * These wrappers lock the controller, not the queue; DequeTask reads the queue without this
     * lock.
     */
    public synchronized boolean addSessionQueue(SASessionQueue sessionQueue) {
        return mPriorityQueue.add(sessionQueue);
    }

    public synchronized boolean removeSessionQueue(SASessionQueue sessionQueue) {
        return mPriorityQueue.remove(sessionQueue);
    }

    public synchronized boolean containsSessionQueue(SASessionQueue sessionQueue) {
        return mPriorityQueue.contains(sessionQueue);
    }

    public synchronized void pause() {
        mPriorityQueue.pause();
    }

    public synchronized void resume() {
        mPriorityQueue.resume();
    }

    public synchronized boolean isPaused() {
        return mPriorityQueue.isPaused();
    }

    public synchronized int size() {
        return mPriorityQueue.size();
    }

    public void postDequeTask() {
        mHandler.post(mDequeTask);
    }

    /**
     * Cancels the pending 60-second timeout; the queue stays paused until resume is called.
     */
    public void removeWriteTimeout() {
        mHandler.removeCallbacks(mWriteTimeout);
    }

    /**
     * Runs when a send has not been cleared within 60 seconds: it reports a connection state
     * change with codes 1 and 1 for the accessory, then resumes the queue so later messages can go
     * out.
     */
    private static class WriteTimeout implements Runnable {
        private SAMainQueue mPriorityQueue;
        private IConnectionEventListener mCallback;

        public WriteTimeout(SAMainQueue priorityQueue, IConnectionEventListener callback) {
            mPriorityQueue = priorityQueue;
            mCallback = callback;
        }

        @Override
        public void run() {
            SALog.w(TAG, "Send message timed out for accessoryId: " + mPriorityQueue.getAccessoryId());
            mCallback.onConnectionStateChanged(mPriorityQueue.getAccessoryId(),
                    1,
                    1);
            mPriorityQueue.resume();
        }
    }

    private class DequeTask implements Runnable {
        private WriteTimeout mWriteTimeout;
        private SAMainQueue mPriorityQueue;

        public DequeTask(SAMainQueue priorityQueue, WriteTimeout writeTimeout) {
            mPriorityQueue = priorityQueue;
            mWriteTimeout = writeTimeout;
        }

        @Override
        public void run() {
            // A paused queue means an earlier send has not been cleared yet, so this pass does
            // nothing and a later post is needed.
            if (mPriorityQueue.isPaused()) {
                SALog.i(TAG, "Previous msg not dispatched yet");
            } else {
                SASessionQueue sq = mPriorityQueue.peek();
                if (sq == null) {
                    SALog.i(TAG, "No data queued in TL!");
                } else if(sq.getQueueStatus()==3){
                	SALog.d(TAG, "Session is stalled. accId: "
                            + mPriorityQueue.getAccessoryId()
                            + ", sessionId: "
                            + sq.getSessionId());
                	mPriorityQueue.pause();
                }else {
                    SALog.d(TAG, ">> DequeTask accId: "
                            + mPriorityQueue.getAccessoryId()
                            + ", sessionId: "
                            + sq.getSessionId());

                    SAMessageItem messageItem = sq.poll();
                    // A session queue with nothing to poll is removed, and the task posts itself
                    // again while other session queues remain.
                    if (messageItem == null) {
                        SALog.w(TAG, "Message item is null!");
                        mSessionDetails.removeEmptySQFromPQ(mPriorityQueue.getAccessoryId(), sq);
                        if (mPriorityQueue.size() > 0) {
                            mHandler.post(this);
                        }
                    } else {
                        messageItem.setStatus(1);
                        long accessoryId = messageItem.getAccessoryId();
                        SASessionDetailRecord sd = mSessionDetails.getSessionDetailToTransmit(accessoryId, sq,  messageItem);
                        // Without a record, the message that was already polled is neither sent
                        // nor put back; the task just moves on.
                        if (sd == null) {
                            SALog.w(TAG, "SessionDetails is null!");
                            if (mPriorityQueue.size() > 0) {
                                mHandler.post(this);
                            }
                        } else {
                            // The pause and the timeout are set before transmitting, so anything
                            // the send triggers already sees the queue paused and the timeout
                            // armed.
                            synchronized (mPriorityQueue) {
                                mHandler.postDelayed(mWriteTimeout, 60 * 1000);
                                mPriorityQueue.pause();
                            }
                            
                            int sendStatus = transmitMessage(accessoryId, messageItem, sd);
                            // Result 0 leaves the queue paused with the timeout armed until the
                            // send is cleared elsewhere.
                            switch (sendStatus) {
                                case 0: {
                                } break;
                                
                                // Result 2 puts the message back at the head with status 0 and
                                // cancels the timeout, but the queue stays paused.
                                case 2: {
                                    // Failed to send packet in dormant state - the message is queued again
                                    SALog.w(TAG, "Failed to send message packet in dormant connection state");
                                    messageItem.setStatus(0);
                                    sq.addAtBeginning(messageItem);

                                    synchronized (mPriorityQueue) {
                                        mHandler.removeCallbacks(mWriteTimeout);
                                    }
                                } break;
                                
                                // Any other result reports a connection state change, cancels the
                                // timeout and resumes the queue.
                                default: {
                                    SALog.w(TAG, "Failed to send message packet.");
                                    mCallback.onConnectionStateChanged(accessoryId,
                                            1,
                                            1);
                                    
                                    synchronized (mPriorityQueue) {
                                        mHandler.removeCallbacks(mWriteTimeout);
                                        mPriorityQueue.resume();
                                    }
                                }
                            }

                            // Runs after every outcome, so a session queue that this send left
                            // empty is taken out of the main queue.
                            mSessionDetails.removeEmptySQFromPQ(
                                    mPriorityQueue.getAccessoryId(), sq);
                        }
                    }
                }
            }
        }

        /**
         * Passes the send to SASessionDetails; the code it returns chooses the branch above.
         */
        protected int transmitMessage(long accessoryId, SAMessageItem messageItem,
                SASessionDetailRecord sd) {
            return mSessionDetails.transmitMessage(accessoryId, messageItem, sd);
        }
    }
}
