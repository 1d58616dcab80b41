/*
 * Runs the control handshake of a single file transfer for one role, sender or receiver. Outgoing
 * requests (setup, cancel, completion) set the shared CurrentState, are written as UTF-8 JSON
 * through the ChannelWriter and arm one timeout. Incoming messages from handleIncomingCommand are
 * filtered by role, update that same state, stop or re-arm the timeout, and reach the owner as
 * Handler messages; most carry the result ordinal and the reason in arg1 and arg2. The setup
 * request, whether sent or received, is kept so that later completion requests and setup answers
 * can name its file. Timeouts run on the looper given at construction, and cleanup stops them.
 */
package com.samsung.accessory.safiletransfer;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.samsung.accessory.safiletransfer.datamodel.CancelRequest;
import com.samsung.accessory.safiletransfer.datamodel.CtrlRequest;
import com.samsung.accessory.safiletransfer.datamodel.CtrlResponse;
import com.samsung.accessory.safiletransfer.datamodel.ProgressResponse;
import com.samsung.accessory.safiletransfer.datamodel.ResultStatus;
import com.samsung.accessory.safiletransfer.datamodel.SetupRequest;
import com.samsung.accessory.utils.logging.SASPLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * The control protocol of one transfer on the command channel: JSON messages named by "msgId"
 * (FileTransferUtil.FT_*). What arrives is handed to the owner's handler (500 setup request, 501
 * setup response, 502 completion request, 503 completion response, 506 peer cancel, 507 cancel
 * response); completion and cancel requests are answered here. A peer that stays silent past the
 * transport's timeout gives 505 to a sender and 4 to a receiver.
 */
public class CommandManager {
    private static final String TAG = "CommandManager";

    /**
     * Decides which incoming messages are acted on and what a timeout reports; for example
     * FT_SETUP_REQ is handled only by a RECEIVER.
     */
    public enum FileTransferServiceRole {
        SENDER, RECEIVER
    }

    private final ChannelWriter mWriter;
    private final Handler mHandler;
    private final FileTransferServiceRole mRole;
    /**
     * State shared with the owner; each step here sets it before or after writing, so the owner
     * can tell how far the handshake got.
     */
    private final CurrentState mCurrentState;
    /**
     * Runs mTimeout on the looper passed in, apart from mHandler, so that removeCallbacks on it
     * clears only the timer and none of the owner's messages.
     */
    private final Handler mTimerHandler;
    private final TransportTypeChecker mTransportChecker;
    /** Peers of profile 0.1 send no progress, so the sender does not wait for it. */
    private final boolean mProgressSupported;
    /**
     * The current setup request: stored when sent as sender or received as receiver, read by
     * confirmSetup and sendCompletionRequest, and null until then.
     */
    private SetupRequest mRequest;

    /**
     * The only timeout, shared by whichever request is pending; on expiry a sender gets
     * MSG_FT_APPALIVE_RSP and a receiver gets ERROR_ACTION_TIMEOUT, both through mHandler.
     */
    private final Runnable mTimeout = new Runnable() {
        @Override
        public void run() {
            SASPLog.w(TAG, "Peer did not answer in time, state:" + mCurrentState.getState());
            mHandler.sendEmptyMessage(mRole == FileTransferServiceRole.SENDER ? FileTransferUtil.MSG_FT_APPALIVE_RSP
                : FileTransferUtil.ERROR_ACTION_TIMEOUT);
        }
    };

    public CommandManager(ChannelWriter writer, Handler handler, FileTransferServiceRole role, CurrentState currentState,
                          Looper looper, TransportTypeChecker transportTypeChecker, String peerProfileVersion) {
        mWriter = writer;
        mHandler = handler;
        mRole = role;
        mCurrentState = currentState;
        mTimerHandler = new Handler(looper);
        mTransportChecker = transportTypeChecker;
        // Any profile version other than FT_PROFILE_VERSION_01, including null, counts as
        // supporting progress.
        mProgressSupported = !FileTransferUtil.FT_PROFILE_VERSION_01.equals(peerProfileVersion);
    }

