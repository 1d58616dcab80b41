package com.samsung.accessory.mex;

/**
 * Message exchange statuses as the SDK receives them in onSent, and their transport origin.
 */
public class SAMexSdkErrorCodes {
    public static final int DELIVERED = 1792;
    public static final int TIMED_OUT = 1794;
    public static final int INTERNAL_ERROR = 1798;
    public static final int DISCONNECTED = -1801;

    /**
     * A transport delivery status (0 delivered, 1 peer unavailable, 2 frames missing) in SDK form;
     * any other status is an internal error.
     */
    public static int getSdkErrorCode(int transportStatus) {
        return SAMexUtils.getErrorCode(transportStatus, INTERNAL_ERROR);
    }
}
