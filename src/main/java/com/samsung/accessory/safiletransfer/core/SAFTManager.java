/*
 * Coordinates every transfer of the process through one shared instance. Each send gets a fresh
 * transaction id and enters a queue with its path. processQueue hands one request at a time to the
 * provider, preferring one for the accessory served last; requestProcessQueue, or a failure of the
 * current send, starts the next. An incoming offer is held in mReceiving until a client answers
 * through receiveFile. Agent callbacks become reports on ResultReceivers, and ended and
 * processQueue give up the foreground once nothing is sent or received. Methods that touch the
 * queue or the current transfers are synchronized on this object.
 */
package com.samsung.accessory.safiletransfer.core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.samsung.accessory.safiletransfer.FTConsumerImpl;
import com.samsung.accessory.safiletransfer.FTProviderImpl;
import com.samsung.accessory.safiletransfer.FTServiceCallback;
import com.samsung.accessory.safiletransfer.FileEventCallback;
import com.samsung.accessory.safiletransfer.FileTransferUtil;
import com.samsung.accessory.safiletransfer.datamodel.CancelRequest;
import com.samsung.accessory.safiletransfer.datamodel.CtrlResponse;
import com.samsung.accessory.safiletransfer.datamodel.OnErrorMessage;
import com.samsung.accessory.safiletransfer.datamodel.OnMultipleErrorMessage;
import com.samsung.accessory.safiletransfer.datamodel.OnTransferCompleteMsg;
import com.samsung.accessory.safiletransfer.datamodel.OnTransferProgressMsg;
import com.samsung.accessory.safiletransfer.datamodel.RemoteAgent;
import com.samsung.accessory.safiletransfer.datamodel.ResultStatus;
import com.samsung.accessory.safiletransfer.datamodel.SetupRequest;
import com.samsung.accessory.utils.logging.SASPLog;
import com.samsung.accessory.worker.SAFTWorkManagerUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs the file transfers of the client apps: owns the provider (sending) and consumer (receiving)
 * agents, queues the files to send (one at a time, the next of the same accessory first) and
 * reports to the clients' ResultReceivers: the result code names the event, "data" holds its JSON.
 */
public class SAFTManager implements FileEventCallback, FTServiceCallback {
    private static final String TAG = "SAFTManager";

    /**
     * Result codes passed to ResultReceiver.send; the JSON under EXTRA_DATA has a different shape
     * for each code.
     */
    public static final int RESULT_FILE_REQUEST = 0;
    public static final int RESULT_PROGRESS = 1;
    public static final int RESULT_COMPLETE = 2;
    public static final int RESULT_ERROR = 3;
    public static final int RESULT_MULTIPLE_ERROR = 4;
    public static final String EXTRA_DATA = "data";

    private static SAFTManager sManager;

    private final Context mContext;
    private final FTProviderImpl mProvider;
    private final FTConsumerImpl mConsumer;
    /** Receivers registered by the clients, by their hash code: they hear of every transfer. */
    private final Map<Integer, ResultReceiver> mCallbacks = new ConcurrentHashMap<Integer, ResultReceiver>();
    /** The receiver of a transfer sent with sendFileV2, by transaction id. */
    private final Map<Integer, ResultReceiver> mTransferReceivers = new ConcurrentHashMap<Integer, ResultReceiver>();
    /**
     * Files waiting to be sent, in call order; the file being sent sits in mSending instead.
     */
    private final LinkedList<SetupRequest> mQueue = new LinkedList<SetupRequest>();
    /**
     * The path each queued id will be pushed from: fileUri when given, otherwise the source path.
     * It is removed when the file is dispatched or cancelled.
     */
    private final Map<Integer, String> mPaths = new ConcurrentHashMap<Integer, String>();
    /**
     * The request handed to the provider; while it is null, processQueue may start the next one.
     */
    private SetupRequest mSending;
    /**
     * The latest file offer from a peer; receiveFile answers only this one.
     */
    private SetupRequest mReceiving;
    /**
     * Stays -1 until the first dispatch, so the first pick is simply the head of the queue.
     */
    private long mLastAccessoryId = -1;
    /**
     * Ids start at 1, so -1, used for grouped and failed reports, never matches a transfer.
     */
    private int mNextTransactionId = 1;
    /**
     * True from taking the wake lock and starting the foreground worker until onServiceBackground
     * asks SAFTService to stop the foreground.
     */
    private boolean mForeground;

    private SAFTManager(Context context) {
        mContext = context;
        FileTransferUtil.setContext(context);
        // creating the agents registers /system/filetransfer (both roles) with the framework
        mProvider = new FTProviderImpl(context);
        mProvider.registerFileEventCallback(this);
        mProvider.registerServiceCallback(this);
        mConsumer = new FTConsumerImpl(context);
        mConsumer.registerFileEventCallback(this);
        mConsumer.registerServiceCallback(this);
    }

