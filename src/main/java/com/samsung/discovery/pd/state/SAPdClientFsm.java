/*
 * Runs the client side of a peer-description exchange as an enum state machine whose constants
 * override the event methods they act on and inherit the rest. The current constant is stored on
 * the SAPdClientStateHandler through setFsm, and the handler carries out every action. Each move
 * is exit followed by enter on the next constant. A connection request in IDLE, or an accepted
 * connection in any state, leads to WAITING_FOR_PD, and incoming messages are parsed there or in
 * WAIT_FOR_PD_MESSAGE. onMessageDispatched picks the next state from each reply sent, while
 * connection changes, disconnects and cleanup all end in ENDED.
 */
package com.samsung.discovery.pd.state;

import com.samsung.accessory.api.SAFrameworkAccessory;
import com.samsung.accessory.session.SAMessageItem;
import com.samsung.accessory.utils.buffer.SABuffer;
import com.samsung.accessory.utils.logging.SALog;
import com.samsung.discovery.pd.SAPdUtils;
import com.samsung.discovery.pd.SAPeerDescriptionV4_1;

/**
 * Client side of the peer description exchange: the peer sends first and this side answers.
 */
public enum SAPdClientFsm {
    /**
     * Only this constant acts on onConnectionRequest; every other state logs the request and
     * ignores it.
     */
    IDLE {
        @Override
        void onConnectionRequest(SAPdClientStateHandler handler, SAFrameworkAccessory accessory) {
            handler.doConnect(accessory);
            exit(handler);
            WAITING_FOR_PD.enter(handler);
        }
    },
    /**
     * Connection requested or accepted; the first message of the peer picks the PD version.
     */
    WAITING_FOR_PD {
        @Override
        int onMessageReceived(SAPdClientStateHandler handler, long sessionId, SABuffer buffer) {
            byte type = SAPdUtils.getMessageType(buffer);
            int version = SAPdUtils.getProtocolVersion(buffer);
            // The flag is true only for type 5 with a version below 769: type 5 at version 768
            // gives true, and at 769 it gives false.
            handler.doCreatePdObject(type, type == 5 && version < 769, version);
            // The same buffer is parsed as in WAIT_FOR_PD_MESSAGE without entering that state. The
            // handler stays in WAITING_FOR_PD until that parse moves to PD_SUCCESS or a dispatched
            // reply moves it.
            return WAIT_FOR_PD_MESSAGE.onMessageReceived(handler, sessionId, buffer);
        }
    },
    WAIT_FOR_PD_MESSAGE {
        @Override
        int onMessageReceived(SAPdClientStateHandler handler, long sessionId, SABuffer buffer) {
            byte type = SAPdUtils.getMessageType(buffer);
            SALog.d(TAG, "onMessageReceived() " + type);
            // Only types 4, 9 and 21 change state here; after any other parse the move waits for
            // onMessageDispatched.
            switch (type) {
                case 8:
                    handler.doParsePdErrorMessage(buffer);
                    break;
                case 5:
                    handler.doParsePdReqMessage(sessionId, buffer);
                    break;
                case 19:
                    if (handler.mSelfPd instanceof SAPeerDescriptionV4_1) {
                        handler.doParseProbeMessage4P1(sessionId, buffer);
                    } else {
                        handler.doParseProbeMessage3P3(sessionId, buffer);
                    }
                    break;
                case 20:
                    handler.doParseOfferMessage3P3(sessionId, buffer);
                    break;
                case 1:
                    handler.doParseProbeMessage(sessionId, buffer);
                    break;
                case 2:
                    handler.doParseOfferMessage(sessionId, buffer);
                    break;
                case 3:
                    handler.doParseCounterOfferMessage(sessionId, buffer);
                    break;
                case 4:
                    // A confirm that doParseConfirmMessage rejects leaves the state unchanged.
                    if (handler.doParseConfirmMessage(buffer)) {
                        exit(handler);
                        PD_SUCCESS.enter(handler);
                    }
                    break;
                case 9:
                // Nothing parses these two types, so the buffer is recycled here before the move.
                case 21:
                    // success of a PD response / answer to our offer
                    buffer.recycle();
                    exit(handler);
                    PD_SUCCESS.enter(handler);
                    break;
                default:
                    // An unknown type keeps the current state and returns -1, as the default
                    // handler does.
                    SALog.e(TAG, "Received unsupported message type : " + type);
                    buffer.recycle();
                    return -1;
            }
            return 0;
        }
    },
    PD_SUCCESS {
        @Override
        void onEntry(SAPdClientStateHandler handler) {
            // PD_SUCCESS overrides no event, so later messages are dropped with -1 and a
            // connection change ends with the default error code.
            handler.doSendPdSuccess();
        }
    },
    WAIT_FOR_REMOTE_DESTROY {
        @Override
        void onConnectionStateChanged(SAPdClientStateHandler handler, long sessionId, int state, int error) {
            exit(handler);
            // Here, as in PD_ERROR, a connection change reports -1879048181 instead of the default
            // -1610612724, whatever the state and error values are.
            handler.doSendErrorCode(-1879048181);
            ENDED.enter(handler);
        }
    },
    PD_ERROR {
        @Override
        int onMessageReceived(SAPdClientStateHandler handler, long sessionId, SABuffer buffer) {
            // Every message after an error is dropped unparsed.
            buffer.recycle();
            return -1;
        }

        @Override
        void onConnectionStateChanged(SAPdClientStateHandler handler, long sessionId, int state, int error) {
            exit(handler);
            handler.doSendErrorCode(-1879048181);
            ENDED.enter(handler);
        }
    },
    ENDED {
        @Override
        void onEntry(SAPdClientStateHandler handler) {
            handler.doCleanup();
            // enter stored ENDED on the handler just before this onEntry runs, so clearing it here
            // leaves the handler with no state afterwards.
            handler.setFsm(null);
        }
    };

