package com.samsung.accessory.protocol;

import java.util.ArrayList;
import java.util.List;

/**
 * Incremental capability update: the applications (ALEs) whose agents were installed (update type 1)
 * or uninstalled (0), with the sender's checksum over all its records afterwards.
 */
public class SACapabilityDiscoveryUpdateParams {
	public byte mMessageType;
	public byte mQueryType;
	public int mCheckSum;
	public int mNoOfRecords;
	public List<AleRecord> mAleRecords = new ArrayList<AleRecord>();

	public static class AleRecord {
		public byte _updateType;
		public int _uuid;
		public String _friendlyName;
		public List<ServiceAgentRecord> _serviceRecords = new ArrayList<ServiceAgentRecord>();
	}

	public static class ServiceAgentRecord {
		public int _componentId;
		public String _profileId;
		public int _aspVersion;
		public byte _role;
		public int _connTimeOut;
	}
}
