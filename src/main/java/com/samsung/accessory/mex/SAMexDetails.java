/*
 * Tracks one accessory's message-exchange session: it issues transaction ids, records each
 * transaction's source and destination agents, and arms a delivery timeout once the final data
 * fragment of a transaction is written. writeBlocking sends through the transport manager and,
 * when the transport reports no room, waits on this object's monitor until processSpaceAvailable
 * or close changes the write status. The transaction map, the BLOB id map and the write status are
 * all guarded by this instance's lock. close wakes a blocked writer, reports status for sent
 * transactions, empties both maps and recycles the session.
 */
package com.samsung.accessory.mex;

import android.os.Handler;
import android.util.ArrayMap;

import com.samsung.accessory.platform.SAPlatformUtils;
import com.samsung.accessory.session.SAMessage;
import com.samsung.accessory.session.SASession;
import com.samsung.accessory.transport.SATransportManager;
import com.samsung.accessory.utils.logging.SALog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A wrapper class of SDK Session along with additional information.
 * Mex specific functionality is put here
 */

public class SAMexDetails {

    /**
     * Delay of 21000 ms before a sent transaction's TransactionTimeout runs; it is package-visible
     * because Transaction.startTimeout reads it.
     */
    static final int SENDER_TRANSACTION_TIME_OUT = 21 * 1000;
    private static final int WRITE_SPACE_AVAILABLE = 0;
    private static final int WRITE_TIMED_OUT    = 1;
    private static final int WRITE_DISCONNECTED = 2;
    private static final int MAX_WRITE_TIMEOUT = 180 * 1000; // 3 minutes
    /**
     * Joins source and destination agent ids into BLOB map keys, so agents "a" and "b" give the
     * key "a_b".
     */
    private static final char BLOB_KEY = '_';
    private static final String TAG = SAMexDetails.class.getSimpleName();
    private long mAccessoryId = 0;
    private SASession mSession;
    Handler mHandler;

    /**
     * Entries leave this map through clearTransaction, clearPendingTransactions or close.
     */
    Map<Integer, Transaction> mTransactions;
    Map<String, Integer> mBlobTransactionIds;
    /**
     * Holds one of the three WRITE_ constants; writeBlocking waits while it is WRITE_TIMED_OUT,
     * and processSpaceAvailable or close moves it on.
     */
    private int mWriteStatus;
    /**
     * Last id issued; 0 means none has been issued yet.
     */
    private int mOutTransactionId;

    public static SAMexDetails createSession(long accessoryId, Handler handler){
        SASession session = SASession.obtain(accessoryId);
        return new SAMexDetails(accessoryId, session,handler);
    }

    /**
     * android.util.ArrayMap exists only from KitKat onward, so older platforms fall back to
     * HashMap; both are used only through the Map interface.
     */
    SAMexDetails(long accessoryId, SASession mexSession, Handler handler) {
       mAccessoryId = accessoryId;
        mSession = mexSession;
        mHandler = handler;
        if (SAPlatformUtils.isApiLevelBelowKitKat ()) {
            mTransactions = new HashMap<>();
            mBlobTransactionIds = new HashMap<>();
        } else {
            mTransactions = new ArrayMap<>();
            mBlobTransactionIds = new ArrayMap<>();
        }

        mWriteStatus = WRITE_SPACE_AVAILABLE;
        mOutTransactionId = 0;
    }

    synchronized int createTransaction(String srcAgentId, String dstAgentId) {
        // Ids run from 1 to Integer.MAX_VALUE and then restart: at MAX_VALUE the counter resets to
        // 0 and the next id is 1.
        if (mOutTransactionId == Integer.MAX_VALUE)
            mOutTransactionId = 0;
        mOutTransactionId++;

        Transaction transaction = new Transaction(mOutTransactionId, mAccessoryId, srcAgentId, dstAgentId);
        mTransactions.put(transaction.getId(), transaction);
        return transaction.getId();
    }

