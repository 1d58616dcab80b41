/*
 * Runs the server side of a peer-description (PD) exchange for one accessory. Incoming messages,
 * dispatch notices, connection events, disconnect and cleanup are each passed, under one lock, to
 * the current SAPdServerFsm state. That state calls back into the package-private do* methods
 * here. Those methods build the local PD object, parse peer messages with it, record the outcome
 * in the boolean flags, and hand outgoing messages, errors or success to the
 * IPeerDescriptionCallback. Every parse method needs a local PD, so one of the message builders
 * must run before any peer message is parsed; until then parsing only logs and recycles the
 * payload.
 */
package com.samsung.discovery.pd.state;

import com.samsung.accessory.api.SAFrameworkAccessory;
import com.samsung.accessory.server.SACapabilityManager;
import com.samsung.accessory.session.SAMessage;
import com.samsung.accessory.session.SAMessageItem;
import com.samsung.accessory.utils.buffer.SABuffer;
import com.samsung.accessory.utils.logging.SALog;
import com.samsung.android.sdk.accessorymanager.SAPolicyManager;
import com.samsung.discovery.core.SADiscoveryCore;
import com.samsung.discovery.pd.IStateHandler;
import com.samsung.discovery.pd.SAPeerDescription;
import com.samsung.discovery.pd.SAPeerDescriptionParams;
import com.samsung.discovery.pd.SAPeerDescriptionV3_0;
import com.samsung.discovery.pd.SAPeerDescriptionV3_2;
import com.samsung.discovery.pd.SAPeerDescriptionV3_3;

/**
 * Holds the state for a single accessory. It is driven from outside through IStateHandler, and the
 * SAPdServerFsm states drive it from inside through the package-private methods.
 */
public class SAPdServerStateHandler implements IStateHandler {
    private static final String TAG = SAPdServerStateHandler.class.getSimpleName();

    /**
     * Receives every effect that leaves this handler: opening and closing connections, dispatching
     * messages, errors, success and cleanup.
     */
    private final IPeerDescriptionCallback sPdCallback;
    /**
     * Guards mFsm. Each call into a state is made while holding it, including calls made from the
     * parse methods.
     */
    private final Object mLock = new Object();
    /**
     * Local PD built by the most recent message builder; each builder replaces it with a new V3_0,
     * V3_2 or V3_3 instance. It stays null until one of them runs.
     */
    private SAPeerDescription mSelfPd;
    private final SAFrameworkAccessory mAccessory;

    /**
     * Current protocol state, starting at IDLE; states move the handler on through setFsm.
     */
    private SAPdServerFsm mFsm = SAPdServerFsm.IDLE;

    boolean isOfferSent;
    /**
     * Set when the peer's PD offer has been accepted.
     */
    boolean isPdConfirmAccepted;
    /**
     * Set when a counter offer has been sent to the peer.
     */
    boolean isPdCounterOfferSent;

    /**
     * Set when a PD success message has been sent in reply to a PD response.
     */
    boolean isPdSuccessSent = false;

    /**
     * Set when a legacy PD request has been sent instead of a probe.
     */
    boolean isLegacyPdSent = false;

    /**
     * Creates a new {@link SAPdServerStateHandler} instance.
     *
     * @param pdCallback an {@link IPeerDescriptionCallback} instance
     * @param accessory  an {@link SAFrameworkAccessory} instance
     */
    public SAPdServerStateHandler(final IPeerDescriptionCallback pdCallback, final SAFrameworkAccessory accessory) {
        sPdCallback = pdCallback;
        this.mAccessory = accessory;
    }

    @Override
    public int messageReceived(long connectionId, final SABuffer payload) {
        // Returns whatever the state returns, or -1 when no state is set.
        synchronized (mLock) {
            if (mFsm != null) {
                return mFsm.onMessageReceived(this, connectionId, payload);
            }
            return -1;
        }
    }

    @Override
    public void messageDispatched(final SAMessageItem message) {
        synchronized (mLock) {
            if (mFsm != null) {
                mFsm.onMessageDispatched(this);
            }
        }
        // The dispatched payload is recycled after the state has seen the notice. This happens
        // outside the lock and even when no state is set.
        message.getMessage().getPayload().recycle();
    }

    @Override
    public void connectionAccepted(final SAFrameworkAccessory accessory) {
        synchronized (mLock) {
            mFsm.onConnectionAccepted(this, accessory);
        }
    }

