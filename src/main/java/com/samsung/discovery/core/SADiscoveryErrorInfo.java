/*
 * Package-private holder of a reported error code, a cleanup flag and a log text;
 * SADiscoveryErrorDetails builds one for each map entry.
 */
package com.samsung.discovery.core;

class SADiscoveryErrorInfo {
    int errorCode;
    boolean isCleanupRequired;
    String errorLog;

    SADiscoveryErrorInfo(int errorCode, boolean isCleanupRequired, String errorLog) {
        this.errorCode = errorCode;
        this.isCleanupRequired = isCleanupRequired;
        this.errorLog = errorLog;
    }
}
