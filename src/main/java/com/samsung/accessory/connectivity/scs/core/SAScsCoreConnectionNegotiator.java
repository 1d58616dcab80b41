/*
 * Runs a per-peer SMS handshake that must finish before a connection to the peer is opened, then
 * opens that connection through the SAScsCore library with bounded retries. There are two parallel
 * three-step exchanges, ic-rq/ic-rs/ic-cnf and nc-rq/nc-rs/nc-cnf. The package-level calls start
 * or answer an exchange, onSmsReceived advances it, and mState records the last SMS the library
 * accepted. The side whose response gets confirmed calls connectToPeer, while the side that sent
 * the confirmation waits for accept. Retries and asynchronous sends are posted on the one Handler,
 * and each new send first cancels pending retries through clearRetry.
 */
package com.samsung.accessory.connectivity.scs.core;

import android.os.Handler;

import com.solvalor.seclib.ConnInfo;
import com.samsung.accessory.platform.SAPlatformUtils;
import com.samsung.accessory.utils.logging.SALog;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

public class SAScsCoreConnectionNegotiator {

    private static final String           TAG                               = SAScsCoreConnectionNegotiator.class.getSimpleName();

    private static final int              STATE_RESET                       = 0;
    private static final int              STATE_IRQ_SENT                    = 1;
    private static final int              STATE_IRS_SENT                    = 2;
    private static final int              STATE_ICF_SENT                    = 3;
    private static final int              STATE_NRQ_SENT                    = 4;
    private static final int              STATE_NRS_SENT                    = 5;
    private static final int              STATE_NCF_SENT                    = 6;
    private static final int              STATE_CONNECTING                  = 7;

    /**
     * This is the one libConnect error that connectToPeer retries; once those retries run out it
     * is reported through ERROR_CODE_LIST_CONNECT_PEER_FAIL.
     */
    private static final int              SCS_MASI_SEC_CONN_ERROR_FAIL      = -6;
    private static final int              SCS_SOCKET_CONNECT_MAX_RETRY_CNT  = 3;
    private static final long             SCS_CONNECT_RETRY_INTERVAL        = 3000;

    static final long                     SCS_SMS_RETRY_INTERVAL            = 60000;
    private static final int              SCS_IC_RQ_SMS_MAX_RETRY_CNT       = 45;
    static final int                      SCS_SMS_MAX_RETRY_CNT             = 30;

    static final String                   SMS_IC_REQ                        = "ic-rq";
    private static final String           SMS_IC_RES                        = "ic-rs";
    static final String                   SMS_IC_CNF                        = "ic-cnf";

    static final String                   SMS_NC_REQ                        = "nc-rq";
    private static final String           SMS_NC_RES                        = "nc-rs";
    private static final String           SMS_NC_CNF                        = "nc-cnf";

    private static final String[]         sStateValues                      = { "", "RESET", "IRQ_SENT", "IRS_SENT", "ICF_SENT", "NRQ_SENT", "NRS_SENT", "NCF_SENT", "CONNECTING" };

    /**
     * These libConnect results are reported to the callback with a distinct failure code; any
     * other negative result gets the generic code.
     */
    private static final List<Integer>    ERROR_CODE_LIST_CONNECT_PEER_FAIL = Arrays.asList(-2, SCS_MASI_SEC_CONN_ERROR_FAIL, -8);

    private final Handler                 mHandler;
    private final IScsCoreConnectionCallback              mCoreConnectionCallback;
    private final String                  mPeerId;

    /**
     * This is the SMS runnable that is pending or was last run; sendSms re-posts this same object
     * for each retry, so removeCallbacks on it cancels the whole retry chain.
     */
    private SendSmsRunnable               mSmsRetryRunnable;
    private int                           mSmsRetryCount;
    private ConnectRetryRunnable          mConnRetryRunnable;
    private int                           mConnRetryCount;
    /**
     * Holds one of the STATE_ values; a send changes it only after the library accepts the SMS, so
     * a failed send keeps the previous state while retries continue.
     */
    private int                           mState;

