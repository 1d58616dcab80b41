package com.samsung.accessory.security;

import com.samsung.accessory.api.SAFrameworkAccessory;
import com.samsung.accessory.session.SAMessageItem;

/**
 * Given by the owner of an accessory link to SASecurityManager.initializeAuthentication, with
 * SASecurityManager as the link's listener meanwhile. The owner writes the auth frames on the
 * link (no SAP header); the outcome comes back here.
 */
public interface ISASecurityCallback {
    void dispatchMessage(SAMessageItem item);

    void onAuthenticationSuccess(SAFrameworkAccessory accessory);

    void onAuthenticationError(SAFrameworkAccessory accessory);
}
