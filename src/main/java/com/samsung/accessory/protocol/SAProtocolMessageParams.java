package com.samsung.accessory.protocol;

import com.samsung.accessory.utils.buffer.SABuffer;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains the data structures for each type of SAP protocol messages.
 * Provides the representation of an SAP message using structures. Each structure 
 * contains the variables required to create an SAP message of that type. 
 */



public class SAProtocolMessageParams {
	
	/**
	 * One channel entry of a service connection message. Its QoS block always exists after
	 * construction.
	 */
	public static class ChannelRecord 
	{	
		/** Provides the channel ID. */
		public int _channelId;
		
		/** Provides the payload type. */
		public byte _payloadType;
		
		public static final class QosParams 
		{	
			/** Provides the quality of the connection service option. */
			public byte _classType;
					
			/** Provides the quality of the connection data rate option. */
			public byte _dataRate;
			
			/** Provides the quality of type option. */
			public byte _type;
		}
		
		public QosParams _qosParams;
		
		/**
		 * _qosParams is never null after construction unless a caller replaces it.
		 */
		public ChannelRecord() {
			_qosParams = new QosParams();
		}
    	   	
	}
	
	/* Service connection creation request message */
	/** Provides the acceptorID in the service connection request message. */
	public int _acceptorId;

	/** Provides the initiator ID in the service connection request message. */
	public int _initiatorId;

	/** Provides the Security certificate. */
	public SABuffer _certificate;

	/** Provides the number of sessions in the service connection request message. */
	public int _nSessions;	
	
	/** Provides the profile ID in the service connection request message. */
	public byte[] _profileId;

	/* Service connection creation/termination response message */
	
	/** Provides the status code in the service connection response message. */
	public byte _statusCode;
	
	/** Provides the list of session IDs in the service connection request/response message. */
	public List<Long> _sessionIds;	

	/** Provides the list of channel information records. */
	public List<ChannelRecord> _channelInfoRecords;
	
	/** Provides the message type in the SAP messages. */
	public byte _messageType;

	/**
	 * Both lists start empty and never null. _certificate and _profileId start null. _nSessions is
	 * not kept in step with the size of _sessionIds.
	 */
	public SAProtocolMessageParams() 
	{
		_sessionIds = new ArrayList<Long>(); 
		_channelInfoRecords = new ArrayList<ChannelRecord>();
	
	}
	
}
