package com.samsung.accessory.transport.acknowledge;

import com.samsung.accessory.utils.SAFrameUtils;

import java.util.List;

/**
 * Receives acknowledgement control entries addressed to one transport session of an accessory.
 */
public interface ITlAckCallBack {
    public void sendAck(long accessoryId, long tlSessionID, byte fragmentation,
                        List<SAFrameUtils.ControlInfo> controls);

    /** Sends a lite ACK or ABORT built in the params (frame type 2; message type 1 ACK, 2 ABORT). */
    public void sendLiteAck(long accessoryId, long tlSessionID, SAFrameUtils.ProtocolParams params);
}
