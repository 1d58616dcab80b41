/*
 * Carries a message id and a file name, which can be written as JSON under "msgId" and "fileName"
 * or as a Parcel for Binder transfer.
 */
package com.samsung.accessory.safiletransfer.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class CtrlRequest implements Parcelable {


    private String msgId;

    private String fileName;


    public CtrlRequest() {
    }

    public CtrlRequest(String msgId, String fileName) {

        this.msgId = msgId;

        this.fileName = fileName;

    }


    public String getMsgId() {
        return msgId;
    }

    public String getFileName() { return fileName; }


    public JSONObject toJson() throws JSONException {

            JSONObject data = new JSONObject();

            data.put("msgId", msgId);
            data.put("fileName", fileName);


            return data;

    }


    /**
     * Takes an already parsed JSONObject; if "fileName" is missing, msgId has already been
     * overwritten when JSONException is thrown.
     */
    public void fromJson(JSONObject data) throws JSONException {

        msgId = data.getString("msgId");
        fileName = data.getString("fileName");

    }



    /**
     * Reads the two strings in the order writeToParcel writes them, msgId then fileName; changing
     * one order without the other swaps the fields.
     */
    public static final Creator<CtrlRequest> CREATOR = new Creator<CtrlRequest>() {
        public CtrlRequest createFromParcel(Parcel source) {
            return new CtrlRequest(source.readString(), source.readString());
        }

        public CtrlRequest[] newArray(int size) {
            return new CtrlRequest[size];
        }
    };

    // interface implementation
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(msgId);
        dest.writeString(fileName);
    }
}