    synchronized void clearTransaction(int transactionid) {
        // An unknown id is a no-op; otherwise the posted timeout is removed so a cleared
        // transaction never reports TIMED_OUT.
        Transaction trans = mTransactions.remove(transactionid);
        if(trans != null){
            trans.cancelTimeout(mHandler);
            SALog.v(TAG, "cleared transaction<" + transactionid + ">");
        }
    }

    synchronized void close() {
        mWriteStatus = WRITE_DISCONNECTED;

        // Wakes a writer blocked in writeBlocking, which runs only after this method releases the
        // lock and then sees WRITE_DISCONNECTED.
        notify();

        for (Transaction trans : mTransactions.values()) {
            // Only sent transactions, which have a timer posted, are cancelled and reported;
            // incomplete ones are dropped silently by the clear below.
            if (trans.isComplete()) {
                trans.cancelTimeout(mHandler);
                SAMexManager.getInstance().deliverStatusToAgent (mAccessoryId, trans.getSourceId(),
                        trans.getDestinationId(), trans.getId(), 1793);
            }
        }
        mTransactions.clear();
        mBlobTransactionIds.clear();
        mSession.recycle();
    }

    /**
     * Transaction.startTimeout also marks the transaction complete; an unknown id is ignored.
     */
    synchronized void startTransactionTimeout(int transactionId) {
        Transaction trans = mTransactions.get(transactionId);
        if(trans != null)
            trans.startTimeout(mHandler);
        return ;
    }

    synchronized String getSourceId(int transactionId) {
        Transaction transaction = mTransactions.get(transactionId);
        return (transaction != null) ? transaction.getSourceId() : null;
    }

    synchronized String getDestinationId(int transactionId) {
        Transaction transaction = mTransactions.get(transactionId);
        return (transaction != null) ? transaction.getDestinationId() : null;
    }

    synchronized boolean isTransactionComplete(int transactionId) {
        Transaction transaction = mTransactions.get(transactionId);
        // An id that is not in the map counts as complete.
        return (transaction != null) ? transaction.isComplete() : true;
    }

    /**
     * Returns the id of the first incomplete transaction for this agent pair in map iteration
     * order, or -1 if there is none; srcAgentId must be non-null whenever an incomplete
     * transaction exists.
     */
    synchronized int getActiveTransactionId(String srcAgentId, String dstAgentId) {
        for (Transaction transaction : mTransactions.values()) {
            if (!transaction.isComplete()) {
                if (srcAgentId.equals(transaction.getSourceId()) &&
                        dstAgentId.equals(transaction.getDestinationId())) {
                    return transaction.getId();
                }
            }
        }
        return -1;
    }

    synchronized SASession getSession() {
        return mSession;
    }

    synchronized void clearPendingTransactions(String srcAgentId) {
        Iterator<Transaction> transactions = mTransactions.values().iterator();
        while (transactions.hasNext()) {
            Transaction transaction = transactions.next();
            if (srcAgentId.equals(transaction.getSourceId())) {
                // No timer needs cancelling here, because startTimeout is the only place that
                // posts one and it also sets the transaction complete.
                if (!transaction.isComplete()) {
                    SALog.w(TAG, " - clearing incomplete transaction<" + transaction.getId() + "> for Agent: " + srcAgentId + "!!!");
                    transactions.remove();
                }
            }
        }
    }

    // reports a delivery timeout for a transaction whose send timer expired
    private static class TransactionTimeout implements Runnable {
        int transId;
        long accessoryId;

        TransactionTimeout(int tranId, long accId) {
            transId = tranId;
            accessoryId = accId;
        }

        /**
         * Posted on the session's handler by startTimeout and runs SENDER_TRANSACTION_TIME_OUT
         * later unless cancelTimeout removes it first.
         */
        @Override
        public void run() {
            SAMexManager.getInstance().sendMessageDeliveryStatus(accessoryId, transId, SAMexSdkErrorCodes.TIMED_OUT);
        }
    }

