package com.samsung.accessory.transport.acknowledge;

import com.samsung.accessory.utils.SAFrameUtils;

import java.util.List;

/**
 * Receives acknowledgement control entries addressed to one transport session of an accessory.
 */
public interface ITlAckCallBack {
    public void sendAck(long accessoryId, long tlSessionID, byte fragmentation,
                        List<SAFrameUtils.ControlInfo> controls);
}
