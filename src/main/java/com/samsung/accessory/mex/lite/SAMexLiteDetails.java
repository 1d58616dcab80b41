/*
 * Keeps the state of one accessory's lightweight message exchange: two fixed-priority sessions, a
 * table of outgoing transactions keyed by a wrapping counter, and a write gate shared between
 * senders and the space-available callback. Callers create a transaction, send its message through
 * writeBlocking, and clear it when done; a request starts a delayed timeout on the shared Handler
 * once it is sent. writeBlocking holds this object's monitor and waits on it when the transport
 * has no room, and onSpaceAvailable or close wake it by changing mWriteStatus and notifying.
 * Received and delivered messages pass straight to the listener. close drops every transaction and
 * recycles both sessions.
 */
package com.samsung.accessory.mex.lite;

import android.os.Handler;
import android.util.ArrayMap;

import com.samsung.accessory.api.SAFrameworkAccessory;
import com.samsung.accessory.mex.IMexSessionListener;
import com.samsung.accessory.mex.SAMexSdkErrorCodes;
import com.samsung.accessory.mex.SAMexTransaction;
import com.samsung.accessory.mex.SAMexTransactionTimeout;
import com.samsung.accessory.mex.SAMexTransportInterface;
import com.samsung.accessory.platform.SAPlatformUtils;
import com.samsung.accessory.session.ISessionEventListener;
import com.samsung.accessory.session.SAMessage;
import com.samsung.accessory.session.SAMessageItem;
import com.samsung.accessory.session.SASession;
import com.samsung.accessory.transport.SASessionQueue;
import com.samsung.accessory.utils.logging.SALog;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SAMexLiteDetails implements ISessionEventListener {

    private static final String TAG = SAMexLiteDetails.class.getSimpleName();
    /**
     * Longest wait, in milliseconds (three minutes), that a blocked write spends waiting for a
     * space-available signal before failing.
     */
    private static final int MAX_WRITE_TIMEOUT = 180000;

    /**
     * Values of mWriteStatus; only writeBlocking, onSpaceAvailable and close change it, each while
     * holding this object's monitor.
     */
    private static final int WRITE_SPACE_AVAILABLE = 0;
    private static final int WRITE_TIMED_OUT = 1;
    private static final int WRITE_DISCONNECTED = 2;

    private long mAccessoryId;
    /**
     * Counters for outgoing and incoming ids; each runs from 1 to Integer.MAX_VALUE and then
     * starts again at 1.
     */
    private int mOutTransactionId;
    private int mInTransactionId;
    private IMexSessionListener mListener;
    private SASession mHighPrioritySession;
    private SASession mMediumPrioritySession;
    private int mWriteStatus;
    private SAMexTransportInterface mTransportInterface;
    /**
     * Outgoing transactions keyed by id; every method that reads or changes it is synchronized on
     * this object.
     */
    private Map<Integer, TransactionDetails> mTransactions;
    private Handler mHandler;

    SAMexLiteDetails (SAFrameworkAccessory acc, SAMexTransportInterface transportInterface,
                      IMexSessionListener listener, Handler handler) {

        mAccessoryId = acc.getId();
        mTransportInterface = transportInterface;
        // Older API levels get a HashMap instead of an ArrayMap; the rest of the class sees only
        // the Map interface.
        if(SAPlatformUtils.isApiLevelBelowKitKat()) {
            mTransactions = new HashMap<>();
        } else {
            mTransactions = new ArrayMap<>();
        }
        mWriteStatus = 0;
        mOutTransactionId = 0;
        mInTransactionId = 0;
        mListener = listener;
        mHandler = handler;

        // setup runs last so both sessions are built after mAccessoryId and mTransportInterface
        // are assigned.
        setup(acc);
    }

    protected void setup (SAFrameworkAccessory acc) {

        acc.setIsMexSupported(true);

        // Session id 1025 is configured with value 2 for both the transport and its receiver
        // queue, and 1026 with value 1; getSession treats any id other than 1025 as the medium
        // session.
        mHighPrioritySession = SASession.obtain(mAccessoryId);
        mHighPrioritySession.setId(1025L, false);
        mHighPrioritySession.addListener(this);
        mHighPrioritySession.setReceiverQueue(SASessionQueue.obtain());
        mTransportInterface.configureLiteSession(acc, mHighPrioritySession, 2);
        mHighPrioritySession.getReceiverQueue().configure(mHighPrioritySession.getId(), 2, acc.getConnectivityFlags());

        mMediumPrioritySession = SASession.obtain(mAccessoryId);
        mMediumPrioritySession.setId(1026L, false);
        mMediumPrioritySession.addListener(this);
        mMediumPrioritySession.setReceiverQueue(SASessionQueue.obtain());
        mTransportInterface.configureLiteSession(acc, mMediumPrioritySession, 1);
        mMediumPrioritySession.getReceiverQueue().configure(mMediumPrioritySession.getId(), 1, acc.getConnectivityFlags());

    }

    /**
     * Returns a new id and stores an incomplete entry for it; for example, with the counter at
     * Integer.MAX_VALUE it resets to 0, so the new id is 1, and an entry still stored under that
     * id would be replaced.
     */
    synchronized int createTransaction(String src, String dst) {

        if(mOutTransactionId == Integer.MAX_VALUE) {
            mOutTransactionId = 0;
        }

        SAMexTransaction mexTransaction = new SAMexTransaction(++mOutTransactionId, mAccessoryId, src, dst);
        TransactionDetails transaction = new TransactionDetails(mexTransaction);
        mTransactions.put(mexTransaction.getId(), transaction);

        return mexTransaction.getId();
    }

    synchronized void clearTransaction (int transactionId) {

        // Unknown ids are ignored; for a known id any posted timeout is also removed from the
        // Handler so it does not fire later.
        TransactionDetails details = mTransactions.remove(transactionId);
        if(details != null) {
            details.cancelTimeout(mHandler);
            SALog.v(TAG, "cleared transaction<" + transactionId + ">");
        }
    }

    /**
     * Separate from the outgoing counter but with the same wrap rule, so after Integer.MAX_VALUE
     * the next id is 1.
     */
    synchronized int getIncomingTransactionId () {

        if(mInTransactionId == Integer.MAX_VALUE) {
            mInTransactionId = 0;
        }

        return ++mInTransactionId;
    }

    synchronized void close () {

        // Setting DISCONNECTED and notifying wakes a writer blocked in writeBlocking, which then
        // returns the disconnected error instead of waiting out its timeout.
        mWriteStatus = WRITE_DISCONNECTED;
        notify();

        Collection<TransactionDetails> values = mTransactions.values();
        Iterator<TransactionDetails> iterator = values.iterator();
        while(iterator.hasNext()) {
            TransactionDetails details = iterator.next();
            // Only entries flagged complete can hold a timeout, because startTimeout is what sets
            // the flag; those are cancelled and reported to the listener as cancelled.
            if(details.isComplete()) {
                details.cancelTimeout(mHandler);
                mListener.onTransactionCancelled(details.mTransaction);
            }
        }

        // After this the table is empty, so lookups return null, true or -1.
        mTransactions.clear();

        mHighPrioritySession.recycle();
        mMediumPrioritySession.recycle();
    }

    /**
     * Does nothing for an id that is no longer stored, such as one already cleared.
     */
    synchronized void startTransactionTimeout(int transactionId) {

        TransactionDetails details = mTransactions.get(transactionId);
        if(details != null) {
            details.startTimeout(mHandler);
        }
    }

    /**
     * Returns null for an unknown id; getDestinationId below follows the same rule.
     */
    synchronized String getSourceId (int transactionId) {

        String result = null;

        TransactionDetails details = mTransactions.get(transactionId);
        if(details != null) {
            result = details.getSourceId();
        }

        return result;
    }

    synchronized String getDestinationId (int transactionId) {

        String result = null;

        TransactionDetails details = mTransactions.get(transactionId);
        if(details != null) {
            result = details.getDestinationId();
        }

        return result;
    }

    /**
     * An unknown id counts as complete, so a cleared or never-created transaction reads as
     * finished.
     */
    synchronized boolean isTransactionComplete(int transactionId) {

        boolean result = true;

        TransactionDetails details = mTransactions.get(transactionId);
        if(details != null) {
             result = details.isComplete();
        }

        return result;
    }

    /**
     * Returns the first stored incomplete transaction whose source and destination match, or -1;
     * both arguments must be non-null because equals is called on them, and with several matches
     * the one returned depends on the map's iteration order.
     */
    synchronized int getActiveTransactionId(String source, String destination) {

        Collection<TransactionDetails> values = mTransactions.values();
        Iterator<TransactionDetails> iterator = values.iterator();
        while(iterator.hasNext()) {
            TransactionDetails details = iterator.next();
            if(!details.isComplete() && source.equals(details.getSourceId())
                    && destination.equals(details.getDestinationId())) {
                return details.getId();
            }
        }

        return -1;
    }

    synchronized SAMexTransaction getTransaction(int transactionId) {

        SAMexTransaction transaction = null;
        TransactionDetails details = mTransactions.get(transactionId);
        if(details != null) {
            transaction = details.mTransaction;
        }

        return  transaction;
    }

    /**
     * Incomplete entries never had a timeout posted, so removing them through the iterator needs
     * no cancel; completed entries for the agent are kept.
     */
    synchronized void clearPendingTransactions(String agentId) {

        Collection<TransactionDetails> values = mTransactions.values();
        Iterator<TransactionDetails> iterator = values.iterator();
        while(iterator.hasNext()) {
            TransactionDetails details = iterator.next();
            if(agentId.equals(details.getSourceId()) && !details.isComplete()) {
                SALog.w(TAG, " - clearing incomplete transaction<"
                        + details.getId() + "> for Agent: " + agentId + "!!!");
                iterator.remove();
            }
        }
    }

    /**
     * Sends one message and returns 1792 on success, -1799 when no space arrived or the wait was
     * interrupted, or the disconnected error; wait() releases this monitor so onSpaceAvailable and
     * close can run meanwhile.
     */
    synchronized int writeBlocking(SAMessage message) {

        // The finally block compares against this success value to decide whether to clean up.
        int result = 1792;
        boolean retried = false;

        SASession session = getSession(message.getSessionId());

        try {
            // A send result of 0 is success, -1 means no space, and any other value is treated as
            // a disconnect.
            int sendResult = mTransportInterface.sendMessage(mAccessoryId, message);
            if(sendResult == 0) {

                // requests wait for their response with a timeout
                if (message.getMessageType() == 0) {
                    startTransactionTimeout(message.getTransactionId());
                    SALog.d(TAG, ">>> timeout started for transaction<" + message.getTransactionId() + ">");
                }

                // Notifying here lets another writer waiting on this monitor see SPACE_AVAILABLE
                // and retry now that a send went through.
                mWriteStatus = WRITE_SPACE_AVAILABLE;
                notify();
                return result;
            }

            // A disconnect recorded by close takes precedence over retrying; the notify passes the
            // wake-up on to any other waiting writer.
            if(mWriteStatus == WRITE_DISCONNECTED) {
                notify();
                result = SAMexSdkErrorCodes.DISCONNECTED;
                return result;
            }

            // no space left: wait for the space available callback and retry
            if(sendResult == -1) {
                mWriteStatus = WRITE_TIMED_OUT;
                result = -1799;
                // Registering for a space callback before waiting lets onSpaceAvailable end the
                // wait.
                session.registerSpaceCallback(mAccessoryId);
            }
            else {
                result = SAMexSdkErrorCodes.DISCONNECTED;
                return result;
            }

            while (mWriteStatus != WRITE_SPACE_AVAILABLE) {
                try {
                    // Reset before each wait so the status after waking shows the cause:
                    // SPACE_AVAILABLE from onSpaceAvailable or a successful writer, DISCONNECTED
                    // from close, TIMED_OUT from a plain notify or the timeout.
                    mWriteStatus = WRITE_TIMED_OUT;
                    long startWaiting = System.currentTimeMillis();
                    wait(MAX_WRITE_TIMEOUT);

                    // The retry is a recursive call with the monitor still held; it runs its own
                    // cleanup, so retried keeps this frame's finally from clearing the transaction
                    // and recycling the payload a second time.
                    if(mWriteStatus == WRITE_SPACE_AVAILABLE) {
                        retried = true;
                        result = writeBlocking(message);
                        break;
                    } else if(mWriteStatus == WRITE_TIMED_OUT) {
                        // Tells a notify apart from the timeout by elapsed time: waking after 500
                        // ms gives 500 < 180000, so the write is retried, while waking after the
                        // full 180000 ms falls through to the -1799 failure.
                        int notifyDelay = (int) (System.currentTimeMillis() - startWaiting);
                        if(notifyDelay < MAX_WRITE_TIMEOUT) {
                            SALog.w(TAG, "sender notified in " + notifyDelay + "ms; hence re-trying...");
                            retried = true;
                            result = writeBlocking(message);
                            break;
                        }
                    }
                    SALog.w(TAG, "write failed for MessageExchange! - status: " + mWriteStatus);

                    // The notify passes the wake-up on so a second blocked writer also sees the
                    // disconnect.
                    if (mWriteStatus == WRITE_DISCONNECTED) {
                        result = SAMexSdkErrorCodes.DISCONNECTED;
                        notify();
                        break;
                    }
                    result = -1799;
                    break;
                } catch (InterruptedException e) {
                    SALog.w(TAG, "write interrupted on MessageExchange session status: " + mWriteStatus);
                    result = -1799;
                    // Restoring the interrupt flag lets the caller still see the interruption.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        } finally {
            // On failure without a retry the transaction is removed, along with any timeout, and
            // the payload recycled; on success both are kept.
            if(result != 1792 && !retried) {
                // clear unused transaction
                clearTransaction(message.getTransactionId());
                message.getPayload().recycle();
            }
        }

        return result;
    }

    /**
     * Any id other than 1025 falls through to the medium session.
     */
    private SASession getSession(long sessionId) {
        return (sessionId == 1025L)
                ? mHighPrioritySession : mMediumPrioritySession;
    }

    @Override
    public void onMessageReceived(SAMessageItem messageItem) {
        // Null items are dropped; others go to the listener unchanged, as in onMessageDelivered.
        if(messageItem == null) {
            return;
        }
        mListener.onMessageReceived(messageItem);
    }

    @Override
    public void onMessageDelivered(SAMessageItem messageItem, int status) {
        if(messageItem == null) {
            return;
        }
        mListener.onMessageDelivered(messageItem, status);
    }

    @Override
    public synchronized void onSpaceAvailable(long sessionId, boolean timeout) {
        // Wakes one writer blocked in writeBlocking; the sessionId and timeout arguments are not
        // consulted.
        mWriteStatus = WRITE_SPACE_AVAILABLE;
        notify();
    }

    @Override
    public void onFlushed() {
        // no - op
    }

    @Override
    public boolean isKeepAliveRequired() {
        return false;
    }

    /**
     * Pairs a transaction with its completion flag and pending timeout; its methods lock the entry
     * itself, separately from the outer monitor.
     */
    private class TransactionDetails {

        SAMexTransaction mTransaction;
        boolean mIsComplete;
        SAMexTransactionTimeout mTimeout;

        TransactionDetails(SAMexTransaction transaction) {

            mTransaction = transaction;
            mIsComplete = false;
        }

        synchronized boolean isComplete() {
            return mIsComplete;
        }

        synchronized String getSourceId() {
            return mTransaction.getSourceId();
        }

        synchronized String getDestinationId() {
            return mTransaction.getDestinationId();
        }

        /**
         * Posts the timeout 35 seconds ahead and marks the entry complete at the same moment, so a
         * complete entry is one whose timeout was started.
         */
        synchronized void startTimeout(Handler handler) {

            mTimeout = new SAMexTransactionTimeout(mTransaction, mListener);
            handler.postDelayed(mTimeout, 35000L);
            mIsComplete = true;
        }

        synchronized void cancelTimeout(Handler handler) {

            // Entries whose timeout never started have nothing to remove.
            if (mTimeout != null) {
                handler.removeCallbacks(mTimeout);
            }
        }

        synchronized int getId() {
            return mTransaction.getId();
        }
    }
}
