/*
 * Runs the receive side of a lightweight acknowledgement protocol as a state machine whose states
 * are enum constants. Each state overrides handlers for incoming data, abort frames and timer
 * expiry. SALiteAcknowledger holds the data and performs the actions; a state only picks which
 * actions to call and which state comes next, via enter, which stores the new state in the
 * acknowledger and then runs its onEntry. Reliable fragmented traffic moves from IDLE through
 * WAITING_TO_SEND_ACK and FILL_HOLE, sending acks or aborts until a message is reassembled and
 * IDLE is re-entered. Unreliable fragments pass through REASSEMBLE without acks, and ENDED
 * detaches the machine.
 */
package com.samsung.accessory.transport.acknowledge;

import com.samsung.accessory.utils.SAFrameUtils.ProtocolParams;
import com.samsung.accessory.utils.logging.SALog;

public enum SALiteAckFsm {
    IDLE {

        @Override
        void onEntry(SALiteAcknowledger sm) {
            SALog.v(TAG, "entered IDLE state ");
        }

        @Override
        void onDataReceived(SALiteAcknowledger sm, ProtocolParams params) {
            SALog.d(TAG, "IDLE:onDataReceived() seq#:" + params._seqNum);
            byte frgmt = params._fragmentation;
            // Reliable packets in the expected window are acked or buffered; a packet from another
            // window gets the previous ack again and saved state is cleared, staying in IDLE.
            if (params._message.isReliable()) {
                if (sm.isExpectedWindowId(params._message.getWindowId())) {
                    sm.doCleanup();
                    // An unfragmented reliable packet is delivered and acked at once: its seq num
                    // is recorded and its ack bit set before doSendAck, and the window is toggled
                    // only after the ack has gone out.
                    if (frgmt == 0) {
                        SALog.v(TAG, "REL ON : reassemble unfragmented packet in IDLE");
                        sm.doCreateNewAckParams(params);
                        sm.doSendPacket(params);
                        sm.doSaveSeqNum(params._message.getSeqNum());
                        sm.doSetAckBits(params._message.getSeqNum());
                        sm.doSendAck();
                        sm.doToggleWindow();
                    } else {
                        sm.doStopAckTimer();
                        SALog.v(TAG, "IDLE : fragmented packet recvd with expected window id with seq num: " + params._message.getSeqNum());
                        sm.doCreateNewAckParams(params);
                        // Example: seq 0 with fragment index 1 is buffered, the ack timer started
                        // and WAITING_TO_SEND_ACK entered; seq 1 with index 2 then restarts the
                        // timer there, and seq 2 with index 3 reassembles, acks and returns to
                        // IDLE.
                        if (params._message.getSeqNum() == 0) {
                            sm.doSaveRcvdPacket(params);
                            // Index 3 at seq 0 completes the message immediately, so no timer is
                            // started and IDLE stays current.
                            if (params._message.getFragmentIndex() == 3) {
                                sm.doReassemble(params);
                                sm.doSendAck();
                            } else {
                                SALog.v(TAG, "IDLE: first or middle fragment recvd");
                                sm.doStartAckTimer();
                                WAITING_TO_SEND_ACK.enter(sm);
                            }
                        } else {
                            // A first fragment with a non-zero seq num means earlier fragments
                            // were missed; it is kept and FILL_HOLE, whose onEntry starts the NAK
                            // timer, waits for the gap.
                            SALog.v(TAG, "Missed first packet");
                            sm.doSaveRcvdPacket(params);
                            FILL_HOLE.enter(sm);
                        }
                    }
                } else {
                    SALog.v(TAG, "packet recvd in wrong window id");
                    sm.doSendPrevAck();
                    sm.doCleanup();
                }
            } else {
                // Unreliable packets are forwarded with doSendPacket and never acked; only a
                // fragment at seq 0 may start a message, and any other fragment here is dropped
                // with a warning.
                if (frgmt == 0) {
                    SALog.v(TAG, "REL OFF: reassemble unfragmented packet in IDLE");
                    sm.doSendPacket(params);
                } else if (params._message.getSeqNum() == 0) {
                    sm.doSaveSeqNum(params._message.getSeqNum());
                    sm.doSendPacket(params);
                    // Index 3 at seq 0 is already a complete message, so the machine stays in
                    // IDLE.
                    if (params._message.getFragmentIndex() != 3) {
                        REASSEMBLE.enter(sm);
                    }
                } else {
                    SALog.w(TAG, "Incorrect seq num received - IDLE:onDataReceived() seq#:" + params._seqNum);
                }
            }
        }

        @Override
        void onAbortReceived(SALiteAcknowledger sm) {
            SALog.v(TAG, "IDLE: onAbortReceived");
            sm.doAbortCleanup();
        }


    },

