/*
 * Protocol version, auth mode, message type, result codes, commitment length and timeout shared by
 * the accessory security classes. AUTHCONF and SWITCH_ROLE share the value 2 but are compared in
 * different places.
 */
package com.samsung.accessory.security;

public class SASecurityConstants {
    public static final int SAP_VERSION_SECURITY = 0x00000206;

    static final int WSM_VERSION_1 = 1;
    static final int WSM_VERSION_2 = 2;
    static final int FRESH_AUTH = 0;
    static final int RE_AUTH = 1;
    static final int SUCCESS = 0;
    static final int FAILURE = 1;
    static final int AUTHREQ = 0;
    static final int AUTHRESP = 1;
    static final int AUTHCONF = 2;
    static final int AUTHCONFCHECK = 3;
    static final int AUTHINIT = 4;
    /**
     * The server state machine checks this against the value field of a received auth packet,
     * where it selects a role switch instead of a confirmation.
     */
    static final int SWITCH_ROLE= 2;
    static final int CLIENT_COMMITMENT_LEN = 136;
    static final long AUTH_TIMEOUT = 30000;
}
