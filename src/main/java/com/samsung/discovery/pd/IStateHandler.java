package com.samsung.discovery.pd;

import com.samsung.accessory.api.SAFrameworkAccessory;
import com.samsung.accessory.session.SAMessageItem;
import com.samsung.accessory.utils.buffer.SABuffer;

/**
 * IStateHandler base interface class. Framework layer State handler must implement this interface
 */
public interface IStateHandler {

    /**
     * This function will be invoked when state handler is initiated
     */
    void connect(SAFrameworkAccessory accessory);

    /**
     * This function will be invoked when state handler gets disconnect request
     */
    boolean disconnect();

    /**
     * To accept this connection from this Peer.
     */
    void connectionAccepted(SAFrameworkAccessory accessory);

    /**
     * To notify the connection state changes of statehandler
     */
    void connectionStateChanged(long id, int newState, int error);

    /**
     * To get Statehandler its associated SAFrameworkAccessory object
     */
    SAFrameworkAccessory getAccessory();

    /**
     * This function will be invoked when a message of the state handler has been dispatched
     */
    void messageDispatched(SAMessageItem item);

    /**
     * This function will be invoked when SessionHandler got new packet for its state handler via corresponding Transport
     */
    int messageReceived(long id, SABuffer buffer);

    /**
     * This function will be invoked when Statehandler needs to cleanup
     */
    void cleanup();
}
