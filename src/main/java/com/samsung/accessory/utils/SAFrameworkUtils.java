package com.samsung.accessory.utils;

import android.util.SparseArray;

import com.samsung.accessory.transport.SATransportManager.SessionDataRate;
import com.samsung.accessory.transport.SATransportManager.SessionPriority;
import com.samsung.accessory.transport.SATransportManager.SessionQoSType;

public class SAFrameworkUtils {
		
	/**
	 * Transports are bit flags that combine with OR. TRANSPORT_ALL sets all eight low bits, which
	 * covers every flag defined here.
	 */
	public static final int TRANSPORT_NONE = 0;
	public static final int TRANSPORT_WIFI = 1;
	public static final int TRANSPORT_BT = 1 << 1;
	public static final int TRANSPORT_BLE = 1 << 2;
	public static final int TRANSPORT_USB = 1 << 3;
	public static final int TRANSPORT_ALL = 0xFF;
	
	private static final int PRIORITY_LOW = 0;
	private static final int PRIORITY_MEDIUM = 1;
	private static final int PRIORITY_HIGH = 2;
	
	private static final int QOSTYPE_0 = 0;
	private static final int QOSTYPE_1 = 1;
	private static final int QOSTYPE_2 = 2;
	private static final int QOSTYPE_3 = 3;
	
	private static final int DATARATE_LOW = 0;
	private static final int DATARATE_HIGH = 1;
	
	private static final SparseArray<SessionPriority> PRIORITIES = new SparseArray<SessionPriority>();
	private static final SparseArray<SessionQoSType> QOS_TYPE = new SparseArray<SessionQoSType>();
	private static final SparseArray<SessionDataRate> DATA_RATE = new SparseArray<SessionDataRate>();
	
	static {
		
		PRIORITIES.put(PRIORITY_LOW, SessionPriority.SESSION_TRAFFIC_PRIORITY_LOW);
		PRIORITIES.put(PRIORITY_MEDIUM, SessionPriority.SESSION_TRAFFIC_PRIORITY_MEDIUM);
		PRIORITIES.put(PRIORITY_HIGH, SessionPriority.SESSION_TRAFFIC_PRIORITY_HIGH);
		
		QOS_TYPE.put(QOSTYPE_0, SessionQoSType.SESSION_QOS_UNRESTRICTED_INORDER);
		QOS_TYPE.put(QOSTYPE_1, SessionQoSType.SESSION_QOS_UNRESTRICTED_UNORDER);
		QOS_TYPE.put(QOSTYPE_2, SessionQoSType.SESSION_QOS_RESTRICTED_INORDER);
		QOS_TYPE.put(QOSTYPE_3, SessionQoSType.SESSION_QOS_RESTRICTED_UNORDER);
		
		DATA_RATE.put(DATARATE_LOW, SessionDataRate.SESSION_TRAFFIC_DATA_RATE_LOW);
		DATA_RATE.put(DATARATE_HIGH, SessionDataRate.SESSION_TRAFFIC_DATA_RATE_HIGH);
	}

	/**
	 * Unknown values fall back to low priority rather than null.
	 */
	public static SessionPriority getPriority(int aPriority) {
		SessionPriority priority = PRIORITIES.get(aPriority);
		if(null == priority) {
			priority = SessionPriority.SESSION_TRAFFIC_PRIORITY_LOW;
		}
		return priority;
	}
	
	public static SessionQoSType getQosType(int aQosType) {
		SessionQoSType qosType = QOS_TYPE.get(aQosType);
		if(null == qosType) {
			// Unmapped values get the same type as QoS value 3.
			qosType = SessionQoSType.SESSION_QOS_RESTRICTED_UNORDER;
		}		
		return qosType;
	}
	
	public static SessionDataRate getDataRate(int aDataRate) {
		SessionDataRate dataRate = DATA_RATE.get(aDataRate);
		if(null == dataRate) {
			dataRate = SessionDataRate.SESSION_TRAFFIC_DATA_RATE_LOW;
		}
		return dataRate;
	}
	
	/**
	 * Swapping initiator and acceptor gives the same value. Null IDs throw NullPointerException.
	 */
	public static long getConnectionUid(long aAccessoryId, String aInitiatorId, String aAcceptorId) {
	    int initHash = aInitiatorId.hashCode();
	    int acceHash = aAcceptorId.hashCode();
	    
	    long channelId;
	    // Equal hashes would XOR to 0, so the single hash is used instead. For example, hash 5
	    // with accessory 8 gives 13, and hashes 5 and 3 with accessory 8 give 6 ^ 8 = 14.
	    if (initHash == acceHash) {
	        channelId = ((long) initHash) ^ aAccessoryId;
	    } else {
	        // The int XOR is widened with sign extension, so a negative result also flips the
	        // upper 32 bits of the accessory ID.
	        channelId = ((long) (initHash ^ acceHash)) ^ aAccessoryId;
	    }
	    return channelId;
	}
}
