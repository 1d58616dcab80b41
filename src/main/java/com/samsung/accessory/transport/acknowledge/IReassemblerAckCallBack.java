package com.samsung.accessory.transport.acknowledge;

import com.samsung.accessory.session.SAMessage;

/**
 * Receives the data frames an acknowledger lets through, in order, with their fragment index
 * (0 whole, 1 first, 2 middle, 3 last).
 */
public interface IReassemblerAckCallBack {
    void reassemble(long accessoryId, byte fragmentation, SAMessage message);

    void onDisconnect();
}
