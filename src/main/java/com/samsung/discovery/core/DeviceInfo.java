/*
 * Package-level holder for a device's address, package name, connectivity and retry mode, whose
 * toString prints every field except the address.
 */
package com.samsung.discovery.core;

import com.samsung.accessory.utils.pool.SAPool;

class DeviceInfo {
    String address;
    String packageName;
    int connectivity;
    int retryMode;
    @Override
    public String toString() {
        StringBuilder stringBuilder = SAPool.getStringBuilder();
        try {
            stringBuilder.append("\n Connectivity: ");
            stringBuilder.append(connectivity);
            stringBuilder.append("\n Retry: ");
            stringBuilder.append(retryMode);
            stringBuilder.append("\n Package: ");
            stringBuilder.append(packageName);
            return stringBuilder.toString();
        } finally {
            SAPool.recycleStringBuilder(stringBuilder);
        }
    }
}
