/*
 * Runs the server side of a PD exchange with one accessory as a state machine. Each constant
 * overrides only the hooks it handles, and the handler stores the current constant through setFsm
 * and getFsm. A transition logs the old state with exit, then calls enter on the next constant,
 * which records it on the handler and runs its onEntry. After a message is dispatched, flags on
 * the handler such as isLegacyPdSent, isOfferSent and isPdConfirmAccepted pick the next state.
 * Disconnects, connection changes and cleanup all lead to ENDED, which releases the handler and
 * clears its state.
 */
package com.samsung.discovery.pd.state;

import com.samsung.accessory.api.SAFrameworkAccessory;
import com.samsung.accessory.session.SAMessageItem;
import com.samsung.accessory.utils.buffer.SABuffer;
import com.samsung.accessory.utils.logging.SALog;
import com.samsung.android.sdk.accessorymanager.SAPolicyManager;
import com.samsung.discovery.pd.SAPdUtils;

public enum SAPdServerFsm {
    /**
     * Initial state before the SDP has initiated a new connection.
     */
    IDLE {
        @Override
        void onConnectionAccepted(SAPdServerStateHandler handler, final SAFrameworkAccessory accessory) {
            SALog.d(TAG, "IDLE : onConnectionAccepted() " + accessory.getId());
            handler.doOpenConnection(accessory);
            final SAMessageItem msgItem;
            // Versions below 771, and accessories that are not cached, get the message chosen by
            // the boolean getMessage overload from isProbeSupported, and the local config is then
            // updated.
            if (accessory.getVersion() >= 771) {
                if (accessory.isCached()) {
                    if (SAPolicyManager.isPolicySupported(accessory.getConnectivityFlags())) {
                        if (accessory.getVersion() > 774) {
                            boolean isPolicyProvisioned = handler.doPolicyCheck(accessory.getDevCategory(), false);
                            if (!isPolicyProvisioned) {
                                // Leaves before doSendMessage, so nothing is sent and the state
                                // stays IDLE.
                                return;
                            }
                        }
                        accessory.setAccessoryConnecting(true);
                    }
                    // An unchanged local config yields message 19. A changed one yields message
                    // 20, stores the new config and sets isOfferSent, which sends
                    // onMessageDispatched to WAIT_FOR_PD_ANSWER.
                    if (!handler.isLocalConfigChanged(accessory)) {
                        msgItem = handler.getMessage(19, -1);
                    } else {
                        msgItem = handler.getMessage(20, -1);
                        handler.updateLocalConfig();
                        handler.isOfferSent = true;
                    }
                } else {
                    boolean isProbeSupported = handler.isProbeSupported(accessory);
                    msgItem = handler.getMessage(isProbeSupported);
                    handler.updateLocalConfig();
                }
            } else {
                msgItem = handler.getMessage(handler.isProbeSupported(accessory));
                handler.updateLocalConfig();
            }
            handler.doSendMessage(msgItem);
        }

        @Override
        void onMessageDispatched(SAPdServerStateHandler handler) {
            exit(handler);
            if (handler.isLegacyPdSent) {
                WAIT_FOR_PD_RESP.enter(handler);
            } else {
                if (handler.isOfferSent) {
                    WAIT_FOR_PD_ANSWER.enter(handler);
                } else {
                    WAIT_FOR_PD_CONFIRM_3_3.enter(handler);
                }
            }
        }
    },
    /**
     * State where PD Caller is waiting for the PD Offer Message from the other
     * peer.
     */
    WAIT_FOR_PD_OFFER {
        @Override
        int onMessageReceived(SAPdServerStateHandler handler, long messageType,
                SABuffer messageData) {
            SALog.d(TAG, "onMessageReceived() " + messageType);
            final byte payloadType = SAPdUtils.getMessageType(messageData);
            switch (payloadType) {
                case 2:
                    handler.doParseOfferMessage(messageType, messageData);
                    break;
                case 4:
                    handler.doParseConfirmMessage(messageData);
                    break;
                default:
                    SALog.e(TAG, "Received unsupported message type : " + payloadType);
                    return -1;
            }
            return 0;
        }

        @Override
        void onSendMessage(final SAPdServerStateHandler handler, final SAMessageItem msgItem) {
            handler.doSendMessage(msgItem);
        }

        @Override
        void onMessageDispatched(SAPdServerStateHandler handler) {
            exit(handler);
            if (handler.isPdConfirmAccepted) {
                PD_SUCCESS.enter(handler);
            } else {
                if (handler.isPdCounterOfferSent) {
                    WAIT_FOR_PD_CONFIRM.enter(handler);
                } else {
                    WAIT_FOR_REMOTE_DESTROY.enter(handler);
                }
            }
        }
    },
    /**
     * State where PD Caller is waiting for the PD Confirm Message from the
     * other peer.
     */
    WAIT_FOR_PD_CONFIRM_3_3 {
        @Override
        int onMessageReceived(SAPdServerStateHandler handler, long messageType,
                SABuffer messageData) {
            SALog.d(TAG, "onMessageReceived() " + messageType);
            byte messageOpCode = SAPdUtils.getMessageType(messageData);
            switch (messageOpCode) {
                case 22: {
                    boolean parseSuccessful = handler.doParseConfirmMessage3P3(messageType,
                            messageData);
                    if (parseSuccessful) {
                        exit(handler);
                        PD_SUCCESS.enter(handler);
                    }
                }
                    break;
                default:
                    SALog.e(TAG, "Received unsupported message type : " + messageOpCode);
                    return -1;
            }
            return 0;
        }

        @Override
        void onSendMessage(SAPdServerStateHandler handler, SAMessageItem messageItem) {
            handler.doSendMessage(messageItem);
        }

        @Override
        void onMessageDispatched(SAPdServerStateHandler handler) {
            SALog.i(TAG, "onMessageDispatched waiting for pd offer");
            exit(handler);
            WAIT_FOR_PD_ANSWER.enter(handler);
        }
    },
    WAIT_FOR_PD_ANSWER {
        @Override
        int onMessageReceived(SAPdServerStateHandler handler, long messageType,
                SABuffer messageData) {
            final byte messageOpCode = SAPdUtils.getMessageType(messageData);
            if (messageOpCode == 8) {
                handler.doParsePdErrorMessage(messageData);
            } else {
                handler.doParseAnswerMessage(messageType, messageData);
                exit(handler);
                PD_SUCCESS.enter(handler);
            }
            return 0;
        }

    },
    WAIT_FOR_PD_CONFIRM {
        @Override
        int onMessageReceived(SAPdServerStateHandler handler, long messageType,
                SABuffer messageData) {
            SALog.d(TAG, "onMessageReceived() " + messageType);
            byte messageOpCode = SAPdUtils.getMessageType(messageData);
            switch (messageOpCode) {
                case 4:
                    // Only a successful parse moves to PD_SUCCESS; after a failed parse the method
                    // still returns 0.
                    boolean parseSuccessful = handler.doParseConfirmMessage(messageData);
                    if (parseSuccessful) {
                        PD_SUCCESS.enter(handler);
                    }
                    break;
                default:
                    SALog.e(TAG, "Received unsupported message type : " + messageOpCode);
                    return -1;
            }
            return 0;
        }
    },
    /**
     * State where the PD Caller is waiting for a response from the other peer
     */
    WAIT_FOR_PD_RESP {
        @Override
        int onMessageReceived(SAPdServerStateHandler handler, long messageType,
                SABuffer messageData) {
            SALog.d(TAG, "onMessageReceived() " + messageType);
            final byte messageOpCode = SAPdUtils.getMessageType(messageData);
            if (messageOpCode == 8) {
                handler.doParsePdErrorMessage(messageData);
            } else {
                handler.doParsePdRespMsg(messageData);
            }
            return 0;
        }

        @Override
        void onSendMessage(final SAPdServerStateHandler handler, SAMessageItem msgItem) {
            // A null item means there is no reply to send, so the exchange goes straight to
            // PD_SUCCESS.
            if (msgItem == null) {
                exit(handler);
                PD_SUCCESS.enter(handler);
            } else {
                handler.doSendMessage(msgItem);
            }
        }

        @Override
        void onMessageDispatched(SAPdServerStateHandler handler) {
            exit(handler);
            // Either a confirm that was accepted or a success message that was already sent counts
            // as success. Otherwise the server waits for the peer to tear down.
            if (handler.isPdConfirmAccepted || handler.isPdSuccessSent) {
                PD_SUCCESS.enter(handler);
            } else {
                WAIT_FOR_REMOTE_DESTROY.enter(handler);
            }
        }
    },
    PD_SUCCESS {
        @Override
        void onEntry(SAPdServerStateHandler handler) {
            // Sending the success message is tied to entry, so each enter into PD_SUCCESS sends it
            // once.
            handler.doSendPdSuccess();
        }
    },
    WAIT_FOR_REMOTE_DESTROY {
        @Override
        void onConnectionStateChanged(final SAPdServerStateHandler handler) {
            exit(handler);
            // Sends this code instead of the default -1610612724 used by the base
            // onConnectionStateChanged, then ends.
            handler.doSendErrorCode(-1879048181);
            ENDED.enter(handler);
        }
    },
    PD_ERROR {
        @Override
        void onEntry(SAPdServerStateHandler handler) {
            SALog.d(TAG, "PD Server : Entering state : " + handler.getFsm());
        }

        @Override
        int onMessageReceived(SAPdServerStateHandler handler, long messageType,
                SABuffer messageData) {
            SALog.d(TAG, "PD Server : onMessageReceived state : " + handler.getFsm());
            return -1;
        }

        @Override
        void onConnectionStateChanged(final SAPdServerStateHandler handler) {
            SALog.d(TAG, "PD Server : onConnectionStateChanged state : " + handler.getFsm());
            exit(handler);
            handler.doSendErrorCode(-1879048181);
            ENDED.enter(handler);
        }
    },
    ENDED {
        @Override
        void onEntry(SAPdServerStateHandler handler) {
            // Cleanup runs first, and then the handler's state is set to null, so ENDED leaves no
            // current state behind.
            handler.doCleanup();
            handler.setFsm(null);
        }
    };

