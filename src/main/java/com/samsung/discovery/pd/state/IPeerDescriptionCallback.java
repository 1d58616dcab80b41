package com.samsung.discovery.pd.state;

import com.samsung.accessory.api.SAFrameworkAccessory;
import com.samsung.accessory.session.SAMessageItem;
import com.samsung.discovery.pd.SAPeerDescriptionParams;

/**
 * What the peer description state handlers ask of the link and of discovery.
 */
public interface IPeerDescriptionCallback {
    /** Connects the link to the accessory (client role). */
    void connectDevice(SAFrameworkAccessory accessory);

    /** Opens the link of a connected or accepted accessory for the PD messages. */
    void openConnection(SAFrameworkAccessory accessory);

    void closeConnection(long accessoryId);

    void forceCloseConnection(SAFrameworkAccessory accessory);

    /** Sends a PD message; the handler's messageDispatched follows once it is written. */
    void dispatchMessage(SAMessageItem item);

    void onPDRequested(SAFrameworkAccessory accessory);

    /** role: 1 the peer is the server, 2 the peer is the client. */
    void peerDescriptionSuccess(SAFrameworkAccessory accessory, SAPeerDescriptionParams params, int role);

    void updateError(SAFrameworkAccessory accessory, int errorCode);

    void cleanup(long accessoryId);
}
