/*
 * Receives one file over the data channel. prepareToReceive must run first: it takes the announced
 * size and opens the output, either a ContentResolver stream or a FileOutputStream on the "_temp"
 * file. Each handleChunk call then appends the packet's payload, adds it to mReceived and posts
 * progress. When the total reaches the size it closes the stream and renames the temp file.
 * cleanup and deleteRecvFile close the stream and remove files, and mComplete decides which files
 * survive.
 */
package com.samsung.accessory.safiletransfer;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.samsung.accessory.safiletransfer.datamodel.SetupRequest;
import com.samsung.accessory.utils.logging.SASPLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the packets of the data channel (a 1-byte message id, then the chunk) to a "_temp" file
 * beside the path asked for, or straight to a content URI, and moves it to its name once the
 * announced size has arrived. Each packet gives 508 with the bytes received so far, the whole file
 * 509, a write that fails 2.
 */
public class BinaryDataReceiver {
    private static final String TAG = "BinaryDataReceiver";

    private final Handler mHandler;
    private final Context mContext;
    private OutputStream mOutput;
    /**
     * Both files stay null when the target is a URI, so no rename or file deletion happens then.
     */
    private File mTempFile;
    private File mFile;
    private long mFileSize;
    private long mReceived;
    /**
     * Once set, later chunks are ignored and cleanup keeps the finished file.
     */
    private boolean mComplete;

    public BinaryDataReceiver(Handler handler, Context context) {
        mHandler = handler;
        mContext = context;
    }

    public boolean prepareToReceive(SetupRequest request, String filePath) {
        mFileSize = request.getFileSize();
        try {
            // Only "content:" and "file:" paths go through the ContentResolver; a null path takes
            // the file branch.
            if (filePath != null && (filePath.startsWith("content:") || filePath.startsWith("file:"))) {
                mOutput = mContext.getContentResolver().openOutputStream(Uri.parse(filePath));
            } else {
                mTempFile = new File(FileTransferUtil.getNewFileName(request.getFileName(), filePath, "FT"));
                String name = mTempFile.getPath();
                // Drops the 5-character "_temp" suffix; for instance a temp name "/x/a.txt_temp"
                // gives the final file "/x/a.txt".
                mFile = new File(name.substring(0, name.length() - "_temp".length()));
                mOutput = new FileOutputStream(mTempFile);
            }
        } catch (IOException | SecurityException e) {
            SASPLog.e(TAG, "prepareToReceive: " + e.getMessage());
            return false;
        }
        // openOutputStream can return null, which also makes this false.
        return mOutput != null;
    }

    public void handleChunk(byte[] data) {
        if (mOutput == null || mComplete) {
            return;
        }
        try {
            // The payload is the packet minus its message id. A packet of only the id adds 0 bytes
            // but still posts progress, and for a 0-byte file it completes the transfer.
            int length = data.length - FileTransferUtil.MSG_ID_LENGTH;
            mOutput.write(data, FileTransferUtil.MSG_ID_LENGTH, length);
            mReceived += length;
            Bundle progress = new Bundle();
            progress.putLong("progress", mReceived);
            FileTransferUtil.sendMessage(mHandler, FileTransferUtil.MSG_FT_PROGRESS_DATA, progress);
            // Uses >= so an overshoot still completes: with size 1000 and 400-byte payloads, the
            // third packet brings the total to 1200 and finishes, all 1200 bytes written.
            if (mReceived >= mFileSize) {
                mOutput.close();
                mOutput = null;
                // A failed rename lands in the catch as ERROR_FILE_IO with mOutput already null
                // and mComplete false, so further chunks are ignored and cleanup deletes the temp
                // file.
                if (mTempFile != null && !mTempFile.renameTo(mFile)) {
                    throw new IOException("Cannot rename " + mTempFile + " to " + mFile);
                }
                mComplete = true;
                SASPLog.i(TAG, "File received: " + mReceived + " bytes");
                mHandler.sendEmptyMessage(FileTransferUtil.MSG_FT_TRANSFER_COMPLETE);
            }
        } catch (IOException e) {
            SASPLog.e(TAG, "File write failed: " + e.getMessage());
            mHandler.sendEmptyMessage(FileTransferUtil.ERROR_FILE_IO);
        }
    }

    /**
     * Removes the final file too, so a completed transfer is undone as well.
     */
    public void deleteRecvFile() {
        close();
        if (mTempFile != null) {
            mTempFile.delete();
        }
        if (mFile != null) {
            mFile.delete();
        }
    }

    /**
     * A file that did not arrive whole is removed.
     */
    public void cleanup() {
        close();
        if (!mComplete && mTempFile != null) {
            mTempFile.delete();
        }
    }

    private void close() {
        if (mOutput != null) {
            try {
                mOutput.close();
            } catch (IOException e) {
                SASPLog.w(TAG, "close: " + e.getMessage());
            }
            mOutput = null;
        }
    }
}
