/*
 * Receives files from a peer over an accessory service connection. Callbacks from the app and from
 * the socket are posted as messages, or as a Runnable, to EventHandler on the receiver looper, so
 * the transfer state is read and changed on that one thread. A successful connection response
 * builds a command-channel writer and a CommandManager. A setup request is checked (user unlocked,
 * not busy, enough space) and handed to SAFTManager with the peer's package name. The app's answer
 * through confirmRequest either prepares a BinaryDataReceiver for the data channel or rejects.
 * Completion, cancel, timeout and connection-loss paths clear the request and the receiver,
 * release the wake lock and report through FileEventCallback.
 */
package com.samsung.accessory.safiletransfer;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;

import com.samsung.accessory.safiletransfer.core.SAFTManager;
import com.samsung.accessory.safiletransfer.datamodel.CancelRequest;
import com.samsung.accessory.safiletransfer.datamodel.CtrlResponse;
import com.samsung.accessory.safiletransfer.datamodel.ResultStatus;
import com.samsung.accessory.safiletransfer.datamodel.SetupRequest;
import com.samsung.accessory.utils.logging.SASPLog;
import com.samsung.android.sdk.accessory.SAManagerAgent;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Consumer-side agent that holds at most one transfer at a time, tracked by mCurrentRequest and
 * the shared mCurrentState.
 */
public class FTConsumerImpl extends SAManagerAgent implements FileTransferConsumerAction {
    private static final String TAG = "FTConsumerImpl";
    /**
     * onReceive tags each packet with its channel id; packets on this channel go to
     * CommandManager, and the command writer sends on it.
     */
    private static final int CHANNEL_ID_COMMAND = 100;
    /**
     * Packets on this channel are file chunks for BinaryDataReceiver, and each one restarts the
     * next-packet timer.
     */
    private static final int CHANNEL_ID_DATA = 101;
    /**
     * The same CurrentState object is handed to CommandManager in initializeComponents, so both
     * sides read and change one state value.
     */
    public CurrentState mCurrentState;
    /**
     * A non-null mCurrentRequest means a transfer is in progress, so further setup requests are
     * refused as busy. initialRequest is a copy taken at setup that outlives mCurrentRequest, so
     * completion and connection-loss reports can still name the transaction and destination path.
     */
    private SetupRequest mCurrentRequest, initialRequest;
    private FileEventCallback mFileEventCallback;
    private FTServiceCallback mFTServiceCallback;
    private ChannelWriter mCommandChannelWriter;
    private EventHandler mEventHandler;
    private SAFTConsumerConnection mConnectionHelper;
    /**
     * Set true by a successful connection response and false on connection loss; a false value
     * blocks sending a cancel and makes a confirmation fail with code 5.
     */
    private boolean mIsConnected = false;
    private CommandManager mCommandManager;
    private BinaryDataReceiver mBinaryDataReceiver;
    /**
     * Cache from peer id to package name. It is cleared on releaseAgent and on connection loss.
     */
    private ConcurrentHashMap<String, String> mUsedPackageNames;

    /**
     * Starts dormant. The context is set on FileTransferUtil only if none is set yet, so the first
     * agent's application context is kept.
     */
    public FTConsumerImpl(Context context) {
        super("FileTransferHelperConsumer", context, SAFTConsumerConnection.class);
        SASPLog.d(TAG, "Created file transfer helper instance");
        if (FileTransferUtil.getContext() == null) {
            FileTransferUtil.setContext(getApplicationContext());
        }
        mCurrentState = new CurrentState();
        mCurrentState.setState(FileTransferUtil.FT_DORMANT_STATE);
        mUsedPackageNames = new ConcurrentHashMap<String, String>();
        // The handler runs on QueueManager's receiver looper, and the same looper is given to
        // CommandManager in initializeComponents.
        if (mEventHandler == null && QueueManager.getReceiverLooper() != null) {
            mEventHandler = new EventHandler(QueueManager.getReceiverLooper());
        }
    }