    /**
     * Synchronized so that concurrent first calls create a single instance; any context passed in
     * later calls is ignored.
     */
    public static synchronized SAFTManager getManager(Context context) {
        if (sManager == null) {
            sManager = new SAFTManager(context.getApplicationContext());
        }
        return sManager;
    }

    /**
     * A null receiver unregisters the hash code and returns whether one was registered; a second
     * receiver for the same hash code replaces the first.
     */
    public boolean registerCallback(int hashcode, ResultReceiver receiver) {
        if (receiver == null) {
            return mCallbacks.remove(hashcode) != null;
        }
        mCallbacks.put(hashcode, receiver);
        return true;
    }

    public Bundle sendFile(String srcPath, String destPath, RemoteAgent agent, long fileSize, String fileName,
                           String fileUri, String packageName, String agentClassName) {
        return sendFileV2(srcPath, destPath, agent, fileSize, fileName, fileUri, packageName, agentClassName, null);
    }

    /**
     * Queues a file for the peer agent; the Bundle gives its "transactionId", or an "errorCode"
     * when the source file is missing.
     */
    public Bundle sendFileV2(String srcPath, String destPath, RemoteAgent agent, long fileSize, String fileName,
                             String fileUri, String packageName, String agentClassName, ResultReceiver receiver) {
        Bundle result = new Bundle();
        // A non-empty fileUri wins over srcPath; the reference test below relies on path being
        // that very fileUri object in that case.
        String path = (fileUri != null && !fileUri.isEmpty()) ? fileUri : srcPath;
        if (path == fileUri) {
            SASPLog.d(TAG, "sendFile: " + fileName + " from " + fileUri);
        } else {
            // For a plain path the size and name are read from the file and override the caller's
            // values; for example, a size of 0 passed for a 2048-byte file becomes 2048.
            File file = new File(srcPath);
            if (!file.isFile()) {
                SASPLog.w(TAG, "sendFile: no file " + srcPath);
                result.putInt("transactionId", -1);
                result.putInt("errorCode", FileTransferUtil.ERROR_FILE_NOT_FOUND);
                return result;
            }
            fileSize = file.length();
            fileName = file.getName();
        }
        // Id allocation, queueing and dispatch happen under the lock, so ids stay unique; if
        // nothing is being sent, this file is pushed before its id is returned.
        synchronized (this) {
            int id = mNextTransactionId++;
            SetupRequest request = new SetupRequest(id, fileName, srcPath, destPath, fileSize, agent.getAccessoryId(),
                agent.getLocalAgentId(), agent.getPeerAgentId());
            SASPLog.i(TAG, "sendFile: " + request + " [" + packageName + "] " + agentClassName);
            if (receiver != null) {
                mTransferReceivers.put(id, receiver);
            }
            mPaths.put(id, path);
            mQueue.add(request);
            processQueue();
            result.putInt("transactionId", id);
        }
        return result;
    }

    public synchronized int receiveFile(int id, String destPath, String fileUri, boolean accept) {
        if (mReceiving == null || mReceiving.getTransactionId() != id) {
            SASPLog.w(TAG, "receiveFile: no file request " + id);
            return FileTransferUtil.ERROR_TRANSACTION_NOT_FOUND;
        }
        // A non-empty fileUri is passed as the write target, otherwise destPath itself.
        mConsumer.confirmRequest(id, destPath, (fileUri != null && !fileUri.isEmpty()) ? fileUri : destPath, accept);
        if (accept) {
            // Only an accepted offer asks for the foreground.
            onServiceForeground();
        }
        return FileTransferUtil.ERROR_NONE;
    }

    public synchronized int cancelFile(int id) {
        // A file still in the queue is cancelled locally: no peer knows of it yet, so it is
        // removed and reported as a user cancel at once.
        for (Iterator<SetupRequest> it = mQueue.iterator(); it.hasNext(); ) {
            SetupRequest request = it.next();
            if (request.getTransactionId() == id) {
                it.remove();
                mPaths.remove(id);
                // Reported before ended runs, so a receiver given through sendFileV2 for this id
                // still gets it.
                reportError(id, new CtrlResponse(FileTransferUtil.FT_CANCEL_RSP, ResultStatus.RESULT_SCCESS,
                    FileTransferUtil.ERROR_USER_CANCELLED, request.getFileName()));
                ended(id);
                return FileTransferUtil.ERROR_NONE;
            }
        }
        // A file in flight is cancelled through its agent, and nothing is reported here.
        if (mSending != null && mSending.getTransactionId() == id) {
            mProvider.requestCancel(new CancelRequest(FileTransferUtil.ERROR_USER_CANCELLED, mSending.getFileName()));
        } else if (mReceiving != null && mReceiving.getTransactionId() == id) {
            mConsumer.requestCancel(new CancelRequest(FileTransferUtil.ERROR_USER_CANCELLED, mReceiving.getFileName()));
        } else {
            return FileTransferUtil.ERROR_TRANSACTION_NOT_FOUND;
        }
        return FileTransferUtil.ERROR_NONE;
    }

