/*
 * Declares sending-side operations: pushing a file with its setup request, looking up agent ids
 * and package names, cancelling, disconnecting a peer and registering callbacks.
 */
package com.samsung.accessory.safiletransfer;

import com.samsung.accessory.safiletransfer.datamodel.CancelRequest;
import com.samsung.accessory.safiletransfer.datamodel.RemoteAgent;
import com.samsung.accessory.safiletransfer.datamodel.SetupRequest;

public interface FileTransferProviderAction {
    void pushFile(String inputFile, SetupRequest setupRequest);
    /**
     * Both arguments are strings here, unlike the int transaction ids the event callbacks use.
     */
    String getAgentId(String transactionId, String localPath);
    String getAgentPackagename(String agentId);
    void requestCancel(CancelRequest cancelRequest);
    /**
     * Takes no transaction id, so it cannot say which transfer was cancelled.
     */
    boolean isCancelReceived();
    void registerFileEventCallback(FileEventCallback fileEventCallback);
    void registerServiceCallback(FTServiceCallback ftServiceCallback);
    void disconnectPeer(RemoteAgent providerAgent);
}
