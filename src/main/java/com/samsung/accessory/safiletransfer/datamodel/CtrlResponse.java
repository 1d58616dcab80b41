/*
 * Carries a message id, a ResultStatus, an int reason and a file name, either as JSON or as a
 * Parcel. In both forms the status travels as its enum ordinal and is turned back with
 * ResultStatus.fromInt, so both sides depend on the enum's declaration order.
 */
package com.samsung.accessory.safiletransfer.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class CtrlResponse implements Parcelable {

    private String msgId;

    private ResultStatus result;

    private String fileName;

    private int reason;


    public CtrlResponse() {
    }

    public CtrlResponse(String msgId, ResultStatus result, int reason, String fileName) {

        this.msgId = msgId;
        this.result = result;
        this.reason = reason;
        this.fileName = fileName;

    }


    public String getMsgId() {
        return msgId;
    }

    public ResultStatus getResult() {
        return result;
    }

    public int getReason() {
        return reason;
    }

    public String getFileName() {
        return fileName;
    }

    public JSONObject toJson() throws JSONException {

        JSONObject data = new JSONObject();

        data.put("msgId", msgId);
        // The ordinal is what gets written, so RESULT_SCCESS becomes 0 and RESULT_FAILURE becomes
        // 1; reordering the enum changes the encoding.
        data.put("result", result.ordinal());
        data.put("reason", reason);
        data.put("fileName", fileName);


        return data;

    }

    public void fromJson(JSONObject data) throws JSONException {

        msgId = data.getString("msgId");
        // A stored result other than 0 or 1 makes fromInt throw IllegalArgumentException, not
        // JSONException.
        result = ResultStatus.fromInt(data.getInt("result"));
        reason = data.getInt("reason");
        fileName = data.getString("fileName");

    }


    public static final Parcelable.Creator<CtrlResponse> CREATOR = new Parcelable.Creator<CtrlResponse>() {
        @Override
        public CtrlResponse createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the reads happen in constructor order
            // msgId, result, reason, fileName, which matches writeToParcel.
            return new CtrlResponse(source.readString(), ResultStatus.fromInt(source.readInt()), source.readInt(), source.readString());
        }

        @Override
        public CtrlResponse[] newArray(int size) {
            return new CtrlResponse[size];
        }
    };


    // interface implementation
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(msgId);
        dest.writeInt(result.ordinal());
        dest.writeInt(reason);
        dest.writeString(fileName);

    }


}
