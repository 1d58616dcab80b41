package com.samsung.accessory.connectivity.scs.core;

import android.os.Handler;

import com.samsung.accessory.api.SAFrameworkAccessory;
import com.samsung.accessory.connectivity.scs.IScsConnectionCallback;
import com.samsung.accessory.connectivity.scs.SAScsAccessory;
import com.samsung.accessory.platform.SAPlatformScsUtils;
import com.samsung.accessory.platform.SAPlatformUtils;
import com.samsung.accessory.utils.logging.SALog;
import com.samsung.discovery.core.SAAccessoryManager;
import com.samsung.discovery.core.SADiscoveryUtil;

import java.lang.ref.WeakReference;

/**
 * Per-peer state machine for one SCS connection. Every state change runs under the instance lock.
 * Delayed work is posted to two handlers and holds the connection only weakly.
 */
public class SAScsCoreConnection implements IScsCoreConnectionCallback {
    private static final String TAG = SAScsCoreConnection.class.getSimpleName();

    /**
     * Connection States
     */
    public static final int STATE_QUEUED                  = 1;
    public static final int STATE_INITIAL_NEGOTIATING     = 2;
    public static final int STATE_CONNECTED               = 3;
    public static final int STATE_DORMANT                 = 4;
    public static final int STATE_NORMAL_NEGOTIATING      = 5;
    public static final int STATE_DISCONNECTED            = 6;

    /**
     * Indexed by the STATE_ constants, so the order must follow them. Entry 0 is a placeholder so
     * each index matches its constant.
     */
    private static final String[] sStateValues = {
            "",
            "QUEUED",
            "INITIAL_NEGOTIATING",
            "CONNECTED",
            "DORMANT",
            "NORMAL_NEGOTIATING",
            "DISCONNECTED",
    };

    private final String mPeerId;
    private final Handler mHandlerIO;
    private final Handler mHandlerDaemon;
    private final SAScsCoreConnectionNegotiator mNegotiator;

    private int mConnId;
    private int mState;
    private IScsConnectionCallback mCallback;

    private NegotiationRunnable mNegoRunnable;
    private DetachRunable mDetachRunnable;

    /**
     * Connector WakeLock Timeout for 120Sec
     */
    static final long CONNECTION_WAKELOCK_TIMEOUT = 2 * 60 * 1000;

    /**
     * Maximum wait before detaching (30 min)
     */
    private static final long SCS_MAX_DEATCH_INTERVAL = 1800000L;

    /**
     * Wait before detaching after the peer went offline (10 sec)
     */
    private static final long SCS_SPAY_RECONNECT_INTERVAL = 10000L;

    /**
     * {@link SAScsCoreConnection}
     *
     * @param uri   Unique Id of the peer
     */
    SAScsCoreConnection(String uri, Handler scsHandler, Handler detachHandler) {
        mPeerId = uri;

        mHandlerIO = scsHandler;
        mHandlerDaemon = detachHandler;
        // -1 means no open connection; close and onDormant only close ids above 0.
        mConnId = -1;
        mState = STATE_QUEUED;
        // Gets this connection so the negotiator reports back through IScsCoreConnectionCallback.
        mNegotiator = new SAScsCoreConnectionNegotiator(scsHandler, this, uri);
    }



    /**
     * Returns the connectionstatus as a String value
     *
     * @return      Connection status value
     */
    private synchronized String getStateVal() {
        // Out-of-range states, including 0, log as -invalid- instead of throwing.
        if (mState > 0 && mState < sStateValues.length) {
            return sStateValues[mState];
        }

        return "-invalid-";
    }

    /**
     * Connects the accessory to the peer. If the peer is online, the connection progress would
     * start immediately through negotiation, else the connection would be initiated once the peer
     * becomes online.
     *
     * @param      callback    to be called in sending an SMS or connect status
     * @return      result value
     */
    synchronized int connect(IScsConnectionCallback callback) {

        // Stored before connecting so callbacks raised during negotiation reach this caller.
        mCallback = callback;

        return connect();
    }