    private static final String TAG = SAPdClientFsm.class.getSimpleName();

    void onEntry(SAPdClientStateHandler handler) {
    }

    void enter(SAPdClientStateHandler handler) {
        // The state is stored before onEntry runs so that onEntry can replace it, as ENDED does
        // with null.
        handler.setFsm(this);
        SALog.d(TAG, "PD Client Entering state: " + this + " AccessoryId: " + handler.getAccessory().getId());
        onEntry(handler);
    }

    void exit(SAPdClientStateHandler handler) {
        // This logs the handler's stored state rather than this constant, so callers must exit
        // before entering the next state.
        SALog.d(TAG, "PD Client Exiting state: " + handler.getFsm());
    }

    void onConnectionRequest(SAPdClientStateHandler handler, SAFrameworkAccessory accessory) {
        SALog.w(TAG, "Connection request ignored in state " + this);
    }

    /**
     * The link is up: open it and wait for the first PD message of the peer.
     */
    void onConnectionAccepted(SAPdClientStateHandler handler, SAFrameworkAccessory accessory) {
        // No constant overrides this, so an accepted connection restarts the exchange from any
        // state.
        handler.doOpenConnection(accessory);
        handler.onPeerDescrionRequested();
        exit(handler);
        WAITING_FOR_PD.enter(handler);
    }

    int onMessageReceived(SAPdClientStateHandler handler, long sessionId, SABuffer buffer) {
        SALog.w(TAG, "PD Client : message in state " + this);
        buffer.recycle();
        return -1;
    }

    /**
     * Sending never changes state; the move waits for the dispatch.
     */
    void onSendMessage(SAPdClientStateHandler handler, SAMessageItem item) {
        handler.doSendMessage(item);
    }

    /**
     * The reply just sent decides what comes next: success, more messages, or the peer's teardown.
     */
    void onMessageDispatched(SAPdClientStateHandler handler, SAMessageItem item) {
        SABuffer sent = item.getMessage().getPayload();
        byte type = SAPdUtils.getMessageType(sent);
        // Status is read only for types 22 and 4 and is 0 otherwise. Type 4 with status 0 gives
        // PD_SUCCESS and with status 2 gives WAIT_FOR_REMOTE_DESTROY. Type 22 with status 3 falls
        // through to WAIT_FOR_PD_MESSAGE.
        byte status = (type == 22 || type == 4) ? SAPdUtils.getStatusCode(sent) : 0;
        exit(handler);
        if (type == 8 || (type == 4 && status != 0)) {
            WAIT_FOR_REMOTE_DESTROY.enter(handler);
        } else if ((type == 6 && handler.mSelfPd.getParams().getProtocolVersion() < 769)
                || (type == 22 && status == 0) || type == 21 || (type == 4 && status == 0)) {
            // Type 6 ends the exchange only when this side's own protocol version is below 769,
            // for example 768; at 769 the machine waits for more messages.
            PD_SUCCESS.enter(handler);
        } else {
            WAIT_FOR_PD_MESSAGE.enter(handler);
        }
    }

    void onConnectionStateChanged(SAPdClientStateHandler handler, long sessionId, int state, int error) {
        exit(handler);
        // Unless a state overrides it, a connection change ends the exchange with -1610612724.
        handler.doSendErrorCode(-1610612724);
        ENDED.enter(handler);
    }

    boolean onDisconnect(SAPdClientStateHandler handler) {
        exit(handler);
        // The connection is closed before ENDED runs the handler's cleanup, and the method returns
        // true in every state.
        handler.doCloseConnection();
        ENDED.enter(handler);
        return true;
    }

    void onCleanup(SAPdClientStateHandler handler) {
        exit(handler);
        // Unlike onDisconnect, this reaches ENDED without closing the connection.
        ENDED.enter(handler);
    }

    void onSendErrorMessage(SAPdClientStateHandler handler, SAMessageItem item) {
        handler.doSendMessage(item);
        // After the error message is handed to the handler, PD_ERROR drops incoming messages until
        // the connection state changes.
        PD_ERROR.enter(handler);
    }
}
