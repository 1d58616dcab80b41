package com.samsung.accessory.transport.transmit;

import com.samsung.accessory.session.SAMessageItem;
import com.samsung.accessory.utils.SAFrameUtils;

import java.util.List;

/**
 * Callback interface
 *
 */
public interface ITlTransmitterCallBack {

    /**
     * Calls the client callback to update the delivery status
     *
     * @param accessoryId
     * @param sessionId
     * @param msgItem
     * @param ret
     */
    void messageDeliveryStatus(long accessoryId, long sessionId, SAMessageItem msgItem, int ret);

    /**
     * calls accessory manager to send a message
     *
     * @param accessoryId
     * @param sessionId
     * @param msgItem
     * @return result
     */
    int sendMessage(long accessoryId, long sessionId, SAMessageItem msgItem);

    /**
     * @param accessoryId
     * @param sessionId
     * @param protocolParams
     */
    void sendAbort(long accessoryId, long sessionId, SAFrameUtils.ProtocolParams protocolParams);

    /**
     * parkAllDataQueue
     *
     * @param accessoryId
     */
    void parkAllDataQueue(long accessoryId);

    /**
     * moveAllParkedQueue - moves all parked queue to active queue
     *
     * @param accessoryId
     * @param sessionId
     * @param msgItemPrioHigh
     * @param msgItemPrioNormal
     */
    void moveAllParkedQueue(long accessoryId, long sessionId, List<SAMessageItem> msgItemPrioHigh,
                            List<SAMessageItem> msgItemPrioNormal);

    /**
     * moveParkedQueue -moves message from parked queue to active queue
     *
     * @param accessoryId
     * @param sessionId
     * @param msgItemPrioHigh
     * @param msgItemPrioNormal
     */
    void moveParkedQueue(long accessoryId, long sessionId, List<SAMessageItem> msgItemPrioHigh,
                         List<SAMessageItem> msgItemPrioNormal);

    /**
     * To update queue status to update its threads
     *
     * @param accessoryId
     * @param sessionId
     * @param isFull
     * @param isEmpty
     */
    void updateQueueStatus(long accessoryId, long sessionId, boolean isFull, boolean isEmpty);
    /**
     * handleTransmitFailure- callback to handle transmission failure.
     *
     * @param accessoryId
     * @param sessionId
     */
    void handleTransmitFailure(long accessoryId, long sessionId);
}