    /**
     * Initiates the SCS to peer connection
     * If the peer is online, the connection progress would start immediately through negotiation
     * else the connection would be initiated once the peer becomes online
     *
     * @return      result value
     */
    synchronized int connect() {
        // Stays -1 for an unknown state. Queued and disconnected start a fresh negotiation; an
        // initial negotiation already under way only re-requests the peer connection.
        int res = -1;
        switch (mState) {
            case STATE_QUEUED:
            case STATE_DISCONNECTED:

                res = startInitialNegotiation ();

                break;
            case STATE_INITIAL_NEGOTIATING:

                res = mNegotiator.connectToPeer();
                break;
            case STATE_CONNECTED:
            case STATE_DORMANT:
            case STATE_NORMAL_NEGOTIATING:

                SALog.w(TAG, "Ignoring dulpicate connect request to peer: " + SAPlatformUtils.getAddrforLog(mPeerId) + " state[ " + getStateVal () + "]");
                // A repeat request while connected or resuming returns this fixed code and leaves
                // the session alone.
                res = -1879048177;

                break;

            default:
                SALog.w(TAG, "Connection in invalid state " + getStateVal
                        ());
                break;
        }

        return res;
    }

    /**
     * Start the connection negotiation to the peer.
     * Connectivity is expected once the peer acknowledges the negotiation.
     *
     * @return      result value
     */
    synchronized int startInitialNegotiation() {

        int res;
        switch (mState)
        {
            case STATE_INITIAL_NEGOTIATING:
            case STATE_CONNECTED:

                SALog.w(TAG, "Cannot proceed with negotiating connect with peer: " + SAPlatformUtils.getAddrforLog(mPeerId)  + "; state mismtach [ " + getStateVal() + " ]");
                res = -1879048173;

                break;

            default:

                // An unreachable peer stays QUEUED and the call still returns 0. onPeerOnline,
                // onCoreLoggedIn or onAliveCallback start negotiation later.
                if (!getCoreInstance().libIsPeerAvailable(mPeerId))
                {
                    SALog.w(TAG, "Connection negotiation request QUEUED for peer " + SAPlatformUtils.getAddrforLog(mPeerId));
                    mState = STATE_QUEUED;

                    res = 0;
                    break;
                }

                // start negotiation only when peer is avaialable
                mState = STATE_INITIAL_NEGOTIATING;
                // The state is set before the request is sent, so any reply is handled by the
                // initial-negotiation branch of onSmsReceived.
                res = mNegotiator.negotiateConnectRequest();

                break;
        }

        return res;
    }

    /**
     * Starts a negotiation cycle when the connection is in Dormant state
     *
     * @return      result value
     */
    synchronized int startNormalNegotation() {

        // Only DORMANT and NORMAL_NEGOTIATING (4 and 5) pass; the others return -1 with no state
        // change.
        if (mState < STATE_DORMANT || mState == STATE_DISCONNECTED) {
            SALog.w(TAG, "Cannot proceed with negotiating connect resume with peer: " + SAPlatformUtils.getAddrforLog(mPeerId) + "; mState NOT [ DORMANT ] " + mState);
            return -1;
        }
        mState = STATE_NORMAL_NEGOTIATING;
        return mNegotiator.negotiateConnectResumeRequest();

    }

    /**
     * On receiving the Initial Request, accept the connection request and reply to the Peer
     * in SMS.
     *
     * @return      result value
     */
    synchronized int acceptInitialNegotiation() {
        // A peer request supersedes a locally scheduled initial negotiation. The runnable object
        // is kept so onPeerOnline can repost it.
        if (null != mNegoRunnable) {
            mHandlerIO.removeCallbacks(mNegoRunnable);
        }

        mState = STATE_INITIAL_NEGOTIATING;
        return mNegotiator.respondToConnectRequest();
    }

    /**
     * On receiving the Normal Request, accept the connection request from the Dormant state and
     * reply to the Peer via SMS.
     *
     * @return      result value
     */
    synchronized int acceptNormalNegotiation() {
        mState = STATE_NORMAL_NEGOTIATING;
        return mNegotiator.respondToConnectResumeRequest();
    }

