/*
 * Carries the setup data of one file transfer and lets it pass between Android components as a
 * Parcelable. Only the destination path can change after construction. writeToParcel and
 * CREATOR.createFromParcel must write and read the eight values in the same order, because a
 * Parcel stores no field names.
 */
package com.samsung.accessory.safiletransfer.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One file transfer as the setup request describes it. On the sender the peer id is the peer agent
 * that gets the file and the container id the local agent; the receiver reads the peer id as its
 * own agent.
 */
public class SetupRequest implements Parcelable {
    private int transactionId;
    private String fileName;
    private String sourceFilePath;
    private String destinationFilePath;
    /**
     * A long, so sizes past the int range still fit.
     */
    private long fileSize;
    private long accessoryId;
    private String containerId;
    private String peerId;

    public SetupRequest(int transactionId, String fileName, String sourceFilePath, String destinationFilePath,
                        long fileSize, long accessoryId, String containerId, String peerId) {
        this.transactionId = transactionId;
        this.fileName = fileName;
        this.sourceFilePath = sourceFilePath;
        this.destinationFilePath = destinationFilePath;
        this.fileSize = fileSize;
        this.accessoryId = accessoryId;
        this.containerId = containerId;
        this.peerId = peerId;
    }

    public int getTransactionId() {
        return transactionId;
    }

    public String getFileName() {
        return fileName;
    }

    public String getSourceFilePath() {
        return sourceFilePath;
    }

    public String getDestinationFilePath() {
        return destinationFilePath;
    }

    /**
     * The only setter. Every other field keeps the value the constructor or the Parcel gave it.
     */
    public void setDestinationFilePath(String destinationFilePath) {
        this.destinationFilePath = destinationFilePath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public long getAccessoryId() {
        return accessoryId;
    }

    public String getContainerId() {
        return containerId;
    }

    public String getPeerId() {
        return peerId;
    }

    @Override
    public String toString() {
        return "SetupRequest[id:" + transactionId + " file:" + fileName + " size:" + fileSize + " src:" + sourceFilePath
            + " dest:" + destinationFilePath + " accessory:" + accessoryId + " container:" + containerId + " peer:" + peerId + "]";
    }

    public static final Parcelable.Creator<SetupRequest> CREATOR = new Parcelable.Creator<SetupRequest>() {
        @Override
        public SetupRequest createFromParcel(Parcel source) {
            // Reads in the constructor's parameter order, which is also the order writeToParcel
            // writes: an int, three strings, two longs, then two strings. Moving one read or write
            // on either side shifts every value after it into the wrong field.
            return new SetupRequest(source.readInt(), source.readString(), source.readString(), source.readString(),
                source.readLong(), source.readLong(), source.readString(), source.readString());
        }

        @Override
        public SetupRequest[] newArray(int size) {
            return new SetupRequest[size];
        }
    };

    /**
     * Returns 0 because no file descriptors are written into the Parcel.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * This order is the format CREATOR reads back. The flags argument does not change what is
     * written.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(transactionId);
        dest.writeString(fileName);
        dest.writeString(sourceFilePath);
        dest.writeString(destinationFilePath);
        dest.writeLong(fileSize);
        dest.writeLong(accessoryId);
        dest.writeString(containerId);
        dest.writeString(peerId);
    }
}