    /**
     * Parses one command. The UTF-8 bytes must form a JSON object with a string msgId, otherwise a
     * JSONException drops it. Each branch also checks the role, so a setup response arriving at a
     * receiver, for example, falls to the final warning and changes nothing.
     */
    public void handleIncomingCommand(byte[] data) {
        try {
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            String msgId = json.getString("msgId");
            SASPLog.d(TAG, mRole + " received " + msgId);
            if (FileTransferUtil.FT_SETUP_REQ.equals(msgId) && mRole == FileTransferServiceRole.RECEIVER) {
                // Only id, fileName and fileSize are required; the optional fields default to an
                // empty string or 0 when absent.
                mRequest = new SetupRequest(json.getInt("id"), json.getString("fileName"), json.optString("sourcePath"),
                    json.optString("destinationPath"), json.getLong("fileSize"), json.optLong("accessoryId"),
                    json.optString("containerId"), json.optString("peerId"));
                Bundle bundle = new Bundle();
                bundle.putParcelable("setupRequest", mRequest);
                FileTransferUtil.sendMessage(mHandler, FileTransferUtil.MSG_FT_SETUP_REQ, bundle);
            } else if (FileTransferUtil.FT_SETUP_RSP.equals(msgId) && mRole == FileTransferServiceRole.SENDER) {
                CtrlResponse response = new CtrlResponse();
                response.fromJson(json);
                // Stops the setup timeout before the state changes, so it no longer fires once the
                // answer is in.
                stopTimer();
                boolean accepted = response.getResult() == ResultStatus.RESULT_SCCESS;
                mCurrentState.setState(accepted ? FileTransferUtil.FT_SETUP_ACCEPTED : FileTransferUtil.FT_SETUP_REJECTED);
                if (accepted && mProgressSupported) {
                    // After acceptance the sender waits for progress reports. Each report re-arms
                    // this alive timeout, so a receiver that stays silent longer than the timeout
                    // yields MSG_FT_APPALIVE_RSP.
                    startTimer(FileTransferUtil.getSPAliveTimeout(mTransportChecker.getCurrentTransportType()));
                }
                // arg1 is the ResultStatus ordinal and arg2 is the reason code from the response.
                post(FileTransferUtil.MSG_FT_SETUP_RSP, response.getResult().ordinal(), response.getReason());
            } else if (FileTransferUtil.FT_PROGRESS_SEND.equals(msgId) && mRole == FileTransferServiceRole.SENDER) {
                // the receiver is alive: wait for its next report
                startTimer(FileTransferUtil.getSPAliveTimeout(mTransportChecker.getCurrentTransportType()));
            } else if (FileTransferUtil.FT_COMPLETE_REQ.equals(msgId) && mRole == FileTransferServiceRole.SENDER) {
                // The sender's alive timeout ends here. The state moves to RECEIVED, the answer is
                // written, the state moves to RESPONDED, and only then is the owner told.
                stopTimer();
                mCurrentState.setState(FileTransferUtil.FT_TRANSFER_COMPLETE_RECEIVED);
                write(new CtrlResponse(FileTransferUtil.FT_COMPLETE_RSP, ResultStatus.RESULT_SCCESS, 0,
                    json.getString("fileName")).toJson());
                mCurrentState.setState(FileTransferUtil.FT_TRANSFER_COMPLETE_RESPONDED);
                post(FileTransferUtil.MSG_FT_COMPLETE_REQ, 0, 0);
            } else if (FileTransferUtil.FT_COMPLETE_RSP.equals(msgId) && mRole == FileTransferServiceRole.RECEIVER) {
                CtrlResponse response = new CtrlResponse();
                response.fromJson(json);
                stopTimer();
                mCurrentState.setState(FileTransferUtil.FT_TRANSFER_COMPLETE_SENTCFMRCVD);
                post(FileTransferUtil.MSG_FT_COMPLETE_RSP, response.getResult().ordinal(), response.getReason());
            } else if (FileTransferUtil.FT_CANCEL_REQ.equals(msgId)) {
                stopTimer();
                // arg2 tells the owner how far the transfer had come when the peer cancelled it
                int state = mCurrentState.getState();
                // A cancel without a reason counts as ERROR_USER_CANCELLED; the same reason is
                // echoed in the answer and posted as arg1.
                int reason = json.optInt("reason", FileTransferUtil.ERROR_USER_CANCELLED);
                mCurrentState.setState(FileTransferUtil.FT_TRANSFER_CANCEL_RECIEVED);
                write(new CtrlResponse(FileTransferUtil.FT_CANCEL_RSP, ResultStatus.RESULT_SCCESS, reason,
                    json.getString("fileName")).toJson());
                mCurrentState.setState(FileTransferUtil.FT_TRANSFER_CANCEL_RESPONDED);
                post(FileTransferUtil.MSG_FT_CANCEL_REQ, reason, state);
            } else if (FileTransferUtil.FT_CANCEL_RSP.equals(msgId)) {
                CtrlResponse response = new CtrlResponse();
                response.fromJson(json);
                stopTimer();
                mCurrentState.setState(FileTransferUtil.FT_TRANSFER_CANCEL_SENTCFMRCVD);
                post(FileTransferUtil.MSG_FT_CANCEL_RSP, response.getResult().ordinal(), response.getReason());
            } else {
                SASPLog.w(TAG, "Command dropped: " + msgId + " for " + mRole);
            }
        } catch (JSONException | IllegalArgumentException e) {
            SASPLog.e(TAG, "Invalid command dropped: " + e.getMessage());
        }
    }

