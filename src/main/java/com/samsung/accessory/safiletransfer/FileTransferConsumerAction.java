package com.samsung.accessory.safiletransfer;

import com.samsung.accessory.safiletransfer.datamodel.CancelRequest;

public interface FileTransferConsumerAction {
    /**
     * transactionId identifies the request being answered, destinationPath is the path reported
     * on completion, outPutStorage the path or URI written to, and response the decision.
     */
    void confirmRequest(int transactionId, String destinationPath, String outPutStorage, boolean response);
    void requestCancel(CancelRequest cancelRequest);
    void registerFileEventCallback(FileEventCallback fileEventCallback);
    void registerServiceCallback(FTServiceCallback ftServiceCallback);
}
