/*
 * Describes one service an accessory offers: friendly name, container and provider ids, profile
 * id, ASP version, role, connectivity flags, its channel list, and a service limit and timeout.
 * Three constructors take overlapping fields in different orders, and CREATOR uses the second
 * because it matches the parcel layout. writeToParcel leaves out the limit and timeout, so a plain
 * round trip resets them to 0; SAServiceDescriptionV2 carries them separately.
 */
package com.samsung.accessory.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class SAServiceDescription implements Parcelable {

    private int mRole;
    private int mConnectivityFlags;
    private String mFriendlyName;
    private String mContainerId;
    /**
     * Every constructor overwrites this default, with null if given null; getChannelsSupported
     * then swaps a null for an empty list.
     */
    private List<SAServiceChannelDescription> mChannelDescriptions = new ArrayList<>();
    private String mAspVersion;
    private String mProfileId;
    private String mProviderId;
    private int mServiceLimit;
    private int mServiceTimeout;

    /**
     * All three constructors take eight arguments that begin String, String, List, so the call is
     * chosen by arguments four to eight: (int, int, String, String, String) here, (int, String,
     * String, String, int) next, and (int, int, String, int, int) last.
     */
    public SAServiceDescription(
            String friendlyName,
            String aspVersion,
            List<SAServiceChannelDescription> channelDescriptions,
            int role,
            int connectivityFlags,
            String profileId,
            String providerId,
            String containerId) {

        this.mRole = role;
        this.mConnectivityFlags = connectivityFlags;
        this.mFriendlyName = friendlyName;
        this.mContainerId = containerId;
        this.mChannelDescriptions = channelDescriptions;
        this.mAspVersion = aspVersion;
        this.mProfileId = profileId;
        this.mProviderId = providerId;
        this.mServiceLimit = 0;
        this.mServiceTimeout = 0;
    }

    /**
     * Parameter order matches writeToParcel's field order so CREATOR can pass its reads in
     * sequence; here the second String is the container id, while in the other two constructors it
     * is the ASP version.
     */
    public SAServiceDescription(
            String friendlyName,
            String containerId,
            List<SAServiceChannelDescription> channelDescriptions,
            int connectivityFlags,
            String providerId,
            String profileId,
            String version,
            int role) {
        this.mConnectivityFlags = connectivityFlags;
        this.mFriendlyName = friendlyName;
        this.mContainerId = containerId;
        this.mChannelDescriptions = channelDescriptions;
        this.mProviderId = providerId;
        this.mProfileId = profileId;
        this.mAspVersion = version;
        this.mRole = role;
        this.mServiceLimit = 0;
        this.mServiceTimeout = 0;
    }

    /**
     * Container and provider ids become empty strings rather than null; limit and timeout come
     * from the caller.
     */
    public SAServiceDescription(
            String friendlyName,
            String aspVersion,
            List<SAServiceChannelDescription> channelDescriptions,
            int role,
            int connectivityFlags,
            String profileId,
            int serviceLimit,
            int serviceTimeout) {

        this.mRole = role;
        this.mConnectivityFlags = connectivityFlags;
        this.mFriendlyName = friendlyName;
        this.mContainerId = "";
        this.mChannelDescriptions = channelDescriptions;
        this.mAspVersion = aspVersion;
        this.mProfileId = profileId;
        this.mProviderId = "";
        this.mServiceLimit = serviceLimit;
        this.mServiceTimeout = serviceTimeout;
    }

    public String getFriendlyName() {

        return this.mFriendlyName;
    }

    public String getContainerId() {

        return this.mContainerId;
    }

    public String getServiceProfileId() {

        return this.mProfileId;
    }

    /**
     * Returns the connectivity flags, the same value as getConnectivityFlags.
     */
    public int getTransportId() {

        return this.mConnectivityFlags;
    }

    public String getProviderId() {

        return this.mProviderId;
    }

    public String getAspVersion() {

        return this.mAspVersion;
    }

    public int getRole() {

        return this.mRole;
    }

    public int getServiceLimit() {
        return this.mServiceLimit;
    }

    /**
     * SAServiceDescriptionV2 calls this and setServiceTimeout after reading, since the base parcel
     * has neither value.
     */
    public void setServiceLimit(int limit) {
        this.mServiceLimit = limit;
    }

    public int getServiceTimeout() {
        return this.mServiceTimeout;
    }

    public void setServiceTimeout(int timeout) {
        this.mServiceTimeout = timeout;
    }

    /**
     * Stores the empty list it creates for null, so the returned list is always the live field and
     * additions made through it are kept.
     */
    public List<SAServiceChannelDescription> getChannelsSupported() {

        if (mChannelDescriptions == null) {
            mChannelDescriptions = new ArrayList<>();
        }
        return this.mChannelDescriptions;
    }

    // The framework side reads these fields under the names of SAFrameworkServiceDescription.
    public String getComponentId() {
        return mProviderId;
    }

    public String getUuid() {
        return mContainerId;
    }

    public String getProfileId() {
        return mProfileId;
    }

    public int getConnectivityFlags() {
        return mConnectivityFlags;
    }

    public List<SAServiceChannelDescription> getChannelDescriptions() {
        return getChannelsSupported();
    }

    @Override
    public int describeContents() {

        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(this.mFriendlyName);
        dest.writeString(this.mContainerId);
        // CREATOR reads into a fresh ArrayList, so a rebuilt description always has a non-null
        // channel list.
        dest.writeList(this.mChannelDescriptions);
        dest.writeInt(this.mConnectivityFlags);
        dest.writeString(this.mProviderId);
        dest.writeString(this.mProfileId);
        dest.writeString(this.mAspVersion);
        dest.writeInt(this.mRole);
    }

    public static final Creator<SAServiceDescription> CREATOR = new Creator<SAServiceDescription>() {

        @Override
        public SAServiceDescription createFromParcel(Parcel in) {

            List<SAServiceChannelDescription> channelDescriptions =
                    new ArrayList<>();

            String friendlyName = in.readString();
            String containerId = in.readString();

            in.readList(channelDescriptions,
                        SAServiceChannelDescription.class.getClassLoader());

            int connectivityFlags = in.readInt();

            String providerId = in.readString();

            String profileId = in.readString();

            String aspVersion = in.readString();

            int role = in.readInt();

            return new SAServiceDescription(
                    friendlyName,
                    containerId,
                    channelDescriptions,
                    connectivityFlags,
                    providerId,
                    profileId,
                    aspVersion,
                    role);
        }

        @Override
        public SAServiceDescription[] newArray(int size) {

            return new SAServiceDescription[size];
        }
    };
}
