/*
 * Sends one file over the data channel. prepareToSend opens the input and must come before
 * startSending, which otherwise reports ERROR_FILE_IO at once. The worker thread runs send: it
 * reads chunks sized for the current transport, prefixes each with a one-byte sequence number,
 * writes it through ChannelWriter, posts progress and sleeps the transport's delay. cleanup raises
 * mStopped and interrupts the thread. Errors are suppressed once stopped, and the stream is closed
 * exactly once under a lock.
 */
package com.samsung.accessory.safiletransfer;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.samsung.accessory.safiletransfer.datamodel.SetupRequest;
import com.samsung.accessory.utils.logging.SASPLog;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Sends a file on the data channel on its own thread, in packets of the transport's length: a
 * 1-byte message id (the packet's sequence number) and the chunk. Each packet sent gives 508 with
 * the bytes sent so far; a write that fails gives 1, a file that cannot be read gives 2.
 */
public class BinaryDataSender {
    private static final String TAG = "BinaryDataSender";

    private final Context mContext;
    private final Handler mHandler;
    private final ChannelWriter mWriter;
    private final TransportTypeChecker mTransportChecker;
    private InputStream mInput;
    private Thread mThread;
    /**
     * Volatile because cleanup writes it on the caller's thread while send reads it on the worker
     * thread.
     */
    private volatile boolean mStopped;

    public BinaryDataSender(Context context, Handler handler, ChannelWriter writer, TransportTypeChecker transportTypeChecker) {
        mContext = context;
        mHandler = handler;
        mWriter = writer;
        mTransportChecker = transportTypeChecker;
    }

    /**
     * path is a file path or a content URI.
     */
    public void prepareToSend(String path, SetupRequest request) {
        try {
            if (path.startsWith("content:") || path.startsWith("file:")) {
                mInput = mContext.getContentResolver().openInputStream(Uri.parse(path));
            } else {
                mInput = new FileInputStream(path);
            }
            SASPLog.d(TAG, "prepareToSend: " + request);
        } catch (IOException | SecurityException e) {
            SASPLog.e(TAG, "Cannot read " + path + ": " + e.getMessage());
            // A null input is what makes startSending report the failure instead of starting a
            // thread.
            mInput = null;
        }
    }

    public void startSending() {
        if (mInput == null) {
            mHandler.sendEmptyMessage(FileTransferUtil.ERROR_FILE_IO);
            return;
        }
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                send();
            }
        }, "FT-DataSender");
        mThread.start();
    }

    private void send() {
        // Chunk size and delay are fixed once at the start, so a transport change during the
        // transfer keeps the first sizes.
        int transport = mTransportChecker.getCurrentTransportType();
        byte[] chunk = new byte[FileTransferUtil.getChunkLengthForSender(transport)];
        int delay = FileTransferUtil.getPacketSendDelay(transport);
        long sent = 0;
        int sequence = 0;
        try {
            // an empty file still goes out as one packet, which completes it on the receiver
            for (int read = mInput.read(chunk); read >= 0 || sequence == 0; read = mInput.read(chunk)) {
                // Turns the -1 of an empty file into 0, so that single packet holds only the
                // message id.
                read = Math.max(read, 0);
                byte[] packet = new byte[read + FileTransferUtil.MSG_ID_LENGTH];
                // The cast keeps the low 8 bits, so the sequence wraps: sequence 256 goes out as 0
                // again.
                packet[0] = (byte) sequence++;
                System.arraycopy(chunk, 0, packet, FileTransferUtil.MSG_ID_LENGTH, read);
                // Checked before writing, so a stop requested during the read sends no further
                // packet.
                if (mStopped) {
                    return;
                }
                if (!mWriter.write(packet)) {
                    // A write that fails because cleanup stopped the transfer is not reported as
                    // an error.
                    if (!mStopped) {
                        mHandler.sendEmptyMessage(FileTransferUtil.ERROR_CHANNEL_IO);
                    }
                    return;
                }
                sent += read;
                Bundle progress = new Bundle();
                progress.putLong("progress", sent);
                FileTransferUtil.sendMessage(mHandler, FileTransferUtil.MSG_FT_PROGRESS_DATA, progress);
                // An interrupt from cleanup during this sleep ends the loop through
                // InterruptedException, with no error sent to the handler.
                Thread.sleep(delay);
            }
        } catch (IOException e) {
            SASPLog.e(TAG, "File read failed: " + e.getMessage());
            if (!mStopped) {
                mHandler.sendEmptyMessage(FileTransferUtil.ERROR_FILE_IO);
            }
        } catch (InterruptedException e) {
            SASPLog.d(TAG, "Sending stopped");
        } finally {
            // Runs on every exit, including the early returns, so the worker thread always closes
            // its own stream.
            close();
        }
    }

    /**
     * Once a thread exists, the thread closes the stream in its finally block; otherwise the
     * stream is closed here directly.
     */
    public void cleanup() {
        mStopped = true;
        if (mThread != null) {
            mThread.interrupt();
        } else {
            close();
        }
    }

    /**
     * Synchronized because the caller thread (via cleanup) and the worker thread can both close
     * the stream.
     */
    private synchronized void close() {
        if (mInput != null) {
            try {
                mInput.close();
            } catch (IOException e) {
                SASPLog.w(TAG, "close: " + e.getMessage());
            }
            mInput = null;
        }
    }
}