    @Override
    public void connectionStateChanged(long connectionId, int eventType, int reason) {
        synchronized (mLock) {
            if (mFsm != null) {
                // Only the handler is passed on; connectionId, eventType and reason are not given
                // to the state.
                mFsm.onConnectionStateChanged(this);
            }
        }
    }

    @Override
    public boolean disconnect() {
        synchronized (mLock) {
            if (mFsm != null) {
                return mFsm.onDisconnect(this);
            }
        }
        return false;
    }

    @Override
    public void cleanup() {
        synchronized (mLock) {
            if (mFsm != null) {
                mFsm.onCleanup(this);
            }
        }
    }

    @Override
    public SAFrameworkAccessory getAccessory() {
        return mAccessory;
    }

    /**
     * Empty; connections are opened through doOpenConnection instead.
     */
    @Override
    public void connect(final SAFrameworkAccessory accessory) {
    }

    void doOpenConnection(final SAFrameworkAccessory accessory) {
        sPdCallback.openConnection(accessory);
    }

    void setFsm(final SAPdServerFsm fsm) {
        synchronized (mLock) {
            mFsm = fsm;
        }
    }

    SAPdServerFsm getFsm() {
        synchronized (mLock) {
            return mFsm;
        }
    }

    boolean isProbeSupported(final SAFrameworkAccessory accessory) {
        // Returns false for every accessory, so a caller that passes this result to
        // getMessage(boolean) gets the legacy PD request.
        SALog.d(TAG, "My Max Version : 1025");
        return false;
    }

    /**
     * The legacy branch sets isLegacyPdSent before composing, so the flag is set even if composing
     * then yields null. Both branches replace mSelfPd.
     */
    SAMessageItem getMessage(boolean probeSupported) {
        SAMessageItem msg = null;
        if (probeSupported) {
            msg = getProbeMessage();
        } else {
            setLegacyPd(true);
            msg = getPdReqMessage();
        }
        return msg;
    }

    /**
     * Builds a V3_3 local PD from the accessory's connectivity flags and composes the given type
     * and id. The item is addressed to the accessory id; null is returned when composing fails.
     */
    SAMessageItem getMessage(int messageType, int messageId) {
        mSelfPd = new SAPeerDescriptionV3_3(mAccessory.getConnectivityFlags());
        SAMessage msg = mSelfPd.composeMessage(messageType, messageId);
        SAMessageItem item = null;
        if (msg != null) {
            item = new SAMessageItem(mAccessory.getId(), msg.getSessionId());
            item.setMessage(msg);
        }
        return item;
    }

    void doSendErrorCode(int errorCode) {
        sPdCallback.updateError(mAccessory, errorCode);
    }

    void doSendMessage(final SAMessageItem msg) {
        // A null message is logged and dropped; no error reaches the callback.
        if (msg == null) {
            SALog.e(TAG, "SendMessage failed, msg is NULL !");
            return;
        }
        sPdCallback.dispatchMessage(msg);
    }

    /**
     * Parses a peer offer (parse type 2) and answers it. A parse failure disconnects and reports
     * the generic error code. A nonzero config code, or an incompatible version, sends type 4 with
     * id 3 and clears isPdConfirmAccepted. A compatible version with compatible params sends type
     * 4 with id 0 and sets isPdConfirmAccepted. A compatible version without compatible params
     * sends counter offer type 3 and sets isPdCounterOfferSent. The finally block recycles the
     * payload on every path, early returns included.
     */
    void doParseOfferMessage(final long connectionId, final SABuffer payload) {
        try {
            if (mSelfPd == null) {
                SALog.e(TAG, "Parsing PD Offer failed, mSelfPd is NULL !");
                return;
            }
            SAPeerDescriptionParams peerParams = mSelfPd.parseMessage(payload, 2);
            if (peerParams == null) {
                disconnect();
                sPdCallback.updateError(mAccessory, -1879048181);
                return;
            }
            // Handle LITE device
            if (peerParams.getConfigCode() != 0) {
                SALog.e(TAG, "Rejecting the connection as peer is a LITE device of type : " + peerParams.getConfigCode());
                isPdConfirmAccepted = false;
                sendMessage(connectionId, 4, 3);
                return;
            }
            // This runs before the version check, so the local params are adjusted even when the
            // version later turns out to be incompatible.
            boolean updateCompatibleParams = mSelfPd.updateCompatibleParams(peerParams);
            if (mSelfPd.isVersionCompatible(peerParams.getProtocolVersion())) {
                if (updateCompatibleParams) {
                    isPdConfirmAccepted = true;
                    sendMessage(connectionId, 4, 0);
                } else {
                    SALog.i(TAG, "Sending Counter Offer ..");
                    isPdCounterOfferSent = true;
                    sendMessage(connectionId, 3, -1);
                }
                // Peer params are stored after the reply has gone to the state, for both the
                // accept and the counter-offer branch, but not when the version is incompatible.
                mSelfPd.updatePeerParams(peerParams);
            } else {
                SALog.w(TAG, "version incompatible Self: " + mSelfPd.getParams().getProtocolVersion() + " Peer: "
                        + peerParams.getProtocolVersion());
                isPdConfirmAccepted = false;
                sendMessage(connectionId, 4, 3);
            }
        } finally {
            payload.recycle();
        }
    }