    @Override
    protected void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result) {

    }

    /**
     * Cleans up the command manager and clears the package cache before the base class releases
     * the agent.
     */
    @Override
    public void releaseAgent() {

        if (mCommandManager != null) {
            mCommandManager.cleanup();
        }
        mUsedPackageNames.clear();
        super.releaseAgent();

    }

    /**
     * Only posts the request. The work happens in case MSG_FT_APP_REQ_CANCEL on the handler
     * thread.
     */
    @Override
    public void requestCancel(CancelRequest cn) {
        Message msg = mEventHandler.obtainMessage(FileTransferUtil.MSG_FT_APP_REQ_CANCEL, cn);
        mEventHandler.sendMessage(msg);
    }

    /**
     * The callback is used without a null check in most paths, so it should be registered before
     * any transfer starts.
     */
    @Override
    public void registerFileEventCallback(FileEventCallback receiveCallback) {
        mFileEventCallback = receiveCallback;
    }

    @Override
    public void confirmRequest(int transactionId, String referencePath, String filetPath, boolean bAccept) {
        // The keys REFF_PATH and FILE_PATH are read back in case MSG_FT_APP_REQ_CONFIRM. The
        // reference path becomes the destination path, and the file path goes to prepareToReceive.
        Bundle data = new Bundle();
        data.putString("REFF_PATH",referencePath);
        data.putString("FILE_PATH",filetPath);
        // arg1 is the reason sent to the peer: a user's rejection is 9 (user cancelled)
        Message msg = mEventHandler.obtainMessage(FileTransferUtil.MSG_FT_APP_REQ_CONFIRM, (bAccept) ? 0 : FileTransferUtil.ERROR_USER_CANCELLED,
                (bAccept) ? 1 : 0, data);
        mEventHandler.sendMessage(msg);
    }

    @Override
    public void registerServiceCallback(FTServiceCallback receiveCallback) {
        mFTServiceCallback = receiveCallback;
    }

    /**
     * Forwards the result and socket to the handler thread, where handleServiceConnectionResponse
     * treats result 0 with a non-null socket as connected.
     */
    @Override
    protected void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result) {
        Message msg = mEventHandler.obtainMessage(FileTransferUtil.MSG_FT_SERVICE_RESPONSE, result, 0, socket);
        mEventHandler.sendMessage(msg);
    }

    /**
     * Returns true when the file would leave less than 35 MB free on external storage. Example:
     * 100 MB free is 104,857,600 bytes; minus 36,700,160 leaves 68,157,440, so a 70 MB file
     * (73,400,320) is refused and a 60 MB file is not. With under 35 MB free the limit is
     * negative, so every size is refused. An unreadable storage path also counts as no space.
     */
    private boolean spaceNotAvailable(long length) {
        StatFs stat;
        try {
            stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return true;
        }
        long bytesAvailable;
        try {
            // Both factors are long, so large volumes cannot overflow the int range here.
            bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
        } catch (NoSuchMethodError e) {
            // older platforms lack the long variants
            bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
        }

        // make sure at-least 35 MB remaining
        return (length > (bytesAvailable - (35 * 1024 * 1024)));
    }



    /**
     * mCommandManager must already exist. It is created by initializeComponents once a connection
     * response succeeds.
     */
    private void handleIncomingCommand(byte[] data) {
        mCommandManager.handleIncomingCommand(data);
    }

    /**
     * A receiver exists only between an accepted confirmation and completion, cancel or
     * disconnect, so chunks arriving outside that window are dropped.
     */
    private void handleIncomingData(byte[] data) {
        if (mBinaryDataReceiver != null) {
            mBinaryDataReceiver.handleChunk(data);
        } else {
            SASPLog.d(TAG, "data receiver cleared. Ignoring data.");
        }
    }

    /**
     * Checks run in a fixed order: user unlocked, not busy, enough space. Only a request that
     * passes all three becomes mCurrentRequest. Each refusal stores a failure response on the
     * connection, which is reported if the connection is later lost, and sends a negative
     * confirmSetup to the peer.
     */
    private void handleSetupRequest(SetupRequest sr) {
        SASPLog.i(TAG, "handleSetupRequest:" + sr.getFileName());
        SAFTManager manager = SAFTManager.getManager(getApplicationContext());

        // The lock check comes before the busy check, so a locked user gets ERROR_FT_USER_LOCKED
        // even while another transfer is running.
        if (!FileTransferUtil.isUserUnlocked()) {

            SASPLog.w(TAG, "User is locked. Can't create file [ERROR_FT_USER_LOCKED]");
            mConnectionHelper.registerResponse(new CtrlResponse("filetransfer-setup-rsp",
                    ResultStatus.RESULT_FAILURE, FileTransferUtil.ERROR_FT_USER_LOCKED, sr.getFileName()));

            mCommandManager.confirmSetup(FileTransferUtil.ERROR_FT_USER_LOCKED, false);
            return;


        }
        if (mCurrentRequest != null) {
            SASPLog.w(TAG, "Consumer is busy processing other request [ERROR_PEER_AGENT_BUSY]");
            mConnectionHelper.registerResponse(new CtrlResponse("filetransfer-setup-rsp",
                    ResultStatus.RESULT_FAILURE,
                    FileTransferUtil.ERROR_PEER_AGENT_BUSY, sr.getFileName()));
            // The refusal leaves the running transfer's state as it was
            int activeState = mCurrentState.getState();
            mCommandManager.confirmSetup(FileTransferUtil.ERROR_PEER_AGENT_BUSY, false);
            mCurrentState.setState(activeState);
        } else if (spaceNotAvailable(sr.getFileSize())) {
            SASPLog.w(TAG, "Low memory [ERROR_FT_SPACE_NOT_AVAILABLE]");
            mConnectionHelper.registerResponse(new CtrlResponse("filetransfer-setup-rsp",
                    ResultStatus.RESULT_FAILURE,
                    FileTransferUtil.ERROR_FT_SPACE_NOT_AVAILABLE, sr.getFileName()));
            mCommandManager.confirmSetup(FileTransferUtil.ERROR_FT_SPACE_NOT_AVAILABLE, false);
        } else {
            SASPLog.v(TAG, "Received valid setup request notifying user");
            // From here the consumer counts as busy until completion, cancel, rejection, a failed
            // accept or connection loss clears mCurrentRequest.
            mCurrentRequest = sr;
            // A separate copy, so the destination path can be set on it at accept time and it
            // stays usable after mCurrentRequest is nulled.
            initialRequest = new SetupRequest(mCurrentRequest.getTransactionId(),
                    mCurrentRequest.getFileName(),
                    mCurrentRequest.getSourceFilePath(),
                    mCurrentRequest.getDestinationFilePath(),
                    mCurrentRequest.getFileSize(),
                    mCurrentRequest.getAccessoryId(),
                    mCurrentRequest.getContainerId(),
                    mCurrentRequest.getPeerId());

            // Resolved through the caching override below, so repeated requests from one peer skip
            // the base-class lookup.
            String pkgName = getAgentPackagename(sr.getPeerId());
            String className = getAgentImplClassName(sr.getPeerId());
            SASPLog.i(TAG, "tid:" + mCurrentRequest.getTransactionId() + "["+pkgName+"] " + className);

            // Without a package name there is no app to ask, so it is rejected with code 3.
            // handleConfirmRequest turns rejectReason 3 into result code 3.
            if (pkgName != null) {
                // mCurrentRequest stays set while the app decides. The decision comes back through
                // confirmRequest to handleConfirmRequest.
                manager.onFileRequest(sr, pkgName, className);
            } else {
                SASPLog.e(TAG, "Package name not found. Rejecting transfer");
                handleConfirmRequest(3, "", "", false);
            }
        }
    }

    /**
     * Only non-null names are cached. A failed lookup is tried again through the base class on the
     * next call.
     */
    @Override
    public String getAgentPackagename(String peerId) {
        if (mUsedPackageNames.containsKey(peerId)) {
            return mUsedPackageNames.get(peerId);
        } else {
            String pkgname = super.getAgentPackagename(peerId);
            if (pkgname != null) {
                mUsedPackageNames.put(peerId, pkgname);
            }

            return pkgname;
        }
    }


    /**
     * A cancel in state FT_TRANSFER_COMPLETE_SENT also deletes the partly received file. In any
     * other state it only releases the receiver. Reason 5 from the peer is reported to the app as
     * 9. Every other reason is passed through unchanged.
     */
    private void handlePeerCancelled(CancelRequest cr, int stateWhenCancelled) {
        // A cancel that does not match mCurrentRequest is only logged. State, receiver and wake
        // lock are then left unchanged.
        if (FileTransferUtil.validateCancelRequest(cr, mCurrentRequest)) {
            if (mBinaryDataReceiver != null) {
                if (stateWhenCancelled == FileTransferUtil.FT_TRANSFER_COMPLETE_SENT) {
                    mBinaryDataReceiver.deleteRecvFile();
                }
                mBinaryDataReceiver.cleanup();
                mBinaryDataReceiver = null;
            }
            // The command manager is cleaned up, but the reference is kept. initializeComponents
            // replaces it on the next connection.
            if(mCommandManager != null) {
                mCommandManager.cleanup();
            }
            CtrlResponse cr1 = null;
            if(mCurrentRequest != null) { //check for null to avoid NPE.
                if (cr.getReason() != 5)
                    cr1 = new CtrlResponse("filetransfer-cancel-rsp", ResultStatus.RESULT_SCCESS,
                           cr.getReason(), mCurrentRequest.getFileName()); //provider cancelled
                else
                    cr1 = new CtrlResponse("filetransfer-cancel-rsp", ResultStatus.RESULT_SCCESS,
                            9, mCurrentRequest.getFileName());
                mFileEventCallback.onError(mCurrentRequest.getTransactionId(), cr1);
            } else {
                SASPLog.d(TAG, "mCurrentRequest is already null");
            }

            SASPLog.d(TAG, "handleCancelRequest: Cancelled from provider");


            // These three steps end the transfer: the CPU lock is released, the consumer is freed
            // for a new setup request and the state returns to dormant.
            FileTransferUtil.consumerWakeLockStop();//release cpu lock
            mCurrentRequest = null;
            mCurrentState.setState(FileTransferUtil.FT_DORMANT_STATE);
        } else {
            SASPLog.w(TAG, "handleCancelRequest: Invalid cancel request for file:" +
                    cr.getFileName());
        }
    }


    /**
     * Handles the sender's reply to a cancel sent from MSG_FT_APP_REQ_CANCEL. Success and failure
     * both end the transfer, and the response is passed to the app's onError either way.
     */
    private void handleCancelResponse(CtrlResponse cr) {
        if (FileTransferUtil.validateCtrlResponse(cr, mCurrentRequest)) {
            SASPLog.v(TAG, "handleCancelResponse: Received Cancel Response from " +
                    "sender.");
            if (cr.getResult() == ResultStatus.RESULT_SCCESS) {
                SASPLog.v(TAG, "handleCancelResponse: cancelled transfer." +
                        "FileName:" + cr.getFileName());
            } else {
                SASPLog.v(TAG, "handleCancelResponse: Cancel Failed. " +
                        "FileName:" + cr.getFileName() + "Error #" + cr.getReason());
            }
            mCurrentState.setState(FileTransferUtil.FT_DORMANT_STATE);
            if (mBinaryDataReceiver != null) {
                mBinaryDataReceiver.cleanup();
                mBinaryDataReceiver = null;
            }
            if (mCurrentRequest != null) {
                mFileEventCallback.onError(mCurrentRequest.getTransactionId(), cr);
            }

            mCurrentRequest = null;
        } else {
            SASPLog.w(TAG, "Invalid cancel response for file:" + cr.getFileName());
        }
        // Runs even for an invalid response, so the wake lock is released whenever a cancel
        // response arrives.
        FileTransferUtil.consumerWakeLockStop();//release cpu lock
    }

    /**
     * Success reports initialRequest, which carries the destination path set at accept, through
     * onTransferComplete. A negative result only logs and goes dormant without a callback. Both
     * release the receiver and free the consumer.
     */
    private void handleCompletionResponse(CtrlResponse mCurrentResponse) {
        if (FileTransferUtil.validateCtrlResponse(mCurrentResponse, mCurrentRequest)) {
            if (mCurrentResponse.getResult() == ResultStatus.RESULT_SCCESS) {



                SASPLog.v(TAG, "handleCompletionResponse: Received completion success response from Provider.");
                mCurrentState.setState(FileTransferUtil.FT_DORMANT_STATE);
                if (mCurrentRequest != null) {
                    mFileEventCallback.onTransferComplete(initialRequest);
                }
            } else {

                SASPLog.v(TAG, "handleCompletionResponse:negative response for completion request." +
                        "File Name:" + mCurrentResponse.getFileName()
                        + " Reason:" + mCurrentResponse.getReason());
                mCurrentState.setState(FileTransferUtil.FT_DORMANT_STATE);

            }
            if (mBinaryDataReceiver != null) {
                mBinaryDataReceiver.cleanup();
                mBinaryDataReceiver = null;
            }

            mCurrentRequest = null;
        } else {
            SASPLog.w(TAG, "Invalid App Completion response for file:" +
                    mCurrentResponse.getFileName());
        }
    }

    /**
     * Replaces any earlier CommandManager after cleaning it up. It needs mCommandChannelWriter set
     * first, which handleServiceConnectionResponse does just before calling this.
     */
    private void initializeComponents(String protocolVersion) {
        SASPLog.v(TAG, "initializeComponents: Preparing to receive file");
        if(mCommandManager != null) {
            mCommandManager.cleanup();
        }
        mCommandManager = new CommandManager(mCommandChannelWriter,
                mEventHandler, CommandManager.FileTransferServiceRole.RECEIVER,
                mCurrentState, QueueManager.getReceiverLooper(),
                new TransportTypeChecker(mConnectionHelper), protocolVersion);

        /** Binary data receiver instance is created when the file reception request is accepted
         * by application **/
    }

    /**
     * The response is registered before close, so onServiceConnectionLost can report it as the
     * failure reason instead of the generic code 5.
     */
    private void closeConnection(CtrlResponse cn) {
        if (mConnectionHelper != null) {
            SASPLog.v(TAG, "closeConnection: Request close connection at: " +
                    System.currentTimeMillis());
            if(cn != null) {
              mConnectionHelper.registerResponse(cn);
            }
            mConnectionHelper.close();
        }
        FileTransferUtil.consumerWakeLockStop();//release cpu lock
    }
    /**
     * Progress goes both to the app and back to the sender. It is dropped once the request has
     * been cleared.
     */
    private void handleProgressData(long pr) {
        if(mCurrentRequest != null) { //check for null to avoid NPE.
            mFileEventCallback.onProgressChanged(mCurrentRequest.getTransactionId(), pr);
            mCommandManager.sendProgressToSender(pr);
        }
    }

    /**
     * The wake lock is released once the completion request is sent. The completion response from
     * the sender is handled later in case MSG_FT_COMPLETE_RSP.
     */
    private void handleReceiveComplete() {
        mCommandManager.sendCompletionRequest();
        FileTransferUtil.consumerWakeLockStop();//release cpu lock
    }

    /**
     * The receiver is released even with no request. With a request, the connection is closed with
     * reason 4, which the connection-loss handler then reports to the app.
     */
    private void handleAliveCtrlTimeout() {
        SASPLog.v(TAG,"Processing Alive Ctrl response timeout");
        if (mBinaryDataReceiver != null) {
            mBinaryDataReceiver.cleanup();
            mBinaryDataReceiver = null;
        }
        if(mCurrentRequest == null) { //check for null to avoid NPE.
            SASPLog.v(TAG,"handleAliveCtrlTimeout : handleAliveCtrlTimeout is already set null, ignore");
            return;
        }
        closeConnection(new CtrlResponse("filetransfer-appalive-rsp",  ResultStatus.RESULT_FAILURE,
                4, mCurrentRequest.getFileName()));
    }

    /**
     * Dispatches every posted message on the receiver looper. Each case reads its own meaning from
     * what, arg1, arg2, obj or the data Bundle.
     */
    class EventHandler extends Handler {

        public EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Stops the packet timer and reports code 1 to the app. The request, state and
                // receiver are left as they are.
                case FileTransferUtil.ERROR_CHANNEL_IO:
                    FileTransferUtil.stopTimer();
                    if (mCurrentRequest != null) {
                        mFileEventCallback.onError(mCurrentRequest.getTransactionId(), new CtrlResponse("filetransfer-send-error",
                                ResultStatus.RESULT_FAILURE,
                                1, mCurrentRequest.getFileName()));
                    } else {
                        SASPLog.e(TAG, "mCurrentRequest is null");  //just to avoid Null pointer exception
                    }
                    break;
                // msg.what itself serves as the reason in both the stored response and the cancel.
                // requestCancel posts MSG_FT_APP_REQ_CANCEL back to this handler, so the cancel
                // runs after the current message.
                case FileTransferUtil.ERROR_FILE_IO:
                    FileTransferUtil.stopTimer();
                    if (mCurrentRequest != null) { //check for null to avoid NPE.
                        CtrlResponse resp = new CtrlResponse("filetransfer-chunk_send", ResultStatus.RESULT_FAILURE,
                                msg.what, mCurrentRequest.getFileName());
                        mConnectionHelper.registerResponse(resp);
                        CancelRequest cnr = new CancelRequest(msg.what, mCurrentRequest.getFileName());
                        requestCancel(cnr);/* Initiate cancel request in case of chunk send failure */
                    } else {
                        SASPLog.e(TAG, "mCurrentRequest is null");  //just to avoid Null pointer exception
                    }
                    break;
                case FileTransferUtil.MSG_FT_SERVICE_RESPONSE:
                    SASocket socket = (SASocket) msg.obj;
                    handleServiceConnectionResponse(socket, msg.arg1);
                    break;
                // Mirrors confirmRequest's packing: arg2 of 1 means accept, arg1 is the reject
                // reason, obj is the Bundle of paths.
                case FileTransferUtil.MSG_FT_APP_REQ_CONFIRM:
                    boolean bAccept = (msg.arg2 == 1);
                    int rejectReason = msg.arg1;
                    Bundle data = (Bundle)msg.obj;
                    String refFpath = data.getString("REFF_PATH");
                    String fPath = data.getString("FILE_PATH");
                    handleConfirmRequest(rejectReason, refFpath,fPath, bAccept);
                    break;

                // The state is moved to FT_SETUP_RECIEVED only when idle, so a second setup during
                // a transfer does not overwrite the running state. The request is read from the
                // "setupRequest" parcelable, and a missing one is ignored.
                case FileTransferUtil.MSG_FT_SETUP_REQ:
                    // incoming setup request
                    if (mCurrentRequest == null) {
                        mCurrentState.setState(FileTransferUtil.FT_SETUP_RECIEVED);
                    }
                    final SetupRequest sreq = (SetupRequest) msg.getData().getParcelable("setupRequest");
                    if (sreq != null) {
                        handleSetupRequest(sreq);
                    }
                    break;
                // obj holds the packet bytes and arg1 the channel id, as set in
                // SAFTConsumerConnection.onReceive.
                case FileTransferUtil.MSG_FT_SASOCKET_RECEIVE:
                    // data received on a channel
                    byte[] data1 = (byte[]) msg.obj;
                    int channelId = msg.arg1;
                    SASPLog.d(TAG, "RX on CH " + channelId);
                    if (channelId == CHANNEL_ID_COMMAND) {
                        handleIncomingCommand(data1);
                    } else if (channelId == CHANNEL_ID_DATA) {
                       // Stopping before and restarting after each chunk makes the timer measure
                       // the gap to the next packet. If it expires, a cancel with reason 9 is
                       // posted and the wake lock is released.
                       FileTransferUtil.stopTimer();
                       handleIncomingData(data1);
                        FileTransferUtil.startTimer(new ITimeoutHandler() {
                            @Override
                            public void onTimerExpired() {
                                SASPLog.d(TAG, "timer expired for next packet");
                                if(mCurrentRequest != null) {
                                    CancelRequest cr = new CancelRequest(9,
                                            mCurrentRequest.getFileName());
                                    requestCancel(cr);
                                }
                                FileTransferUtil.consumerWakeLockStop();
                            }
                        });

                   }
                    break;
                // Stops the packet timer, then tears down through handleAliveCtrlTimeout.
                case FileTransferUtil.ERROR_ACTION_TIMEOUT:
                    FileTransferUtil.stopTimer();
                    handleAliveCtrlTimeout();
                    break;
                // Progress arrives in the data Bundle under "progress".
                case FileTransferUtil.MSG_FT_PROGRESS_DATA:
                    long cp = msg.getData().getLong("progress");
                    handleProgressData(cp);
                    break;
                // All data has arrived, so the packet timer stops and the completion request is
                // sent. The transfer stays busy until the sender's response.
                case FileTransferUtil.MSG_FT_TRANSFER_COMPLETE:
                    FileTransferUtil.stopTimer();
                    handleReceiveComplete();
                    break;
                // arg1 holds the sender's result status and arg2 the reason. They are wrapped with
                // the current file name so validateCtrlResponse can match them.
                case FileTransferUtil.MSG_FT_COMPLETE_RSP:
                    // completion response from sender
                    FileTransferUtil.stopTimer();
                    if(mCurrentRequest != null) { //check for null to avoid NPE.
                        CtrlResponse mCurrentResponse = new CtrlResponse("filetransfer-complete-rsp",
                                ResultStatus.fromInt(msg.arg1),msg.arg2, mCurrentRequest.getFileName());
                        handleCompletionResponse(mCurrentResponse);
                    } else {
                        SASPLog.e(TAG, "mCurrentRequest is null");  //just to avoid Null pointer exception
                    }
                    break;
                // Same packing as the completion response: arg1 is the result and arg2 the reason.
                case FileTransferUtil.MSG_FT_CANCEL_RSP:
                    // cancel response from sender
                    FileTransferUtil.stopTimer();
                    if(mCurrentRequest != null) { //check for null to avoid NPE.
                        CtrlResponse cancelResponse = new CtrlResponse("filetransfer-cancel-rsp",
                                ResultStatus.fromInt(msg.arg1),msg.arg2, mCurrentRequest.getFileName());
                        handleCancelResponse(cancelResponse);
                    }else {
                        SASPLog.e(TAG, "mCurrentRequest is null");  //just to avoid Null pointer exception
                    }
                    break;
                // Releasing the receiver first makes later data chunks be ignored. mCurrentRequest
                // is kept until the sender's cancel response clears it in handleCancelResponse.
                case FileTransferUtil.MSG_FT_APP_REQ_CANCEL:
                    CancelRequest cr = (CancelRequest) msg.obj;
                    SASPLog.d(TAG, "Inside Cancel req");
                    if (mBinaryDataReceiver != null) {
                        mBinaryDataReceiver.cleanup();
                        mBinaryDataReceiver = null;
                    }
                    // The stored response is reported if the connection drops before the sender
                    // answers. Without a connection nothing is sent.
                    if (mIsConnected) {
                        mConnectionHelper.registerResponse(new CtrlResponse("filetransfer-cancel-rsp",
                                ResultStatus.RESULT_SCCESS, cr.getReason(),
                                cr.getFileName()));

                        mCommandManager.sendCancelRequest(cr);
                    } else {
                        SASPLog.v(TAG,"connection has been lost");
                    }
                    break;
                // The state is reset to dormant even when there was no current request to cancel.
                case FileTransferUtil.MSG_FT_CANCEL_REQ:
                    // transfer cancelled by peer
                    FileTransferUtil.stopTimer();
                    if(mCurrentRequest != null) { //check for null to avoid NPE.
                        // arg1 is the peer's cancel reason. arg2 is the state when the peer
                        // cancelled; handlePeerCancelled deletes the partial file when it is
                        // FT_TRANSFER_COMPLETE_SENT.
                        CancelRequest cr1 = new CancelRequest(msg.arg1,
                                mCurrentRequest.getFileName());
                        handlePeerCancelled(cr1, msg.arg2);
                    } else {
                        SASPLog.e(TAG, "mCurrentRequest is null");  //just to avoid Null pointer exception
                    }
                    mCurrentState.setState(FileTransferUtil.FT_DORMANT_STATE);
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    /**
     * The cast relies on the socket class passed to the base constructor. Any other result only
     * logs, leaving mIsConnected false.
     */
    public void handleServiceConnectionResponse(SASocket socket, int result) {
        if (result == 0) {
            if (socket != null) {
                mIsConnected = true;
                mConnectionHelper = (SAFTConsumerConnection) socket;
                /** Register command channel */
                mCommandChannelWriter = new ChannelWriter() {
                    @Override
                    public boolean write(byte[] data) {
                        if (mConnectionHelper == null) {
                            SASPLog.v(TAG, "no active socket to send command");
                            return false;
                        } else {
                            try {
                                mConnectionHelper.send(CHANNEL_ID_COMMAND, data);
                            } catch (IOException e) {
                                SASPLog.v(TAG, "Error on command channel");
                                return false;
                            }
                        }
                        return true;
                    }
                };
                // The peer agent's profile version becomes the protocol version given to
                // CommandManager.
                initializeComponents(mConnectionHelper.getConnectedPeerAgent().getProfileVersion());
            }
        } else {
            SASPLog.v(TAG, "onServiceConnectionResponse: connection establishment failed");
        }
    }

    /**
     * Does nothing when no request is pending. When the connection is gone, it reports code 5 and
     * returns without touching the receiver or wake lock.
     */
    public void handleConfirmRequest(int rejectReason, String refPath, String fPath, boolean bAccept) {
        if (mCurrentRequest != null) {
            if (mIsConnected == false) {
                SASPLog.v(TAG, "confirmRequest: No current " +
                        " requests Found");
                CtrlResponse resp = new CtrlResponse("filetransfer-setup-rsp",
                        ResultStatus.RESULT_FAILURE,
                        5, mCurrentRequest.getFileName());
                mFileEventCallback.onError(mCurrentRequest.getTransactionId(),
                        resp);
                return;
            }

            if (bAccept) {
                SASPLog.v(TAG, "confirmRequest: user accepted");
                // The wake lock is taken before the receiver is prepared. It is released later on
                // completion, cancel or disconnect, or below when the accept fails.
                FileTransferUtil.consumerWakeLockStart();//acquire cpu lock

                // The path is set on both copies so the completion callback, which uses
                // initialRequest, reports where the file was written.
                mCurrentRequest.setDestinationFilePath(refPath);
                if(initialRequest !=null) {
                    initialRequest.setDestinationFilePath(refPath);
                }
                // The receiver is created before the peer is told of the accept, so chunks that
                // follow the positive confirmSetup have a receiver.
                mBinaryDataReceiver = new BinaryDataReceiver(
                        mEventHandler, getApplicationContext());
                boolean bRet = mBinaryDataReceiver.prepareToReceive(mCurrentRequest, fPath);
                if (bRet == true) {
                    // A failed send of the accept is reported as code 1, and bRet is forced false
                    // so the teardown below runs.
                    if (mCommandManager.confirmSetup(rejectReason, bAccept)) {
                        SASPLog.d(TAG, "confirmRequest: sent response(Accept)");
                    } else {
                        SASPLog.d(TAG, "confirmRequest: could not confirm request");
                        bRet = false;
                        CtrlResponse resp = new CtrlResponse("filetransfer-setup-rsp",
                                ResultStatus.RESULT_FAILURE,
                                1, mCurrentRequest.getFileName());
                        mFileEventCallback.onError(mCurrentRequest.getTransactionId(),
                                resp);
                    }
                } else {
                    SASPLog.d(TAG, "confirmRequest: could not confirm request- prepareToreceive fail");
                    CtrlResponse resp = new CtrlResponse("filetransfer-setup-rsp",
                            ResultStatus.RESULT_FAILURE,
                            1, mCurrentRequest.getFileName());
                    mFileEventCallback.onError(mCurrentRequest.getTransactionId(),
                            resp);
                }
                // A failed accept ends the request here, as a cancel does
                if (bRet == false) {
                    mBinaryDataReceiver.cleanup();
                    mBinaryDataReceiver = null;
                    FileTransferUtil.consumerWakeLockStop();//release cpu lock
                    mCurrentRequest = null;
                    mCurrentState.setState(FileTransferUtil.FT_DORMANT_STATE);
                }
                // Clears any stored failure reason, so a connection lost during an accepted
                // transfer falls to the generic code-5 report.
                mConnectionHelper.registerResponse(null);
            } else {
                SASPLog.d(TAG, "confirmRequest: user rejected");
                // rejectReason is passed to the peer as the result code. A rejection by
                // handleSetupRequest uses 3.
                if (mCommandManager.confirmSetup(rejectReason, bAccept)) {
                    SASPLog.d(TAG, "confirmRequest: sent response(Reject)");
                } else {
                    SASPLog.d(TAG, "confirmRequest: could not reject");
                    CtrlResponse resp = new CtrlResponse("filetransfer-setup-rsp",
                            ResultStatus.RESULT_FAILURE,
                            1, mCurrentRequest.getFileName());
                    mFileEventCallback.onError(mCurrentRequest.getTransactionId(),
                            resp);
                }
                CtrlResponse resp = null;
                // The app sees 3 when no package name was found and 9 for a user rejection or any
                // other reason.
                if (rejectReason == 3)
                    resp = new CtrlResponse("filetransfer-setup-rsp",
                            ResultStatus.RESULT_FAILURE,
                            3, mCurrentRequest.getFileName());
                else
                    resp = new CtrlResponse("filetransfer-setup-rsp",
                        ResultStatus.RESULT_FAILURE,
                            9, mCurrentRequest.getFileName());
                if (mFileEventCallback != null)
                    mFileEventCallback.onError(mCurrentRequest.getTransactionId(), resp);
                // A rejection clears the request here. An accepted request is cleared by the
                // completion, cancel or disconnect handlers, or above when the accept fails.
                mCurrentRequest = null;
            }
        }
    }

    /**
     * Passed to FileTransferUtil.startTimer; the data-channel case uses it to cancel when the next
     * packet does not arrive in time.
     */
    public interface ITimeoutHandler {
        /**
         * Invoked when timeout.
         */
        void onTimerExpired();
    }

    /**
     * Socket for the service connection. It also holds the latest failure reason registered by the
     * handlers, which decides what is reported on connection loss.
     */
    public class SAFTConsumerConnection extends SASocket {
        private CtrlResponse resp; //failure reason for error callback while service connection lost;

        public SAFTConsumerConnection() {
            super(SAFTConsumerConnection.class.getName());
        }

        /**
         * Only logs. Transfer state is changed by the timeout and connection-loss paths, not here.
         */
        @Override
        public void onError(int channelId, String errorString, int error) {
            SASPLog.e(TAG, "Channel error channelId:" + channelId + " Message:" + errorString
                    + " code:" + error);
        }

        @Override
        public void onReceive(int channelId, byte[] data) {

            // arg1 carries the channel id, which case MSG_FT_SASOCKET_RECEIVE uses to pick the
            // command or data handler.
            Message msg = mEventHandler.obtainMessage(FileTransferUtil.MSG_FT_SASOCKET_RECEIVE,
                    channelId, 0, data);
            mEventHandler.sendMessage(msg);
        }

        /**
         * Posts the teardown to the handler thread so it is ordered with other messages and does
         * not race with them.
         */
        @Override
        protected void onServiceConnectionLost(int reason) {
            // handled on the event handler thread
            mEventHandler.post(new Runnable() {
                @Override
                public void run() {
                    SASPLog.v(TAG, "Service Connection Closed at:" + System.currentTimeMillis());
                    // The state is read before the cleanup below, because it decides what the app
                    // is told.
                    int state = mCurrentState.getState();
                    SASPLog.v(TAG,"current state is :"+state);
                    mCurrentRequest = null;
                    if(mCommandManager != null) {
                        mCommandManager.cleanup();
                    }
                    if (mBinaryDataReceiver != null) {
                        mBinaryDataReceiver.cleanup();
                        mBinaryDataReceiver = null;
                    }
                    mUsedPackageNames.clear();
                    // Nulling the helper makes the command writer return false for any later
                    // write.
                    mConnectionHelper = null;
                    mIsConnected = false;
                    FileTransferUtil.stopTimer();
                    // Dormant or rejected means nothing to report. The two completion-sent states
                    // are reported as complete because all data had arrived. Any other state
                    // reports the stored failure reason, or code 5 when none was stored.
                    if (FileTransferUtil.FT_DORMANT_STATE == state
                            || FileTransferUtil.FT_SETUP_REJECTED == state ) {
                        SASPLog.v(TAG, "Disconnect received while no file transfer/Completion request already received");
                        // do nothing
                    } else if(FileTransferUtil.FT_TRANSFER_COMPLETE_SENT == state
                            || FileTransferUtil.FT_TRANSFER_COMPLETE_SENTCFMRCVD == state){
                        //Handle for duplicate CompletionRequest Received conditions
                        mFileEventCallback.onTransferComplete(initialRequest);
                        mCurrentState.setState(FileTransferUtil.FT_DORMANT_STATE);
                        FileTransferUtil.consumerWakeLockStop();

                    } else {
                        /** Consumer error handling */
                        if (initialRequest == null) {
                            SASPLog.v(TAG, "Service connection lost with no transaction to report");
                        } else if (resp != null) { //Provides failure reason
                            mFileEventCallback.onError(initialRequest.getTransactionId(), resp);
                        } else {
                            SASPLog.e(TAG, "Service connection lost while file transfer in progress");
                            CtrlResponse c = new CtrlResponse("filetransfer-cancel-rsp", ResultStatus.RESULT_FAILURE,
                                    5, initialRequest.getFileName());
                            if (mFileEventCallback != null) {
                                mFileEventCallback.onError(initialRequest.getTransactionId(), c);
                            }
                        }

                        mCurrentState.setState(FileTransferUtil.FT_DORMANT_STATE);
                        FileTransferUtil.consumerWakeLockStop();
                    }
                }
            });
        }


        /**
         * A null value clears the reason, so a later loss reports the generic code 5.
         */
        public void registerResponse(CtrlResponse r) {
            this.resp = r;
        }

    }

}