    SAScsCoreConnectionNegotiator(Handler handler, IScsCoreConnectionCallback coreConnectionCallback,
                                  String peerId) {
        mHandler = handler;
        mCoreConnectionCallback = coreConnectionCallback;
        mPeerId = peerId;
        mSmsRetryCount = 0;
        mConnRetryCount = 0;
        mState = STATE_RESET;
    }

    /**
     * Cancels both retry chains and zeroes both counters, so every new send or negotiation starts
     * with a full retry budget.
     */
    void clearRetry() {
        clearSmsRetry();
        if (mConnRetryRunnable != null) {
            mHandler.removeCallbacks(mConnRetryRunnable);
            mConnRetryRunnable = null;
        }
        mConnRetryCount = 0;
    }

    /**
     * Leaves the connect retry alone, which lets connectToPeer cancel SMS retries without
     * resetting mConnRetryCount between its own attempts.
     */
    private void clearSmsRetry() {
        if (mSmsRetryRunnable != null) {
            mHandler.removeCallbacks(mSmsRetryRunnable);
            mSmsRetryRunnable = null;
        }
        mSmsRetryCount = 0;
    }

    void reset() {
        clearRetry();
        mState = STATE_RESET;
    }

    /**
     * Handles a received ic-rq. In RESET the peer is answered with ic-rs. If this side has itself
     * sent ic-rq, it re-sends its own request instead of answering. In NRQ_SENT the pending resume
     * is dropped by reporting the connection lost before answering. Any other state drops the SMS.
     */
    private void handleInitialRequest() {
        switch (mState) {
            case STATE_RESET: {
                sendSmsSynch(SMS_IC_RES, STATE_IRS_SENT);
                break;
            }

            case STATE_IRQ_SENT: {
                sendSmsSynch(SMS_IC_REQ, STATE_IRQ_SENT);
                break;
            }

            case STATE_NRQ_SENT: {
                SALog.v(TAG, "mState[ " + mState + " ] - DETACH & sending response back...");
                mCoreConnectionCallback.onConnectionLost();
                sendSmsSynch(SMS_IC_RES, STATE_IRS_SENT);
                break;
            }

            default: {
                SALog.w(TAG, "mState[" + mState + "]-ignoring sms received!");
                break;
            }
        }
    }

    /**
     * Handles a received ic-rs. It is confirmed with ic-cnf both when this side sent ic-rq and
     * when it sent ic-rs itself. In NRQ_SENT, onConnectionLost is reported first.
     */
    private void handleInitialResponse() {
        switch (mState) {
            case STATE_IRQ_SENT:
            case STATE_IRS_SENT: {
                sendSmsSynch(SMS_IC_CNF, STATE_ICF_SENT);
                break;
            }

            case STATE_NRQ_SENT: {
                SALog.v(TAG, "mState[ " + mState + " ] - DETACH & sending confimration back...");
                mCoreConnectionCallback.onConnectionLost();
                sendSmsSynch(SMS_IC_CNF, STATE_ICF_SENT);
                break;
            }

            default: {
                SALog.w(TAG, "mState[" + mState + "]-ignoring sms received!");
                break;
            }
        }
    }

    /**
     * Only the side in IRS_SENT connects; clearRetry zeroes mConnRetryCount before connectToPeer,
     * so this attempt gets the full three socket retries.
     */
    private void handleInitialConfirmation() {
        if (mState == STATE_IRS_SENT) {
            SALog.v(TAG, "state[ IRS_SENT ] - connecting...");
            clearRetry();
            connectToPeer();
        } else { SALog.w(TAG, "mState[" + mState + "]-ignoring sms received!"); }
    }

    /**
     * Resume requests are answered only from RESET, unlike ic-rq, which also overrides a pending
     * nc-rq.
     */
    private void handleNormalRequest() {
        if (mState == STATE_RESET) {
            sendSmsSynch(SMS_NC_RES, STATE_NRS_SENT);
        } else { SALog.w(TAG, "mState[" + mState + "]-ignoring sms received!"); }
    }

