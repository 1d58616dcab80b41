package com.samsung.accessory.platform;

import com.samsung.accessory.api.SAFrameworkServiceDescription;

import java.util.List;

/**
 * This class handles CAPEX event callbacks.
 */
public interface ICapexEventListener {
    /**
     * This method is invoked when a capability answer has been
     * received.
     *
     * @param queryId valid queryId
     * @param remoteServices List of Service Descriptions
     */
    void onCapabilityAnswerReceived(long queryId, List<SAFrameworkServiceDescription> remoteServices);

    /**
     * This method is invoked when a capability query fails.
     *
     * @param queryId valid queryId
     * @param errorCode error code
     */
    void onCapabilityQueryFailure(long queryId, int errorCode);
}
