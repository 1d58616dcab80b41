package com.samsung.accessory.security;

import com.samsung.accessory.api.SAFrameworkAccessory;
import com.samsung.accessory.session.SAMessageItem;

/**
 * Given by the owner of an accessory link to SASecurityManager.initializeAuthentication. The
 * owner writes the auth frames on the link, reports each written one through
 * SASecurityManager.messageDispatched and hands received ones to messageReceived.
 */
public interface ISASecurityCallback {
    void dispatchMessage(SAMessageItem item);

    void onAuthenticationSuccess(SAFrameworkAccessory accessory);

    void onAuthenticationError(SAFrameworkAccessory accessory);
}