    private void handleNormalResponse() {
        switch (mState) {
            case STATE_NRQ_SENT:
            case STATE_NRS_SENT: {
                sendSmsSynch(SMS_NC_CNF, STATE_NCF_SENT);
                break;
            }

            default: {
                SALog.w(TAG, "mState[" + mState + "]-ignoring sms received!");
                break;
            }
        }
    }

    /**
     * Mirrors handleInitialConfirmation for the resume exchange: the side that sent nc-rs opens
     * the connection.
     */
    private void handleNormalConfirmation() {
        if (mState == STATE_NRS_SENT) {
            clearRetry();
            connectToPeer();
        } else { SALog.w(TAG, "mState[" + mState + "]-ignoring sms received!"); }
    }

    /**
     * Compares the trimmed text case-sensitively against the six SMS names. Null, empty or
     * whitespace-only text is logged and dropped, and unknown text only logs a warning.
     */
    void onSmsReceived(String message) {
        if (message != null && message.length() > 0) {
            message = message.trim();
            if (message.length() > 0) {
                if (SMS_IC_REQ.equals(message)) {
                    handleInitialRequest();
                } else if (SMS_IC_RES.equals(message)) {
                    handleInitialResponse();
                } else if (SMS_IC_CNF.equals(message)) {
                    handleInitialConfirmation();
                } else if (SMS_NC_REQ.equals(message)) {
                    handleNormalRequest();
                } else if (SMS_NC_RES.equals(message)) {
                    handleNormalResponse();
                } else if (SMS_NC_CNF.equals(message)) {
                    handleNormalConfirmation();
                } else {
                    SALog.w(TAG, "Invalid SMS<" + message + "> received!");
                }
                return;
            }
        }
        SALog.w(TAG, "Ignoring empty SMS recevied!");
    }

    /**
     * This is the incoming connection for the side waiting in ICF_SENT or NCF_SENT after sending a
     * confirmation. Retries are cancelled and the state is reset before the callback is told; in
     * any other state the call is only logged.
     */
    void accept(int connId) {
        if (mState == STATE_ICF_SENT || mState == STATE_NCF_SENT) {
            clearRetry();
            mState = STATE_RESET;
            mCoreConnectionCallback.onConnectionAccepted(connId);
        } else { SALog.w(TAG, "Failed to accept connection in state[ " + getStateVal() + " ]"); }
    }

    /**
     * Starts the ic exchange unless one is already under way (IRQ_SENT to ICF_SENT), in which case
     * a fixed negative code is returned. States of the nc exchange and CONNECTING do not block it.
     * A return of 0 means only that the SMS was queued on the handler.
     */
    int negotiateConnectRequest() {
        if (mState >= STATE_IRQ_SENT && mState <= STATE_ICF_SENT) {
            SALog.w(TAG, "Cannot proceed with negotiating connect with peer: "
                    + SAPlatformUtils.getAddrforLog(mPeerId)
                    + "; mState mismtach [ " + mState + " ]");
            return -1879048173;
        }
        SALog.v(TAG, "Negotiating conection with peer: "
                + SAPlatformUtils.getAddrforLog(mPeerId));
        sendSmsAsynch(SMS_IC_REQ, STATE_IRQ_SENT);
        return 0;
    }

    /**
     * Works like negotiateConnectRequest for the nc exchange, and is refused in states NRQ_SENT to
     * NCF_SENT.
     */
    int negotiateConnectResumeRequest() {
        if (mState >= STATE_NRQ_SENT && mState <= STATE_NCF_SENT) {
            SALog.w(TAG, "Cannot proceed with negotiating connect with peer: " +
                    SAPlatformUtils.getAddrforLog(mPeerId) +
                    "; mState mismtach [ " + mState + " ]");
            return -1879048173;
        }
        SALog.v(TAG, "Negotiating to reusme conection with peer "
                + SAPlatformUtils.getAddrforLog(mPeerId));
        sendSmsAsynch(SMS_NC_REQ, STATE_NRQ_SENT);
        return 0;
    }