    REASSEMBLE {

        @Override
        void onDataReceived(SALiteAcknowledger sm, ProtocolParams params) {

            SALog.d(TAG, "REASSEMBLE:onDataReceived() seq#:" + params._seqNum);
            byte frgmt = params._fragmentation;
            // Unreliable path only: frgmt 0 ends the current message and returns to IDLE, while
            // frgmt 1 drops the partial message but stays here to collect the new one.
            if (frgmt == 0) {
                SALog.v(TAG, "received next unfragmented packet in REASSEMBLE, dropping existing msg, GOTO IDLE");
                sm.doSaveSeqNum(params._seqNum);
                sm.doSendPacket(params);
                IDLE.enter(sm);
            } else if (frgmt == 1) {
                SALog.v(TAG, "first fragment of next message received in REASSEMBLE, dropping existing msg");
                sm.doCleanup();
                sm.doSaveSeqNum(params._seqNum);
                sm.doSendPacket(params);
            } else {
                // A fragment with non-zero packet status is discarded without changing state or
                // the recorded seq num.
                if (sm.getPacketStatus(params._seqNum) != 0) {
                    SALog.v(TAG, "seq no not in order, dropping fragment with seq no: " + params._seqNum);
                    return;
                }
                sm.doSaveSeqNum(params._seqNum);
                sm.doSendPacket(params);
                // frgmt 3 or a full window ends reassembly; otherwise the machine stays here for
                // the next fragment.
                if (frgmt == 3 || sm.hasMaxWindowSizeReached(params)) {
                    IDLE.enter(sm);
                }
            }
        }
    },

    WAITING_TO_SEND_ACK {

        @Override
        void onEntry(SALiteAcknowledger sm) {
            SALog.v(TAG, "entered WAITING_TO_SEND_ACK state ");
        }

        @Override
        void onDataReceived(SALiteAcknowledger sm, ProtocolParams params) {
            // A packet from another window abandons the pending message; the ack timer is stopped
            // before IDLE is entered because IDLE has no onTimerExpired handler.
            if (!sm.isExpectedWindowId(params._message.getWindowId())) {
                SALog.v(TAG, "REL ON : unfragmented packet with unexpected window id recvd in IDLE");
                sm.doCleanup();
                SALog.v(TAG, "REL ON : sending previous ack");
                sm.doSendPrevAck();
                sm.doStopAckTimer();
                IDLE.enter(sm);
            } else if (params._fragmentation != 0) {
                SALog.v(TAG, "WAITING_TO_SEND_ACK: fragment with seq id: " + params._message.getSeqNum() + " recvd");
                // Status 0 is handled as the next expected fragment, 1 leads to FILL_HOLE, and any
                // other value is treated as a duplicate.
                if (sm.getPacketStatus(params._message.getSeqNum()) == 0) {
                    SALog.v(TAG, "expected ack packet recvd");
                    sm.doSaveRcvdPacket(params);
                    if (params._message.getFragmentIndex() == 2) {
                        SALog.v(TAG, "WAITING_TO_SEND_ACK: expected middle fragment recvd");
                        sm.doStopAckTimer();
                        // A middle fragment that fills the window is reassembled and acked at
                        // once; otherwise the ack timer is restarted so the ack waits for more
                        // fragments.
                        if (sm.isWindowFull()) {
                            sm.doReassemble(params);
                            sm.doSendAck();
                            SALog.v(TAG, "WAITING_TO_SEND_ACK:  window full, ack sent, entering IDLE");
                            IDLE.enter(sm);
                            return;
                        } else {
                            sm.doStopAckTimer(); /*TODO duplicate stop call ?*/
                            sm.doStartAckTimer();
                        }
                    } else if (params._message.getFragmentIndex() == 3) {
                        sm.doStopAckTimer();
                        SALog.v(TAG, "Last fragment recvd");
                        sm.doReassemble(params);
                        sm.doSendAck();
                        IDLE.enter(sm);
                        SALog.v(TAG, "WAITING_TO_SEND_ACK:  end fragment recvd, ack sent");
                    } else {
                        // An index other than 2 or 3 resets the message and returns to IDLE; the
                        // fragment itself is not processed again there.
                        SALog.v(TAG, "First fragment rcvd, cleaning up and returning to IDLE state");
                        sm.doCleanup();
                        sm.doStopAckTimer();
                        IDLE.enter(sm);
                    }
                } else if (sm.getPacketStatus(params._message.getSeqNum()) == 1) {
                    sm.doSaveRcvdPacket(params);
                    sm.doStopAckTimer();
                    // With a gap behind it, a last fragment triggers an immediate ack counted as a
                    // NAK against the retry limit; once the limit is exceeded an abort is sent and
                    // the state is left unchanged.
                    if (params._message.getFragmentIndex() == 3) {
                        SALog.v(TAG, "WAITING_TO_SEND_ACK: sending Nak");
                        sm.doUpdateNakCounts();
                        if (!sm.doCheckAckRetryAttemptsExceeded()) {
                            sm.doSendAck();
                            FILL_HOLE.enter(sm);
                        } else {
                            sm.doSendAbort();
                        }

                    } else {
                        FILL_HOLE.enter(sm);
                    }
                } else {
                    SALog.v(TAG, "WAITING_TO_SEND_ACK: duplicate packet recvd");
                    // Duplicates get the previous ack again and a restarted ack timer, without
                    // touching saved data.
                    sm.doSendPrevAck();
                    sm.doRestartAckTimer();
                }
            }
        }

        @Override
        void onTimerExpired(SALiteAcknowledger sm) {
            // When no further fragment arrives before the ack timer expires, the current ack is
            // sent and FILL_HOLE takes over retries.
            SALog.v(TAG, "Ack Timer expired, sending NAK and entering FILL_HOLE state");
            sm.doSendAck();
            FILL_HOLE.enter(sm);
        }

        @Override
        void onAbortReceived(SALiteAcknowledger sm) {
            SALog.v(TAG, "WAITING_FOR_ACK: onAbortReceived");
            sm.doAbortCleanup();
        }
    },

