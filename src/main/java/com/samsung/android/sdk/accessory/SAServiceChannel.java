package com.samsung.android.sdk.accessory;

/**
 * Fields are set only in the constructors.
 */
public class SAServiceChannel {
    /**
     * Define the data rate.
     */
    public static final int DATARATE_LOW = 0;
    public static final int DATARATE_HIGH = 1;

    /**
     * Define the priority.
     */
    public static final int PRIORITY_LOW = 0;
    public static final int PRIORITY_MEDIUM = 1;
    public static final int PRIORITY_HIGH = 2;

    /**
     * Define the reliability.
     */
    public static final int RELIABILITY_DISABLE = 0;
    public static final int RELIABILITY_ENABLE = 1;

    private int mDataRate;
    private int mPriority;
    private int mReliability;
    private int mChannelId;

    /**
     * Constructor
     * 
     * @param channelId
     *            the channel ID of the channel.
     */
    SAServiceChannel(int channelId) {
        // Only the channel ID comes from the caller; the other three settings all default to 0,
        // meaning low rate, low priority and reliability disabled.
        this.mChannelId = channelId;
        this.mDataRate = SAServiceChannel.DATARATE_LOW;
        this.mPriority = SAServiceChannel.PRIORITY_LOW;
        this.mReliability = SAServiceChannel.RELIABILITY_DISABLE;
    }

    /**
     * Stores the values as given with no range check, so callers in this package must pass the
     * constants above; any other int comes back unchanged from the getters.
     */
    SAServiceChannel(int channelId, int dataRate, int priority, int reliability) {
        this.mChannelId = channelId;
        this.mDataRate = dataRate;
        this.mPriority = priority;
        this.mReliability = reliability;
    }

    /**
     * get channel ID
     * 
     * @return : the channel ID
     */
    public int getChannelId() {
        return this.mChannelId;
    }

    /**
     * get data rate
     * 
     * @return : the data rate
     */
    public int getDataRate() {
        return this.mDataRate;
    }

    /**
     * get priority
     * 
     * @return : the priority
     */
    public int getPriority() {
        return this.mPriority;
    }

    /**
     * get reliability
     * 
     * @return : the reliability
     */
    public int getReliability() {
        return this.mReliability;
    }
}
