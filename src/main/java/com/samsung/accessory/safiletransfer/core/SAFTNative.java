/*
 * Receives file transfer commands over Binder as JSON strings and forwards them to the SAFTManager
 * looked up from the stored Context. Each public entry point clears the caller's Binder identity
 * before calling in and restores it in a finally block. Both sendCommand variants go through
 * processSendCommand, which decodes an FTJson envelope into an opcode and a params string, parses
 * the params with the request class for that opcode, and returns the manager's result in a Bundle.
 * The variants differ only in the ResultReceiver, which also decides which manager send method is
 * used.
 */
package com.samsung.accessory.safiletransfer.core;

import android.content.Context;
import android.os.Binder;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.ResultReceiver;

import com.samsung.accessory.safiletransfer.datamodel.CancelAllRequest;
import com.samsung.accessory.safiletransfer.datamodel.CancelFileRequest;
import com.samsung.accessory.safiletransfer.datamodel.FTJson;
import com.samsung.accessory.safiletransfer.datamodel.ReceiveFileJson;
import com.samsung.accessory.safiletransfer.datamodel.ReceiveFileJsonV2;
import com.samsung.accessory.safiletransfer.datamodel.RemoteAgent;
import com.samsung.accessory.safiletransfer.datamodel.SendFileRequest;
import com.samsung.accessory.safiletransfer.datamodel.SendFileRequestV2;
import com.samsung.accessory.utils.logging.SASPLog;

import org.json.JSONException;

// file transfer service stub
public class SAFTNative extends ISAFTManager.Stub {
    private static final String TAG = "SAFTNative";

    /**
     * Used only to look up the SAFTManager on each call, and held for the lifetime of this binder
     * object.
     */
    private Context mContext;

    public SAFTNative(Context context) {
        this.mContext = context;
    }


    @Override
    public boolean registerCallbackFacilitator (int hashcode, ResultReceiver responseReceiver)  throws RemoteException{

        // Clearing the calling identity makes the manager work run under this service's own uid
        // and pid instead of the remote caller's; the token is restored in finally so the identity
        // comes back even when registerCallback throws.
        long sessionToken = Binder.clearCallingIdentity();
        try {
            SAFTManager mSAFTManager = SAFTManager.getManager(mContext);

            // The hashcode and receiver are passed through unchanged, and the boolean is whatever
            // the manager's registerCallback returns.
            return mSAFTManager.registerCallback(hashcode, responseReceiver);
        } finally {
            Binder.restoreCallingIdentity(sessionToken);
        }
    }

    @Override
    public Bundle sendCommand(String data) throws RemoteException {
        long sessionToken = Binder.clearCallingIdentity();
        try {
            // Passing a null receiver routes both send opcodes to the manager's plain sendFile in
            // sendFile below.
            return processSendCommand(data, null);
        } finally {
            Binder.restoreCallingIdentity(sessionToken);
        }
    }

    @Override
    public Bundle sendCommandV2(String data, ResultReceiver responseReceiver) throws RemoteException {
        long sessionToken = Binder.clearCallingIdentity();
        try {
            // A null responseReceiver here behaves exactly like sendCommand; a non-null one
            // selects sendFileV2 for opcodes 1 and 4, while receive and cancel opcodes ignore it.
            return processSendCommand(data, responseReceiver);
        } finally {
            Binder.restoreCallingIdentity(sessionToken);
        }
    }