    /**
     * Cancels every transfer of a local agent: the queued ones are reported together.
     */
    public synchronized int cancelAll(String agentId) {
        // Queued requests and the one being sent match on containerId; the one being received
        // matches on peerId.
        List<Integer> ids = new ArrayList<Integer>();
        for (Iterator<SetupRequest> it = mQueue.iterator(); it.hasNext(); ) {
            SetupRequest request = it.next();
            if (agentId != null && agentId.equals(request.getContainerId())) {
                it.remove();
                ids.add(request.getTransactionId());
            }
        }
        boolean found = !ids.isEmpty();
        if (found) {
            int[] cancelled = new int[ids.size()];
            for (int i = 0; i < cancelled.length; i++) {
                cancelled[i] = ids.get(i);
                mPaths.remove(cancelled[i]);
                // Receivers are dropped first, so the grouped report, sent with id -1, reaches
                // every registered callback; for example, ids 4 and 7 go out together in one
                // RESULT_MULTIPLE_ERROR.
                mTransferReceivers.remove(cancelled[i]);
            }
            String message = FileTransferUtil.getErrorMessage(new CtrlResponse(FileTransferUtil.FT_CANCEL_RSP,
                ResultStatus.RESULT_SCCESS, FileTransferUtil.ERROR_USER_CANCELLED, ""));
            try {
                report(RESULT_MULTIPLE_ERROR, -1, new OnMultipleErrorMessage(cancelled,
                    FileTransferUtil.ERROR_USER_CANCELLED, message).toJSON());
            } catch (JSONException e) {
                SASPLog.e(TAG, "cancelAll: " + e.getMessage());
            }
        }
        if (mSending != null && agentId != null && agentId.equals(mSending.getContainerId())) {
            found = true;
            mProvider.requestCancel(new CancelRequest(FileTransferUtil.ERROR_USER_CANCELLED, mSending.getFileName()));
        }
        if (mReceiving != null && agentId != null && agentId.equals(mReceiving.getPeerId())) {
            found = true;
            mConsumer.requestCancel(new CancelRequest(FileTransferUtil.ERROR_USER_CANCELLED, mReceiving.getFileName()));
        }
        // Counts as found when any queued, sending or receiving transfer matched.
        return found ? FileTransferUtil.ERROR_NONE : FileTransferUtil.ERROR_TRANSACTION_NOT_FOUND;
    }

    /**
     * True when no queued file goes to this accessory, so its connection can be closed.
     */
    public synchronized boolean isConnectionCloseRequired(long accessoryId) {
        // Only queued requests are checked, so the request in mSending does not count.
        for (SetupRequest request : mQueue) {
            if (request.getAccessoryId() == accessoryId) {
                return false;
            }
        }
        return true;
    }

    /**
     * A peer offers a file: the clients are asked, and answer with receiveFile.
     */
    @Override
    public synchronized void onFileRequest(SetupRequest request, String packageName, String agentClassName) {
        // A new offer replaces any earlier mReceiving.
        mReceiving = request;
        try {
            JSONObject json = new JSONObject();
            json.put("id", request.getTransactionId());
            json.put("fileName", request.getFileName());
            json.put("fileSize", request.getFileSize());
            json.put("sourcePath", request.getSourceFilePath());
            json.put("destinationPath", request.getDestinationFilePath());
            json.put("accessoryId", request.getAccessoryId());
            json.put("peerId", request.getPeerId());
            json.put("containerId", request.getContainerId());
            json.put("packageName", packageName);
            json.put("agentClassName", agentClassName);
            // The offer goes to the receiver registered for this id if there is one, otherwise to
            // every registered callback.
            report(RESULT_FILE_REQUEST, request.getTransactionId(), json);
        } catch (JSONException e) {
            SASPLog.e(TAG, "onFileRequest: " + e.getMessage());
        }
    }

    @Override
    public synchronized void requestProcessQueue() {
        // Clearing mSending first is what lets processQueue dispatch the next file.
        mSending = null;
        processQueue();
    }