    /**
     * mIsComplete becomes true only when the delivery timer is armed, so "complete" means fully
     * sent and awaiting a delivery status.
     */
    private static class Transaction {
        TransactionTimeout mTimeout;
        int mId;
        long mAccessoryId;
        String mSrcAgentId;
        String mDstAgentId;
        boolean mIsComplete;

        Transaction(int id, long accessoryId, String srcAgentId, String dstAgentId) {
            mId = id;
            mAccessoryId = accessoryId;
            mSrcAgentId = srcAgentId;
            mDstAgentId = dstAgentId;
            mIsComplete = false;
        }

        synchronized boolean isComplete() {
            return mIsComplete;
        }

        synchronized String getSourceId() {
            return mSrcAgentId;
        }

        synchronized String getDestinationId() {
            return mDstAgentId;
        }

        synchronized void startTimeout(Handler handler) {
            mTimeout = new TransactionTimeout(mId, mAccessoryId);
            // The Runnable is kept in mTimeout because removeCallbacks matches that same instance.
            handler.postDelayed(mTimeout, SAMexDetails.SENDER_TRANSACTION_TIME_OUT);
            mIsComplete = true;
        }

        synchronized void cancelTimeout(Handler handler) {
            // mTimeout is null when startTimeout never ran, so there is nothing to remove.
            if (mTimeout != null) {
                handler.removeCallbacks(mTimeout);
            }
        }

        synchronized int getId() {
            return mId;
        }
    }

     synchronized void setBLOBTransactionId(String srcAgentId,String dstAgentId, int transactionId){
        String key = srcAgentId + BLOB_KEY + dstAgentId;
        // A second call for the same agent pair overwrites the stored id.
        mBlobTransactionIds.put(key, transactionId);
    }

    synchronized int getBLOBTransactionId(String srcAgentId,String dstAgentId){
        String key = srcAgentId + BLOB_KEY + dstAgentId;
        Integer transId = mBlobTransactionIds.get(key);
        // Returns -1 and logs an error when the pair has no stored id; the mapping stays in place.
        int returnVale = -1;

        if(transId != null)
            returnVale = transId;
        else
            SALog.e (TAG, "Failed to retrieve BLOB transactionId for <" + srcAgentId + ", " + dstAgentId+"> !");
        return returnVale;
    }

    synchronized int removeBLOBTransactionId(String srcAgentId,String dstAgentId){
        String key = srcAgentId + BLOB_KEY + dstAgentId;
        // Same key scheme as setBLOBTransactionId; the mapping is removed and its id returned, or
        // -1 is returned when it is absent.
        Integer transId = mBlobTransactionIds.remove(key);
        int returnVale = -1;

        if(transId!=null)
            returnVale = transId;
        else
            SALog.e (TAG, "Failed to remove BLOB transactionId for <" + srcAgentId + ", " + dstAgentId + "> !");
        return returnVale;
    }

