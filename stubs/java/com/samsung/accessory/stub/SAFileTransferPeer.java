// Stand-in for a wearable accessory (a device), its file-transfer part: the accessory's end of /system/filetransfer.
package com.samsung.accessory.stub;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import com.samsung.accessory.safiletransfer.FileTransferUtil;
import com.samsung.accessory.safiletransfer.datamodel.CtrlRequest;
import com.samsung.accessory.safiletransfer.datamodel.CtrlResponse;
import com.samsung.accessory.safiletransfer.datamodel.ProgressResponse;
import com.samsung.accessory.safiletransfer.datamodel.ResultStatus;

/**
 * The accessory's end of a file-transfer service connection, as the app's CommandManager and
 * BinaryData* define it: JSON control messages ("msgId" filetransfer-*) on channel 100, data packets
 * (a 1-byte sequence number, then the chunk) on channel 101. Files the app sends are written to the
 * folder under their destination's name; {@link #offer} sends a file of the folder to an agent of
 * the app. Options: --ft-folder DIR, --ft-reject 1 (refuse the app's files), --ft-cancel-at BYTES
 * (the accessory cancels a transfer once that much has moved), --ft-silent 1 (it never answers the
 * app's setup requests).
 */
public class SAFileTransferPeer {
    static final int CHANNEL_COMMAND = 100;
    static final int CHANNEL_DATA = 101;
    private static final int CHUNK = FileTransferUtil.getChunkLengthForSender(2);

    /** The service connection's channels. */
    public interface Channel {
        void send(int channelId, byte[] data) throws IOException;
    }

    private final File mFolder;
    private final Channel mChannel;
    private final boolean mReject;
    private final long mCancelAt;
    private final boolean mSilent;
    private String mFileName;
    private long mFileSize;
    private long mMoved;
    private OutputStream mOutput;
    private volatile boolean mSending;
    private int mNextId = 1000;
    private volatile int mRefusal = -1;

    public SAFileTransferPeer(File folder, Channel channel, boolean reject, long cancelAt, boolean silent) {
        mFolder = folder;
        mChannel = channel;
        mReject = reject;
        mCancelAt = cancelAt;
        mSilent = silent;
    }

    private static void log(String line) {
        System.out.println("[accessory] FT " + line);
    }

    /** A control message, built with the app's own data model (CtrlRequest, CtrlResponse, ProgressResponse). */
    private void command(JSONObject json) throws IOException {
        mChannel.send(CHANNEL_COMMAND, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject response(String msgId, String fileName, boolean success, int reason) throws JSONException {
        return new CtrlResponse(msgId, success ? ResultStatus.RESULT_SCCESS : ResultStatus.RESULT_FAILURE, reason, fileName).toJson();
    }

    public synchronized void onReceive(int channelId, byte[] data) throws IOException {
        try {
            if (channelId == CHANNEL_DATA) {
                receiveData(data);
            } else {
                onCommand(new JSONObject(new String(data, StandardCharsets.UTF_8)));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void onCommand(JSONObject json) throws IOException, JSONException {
        String msgId = json.getString("msgId").substring("filetransfer-".length());
        log("received " + msgId);
        switch (msgId) {
            case "setup-req": {
                if (mSilent) {
                    break;
                }
                mFileName = new File(json.optString("destinationPath", json.getString("fileName"))).getName();
                mFileSize = json.getLong("fileSize");
                mMoved = 0;
                if (!mReject) {
                    mOutput = new FileOutputStream(new File(mFolder, mFileName));
                }
                command(response(FileTransferUtil.FT_SETUP_RSP, json.getString("fileName"), !mReject, mReject ? 9 : 0));
                mFileName = json.getString("fileName");
                break;
            }
            case "setup-rsp": {
                CtrlResponse response = new CtrlResponse();
                response.fromJson(json);
                if (response.getResult() == ResultStatus.RESULT_SCCESS) {
                    startSending();
                } else {
                    mRefusal = response.getReason();
                    log("offer refused, reason " + mRefusal);
                }
                break;
            }
            case "complete-req":
                command(response(FileTransferUtil.FT_COMPLETE_RSP, json.getString("fileName"), true, 0));
                log("sent " + mFileName + " " + mMoved + " bytes");
                break;
            case "cancel-req":
                mSending = false;
                closeOutput();
                command(response(FileTransferUtil.FT_CANCEL_RSP, json.getString("fileName"), true, json.optInt("reason", 9)));
                log("cancelled by the app, reason " + json.optInt("reason", 9));
                break;
            case "cancel-rsp":
            case "complete-rsp":
            case "receive-progress":
                break;
            default:
                log("not understood: " + msgId);
        }
    }

    private void receiveData(byte[] data) throws IOException, JSONException {
        if (mOutput == null) {
            return;
        }
        mOutput.write(data, 1, data.length - 1);
        mMoved += data.length - 1;
        command(new ProgressResponse(mMoved).toJson().put("fileName", mFileName));
        if (mCancelAt > 0 && mMoved >= mCancelAt && mMoved < mFileSize) {
            closeOutput();
            command(new CtrlRequest(FileTransferUtil.FT_CANCEL_REQ, mFileName).toJson().put("reason", 9));
            log("cancelled receiving " + mFileName);
        } else if (mMoved >= mFileSize) {
            closeOutput();
            log("received " + mFileName + " " + mMoved + " bytes");
            command(new CtrlRequest(FileTransferUtil.FT_COMPLETE_REQ, mFileName).toJson());
        }
    }

    /**
     * Offers a file of the folder to the app's agent.
     */
    public synchronized void offer(String name, String appAgentId) throws IOException {
        File file = new File(mFolder, name);
        mFileName = name;
        mFileSize = file.length();
        mMoved = 0;
        try {
            command(new CtrlRequest(FileTransferUtil.FT_SETUP_REQ, name).toJson().put("id", mNextId++).put("fileSize", mFileSize)
                    .put("sourcePath", file.getPath()).put("destinationPath", name).put("peerId", appAgentId));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        log("offered " + name + " (" + mFileSize + " bytes)");
    }

    /** The reason the app gave when it last refused an offer, -1 before any. */
    public int refusal() {
        return mRefusal;
    }

    private void startSending() {
        mSending = true;
        final File file = new File(mFolder, mFileName);
        new Thread(() -> {
            byte[] chunk = new byte[CHUNK];
            try (InputStream in = new FileInputStream(file)) {
                int sequence = 0;
                for (int read = in.read(chunk); mSending && (read >= 0 || sequence == 0); read = in.read(chunk)) {
                    read = Math.max(read, 0);
                    byte[] packet = new byte[read + 1];
                    packet[0] = (byte) sequence++;
                    System.arraycopy(chunk, 0, packet, 1, read);
                    mChannel.send(CHANNEL_DATA, packet);
                    synchronized (this) {
                        mMoved += read;
                        if (mCancelAt > 0 && mMoved >= mCancelAt && mMoved < mFileSize) {
                            mSending = false;
                            command(new CtrlRequest(FileTransferUtil.FT_CANCEL_REQ, mFileName).toJson().put("reason", 9));
                            log("cancelled sending " + mFileName);
                        }
                    }
                }
            } catch (IOException | JSONException e) {
                log("send failed: " + e);
            }
        }, "FT-Peer").start();
    }

    public synchronized void onConnectionLost() {
        mSending = false;
        closeOutput();
        log("connection lost");
    }

    private void closeOutput() {
        if (mOutput != null) {
            try {
                mOutput.close();
            } catch (IOException e) {
                log("close: " + e);
            }
            mOutput = null;
        }
    }
}
