/*
 * Sends files to a remote peer agent as the sender side of a file transfer service, built on the
 * accessory SDK's SAManagerAgent and SASocket. Most entry points (pushFile, requestCancel,
 * disconnectPeer, socket receive, connection response and connection loss) post messages to
 * EventHandler, so the transfer state changes on the sender looper thread. A push looks up peers,
 * picks the one matching the request's accessory id, and opens a service connection. Once
 * connected, two ChannelWriters (command channel 100, data channel 101) and a fresh CommandManager
 * send the setup request, and a successful setup response starts a BinaryDataSender under a
 * partial wake lock. Completion, cancels, alive timeouts and connection loss clean up the sender
 * and command manager, then either close the connection or report straight to FileEventCallback so
 * the next queued request can run.
 */
package com.samsung.accessory.safiletransfer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import com.samsung.accessory.R;
import com.samsung.accessory.safiletransfer.core.SAFTManager;
import com.samsung.accessory.safiletransfer.datamodel.CancelRequest;
import com.samsung.accessory.safiletransfer.datamodel.CtrlResponse;
import com.samsung.accessory.safiletransfer.datamodel.RemoteAgent;
import com.samsung.accessory.safiletransfer.datamodel.ResultStatus;
import com.samsung.accessory.safiletransfer.datamodel.SetupRequest;
import com.samsung.accessory.utils.logging.SASPLog;
import com.samsung.android.sdk.accessory.SAManagerAgent;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASdkConfig;
import com.samsung.android.sdk.accessory.SASocket;

import java.io.IOException;
import java.util.List;

/**
 * This class is a helper class for the File transfer service Provider end
 */

public class FTProviderImpl extends SAManagerAgent implements FileTransferProviderAction {
    private static final String TAG = "FTProviderImpl";

    /**
     * Files whose setup response names a file ending in this extension get the ongoing
     * notification from startNotification while they are sent.
     */
    private static final String TIZEN_APP_EXTENSION = ".wgt";
    /**
     * Socket channel for file bytes, written by mDataChannelWriter; incoming packets on this
     * channel are not handled.
     */
    private static final int CHANNEL_ID_DATA = 101;
    /**
     * Socket channel for control messages, used by mCommandChannelWriter; it is the only channel
     * whose received packets reach handleIncomingCommand.
     */
    private static final int CHANNEL_ID_COMMAND = 100;
    /**
     * Id of the notification channel created in the constructor on API 26 and later, and passed to
     * Notification.Builder in startNotification.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "101";
    private static final String NOTIFICATION_CHANNEL_NAME = "FTChannel";
    private static final String NOTIFICATION_CHANNEL_DESCRIPTION = "FTChannel";

    /**
     * Created in handleServiceConnectionResponse on a successful connection and handed to each new
     * CommandManager; it reads mConnectionHelper on every write, so it returns false once the
     * socket is cleared.
     */
    private ChannelWriter mCommandChannelWriter;
    /**
     * Created together with the command writer and handed to each BinaryDataSender; like it, it
     * fails softly with false instead of throwing.
     */
    private ChannelWriter mDataChannelWriter;
    private BinaryDataSender mBinaryDataSender;
    /**
     * Rebuilt for every request by initializeComponents, so a reused connection still gets a
     * command manager tied to the new request.
     */
    private CommandManager mCommandManager;
    /**
     * The request being served; set by sendSetupRequest and nulled on connection failure, cancel
     * before connect, and connection loss. Handlers check it to drop events that arrive after the
     * request is gone.
     */
    private SetupRequest mCurrentRequest;
    /**
     * Accessory id from the current request; onPeerFound uses it to choose the peer agent to
     * connect to.
     */
    private long mCurrentServingAccId;
    /**
     * A copy of the current request made in sendSetupRequest. Messages and error reports read file
     * name and transaction id from it because mCurrentRequest may already be null, as in
     * onServiceConnectionLost.
     */
    private SetupRequest mInitialRequest;
    /**
     * Set only when a cancel arrives while the connection is still being set up; onPeerFound,
     * handleServiceConnectionResponse and onServiceConnectionLost then report the cancel and reset
     * it.
     */
    private boolean mFileCancelReq = false;
    /**
     * Shares the value 101 with the data channel id; startNotification and stopNotification both
     * use it, so cancel removes the notification that notify posted.
     */
    private static final int NOTIFICATION_ID = CHANNEL_ID_DATA;
    // 0: idle, 1: connecting, 2: connected
    private int mConnectionState = FileTransferUtil.FT_CONNECTION_STATE_NOTCONNECTED;
    private EventHandler mEventHandler;
    private FileEventCallback mFileEventCallback;
    private FTServiceCallback mFTServiceCallback;
    /**
     * State object shared with each CommandManager; isCancelReceived reads it and the transfer end
     * paths reset it to dormant.
     */
    private CurrentState mCurrentState;
    private PowerManager powerManager;
    /**
     * Partial wake lock acquired when the setup is confirmed and released on completion, cancel,
     * close and connection loss, each guarded by isHeld.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * The open socket, or null when none; sendSetupRequest uses null to decide between opening a
     * new connection and reusing this one.
     */
    private SAFTProviderConnection mConnectionHelper;
    /**
     * Path of the file to send for the current request; handed to BinaryDataSender.prepareToSend
     * after the setup is confirmed.
     */
    private String mCurrentFilePath = null;
    // when compressed data channel is require it is setup to "true"
    private boolean mScopeOfCompression = false;/* default is uncompression */

