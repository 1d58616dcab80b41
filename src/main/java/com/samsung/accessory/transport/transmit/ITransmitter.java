/*
 * Declares what a transmitter offers: sending a message item to an accessory, processing control
 * frames, reporting whether its queue is empty, disconnecting, and reacting to message dispatch
 * and connection-state changes.
 */
package com.samsung.accessory.transport.transmit;

import com.samsung.accessory.session.SAMessageItem;
import com.samsung.accessory.utils.SAFrameUtils;

public interface ITransmitter {
    int send(long accessoryId, SAMessageItem message);

    void processControlFrame(SAFrameUtils.ProtocolParams protocolParams);

    boolean isQueueEmpty();

    void disconnect();

    void messageDispatched(long accessoryId, SAMessageItem message);

    void connectionStateChanged(int state);
}
