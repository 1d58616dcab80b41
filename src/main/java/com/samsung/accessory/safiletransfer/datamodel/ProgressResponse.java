/*
 * Reports a transfer progress value as JSON under "msgId" and "progress"; the constructor that
 * takes a value fixes msgId to "filetransfer-receive-progress".
 */
package com.samsung.accessory.safiletransfer.datamodel;

import org.json.JSONException;
import org.json.JSONObject;

public class ProgressResponse {

        private String msgId;

        private long mProgress;


        public ProgressResponse() {
                // This form is left for fromJson to fill; calling toJson on it instead drops the
                // msgId key, because org.json's put removes a key whose value is null.
                msgId = null;
                mProgress = 0;
        }

        public ProgressResponse(long progress) {

                this.msgId = "filetransfer-receive-progress";
                mProgress = progress;

        }


        public long getProgress() {
                return mProgress;
        }


        public JSONObject toJson() throws JSONException {

                JSONObject data = new JSONObject();

                data.put("msgId", msgId);
                data.put("progress", mProgress);

                return data;

        }


        public void fromJson(JSONObject data) throws JSONException {

                msgId = data.getString("msgId");
                mProgress = data.getLong("progress");

        }


}