    /**
     * Log tag shared by all constants; the value is the enum's simple name, SAPdServerFsm.
     */
    private static final String TAG = SAPdServerFsm.class.getSimpleName();

    void onEntry(SAPdServerStateHandler handler) {
    }

    void enter(SAPdServerStateHandler handler) {
        // The state is stored before logging and onEntry, so both see the new state. ENDED then
        // overwrites it with null inside its own onEntry.
        handler.setFsm(this);
        if(handler.getFsm() != null) {
            SALog.d(TAG, "PD Server Entering state: " + handler.getFsm() + " AccessoryId: "
                    + handler.getAccessoryId());
        }
        onEntry(handler);
    }

    /**
     * Only logs. The handler's state changes when the next enter runs, so exit must be called
     * before enter for the log to show the state being left.
     */
    void exit(final SAPdServerStateHandler handler) {
        SALog.d(TAG, "PD Server Exiting state: " + handler.getFsm() + " AccessoryId: "
                + handler.getAccessoryId());
    }

    void onSendMessage(final SAPdServerStateHandler handler, final SAMessageItem msgItem) {
    }

    void onConnectionAccepted(final SAPdServerStateHandler handler, final SAFrameworkAccessory accessory) {
    }

    /**
     * Default for states that do not expect messages: logs a warning and returns -1.
     */
    int onMessageReceived(SAPdServerStateHandler handler, long messageType, SABuffer buffer) {
        SALog.w(TAG, "PD Server : calling default implementation onMessageReceived");
        return -1;
    }

    void onMessageDispatched(final SAPdServerStateHandler handler) {
    }

    /**
     * Default for every state that does not override it: sends -1610612724 and ends.
     */
    void onConnectionStateChanged(final SAPdServerStateHandler handler) {
        exit(handler);
        handler.doSendErrorCode(-1610612724);
        ENDED.enter(handler);
    }

    /**
     * Ends the exchange from any state without sending an error code.
     */
    void onCleanup(final SAPdServerStateHandler handler) {
        exit(handler);
        ENDED.enter(handler);
    }

    boolean onDisconnect(final SAPdServerStateHandler handler) {
        // Acts only when the accessory's state is 3: it closes the connection, ends and returns
        // true. In any other case it returns false and nothing changes.
        if (handler.getAccessory().getState() == 3) {
            exit(handler);
            handler.doCloseConnection();
            ENDED.enter(handler);
            return true;
        }
        return false;
    }

    /**
     * Sends the given item, then enters PD_ERROR without calling exit. From there, received
     * messages return -1 and a connection change ends the exchange.
     */
    public void onSendErrorMessage(SAPdServerStateHandler handler, SAMessageItem messageItem) {
        handler.doSendMessage(messageItem);
        PD_ERROR.enter(handler);
    }
}
