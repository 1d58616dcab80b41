// Stand-in for the accessory SDK's peer agent (outside code no registry serves): a service of an accessory that an agent can connect to.
package com.samsung.android.sdk.accessory;

import android.os.Parcel;
import android.os.Parcelable;

public class SAPeerAgent implements Parcelable {
    private final String mPeerId;
    private final String mProfileId;
    private final String mProfileVersion;
    private final SAPeerAccessory mAccessory;

    SAPeerAgent(String peerId, String profileId, String profileVersion, SAPeerAccessory accessory) {
        mPeerId = peerId;
        mProfileId = profileId;
        mProfileVersion = profileVersion;
        mAccessory = accessory;
    }

    /**
     * The agent (component) id of the peer service on its accessory.
     */
    public String getPeerId() {
        return mPeerId;
    }

    public String getProfileId() {
        return mProfileId;
    }

    public String getProfileVersion() {
        return mProfileVersion;
    }

    public SAPeerAccessory getAccessory() {
        return mAccessory;
    }

    public long getAccessoryId() {
        return mAccessory.getId();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPeerId);
        dest.writeString(mProfileId);
        dest.writeString(mProfileVersion);
        mAccessory.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<SAPeerAgent> CREATOR = new Parcelable.Creator<SAPeerAgent>() {
        public SAPeerAgent createFromParcel(Parcel in) {
            return new SAPeerAgent(in.readString(), in.readString(), in.readString(),
                    SAPeerAccessory.CREATOR.createFromParcel(in));
        }

        public SAPeerAgent[] newArray(int size) {
            return new SAPeerAgent[size];
        }
    };
}
