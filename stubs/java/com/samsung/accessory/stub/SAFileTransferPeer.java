// Stand-in for a wearable accessory (a device), its file-transfer part: the accessory's end of /system/filetransfer.
package com.samsung.accessory.stub;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
    private static final int CHUNK = 32 * 1024 - 1;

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

    /** A flat JSON object, as the control messages are (the program runs without the app's libraries). */
    static final class Json {
        private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"((?:\\\\.|[^\"\\\\])*)\"|[^,}\\s]+)");
        private final Map<String, Object> mFields = new LinkedHashMap<>();

        Json put(String key, Object value) {
            mFields.put(key, value);
            return this;
        }

        static Json parse(String text) {
            Json json = new Json();
            Matcher m = FIELD.matcher(text);
            while (m.find()) {
                json.mFields.put(m.group(1), m.group(3) != null ? m.group(3).replaceAll("\\\\(.)", "$1") : m.group(2));
            }
            return json;
        }

        String getString(String key) {
            return String.valueOf(mFields.get(key));
        }

        String optString(String key, String fallback) {
            return mFields.containsKey(key) ? getString(key) : fallback;
        }

        long getLong(String key) {
            return Long.parseLong(getString(key));
        }

        int getInt(String key) {
            return (int) getLong(key);
        }

        int optInt(String key, int fallback) {
            return mFields.containsKey(key) ? getInt(key) : fallback;
        }

        @Override
        public String toString() {
            StringBuilder b = new StringBuilder("{");
            for (Map.Entry<String, Object> e : mFields.entrySet()) {
                b.append(b.length() > 1 ? "," : "").append('"').append(e.getKey()).append("\":");
                Object v = e.getValue();
                b.append(v instanceof Number ? v.toString()
                        : '"' + String.valueOf(v).replace("\\", "\\\\").replace("\"", "\\\"") + '"');
            }
            return b.append('}').toString();
        }
    }

    private void command(Json json) throws IOException {
        mChannel.send(CHANNEL_COMMAND, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Json message(String msgId, String fileName) {
        return new Json().put("msgId", "filetransfer-" + msgId).put("fileName", fileName);
    }

    private static Json response(String msgId, String fileName, boolean success, int reason) {
        return message(msgId, fileName).put("result", success ? 0 : 1).put("reason", reason);
    }

    public synchronized void onReceive(int channelId, byte[] data) throws IOException {
        if (channelId == CHANNEL_DATA) {
            receiveData(data);
            return;
        }
        Json json = Json.parse(new String(data, StandardCharsets.UTF_8));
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
                command(response("setup-rsp", json.getString("fileName"), !mReject, mReject ? 9 : 0));
                mFileName = json.getString("fileName");
                break;
            }
            case "setup-rsp":
                if (json.getInt("result") == 0) {
                    startSending();
                } else {
                    mRefusal = json.getInt("reason");
                    log("offer refused, reason " + mRefusal);
                }
                break;
            case "complete-req":
                command(response("complete-rsp", json.getString("fileName"), true, 0));
                log("sent " + mFileName + " " + mMoved + " bytes");
                break;
            case "cancel-req":
                mSending = false;
                closeOutput();
                command(response("cancel-rsp", json.getString("fileName"), true, json.optInt("reason", 9)));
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

    private void receiveData(byte[] data) throws IOException {
        if (mOutput == null) {
            return;
        }
        mOutput.write(data, 1, data.length - 1);
        mMoved += data.length - 1;
        command(message("receive-progress", mFileName).put("progress", mMoved));
        if (mCancelAt > 0 && mMoved >= mCancelAt && mMoved < mFileSize) {
            closeOutput();
            command(message("cancel-req", mFileName).put("reason", 9));
            log("cancelled receiving " + mFileName);
        } else if (mMoved >= mFileSize) {
            closeOutput();
            log("received " + mFileName + " " + mMoved + " bytes");
            command(message("complete-req", mFileName));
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
        command(message("setup-req", name).put("id", mNextId++).put("fileSize", mFileSize)
                .put("sourcePath", file.getPath()).put("destinationPath", name).put("peerId", appAgentId));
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
                            command(message("cancel-req", mFileName).put("reason", 9));
                            log("cancelled sending " + mFileName);
                        }
                    }
                }
            } catch (IOException e) {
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
