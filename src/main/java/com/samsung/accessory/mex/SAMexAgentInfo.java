/*
 * Holds per-agent state: the agent id, its remote callback, a queue of payload bundles that
 * arrived before any callback was registered, and a timeout runnable. sendToApp hands a payload
 * straight to the callback or queues it, deliverPendingMessages drains the queue once a callback
 * exists, and cleanup drops queued payloads when the agent never registers. Whenever a payload is
 * delivered or dropped, its READ_BYTES array goes back to SABufferPool, so callers must not touch
 * that buffer afterwards. All public methods lock on the instance, so queueing, draining and
 * cleanup never interleave.
 */
package com.samsung.accessory.mex;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;

import com.samsung.accessory.api.ISAMexCallback;
import com.samsung.accessory.utils.buffer.SABufferPool;
import com.samsung.accessory.utils.logging.SALog;

import java.util.LinkedList;
import java.util.Queue;

class SAMexAgentInfo
{
    private static final String TAG = SAMexAgentInfo.class.getSimpleName();
    private ISAMexCallback mCallback;
    private Queue<Bundle> mPendingMessages;
    private String mAgentId;
    /**
     * Replaced on every scheduleTimer call, so clearTimer can only cancel the most recently
     * scheduled runnable.
     */
    private SAMexAgentTimeout mTimeoutRunnable;

    SAMexAgentInfo(String agentId)
    {
        mAgentId = agentId;
    }

    /**
     * After RECEIVER_TRANSACTION_TIME_OUT (20000 ms) the posted SAMexAgentTimeout calls cleanup;
     * with a null handler the runnable is created but never posted.
     */
    public synchronized void scheduleTimer(Handler liteTimeoutHandler)
    {
        mTimeoutRunnable = new SAMexAgentTimeout(this);
        if(liteTimeoutHandler != null)
            liteTimeoutHandler.postDelayed(mTimeoutRunnable, SAMexConstants.RECEIVER_TRANSACTION_TIME_OUT);
    }

    public synchronized void clearTimer(Handler liteTimeoutHandler)
    {
        if (liteTimeoutHandler != null && mTimeoutRunnable != null)
            liteTimeoutHandler.removeCallbacks(mTimeoutRunnable);
    }

    public synchronized void registerCallback(ISAMexCallback callback)
    {
        mCallback = callback;
    }

    public synchronized String getAgentId()
    {
        return mAgentId;
    }

    public synchronized boolean isQueueEmpty()
    {
        return ((mPendingMessages == null) || (mPendingMessages.isEmpty()));
    }

    /**
     * The queue is created lazily here, which is why other methods check it for null.
     */
    public synchronized void add(Bundle mp)
    {
        if(mPendingMessages == null)
            mPendingMessages = new LinkedList<Bundle>();
        mPendingMessages.add(mp);
    }

    /**
     * Expects a registered callback and at least one earlier add, since mPendingMessages is only
     * created in add.
     */
    public synchronized void deliverPendingMessages()
    {
        while(!mPendingMessages.isEmpty())
        {
            Bundle mexPayload = mPendingMessages.poll();
            if(mexPayload != null) {
                try {
                    mCallback.onReceived(mexPayload);
                } catch (RemoteException e) {
                    e.printStackTrace();
                } finally {
                    byte[] buffer = (mexPayload.getByteArray("com.samsung.accessory.adapter.extra.READ_BYTES"));
                    SABufferPool.recycle(buffer);
                }
            }
        }
    }

    /**
     * Without a callback the payload is queued with its buffer intact; with one, the buffer is
     * recycled right after onReceived.
     */
    public synchronized void sendToApp(long transactionId, Bundle mexPayload) {
        byte[] buffer;
        if (mCallback == null) {
            SALog.w(TAG, "Queueing data for transaction <" + transactionId + ">");
            add(mexPayload);
        } else {
            try {
                mCallback.onReceived(mexPayload);
            } catch (RemoteException e) {
                e.printStackTrace();
            } finally {
                buffer = (mexPayload.getByteArray("com.samsung.accessory.adapter.extra.READ_BYTES"));
                SABufferPool.recycle(buffer);
            }
        }
    }

    /**
     * Unlike payloads, a status is never queued: with no callback it is logged and lost.
     */
    public synchronized void sendStatusToApp(long transactionId, Bundle mexStatus) {
        if (mCallback == null) {
            SALog.w(TAG, "Failed to deliver msg status for transaction<" + transactionId +
                    ">! callback not found for Agent: " + mAgentId);
        } else {
            try {
                mCallback.onSent(mexStatus);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Recycles each queued payload's buffer before emptying the queue; a null queue means nothing
     * was ever queued.
     */
    public synchronized void cleanup() {
        if (mPendingMessages == null)
            return;
        while (!mPendingMessages.isEmpty()) {
            Bundle mexPayload = mPendingMessages.poll();
            if (mexPayload != null) {
                byte[] buffer = mexPayload.getByteArray("com.samsung.accessory.adapter.extra.READ_BYTES");
                SABufferPool.recycle(buffer);
            }
        }
        mPendingMessages.clear();
    }
}