    /**
     * Parses an answer (parse type 21) and stores the compatible and peer params unconditionally.
     * A version mismatch is only logged: nothing is sent and no error is reported.
     */
    void doParseAnswerMessage(final long connectionId, final SABuffer payload) {
        try {
            SALog.i(TAG, "Parsing answer message");
            if (mSelfPd == null) {
                SALog.e(TAG, "Parsing PD Offer failed, mSelfPd is NULL !");
                return;
            }
            SAPeerDescriptionParams peerParams = mSelfPd.parseMessage(payload, 21);
            if (peerParams == null) {
                disconnect();
                sPdCallback.updateError(mAccessory, -1879048181);
                return;
            }
            mSelfPd.updateCompatibleParams(peerParams);
            mSelfPd.updatePeerParams(peerParams);
            if (!mSelfPd.isVersionCompatible(peerParams.getProtocolVersion())) {
                SALog.w(TAG, "version incompatible Self: " + mSelfPd.getParams().getProtocolVersion() + " Peer: " + peerParams.getProtocolVersion());
            }
        } finally {
            payload.recycle();
        }
    }

    /**
     * Returns true only when parsing succeeds and the status is 0. For example, status 1 or a null
     * parse result both disconnect, report the generic error code and return false.
     */
    boolean doParseConfirmMessage(final SABuffer payload) {
        try {
            if (mSelfPd == null) {
                SALog.e(TAG, "Parsing PD Confirm failed, mSelfPd is NULL !");
                return false;
            }
            SAPeerDescriptionParams peerParams = mSelfPd.parseMessage(payload, 4);
            if (peerParams != null && peerParams.getStatus() == 0) {
                return true;
            } else {
                SALog.e(TAG, "PD_CONFIRM failure");
                disconnect();
                sPdCallback.updateError(mAccessory, -1879048181);
                return false;
            }
        } finally {
            payload.recycle();
        }
    }

    /**
     * Parses a V3_3 confirm (parse type 22). A nonzero status does not disconnect. Instead it
     * sends message type 20 and refreshes the local config, then returns false.
     */
    boolean doParseConfirmMessage3P3(final long connId, final SABuffer payload) {
        try {
            if (mSelfPd == null) {
                SALog.e(TAG, "Parsing PD Confirm failed, mSelfPd is NULL !");
                return false;
            }

            SAPeerDescriptionParams peerParams = mSelfPd.parseMessage(payload, 22);
            if (peerParams == null) {
                disconnect();
                sPdCallback.updateError(mAccessory, -1879048181);
                return false;
            }
            if (peerParams.getStatus() != 0) {
                SALog.i(TAG, "PD status reject, sending offer message");
                sendMessage(connId, 20, -1);
                // Runs after the send, so the profile count it stores comes from the same mSelfPd
                // used for the message just composed.
                updateLocalConfig();
                return false;
            }
            SALog.i(TAG, "PD status accept");
            return true;
        } finally {
            payload.recycle();
        }
    }

