// Stand-in for the analytics SDK's log builders (outside code no registry serves): builds an event as a map of fields.
package com.samsung.context.sdk.samsunganalytics;

import java.util.HashMap;
import java.util.Map;

public class LogBuilders {
    public static class EventBuilder {
        private final Map<String, String> mLog = new HashMap<String, String>();

        public EventBuilder setEventName(String name) {
            mLog.put("en", name);
            return this;
        }

        public EventBuilder setDimension(Map<String, String> dimension) {
            if (dimension != null) {
                mLog.put("cd", String.valueOf(dimension));
            }
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(mLog);
        }
    }
}