    /**
     * This function is called when there is an SMS received and passed on to the
     * {@link #mNegotiator} for negotiation.
     * On receiving a new accessory request, creates an {@link SAScsAccessory} instance and notifies
     * the Server Callback.
     *
     * @param   sms     received sms data
     */
    synchronized void onSmsReceived(String sms) {
        SALog.v(TAG, "onSmsReceived<" + sms + ">: state[ " + getStateVal() + " ]");

        // Keeps the device awake during negotiation. The connection callbacks release it through
        // scsWakeLockStop, otherwise it ends after 120 000 ms (2 min).
        SAPlatformScsUtils.scsWakeLockStart(CONNECTION_WAKELOCK_TIMEOUT);
        // States not listed do nothing with the message, but the wake lock is still taken.
        switch (mState) {
            case STATE_QUEUED:
            case STATE_DISCONNECTED:

                // ic-rq from the peer is accepted directly. nc-rq has no dormant session to resume
                // here, so an initial negotiation is started instead.
                if ("ic-rq".equals(sms)) {
                    acceptInitialNegotiation();
                }
                else if ("nc-rq".equals(sms)) {
                    startInitialNegotiation();
                }
                break;

            case STATE_INITIAL_NEGOTIATING:

                // Only ic-cnf with no local callback (no local connect call) is handled here.
                // Every other message goes to the negotiator.
                if (mCallback != null || !"ic-cnf".equals(sms)) {
                    mNegotiator.onSmsReceived(sms);
                    break;
                }

                String address = getPrimaryAddress(mPeerId);

                // Without a primary address no accessory can be built, so the confirmation is
                // dropped.
                if (null == address || address.isEmpty())
                {
                    SALog.e(TAG, "Primary address not found for Peer: " + SAPlatformUtils.getAddrforLog(mPeerId));
                    break;
                }

                SALog.d(TAG, "Coneection requested from adress: " + SAPlatformUtils.getAddrforLog(address));
                mNegotiator.clearRetry(); // else it will retry and connection might fail

                SAFrameworkAccessory accessory = new SAScsAccessory(address);
                accessory.setPeerId(mPeerId);

                // Only reports the request; the state stays INITIAL_NEGOTIATING.
                getCoreInstance().getServerCallback().onConnectionRequested(accessory);

                break;

            case STATE_CONNECTED:
            case STATE_DORMANT:

                // with IC request accept it and start IC negotiation ignoring dormant
                if ("ic-rq".equals(sms)) {
                    // The current session is reported lost first, since the new initial
                    // negotiation replaces it.
                    if (mCallback != null) {
                        mCallback.onConnectionLost();
                    }
                    acceptInitialNegotiation();
                }

                // with NC request accept it and start NC negotiation from dormant
                else if ("nc-rq".equals(sms)) {
                    // Resumes only if the callback agreed to go dormant. With no callback
                    // onDormant returns false and the request is dropped.
                    if (onDormant()) {
                        acceptNormalNegotiation();
                    }
                }
                break;

            case STATE_NORMAL_NEGOTIATING:

                // pass on to negotiator for NC protocols
                mNegotiator.onSmsReceived(sms);
                break;

        }
    }

    /**
     * This method would execute the closing of the connection and reset its state.
     */
    synchronized void close() {
        // Pending runnables are removed first so a delayed negotiation or detach cannot run after
        // the close.
        clearPendingRequests();
        mNegotiator.reset();
        if (mConnId > 0) {
            int res = getCoreInstance().libCloseConnection(mConnId);
            SALog.d(TAG, "Closed Connection[" + mConnId + "] : res=" + res);
            mConnId = -1;
        }
        // Later events are not reported until connect(callback) or setCallback supplies a new
        // callback.
        mCallback = null;
        mState = STATE_DISCONNECTED;
    }

    /**
     * After a server callback once the accessory receives an incoming connection request, this
     * method would be called to notify the connector to supply incoming data on the connection.
     *
     * @param   connectionId    the connection id the incoming connection uses
     */
    synchronized void accept(int connectionId) {
        mNegotiator.accept(connectionId);
    }


    /**
     * Returns the current connection stage as an integer value based on the status
     *
     * @return        current connection status
     *
     */
    synchronized int getState() {
        return mState;
    }

    /**
     * Returns value based on the current connection status of the the connection
     *
     * @return        true/false based on status
     */
    synchronized boolean isStateNormalNegotiating() {
        return (mState == STATE_NORMAL_NEGOTIATING);
    }



