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

	// Query (1) and response (2) of the capability exchange, as SACapexFrameUtils reads and writes them.
	public byte mMessageType;
	public byte mQueryType;
	public int mChecksum;
	public int mNoOfRecords;
	public List<AspFilter> mAspFilters = new ArrayList<AspFilter>();
	public List<AleInfo> mAleRecords = new ArrayList<AleInfo>();

	/** One profile id a query asks about. */
	public static class AspFilter {
		public String _profileId;
	}

	/** One application (ALE) of a response with its agents. */
	public static class AleInfo {
		public int _uuid;
		public String _friendlyName;
		public List<ServiceInfo> _serviceRecords = new ArrayList<ServiceInfo>();
	}

	/** One agent: role bits 1..0 role, bit 2 socket, bit 3 MEX. */
	public static class ServiceInfo {
		public int _componentId;
		public String _profileId;
		public int _aspVersion;
		public byte _role;
		public int _connTimeOut;
	}
}
