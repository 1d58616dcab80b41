/*
 * Contract for an authentication state handler. It starts authentication for an accessory, reacts
 * to dispatched and received messages and to connection changes, and reports confirmation or
 * timeout. It also encrypts, decrypts or removes cipher state for a provider and consumer id pair.
 */
package com.samsung.accessory.security;

import com.samsung.accessory.api.SAFrameworkAccessory;
import com.samsung.accessory.session.SAMessageItem;
import com.samsung.accessory.utils.buffer.SABuffer;

public interface IStateHandler {
    boolean initializeAuthentication(SAFrameworkAccessory accessory, int event);

    void cleanUp();

    void messageDispatched(SAMessageItem msg);

    int messageReceived(SABuffer msg);

    void connectionStateChanged(int state, int prevState);

    boolean isAuthConfirmed();

    void authTimedOut();

    int encrypt(long providerId, long consumerId, byte[] data, int dataLength, int appSrcLength);

    int decrypt(long providerId, long consumerId, byte[] data, int dataLength, int appDestLength);

    void removeAppCipher(long providerId, long consumerId);
}
