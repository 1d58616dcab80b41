/*
 * Value object for one service channel: its id plus QoS priority, data rate and type, with no
 * setters. Each QoS value has two getters that return the same field, such as getChannelPriority
 * and getPriority. It parcels as four ints in the constructor's argument order, so
 * createFromParcel can feed the reads straight into the constructor.
 */
package com.samsung.accessory.api;

import android.os.Parcel;
import android.os.Parcelable;

public class SAServiceChannelDescription implements Parcelable {

    private int m_ChannelId;
    private int m_QosPriority;
    private int m_QosDataRate;
    private int m_QosType;

    public int getChannelId() {
        return this.m_ChannelId;
    }

    public int getChannelPriority() {
        return this.m_QosPriority;
    }

    public int getChannelDatarate() {
        return this.m_QosDataRate;
    }

    public int getChannelReliability() {
        return this.m_QosType;
    }

    public int getPriority() {
        return getChannelPriority();
    }

    public int getDataRate() {
        return getChannelDatarate();
    }

    public int getType() {
        return getChannelReliability();
    }

    public SAServiceChannelDescription(
            int channelId,
            int channelPriority,
            int channelDataRate,
            int channelReliability) {

        m_ChannelId = channelId;
        m_QosPriority = channelPriority;
        m_QosDataRate = channelDataRate;
        m_QosType = channelReliability;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the constructor's parameter order, because createFromParcel passes
        // the four reads positionally.
        dest.writeInt(m_ChannelId);
        dest.writeInt(m_QosPriority);
        dest.writeInt(m_QosDataRate);
        dest.writeInt(m_QosType);
    }

    public static final Creator<SAServiceChannelDescription> CREATOR =
            new Creator<SAServiceChannelDescription>() {

                @Override
                public SAServiceChannelDescription createFromParcel(Parcel in) {

                    // Java evaluates arguments left to right, so the reads land as channel id,
                    // priority, data rate and type.
                    return new SAServiceChannelDescription(
                            in.readInt(),
                            in.readInt(),
                            in.readInt(),
                            in.readInt());
                }

                @Override
                public SAServiceChannelDescription[] newArray(int size) {

                    return new SAServiceChannelDescription[size];
                }
            };
}
