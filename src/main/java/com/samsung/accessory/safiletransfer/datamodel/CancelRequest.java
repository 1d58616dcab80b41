/*
 * Holds a cancel request for one file transfer: a numeric reason and the file's name. Both are
 * fixed by the constructor, with no setters, and toString formats them for logging.
 */
package com.samsung.accessory.safiletransfer.datamodel;

public class CancelRequest {
    private int reason;
    private String fileName;

    public CancelRequest(int reason, String fileName) {
        this.reason = reason;
        this.fileName = fileName;
    }

    public int getReason() {
        return reason;
    }

    public String getFileName() {
        return fileName;
    }

    @Override
    public String toString() {
        return "CancelRequest[file:" + fileName + " reason:" + reason + "]";
    }
}