    /**
     * The returned Bundle is empty when the envelope or params fail to parse, when the opcode is
     * unknown, or for opcode 3; otherwise it holds the send result or a "receiveStatus" int.
     */
    private Bundle processSendCommand(String data, ResultReceiver responseReceiver) throws RemoteException {

        Bundle returnData = new Bundle();

        FTJson commandJson = new FTJson();
        try{
            commandJson.fromJSON(data);
        } catch (JSONException e){
            // A malformed envelope is only logged, and the caller gets the same empty Bundle as
            // for an unknown opcode.
            SASPLog.v(TAG, "Marshalling received json failed");
            return returnData;
        }

        // The params are turned back into a string because each request class's fromJSON parses a
        // String.
        String commandParams = commandJson.getParams().toString();
        int cmdId = commandJson.getOpCode();

        // Opcodes 1 and 4 send a file, 2 and 5 answer an incoming file, 3 cancels one transfer and
        // 6 cancels all for an agent; 4 and 5 are the V2 forms.
        switch (cmdId) {
            case 1: // send file

                SendFileRequest sendFileRequest = new SendFileRequest();

                try{

                    sendFileRequest.fromJSON(commandParams);

                } catch (JSONException e){
                    SASPLog.v(TAG, "json marshaling failed");
                    // A params parse failure breaks out of the switch, so the empty Bundle created
                    // above is returned; every case handles it this way.
                    break;
                }


                String srcFile = sendFileRequest.getSrcFilePath();
                String destPath = sendFileRequest.getDestFilePath();
                String peerID = sendFileRequest.getPeerID();
                String containerID = sendFileRequest.getContainerID();
                long accessoryID = sendFileRequest.getAccessoryID();
                String pkgName = sendFileRequest.getPackageName();
                String agentClassName = sendFileRequest.getAgentClassName();

                // The container id fills the local agent id slot of RemoteAgent.
                RemoteAgent remoteAgent = new RemoteAgent(peerID, containerID, accessoryID);

                // Version 1 requests carry no size, name or URI, so 0 and two nulls are passed in
                // their place.
                returnData = sendFile(srcFile, destPath, remoteAgent, 0, null, null, pkgName, agentClassName, responseReceiver);

                break;
            case 4: // send file, v2

                SendFileRequestV2 sendFileRequestV2 = new SendFileRequestV2();

                try{

                    sendFileRequestV2.fromJSON(commandParams);

                } catch (JSONException e){
                    SASPLog.v(TAG, "json marshaling failed");
                    break;
                }

                String srcFile_V2 = sendFileRequestV2.getSrcFilePath();
                String destPath_V2= sendFileRequestV2.getDestFilePath();
                String peerID_V2 = sendFileRequestV2.getPeerID();
                String containerID_V2 = sendFileRequestV2.getContainerID();
                long accessoryID_V2 = sendFileRequestV2.getAccessoryID();
                long fileSize_V2 = sendFileRequestV2.getFileSize();
                String fileName_V2 = sendFileRequestV2.getFileName();
                String fileURI_V2 = sendFileRequestV2.getFileURI();
                String pkgName_v2 = sendFileRequestV2.getPackageName();
                String agentClassName_V2 = sendFileRequestV2.getAgentClassName();

                RemoteAgent remoteAgent_v2 = new RemoteAgent(peerID_V2, containerID_V2, accessoryID_V2);

                returnData = sendFile(srcFile_V2, destPath_V2, remoteAgent_v2, fileSize_V2, fileName_V2, fileURI_V2, pkgName_v2, agentClassName_V2, responseReceiver);


                break;
            case 2: // receive file response

                ReceiveFileJson receiveFileJson = new ReceiveFileJson();

                try{

                    receiveFileJson.fromJSON(commandParams);

                } catch (JSONException e){
                    SASPLog.v(TAG, "json marshaling failed");
                    break;
                }


                    int id = receiveFileJson.getId();
                    boolean accept = receiveFileJson.isAccept();
                    String destFilePath = receiveFileJson.getPath();

                    // With no manager the status is -1; otherwise it is what receiveFile returns,
                    // e.g. id 7 refused calls receiveFile(7, path, null, false).
                    if (SAFTManager.getManager(mContext) != null) {
                        // Version 1 responses carry no file URI, so null is passed for it.
                        int status = SAFTManager.getManager(mContext).receiveFile(id, destFilePath, null, accept);
                        returnData.putInt("receiveStatus", status);
                    } else {
                        returnData.putInt("receiveStatus", -1);
                    }


                break;

            case 5: // receive file response, v2

                ReceiveFileJsonV2 receiveFileJsonV2 = new ReceiveFileJsonV2();

                try{

                    receiveFileJsonV2.fromJSON(commandParams);

                } catch (JSONException e){
                    SASPLog.v(TAG, "json marshaling failed");
                    break;
                }


                int idV2 = receiveFileJsonV2.getId();
                boolean acceptV2 = receiveFileJsonV2.isAccept();
                String destFilePathV2 = receiveFileJsonV2.getPath();
                String fileUri = receiveFileJsonV2.getFileUri();

                if (SAFTManager.getManager(mContext) != null) {
                    // Same as opcode 2 except the request's file URI is forwarded.
                    int status = SAFTManager.getManager(mContext).receiveFile(idV2, destFilePathV2, fileUri, acceptV2);
                    returnData.putInt("receiveStatus", status);
                } else {
                    returnData.putInt("receiveStatus", -1);
                }


                break;
            case 3: // cancel file

                CancelFileRequest cancelFileRequest = new CancelFileRequest();

                try{

                    cancelFileRequest.fromJSON(commandParams);

                } catch (JSONException e){
                    SASPLog.v(TAG, "json marshaling failed");
                    break;
                }

                int transactionId = cancelFileRequest.getTransactionId();

                // Nothing is put in the Bundle for this opcode, whether or not the manager is
                // found.
                if (SAFTManager.getManager(mContext) != null) {

                    SAFTManager.getManager(mContext).cancelFile(transactionId);

                }

                break;

            case 6: // cancel all

                CancelAllRequest cancelAllRequest = new CancelAllRequest();

                try{
                    cancelAllRequest.fromJSON(commandParams);

                } catch (JSONException e){
                    SASPLog.v(TAG, "json marshaling failed");
                    break;
                }

                    String agentId = cancelAllRequest.getAgentId();

                    if (SAFTManager.getManager(mContext) != null) {
                        // The cancel-all result reuses the "receiveStatus" key, with -1 when no
                        // manager is available.
                        int ret = SAFTManager.getManager(mContext).cancelAll(agentId);
                        returnData.putInt("receiveStatus", ret);
                } else {
                    returnData.putInt("receiveStatus", -1);
                    }

                break;

            default:
                // Unknown opcodes are only logged and return the empty Bundle.
                SASPLog.v(TAG, "Wrong commandId");
        }

        return returnData;

    }

    /**
     * A null responseReceiver selects the manager's sendFile and a non-null one selects
     * sendFileV2, which also gets the receiver; the manager's Bundle is returned as is.
     */
    private Bundle sendFile(String srcFile, String destPath, RemoteAgent remoteAgent, long fileSize, String fileName, String fileURI,
                            String pkgName, String agentClassName, ResultReceiver responseReceiver) throws RemoteException{

        if(responseReceiver == null) {
            return SAFTManager.getManager(mContext).sendFile(srcFile, destPath, remoteAgent, fileSize, fileName, fileURI, pkgName, agentClassName);
        } else {
            return SAFTManager.getManager(mContext).sendFileV2(srcFile, destPath, remoteAgent, fileSize, fileName, fileURI, pkgName, agentClassName, responseReceiver);
        }

    }
}