    /**
     * Parses a PD error (parse type 8). Either way the state's onDisconnect runs before the
     * callback hears of the error. Error bytes 0 to 3 map to the same codes doPolicyCheck and
     * doParsePdRespMsg report for unsupported category, connection limit, category already
     * connecting and version incompatibility. Any other byte disconnects without reporting an
     * error.
     */
    void doParsePdErrorMessage(final SABuffer payload) {
        try {
            if (mSelfPd != null) {
                SAPeerDescriptionParams params = mSelfPd.parseMessage(payload, 8);
                if (params == null) {
                    synchronized (mLock) {
                        mFsm.onDisconnect(this);
                    }
                    sPdCallback.updateError(mAccessory, -1879048181);
                    return;
                }
                byte errorCode = params.getErrorCode();
                synchronized (mLock) {
                    mFsm.onDisconnect(this);
                }
                SALog.d(TAG, "disconnecting on error type : " + errorCode);
                if (errorCode == 0) {
                    sPdCallback.updateError(mAccessory, -1610612718);
                } else if (errorCode == 1) {
                    sPdCallback.updateError(mAccessory, -1610612719);
                } else if (errorCode == 2) {
                    sPdCallback.updateError(mAccessory, -1610612717);
                } else if (errorCode == 3) {
                    sPdCallback.updateError(mAccessory, -1610612716);
                }
            } else {
                SALog.e(TAG, "Parsing PD Error failed, mSelfPd is NULL !");
            }
        } finally {
            payload.recycle();
        }
    }

    /**
     * Parses a PD response (parse type 6). Protocol versions from 769 up run the policy check and
     * reply with a success or error message. Lower versions skip policy, accept compatible peers
     * without a reply item, and disconnect on incompatibility.
     */
    void doParsePdRespMsg(final SABuffer payload) {
        try {
            if (mSelfPd == null) {
                SALog.e(TAG, "Parsing PD Response failed, mSelfPd is NULL !");
                return;
            }
            SAPeerDescriptionParams params = mSelfPd.parseMessage(payload, 6);
            if (params == null) {
                synchronized (mLock) {
                    mFsm.onDisconnect(this);
                }
                sPdCallback.updateError(mAccessory, -1879048181);
                return;
            }
            // Example: version 800 is above 774, so doPolicyCheck sends error messages. Version
            // 770 uses send_confirm, still false, so its failures disconnect and report through
            // the callback. Version 700 takes the lower branch.
            if (params.getProtocolVersion() >= 769) {
                isPdSuccessSent = false;
                boolean send_confirm = false;
                boolean policySupportStatus = SAPolicyManager.isPolicySupported(mAccessory.getConnectivityFlags());
                final byte category = params.getDevCategory();
                if (policySupportStatus) {
                    if (params.getProtocolVersion() > 774) {
                        // A false result means doPolicyCheck has already sent an error or
                        // disconnected, so nothing more is done here.
                        if (!doPolicyCheck(category, true)) {
                            return;
                        }
                    } else if (!doPolicyCheck(category, send_confirm)) {
                        return;
                    }
                    // Category and the connecting flag are recorded only when policy is supported
                    // and the check passed.
                    mAccessory.setDevCategory(category);
                    mAccessory.setAccessoryConnecting(true);
                }
                // Above 774 an incompatible version is answered with error byte 3 through the
                // state. Otherwise the handler disconnects and reports the matching code directly.
                if (!mSelfPd.isVersionCompatible(params.getProtocolVersion())) {
                    SALog.i(TAG, "Version incompatible for category : " + category);
                    if (params.getProtocolVersion() > 774) {
                        SAMessage errMsg = mSelfPd.composeErrorMessage((byte) 3);
                        if (errMsg == null) {
                            return;
                        }
                        SAMessageItem item = new SAMessageItem(mAccessory.getId(), errMsg.getSessionId());
                        item.setMessage(errMsg);
                        synchronized (mLock) {
                            mFsm.onSendErrorMessage(this, item);
                        }
                    } else {
                        synchronized (mLock) {
                            mFsm.onDisconnect(this);
                        }
                        sPdCallback.updateError(mAccessory, -1610612716);
                    }
                    return;
                }
                SALog.d(TAG, " Sending PD success for category : " + category);
                SAMessage successMsg = mSelfPd.composeSuccessMessage();
                // A null success message returns silently, with isPdSuccessSent still false from
                // the reset above.
                if (successMsg == null) {
                    return;
                }
                SAMessageItem item = new SAMessageItem(mAccessory.getId(), successMsg.getSessionId());
                item.setMessage(successMsg);
                // The flag and the peer params are set before the state is asked to send, so the
                // state sees the final values.
                isPdSuccessSent = true;
                mSelfPd.updateCompatibleParams(params);
                mSelfPd.updatePeerParams(params);
                // Sending success message
                synchronized (mLock) {
                    mFsm.onSendMessage(this, item);
                }
            } else {
                if (!mSelfPd.isVersionCompatible(params.getProtocolVersion())) {
                    synchronized (mLock) {
                        mFsm.onDisconnect(this);
                    }
                    sPdCallback.updateError(mAccessory, -1879048181);
                    return;
                }
                // The lower-version path sends no success message; the state gets a null item and
                // decides the next step from isPdConfirmAccepted.
                isPdConfirmAccepted = true;
                mSelfPd.updateCompatibleParams(params);
                mSelfPd.updatePeerParams(params);
                synchronized (mLock) {
                    mFsm.onSendMessage(this, null);
                }
            }
        } finally {
            payload.recycle();
        }
    }

