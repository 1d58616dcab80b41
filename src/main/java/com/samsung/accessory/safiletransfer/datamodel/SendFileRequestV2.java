/*
 * Carries the same send description as SendFileRequest plus a file size, file name and file URI,
 * under the same capitalized key style. toJson writes all ten fields. fromJSON requires the five
 * identifiers and the three file keys and, as in SendFileRequest, treats the package and agent
 * class names as optional.
 */
package com.samsung.accessory.safiletransfer.datamodel;

import org.json.JSONException;
import org.json.JSONObject;

public class SendFileRequestV2 {
    private String mSrcFilePath;
    private String mDestFilePath;
    private String mPeerID;
    private String mContainerID;
    private long mAccessoryID;

    /**
     * The file metadata is a required part of this form: fromJSON reads these keys without any
     * presence check.
     */
    private long mFileSize;
    private String mFileName;
    private String mFileURI;

    private String mPackageName;
    private String mAgentClassName;

    public String getSrcFilePath() {
        return mSrcFilePath;
    }

    public String getDestFilePath() {
        return mDestFilePath;
    }

    public String getPeerID() {
        return mPeerID;
    }

    public String getContainerID() {
        return mContainerID;
    }

    public long getAccessoryID() {
        return mAccessoryID;
    }

    public long getFileSize() { return mFileSize; }

    public String getFileName() { return mFileName; }

    public String getFileURI() { return mFileURI; }

    public String getPackageName() {
        return mPackageName;
    }

    public String getAgentClassName() {
        return mAgentClassName;
    }

    public SendFileRequestV2() {
    }

    /**
     * The parameters map one-to-one onto the fields in declaration order, with the two long values
     * in fifth and sixth position.
     */
    public SendFileRequestV2(String SrcFilePath, String DestFilePath, String PeerID, String ContainerID, long AccessoryID, long FileSize, String FileName, String FileURI, String PackageName, String AgentClassName) {
        mSrcFilePath = SrcFilePath;
        mDestFilePath = DestFilePath;
        mPeerID = PeerID;
        mContainerID = ContainerID;
        mAccessoryID = AccessoryID;

        mFileSize = FileSize;
        mFileName = FileName;
        mFileURI = FileURI;

        mPackageName = PackageName;
        mAgentClassName = AgentClassName;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject client = new JSONObject();
        client.put("SourcePath", mSrcFilePath);
        client.put("DestinationPath", mDestFilePath);
        client.put("PeerId", mPeerID);
        client.put("ContainerId", mContainerID);
        client.put("AccessoryId", mAccessoryID);

        client.put("FileSize", mFileSize);
        client.put("FileName", mFileName);
        client.put("FileURI", mFileURI);

        client.put("PackageName", mPackageName);
        client.put("AgentClassName", mAgentClassName);
        return client;
    }

    /**
     * The message must be a String, else the cast throws ClassCastException.
     */
    public void fromJSON(Object message) throws JSONException {
        JSONObject client = new JSONObject((String) message);
        mSrcFilePath = client.getString("SourcePath");
        mDestFilePath = client.getString("DestinationPath");
        mPeerID = client.getString("PeerId");
        mContainerID = client.getString("ContainerId");
        mAccessoryID = client.getLong("AccessoryId");

        // JSON made by SendFileRequest lacks "FileSize", so parsing it here throws JSONException
        // after the five identifier fields were already overwritten.
        mFileSize = client.getLong("FileSize");
        mFileName = client.getString("FileName");
        mFileURI  = client.getString("FileURI");

        // This is the same optional tail as in SendFileRequest: an absent "PackageName" leaves
        // both name fields untouched, while a present one makes "AgentClassName" mandatory.
        if (client.opt("PackageName") != null) {
            mPackageName = client.getString("PackageName");
            mAgentClassName = client.getString("AgentClassName");
        }
    }
}
