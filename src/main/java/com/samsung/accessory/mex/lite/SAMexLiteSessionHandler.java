/*
 * Manages lite message exchange sessions, one SAMexLiteDetails per accessory connection.
 * createReservedSession builds the details object; write stamps each outgoing request with a new
 * transaction id and a lite header before a blocking enqueue. Transport callbacks route received
 * requests, delivery acks, timeouts and cancellations to the IMexListener. A transaction is
 * cleared once its status is delivered, so a later ack or timeout for the same id is ignored. The
 * details map is guarded by one static lock shared by all instances, and every map access in this
 * class goes through it.
 */
package com.samsung.accessory.mex.lite;

import android.os.Handler;
import android.util.ArrayMap;

import com.samsung.accessory.api.SAFrameworkAccessory;
import com.samsung.accessory.mex.IMexHandlerInterface;
import com.samsung.accessory.mex.IMexListener;
import com.samsung.accessory.mex.IMexSessionListener;
import com.samsung.accessory.mex.SAMexSdkErrorCodes;
import com.samsung.accessory.mex.SAMexTransaction;
import com.samsung.accessory.mex.SAMexTransportInterface;
import com.samsung.accessory.platform.SAPlatformUtils;
import com.samsung.accessory.session.SAMessage;
import com.samsung.accessory.session.SAMessageItem;
import com.samsung.accessory.utils.SAFrameUtils;
import com.samsung.accessory.utils.logging.SALog;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class SAMexLiteSessionHandler implements IMexSessionListener, IMexHandlerInterface {
    private final static String TAG = SAMexLiteSessionHandler.class.getSimpleName();
    /**
     * Keyed by connection id, which is the accessory id; a plain map, so every read and write must
     * hold MEX_MAP_LOCK.
     */
    private Map<Long, SAMexLiteDetails> mMexDetails;
    private SAMexTransportInterface mTransportInterface;
    private IMexListener mListener;
    private static final Object MEX_MAP_LOCK = new Object();
    /**
     * Set by the latest createReservedSession call; details objects created earlier keep the
     * handler they were given.
     */
    private Handler mHandler;

    public SAMexLiteSessionHandler(SAMexTransportInterface tInterface, IMexListener listener) {
        mListener = listener;
        mTransportInterface = tInterface;
        if (SAPlatformUtils.isApiLevelBelowKitKat()) {
            mMexDetails = new HashMap<Long, SAMexLiteDetails>();
        } else {
            mMexDetails = new ArrayMap<Long, SAMexLiteDetails>();
        }
    }

    @Override
    public void createReservedSession(SAFrameworkAccessory peerAgent, Handler srcHandler) {
        if (peerAgent == null) {
            SALog.w(TAG, "Failed to create reserved session for accessory NULL!");
            return;
        }
        SAMexLiteDetails existingDetails = getMexDetails(peerAgent.getId());
        // A second call for the same accessory is ignored, so the existing session and its
        // transactions stay and the new handler argument is not stored.
        if (existingDetails != null) {
            SALog.w(TAG, "Reserved session for message exchange "
                        + "session already exists for accessory: " + peerAgent.getId());
            return;
        }
        mHandler = srcHandler;
        SAMexLiteDetails details = new SAMexLiteDetails(peerAgent, mTransportInterface, this, mHandler);
        putMexDetails(peerAgent.getId(), details);
        SALog.v(TAG, "Message exchange session created for accessory: " + peerAgent.getId());
    }

    @Override
    public boolean closeReservedSession(long connectionId) {
        // Removing before closing means callbacks arriving during close no longer find the details
        // and are dropped with a warning.
        SAMexLiteDetails details = removeMexDetails(connectionId);
        if (details != null) {
            details.close();
            SALog.v(TAG, "Closed Mex session acc:" + connectionId);
            return true;
        }
        return false;
    }

    @Override
    public int write(long connectionId, SAMessage message) {
        SAMexLiteDetails mexDetails = getMexDetails(connectionId);
        if (mexDetails == null) {
            SALog.w(TAG, "Cannot find message excahnge session details for accessory: " + connectionId);
            return SAMexSdkErrorCodes.DISCONNECTED;
        }
        // Only type 0, the request type handled in onMessageReceived, is sent; any other type
        // returns -1 without creating a transaction.
        if (message.getMessageType() == 0) {
            String srcParticipantId = message.getSrcAgentId();
            String dstParticipantId = message.getDstAgentId();
            message.setFrameType(0);
            // The new id is set on the message before the header is composed, and a failed compose
            // clears that transaction again so it is not left pending.
            int transactionId = mexDetails.createTransaction(srcParticipantId, dstParticipantId);
            SALog.d(TAG, ">>> created new TransactionId: " + transactionId);
            message.setTransactionId(transactionId);
            message.setIsReliable(true);
            if (!SAFrameUtils.composeMexLiteHeader(message)) {
                mexDetails.clearTransaction(message.getTransactionId());
                return SAMexSdkErrorCodes.DISCONNECTED;
            }
            // Any result other than 1792 is passed back to the caller unchanged; on 1792 the
            // caller gets the transaction id, which deliverStatus later matches against the ack.
            int completionVal = mexDetails.writeBlocking(message);
            if (completionVal != 1792) {
                SALog.w(TAG, "Failed to enqueue message for accessory: " + connectionId
                            + "! error: " + completionVal);
                return completionVal;
            }
            return message.getTransactionId();
        } else {
            return -1;
        }
    }

    @Override
    public void clearPendingTransactions(String peerAgentId) {
        // The lock is held for the whole loop, so entries cannot be added or removed
        // mid-iteration; each details object is asked to clear its pending transactions for
        // peerAgentId.
        synchronized (MEX_MAP_LOCK) {
            Collection<SAMexLiteDetails> values = mMexDetails.values();
            for (SAMexLiteDetails details : values) {
                details.clearPendingTransactions(peerAgentId);
            }
        }
    }

    private void putMexDetails(long connectionId, SAMexLiteDetails details) {
        synchronized (MEX_MAP_LOCK) {
            mMexDetails.put(connectionId, details);
        }
    }

    private SAMexLiteDetails getMexDetails(long connectionId) {
        synchronized (MEX_MAP_LOCK) {
            return mMexDetails.get(connectionId);
        }
    }

    private SAMexLiteDetails removeMexDetails(long connectionId) {
        synchronized (MEX_MAP_LOCK) {
            return mMexDetails.remove(connectionId);
        }
    }

    @Override
    public void onMessageReceived(SAMessageItem messageItem) {
        long connectionId = messageItem.getAccessoryId();
        SAMexLiteDetails mexDetails = getMexDetails(connectionId);
        if (mexDetails == null) {
            SALog.w(TAG, "Message exchange session not found for accessoryId: " + connectionId);
            return;
        }
        SAMessage message = messageItem.getMessage();
        if (!SAFrameUtils.parseMexLiteHeader(message)) {
            SALog.v(TAG, "Failed to parse mex lite header!");
            return;
        }
        // The transaction id comes from the session details and replaces whatever the message
        // carried before listeners see it.
        message.setTransactionId(mexDetails.getIncomingTransactionId());
        switch (message.getMessageType()) {
            case 0:
                // Requests are handed to the listener
                mListener.onDataReceived(connectionId, message);
                break;
            case 1:
                // Responses need no handling here
                break;
            default:
                SALog.e(TAG, "onMessageReceived(): Invalid message type received for transaction<"
                        + message.getTransactionId() + ">!");
                break;
        }
    }

    @Override
    public void onMessageDelivered(SAMessageItem messageItem, int status) {
        SALog.v(TAG, "onMessageDelivered, status=" + status);
        // The transport status is mapped to an SDK error code, and the transaction id is read back
        // from the sent message that write stamped.
        int transactionStatus = SAMexSdkErrorCodes.getSdkErrorCode(status);
        long connectionId = messageItem.getAccessoryId();
        int transactionId = messageItem.getMessage().getTransactionId();
        deliverStatus(connectionId, transactionId, transactionStatus);
    }

    @Override
    public void onTransactionTimedOut(SAMexTransaction transaction) {
        long connectionId = transaction.getAccessoryId();
        int transactionId = transaction.getId();
        // Timeouts take the same path as acks, so whichever arrives first clears the transaction
        // and the other one is dropped.
        int transactionStatus = SAMexSdkErrorCodes.TIMED_OUT;
        deliverStatus(connectionId, transactionId, transactionStatus);
    }

    @Override
    public void onTransactionCancelled(SAMexTransaction transaction) {
        // Cancellation goes straight to the listener with 1793, without looking up or clearing the
        // transaction in the details map.
        mListener.onAckReceived(transaction, 1793);
    }

    private void deliverStatus(long connectionId, int transactionId, int transactionStatus) {
        SAMexLiteDetails mexDetails = getMexDetails(connectionId);
        if (mexDetails == null) {
            SALog.w(TAG, "Message exchange session not found for accessoryId: " + connectionId);
            return;
        }
        SAMexTransaction transaction = mexDetails.getTransaction(transactionId);
        if (transaction == null) {
            SALog.w(TAG, "Ignoring ack, transaction not available/already timed out");
            return;
        }
        // Clearing before notifying drops repeats. For example, an ack for transaction 5 clears 5
        // and notifies the listener; a timeout for 5 arriving afterwards finds getTransaction(5)
        // null and only logs.
        mexDetails.clearTransaction(transactionId);
        mListener.onAckReceived(transaction, transactionStatus);
    }
}