    /**
     * Returns true when a connection of this category may proceed. Category 0 always passes. A -2
     * from either policy query throws. A -1 from either counts as an unsupported category. Next,
     * the current count must be below the limit, and no other connection of the category may be in
     * progress. On failure, send_error chooses between an error message through the state and a
     * disconnect plus callback error; either way false is returned. Example: limit 2 with 2
     * connections fails with byte 1, while 1 connection and none in progress passes.
     */
    boolean doPolicyCheck(byte category, boolean send_error) {
        if (category == 0) {
            SALog.i(TAG, "Default category. No limitation");
            // No limitation imposed on default category for number of sessions
            return true;
        }
        final int maxConnection = SAPolicyManager.getCMConnectionLimit(category, mAccessory.getConnectivityFlags());
        final int connections = SAPolicyManager.getConnections(category, mAccessory.getConnectivityFlags());
        SALog.i(TAG, "doPolicyCheck for category : " + category + " Send Error : " + send_error);
        // -2: policy not supported, -1: category not supported
        if (connections != -2 && maxConnection != -2) {
            SALog.d(TAG, "entering in policy supported case - currentConnections : " + connections);
            if (connections != -1 && maxConnection != -1) {
                if (connections >= maxConnection) {
                    SALog.w(TAG, "connection numbers exceeded : " + connections + " for category : " + category);
                    if (send_error) {
                        SAMessage errMsg = mSelfPd.composeErrorMessage((byte) 1);
                        if (errMsg == null) {
                            return false;
                        }
                        SAMessageItem item = new SAMessageItem(mAccessory.getId(), errMsg.getSessionId());
                        item.setMessage(errMsg);
                        synchronized (mLock) {
                            mFsm.onSendErrorMessage(this, item);
                        }
                    } else {
                        synchronized (mLock) {
                            mFsm.onDisconnect(this);
                        }
                        sPdCallback.updateError(mAccessory, -1610612719);
                    }
                    return false;
                }
                if (SADiscoveryCore.getInstance().isCategoryConnectionInProgress(category)) {
                    SALog.w(TAG, "Not allowed to connect : Already ongoing connection for category : " + category);
                    if (send_error) {
                        SAMessage errMsg = mSelfPd.composeErrorMessage((byte) 2);
                        if (errMsg == null) {
                            return false;
                        }
                        SAMessageItem item = new SAMessageItem(mAccessory.getId(), errMsg.getSessionId());
                        item.setMessage(errMsg);
                        synchronized (mLock) {
                            mFsm.onSendErrorMessage(this, item);
                        }
                    } else {
                        synchronized (mLock) {
                            mFsm.onDisconnect(this);
                        }
                        sPdCallback.updateError(mAccessory, -1610612717);
                    }
                    return false;
                }
            } else {
                SALog.w(TAG, "category not suported for : " + category);
                if (send_error) {
                    SAMessage errMsg = mSelfPd.composeErrorMessage((byte) 0);
                    if (errMsg == null) {
                        return false;
                    }
                    SAMessageItem item = new SAMessageItem(mAccessory.getId(), errMsg.getSessionId());
                    item.setMessage(errMsg);
                    synchronized (mLock) {
                        mFsm.onSendErrorMessage(this, item);
                    }
                } else {
                    synchronized (mLock) {
                        mFsm.onDisconnect(this);
                    }
                    sPdCallback.updateError(mAccessory, -1610612718);
                }
                return false;
            }
        } else {
            // Callers must first confirm policy support, as doParsePdRespMsg does with
            // isPolicySupported.
            throw new IllegalStateException("doPolicyCheck should not be called if policy is not supported : use isPolicySupported");
        }

        return true;
    }

