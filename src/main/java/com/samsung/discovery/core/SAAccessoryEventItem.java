/*
 * Carries one accessory event. The accessory id and event code are fixed at construction, the
 * second constructor can also take an error code, and service-request details are added later
 * through setServiceRequestParams. Callers read everything back through the getters. Nothing here
 * checks that the event code is one of the three ACCESSORY_ constants.
 */
package com.samsung.discovery.core;

import com.samsung.accessory.api.SAFrameworkServiceDescription;

public class SAAccessoryEventItem {

    public static final int ACCESSORY_DISCONNECTED = 1;
    public static final int ACCESSORY_SERVICE_REQUEST_RECEIVED = 2;
    public static final int ACCESSORY_DORMANT = 3;

    /**
     * mError stays ERROR_NONE (0) when the two-argument constructor is used, because an int field
     * defaults to 0.
     */
    public static final int ERROR_NONE = 0;
    public static final int ERROR_DISCONNECTED_NETWORK_FAILURE = 0x102;
    public static final int ERROR_PACKET = 0x02;

    private final long mAccessoryId;

    private final int mEventCode;
    private int mError;
    private String mProfileId;
    private String mProviderId;
    private long mConsumerId;
    private SAFrameworkServiceDescription mServiceDescription;
    private long mTransactionId;

    public SAAccessoryEventItem(long accessoryId, int eventCode) {
        mAccessoryId = accessoryId;
        mEventCode = eventCode;
    }

    public SAAccessoryEventItem(long accessoryId, int eventCode, int error) {
        mAccessoryId = accessoryId;
        mEventCode = eventCode;
        mError = error;
    }

    /**
     * connectionId is stored as the consumer id and comes back from getConsumerId. Until this is
     * called, the string fields and the description are null and the long fields are 0.
     */
    public void setServiceRequestParams(String profileId, String providerId, long connectionId, long transactionId, SAFrameworkServiceDescription serviceDescription) {
        mProfileId = profileId;
        mProviderId = providerId;
        mConsumerId = connectionId;
        mServiceDescription = serviceDescription;
        mTransactionId = transactionId;
    }


    public long getAccessoryId() {
        return mAccessoryId;
    }

    public long getConsumerId() {
        return mConsumerId;
    }

    public String getProviderId() {
        return mProviderId;
    }

    public String getProfileId() {
        return mProfileId;
    }

    public int getErrorCode() {
        return mError;
    }

    public int getEventCode() {
        return mEventCode;
    }

    public SAFrameworkServiceDescription getServiceDescription() {
        return mServiceDescription;
    }

    public long getTransactionId() {
        return mTransactionId;
    }
}
