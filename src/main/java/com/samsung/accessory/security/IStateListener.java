/*
 * Callbacks for authentication start, success and error on an accessory, plus role-switch requests
 * that return an int.
 */
package com.samsung.accessory.security;

import com.samsung.accessory.api.SAFrameworkAccessory;
import com.samsung.accessory.utils.buffer.SABuffer;

public interface IStateListener {
    void onAuthenticationStarted(SAFrameworkAccessory accessory);

    void onAuthenticationSuccess(SAFrameworkAccessory accessory);

    void onAuthenticationError(SAFrameworkAccessory accessory);

    int onSwitchRoleRequested(SAFrameworkAccessory accessory, int event, SABuffer data);
}