    /**
     * Returns 1792 when sendMessage returns 0, -1801 when disconnected or for any other result
     * except -1, and -1799 when no space appeared within MAX_WRITE_TIMEOUT or the wait was
     * interrupted; any result other than 1792 clears the transaction and recycles the payload.
     */
    synchronized int writeBlocking(SAMessage msg) {
        int retVal = 1792;
        // Set once a recursive writeBlocking call takes over, so only the innermost call's finally
        // block clears the transaction and recycles the payload.
        boolean retried = false;
        try{
            int sentBytes = getTransportManager().sendMessage (mAccessoryId, msg);
            if(sentBytes == 0){
                // message sent successfully; if first fragment start timeout
                if (msg.getMessageType () == SAMexConstants.MSG_TYPE_DATA &&
                        (msg.getFragmentIndex() == SAMexConstants.HEADER_NOT_FRAGMENT
                                || msg.getFragmentIndex() == SAMexConstants.HEADER_LAST_FRAGMENT)) {
                    // Runs under the lock this method already holds, since the monitor is
                    // reentrant; non-data messages and non-final fragments arm no timer.
                    startTransactionTimeout(msg.getTransactionId());
                    SALog.d(TAG, ">>> timeout started for transaction<"+ msg.getTransactionId() + ">");
                }
                mWriteStatus = WRITE_SPACE_AVAILABLE;
                // Wakes one other writer that may be waiting for space; it sees
                // WRITE_SPACE_AVAILABLE and resends its message.
                notify();
                retVal = 1792;
                return retVal;
            }else if (mWriteStatus == WRITE_DISCONNECTED){
                retVal = SAMexSdkErrorCodes.DISCONNECTED;
                notify ();
                // cancel timeout is not needed as it would be anyways cleared on session close
                return retVal;
            }else if (sentBytes == -1) {
                // block for WRITE_TIMED_OUT (since all state change associated with incoming data have locks)
                mWriteStatus = WRITE_TIMED_OUT;
                retVal = -1799;
                // Asks the session for a space callback, which lets processSpaceAvailable end the
                // wait below.
                mSession.registerSpaceCallback(mAccessoryId);
                // An interrupt is caught below and ends the wait with -1799, keeping the thread's
                // interrupt status.
                while (mWriteStatus != WRITE_SPACE_AVAILABLE) {
                    try {
                        mWriteStatus = WRITE_TIMED_OUT;
                        retVal = -1799;
                        long startTime = System.currentTimeMillis();
                        // wait releases this monitor, letting processSpaceAvailable or close run
                        // and change mWriteStatus.
                        wait(MAX_WRITE_TIMEOUT);

                        if(mWriteStatus == WRITE_SPACE_AVAILABLE) {
                            // if space available; we will try sending the message
                            retried = true;
                            // The recursive call repeats the whole send, including a fresh wait if
                            // the transport is still full.
                            retVal = writeBlocking(msg);
                            return retVal;
                        }else if(mWriteStatus == WRITE_TIMED_OUT){
                            // this takes care of situations where notify is given on a previously held lock
                            // the check below is included to avoid spurious counts
                            long curTime = System.currentTimeMillis();
                            int waitTime = (int)(curTime - startTime);
                            // Example: woken after 500 ms with the status still WRITE_TIMED_OUT,
                            // 500 is below 180000, so the send is retried rather than failing.
                            if(waitTime < MAX_WRITE_TIMEOUT){
                                SALog.w(TAG, "sender notified in " + waitTime + "ms; hence re-trying...");
                                retried = true;
                                retVal = writeBlocking(msg);
                                return retVal;
                            }
                        }

                        SALog.w(TAG, "write failed for MessageExchange! - status: "+mWriteStatus);

                        // close can set WRITE_DISCONNECTED during the wait; the notify passes the
                        // wake-up on to another waiting writer.
                        if(mWriteStatus == WRITE_DISCONNECTED){
                            retVal = SAMexSdkErrorCodes.DISCONNECTED;
                            notify();
                        }
                        return retVal;

                    } catch (InterruptedException ignore) {
                        // the interrupt is different from WRITE_DISCONNECTED
                        SALog.w(TAG, "write interrupted on MessageExchange session status: " + mWriteStatus);
                        // Restores the interrupt flag that wait cleared, so callers can still see
                        // the interrupt.
                        Thread.currentThread().interrupt();
                        return retVal;
                    }
                }
                return retVal;
            }else {
                // Any send result other than 0 or -1 is reported as DISCONNECTED.
                retVal = SAMexSdkErrorCodes.DISCONNECTED;
                return retVal;
            }
        }finally{
            // A failed send frees the transaction entry and its timer along with the payload, so
            // the caller must not reuse the message after a non-1792 result.
            if(retVal != 1792 && !retried){
                clearTransaction (msg.getTransactionId ());
                msg.getPayload().recycle();
            }
        }
    }

    /**
     * Protected so that a subclass can supply a different transport to writeBlocking.
     */
    protected SATransportManager getTransportManager(){
        return SATransportManager.getInstance ();
    }

    synchronized void processSpaceAvailable(){
        // Setting the status before notify lets a writer woken in writeBlocking take the resend
        // path instead of the timeout path.
        mWriteStatus = WRITE_SPACE_AVAILABLE;
        notify ();
    }
}