    @Override
    public synchronized void onTransferComplete(SetupRequest request) {
        int id = request.getTransactionId();
        try {
            report(RESULT_COMPLETE, id, new OnTransferCompleteMsg(id, request.getSourceFilePath(),
                request.getDestinationFilePath()).toJSON());
        } catch (JSONException e) {
            SASPLog.e(TAG, "onTransferComplete: " + e.getMessage());
        }
        // ended clears only mReceiving, so a finished send stays in mSending until
        // requestProcessQueue runs.
        ended(id);
    }

    @Override
    public synchronized void onError(int id, CtrlResponse response) {
        // Reported first, while the transfer's own receiver is still mapped; a failed send then
        // frees the slot, and the next file starts before ended runs.
        reportError(id, response);
        if (mSending != null && mSending.getTransactionId() == id) {
            mSending = null;
            processQueue();
        }
        ended(id);
    }

    @Override
    public void onProgressChanged(int id, long transferredBytes) {
        try {
            report(RESULT_PROGRESS, id, new OnTransferProgressMsg(id, transferredBytes).toJSON());
        } catch (JSONException e) {
            SASPLog.e(TAG, "onProgressChanged: " + e.getMessage());
        }
    }

    /**
     * Keeps the process in the foreground while files move: SAFTService is started in the
     * foreground from a worker.
     */
    @Override
    public synchronized void onServiceForeground() {
        // The send in flight decides when there is one, otherwise the offer being received.
        SetupRequest request = (mSending != null) ? mSending : mReceiving;
        // mForeground limits the wake lock and worker to one per busy period; FileTransferUtil
        // decides whether this request needs them.
        if (!mForeground && FileTransferUtil.isFTServiceForegroundRequired(request)) {
            mForeground = true;
            FileTransferUtil.acquireWakeLockForService(mContext, "FTCore:Service");
            SAFTWorkManagerUtils.createFTWorkerForForegroundNotification(mContext);
        }
    }

    @Override
    public synchronized void onServiceBackground() {
        // Nothing is sent when already in the background, so repeated idle checks do no work.
        if (mForeground) {
            mForeground = false;
            Intent intent = new Intent(mContext, SAFTService.class);
            intent.setAction(SAFTService.ACTION_STOP_FOREGROUND);
            mContext.startService(intent);
        }
    }

    public synchronized boolean isForeground() {
        return mForeground;
    }

    private void processQueue() {
        // When busy or empty there is nothing to dispatch, and the foreground is given up only
        // when neither a send nor a receive is running.
        if (mSending != null || mQueue.isEmpty()) {
            if (mSending == null && mReceiving == null) {
                onServiceBackground();
            }
            return;
        }
        // Picks the earliest request for the accessory served last, otherwise the head; for
        // example, with a queue of [acc 2, acc 5, acc 5] and acc 5 served last, the second entry
        // is sent.
        SetupRequest next = mQueue.getFirst();
        for (SetupRequest request : mQueue) {
            if (request.getAccessoryId() == mLastAccessoryId) {
                next = request;
                break;
            }
        }
        mQueue.remove(next);
        mSending = next;
        // Set before onServiceForeground, which then judges by this request.
        mLastAccessoryId = next.getAccessoryId();
        onServiceForeground();
        // remove hands over the path and forgets it in one step.
        mProvider.pushFile(mPaths.remove(next.getTransactionId()), next);
    }

    /**
     * Called for each finished, failed or locally cancelled transfer: drops its receiver, clears a
     * matching offer, and leaves the foreground when nothing is sending or receiving.
     */
    private void ended(int id) {
        mTransferReceivers.remove(id);
        if (mReceiving != null && mReceiving.getTransactionId() == id) {
            mReceiving = null;
        }
        if (mSending == null && mReceiving == null) {
            onServiceBackground();
        }
    }

    private void reportError(int id, CtrlResponse response) {
        try {
            report(RESULT_ERROR, id, new OnErrorMessage(id, response.getReason(),
                FileTransferUtil.getErrorMessage(response)).toJSON());
        } catch (JSONException e) {
            SASPLog.e(TAG, "onError: " + e.getMessage());
        }
    }

    /**
     * Each event goes to one place: the transfer's own receiver if sendFileV2 gave one, otherwise
     * every registered callback; with two clients registered, for example, progress of a sendFile
     * transfer is sent twice, once to each.
     */
    private void report(int resultCode, int id, JSONObject json) {
        Bundle data = new Bundle();
        data.putString(EXTRA_DATA, json.toString());
        ResultReceiver receiver = mTransferReceivers.get(id);
        if (receiver != null) {
            receiver.send(resultCode, data);
        } else {
            for (ResultReceiver callback : mCallbacks.values()) {
                callback.send(resultCode, data);
            }
        }
    }
}