    // Network Seen Events
    /**
     * Starts around the accessory connection logic once the appropriate connection state comes
     * online
     */
    synchronized void onPeerOnline() {
        SALog.d(TAG, "onPeerOnline(): state [ " + getStateVal() + " ]");

        switch (mState) {

            // schedule the initial negotiation
            case STATE_QUEUED:
            case STATE_DISCONNECTED:

                // The runnable is created once and reused.
                if (null == mNegoRunnable) {
                    mNegoRunnable = new NegotiationRunnable(this);
                }
                else {
                    mHandlerIO.removeCallbacks(mNegoRunnable);
                }
                // 5 s delay. A repeated online event restarts the delay instead of queuing a
                // second run.
                mHandlerIO.postDelayed(mNegoRunnable, 5000L);

                break;
            case STATE_NORMAL_NEGOTIATING:
                SALog.d(TAG, "Restart normal negotiation");
                if (mDetachRunnable != null) {
                    SALog.d(TAG, "Remove pending posts of DetachRunnable...");
                    mHandlerDaemon.removeCallbacks(mDetachRunnable);
                    mDetachRunnable = null;
                }
                // The negotiator is reset so the resume request starts a fresh cycle.
                mNegotiator.reset();
                mNegotiator.negotiateConnectResumeRequest();
                break;
            case STATE_DORMANT:
                // The peer is back, so the pending detach is cancelled.
                if (null != mDetachRunnable) {
                    mHandlerDaemon.removeCallbacks(mDetachRunnable);
                    mDetachRunnable = null;
                }
                // The state is already DORMANT; startNormalNegotation accepts it and moves to
                // NORMAL_NEGOTIATING.
                mState = STATE_DORMANT;
                startNormalNegotation();
                break;
            case STATE_CONNECTED:
                SALog.d(TAG, "received onPeerOnline in Connected State");
                // Coming online while connected is handled as a move to dormant.
                onDormant();
                break;
        }
    }

    /**
     * Triggers a peer availability or peer offline related actions based on the current connection
     * state.
     */
    synchronized void onPeerOffline() {

        SALog.w(TAG, "onPeerOffline(): state [ " + getStateVal() + " ]");
        switch (mState) {
            case STATE_QUEUED:

                // nothing to be done here
                break;

            case STATE_DORMANT:

                // 10 s grace before detaching; onPeerOnline cancels it if the peer returns.
                scheduleDetachEvent(SCS_SPAY_RECONNECT_INTERVAL);
                break;

            case STATE_CONNECTED:

                // Without a callback the state stays CONNECTED and no detach is scheduled.
                if (mCallback != null) {
                    SALog.w(TAG, " - Moving to dormant.");
                    onDormant();

                    scheduleDetachEvent(SCS_SPAY_RECONNECT_INTERVAL);
                }

                break;

            case STATE_INITIAL_NEGOTIATING:

                // The negotiation restarts from QUEUED once the peer comes back.
                mNegotiator.reset();
                mState = STATE_QUEUED; // move back to queued
                SALog.v(TAG, "onPeerOffline(): moved to [QUEUED] mState");
                break;

            case STATE_NORMAL_NEGOTIATING:

                mNegotiator.reset();
                mState = STATE_DORMANT;
                // The resume is abandoned but the session is kept dormant for 10 s before
                // detaching.
                scheduleDetachEvent(SCS_SPAY_RECONNECT_INTERVAL);
                break;

            // Reached by DISCONNECTED. The callback is told, but the state is left as it is.
            default:

                // we don't have data connection, move it to disconnected
                if (mCallback != null) {
                    SALog.w(TAG, " - disconnecting ...");
                    mCallback.onConnectionLost();
                }
                break;
        }
    }

    /**
     * Triggers core login actions when the SCS core broadcasts the login event.
     */
    synchronized void onCoreLoggedIn() {
        SALog.v(TAG, "onCoreLoggedIn(): state[ " + getStateVal() + " ]");
        // Login may restore the path, so a pending detach is cancelled. DORMANT reschedules it
        // below if the peer is still unavailable.
        if (mDetachRunnable != null) {
            mHandlerDaemon.removeCallbacks(mDetachRunnable);
        }
        switch (mState)
        {
            case STATE_QUEUED:  // start initial connection from connection queued state

                startInitialNegotiation();

                break;

            case STATE_DORMANT: // detach later if the peer is still unavailable

                if (!getCoreInstance().libIsPeerAvailable(mPeerId)) {
                    scheduleDetachEvent(SCS_SPAY_RECONNECT_INTERVAL);
                }
                break;

            case STATE_NORMAL_NEGOTIATING:

                startNormalNegotation();

                break;
            default:
                break;
                // others are fine to proceed
        }

        // Sent after every login whatever the state; onPresenceLost sends 0.
        sendCoreLoginEvent(2);

        SAPlatformScsUtils.notifyScsNetworkChangedEvent();
    }


