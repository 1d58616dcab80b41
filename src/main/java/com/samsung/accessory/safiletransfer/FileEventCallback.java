/*
 * Declares listener methods for file events: incoming requests with the agent's package and class,
 * completion, errors, progress, and a prompt to process a queue.
 */
package com.samsung.accessory.safiletransfer;

import com.samsung.accessory.safiletransfer.datamodel.CtrlResponse;
import com.samsung.accessory.safiletransfer.datamodel.SetupRequest;

public interface FileEventCallback {
    void requestProcessQueue();
    void onFileRequest(SetupRequest request, String packageName, String agentClassName);
    void onTransferComplete(SetupRequest request);
    void onError(int transactionId, CtrlResponse ctrlResponse);
    /**
     * transferredBytes is a long, so counts beyond the int range fit.
     */
    void onProgressChanged(int id, long transferredBytes);
}
