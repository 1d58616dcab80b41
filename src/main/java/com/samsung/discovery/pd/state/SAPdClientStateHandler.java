/*
 * Runs the client side of a peer-description handshake for one accessory. Connection and message
 * events are passed to a state machine (SAPdClientFsm), which calls back into the do* helpers to
 * parse handshake messages, compose replies and report outcomes through IPeerDescriptionCallback.
 * Each incoming message is decoded by the version-specific SAPeerDescription held in mSelfPd,
 * which doCreatePdObject must create first; until then the parse methods only log, recycle the
 * buffer and return. Replies are composed by mSelfPd and sent through the state machine's
 * onSendMessage or onSendErrorMessage. Every state-machine call here runs under mLock, and the
 * policy checks use SAPolicyManager and SADiscoveryCore to limit connections per device category.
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
import com.samsung.discovery.pd.SAPeerDescriptionV2_1;
import com.samsung.discovery.pd.SAPeerDescriptionV3_0;
import com.samsung.discovery.pd.SAPeerDescriptionV3_2;
import com.samsung.discovery.pd.SAPeerDescriptionV3_3;
import com.samsung.discovery.pd.SAPeerDescriptionV4_1;

public class SAPdClientStateHandler implements IStateHandler {
    private static final String TAG = "SAPdClientStateHandler";
    private final IPeerDescriptionCallback mPdCallback;
    /**
     * Guards mFsm and every call into the state machine. Java monitors are reentrant, so a
     * state-machine callback that calls setFsm, getFsm or disconnect on the same thread does not
     * deadlock.
     */
    private final Object mLock = new Object();
    /**
     * Current state, starting as IDLE. Each entry point checks it for null first, so setting it to
     * null through setFsm makes event forwarding do nothing; connectionAccepted then opens and
     * immediately closes the connection.
     */
    private SAPdClientFsm mFsm;

    /**
     * The budget test uses <= and increments afterwards, so counts 0 through 20 all retry: 21
     * re-posts of 500 ms each, about 10.5 seconds in total.
     */
    private static final int MAX_RETRY_ATTEMPT = 20;
    private static final int RETRY_TIMEOUT = 500;
    /**
     * Only incremented in this class, so the budget is shared by all connectionAccepted calls on
     * this handler rather than reset per call.
     */
    private int mRetryCount = 0;
    private final SAFrameworkAccessory mAccessory;
    /**
     * Set by doParseCounterOfferMessage to whether the peer's counter-offer parameters were
     * accepted; nothing in this class reads it.
     */
    boolean isPdConfirmAccepted;
    /**
     * Version-specific descriptor chosen by doCreatePdObject; it parses incoming messages,
     * composes replies and is given the peer's parameters through updatePeerParams. It stays null
     * until a supported message type is seen.
     */
    SAPeerDescription mSelfPd;

    public SAPdClientStateHandler(IPeerDescriptionCallback pdCallback, SAFrameworkAccessory accessory) {
        mFsm = SAPdClientFsm.IDLE;
        mPdCallback = pdCallback;
        mAccessory = accessory;
    }

    @Override
    public SAFrameworkAccessory getAccessory() {
        return mAccessory;
    }

    /**
     * Hands the connection request to the current state; the request is dropped without notice
     * when no state machine is set.
     */
    @Override
    public void connect(final SAFrameworkAccessory accessory) {
        synchronized (mLock) {
            if (mFsm != null) {
                mFsm.onConnectionRequest(this, accessory);
            }
        }
    }

    /**
     * Returns the state machine's result for the buffer, or -1 when no state machine is set; in
     * that case nothing here recycles the buffer.
     */
    @Override
    public int messageReceived(long sessionID, SABuffer buffer) {
        synchronized (mLock) {
            if (mFsm != null) {
                return mFsm.onMessageReceived(this, sessionID, buffer);
            }
        }
        return -1;
    }

    @Override
    public void messageDispatched(SAMessageItem messageItem) {
        synchronized (mLock) {
            if (mFsm != null) {
                mFsm.onMessageDispatched(this, messageItem);
            }
        }
        // The payload is recycled after the state machine has seen the item, and also when no
        // state machine is set, so onMessageDispatched must not keep a reference to it.
        messageItem.getMessage().getPayload().recycle();
    }

    @Override
    public void connectionAccepted(final SAFrameworkAccessory accessory) {
        synchronized (mLock) {
            // Until the state machine reaches WAITING_FOR_PD, the acceptance is re-posted every
            // RETRY_TIMEOUT ms. Once the retry budget is used up, the code falls through and
            // delivers the acceptance to whatever state is current.
            if (mFsm != null && mFsm != SAPdClientFsm.WAITING_FOR_PD && mRetryCount <= MAX_RETRY_ATTEMPT) {
                // not yet waiting for PD, try again later
                mRetryCount++;
                SALog.w(TAG, "Current State :" + mFsm + " Expected State : WAITING_FOR_PD " + "Retry Count: "
                        + mRetryCount);
                // The Runnable calls connectionAccepted again later through the discovery handler
                // and re-checks the state under mLock. The lock is released on return, so the
                // state machine can advance between attempts.
                SADiscoveryCore.getDiscoveryHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        connectionAccepted(accessory);
                    }
                }, RETRY_TIMEOUT);
                return;
            }
            // use the id of the accessory this handler was created for
            accessory.setId(mAccessory.getId());
            if (mFsm != null) {
                mFsm.onConnectionAccepted(this, accessory);
                return;
            }
        }
        // no state machine: open and immediately close the connection
        doOpenConnection(accessory);
        doCloseConnection();
    }

    @Override
    public void connectionStateChanged(long sessionID, int state, int error) {
        synchronized (mLock) {
            if (mFsm != null) {
                mFsm.onConnectionStateChanged(this, sessionID, state, error);
            }
        }
    }

    /**
     * Returns the state machine's answer, or false when none is set.
     */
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

    void doConnect(SAFrameworkAccessory accessory) {
        mPdCallback.connectDevice(accessory);
    }

    /**
     * Replaces the current state under mLock, so a swap from another thread waits until any event
     * being forwarded has finished.
     */
    void setFsm(SAPdClientFsm fsm) {
        synchronized (mLock) {
            mFsm = fsm;
        }
    }

    SAPdClientFsm getFsm() {
        synchronized (mLock) {
            return mFsm;
        }
    }

    /**
     * Parses a type-8 message, disconnects through the state machine and reports an error based on
     * the peer's code. Codes 0, 1 and 2 map to the same values doPolicyCheck reports locally for
     * an unsupported category, a reached limit and a connection already in progress. Code 3 has
     * its own value, and any other code is only logged. The finally block recycles the buffer on
     * every path, including the early returns.
     */
    void doParsePdErrorMessage(SABuffer buff) {
        try {
            if (mSelfPd == null) {
                SALog.e(TAG, "Parsing PD Error failed, mSelfPd is NULL !");
                return;
            }
            SAPeerDescriptionParams params = mSelfPd.parseMessage(buff, 8);
            if (params == null) {
                SALog.e(TAG, "PD parsing failed");
                // disconnect() takes mLock itself and goes through the state machine before the
                // error value is reported.
                disconnect();
                mPdCallback.updateError(mAccessory, -1879048181);
                return;
            }
            byte errorCode = params.getErrorCode();
            synchronized (mLock) {
                mFsm.onDisconnect(this);
            }
            SALog.d(TAG, "disconnecting on error : " + errorCode);
            if (errorCode == 0) {
                mPdCallback.updateError(mAccessory, -1610612718);
            } else if (errorCode == 1) {
                mPdCallback.updateError(mAccessory, -1610612719);
            } else if (errorCode == 2) {
                mPdCallback.updateError(mAccessory, -1610612717);
            } else if (errorCode == 3) {
                mPdCallback.updateError(mAccessory, -1610612716);
            }
        } finally {
            buff.recycle();
        }
    }

    /**
     * Handles a type-5 message. It parses the message, refreshes the local config snapshot,
     * applies the category policy when the protocol version is at least 769, merges compatible
     * parameters and answers with a type-6, status-0 message through the state machine. The answer
     * is sent even when versions are incompatible; only a warning is logged.
     */
    void doParsePdReqMessage(long sessionID, SABuffer buff) {
        try {
            if (mSelfPd == null) {
                SALog.e(TAG, "Parsing PD Request failed, mSelfPd is NULL !");
                return;
            }
            SAPeerDescriptionParams params = mSelfPd.parseMessage(buff, 5);
            if (params == null) {
                SALog.e(TAG, "PD parsing failed");
                disconnect();
                mPdCallback.updateError(mAccessory, -1879048181);
                return;
            }
            // Records mSelfPd's service profile count on the accessory and clears its cached flag
            // before negotiating.
            updateLocalConfig();
            // Peers below 769 skip the policy check, so their category is neither checked nor
            // stored on the accessory.
            if (params.getProtocolVersion() >= 769) {
                byte devCategory = params.getDevCategory();
                if (SAPolicyManager.isPolicySupported(mAccessory.getConnectivityFlags())) {
                    // On a refusal doPolicyCheck has already sent the error reply, so no answer
                    // follows; the finally block still recycles the buffer.
                    if (!doPolicyCheck(devCategory, true)) {
                        return;
                    } else {
                        mAccessory.setDevCategory(params.getDevCategory());
                        mAccessory.setAccessoryConnecting(true);
                    }
                }
            }
            // Compatible parameters are merged before composing, so the reply is built from the
            // negotiated values.
            mSelfPd.updateCompatibleParams(params);
            if (!(mSelfPd.isVersionCompatible(params.getProtocolVersion()))) {
                SALog.w(TAG, "version incompatible. "
                        + "Self: " + mSelfPd.getParams().getProtocolVersion() + " Peer: " + params.getProtocolVersion()
                        + " sending PD response with lower PD version");
            }

            SAMessage msg = mSelfPd.composeMessage(6, 0);
            if (msg == null) {
                synchronized (mLock) {
                    mFsm.onDisconnect(this);
                }
                mPdCallback.updateError(mAccessory, -1879048181);
            } else {
                // Peer parameters are stored only after a reply was composed; a failed compose
                // disconnects instead.
                mSelfPd.updatePeerParams(params);
                SAMessageItem msgItem = new SAMessageItem(sessionID, msg.getSessionId());
                msgItem.setMessage(msg);

                synchronized (mLock) {
                    mFsm.onSendMessage(this, msgItem);
                }
            }
            // if there is an old accessory to peerId, remove it
            SAFrameworkAccessory old = SADiscoveryCore.getAccessoryByPeerId(params.getPeerId(),
                    mAccessory.getConnectivityFlags());
            if (old != null) {
                // remove the entry from the peer Id map
                SADiscoveryCore.removeFromMap(old);
            }
        } finally {
            buff.recycle();
        }
    }

    /**
     * Decides whether a peer of the given category may connect and returns false on any refusal.
     * Category 0 is always allowed. Otherwise three checks run in order: category unsupported,
     * connection limit reached, and a connection for the category already in progress. With
     * sendError true, a refusal composes an error message with code 0, 1 or 2 and gives it to the
     * state machine. With false, it disconnects and reports the matching error value locally. Both
     * callers in this file pass true.
     */
    boolean doPolicyCheck(byte devCategory, boolean sendError) {

        if (devCategory == 0) {
            SALog.i(TAG, "Default category. No limitation");
            return true;
        } else {
            int CMConnectionLimit = SAPolicyManager.getCMConnectionLimit(devCategory,
                    mAccessory.getConnectivityFlags());
            int currentConnections = SAPolicyManager.getConnections(devCategory,
                    mAccessory.getConnectivityFlags());

            SALog.i(TAG, "doPolicyCheck for category : " + devCategory + " Send Error : " + sendError);

            // -2: policy not supported
            if (currentConnections == -2 || CMConnectionLimit == -2) {
                throw new IllegalStateException(
                        "doPolicyCheck should not be called if policy is not supported : use isPolicySupported");
            }

            // -1: category not supported
            if (currentConnections == -1 || CMConnectionLimit == -1) {
                SALog.e(TAG, "category not supported currentConnections: " + currentConnections + " CMConnLimit: "
                        + CMConnectionLimit + " for category: " + devCategory);
                if (sendError) {
                    SAMessage msg = mSelfPd.composeErrorMessage((byte) 0);
                    // If no error message can be composed, here and in the two checks below, the
                    // method still returns false but sends nothing and does not disconnect.
                    if (msg == null) {
                        return false;
                    }
                    // The error item is keyed by the accessory id, whereas sendMessage keys
                    // replies by the session id it is given.
                    SAMessageItem msgItem = new SAMessageItem(mAccessory.getId(), msg.getSessionId());
                    msgItem.setMessage(msg);
                    synchronized (mLock) {
                        mFsm.onSendErrorMessage(this, msgItem);
                    }
                } else {
                    synchronized (mLock) {
                        mFsm.onDisconnect(this);
                    }
                    mPdCallback.updateError(mAccessory, -1610612718);
                }
                return false;
            }

            // An equal count already refuses: with a limit of 2, a count of 2 is rejected while 1
            // moves on to the next check.
            if (currentConnections >= CMConnectionLimit) {
                SALog.e(TAG, "Max connections reached currentConnections: " + currentConnections + " CMConnLimit:"
                        + CMConnectionLimit + "for category" + devCategory);
                if (sendError) {
                    SAMessage msg = mSelfPd.composeErrorMessage((byte) 1);
                    if (msg == null) {
                        return false;
                    }
                    SAMessageItem msgItem = new SAMessageItem(mAccessory.getId(), msg.getSessionId());
                    msgItem.setMessage(msg);
                    synchronized (mLock) {
                        mFsm.onSendErrorMessage(this, msgItem);
                    }
                } else {
                    synchronized (mLock) {
                        mFsm.onDisconnect(this);
                    }
                    mPdCallback.updateError(mAccessory, -1610612719);
                }
                return false;
            }
            // A new connection is refused while SADiscoveryCore reports another one in progress
            // for the same category.
            if (SADiscoveryCore.getInstance().isCategoryConnectionInProgress(devCategory)) {
                SALog.e(TAG, "Not allowed to connect : Already ongoing connection for category " + devCategory);
                if (sendError) {
                    SAMessage msg = mSelfPd.composeErrorMessage((byte) 2);
                    if (msg == null) {
                        return false;
                    }
                    SAMessageItem msgItem = new SAMessageItem(mAccessory.getId(), msg.getSessionId());
                    msgItem.setMessage(msg);
                    synchronized (mLock) {
                        mFsm.onSendErrorMessage(this, msgItem);
                    }
                } else {
                    synchronized (mLock) {
                        mFsm.onDisconnect(this);
                    }
                    mPdCallback.updateError(mAccessory, -1610612717);
                }
                return false;
            }
        }
        return true;
    }

    void doSendMessage(SAMessageItem item) {
        mPdCallback.dispatchMessage(item);
    }

    void doForceCloseConnection(SAFrameworkAccessory accessory) {
        mPdCallback.forceCloseConnection(accessory);
    }

    /**
     * Closes by this handler's accessory id; doCleanup likewise uses that id, not any accessory
     * passed in elsewhere.
     */
    void doCloseConnection() {
        mPdCallback.closeConnection(mAccessory.getId());
    }

    void doCleanup() {
        mPdCallback.cleanup(mAccessory.getId());
    }

    void doSendErrorCode(int errCode) {
        mPdCallback.updateError(mAccessory, errCode);
    }

    void doOpenConnection(final SAFrameworkAccessory accessory) {
        mPdCallback.openConnection(accessory);
    }

    /**
     * Reports success only once mSelfPd exists; otherwise nothing is reported.
     */
    void doSendPdSuccess() {
        if (mSelfPd != null) {
            mPdCallback.peerDescriptionSuccess(mAccessory, mSelfPd.getParams(), 1);
        }
    }

    void onPeerDescrionRequested() {
        mPdCallback.onPDRequested(mAccessory);
    }

    /**
     * Chooses the descriptor class from the message type. isV2_1 overrides everything else. Type
     * 48 gets the base SAPeerDescription, types up to 4 get V3_2, 5 to 7 get V3_0, and 19 to 22
     * get V4_1 when protocolVersion is at least 1025, otherwise V3_3. Example: type 20 with
     * version 1024 yields V3_3.
     */
    void doCreatePdObject(byte msgType, boolean isV2_1, int protocolVersion) {
        SALog.v(TAG, "Creating a PD Object, MsgType : " + msgType);

        if (isV2_1) {
            mSelfPd = new SAPeerDescriptionV2_1(mAccessory.getConnectivityFlags());
            return;
        }

        if (msgType == 48) {
            mSelfPd = new SAPeerDescription(mAccessory.getConnectivityFlags());
        } else if (msgType <= 4) {
            mSelfPd = new SAPeerDescriptionV3_2(mAccessory.getConnectivityFlags());
        } else if (msgType >= 5 && msgType <= 7) {
            mSelfPd = new SAPeerDescriptionV3_0(mAccessory.getConnectivityFlags());
        } else if (msgType >= 19 && msgType <= 22) {
            SALog.v(TAG, "protocol version is " + protocolVersion);
            if (protocolVersion >= 1025) {
                mSelfPd = new SAPeerDescriptionV4_1(mAccessory.getConnectivityFlags());
            } else {
                mSelfPd = new SAPeerDescriptionV3_3(mAccessory.getConnectivityFlags());
            }
        } else {
            // Unsupported types leave mSelfPd unchanged; if nothing was created before, it stays
            // null and every parse method returns early.
            SALog.e(TAG, "Received Unsupported MessageType : " + msgType);
        }
    }

    /**
     * Handles a type-1 message. A compatible version gets a type-2 reply with status -1, and the
     * peer parameters are stored. An incompatible version gets the type-4, status-3 reply that the
     * offer paths also use to refuse.
     */
    void doParseProbeMessage(long sessionID, SABuffer buff) {
        try {
            if (mSelfPd == null) {
                SALog.e(TAG, "Parsing PD Probe failed, mSelfPd is NULL !");
                return;
            }
            SAPeerDescriptionParams params =
                    mSelfPd.parseMessage(buff, 1);
            if (params == null) {
                SALog.e(TAG, "PD_PROBE parsing failed");
                disconnect();
                mPdCallback.updateError(mAccessory, -1879048181);
                return;
            }
            if (mSelfPd.isVersionCompatible(params.getProtocolVersion())) {
                // The reply is composed before updatePeerParams runs, so it is built before the
                // peer's parameters are stored.
                sendMessage(sessionID, 2, -1);
                mSelfPd.updatePeerParams(params);
            } else {
                SALog.w(TAG, "version incompatible "
                        + "Self: " + mSelfPd.getParams().getProtocolVersion() + " Peer: " + params.getProtocolVersion());
                sendMessage(sessionID, 4, 3);
            }
        } finally {
            buff.recycle();
        }
    }

    /**
     * Handles a type-19 message and always answers with a type-22 message whose status gives the
     * outcome. Status 0 means the peer id matches a known accessory and the local service count is
     * unchanged. Status 3 means the peer is unknown, 5 means it is known but the local config
     * changed, and 1 means the versions are incompatible. Every non-zero status drops any old
     * accessory from the peer-id map.
     */
    void doParseProbeMessage3P3(long sessionID, SABuffer buff) {
        try {
            if (mSelfPd == null) {
                SALog.e(TAG, "Parsing PD Probe_3_3 failed, mSelfPd is NULL !");
                return;
            }
            SAPeerDescriptionParams params = mSelfPd.parseMessage(buff, 19);
            int status;

            if (params == null) {
                SALog.e(TAG, "PD_PROBE_3_3 parsing failed");
                disconnect();
                mPdCallback.updateError(mAccessory, -1879048181);
                return;
            }
            // Look up a previously known accessory with the same peer id
            SAFrameworkAccessory old = SADiscoveryCore.getAccessoryByPeerId(params.getPeerId(),
                    mAccessory.getConnectivityFlags());
            // Cached is set before the version check, so it is updated even when the versions turn
            // out incompatible.
            mAccessory.setCached(old != null);

            if (mSelfPd.isVersionCompatible(params.getProtocolVersion())) {
                // Example: old stored 5 local services and SACapabilityManager now reports 6, so
                // isLocalConfigChanged returns true and status 5 is sent.
                if (mAccessory.isCached() && !isLocalConfigChanged(old)) {
                    SALog.i(TAG, "PD status accept, sending accept message");
                    // Only the accept path adopts the peer id onto this accessory.
                    mAccessory.setPeerId(params.getPeerId());
                    status = 0;
                } else {
                    if (!mAccessory.isCached() ) {
                        SALog.i(TAG, "PD status reject, sending reject no cache message");
                        status = 3;
                    } else {
                        SALog.i(TAG, "PD status reject, sending reject config change message");
                        // updateLocalConfig stores the current count and clears the cached flag
                        // that was set above.
                        updateLocalConfig();
                        status = 5;
                    }
                    if (old != null) {
                        SADiscoveryCore.removeFromMap(old);
                    }
                }
            } else {
                SALog.w(TAG, "version incompatible "
                        + "Self: " + mSelfPd.getParams().getProtocolVersion() + " Peer: " + params.getProtocolVersion());
                status = 1;
                if (old != null) {
                    SADiscoveryCore.removeFromMap(old);
                }
            }
            sendMessage(sessionID, 22, status);
        } finally {
            buff.recycle();
        }
    }

    /**
     * Uses the same type-19 parse as doParseProbeMessage3P3 but replies differently. Accept sends
     * type 22 with status 0. An unknown peer or a changed config gets a type-20 message with
     * status -1 instead of a type-22 reject, and incompatibility sends type 22 with status 1.
     * Unlike the 3P3 variant, the cached flag is set only on the compatible path, and the local
     * config snapshot is not refreshed.
     */
    void doParseProbeMessage4P1(long sessionID, SABuffer buff) {
        try {
            if (mSelfPd == null) {
                SALog.e(TAG, "Parsing PD Probe_3_3 failed, mSelfPd is NULL !");
                return;
            }
            SAPeerDescriptionParams params = mSelfPd.parseMessage(buff, 19);
            int status;

            if (params == null) {
                SALog.e(TAG, "PD_PROBE_3_3 parsing failed");
                disconnect();
                mPdCallback.updateError(mAccessory, -1879048181);
                return;
            }

            // Look up a previously known accessory with the same peer id
            SAFrameworkAccessory old = SADiscoveryCore.getAccessoryByPeerId(params.getPeerId(),
                    mAccessory.getConnectivityFlags());
            if (mSelfPd.isVersionCompatible(params.getProtocolVersion())) {
                mAccessory.setCached(old != null);
                if (mAccessory.isCached() && !isLocalConfigChanged(old)) {
                    SALog.i(TAG, "PD status accept, sending accept message");
                    mAccessory.setPeerId(params.getPeerId());
                    status = 0;
                    sendMessage(sessionID, 22, status);
                } else {
                    status = -1;
                    // not cached or local config changed
                    sendMessage(sessionID, 20, status);
                    // The old accessory is removed only after the type-20 message has been handed
                    // to the state machine.
                    if (old != null) {
                        SADiscoveryCore.removeFromMap(old);
                    }
                }
            } else {
                SALog.w(TAG, "version incompatible "
                        + "Self: " + mSelfPd.getParams().getProtocolVersion() + " Peer: "
                        + params.getProtocolVersion());
                status = 1;
                sendMessage(sessionID, 22, status);
                if (old != null) {
                    SADiscoveryCore.removeFromMap(old);
                }
            }
        } finally {
            buff.recycle();
        }
    }

    /**
     * Handles a type-2 message. A non-zero config code is refused with type 4, status 3 before any
     * parameters are merged. Otherwise compatible parameters are merged: a compatible version gets
     * type 4, status 0 and its peer parameters are stored, while an incompatible one gets type 4,
     * status 3.
     */
    void doParseOfferMessage(long sessionID, SABuffer buff) {
        try {
            if (mSelfPd == null) {
                SALog.e(TAG, "Parsing PD Offer failed, mSelfPd is NULL !");
                return;
            }
            SAPeerDescriptionParams params = mSelfPd.parseMessage(buff, 2);
            if (params == null) {
                SALog.e(TAG, "PD_OFFER parsing failed");
                disconnect();
                mPdCallback.updateError(mAccessory, -1879048181);
                return;
            }
            if (params.getConfigCode() != 0) {
                SALog.e(TAG, "Rejecting the connection as peer is a LITE device of type : "
                        + params.getConfigCode());
                sendMessage(sessionID, 4, 3);
                return;
            }
            mSelfPd.updateCompatibleParams(params);
            if (mSelfPd.isVersionCompatible(params.getProtocolVersion())) {
                sendMessage(sessionID, 4, 0);
                mSelfPd.updatePeerParams(params);
            } else {
                SALog.w(TAG, "version incompatible "
                        + "Self: " + mSelfPd.getParams().getProtocolVersion() + " Peer: " + params.getProtocolVersion());
                sendMessage(sessionID, 4, 3);
            }
        } finally {
            buff.recycle();
        }
    }

    /**
     * Handles a type-20 message. It applies the category policy whenever policy is supported, with
     * no protocol-version gate unlike doParsePdReqMessage. It then refreshes the local config,
     * answers with type 21 and stores the peer parameters. Version incompatibility is only logged,
     * after the answer has been sent.
     */
    void doParseOfferMessage3P3(long sessionID, SABuffer buff) {
        try {
            if (mSelfPd == null) {
                SALog.e(TAG, "Parsing PD Offer_3_3 failed, mSelfPd is NULL !");
                return;
            }
            SAPeerDescriptionParams params = mSelfPd.parseMessage(buff, 20);
            if (params == null) {
                SALog.e(TAG, "PD_OFFER_3_3 parsing failed");
                disconnect();
                mPdCallback.updateError(mAccessory, -1879048181);
                return;
            }
            byte devCategory = params.getDevCategory();
            if (SAPolicyManager.isPolicySupported(mAccessory.getConnectivityFlags())) {
                // doPolicyCheck has already sent the refusal, so no type-21 answer follows.
                if (!doPolicyCheck(devCategory, true)) {
                    return;
                } else {
                    mAccessory.setDevCategory(params.getDevCategory());
                    mAccessory.setAccessoryConnecting(true);
                }
            }

            updateLocalConfig();

            SALog.i(TAG, "Parsing PD offer, sending answer message");
            mSelfPd.updateCompatibleParams(params);
            sendMessage(sessionID, 21, -1);

            mSelfPd.updatePeerParams(params);
            if (!(mSelfPd.isVersionCompatible(params.getProtocolVersion()))) {
                SALog.w(TAG, "version incompatible "
                        + "Self: " + mSelfPd.getParams().getProtocolVersion() + " Peer: " + params.getProtocolVersion());
            }

            // if there is an old accessory to peerId, remove it
            SAFrameworkAccessory old = SADiscoveryCore.getAccessoryByPeerId(params.getPeerId(),
                    mAccessory.getConnectivityFlags());
            if (old != null) {
                // remove the entry from the peer Id map
                SADiscoveryCore.removeFromMap(old);
            }
        } finally {
            buff.recycle();
        }
    }

    /**
     * Handles a type-3 message. The boolean from updateCompatibleParams decides the outcome and is
     * recorded in isPdConfirmAccepted; the peer gets type 4 with status 0 on acceptance or status
     * 3 on refusal.
     */
    void doParseCounterOfferMessage(long sessionID, SABuffer buff) {
        try {
            if (mSelfPd == null) {
                SALog.e(TAG, "Parsing PD Counter-Offer failed, mSelfPd is NULL !");
                return;
            }
            SAPeerDescriptionParams params =
                    mSelfPd.parseMessage(buff, 3);
            if (params == null) {
                SALog.e(TAG, "PD_COUNTER_OFFER parsing failed");
                disconnect();
                mPdCallback.updateError(mAccessory, -1879048181);
                return;
            }
            if (mSelfPd.updateCompatibleParams(params)) {
                isPdConfirmAccepted = true;
                sendMessage(sessionID, 4, 0);
            } else {
                isPdConfirmAccepted = false;
                sendMessage(sessionID, 4, 3);
            }
        } finally {
            buff.recycle();
        }
    }

    /**
     * Returns true only when a type-4 message parses and carries status 0. A parse failure and a
     * non-zero status are handled alike: both log a parse failure, disconnect and report the same
     * error value. A null mSelfPd returns false without disconnecting.
     */
    boolean doParseConfirmMessage(SABuffer buff) {
        try {
            if (mSelfPd == null) {
                SALog.e(TAG, "Parsing PD Confirm failed, mSelfPd is NULL !");
                return false;
            }
            SAPeerDescriptionParams params =
                    mSelfPd.parseMessage(buff, 4);
            if (params != null) {
                if (params.getStatus() == 0) {
                    return true;
                }
            }
            SALog.e(TAG, "PD_CONFIRM parsing failed");
            disconnect();
            mPdCallback.updateError(mAccessory, -1879048181);
            return false;
        } finally {
            buff.recycle();
        }
    }

    /**
     * Composes a message of the given type and status and sends it through the state machine's
     * onSendMessage, keyed by the given session id and the message's own session id. If composing
     * fails, the state machine is told to disconnect and the failure is reported instead; a null
     * mSelfPd only logs.
     */
    private void sendMessage(long sessionID, int type, int status) {
        if (mSelfPd == null) {
            SALog.e(TAG, "sendMessage failed, mSelfPd is NULL !");
            return;
        }
        SAMessage msg = mSelfPd.composeMessage(type, status);
        if (msg == null) {
            SALog.w(TAG, "msg is null");
            synchronized (mLock) {
                mFsm.onDisconnect(this);
            }
            mPdCallback.updateError(mAccessory, -1879048181);
        } else {
            SAMessageItem msgItem = new SAMessageItem(sessionID, msg.getSessionId());
            msgItem.setMessage(msg);

            synchronized (mLock) {
                mFsm.onSendMessage(this, msgItem);
            }
        }
    }

    /**
     * This function checks if the local config is changed
     * Compares the service profile count
     */
    boolean isLocalConfigChanged(SAFrameworkAccessory old) {
        // A null accessory counts as changed.
        if (old == null) {
            SALog.e(TAG, "Accessory is null - cannot check for local config changes");
            return true;
        }
        // Only the number of profiles is compared, so equal totals count as unchanged.
        if (old.getLocalServiceCount() != SACapabilityManager.getInstance().getLocalProfileCount()) {
            SALog.i(TAG, "Local config is changed");
            return true;
        }
        SALog.i(TAG, "Local config is same");
        return false;
    }

    /**
     * Copies mSelfPd's service profile count onto the accessory and clears its cached flag;
     * isLocalConfigChanged compares an accessory's local service count against
     * SACapabilityManager's current count. Does nothing when either object is null.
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
        mAccessory.setLocalServiceCount(mSelfPd.getParams().getServiceProfileCount());
        mAccessory.setCached(false);
    }
}
