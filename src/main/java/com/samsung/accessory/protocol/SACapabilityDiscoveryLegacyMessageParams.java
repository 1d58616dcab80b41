/*
 * Plain data holder for a legacy capability discovery message: header fields and a list of service
 * records, each record holding 64-byte profile ID and name buffers.
 */
package com.samsung.accessory.protocol;

import java.util.ArrayList;
import java.util.List;

public class SACapabilityDiscoveryLegacyMessageParams {
	
	public static class LegacyServiceRecord{
		public byte[] _profileId = new byte[64];
		public byte[] _friendlyName = new byte[64];
		public int _componentId;
		public int _aspVersion;
		public byte _role;
		public int _uuid;
	}
	
	public byte _messageType;
	public int _queryType;
	public int _nRecords;
	public int _persistanceDuration;
	public List<LegacyServiceRecord> _serviceRecords;
	
	public SACapabilityDiscoveryLegacyMessageParams()
	{
		// Starts as an empty list.
		_serviceRecords = new ArrayList<LegacyServiceRecord>();
	}
}
