/*
 * Holds one service's settings as read-only values. The package-private constructor sets every
 * field once, and public getters return them unchanged. The two feature flags are the exception:
 * they are stored as ints and reported as booleans.
 */
package com.samsung.android.sdk.accessory;

import java.util.ArrayList;
import java.util.List;

public class SAServiceProfile {
    /**
     * Transport codes are distinct powers of two (2, 1, 4, 8), so each one takes its own bit.
     */
    public static final int TRANSPORT_TYPE_BT = 2;
    public static final int TRANSPORT_TYPE_WIFI = 1;
    public static final int TRANSPORT_TYPE_BLE = 4;
    public static final int TRANSPORT_TYPE_USB = 8;
    public static final int ROLE_PROVIDER = 0;
    public static final int ROLE_CONSUMER = 1;
    public static final int FEATURE_ENABLED = 1;
    public static final int FEATURE_DISABLED = 0;
    public static final int SERVICE_LIMIT_ANY = 0;
    public static final int SERVICE_LIMIT_ONE_ACCESSORY = 1;
    public static final int SERVICE_LIMIT_ONE_PEERAGENT = 2;
    protected static final String SDK_VERSION = "SDK_VERSION";
    private String mAppName;
    private String mId;
    private String mName;
    private String mRole;
    private String mServiceImpl;
    private String mVersion;
    private int mServiceLimit;
    private int mServiceTimeout;
    private int mTransportType;
    /**
     * These flags are stored as ints, and their getters treat only 1 (FEATURE_ENABLED) as true.
     */
    private int isMexSupported;
    private int isSocketSupported;
    /**
     * The single constructor always replaces this empty list with the caller's list reference as
     * given, so a null argument leaves this field null.
     */
    private List<SAServiceChannel> mServiceChannelList = new ArrayList();

    /**
     * Only classes in this package can create profiles, and no argument is checked.
     */
    SAServiceProfile(String appName, String id, String name, String role, String serviceImpl, String version, int serviceLimit, int serviceTimeout, int transportType, List<SAServiceChannel> serviceChannelList, int isMexSupported, int isSocketSupported) {
        this.mAppName = appName;
        this.mId = id;
        this.mName = name;
        this.mRole = role;
        this.mServiceImpl = serviceImpl;
        this.mVersion = version;
        this.mServiceLimit = serviceLimit;
        this.mServiceTimeout = serviceTimeout;
        this.mTransportType = transportType;
        this.mServiceChannelList = serviceChannelList;
        this.isMexSupported = isMexSupported;
        this.isSocketSupported = isSocketSupported;
    }

    public String getAppName() {
        return this.mAppName;
    }

    public String getId() {
        return this.mId;
    }

    public String getName() {
        return this.mName;
    }

    public String getRole() {
        return this.mRole;
    }

    public String getServiceImpl() {
        return this.mServiceImpl;
    }

    public String getVersion() {
        return this.mVersion;
    }

    public int getServiceLimit() {
        return this.mServiceLimit;
    }

    public int getServiceTimeout() {
        return this.mServiceTimeout;
    }

    public int getTransportType() {
        return this.mTransportType;
    }

    public List<SAServiceChannel> getServiceChannelList() {
        // Returns the stored list itself, so changes made through it alter this profile's
        // channels.
        return this.mServiceChannelList;
    }

    public boolean isMexSupported() {
        // Any value other than 1, such as 0 or 2, yields false.
        return this.isMexSupported == 1;
    }

    public boolean isSocketSupported() {
        return this.isSocketSupported == 1;
    }
}
