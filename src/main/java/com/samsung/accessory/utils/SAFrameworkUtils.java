/*
 * Translates small integer codes into the transport's session priority, QoS type and data-rate
 * enums through three lookup tables. The tables are filled once in the static initializer, and
 * each getter falls back to a fixed default for unknown codes. The class also derives a connection
 * id from two peer-id hashes and an accessory id, checks config codes and SAP versions against
 * constants, and computes a CRC-16 and a hex string over a byte range.
 */
package com.samsung.accessory.utils;

import android.util.SparseArray;

import com.samsung.accessory.transport.SATransportManager.SessionDataRate;
import com.samsung.accessory.transport.SATransportManager.SessionPriority;
import com.samsung.accessory.transport.SATransportManager.SessionQoSType;

public class SAFrameworkUtils {
		
	/**
	 * The transport flags are distinct bits, so they can be OR-ed into a mask; TRANSPORT_ALL sets
	 * the low eight bits, which cover every flag here.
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
	
	/**
	 * These tables are keyed by the private codes above. SparseArray.get returns null for an
	 * absent key, and each getter replaces that null with its default.
	 */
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
	 * Any unmapped code, such as 7 or -1, yields LOW priority.
	 */
	public static SessionPriority getPriority(int aPriority) {
		SessionPriority priority = PRIORITIES.get(aPriority);
		if(null == priority) {
			priority = SessionPriority.SESSION_TRAFFIC_PRIORITY_LOW;
		}
		return priority;
	}
	
	/**
	 * An unmapped code yields restricted unordered, the same result as code 3.
	 */
	public static SessionQoSType getQosType(int aQosType) {
		SessionQoSType qosType = QOS_TYPE.get(aQosType);
		if(null == qosType) {
			qosType = SessionQoSType.SESSION_QOS_RESTRICTED_UNORDER;
		}		
		return qosType;
	}
	
	/**
	 * An unmapped code yields the LOW data rate.
	 */
	public static SessionDataRate getDataRate(int aDataRate) {
		SessionDataRate dataRate = DATA_RATE.get(aDataRate);
		if(null == dataRate) {
			dataRate = SessionDataRate.SESSION_TRAFFIC_DATA_RATE_LOW;
		}
		return dataRate;
	}
	
	/**
	 * The result is symmetric, so swapping initiator and acceptor gives the same id. For example,
	 * hashes 5 and 3 XOR to 6, which is then XOR-ed with the accessory id. A null id throws from
	 * hashCode.
	 */
	public static long getConnectionUid(long aAccessoryId, String aInitiatorId, String aAcceptorId) {
	    int initHash = aInitiatorId.hashCode();
	    int acceHash = aAcceptorId.hashCode();
	    
	    long connectionUid;
	    // Equal hashes would XOR to 0, so the initiator hash is used alone instead.
	    if (initHash == acceHash) {
	        connectionUid = ((long) initHash) ^ aAccessoryId;
	    } else {
	        // The int is widened with sign extension, so a negative XOR also flips the upper 32
	        // bits of the accessory id.
	        connectionUid = ((long) (initHash ^ acceHash)) ^ aAccessoryId;
	    }
	    return connectionUid;
	}

	/**
	 * Config code that a lite accessory reports in its peer description offer; the full
	 * framework reports 0.
	 */
	public static final int LITE_CONFIG_CODE = 0x01;

	/**
	 * SAP version 0x200 has no accessory authentication, so nothing is encrypted for it. Callers
	 * also pass 0x200 when the accessory is no longer known.
	 */
	private static final int SAP_VERSION_WITHOUT_SECURITY = 0x200;

	public static boolean isLiteConfigCode(byte configCode) {
		// The cast sign-extends, so only byte 0x01 matches; bytes above 0x7F become negative.
		return isLiteConfigCode((int) configCode);
	}

	public static boolean isLiteConfigCode(int configCode) {
		return configCode == LITE_CONFIG_CODE;
	}

	public static boolean shouldSkipSecurity(int sapVersion) {
		// For example, 0x100 and 0x200 return true, while 0x201 returns false.
		return sapVersion <= SAP_VERSION_WITHOUT_SECURITY;
	}

	/**
	 * CRC-16 of the link framing (polynomial 0x1021, initial value 0xFFFF, no reflection), sent
	 * big-endian after the length and after the frame. Returns a value from 0 to 0xFFFF.
	 */
	public static int computeCrc(byte[] data, int offset, int length) {
		int crc = 0xFFFF;
		for (int i = offset; i < offset + length; i++) {
			// This puts the byte into the top of the 16-bit register; each of the eight shifts
			// XORs in the polynomial when bit 15 was set.
			crc ^= (data[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++) {
				crc = ((crc & 0x8000) != 0) ? ((crc << 1) ^ 0x1021) : (crc << 1);
			}
			// Shifting an int carries bits above bit 15, so the mask keeps the register at 16
			// bits. A zero length returns 0xFFFF unchanged.
			crc &= 0xFFFF;
		}
		return crc;
	}

	/**
	 * e.g. {0x0A, (byte) 0xF3} gives "0AF3".
	 */
	public static String byteArrayToHex(byte[] data, int offset, int length) {
		StringBuilder sb = new StringBuilder(length * 2);
		for (int i = offset; i < offset + length; i++) {
			// Masking stops a negative byte from printing as FFFFFFF3.
			sb.append(String.format("%02X", data[i] & 0xFF));
		}
		return sb.toString();
	}
}
