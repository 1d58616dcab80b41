/*
 * Drives the sending of one lite message through SALiteRetransmitter: each constant overrides the
 * events it handles, and enter() stores the constant in rt as its current state. IDLE splits the
 * message and sends the first fragment; each dispatch callback then sends the next one. For a
 * reliable message, a full window or an empty fragment list starts the ack timer and waits. An ACK
 * for the current window ends the message, resends the window or opens the next window;
 * RETRANSMITTING resends one window frame per dispatch. Events a state does not override are
 * logged and ignored, except abort and disconnect, which end the message in every state but IDLE.
 */
package com.samsung.accessory.transport.transmit;

import com.samsung.accessory.session.SAMessageItem;
import com.samsung.accessory.transport.SATransportUtils;
import com.samsung.accessory.utils.SAFrameUtils.ProtocolParams;
import com.samsung.accessory.utils.logging.SALog;

/**
 * Send-side state machine of a lite session. A message is sent one fragment per dispatch; a
 * reliable one keeps its fragments in the 16-slot window until an ACK of that window id clears
 * them. An ACK with holes, or the ack timer, sends the window's remaining frames again (at most
 * twice each); after that the message is aborted.
 */
public enum SALiteRetransmitterFsm {
    IDLE {
        @Override
        int onSendMessage(SALiteRetransmitter rt, SAMessageItem msgItem) {
            // Returns the first fragment; the others are taken later by doGetNextFragment().
            SAMessageItem first = rt.doFragmentation(msgItem);
            // ACKs are matched against this window id in WAITING_FOR_ACK.
            rt.doSetCurrentWindowId(first.getMessage().getWindowId());
            // The state changes before the send, so the dispatch of this fragment is handled by
            // WAITING_FOR_DISPATCH.
            WAITING_FOR_DISPATCH.enter(rt);
            return sendFragment(rt, first);
        }

        // No message is in flight, so no delivery status is sent.
        @Override
        void onDisconnect(SALiteRetransmitter rt) {
        }
    },

    WAITING_FOR_DISPATCH {
        @Override
        void onMsgDispatched(SALiteRetransmitter rt, SAMessageItem msgItem) {
            // A reliable message waits for the ACK once its window is full or all is sent.
            if (rt.isReliable() && (rt.isWindowFull() || rt.isFragmentListEmpty())) {
                rt.doStartAckTimer();
                WAITING_FOR_ACK.enter(rt);
                return;
            }
            // The reliable case has already left on an empty fragment list, so null here ends an
            // unreliable message.
            SAMessageItem next = rt.doGetNextFragment();
            if (next == null) {
                // An unreliable message counts as delivered once its last fragment is dispatched,
                // with no ACK.
                rt.doSendDeliveryStatus(SATransportUtils.STATUS_SUCCESS);
                rt.doCleanup();
            } else {
                sendFragment(rt, next);
            }
        }
    },

    WAITING_FOR_ACK {
        @Override
        void onAckReceived(SALiteRetransmitter rt, ProtocolParams params) {
            // An ACK for another window leaves the ack timer running.
            if (!rt.isCurrWindowAck(params._message.getWindowId())) {
                SALog.w(TAG, "ACK for window " + params._message.getWindowId() + " ignored");
                return;
            }
            rt.doStopAckTimer();
            // A false result from doProcessAck() ends the message as peer unavailable.
            if (!rt.doProcessAck(params)) {
                rt.doSendDeliveryStatus(SATransportUtils.STATUS_PEER_UNAVAILABLE);
                rt.doCleanup();
            } else if (!rt.isWindowEmpty()) {
                // Frames left in the window were not acknowledged: a NAK.
                retransmitWindow(rt);
            } else {
                SAMessageItem next = rt.doGetNextFragment();
                if (next == null) {
                    rt.doSendDeliveryStatus(SATransportUtils.STATUS_SUCCESS);
                    rt.doCleanup();
                } else {
                    // The next fragment opens a new window, so its id becomes the one ACKs must
                    // carry.
                    rt.doSetCurrentWindowId(next.getMessage().getWindowId());
                    WAITING_FOR_DISPATCH.enter(rt);
                    sendFragment(rt, next);
                }
            }
        }

        @Override
        void onTimerExpired(SALiteRetransmitter rt) {
            // An expired timer is treated like a NAK: the unacknowledged frames go out again.
            retransmitWindow(rt);
        }
    },

