/*
 * Static helpers that translate error codes through a fixed lookup table and turn priority values
 * into fixed lite session ids and exchange priorities.
 */
package com.samsung.accessory.mex;

import android.util.SparseIntArray;

public class SAMexUtils {

    private static final SparseIntArray MEX_ERROR_MAP = new SparseIntArray(8);

    // maps error codes in both directions between transport results and message exchange codes
    static {
        MEX_ERROR_MAP.put(0, 1792);
        MEX_ERROR_MAP.put(1792, 0);
        MEX_ERROR_MAP.put(1, 1793);
        MEX_ERROR_MAP.put(1793, 1);
        // Codes 2 and 3 both map to 1798, but 1798 maps back only to 3, so a round trip turns 2
        // into 3.
        MEX_ERROR_MAP.put(2, 1798);
        MEX_ERROR_MAP.put(3, 1798);
        MEX_ERROR_MAP.put(1798, 3);
    }

    /**
     * Any code absent from the table yields defaultErrorCode.
     */
    public static int getErrorCode(int mexErrorCode, int defaultErrorCode) {
        return MEX_ERROR_MAP.get(mexErrorCode, defaultErrorCode);
    }

    public static long getLiteSessionId(int priority) {
        return (priority == 1)
                ? 1025L
                : 1026L;
    }

    public static int getMexPriority(int sdkPriority) {
        return (sdkPriority == 3) ? 1
                : 2;
    }
}
