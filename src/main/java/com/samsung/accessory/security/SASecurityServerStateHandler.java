/*
 * Runs the server side of accessory authentication. It holds the current SASecurityServerFsm state
 * and hands that state each received frame, each dispatched frame, each link change and each
 * timeout, all under this handler's lock. The FSM states call back into the package-private
 * helpers here to send the challenge, switch role, report success or error, and set mFsm.
 * mCleanupPending records a link change that came before any state was entered, and a later start
 * then refuses to run.
 */
package com.samsung.accessory.security;

import com.samsung.accessory.api.SAFrameworkAccessory;
import com.samsung.accessory.session.SAMessageItem;
import com.samsung.accessory.utils.buffer.SABuffer;
import com.samsung.accessory.utils.logging.SALog;

/**
 * Authentication of an accessory with this side as the WSM server. Each event goes to the current
 * SASecurityServerFsm state while this handler is locked.
 */
public class SASecurityServerStateHandler extends SASecurityStateHandler {
    private static final String TAG = SASecurityServerStateHandler.class.getSimpleName();

    /**
     * Null until the first state is entered. While it is null, frames get -1 and a link change is
     * only remembered.
     */
    private SASecurityServerFsm mFsm;
    private boolean mCleanupPending;

    SASecurityServerStateHandler(SAFrameworkAccessory accessory, IStateListener listener, ISASecurityCallback callback) {
        super(accessory, listener, callback);
    }

    @Override
    public synchronized boolean initializeAuthentication(SAFrameworkAccessory accessory, int event) {
        // The link went away before authentication could start
        if (mCleanupPending) {
            SALog.w(TAG, "Cleanup pending, not starting authentication for accessory Id : " + getId());
            return false;
        }
        mStore = SASecurityUtil.getServerDetails(accessory, event);
        if (mStore == null) {
            return false;
        }
        // The start counts as failed when the state reached after entering UNKNOWN is ERROR.
        SASecurityServerFsm.UNKNOWN.enter(this);
        return mFsm != SASecurityServerFsm.ERROR;
    }

    @Override
    public synchronized int messageReceived(SABuffer msg) {
        // Returns -1 before any state exists, the same value the manager returns when no handler
        // expects the frame.
        return (mFsm != null) ? mFsm.onMessageReceived(this, msg) : -1;
    }

    @Override
    public synchronized void messageDispatched(SAMessageItem msg) {
        if (mFsm != null) {
            mFsm.onMessageDispatched(this, msg);
        }
    }

    @Override
    public synchronized void connectionStateChanged(int state, int prevState) {
        if (mFsm == null) {
            // With no state yet, the link change is remembered so that initializeAuthentication
            // returns false.
            mCleanupPending = true;
        } else if (mFsm != SASecurityServerFsm.ERROR) {
            mFsm.onConnectionStateChanged(this, (int) getId(), state);
        }
    }

    @Override
    public synchronized boolean isAuthConfirmed() {
        return mFsm == SASecurityServerFsm.CONFIRMED;
    }

    @Override
    public synchronized void authTimedOut() {
        // Ignored before the start and after CONFIRMED or ERROR. Otherwise the handler is forced
        // into ERROR.
        if (mFsm != null && mFsm != SASecurityServerFsm.CONFIRMED && mFsm != SASecurityServerFsm.ERROR) {
            SALog.w(TAG, "Authentication timed out for accessory Id : " + getId());
            SASecurityServerFsm.ERROR.enter(this);
        }
    }

    /**
     * Sends the challenge to the client (0x10), built from the client's commitment if one came.
     */
    boolean sendCommitmentChallenge(int authType, SABuffer payload) {
        // The payload may be null when no commitment came. The frame is sent only when the packet
        // was built with SUCCESS.
        final Authp authp = createAuthPacket(SASecurityConstants.AUTHREQ, payload);
        return authp.mValue == SASecurityConstants.SUCCESS && sendMessage(getId(), authp.mPacket) == 0;
    }

    int doSwitchRole(SABuffer payload) {
        // Returns the listener's 0 or -1 from starting a client-role handler for this accessory in
        // place of this one.
        return getSecurityListener().onSwitchRoleRequested(getAccessory(), mStore.mType, payload);
    }

    void doSendAuthSuccess() {
        getSecurityListener().onAuthenticationSuccess(getAccessory());
    }

    void doSendAuthError() {
        getSecurityListener().onAuthenticationError(getAccessory());
    }

    void setCleanupPending(boolean cleanupPending) {
        mCleanupPending = cleanupPending;
    }

    /**
     * Uses the same lock as the event methods, so a state change cannot interleave with an event
     * being handled.
     */
    synchronized void setFsm(SASecurityServerFsm fsm) {
        mFsm = fsm;
    }

    synchronized SASecurityServerFsm getFsm() {
        return mFsm;
    }
}
