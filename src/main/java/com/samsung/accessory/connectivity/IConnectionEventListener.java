/*
 * Callback contract through which a connection hands received data, the result of each sent
 * message and its state changes to the layer above.
 */
package com.samsung.accessory.connectivity;

import com.samsung.accessory.session.SAMessageItem;
import com.samsung.accessory.utils.buffer.SABuffer;

public interface IConnectionEventListener {

    public int onMessageReceived(long cId, SABuffer inputBuffer);

    public void onMessageDispatched(long cId, long msgId, SAMessageItem sendMessage, int result);

    public void onConnectionStateChanged(long cId, int state, int reason);
}
