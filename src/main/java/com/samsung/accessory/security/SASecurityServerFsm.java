/*
 * Server-side authentication handshake as a state machine, where each constant overrides the hooks
 * it handles and the rest keep the base defaults. A handler holds the current state, and calling
 * enter stores the state there before running its onEntry. Flow runs UNKNOWN, sending a commitment
 * challenge, then WAITING, checking the peer's reply and sending a confirm, then CONFIRMED;
 * failures at any step, and connection changes once the store exists, go to ERROR. States advance
 * only in onMessageDispatched, after the outgoing message has gone out.
 */
package com.samsung.accessory.security;

import com.samsung.accessory.session.SAMessageItem;
import com.samsung.accessory.utils.buffer.SABuffer;
import com.samsung.accessory.utils.logging.SALog;
import com.sec.android.WSM.Common;

public enum SASecurityServerFsm {
    UNKNOWN {
        @Override
        public void onEntry(SASecurityServerStateHandler sm) {
            // Notify client about start of authentication
            sm.getSecurityListener().onAuthenticationStarted(sm.getAccessory());

            // Under WSM version 1 the challenge goes out at once with no received buffer;
            // otherwise it waits for the accessory's first message.
            if (Common.get_current_protocol_version() == SASecurityConstants.WSM_VERSION_1)
                if (!sm.sendCommitmentChallenge(SASecurityConstants.FRESH_AUTH, null)) {
                    ERROR.enter(sm);
                }
        }

        @Override
        public int onMessageReceived(SASecurityServerStateHandler sm, SABuffer rcvMsgBuf) {
            // A received message is answered with a fresh-auth challenge built from it; on failure
            // ERROR is entered, yet 0 is still returned.
            if (!sm.sendCommitmentChallenge(SASecurityConstants.FRESH_AUTH, rcvMsgBuf)) {
                ERROR.enter(sm);
            }
            return 0;
        }

        @Override
        public void onMessageDispatched(SASecurityServerStateHandler sm, SAMessageItem item) {
            SALog.v(TAG, "Changing Server State from STATUS_UNKNOWN to SERVER_SENDING");
            WAITING.enter(sm);
        }
    },

    WAITING {
        @Override
        public int onMessageReceived(SASecurityServerStateHandler sm, SABuffer rcvMsgBuf) {
            int result = SASecurityConstants.SUCCESS;
            long id = sm.getId();
            // The packet's value carries the peer's result: 2 hands off to doSwitchRole and
            // returns its result, 1 goes to ERROR, anything else continues.
            final Authp authMessage = sm.createAuthPacket(SASecurityConstants.AUTHCONF, rcvMsgBuf);
            if (authMessage.mValue == SASecurityConstants.SWITCH_ROLE){
                return sm.doSwitchRole(rcvMsgBuf);
            } else if (authMessage.mValue ==  SASecurityConstants.FAILURE) {
                ERROR.enter(sm);
                return result;
            }

            // The key is updated before the confirm is sent, so a failed update means no confirm
            // ever reaches the accessory.
            if (!sm.updateEsapKey()) {
                ERROR.enter(sm);
                return result;
            }

            if (sm.sendMessage(id, authMessage.mPacket) != 0) {
                SALog.e(TAG, "Sending Auth confirm message Failed to accessory Id : " + id);
                ERROR.enter(sm);
                return result;
            }

            SALog.v(TAG, "Changing Server State from SERVER_SENDING to AUTH_CONFIRMED");

            // Success returns 1, while every error path above returns result, which is 0.
            return 1;
        }

        @Override
        public void onMessageDispatched(SASecurityServerStateHandler sm, SAMessageItem item) {
            CONFIRMED.enter(sm);
        }
    },

    CONFIRMED {
        @Override
        public void onEntry(SASecurityServerStateHandler sm) {
            sm.doSendAuthSuccess();
        }
    },

    ERROR {
        @Override
        public void onEntry(SASecurityServerStateHandler sm) {
            sm.doSendAuthError();
        }
    },
    ;

    private static final String TAG = SASecurityServerFsm.class.getSimpleName();

    public void onEntry(SASecurityServerStateHandler sm) {
    }

    /**
     * When a message is received on the accessory connection.
     * @return -1 if the message is not expected in this state
     */
    public int onMessageReceived(SASecurityServerStateHandler sm, SABuffer rcvMsgBuf) {
        // States that do not override this, CONFIRMED and ERROR, log and return -1.
        SALog.w(TAG, "unexpected onMessageReceived for accessory " + sm.getId() + ", ignoring");
        return -1;
    }

    /**
     * When a message is sent on the accessory connection.
     */
    public void onMessageDispatched(SASecurityServerStateHandler sm, SAMessageItem item) {
        SALog.w(TAG, "unexpected onMessageDispatched for accessory " + sm.getId() + ", ignoring");
    }

    /**
     * When the accessory connection state changes.
     */
    public void onConnectionStateChanged(SASecurityServerStateHandler sm, int accessoryConnectionId, int connectionState) {
        // Without a store yet, cleanup is only flagged and no error state is entered.
        if (sm.getStore() == null) {
            SALog.d(TAG, "Security Store not initialized yet. Mark for cleanup and return.");
            sm.setCleanupPending(true);
        } else {
            ERROR.enter(sm);
        }
    }

    void enter(SASecurityServerStateHandler sm) {
        // The state is stored before onEntry runs, so an enter call made inside onEntry, as
        // UNKNOWN does with ERROR, leaves the newer state in place.
        sm.setFsm(this);
        if (sm.getFsm() != null) {
            SALog.d(TAG, "Entering state : " + sm.getFsm());
        }
        onEntry(sm);
    }
}