    /**
     * Triggers core login failure actions when the SCS core broadcasts the login failure event.
     *
     * @param   loginError  the error value that marks failure from login
     */
    synchronized void onCoreLoginFailed(int loginError) {
        switch (mState) {
            case STATE_QUEUED:

                // A queued connect that cannot log in fails at once.
                if (mCallback != null) {
                    mCallback.onConnectFailure(loginError);
                }

                break;
            case STATE_DORMANT:  // jump into detach if dormant

                SALog.w(TAG, "Login failed.. Detach in [ " + mState + " ] mState..." );
                // 100 ms, an almost immediate detach.
                scheduleDetachEvent(100L);

                break;
            case STATE_NORMAL_NEGOTIATING:

                SALog.w(TAG, "Waiting for max 30m to DETACH as the login has failed while trying to resume from DORMANT mState!");
                // 1 800 000 ms, i.e. 30 min.
                scheduleDetachEvent(SCS_MAX_DEATCH_INTERVAL);

                break;
            case STATE_INITIAL_NEGOTIATING:  // reset to queued

                mState = STATE_QUEUED;
                mNegotiator.reset();
                break;
            default:  // ignore

                SALog.w(TAG, "onCoreLoginFailed(): ignoring in [ " + mState + " ] mState...");
                break;
        }
    }

    /**
     * Triggers presence lost actions when the SCS core broadcasts the presence loss event.
     */
    synchronized void onPresenceLost() {
        SALog.w(TAG, "onPresenceLost(): ConnId<" + mConnId + "> in state[" + getStateVal() + "]!");

        // Any negotiation in flight is dropped. Only an initial negotiation falls back to QUEUED;
        // other states keep theirs.
        mNegotiator.reset();

        if (STATE_INITIAL_NEGOTIATING == mState) {
            mState = STATE_QUEUED;
        }

        sendCoreLoginEvent(0);
    }



    // Power Events
    /**
     * Sets {@link #mState} to NORMAL_NEGOTIATING and schedules the detach event.
     */
    synchronized void scheduleActivation() {
        // 1 800 000 ms / 1000 = 1800 s until detach unless a later event cancels it.
        mState = STATE_NORMAL_NEGOTIATING;
        scheduleDetachEvent(SCS_MAX_DEATCH_INTERVAL);
        SALog.w(TAG, "No Data Connection to resume from DORMANT state! waiting max "
                + SCS_MAX_DEATCH_INTERVAL / 1000 + "s to DETACH..." );
    }

    /**
     * waiting for future events in required interval and in case no events detach. A detach event
     * already scheduled is replaced.
     *
     * @param   delay           time interval value for which the detach event would be scheduled
     */
    synchronized void scheduleDetachEvent(long delay) {

        // The runnable is reused, and removing it before posting keeps at most one detach pending.
        // Each call therefore restarts the timer with the new delay.
        if (mDetachRunnable == null) {
            mDetachRunnable = new DetachRunable(this);
        }
        else {
            mHandlerDaemon.removeCallbacks(mDetachRunnable);
        }
        mHandlerDaemon.postDelayed(mDetachRunnable, delay);
    }

    /**
     * Called on peer probe.
     * This would try and initiate connection with the same.
     */
    synchronized void onAliveCallback() {
        // A probe only matters to a queued connection; other states ignore it.
        if (mState == STATE_QUEUED) {
            startInitialNegotiation();
        }
    }

