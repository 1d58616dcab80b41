/*
 * Contract for an acknowledger: it takes data frames and sender aborts, reacts to disconnects and
 * connection-state changes, and reports timeouts.
 */
package com.samsung.accessory.transport.acknowledge;

import com.samsung.accessory.utils.SAFrameUtils;

public interface IAcknowledger {
    void processDataFrame(SAFrameUtils.ProtocolParams params);

    /** An abort from the sending side. */
    void processControlFrame();

    void disconnect();

    boolean hasTimeout();

    void connectionStateChanged(int state);
}