    void doSendPdSuccess() {
        if (mSelfPd != null) {
            // Success carries the current local params; nothing is reported while mSelfPd is null.
            sPdCallback.peerDescriptionSuccess(mAccessory, mSelfPd.getParams(), 2);
        }
    }

    void doCleanup() {
        // Only these two flags are reset; isOfferSent, isPdSuccessSent and isLegacyPdSent keep
        // their values.
        isPdConfirmAccepted = false;
        isPdCounterOfferSent = false;
        sPdCallback.cleanup(mAccessory.getId());
    }

    void doCloseConnection() {
        sPdCallback.closeConnection(mAccessory.getId());
    }

    long getAccessoryId() {
        return mAccessory.getId();
    }

    boolean isLegacyPdSent() {
        return isLegacyPdSent;
    }

    void setLegacyPd(boolean isLegacyPd) {
        isLegacyPdSent = isLegacyPd;
    }

    /**
     * The probe uses a V3_2 local PD and message type 1 with id -1; null is returned when
     * composing fails.
     */
    private SAMessageItem getProbeMessage() {
        mSelfPd = new SAPeerDescriptionV3_2(mAccessory.getConnectivityFlags());
        final SAMessage probeMessage = mSelfPd.composeMessage(1, -1);
        SAMessageItem item = null;
        if (probeMessage != null) {
            item = new SAMessageItem(mAccessory.getId(), probeMessage.getSessionId());
            item.setMessage(probeMessage);
        }
        return item;
    }

    /**
     * The legacy request uses a V3_0 local PD and message type 5 with id -1.
     */
    private SAMessageItem getPdReqMessage() {
        mSelfPd = new SAPeerDescriptionV3_0(mAccessory.getConnectivityFlags());
        final SAMessage pdReqMessage = mSelfPd.composeMessage(5, -1);
        SAMessageItem item = null;
        if (pdReqMessage != null) {
            item = new SAMessageItem(mAccessory.getId(), pdReqMessage.getSessionId());
            item.setMessage(pdReqMessage);
        }
        return item;
    }

    /**
     * Composes with the current local PD and addresses the item to connectionId, not the accessory
     * id. A compose failure disconnects and reports the generic error code.
     */
    private void sendMessage(final long connectionId, final int type, final int msgId) {
        if (mSelfPd == null) {
            SALog.e(TAG, "sendMessage failed, mSelfPd is NULL !");
            return;
        }
        final SAMessage offerMessage = mSelfPd.composeMessage(type, msgId);
        if (offerMessage == null) {
            SALog.w(TAG, "msg is null");
            synchronized (mLock) {
                mFsm.onDisconnect(this);
            }
            sPdCallback.updateError(mAccessory, -1879048181);
            return;
        }
        SAMessageItem item = new SAMessageItem(connectionId, offerMessage.getSessionId());
        item.setMessage(offerMessage);
        synchronized (mLock) {
            mFsm.onSendMessage(this, item);
        }
    }

    /**
     * Gets the local config is changed
     * with earlier version or not
     *
     * @return true if local config is changed
     */
    boolean isLocalConfigChanged(final SAFrameworkAccessory accessory) {
        // A null accessory counts as changed, so callers treat it like a config change.
        if (accessory == null) {
            SALog.e(TAG, "Accessory is null - cannot check for local config changes");
            return true;
        }
        // The config counts as changed whenever the service count stored on the accessory differs
        // from the capability manager's local profile count, for example 3 stored against 4 now.
        if (accessory.getLocalServiceCount() != SACapabilityManager.getInstance().getLocalProfileCount()) {
            SALog.i(TAG, "Local config is changed");
            return true;
        }
        SALog.i(TAG, "Local config is same");
        return false;
    }

    /**
     * Update the local service profile count in SAFrameworkAccessory
     * and drop the accessory from the discovery cache.
     */
    void updateLocalConfig() {
        if (mAccessory == null) {
            SALog.e(TAG, "Accessory is null - cannot update local config");
            return;
        }
        if (mSelfPd == null) {
            SALog.e(TAG, "SelfPd is null - cannot update local config");
            return;
        }
        // Stores the profile count advertised by the local PD, marks the accessory as no longer
        // cached and removes it from the discovery map. A later isLocalConfigChanged check then
        // compares against this count.
        mAccessory.setLocalServiceCount(mSelfPd.getParams().getServiceProfileCount());
        mAccessory.setCached(false);
        SADiscoveryCore.removeFromMap(mAccessory);
    }
}
