/*
 * Rebuilds whole messages from the numbered fragments of one session and passes them, and any
 * unfragmented message, to the listener. reassemble() files each fragment by its fragmentation
 * value: 0 is delivered at once, 1 to 3 go into a shared list, and 3 closes the message. Both
 * public methods are synchronized, since reassemble() and onDisconnect() both change that list.
 * The class owns each listed fragment's payload buffer until dropFragments() recycles it, and it
 * recycles any message it cannot deliver.
 */
package com.samsung.accessory.transport.assemble;

import com.samsung.accessory.session.SAMessage;
import com.samsung.accessory.transport.ITransportListener;
import com.samsung.accessory.transport.acknowledge.IReassemblerAckCallBack;
import com.samsung.accessory.utils.logging.SALog;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins the fragments of one session back into whole messages and hands them to the session's
 * transport listener. A first fragment drops any message in progress; a middle or last fragment
 * without a first one is dropped.
 */
public class SAReassembler implements IReassemblerAckCallBack {
    private static final String TAG = SAReassembler.class.getSimpleName();

    private final long mSessionId;
    private final ITransportListener mListener;
    /**
     * Fragments of the message in progress, in arrival order; its first element always came with
     * fragmentation 1.
     */
    private final List<SAMessage> mFragments = new ArrayList<>();

    public SAReassembler(long sessionId, ITransportListener listener) {
        mSessionId = sessionId;
        mListener = listener;
    }

    @Override
    public synchronized void reassemble(long accessoryId, byte fragmentation, SAMessage message) {
        // An unfragmented message bypasses the list, so a fragmented message in progress survives
        // it.
        if (fragmentation == 0) {
            deliver(accessoryId, message);
            return;
        }
        if (fragmentation == 1) {
            dropFragments();
        } else if (mFragments.isEmpty()) {
            SALog.w(TAG, "Fragment " + fragmentation + " without a first fragment dropped, session " + mSessionId);
            message.getPayload().recycle();
            return;
        }
        mFragments.add(message);
        // Payloads of 100, 100 and 40 bytes give length 240; they are copied in at indices 0, 100
        // and 200.
        if (fragmentation == 3) {
            int length = 0;
            for (SAMessage fragment : mFragments) {
                length += fragment.getPayloadLength();
            }
            SAMessage whole = SAMessage.createToSendDataPacket(accessoryId, mSessionId, length);
            // On null the partial message is discarded and its buffers recycled, so the next first
            // fragment starts clean.
            if (whole == null) {
                SALog.e(TAG, "Reassembled length " + length + " is invalid, session " + mSessionId);
                dropFragments();
                return;
            }
            // Transaction id and message type of the whole message come from the first fragment
            // only.
            whole.setTransactionId(mFragments.get(0).getTransactionId());
            whole.setMessageType(mFragments.get(0).getMessageType());
            int index = 0;
            for (SAMessage fragment : mFragments) {
                whole.setPayloadDataRange(fragment.getPayload().getBuffer(), fragment.getOffset(), index, fragment.getPayloadLength());
                index += fragment.getPayloadLength();
            }
            // Recycling waits until every payload has been copied into whole, and the list is
            // emptied before the listener runs.
            dropFragments();
            deliver(accessoryId, whole);
        }
    }

    @Override
    public synchronized void onDisconnect() {
        dropFragments();
    }

    private void dropFragments() {
        for (SAMessage fragment : mFragments) {
            fragment.getPayload().recycle();
        }
        mFragments.clear();
    }

    /**
     * The listener takes over the message's buffer; with no listener it is recycled here instead.
     */
    private void deliver(long accessoryId, SAMessage message) {
        if (mListener != null) {
            mListener.onMessageReceived(accessoryId, mSessionId, message);
        } else {
            SALog.w(TAG, "No listener for session " + mSessionId + ", message dropped");
            message.getPayload().recycle();
        }
    }
}