    /**
     * Answers only from RESET; otherwise it returns the same fixed negative code.
     */
    int respondToConnectResumeRequest() {
        if (mState == STATE_RESET) {
            sendSmsAsynch(SMS_NC_RES, STATE_NRS_SENT);
            return 0;
        } else {
            SALog.w(TAG, "state mismtach [ " + mState + " ]");
            return -1879048173;
        }
    }

    int respondToConnectRequest() {
        if (mState == STATE_RESET) {
            sendSmsAsynch(SMS_IC_RES, STATE_IRS_SENT);
            return 0;
        } else {
            SALog.w(TAG, "state mismtach [ " + mState + " ]");
            return -1879048173;
        }
    }

    /**
     * Queues the first send on the handler and returns whether the post succeeded; the callback's
     * sendSms is reached later, not during this call.
     */
    private boolean sendSmsAsynch(String msg, int state) {
        clearRetry();
        mSmsRetryRunnable = new SendSmsRunnable(mCoreConnectionCallback, msg, state);
        return mHandler.post(mSmsRetryRunnable);
    }

    /**
     * Runs the first send immediately on the caller's thread; the handlers of received SMS use
     * this.
     */
    private void sendSmsSynch(String msg, int state) {
        clearRetry();
        mSmsRetryRunnable = new SendSmsRunnable(mCoreConnectionCallback, msg, state);
        mSmsRetryRunnable.run();
    }

    /*
     * Sends the SMS and schedules a retry. An initial request is retried up to
     * SCS_IC_RQ_SMS_MAX_RETRY_CNT times (every 10s at first, then every minute);
     * any other SMS is retried up to SCS_SMS_MAX_RETRY_CNT times every minute.
     */
    void sendSms(String msg, int state) {
        // The target state is stored only when the library result is non-negative.
        int res = getCoreInstance().libSendSmsEx(mPeerId, msg);
        if (res >= 0) {
            SALog.d(TAG, ">>>>>>>>>>>> Sms <'" + msg + "'> sent; state[" + getStateVal() + "]; attempt[" + mSmsRetryCount + "]");
            mState = state;
        } else {
            SALog.w(TAG, ">>>>>>>>>>>> Sms <'" + msg + "'> failed! state[" + getStateVal() + "]; attempt[" + mSmsRetryCount + "]");
        }

        // The budget is checked before incrementing: up to 45 retries in IRQ_SENT, otherwise 30.
        // For ic-rq, retries 1 to 17 come 10 s apart and retries 18 to 45 come a minute apart. If
        // the first ic-rq send fails, mState still holds the old value, so the 30-retry,
        // one-minute rule applies until a send succeeds.
        if ((mState == STATE_IRQ_SENT && mSmsRetryCount < SCS_IC_RQ_SMS_MAX_RETRY_CNT) ||
                mSmsRetryCount < SCS_SMS_MAX_RETRY_CNT) {
            ++mSmsRetryCount;
            if (mState == STATE_IRQ_SENT && mSmsRetryCount < 18) {
                mHandler.postDelayed(mSmsRetryRunnable, 10000);
            } else {
                mHandler.postDelayed(mSmsRetryRunnable, SCS_SMS_RETRY_INTERVAL);
            }
            return;
        }

        // Retries are exhausted. A failed nc-rq reports the connection lost and any other SMS
        // reports a connect failure; mState is left as it was.
        clearRetry();
        if (SMS_NC_REQ.equals(msg)) {
            SALog.w(TAG,
                    "Connect resume negotiation failed! " + res + " DETACHING...");
            mCoreConnectionCallback.onConnectionLost();
        } else {
            SALog.w(TAG,
                    "Initial connection negotiation failed! res=" + res +
                            ". Request QUEUED & will be re-attempted on sms-req or keep alive mCoreConnectionCallback...");
            mCoreConnectionCallback.onConnectFailure(-1342177274);
        }
    }