    /**
     * Sets up the wake lock, dormant state, event handler and notification channel; no connection
     * is made until a file is pushed.
     */
    public FTProviderImpl(Context context) {
        // The connection class passed here is the socket type the base agent creates for each
        // service connection.
        super("FileTransferHelperProvider", context, SAFTProviderConnection.class);
        // The shared context in FileTransferUtil is set only once, by whichever instance runs
        // first.
        if (FileTransferUtil.getContext() == null) {
            FileTransferUtil.setContext(getApplicationContext());
        }
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FTCore");
        }
        mCurrentState = new CurrentState();
        mCurrentState.setState(FileTransferUtil.FT_DORMANT_STATE);
        // The handler is only created when the sender looper exists; every posting method below
        // relies on it.
        if ((mEventHandler == null) && (QueueManager.getSenderLooper() != null)) {
            mEventHandler = new EventHandler(QueueManager.getSenderLooper());
        }
        NotificationManager mNotifyManager = (NotificationManager) getApplicationContext()
            .getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26, so older versions use PRIORITY_LOW in
        // startNotification instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mNotificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            mNotificationChannel.setDescription(NOTIFICATION_CHANNEL_DESCRIPTION);
            mNotifyManager.createNotificationChannel(mNotificationChannel);
        }
    }

    /*
     * Releasing the resources 
     **/
    @Override
    public void releaseAgent() {
        // The channel stays: SAFTService's foreground notification uses it too.
        super.releaseAgent();
    }

    /**
     * Check for the cancel received
     */
    @Override
    public boolean isCancelReceived() {
        // True for either cancel state, received or already responded; false when no state object
        // exists.
        return (mCurrentState != null)
            && (mCurrentState.getState() == FileTransferUtil.FT_TRANSFER_CANCEL_RECIEVED
                || mCurrentState.getState() == FileTransferUtil.FT_TRANSFER_CANCEL_RESPONDED);
    }

    /**
     * Initiate the File transfer
     */
    @Override
    public void pushFile(String fileName, SetupRequest setupReq) {
        // The request and path travel in a Bundle under the keys that case MSG_FT_APP_PUSH_FILE
        // reads back; the call returns before any peer lookup or connection work.
        Bundle bundle = new Bundle();
        bundle.putParcelable("SETUP_REQUEST", setupReq);
        bundle.putString("FILE_PATH", fileName);
        Message msg = mEventHandler.obtainMessage(FileTransferUtil.MSG_FT_APP_PUSH_FILE, bundle);
        mEventHandler.sendMessage(msg);
    }

    /**
     * Cancel the file transfer
     */
    @Override
    public void requestCancel(CancelRequest cancelRequest) {
        // Also reached from the ERROR_FILE_IO case, so file errors go through the same state
        // checks as an app cancel.
        Message msg = mEventHandler.obtainMessage(FileTransferUtil.MSG_FT_APP_REQ_CANCEL, cancelRequest);
        mEventHandler.sendMessage(msg);
    }

    /**
     * Register the callback for easy link with the provider
     */
    @Override
    public void registerFileEventCallback(FileEventCallback fileEventCallback) {
        // Most handlers call this callback without a null check, so it must be registered before a
        // file is pushed.
        mFileEventCallback = fileEventCallback;
    }

    @Override
    public void registerServiceCallback(FTServiceCallback ftServiceCallback) {
        mFTServiceCallback = ftServiceCallback;
    }

    /**
     * Disconnect the connection between the two peers
     */
    @Override
    public void disconnectPeer(RemoteAgent uAgent) {
        // The close in case MSG_FT_APP_DISCONNECT_PEER only happens when the connected peer has
        // the same accessory id as uAgent.
        Message msg = mEventHandler.obtainMessage(FileTransferUtil.MSG_FT_APP_DISCONNECT_PEER, uAgent);
        mEventHandler.sendMessage(msg);
    }

    /**
     * This is the callback for the Peer Agent interaction
     */
    @Override
    protected void onFindPeerAgentsResponse(SAPeerAgent[] peerAgent, int result) {
    }

    /**
     * Runs on the calling thread, not the handler. It takes the first peer whose accessory id
     * equals mCurrentServingAccId, or null when none match, and lets handlePeerAvailable decide
     * what to do.
     */
    @Override
    protected void onPeerFound(int result, List<SAPeerAgent> peerList) {
        SAPeerAgent consumerAgentFound = null;

        if (!mFileCancelReq) {
            for (SAPeerAgent agent : peerList) {
                if (agent.getAccessoryId() == mCurrentServingAccId) {
                    consumerAgentFound = agent;
                    break;
                }
            }

            handlePeerAvailable(consumerAgentFound, result);
        } else {
            // A cancel came in while peers were being looked up, so no connection is opened: the
            // app gets a failed cancel response with reason 9, and the flag and connection state
            // are reset.
            CtrlResponse ctrlResponse = new CtrlResponse("filetransfer-cancel-rsp",
                ResultStatus.RESULT_FAILURE, 9,
                mCurrentRequest.getFileName());
            int transId = mCurrentRequest.getTransactionId();
            mCurrentRequest = null;
            mFileEventCallback.onError(transId, ctrlResponse);
            mFileCancelReq = false;
            mConnectionState = FileTransferUtil.FT_CONNECTION_STATE_NOTCONNECTED;
            SASPLog.i(TAG, "Request Cancelled ");
        }
    }

    @Override
    protected void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket connHelper, int result) {
        // The result rides in arg1 and the socket in obj; case MSG_FT_SERVICE_RESPONSE reads them
        // back in that order.
        Message msg = mEventHandler.obtainMessage(FileTransferUtil.MSG_FT_SERVICE_RESPONSE, result, 0,
            connHelper);
        mEventHandler.sendMessage(msg);
    }

    /**
     * To handle the Command from the client 
     **/
    public void handleIncomingCommand(byte[] data) {
        // Needs mCommandManager, which exists only after initializeComponents has run for a
        // request.
        mCommandManager.handleIncomingCommand(data);
    }

    /**
     * To close the connection
     */
    private void closeConnection(CtrlResponse ctrlResponse) {
        // The response is stored on the socket before close so that onServiceConnectionLost can
        // choose between processing the queue and reporting an error.
        if (mConnectionHelper != null) {
            SASPLog.v(TAG, "closeConnection:Request close connection at: " + System.currentTimeMillis());
            if (ctrlResponse != null) {
                mConnectionHelper.registerResponse(ctrlResponse);
            }

            mConnectionHelper.close();
        }

        // Closing always ends the transfer, so the wake lock is dropped here even when there was
        // no socket.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /*
     * Starting the Notification for the File Transferring 
     **/
    private void startNotification() {
        // Builds an ongoing, low-priority notification for files sent with the .wgt extension; it
        // is shown under NOTIFICATION_ID until stopNotification cancels it.
        Notification.Builder mNotifyBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotifyBuilder = new Notification.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID);
        } else {
            mNotifyBuilder = new Notification.Builder(getApplicationContext());
        }
        mNotifyBuilder.setContentText(String.format(getApplicationContext().getString(R.string.transferring_file)))
            .setSmallIcon(R.drawable.icon_white).setOngoing(true).setAutoCancel(true);
        // On API 26 and later the channel's IMPORTANCE_LOW sets the priority; before that it is
        // PRIORITY_LOW.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            mNotifyBuilder.setPriority(Notification.PRIORITY_LOW);
        }
        Notification notification = mNotifyBuilder.build();
        NotificationManager mNotifyMgr = (NotificationManager) getApplicationContext().getSystemService(
            Context.NOTIFICATION_SERVICE);
        // Posting with the same id replaces any earlier notification instead of adding a second
        // one.
        mNotifyMgr.notify(NOTIFICATION_ID, notification);
    }

    /*
     * To stop the Notification.After the file is transferred 
     **/
    private void stopNotification() {
        NotificationManager mNotifyMgr = (NotificationManager) getApplicationContext().getSystemService(
            Context.NOTIFICATION_SERVICE);
        // Called when the connection is lost, whatever the transfer outcome.
        mNotifyMgr.cancel(NOTIFICATION_ID);
    }

    /**
     * To initialize the command Handling and the Transport
     */
    private void initializeComponents(String consumerProfileVersion) {
        // Each request gets a CommandManager in the SENDER role, sharing this class's handler,
        // state object and sender looper. The peer's profile version is passed on, and the
        // TransportTypeChecker wraps the current socket.
        mCommandManager = new CommandManager(mCommandChannelWriter, mEventHandler,
            CommandManager.FileTransferServiceRole.SENDER, mCurrentState, QueueManager.getSenderLooper(),
            new TransportTypeChecker(mConnectionHelper), consumerProfileVersion);
    }

    /**
     * Starts a request on the handler thread: it opens a new connection via peer lookup, or sends
     * the setup request at once over the held connection.
     */
    private void sendSetupRequest(String path, SetupRequest request) {
        if ((request != null) && (path != null)) {
            // With no socket held (and the FileTransferUtil check passing), a new connection is
            // needed. For example, a second queued file after a completion that kept the
            // connection open finds mConnectionHelper set and takes the reuse branch below.
            if (FileTransferUtil.validateSetupRequest() && mConnectionHelper == null) {
                SASPLog.d(TAG, "Service connection is not yet established. " + "Trying it now.");
                mCurrentFilePath = path;
                // Whether the data channel compresses is decided per file here; the reuse branch
                // keeps whatever value the earlier file set.
                this.mScopeOfCompression = FileTransferUtil.checkScopeOfCompression(mCurrentFilePath);
                this.mCurrentRequest = request;
                mCurrentServingAccId = request.getAccessoryId();
                mInitialRequest = new SetupRequest(mCurrentRequest.getTransactionId(), mCurrentRequest.getFileName(),
                    mCurrentRequest.getSourceFilePath(), mCurrentRequest.getDestinationFilePath(),
                    mCurrentRequest.getFileSize(), mCurrentRequest.getAccessoryId(), mCurrentRequest.getContainerId(),
                    mCurrentRequest.getPeerId());
                // Marking the state as in progress makes a cancel that arrives during lookup set
                // mFileCancelReq instead of sending a cancel command.
                mConnectionState = FileTransferUtil.FT_CONNECTION_STATE_INPROGRESS;
                // The answer comes back through onPeerFound, which leads to
                // requestServiceConnection and then handleServiceConnectionResponse.
                super.requestPeerAgents();
            } else {
                SASPLog.d(TAG, "Provider sending next request using old connection");
                mCurrentFilePath = path;
                this.mCurrentRequest = request;
                mCurrentServingAccId = request.getAccessoryId();
                mInitialRequest = new SetupRequest(mCurrentRequest.getTransactionId(), mCurrentRequest.getFileName(),
                    mCurrentRequest.getSourceFilePath(), mCurrentRequest.getDestinationFilePath(),
                    mCurrentRequest.getFileSize(), mCurrentRequest.getAccessoryId(), mCurrentRequest.getContainerId(),
                    mCurrentRequest.getPeerId());
                // The command manager is rebuilt with the profile version of the peer already
                // connected, then sends the setup at once.
                initializeComponents(mConnectionHelper.getConnectedPeerAgent()
                    .getProfileVersion());
                mCommandManager.sendSetupRequest(mCurrentRequest);
            }
        } else {
            SASPLog.d(TAG, "Invalid parameters. mStopRequested:" + request + " path:" + path);
        }
    }

    /**
     * Setup the connection of Sender Side response
     */
    private void handleSetupResponse(CtrlResponse response) {
        // On success, the order is notification, wake lock, a new BinaryDataSender on the data
        // channel, then prepareToSend before startSending.
        if (response.getResult() == ResultStatus.RESULT_SCCESS) {
            SASPLog.i(TAG, "handleSetupResponse: Setup Confirmed");

            if (response.getFileName().endsWith(TIZEN_APP_EXTENSION)) {
                startNotification();
            }

            // keep the CPU awake while the file is sent
            wakeLock.acquire();

            //start data transfer process
            mBinaryDataSender = new BinaryDataSender(getApplicationContext(), mEventHandler, mDataChannelWriter,
                new TransportTypeChecker(mConnectionHelper));
            // The sender gets the path saved in sendSetupRequest and the live request, and reports
            // back through mEventHandler.
            mBinaryDataSender.prepareToSend(mCurrentFilePath, mCurrentRequest);
            mBinaryDataSender.startSending();

        } else {
            // Status : RESULT_FAILURE
            if (9 == response.getReason()
                || 3 == response.getReason()
                || 8 == response.getReason()
                || 11 == response.getReason()
                || 14 == response.getReason()) {
                // Only failure reasons 9, 3, 8, 11 and 14 are acted on; any other failure reason
                // leaves the command manager and connection as they are. SAFTManager then decides
                // per accessory whether to close (the socket carries the response) or tell the app
                // directly and keep the connection for queued requests.
                SASPLog.d(TAG, "handleSetupResponse: Setup rejected: Error code " + response.getReason());
                // Cleanup the command manager
                mCommandManager.cleanup();
                if (SAFTManager.getManager(getApplicationContext()).isConnectionCloseRequired(
                    mCurrentRequest.getAccessoryId())) {
                    closeConnection(response);
                } else {
                    SASPLog.v(TAG, "SETUP REJECT received when queue not empty..notifying app");
                    mFileEventCallback.onError(mCurrentRequest.getTransactionId(), response);
                }
            }
        }
    }

    /**
     * Handle the Peer Cancelled Scenario
     */
    private void handlePeerCancelled(CancelRequest cancelRequest) {
        // The reply echoes the peer's reason, except that reason 5 is answered as 9; for example,
        // a peer reason of 2 gives a response with reason 2. The sender and command manager are
        // cleaned up before the close-or-notify choice, and the wake lock is released.
        CtrlResponse ctrlResponse;
        SASPLog.d(TAG, "handlePeerCancelled: Peer cancelled");
        if (FileTransferUtil.validateCancelRequest(cancelRequest, mCurrentRequest)) {
            if (cancelRequest.getReason() != 5) {
                ctrlResponse = new CtrlResponse("filetransfer-cancel-rsp", ResultStatus.RESULT_SCCESS,
                    cancelRequest.getReason(), cancelRequest.getFileName());
            } else {
                ctrlResponse = new CtrlResponse("filetransfer-cancel-rsp", ResultStatus.RESULT_SCCESS,
                    9, cancelRequest.getFileName());
            }

            if (mBinaryDataSender != null) {
                mBinaryDataSender.cleanup();
                mBinaryDataSender = null;
            }

            mCommandManager.cleanup();

            if (SAFTManager.getManager(getApplicationContext()).isConnectionCloseRequired(
                mCurrentRequest.getAccessoryId())) {
                closeConnection(ctrlResponse);
            } else {
                SASPLog.v(TAG, "handlePeerCancelled: queue not empty..notifying app");
                mFileEventCallback.onError(mCurrentRequest.getTransactionId(), ctrlResponse);
            }
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        } else {
            SASPLog.w(TAG, "Invalid cancel request for file:" + cancelRequest.getFileName());
        }
    }

    /**
     * Handle CancelResponse
     */
    private void handleCancelResponse(CtrlResponse response) {

        // Success and failure of the cancel lead to the same cleanup and close-or-notify choice;
        // the result only changes the log line. The wake lock is released even when validation
        // fails.
        if (FileTransferUtil.validateCtrlResponse(response, mCurrentRequest)) {
            if (response.getResult() == ResultStatus.RESULT_SCCESS) {
                SASPLog.v(TAG, "handleCancelResponse:cancelled success.FileName:" + response.getFileName());
            } else {
                // CANCEL_FAILURE
                SASPLog.v(TAG, "handleCancelResponse:cancelled: Cancel Failed:FileName:" + response.getFileName()
                    + "Error #" + response.getReason());
            }
            mCommandManager.cleanup();
            if (SAFTManager.getManager(getApplicationContext()).isConnectionCloseRequired(
                mCurrentRequest.getAccessoryId())) {
                closeConnection(response);
            } else {
                SASPLog.v(TAG, "handleCancelResponse: Queue not empty..notifying app");
                mFileEventCallback.onError(mCurrentRequest.getTransactionId(), response);
            }
        } else {
            SASPLog.w(TAG, "handleCancelResponse: Invalid cancel response for file:" + response.getFileName());
        }
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Handle the timeout if the data is not transferred
     */
    private void handleAliveTimeout() {
        // Unlike the other end paths, this one always closes the connection, without asking
        // SAFTManager, and stores an app-alive failure response with reason 4 on the socket.
        CtrlResponse response;
        if (mCurrentRequest == null) {
            SASPLog.e(TAG, "handleAliveTimeout: mCurrentRequest is null");
        } else {
            SASPLog.v(TAG, "handleAliveTimeout: Consumer unresponsive, stopping transfer");

            response = new CtrlResponse("filetransfer-appalive-rsp", ResultStatus.RESULT_FAILURE,
                4, mCurrentRequest.getFileName());

            if (mBinaryDataSender != null) {
                mBinaryDataSender.cleanup();
            }
            mBinaryDataSender = null;

            mCommandManager.cleanup();

            closeConnection(response);
        }
    }

    /**
     * To send Progress data
     */
    private void handleProgressData(long progressData) {
        // Progress is passed on with the current transaction id and dropped once the request is
        // gone.
        if (mCurrentRequest != null) {
            mFileEventCallback.onProgressChanged(mCurrentRequest.getTransactionId(), progressData);
        }
    }

    /**
     * Ends a successful transfer: wake lock, sender and command manager are released and the state
     * returns to dormant before the app hears of it.
     */
    private void handleTransferComplete() {
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }

        if (mBinaryDataSender != null) {
            mBinaryDataSender.cleanup();
        }
        mBinaryDataSender = null;

        mCommandManager.cleanup();
        mCurrentState.setState(FileTransferUtil.FT_DORMANT_STATE);
        if (mCurrentRequest == null) {
            SASPLog.w(TAG, "handleTransferComplete: mCurrentRequest is null");
        } else if (SAFTManager.getManager(getApplicationContext()).isConnectionCloseRequired(
            mCurrentRequest.getAccessoryId())) {
            CtrlResponse response;
            SASPLog.v(TAG, "handleTransferComplete: Closing connection");

            // A successful complete response stored on the socket makes onServiceConnectionLost
            // call requestProcessQueue instead of reporting an error.
            response = new CtrlResponse("filetransfer-complete-rsp", ResultStatus.RESULT_SCCESS,
                -1, mCurrentRequest.getFileName());

            // The app is told of completion before the close, so this happens even though the
            // queue step comes later from connection loss.
            mFileEventCallback.onTransferComplete(mCurrentRequest);
            closeConnection(response);

        } else {
            SASPLog.w(TAG, "handleTransferComplete: Requests in Queue, Completed :" + mCurrentRequest.getFileName());
            mFileEventCallback.onTransferComplete(mCurrentRequest);
            // The connection stays open, so the next queued request takes the reuse branch of
            // sendSetupRequest.
            mFileEventCallback.requestProcessQueue();
        }
    }

    /**
     * A found peer leads to a service connection request; with no peer, the request is failed back
     * to the app unless the result is 3085.
     */
    public void handlePeerAvailable(SAPeerAgent peerAgent, int result) {
        if (mCurrentRequest != null) {
            if (peerAgent != null) {
                SASPLog.v(TAG, "found peer File Transfer consumer.Establishing connection..");
                super.requestServiceConnection(peerAgent);
            } else {
                // For result 3085, mCurrentRequest and the in-progress state are left as they are.
                if (result == 3085) {
                    //ignoring this as one connection may already be established
                    SASPLog.e(TAG, "One file transfer connection under progress, ignoring this one.");
                } else {
                    SASPLog.e(TAG, "No File transfer Peer found.Cancelling action.");
                    CtrlResponse response = new CtrlResponse("filetransfer-setup-rsp",
                        ResultStatus.RESULT_FAILURE, -1, mCurrentRequest.getFileName());
                    // The transaction id is saved first because the request is cleared before
                    // onError runs.
                    int transId = mCurrentRequest.getTransactionId();
                    mCurrentRequest = null;
                    mFileEventCallback.onError(transId, response);
                    mConnectionState = FileTransferUtil.FT_CONNECTION_STATE_NOTCONNECTED;
                }
            }
        } else {
            SASPLog.d(TAG, "The current request was dropped. Connection could not be made.");
        }
    }

    /**
     * Handling when the response is received
     */
    public void handleServiceConnectionResponse(SASocket connHelper, int result) {

        // A pending cancel wins over the connection result: a socket that did open is closed, and
        // the cancel is reported when onServiceConnectionLost sees the flag; with no socket, the
        // cancel is reported here.
        if (mFileCancelReq) {

            mConnectionHelper = (SAFTProviderConnection) connHelper;
            if (mConnectionHelper != null) {
                mConnectionHelper.close();
            } else {
                CtrlResponse ctrlResponse = new CtrlResponse("filetransfer-cancel-rsp",
                    ResultStatus.RESULT_FAILURE, 9,
                    mCurrentRequest.getFileName());
                int transId = mCurrentRequest.getTransactionId();
                mCurrentRequest = null;
                mFileEventCallback.onError(transId, ctrlResponse);
                mFileCancelReq = false;
                mConnectionState = FileTransferUtil.FT_CONNECTION_STATE_NOTCONNECTED;
                mConnectionHelper = null;
            }
        } else if (result == 0) {
            SASPLog.i(TAG, "Service Connection Success");
            mConnectionHelper = (SAFTProviderConnection) connHelper;

            // Both writers return false instead of throwing, whether the socket is gone or the
            // send fails.
            mCommandChannelWriter = new ChannelWriter() {
                @Override
                public boolean write(byte[] data) {
                    boolean success = false;
                    if (mConnectionHelper == null) {
                        SASPLog.e(TAG, "no active sockets to send command");
                    } else {
                        try {
                            mConnectionHelper.send(CHANNEL_ID_COMMAND, data);
                            success = true;
                        } catch (IOException e) {
                            SASPLog.v(TAG, "error on command channel");
                        }
                    }
                    return success;
                }
            };

            mDataChannelWriter = new ChannelWriter() {
                @Override
                public boolean write(byte[] data) {
                    boolean success = false;
                    if (mConnectionHelper == null) {
                        SASPLog.e(TAG, "no active sockets to send binary data");
                    } else {
                        try {
                        	 // Framework versions below 417 only get the plain send; newer ones
                        	 // use the compressed or uncompressed variant chosen per file in
                        	 // sendSetupRequest.
                        	 if (SASdkConfig.getActiveFrameworkVersion() < 417) {
                             	mConnectionHelper.send(CHANNEL_ID_DATA, data);
                             } else {
                            	 if (mScopeOfCompression) {
                            		 mConnectionHelper.sendCompressed(CHANNEL_ID_DATA, data);
                            	 } else {
                            		 mConnectionHelper.sendUncompressed(CHANNEL_ID_DATA, data);
                            	 }
                             }
                            success = true;
                        } catch (IOException e) {
                            SASPLog.v(TAG, "error on data channel");
                        } catch(IllegalArgumentException e) {
                            SASPLog.v(TAG, "error on data channel, the channel may closed");
                        }
                    }
                    return success;
                }
            };

            // Connected is set before the setup is sent, so a cancel from here on goes out as a
            // cancel command instead of setting mFileCancelReq.
            mConnectionState = FileTransferUtil.FT_CONNECTION_STATE_CONNECTED;
            SAPeerAgent peerAgent = connHelper.getConnectedPeerAgent();
            if (peerAgent != null) {
                initializeComponents(peerAgent.getProfileVersion());
                // The request may have been dropped by a cancel in the idle state; then the
                // connection stays open with no setup sent.
                if (mCurrentRequest != null) {
                    mCommandManager.sendSetupRequest(mCurrentRequest);
                } else {
                    SASPLog.d(TAG, "Transfer cancelled before setup negotiation");
                }
            } else {
                SASPLog.w(TAG, "Peer Agent is null. Transfer cancelled before " + "initializeComponents.");
            }
        } else {
            // Any nonzero result fails the request with a setup response using reason 5, if a
            // request and callback exist.
            SASPLog.v(TAG, "Service connection failed! Error : " + result);
            if ((mCurrentRequest != null) && (mFileEventCallback != null)) {
                CtrlResponse ctrlResponse = new CtrlResponse("filetransfer-setup-rsp",
                    ResultStatus.RESULT_FAILURE, 5,
                    mCurrentRequest.getFileName());
                int transId = mCurrentRequest.getTransactionId();
                mCurrentRequest = null;
                mFileEventCallback.onError(transId, ctrlResponse);
                mConnectionState = FileTransferUtil.FT_CONNECTION_STATE_NOTCONNECTED;
            }
        }
    }

    /**
     * One instance per service connection, created by the base agent from the class given in the
     * constructor; it forwards packets to the handler and stores the response to report when the
     * connection goes away.
     */
    public class SAFTProviderConnection extends SASocket {

        /**
         * Set by closeConnection just before close; read in onServiceConnectionLost to pick
         * between continuing the queue and reporting an error.
         */
        private CtrlResponse mResponse;

        public void registerResponse(CtrlResponse resp) {
            this.mResponse = resp;
        }

        public SAFTProviderConnection() {
            super(SAFTProviderConnection.class.getName());
        }

        @Override
        public void onError(int channelId, String errorMessage, int errorCode) {
            SASPLog.e(TAG, "Channel error channelId:" + channelId + " Message:" + errorMessage + " code:" + errorCode);
        }

        @Override
        public void onReceive(int channelId, byte[] data) {
            // The channel id rides in arg1 and the payload in obj; see case MSG_FT_SASOCKET_RECEIVE.
            Message msg = mEventHandler.obtainMessage(FileTransferUtil.MSG_FT_SASOCKET_RECEIVE, channelId, 0, data);
            mEventHandler.sendMessage(msg);
        }

        @Override
        protected void onServiceConnectionLost(int reason) {
            stopNotification();
            mEventHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mFileCancelReq) {
                        CtrlResponse ctrlResponse = new CtrlResponse("filetransfer-cancel-rsp",
                            ResultStatus.RESULT_FAILURE, 9,
                            mCurrentRequest.getFileName());
                        // With a cancel pending, the lost connection completes that cancel: the
                        // app gets a failed cancel response with reason 9 and all connection
                        // fields are reset.
                        int transId = mCurrentRequest.getTransactionId();
                        mCurrentRequest = null;
                        mFileEventCallback.onError(transId, ctrlResponse);
                        mFileCancelReq = false;
                        mConnectionState = FileTransferUtil.FT_CONNECTION_STATE_NOTCONNECTED;
                        mConnectionHelper = null;
                    } else {
                        if (mCurrentRequest == null) {
                            SASPLog.e(TAG, "onServiceConnectionLost : mCurrentRequest is null");
                            // Only the held connection is let go: a later one may be opening already
                            if (mConnectionHelper == SAFTProviderConnection.this) {
                                mConnectionHelper = null;
                                mConnectionState = FileTransferUtil.FT_CONNECTION_STATE_NOTCONNECTED;
                            }
                        } else {
                            // An active request is torn down first, so the app callbacks below
                            // read file name and transaction id from mInitialRequest.
                            mCurrentRequest = null;
                            if (mCommandManager != null) {
                                mCommandManager.cleanup();
                            }
                            mConnectionHelper = null;
                            mConnectionState = FileTransferUtil.FT_CONNECTION_STATE_NOTCONNECTED;
                            SASPLog.v(TAG, "Current Request for File");
                            if (SAFTProviderConnection.this.mResponse != null) {
                                // Only a successful complete response continues the queue; any
                                // other stored response, such as a setup reject or cancel reply,
                                // goes to onError. For example, handleTransferComplete stores
                                // filetransfer-complete-rsp with success, so this calls
                                // requestProcessQueue.
                                if (SAFTProviderConnection.this.mResponse.getMsgId().equalsIgnoreCase(
                                    "filetransfer-complete-rsp")
                                    && SAFTProviderConnection.this.mResponse.getResult() == ResultStatus.RESULT_SCCESS) {
                                    mFileEventCallback.requestProcessQueue();
                                } else {
                                    mFileEventCallback.onError(mInitialRequest.getTransactionId(),
                                        SAFTProviderConnection.this.mResponse);
                                }
                            } else {
                                // No stored response means the link dropped without
                                // closeConnection, so the app gets a failed cancel response with
                                // reason 5 after the sender is cleaned up.
                                if (mBinaryDataSender != null) {
                                    mBinaryDataSender.cleanup();
                                }
                                mBinaryDataSender = null;
                                SASPLog.e(TAG, "Service connection lost while file transfer in progress");
                                CtrlResponse ctrlResponse = new CtrlResponse("filetransfer-cancel-rsp",
                                    ResultStatus.RESULT_FAILURE, 5,
                                    mInitialRequest.getFileName());
                                if (mFileEventCallback != null) {
                                    mFileEventCallback.onError(mInitialRequest.getTransactionId(), ctrlResponse);
                                }
                            }
                            if(wakeLock.isHeld()){
                                wakeLock.release();
                            }
                            // Dormant state and a released wake lock leave the instance ready for
                            // the next pushFile.
                            mCurrentState.setState(FileTransferUtil.FT_DORMANT_STATE);
                        }                     
                    }
                }
            });
        }
    }

    /**
     * Handles every posted event on the sender looper; handlers that arrive after mCurrentRequest
     * is cleared mostly log and return.
     */
    final class EventHandler extends Handler {
        public EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case FileTransferUtil.MSG_FT_APP_PUSH_FILE: // push file
                Bundle bundle = (Bundle) msg.obj;
                // Reads back the keys written by pushFile.
                SetupRequest setupRequest = (SetupRequest) bundle.getParcelable("SETUP_REQUEST");
                String filePath = bundle.getString("FILE_PATH");
                sendSetupRequest(filePath, setupRequest);
                break;
            case FileTransferUtil.MSG_FT_APP_REQ_CANCEL: // cancel request
                CancelRequest cancelRequest = (CancelRequest) msg.obj;
                SASPLog.d(TAG, "Inside Calcel req");
                // The cancel is checked against mInitialRequest, and the action depends on the
                // connection state: when connected, a cancel command is sent and the sender
                // stopped; while connecting, a flag is set for the connection callbacks; when
                // idle, the request is simply dropped.
                if (FileTransferUtil.validateCancelRequest(cancelRequest, mInitialRequest)) {
                    if (mConnectionState == FileTransferUtil.FT_CONNECTION_STATE_CONNECTED) {
                        mCommandManager.sendCancelRequest(cancelRequest);
                        if (mBinaryDataSender != null) {
                            mBinaryDataSender.cleanup();
                            mBinaryDataSender = null;
                        }
                    } else if (mConnectionState == FileTransferUtil.FT_CONNECTION_STATE_INPROGRESS) {
                        SASPLog.d(TAG, "Cancelling before file transfer could start");
                        mFileCancelReq = true;
                    } else {
                        mCurrentRequest = null;
                        SASPLog.d(TAG, "Cancelled before file transfer could start");
                    }
                }
                break;
            case FileTransferUtil.MSG_FT_SASOCKET_RECEIVE: // received packet
                byte[] data = (byte[]) msg.obj;
                int channelId = msg.arg1;
                SASPLog.v(TAG, "RX on CH " + channelId);
                // Packets on the data channel are ignored; only command packets reach the command
                // manager.
                if (channelId == CHANNEL_ID_COMMAND) {
                    handleIncomingCommand(data);
                }
                break;
            case FileTransferUtil.MSG_FT_SERVICE_RESPONSE: // service connection response
                SASocket connHelper = (SASocket) msg.obj;
                int result = msg.arg1;
                handleServiceConnectionResponse(connHelper, result);
                break;
            case FileTransferUtil.MSG_FT_SETUP_RSP: // setup response received
                // arg1 carries the result code and arg2 the reason; the file name comes from
                // mInitialRequest.
                if (mCurrentRequest != null) {
                    CtrlResponse response = new CtrlResponse("filetransfer-setup-rsp",
                        ResultStatus.fromInt(msg.arg1), msg.arg2, mInitialRequest.getFileName());
                    handleSetupResponse(response);
                } else {
                    SASPLog.e(TAG, "mCurrentRequest is null");
                }
                break;
            case FileTransferUtil.MSG_FT_COMPLETE_REQ: // transfer complete
                handleTransferComplete();
                break;
            case FileTransferUtil.MSG_FT_APPALIVE_RSP: // alive timeout
                handleAliveTimeout();
                break;
            case FileTransferUtil.MSG_FT_CANCEL_REQ: // cancel request received from peer
                if (mCurrentRequest != null) {
                    // arg1 carries the peer's cancel reason.
                    cancelRequest = new CancelRequest(msg.arg1, mInitialRequest.getFileName());
                    handlePeerCancelled(cancelRequest);
                } else {
                    SASPLog.e(TAG, "mCurrentRequest is null");
                }
                break;
            case FileTransferUtil.MSG_FT_CANCEL_RSP: // cancel response received
                if (mCurrentRequest != null) {
                    CtrlResponse response = new CtrlResponse("filetransfer-cancel-rsp",
                        ResultStatus.fromInt(msg.arg1), msg.arg2, mInitialRequest.getFileName());
                    handleCancelResponse(response);
                } else {
                    SASPLog.e(TAG, "mCurrentRequest is null");
                }
                break;
            case FileTransferUtil.MSG_FT_APP_DISCONNECT_PEER: // disconnect peer
                RemoteAgent agent = (RemoteAgent) msg.obj;
                // The close leads to onServiceConnectionLost, which reports according to whatever
                // response is stored on the socket.
                if ((mConnectionHelper != null)
                    && (mConnectionHelper.getConnectedPeerAgent().getAccessoryId() == agent
                    .getAccessoryId())) {
                    mConnectionHelper.close();
                }
                break;
            case FileTransferUtil.ERROR_CHANNEL_IO: // sender error
                // A channel write error is reported to the app with reason 1; this case neither
                // cleans up nor closes.
                if (mCurrentRequest != null) {
                    mFileEventCallback.onError(mInitialRequest.getTransactionId(), new CtrlResponse(
                        "filetransfer-send-error", ResultStatus.RESULT_FAILURE,
                        1, mCurrentRequest.getFileName()));
                } else {
                    SASPLog.e(TAG, "mCurrentRequest is null");
                }
                break;
            case FileTransferUtil.MSG_FT_PROGRESS_DATA: // sender progress
                // The sender puts the value in the message Bundle under the key "progress".
                handleProgressData(msg.getData().getLong("progress"));
                break;
            case FileTransferUtil.ERROR_FILE_IO: // cancel request trigger
                if (mCurrentRequest != null) {
                    // The reason is msg.what, which is 2. requestCancel reposts this as message
                    // MSG_FT_APP_REQ_CANCEL, so it takes the normal cancel path.
                    requestCancel(new CancelRequest(msg.what, mInitialRequest.getFileName()));
                } else {
                    SASPLog.e(TAG, "mCurrentRequest is null");
                }
                break;
            default:
                // Unknown message codes go to the default Handler behavior.
                super.handleMessage(msg);
                break;
            }
        }
    }
}
