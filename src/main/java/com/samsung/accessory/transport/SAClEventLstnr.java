/*
 * Adapts SAClCallback to SATransportManager: each of the three callbacks passes its arguments
 * unchanged to the same-named method on the manager given at construction, and adds no state or
 * checks of its own.
 */
package com.samsung.accessory.transport;

import com.samsung.accessory.session.SAMessageItem;
import com.samsung.accessory.utils.buffer.SABuffer;

/**
 * Transport Layer event listener
 */
public class SAClEventLstnr implements SAClCallback {

    private final SATransportManager mTlManager;

    /**
     * @param tmanager
     */
    public SAClEventLstnr(SATransportManager tmanager) {
        // The manager must be non-null, or every callback throws NullPointerException.
        this.mTlManager = tmanager;
    }

    @Override
    public void onMessageReceived(long connectionId, SABuffer dataBuffer) {
        mTlManager.onMessageReceived(connectionId, dataBuffer);
    }

    @Override
    public void onConnectionStateChanged(long connectionId, byte connEvent, int error) {
        mTlManager.onConnectionStateChanged(connectionId, connEvent, error);
    }

    @Override
    public void sendMessageConfirm(long connectionId, long sessionId, SAMessageItem item, int status) {
        mTlManager.sendMessageConfirm(connectionId, sessionId, item, status);
    }
}
