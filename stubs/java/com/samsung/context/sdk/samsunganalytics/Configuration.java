// Stand-in for the analytics SDK's configuration (outside code no registry serves): its setters only chain.
package com.samsung.context.sdk.samsunganalytics;

public class Configuration {

    public Configuration setTrackingId(String trackingId) {
        return this;
    }

    public Configuration setVersion(String version) {
        return this;
    }

    public Configuration enableAutoDeviceId() {
        return this;
    }
}
