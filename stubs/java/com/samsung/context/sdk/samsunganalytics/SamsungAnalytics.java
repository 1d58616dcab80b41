// Stand-in for the analytics SDK's client (outside code no registry serves): accepts configuration and logs, sends nothing.
package com.samsung.context.sdk.samsunganalytics;

import android.app.Application;

import java.util.Map;

public class SamsungAnalytics {
    private static SamsungAnalytics sInstance;

    private Configuration mConfiguration;

    public static synchronized SamsungAnalytics setConfiguration(Application application, Configuration configuration) {
        getInstance().mConfiguration = configuration;
        return sInstance;
    }

    public static synchronized SamsungAnalytics getInstance() {
        if (sInstance == null) {
            sInstance = new SamsungAnalytics();
        }
        return sInstance;
    }

    /**
     * @return 0 when a configuration is set and the log is taken, -1 otherwise
     */
    public int sendLog(Map<String, String> log) {
        return (mConfiguration == null || log == null) ? -1 : 0;
    }
}
