/*
 * Declares the callbacks through which the authentication handler returns per-device credential
 * results.
 */
package com.samsung.discovery.auth;

public interface ISAAuthCallback {
    public void onRetrieveSelfCredentials(long deviceId, int len, String credentials);

    public void onPeerCredentialsVerified(long deviceId, int result, int len, String keys);
}
