/*
 * Lets proxy code send reply bytes to the peer and read its transport type.
 */
package com.samsung.accessory.sawebproxy.service;

public interface SAWebProxyResponseNotifier {
    void notifyClient(byte data[]);
    int getTransportType();
}