    RETRANSMITTING {
        @Override
        void onMsgDispatched(SALiteRetransmitter rt, SAMessageItem msgItem) {
            // Each dispatch pulls the next frame of the window; null means all have been resent.
            SAMessageItem next = rt.doGetWindowMessage();
            if (next == null) {
                rt.isRetransmissionWindowSent();
                rt.doStartAckTimer();
                WAITING_FOR_ACK.enter(rt);
            } else if (rt.shdDoRetry(next.getMessage().getSeqNum())) {
                next.setRetransmitPacket();
                rt.doSendMessage(next);
            } else {
                abort(rt, next);
            }
        }
    };

    private static final String TAG = SALiteRetransmitterFsm.class.getSimpleName();

    /**
     * Sends the window again from its lowest sequence number.
     */
    private static void retransmitWindow(SALiteRetransmitter rt) {
        // Resetting the count makes doGetWindowMessage() start again from the window's lowest
        // frame.
        rt.doResetRetransmitWindowCount();
        SAMessageItem item = rt.doGetWindowMessage();
        // With no frame left to resend, only the wait for an ACK is restarted.
        if (item == null) {
            rt.doStartAckTimer();
            WAITING_FOR_ACK.enter(rt);
        } else if (rt.shdDoRetry(item.getMessage().getSeqNum())) {
            // RETRANSMITTING is entered before the send so that this frame's dispatch pulls the
            // next one.
            RETRANSMITTING.enter(rt);
            item.setRetransmitPacket();
            rt.doSendMessage(item);
        } else {
            abort(rt, item);
        }
    }

    private static void abort(SALiteRetransmitter rt, SAMessageItem item) {
        SALog.w(TAG, "Retries exhausted, aborting the message");
        // The timer is stopped first, so no expiry arrives after the cleanup.
        rt.doStopAckTimer();
        rt.doSendAbort(item.getMessage().getPriority());
        rt.doSendDeliveryStatus(SATransportUtils.STATUS_MISSING_FRAME);
        rt.doAbortCleanup();
    }

    /**
     * A reliable fragment joins the window before it is sent, so an ACK or retransmission can find
     * it. A non-zero send result cleans up and is returned to the caller.
     */
    private static int sendFragment(SALiteRetransmitter rt, SAMessageItem item) {
        if (rt.isReliable()) {
            rt.doAddMsgToWindow(item);
        }
        int ret = rt.doSendMessage(item);
        if (ret != 0) {
            rt.doCleanup();
        }
        return ret;
    }

    void enter(SALiteRetransmitter rt) {
        rt.setFsm(this);
    }

    /**
     * Only IDLE accepts a message; in any other state 1 is returned.
     */
    int onSendMessage(SALiteRetransmitter rt, SAMessageItem msgItem) {
        SALog.e(TAG, "onSendMessage in state " + name());
        return 1;
    }

    void onMsgDispatched(SALiteRetransmitter rt, SAMessageItem msgItem) {
        SALog.w(TAG, "onMsgDispatched ignored in state " + name());
    }

    void onAckReceived(SALiteRetransmitter rt, ProtocolParams params) {
        SALog.w(TAG, "onAckReceived ignored in state " + name());
    }

    void onTimerExpired(SALiteRetransmitter rt) {
        SALog.w(TAG, "onTimerExpired ignored in state " + name());
    }

    /**
     * The receiver gave the message up: it is reported failed and the window moves on.
     */
    void onAbortReceived(SALiteRetransmitter rt, ProtocolParams params) {
        rt.doStopAckTimer();
        rt.doSendDeliveryStatus(SATransportUtils.STATUS_MISSING_FRAME);
        rt.doAbortCleanup();
    }

    /**
     * Reports the message failed as peer unavailable and frees its state; IDLE overrides this with
     * a no-op.
     */
    void onDisconnect(SALiteRetransmitter rt) {
        rt.doStopAckTimer();
        rt.doSendDeliveryStatus(SATransportUtils.STATUS_PEER_UNAVAILABLE);
        rt.doCleanup();
    }
}
