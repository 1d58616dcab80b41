/*
 * Holds one service channel's id and four quality-of-service settings, which the constructor
 * stores as given and the getters return unchanged.
 */
package com.samsung.accessory.api;

public class SAFrameworkServiceChannelDescription {
    /**
     * Named values for the class, data-rate and priority settings; the two reliability values, 4
     * and 5, lie outside the ranges the other groups use.
     */
    public static final int CLASS_FILETRANSFER = 0;
    public static final int CLASS_OTHER = 1;
    public static final int CLASS_STREAMING = 2;
    public static final int DATARATE_HIGH = 1;
    public static final int DATARATE_LOW = 0;
    public static final int PRIORITY_HIGH = 2;
    public static final int PRIORITY_LOW = 0;
    public static final int PRIORITY_MEDIUM = 1;
    public static final int RELIABILITY_DISABLE = 4;
    public static final int RELIABILITY_ENABLE = 5;
    private final int mChannelId;
    private int mQosClass;
    private int mQosDataRate;
    private int mQosPriority;
    private int mQosType;

    /**
     * Arguments come in the order priority, data rate, type, class, which differs from the field
     * order. None is range-checked, so any int is stored.
     */
    public SAFrameworkServiceChannelDescription(int channelId, int qosPriority, int qosDataRate, int qosType, int qosClass) {
        this.mChannelId = channelId;
        this.mQosPriority = qosPriority;
        this.mQosDataRate = qosDataRate;
        this.mQosType = qosType;
        this.mQosClass = qosClass;
    }

    public int getChannelId() {
        return this.mChannelId;
    }

    public int getPriority() {
        return this.mQosPriority;
    }

    public int getDataRate() {
        return this.mQosDataRate;
    }

    public int getType() {
        return this.mQosType;
    }

    /**
     * Named getClassType because Object.getClass is final and cannot be redeclared.
     */
    public int getClassType() {
        return this.mQosClass;
    }
}