    /**
     * Stores the request, marks FT_SETUP_REQUESTED, writes the request, then arms the setup
     * timeout chosen by the current transport type; if no answer comes, that timeout reports it.
     */
    public void sendSetupRequest(SetupRequest request) {
        mRequest = request;
        try {
            JSONObject json = new CtrlRequest(FileTransferUtil.FT_SETUP_REQ, request.getFileName()).toJson();
            json.put("id", request.getTransactionId());
            json.put("fileSize", request.getFileSize());
            json.put("sourcePath", request.getSourceFilePath());
            json.put("destinationPath", request.getDestinationFilePath());
            json.put("accessoryId", request.getAccessoryId());
            json.put("containerId", request.getContainerId());
            json.put("peerId", request.getPeerId());
            mCurrentState.setState(FileTransferUtil.FT_SETUP_REQUESTED);
            write(json);
            startTimer(FileTransferUtil.getSetupTimeout(mTransportChecker.getCurrentTransportType()));
        } catch (JSONException e) {
            SASPLog.e(TAG, "sendSetupRequest: " + e.getMessage());
        }
    }

    /**
     * Either role can cancel. The reason travels in the message, the state becomes
     * FT_TRANSFER_CANCEL_SENT, and the control timeout waits for FT_CANCEL_RSP.
     */
    public void sendCancelRequest(CancelRequest cancelRequest) {
        try {
            JSONObject json = new CtrlRequest(FileTransferUtil.FT_CANCEL_REQ, cancelRequest.getFileName()).toJson();
            json.put("reason", cancelRequest.getReason());
            mCurrentState.setState(FileTransferUtil.FT_TRANSFER_CANCEL_SENT);
            write(json);
            startTimer(FileTransferUtil.getCtrlTimeout(mTransportChecker.getCurrentTransportType()));
        } catch (JSONException e) {
            SASPLog.e(TAG, "sendCancelRequest: " + e.getMessage());
        }
    }

    /**
     * Answers the peer's setup request: code is the reason sent with a rejection.
     */
    public boolean confirmSetup(int code, boolean accept) {
        // Without a stored setup request there is no file name to answer with, so nothing is sent.
        if (mRequest == null) {
            SASPLog.w(TAG, "confirmSetup: no setup request");
            return false;
        }
        try {
            mCurrentState.setState(accept ? FileTransferUtil.FT_SETUP_ACCEPTED : FileTransferUtil.FT_SETUP_REJECTED);
            // Accepting sends RESULT_SCCESS with reason 0; rejecting sends RESULT_FAILURE with
            // code. For example, confirmSetup(7, false) sends reason 7, while confirmSetup(7,
            // true) sends 0.
            return write(new CtrlResponse(FileTransferUtil.FT_SETUP_RSP,
                accept ? ResultStatus.RESULT_SCCESS : ResultStatus.RESULT_FAILURE, accept ? 0 : code,
                mRequest.getFileName()).toJson());
        } catch (JSONException e) {
            SASPLog.e(TAG, "confirmSetup: " + e.getMessage());
            return false;
        }
    }

    /**
     * Receiver side: each report re-arms the sender's alive timer. For a 0.1 peer nothing is sent,
     * which matches a sender that never started that timer.
     */
    public void sendProgressToSender(long progress) {
        if (mProgressSupported) {
            try {
                write(new ProgressResponse(progress).toJson());
            } catch (JSONException e) {
                SASPLog.e(TAG, "sendProgressToSender: " + e.getMessage());
            }
        }
    }

    /**
     * Receiver side, once the data is in: asks the sender to confirm, then waits the control
     * timeout for FT_COMPLETE_RSP. Without a setup request it does nothing.
     */
    public void sendCompletionRequest() {
        if (mRequest == null) {
            return;
        }
        try {
            mCurrentState.setState(FileTransferUtil.FT_TRANSFER_COMPLETE_SENT);
            write(new CtrlRequest(FileTransferUtil.FT_COMPLETE_REQ, mRequest.getFileName()).toJson());
            startTimer(FileTransferUtil.getCtrlTimeout(mTransportChecker.getCurrentTransportType()));
        } catch (JSONException e) {
            SASPLog.e(TAG, "sendCompletionRequest: " + e.getMessage());
        }
    }

    /**
     * Only stops the pending timeout, so no timeout message reaches the owner after teardown.
     */
    public void cleanup() {
        stopTimer();
    }

    private boolean write(JSONObject json) {
        return mWriter.write(json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Posts what with two int args to the owner; used for every event except timeouts and setup
     * requests.
     */
    private void post(int what, int arg1, int arg2) {
        Message msg = mHandler.obtainMessage(what, arg1, arg2);
        mHandler.sendMessage(msg);
    }

    /**
     * Removing first keeps at most one timeout pending, so each call restarts the countdown from
     * now.
     */
    private void startTimer(int timeout) {
        mTimerHandler.removeCallbacks(mTimeout);
        mTimerHandler.postDelayed(mTimeout, timeout);
    }

    private void stopTimer() {
        mTimerHandler.removeCallbacks(mTimeout);
    }
}
