package com.samsung.accessory.safiletransfer;

import com.samsung.accessory.safiletransfer.datamodel.CancelRequest;

public interface FileTransferConsumerAction {
    /**
     * transactionId and agentId identify the request being answered, and response carries the
     * boolean decision.
     */
    void confirmRequest(int transactionId, String agentId, String outPutStorage, boolean response);
    void requestCancel(CancelRequest cancelRequest);
    void registerFileEventCallback(FileEventCallback fileEventCallback);
    void registerServiceCallback(FTServiceCallback ftServiceCallback);
}
