package com.samsung.accessory.transport;

import com.samsung.accessory.session.SAMessageItem;
import com.samsung.accessory.utils.buffer.SABuffer;

/**
 * Transport Layer event listener
 */
public interface SAClCallback {
    /**
     * Callback method for passing the peer message that was sent by the Accessory to the Transport Layer, which will pass to
     * Control Manager
     * 
     * @param connectionId
     * @param dataBuffer
     */
    void onMessageReceived(long connectionId, SABuffer dataBuffer);

    /**
     * Callback method for passing the events that were generated during connection to the Transport Layer, which will pass to
     * Control Manager
     * 
     * @param connectionId
     * @param connEvent
     * @param error
     */
    void onConnectionStateChanged(long connectionId, byte connEvent, int error);

    /**
     * Callback method for the outcome of a frame written to the connection
     *
     * @param connectionId
     * @param sessionId
     * @param item
     * @param status
     */
    void sendMessageConfirm(long connectionId, long sessionId, SAMessageItem item, int status);
}