    /**
     * Accepts IRS_SENT or NRS_SENT after a confirmation, and CONNECTING, the state this method
     * leaves after scheduling a retry. It returns -1 only on a state mismatch, and 0 even when the
     * connect fails.
     */
    int connectToPeer() {
        if (mState != STATE_IRS_SENT && mState != STATE_NRS_SENT && mState != STATE_CONNECTING) {
            SALog.w(TAG, "Cannot proceed with connect! (Peer " +
                    SAPlatformUtils.getAddrforLog(mPeerId) +
                    " mState[ " + mState + " ] mismatch!");
            return -1;
        }
        clearSmsRetry();
        mState = STATE_CONNECTING;
        ConnInfo ci = new ConnInfo();

        int res = getCoreInstance().libConnect(mPeerId, ci);
        if (res < 0) {
            // Only the -6 result is retried, 3 s apart and at most three times. For example,
            // failures one to three schedule retries 1 to 3; a fourth -6 finds mConnRetryCount at
            // 3 and falls through to the failure report below.
            if (res == SCS_MASI_SEC_CONN_ERROR_FAIL &&
                    mConnRetryCount < SCS_SOCKET_CONNECT_MAX_RETRY_CNT) {
                ++mConnRetryCount;
                SALog.w(TAG, "Connect failed! retrying["+ mConnRetryCount +"]...");
                // Reusing the one runnable and removing it first keeps at most one connect retry
                // pending.
                if (mConnRetryRunnable == null) {
                    mConnRetryRunnable = new ConnectRetryRunnable(mCoreConnectionCallback);
                } else {
                    mHandler.removeCallbacks(mConnRetryRunnable);
                }
                mHandler.postDelayed(mConnRetryRunnable, SCS_CONNECT_RETRY_INTERVAL);

                return 0;
            }

            if (ERROR_CODE_LIST_CONNECT_PEER_FAIL.contains(res)) {
                mCoreConnectionCallback.onConnectFailure(-1342177273);
            } else {
                mCoreConnectionCallback.onConnectFailure(-1342177274);
            }
        } else {
            SALog.i(TAG, "Connection["+ ci.getConn_id() +"] SUCCEDED with peer " +
                    SAPlatformUtils.getAddrforLog(mPeerId));
            // On success the state returns to RESET after the callback; on failure it stays
            // CONNECTING until reset or a new negotiation.
            mCoreConnectionCallback.onConnectSuccess(ci.getConn_id());
            mState = STATE_RESET;
        }
        return 0;
    }

    private String getStateVal() {
        // sStateValues starts with an empty entry, so the name of a state is one index further
        if (0 <= mState && mState + 1 < sStateValues.length) {
            return sStateValues[mState + 1];
        }
        return "-invalid-";
    }

    /**
     * Holds the callback through a WeakReference, so a post left on the handler does not keep it
     * reachable; once the callback is collected, run does nothing.
     */
    private static class SendSmsRunnable implements Runnable {

        private WeakReference<IScsCoreConnectionCallback> wConnCallback;
        private String          smsMsg;
        private int             newState;

        public SendSmsRunnable(IScsCoreConnectionCallback connCallback, String msg, int state) {
            wConnCallback = new WeakReference<>(connCallback);
            smsMsg = msg;
            newState = state;
        }

        @Override
        public void run() {
            IScsCoreConnectionCallback connCallback = wConnCallback.get();
            if (connCallback != null) {
                connCallback.sendSms(smsMsg, newState);
            }
        }
    }

    /**
     * Uses the same weak-reference pattern to invoke the callback's connectToPeer when the connect
     * retry delay ends.
     */
    private static class ConnectRetryRunnable implements Runnable {

        private WeakReference<IScsCoreConnectionCallback> wConnCallback;

        public ConnectRetryRunnable(IScsCoreConnectionCallback connCallback) {
            wConnCallback = new WeakReference<IScsCoreConnectionCallback>(connCallback);
        }

        @Override
        public void run() {
            IScsCoreConnectionCallback connCallback = wConnCallback.get();
            if (connCallback != null) {
                connCallback.connectToPeer();
            }
        }
    }

    /**
     * Protected, so a subclass can supply a different SAScsCore than the singleton.
     */
    protected SAScsCore getCoreInstance() {
        return SAScsCore.getInstance();
    }
}
