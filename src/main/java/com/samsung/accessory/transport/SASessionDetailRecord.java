/*
 * Bundles the parts one session uses to move data: its send queue, fragmenter, reassembler,
 * transmitter, acknowledger and procedure type. The package-private constructor sets all of these,
 * and the fields can be read and changed from within the package. The listener is not a
 * constructor argument and starts as null.
 */
package com.samsung.accessory.transport;

import com.samsung.accessory.transport.acknowledge.IAcknowledger;
import com.samsung.accessory.transport.assemble.SAFragmenter;
import com.samsung.accessory.transport.assemble.SAReassembler;
import com.samsung.accessory.transport.transmit.ITransmitter;

public class SASessionDetailRecord {
    SASessionQueue mSessionSendQueue = null;

    SAFragmenter mFragmenter = null;

    SAReassembler mReassembler = null;

    ITransmitter mTransmitter = null;

    IAcknowledger mAcknowledger = null;

    int mProcedureType = 0;

    /** Receives the session's messages and queue events. */
    ITransportListener mListener = null;

    SASessionDetailRecord(SASessionQueue senderQueue, SAFragmenter fragmenter, SAReassembler reassembler,
            ITransmitter transmitter, IAcknowledger acknowledger, int procedureType) {
        mSessionSendQueue = senderQueue;

        mFragmenter = fragmenter;
        mReassembler = reassembler;

        mTransmitter = transmitter;
        mAcknowledger = acknowledger;
        mProcedureType = procedureType;
    }
}
