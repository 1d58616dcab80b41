/*
 * Runs the client side of accessory authentication as a small state machine under the handler's
 * lock. initializeAuthentication loads the client store and, unless protocol version 1 is in use,
 * sends the commitment. messageReceived then answers the server's request while in
 * WAITING_REQUEST, and checks the server's confirm while in WAITING_CONFIRM, storing the session
 * key before it reports success. A failed step, a link change or a timeout in a waiting state
 * moves the handler to ERROR and reports through the listener.
 */
package com.samsung.accessory.security;

import com.samsung.accessory.api.SAFrameworkAccessory;
import com.samsung.accessory.session.SAMessageItem;
import com.samsung.accessory.utils.buffer.SABuffer;
import com.samsung.accessory.utils.logging.SALog;
import com.sec.android.WSM.Common;

/**
 * Authentication of an accessory with this side as the WSM client: commitment (0x20, protocol
 * version 2), answer to the server's request (0x11), check of the server's confirm (0x12).
 */
public class SASecurityClientStateHandler extends SASecurityStateHandler {
    private static final String TAG = SASecurityClientStateHandler.class.getSimpleName();

    private enum State {
        UNKNOWN, WAITING_REQUEST, WAITING_CONFIRM, CONFIRMED, ERROR
    }

    /**
     * Starts as UNKNOWN. It is set back to UNKNOWN on a role switch, so frames that still reach
     * this handler afterwards get -1.
     */
    private State mState = State.UNKNOWN;

    SASecurityClientStateHandler(SAFrameworkAccessory accessory, IStateListener listener, ISASecurityCallback callback) {
        super(accessory, listener, callback);
    }

    @Override
    public synchronized boolean initializeAuthentication(SAFrameworkAccessory accessory, int event) {
        // A null store means there are no client details for this accessory and event. Nothing is
        // sent, and the false result lets the manager report the error.
        mStore = SASecurityUtil.getClientDetails(accessory, event);
        if (mStore == null) {
            return false;
        }
        // Reported before anything is sent, so the listener has armed the timeout before the first
        // frame goes out.
        getSecurityListener().onAuthenticationStarted(accessory);
        // Set even for version 1, where the server speaks first and the first frame to arrive is
        // its request.
        mState = State.WAITING_REQUEST;
        // With protocol version 1 the server starts; otherwise the client commits first.
        if (Common.get_current_protocol_version() != SASecurityConstants.WSM_VERSION_1) {
            final Authp authp = createAuthPacket(SASecurityConstants.AUTHINIT, null);
            // A packet built without SUCCESS and a refused send both end in ERROR. sendMessage
            // refuses only when there is no packet or no callback.
            if (authp.mValue != SASecurityConstants.SUCCESS || sendMessage(getId(), authp.mPacket) != 0) {
                onError();
                return false;
            }
        }
        return true;
    }

    @Override
    public synchronized int messageReceived(SABuffer msg) {
        if (mState == State.WAITING_REQUEST) {
            final Authp authp = createAuthPacket(SASecurityConstants.AUTHRESP, msg);
            // The server asked this side to take the other role. The listener starts a handler of
            // that role for the same accessory, and its 0 or -1 becomes the result here.
            if (authp.mValue == SASecurityConstants.SWITCH_ROLE) {
                mState = State.UNKNOWN;
                return getSecurityListener().onSwitchRoleRequested(getAccessory(), mStore.mType, msg);
            }
            if (authp.mValue != SASecurityConstants.SUCCESS || sendMessage(getId(), authp.mPacket) != 0) {
                onError();
                return 0;
            }
            mState = State.WAITING_CONFIRM;
            return 0;
        } else if (mState == State.WAITING_CONFIRM) {
            // Success needs both a passing confirm check and a stored session key. If either
            // fails, no success is reported.
            if (createAuthPacket(SASecurityConstants.AUTHCONFCHECK, msg).mValue != SASecurityConstants.SUCCESS
                    || !updateEsapKey()) {
                onError();
                return 0;
            }
            SALog.v(TAG, "Changing Client State to AUTH_CONFIRMED");
            mState = State.CONFIRMED;
            getSecurityListener().onAuthenticationSuccess(getAccessory());
            return 0;
        }
        // -1 tells the caller that no authentication expected this frame. This covers frames that
        // arrive after CONFIRMED or ERROR.
        SALog.w(TAG, "unexpected messageReceived in " + mState + " for accessory " + getId() + ", ignoring");
        return -1;
    }

    @Override
    public void messageDispatched(SAMessageItem msg) {
        // Nothing waits for the client's frames to go out
    }

    @Override
    public synchronized void connectionStateChanged(int state, int prevState) {
        // Any link change the manager passes on ends the client's authentication. The ERROR check
        // stops a second error report.
        if (mState != State.ERROR) {
            onError();
        }
    }

    @Override
    public synchronized boolean isAuthConfirmed() {
        return mState == State.CONFIRMED;
    }

    @Override
    public synchronized void authTimedOut() {
        // Only the two waiting states time out. A handler that is unstarted, confirmed or failed
        // ignores the timer.
        if (mState == State.WAITING_REQUEST || mState == State.WAITING_CONFIRM) {
            SALog.w(TAG, "Authentication timed out for accessory Id : " + getId());
            onError();
        }
    }

    /**
     * The state is set before the listener runs, so re-entrant calls from the listener's clean-up
     * already see ERROR.
     */
    private void onError() {
        mState = State.ERROR;
        getSecurityListener().onAuthenticationError(getAccessory());
    }
}
