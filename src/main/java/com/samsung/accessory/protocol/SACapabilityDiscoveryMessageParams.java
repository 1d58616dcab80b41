package com.samsung.accessory.protocol;

import java.util.ArrayList;
import java.util.List;

public class SACapabilityDiscoveryMessageParams {
	public byte _messageType;
	public int _persistanceDuration;
	public byte _queryType;
	public int _nRecords;
	
	public static class ServiceRecord {
		public byte _role;
		public int _uuid;
		public int _componentId;
		public byte [] _profileId;
		public int _aspVersion;
		public byte [] _friendlyName;
		
		{
			_profileId = new byte[SAProtocolMessageConstants.SAP_APP_SERVICE_PROFILE_ID_MAX_LENGTH];
			_friendlyName = new byte[64];
		}
	}
	
	public List<ServiceRecord> _serviceRecords;
	
	{
		_serviceRecords = new ArrayList<ServiceRecord>();
	}
}