    /**
     * Handler for dormant mState.
     * This would set the mState of the connection for dormant.
     *
     * @return      boolean if the status could handled
     */
    synchronized boolean onDormant() {

        // Dormancy needs the callback's consent. With no callback the state is unchanged and false
        // is returned.
        if (null == mCallback) {
            return false;
        }
        // Returns true without asking the callback again.
        if (mState == STATE_DORMANT) {
            SALog.d(TAG, "Already in Dormant state, ignoring...");
            return true;
        }

        boolean res = this.mCallback.onConnectionDormant();
        // If the callback refuses, state and connection id stay as they were.
        if (res) {
            mNegotiator.reset();

            // The connection is closed while dormant. A resume supplies a new id through
            // onConnectionAccepted or onConnectSuccess.
            if (mConnId > 0) {
                int libRes = getCoreInstance().libCloseConnection(mConnId);
                SALog.v(TAG, "Closed conn[" + mConnId + "] as it's dormant. res=" + libRes);
                mConnId = -1;
            } else {
                SALog.d(TAG, "SCS connection moved to DORMANT.");
            }

            if (mState == STATE_NORMAL_NEGOTIATING) {

                // release scs wakelock which was taken during wake up
                SAPlatformScsUtils.scsWakeLockStop();
            }

            mState = STATE_DORMANT;
        }
        return res;
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    //
    // Static Inner Classes
    //
    /////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Runnable state handler to trigger initial connection negotiation.
     */

    private static class NegotiationRunnable implements Runnable {
        /**
         * Weak reference so a queued post does not keep a discarded connection alive.
         */
        private final WeakReference<SAScsCoreConnection> wConn;

        public NegotiationRunnable(SAScsCoreConnection conn) {
            wConn = new WeakReference<SAScsCoreConnection>(conn);
        }

        @Override
        public void run() {

            SAScsCoreConnection conn = wConn.get();
            if (null != conn) {
                // Runs on the IO handler thread; startInitialNegotiation takes the connection lock
                // itself.
                conn.startInitialNegotiation();
            }
        }
    }

    /**
     * Runnable to trigger a timeout scenario for the detach state
     */
    private static class DetachRunable implements Runnable {

        private final WeakReference<SAScsCoreConnection> wConn;
        public DetachRunable(SAScsCoreConnection conn) {
            wConn = new WeakReference<SAScsCoreConnection>(conn);
        }

        @Override
        public void run() {
            SAScsCoreConnection conn = wConn.get();
            if (null != conn) {
                SALog.i(TAG, "run() in DetachRunable");
                // Detach is reported as connection lost; this does not change the state.
                conn.onConnectionLost();
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Implements {@link IScsCoreConnectionCallback}
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Requests the negotiator to connect to the peer
     *
     * @return        result value
     */
    public synchronized int connectToPeer() {

        return mNegotiator.connectToPeer();
    }

    /**
     * Sending message over SMS using the callback
     *
     * @param   message     the data value to be sent as SMS
     * @param   transId     message transaction id
     *
     */
    public synchronized void sendSms(String message, int transId) {

        // just to double check the mState has not changed to DISCONNECTED before closing
        if (STATE_DISCONNECTED == mState) {

            // safe to ignore, preventing any pending requests
            SALog.w(TAG, "Failed to send Sms <'" + message + "'>! Peer entry NOT found for " + SAPlatformUtils.getAddrforLog(mPeerId)  + " !");
            return;
        }

        mNegotiator.sendSms(message, transId);
    }

    /**
     * Once the connection is accepted the connection status is propogated back to the accessory
     * using the callback, or a new accessory is reported to the server callback
     *
     */
    public synchronized void onConnectionAccepted(int connId) {

        // release scs wakelock which was taken during wake up
        SAPlatformScsUtils.scsWakeLockStop();

        SALog.d(TAG, "onConnectionAccepted(): " + SAPlatformUtils.getAddrforLog(mPeerId) + "; state: " + getStateVal());

        // Only the negotiating states take the new id. In any other state mConnId keeps its value.
        switch (mState) {
            case STATE_INITIAL_NEGOTIATING :

                mConnId = connId;
                mState = STATE_CONNECTED;

                // A locally requested connection is reported to its callback. A peer-initiated one
                // is announced to the server as a new accessory.
                if (mCallback != null) {
                    mCallback.onConnectionAccepted(connId);
                }
                else {

                    String address = getPrimaryAddress(mPeerId);

                    if (null == address || address.isEmpty()) {
                        SALog.w(TAG, "Primary address not found for Peer: " + SAPlatformUtils.getAddrforLog(mPeerId));
                        // The id and CONNECTED state set above remain.
                        break;
                    }

                    SAFrameworkAccessory accessory = new SAScsAccessory(address);
                    accessory.setPeerId(mPeerId);
                    accessory.setSocket(mConnId);
                    accessory.setConnectivity(16);

                    getCoreInstance().getServerCallback().onConnectionAccepted(
                            "a49eb41e-cb06-495c-9f4f-bb80a90cdf00", accessory);
                }

                break;

            case STATE_NORMAL_NEGOTIATING : // NC request accepted
                // Resuming from dormant reports onConnectSuccess, not onConnectionAccepted.
                mConnId = connId;
                mState = STATE_CONNECTED;

                if (mCallback != null) {
                    mCallback.onConnectSuccess(connId);
                }
                break;

            default :

                // drop the connection
                SALog.w(TAG, "- incoming connection ignored from peer " + SAPlatformUtils.getAddrforLog(mPeerId) + " state[ " + getStateVal() + " ]");
                break;
        }
    }

    /**
     * Once the connection is successfully established the connection status is propogated back to
     * the accessory using a callback implementation.
     *
     */
    public synchronized void onConnectSuccess(int connId) {
        // release scs wakelock which was taken during wake up
        SAPlatformScsUtils.scsWakeLockStop();

        // Sets CONNECTED whatever the current state.
        mState = STATE_CONNECTED;
        mConnId = connId;
        if (mCallback != null) {
            mCallback.onConnectSuccess(connId);
        }
    }

    /**
     * Once the connection is lost the connection status is propogated back to the accessory using
     * the callback
     *
     */
    public synchronized void onConnectionLost() {

        // release scs wakelock which was taken during wake up
        SAPlatformScsUtils.scsWakeLockStop();
        // The state and connection id are left unchanged; close() performs the reset.
        if (mCallback != null) {
            mCallback.onConnectionLost();
        }

    }

    /**
     * Once the connection fails the connection status is propogated back to the accessory using
     * the callback
     *
     */
    public synchronized void onConnectFailure(int errorCode) {
        // release scs wakelock which was taken during wake up
        SAPlatformScsUtils.scsWakeLockStop();

        if (mCallback != null) {
            mCallback.onConnectFailure(errorCode);
        }
    }

    /**
     * Methods set and update the callback value.
     *
     * @param   callback    implementor interface for connection events
     */
    synchronized void setCallback(IScsConnectionCallback callback) {
        this.mCallback = callback;
    }

    /**
     * Get the associated connection id of the specific connection.
     *
     * @return      connection id
     */
    synchronized int getConnectionId() {
        return mConnId;
    }

    ///////////////////////////////////////////////////////////////////////////////
    //
    // Internal
    //
    ////////////////////////////////////////////////////////////////////////////////

    /**
     * Sends the core login status to the receiver of the connected accessory.
     *
     * @param   reason      the reuqest value that needs to be sent
     */
    private synchronized void sendCoreLoginEvent (int reason) {

        SAFrameworkAccessory accessory = SAAccessoryManager.getInstance().getConnectedAccessory(mPeerId);

        // Nothing is sent when the peer has no connected accessory.
        if (null == accessory)  {
            return;
        }

        SADiscoveryUtil.sendToReceiver(accessory, 109, reason);
    }


    // removes pending negotiation and detach tasks
    private synchronized void clearPendingRequests() {
        if (null != mNegoRunnable) {
            mHandlerIO.removeCallbacks(mNegoRunnable);
            mNegoRunnable = null;
        }
        if (null != mDetachRunnable) {
            mHandlerDaemon.removeCallbacks(mDetachRunnable);
            mDetachRunnable = null;
        }
    }

    /**
     * Returns the primary address of the given peer.
     *
     * @return        primary address of the peer
     */
    protected String getPrimaryAddress(String peerAgent) {

        // Protected so a subclass can replace the lookup.
        return SAPlatformUtils.getPrimaryAddress(peerAgent);
    }

    /**
     * Gets the SCS core instance
     *
     * @return        instance of the SCS core
     */
    protected SAScsCore getCoreInstance() {

        // Protected so a subclass can supply another core instance.
        return SAScsCore.getInstance();
    }
}