    FILL_HOLE {
        @Override
        void onEntry(SALiteAcknowledger sm) {
            sm.doStartNakTimer();
            SALog.v(TAG, "Entering state FILL_HOLE ");
        }

        @Override
        void onDataReceived(SALiteAcknowledger sm, ProtocolParams params) {
            // The NAK timer is stopped on every arrival and restarted on each path except
            // completion, so it only measures silence between packets.
            sm.doStopNakTimer();
            if (sm.isExpectedWindowId(params._message.getWindowId())) {
                // Packets with status 2 are not saved; they only restart the timer below.
                if (sm.getPacketStatus(params._message.getSeqNum()) != 2) {
                    SALog.v(TAG, "FILL_HOLE: packet recvd in expected window id");
                    sm.doSaveRcvdPacket(params);
                    sm.doSaveSeqNum(params._message.getSeqNum());
                    int firstHole = sm.getFirstHole();
                    // Completion occurs when the window is full, getFirstHole returns -1, or an
                    // index 3 fragment arrives below the first hole; e.g. first hole 5 and last
                    // fragment at seq 3 reassembles, acks and returns to IDLE.
                    if (sm.isWindowFull() || firstHole == -1 || ((firstHole > params._message.getSeqNum()) && (params._message.getFragmentIndex() == 3))) {
                        sm.doReassemble(params);
                        sm.doSendAck();
                        SALog.v(TAG, "FILL_HOLE : all packets in the window recvd, entering IDLE");
                        IDLE.enter(sm);
                        return;
                    } else if (params._message.getFragmentIndex() == 3 || params._message.getSeqNum() == 15) {
                        SALog.v(TAG, "FILL_HOLE : sending NAK");
                        sm.doUpdateNakCounts();
                        sm.doSendAck();
                    }
                }
                sm.doStartNakTimer();
            } else {
                // Packets from another window get the previous ack and a restarted timer, nothing
                // more.
                sm.doSendPrevAck();
                sm.doStartNakTimer();
            }
        }

        @Override
        void onTimerExpired(SALiteAcknowledger sm) {
            SALog.v(TAG, "NAk Timer expired, sending NAK");
            // Each expiry counts one NAK; while retries remain the timer is rearmed and the ack
            // resent, otherwise an abort is sent and the state stays FILL_HOLE.
            sm.doUpdateNakCounts();
            if (!sm.doCheckAckRetryAttemptsExceeded()) {
                sm.doStartNakTimer();
                sm.doSendAck();
            } else {
                sm.doSendAbort();
            }
        }

        @Override
        void onAbortReceived(SALiteAcknowledger sm) {
            SALog.v(TAG, "FILL_HOLE: onAbortReceived");
            sm.doAbortCleanup();
        }
    },

    ENDED {
        @Override
        void onEntry(SALiteAcknowledger sm) {
            SALog.v(TAG, "ENDED; ");
            // Cleanup runs before setFsm(null), which replaces the ENDED value just stored by
            // enter and leaves the acknowledger with no current state.
            sm.doCleanup();
            sm.setFsm(null);
        }
    };

    /**
     * Entry, disconnect and exit do nothing by default; no constant overrides onDisconnect or
     * exit, and enter never calls exit.
     */
    void onEntry(SALiteAcknowledger sm) {
    }

    void onDisconnect(SALiteAcknowledger sm) {

    }

    /**
     * States without their own handler fall through to illegalState, which only logs, so the event
     * is otherwise ignored, e.g. an abort in REASSEMBLE or a timer expiry in IDLE.
     */
    void onDataReceived(SALiteAcknowledger sm, ProtocolParams params) {
        illegalState("onDataReceived");
    }

    void onAbortReceived(SALiteAcknowledger sm) {
        illegalState("onAbortReceived");
    }

    void onTimerExpired(SALiteAcknowledger sm) {
        illegalState("onTimerExpired");
    }

    void exit(SALiteAcknowledger sm) {

    }

    void enter(SALiteAcknowledger sm) {
        // The new state is stored before onEntry runs, so ENDED's setFsm(null) inside onEntry is
        // the value that remains.
        sm.setFsm(this);
        onEntry(sm);
    }

    private void illegalState(String event) {
        String str = "Illegal State Exception in state: " + name() + " Method :" + event;
        SALog.e(TAG, str);
    }

    private static final String TAG = SALiteAckFsm.class.getSimpleName();
}
