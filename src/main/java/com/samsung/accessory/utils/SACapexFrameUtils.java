/*
 * Builds and reads the byte payloads that source and peer exchange during capability discovery, in
 * three formats: the current query and response, an incremental update, and the legacy query and
 * response. Each composer first adds up the exact payload size, asks
 * SAMessage.createToSendDataPacket for a packet of that size, and then writes the fields in order
 * with a running offset, putting multi-byte numbers high byte first. Each parser walks the payload
 * with its own offset and checks that enough bytes remain before each field. On any shortfall it
 * logs and returns null, so a caller never gets a half-filled params object. The get*Params
 * helpers choose a parser from the first payload byte. Profile ids use one of two wire forms:
 * exactly 17 bytes starting with '=', or a string ended by ';'. The class keeps no state besides
 * the log tag, so its methods can be called in any order.
 */
package com.samsung.accessory.utils;

import com.samsung.accessory.protocol.SACapabilityDiscoveryLegacyMessageParams;
import com.samsung.accessory.protocol.SACapabilityDiscoveryMessageConstants;
import com.samsung.accessory.protocol.SACapabilityDiscoveryMessageParams;
import com.samsung.accessory.protocol.SACapabilityDiscoveryUpdateParams;
import com.samsung.accessory.session.SAMessage;
import com.samsung.accessory.utils.logging.SALog;

import java.io.UnsupportedEncodingException;

/**
 * This class contains all operations carried out by source/peer.
 * i.e 1. SourceSide:    Compose Message & Parse response
 *     2. PeerSide:      Parse Message     & Compose Response
 */
public class SACapexFrameUtils {
    private static final String TAG = SACapexFrameUtils.class.getSimpleName();

    /**
     * Wraps the legacy query composer. Note that the composer takes connId and laId before args,
     * which is the reverse of this method's parameter order.
     */
    public static SAMessage obtainCapabilityDiscoveryLegacyQueryMessage(SACapabilityDiscoveryLegacyMessageParams args, long connId, long laId){
        
        // The assert runs only when the JVM has assertions enabled. Without them, a null args
        // reaches the composer and throws a NullPointerException when it reads
        // args._serviceRecords.
        assert args != null;
        
        //Create Legacy capability Message for discoverying peer
        return composeCapabilityDiscoveryLegacyQueryMessage(connId, laId, args);
    }
    
    /**
     * Wraps composeCapabilityDiscoveryQueryMessage and moves args to the end of the argument list.
     * A null return means the packet could not be allocated.
     */
    public static SAMessage obtainCapabilityDiscoveryQueryMessage(SACapabilityDiscoveryMessageParams args,long connId,long laId) {
        
        assert args != null;
        
        // Create Capability Message for discover peer
        return composeCapabilityDiscoveryQueryMessage(connId, laId, args);
    }

    /**
     * Goes straight to the incremental-update parser without looking at the type byte, unlike
     * getCapabilityParams and getLegacyCapabilityParams, which dispatch on it.
     */
    public static SACapabilityDiscoveryUpdateParams getCapabilityUpdateParams(SAMessage deviceResponse) {
        return parseCapabilityIncrUpdateMessage(deviceResponse);
    }
    
    /**
     * Reads this layout: message type 1 byte, query type 1, a 4-byte checksum only for query types
     * 2 and 3, record count 2, and then for each record: update type 1, uuid 2, a friendly name
     * ended by ';', agent count 2, and per agent: component id 2, profile id, asp version 2, role
     * 1, connection timeout 2. The order matches what composeCapabilityIncrUpdateMessage writes.
     * Any short field gives null. Unlike the other parsers, this one does not check for bytes left
     * over after the last record.
     */
    public static SACapabilityDiscoveryUpdateParams parseCapabilityIncrUpdateMessage(SAMessage deviceResponse) {
        SACapabilityDiscoveryUpdateParams params = null;
        
        // A null message, a null payload, or a length of zero or less is rejected before any byte
        // is read. That is why the later 1 <= totalLength check always passes.
        if (deviceResponse == null || deviceResponse.getPayload() == null || deviceResponse.getPayloadLength() <= 0) {
            SALog.e(TAG, "Error while Parsing Capability Incremental Update Message!");
            return null;
        }
        
        // totalLength bounds every read below. Each field checks offset plus its width against it
        // before the read advances offset.
        int totalLength = deviceResponse.getPayloadLength();
        int offset = 0; // starting
        params = new SACapabilityDiscoveryUpdateParams();
        
        // Message Type
        if (1 <= totalLength) {
            // offset++ both reads the byte and moves to the next field. Every field read in this
            // method depends on that post-increment order.
            params.mMessageType = deviceResponse.getPayloadData(offset++);

        } else {
            SALog.e(TAG, "Error while Parsing Capability Incremental Update Message [Message Type]");
            return null;
        }

        // Query Type
        if (2 <= totalLength) {
            // After this read, offset is 2. The checksum test below relies on that fixed position.
            params.mQueryType = deviceResponse.getPayloadData(offset++);
        } else {
            SALog.e(TAG, "Error while Parsing Capability Incremental Update Message [Query Type]");
            return null;
        }
        
        // CheckSum (only present for query types 2 and 3)
        if(params.mQueryType == 2 || params.mQueryType == 3){
            
            // The checksum starts at offset 2, so 6 is offset plus the four checksum bytes.
            if(6 <= totalLength){
                // The top byte is not masked. A negative byte is sign-extended to an int, but the
                // shift by 24 pushes the extended bits out. For example, 0x80 gives 0xFFFFFF80 <<
                // 24 = 0x80000000, the same as the masked value.
                params.mCheckSum = ((deviceResponse.getPayloadData(offset++) << 24));        
                // The lower bytes need & 0xFF. Without the mask, a byte such as 0x9A would read as
                // -102 and its sign bits would overwrite the higher bytes already in place.
                // Masked, it adds 154 in its own byte position.
                params.mCheckSum |= ((deviceResponse.getPayloadData(offset++) & 0xFF) << 16);        
                params.mCheckSum |= ((deviceResponse.getPayloadData(offset++) & 0xFF) << 8);        
                params.mCheckSum |=  (deviceResponse.getPayloadData(offset++) & 0xFF) ;                
            } else {
                SALog.e(TAG, "Error while Parsing Capability Incremental Update Message [Checksum]");
                return null;
            }
        }
        
        // Number of records
        if(offset + 2 <= totalLength){
            // The record count is 16 bits, high byte first. For example, bytes 0x01 0x02 give 258,
            // so the loop below can expect up to 65535 records.
            params.mNoOfRecords = ((deviceResponse.getPayloadData(offset++) & 0xFF) << 8);        
            params.mNoOfRecords |= (deviceResponse.getPayloadData(offset++) & 0xFF);              
        } else {
            SALog.e(TAG, "Error while Parsing Capability Incremental Update Message [Number of Records]");
            return null;
        } 
                    
        // The count comes from the sender. Each field inside the loop is bounds-checked, so a
        // count larger than the data only causes a null return once the bytes run out.
        for(int i = 0; i < params.mNoOfRecords;i++){
            SACapabilityDiscoveryUpdateParams.AleRecord record = new SACapabilityDiscoveryUpdateParams.AleRecord();
           if(offset + 1 <= totalLength){              
                // The update type comes before the uuid in each record, which is the order the
                // incremental composer writes.
                record._updateType = deviceResponse.getPayloadData(offset++);
            } else {
                SALog.e(TAG, "Error while Parsing Capability Incremental Update Message [Update Type]");
                return null;
            }
            
            if(offset + 2 <= totalLength){
                // The uuid is big-endian 16 bits. Bytes 0x00 0x2A give 42.
                record._uuid = ((deviceResponse.getPayloadData(offset++) & 0xFF) << 8);           
                record._uuid |= (deviceResponse.getPayloadData(offset++) & 0xFF);           
            } else {
                SALog.e(TAG, "Error while Parsing Capability Incremental Update Message [ALE Id]");
                return null;
            }
            
            //Friendly name -  parse the string until the ';' character
            int nameLen = 0;
            // oldOffset marks where the name starts. After the scan, offset has moved past the
            // ';', so the start position has to be kept here.
            int oldOffset = offset;
            
            // The loop runs at most 31 times. Each step reads one byte, and nameLen counts only
            // bytes that are not ';'. For example, the bytes 'A','b',';' end the loop with nameLen
            // 2 and offset three past oldOffset.
            for (int j = 0; j <= 30; j++) {
                if (offset >= totalLength || deviceResponse.getPayloadData(offset++) == ';') {
                    break;
                }
                nameLen++;
            }
            
            // The byte just before offset is ';' only if the scan stopped on the terminator, not
            // because it hit the 31-byte limit or the end of the data. The name keeps nameLen
            // bytes and leaves the ';' out.
            if (deviceResponse.getPayloadData(offset-1) == ';') {
                record._friendlyName = deviceResponse.createStringFromPayload(oldOffset, nameLen);
            } else {
                SALog
                        .e(TAG,
                                "Error while Parsing Capability Incremental Update Message [Friendly Name ';']"
                                        + "Offset: " + offset + "Total Length: " + totalLength);
                return null;
            }
            
            int nServiceRecords;
           // The agent count is 16 bits and is read separately for each record. It is kept in a
           // local because the record holds only the list of agents.
           if(offset + 2 <= totalLength){
                nServiceRecords = ((deviceResponse.getPayloadData(offset++) & 0xFF) << 8);           
                nServiceRecords |= (deviceResponse.getPayloadData(offset++) & 0xFF);           
            } else {
                SALog.e(TAG, "Error while Parsing Capability Incremental Update Message [Number of Agents]");
                return null;
            }
            
            // Each agent is appended only after all five of its fields have been read. A failure
            // partway through drops the whole result, not just that agent.
            for(int j=0; j < nServiceRecords; j++ ) {
                SACapabilityDiscoveryUpdateParams.ServiceAgentRecord eachAgent = new SACapabilityDiscoveryUpdateParams.ServiceAgentRecord();
                
                if(offset + 2 <= totalLength){                   
                    eachAgent._componentId = ((deviceResponse.getPayloadData(offset++) & 0xFF) << 8);           
                    eachAgent._componentId |= (deviceResponse.getPayloadData(offset++) & 0xFF);           
                } else {
                    SALog.e(TAG, "Error while Parsing Capability Incremental Update Message [Component ID]");
                    return null;
                }
                
                //Service profile Id -  17 bytes if it starts with '=', otherwise parse until the ';' character
                int profileIdLen = 0;
                // oldOffset is reused for the profile id. The name scan above no longer needs it.
                oldOffset = offset;
                
                // A leading '=' selects the fixed 17-byte form. Any other first byte means a
                // string ended by ';'.
                if (deviceResponse.getPayloadData(offset) != '=') {
                    // Profile ids may have up to 65 non-';' bytes before the loop stops without
                    // finding the terminator, which then fails the check below.
                    for (int k = 0; k <= 64; k++) {
                        if(offset>=totalLength || deviceResponse.getPayloadData(offset++) == ';') {
                            break;
                        }
                        profileIdLen++;
                    } 
                    
                    if (deviceResponse.getPayloadData(offset - 1) == ';') {
                        // As with the name, the stored id leaves out the ';'.
                        eachAgent._profileId = deviceResponse.createStringFromPayload(oldOffset, profileIdLen);
                    } else {
                        SALog
                                .e(TAG,
                                        "Error while Parsing Capability Incremental Update Message [Profile ID ';']"
                                                + "Offset: " + offset + "Total Length: " + totalLength);
                        return null;
                    }
                } else {
                    // The fixed form needs 17 bytes, counting the '='. For example, at offset 10 a
                    // payload of 27 bytes is enough, but one of 26 is not, because 10 + 17 = 27 >
                    // 26.
                    if (offset + 16 + 1 > totalLength) {
                        SALog.e(TAG, "Error while Parsing Capability Incremental Update Message [Profile ID, with '=']");
                        return null;
                    }
                    
                    // The stored string includes the leading '='. This form has no ';' after it,
                    // so offset moves by exactly 17.
                    eachAgent._profileId = deviceResponse.createStringFromPayload(oldOffset, 16 + 1);
                    offset += 16 + 1;
                }
                
               if(offset + 2 <= totalLength){
                    // The asp version is 16 bits, high byte first.
                    eachAgent._aspVersion = ((deviceResponse.getPayloadData(offset++) & 0xFF) << 8);                  
                    eachAgent._aspVersion |= (deviceResponse.getPayloadData(offset++) & 0xFF);
                } else {
                    SALog.e(TAG, "Error while Parsing Capability Incremental Update Message [ASP Version]");
                    return null;
                }                
                
                if(offset + 1 <= totalLength){
                    // The role byte is kept whole. The log reads bit 3 and bit 2 as the mex and
                    // socket flags and the low two bits as the role, so a byte of 0x0D logs 8, 4
                    // and 1.
                    eachAgent._role = (byte) (deviceResponse.getPayloadData(offset++) & 0xFF);
                    SALog.i(TAG, "Parsing Incr capex --- mex Support is "+(eachAgent._role & (1<<3)) + " socket Support is " + (eachAgent._role & (1<<2)) + " role is " + (eachAgent._role & 3)+" _profileId"+eachAgent._profileId);
                } else {
                    SALog.e(TAG, "Error while Parsing Capability Discovery Response Message [Component Role]");
                    return null;
                }
                
                if(offset + 2 <= totalLength){                    
                    // The connection timeout is 16 bits, high byte first, and it is the last field
                    // of each agent.
                    eachAgent._connTimeOut = ((deviceResponse.getPayloadData(offset++) & 0xFF) << 8 );
                    eachAgent._connTimeOut |= (deviceResponse.getPayloadData(offset++) & 0xFF) ;
                } else {
                    SALog.e(TAG, "Error while Parsing Capability Discovery Response Message [Conection Timeout]");
                    return null;
                }
                
                // The agent list is filled in wire order.
                record._serviceRecords.add(eachAgent);             
            } // END: for number of Agents
            
            // Records are added only once all their agents have been parsed.
            params.mAleRecords.add(record);            
        } // END: for number of records
        
        return params;        
    }

    /**
     * Composer
     */
    public static SAMessage composeCapabilityDiscoveryQueryMessage(long connId, long laId, SACapabilityDiscoveryMessageParams args) {
        //Compute Message Length
        int capabilityDiscoveryMessageLength = 1;
        // The size starts at one byte for the message type, and this adds the query-type byte. The
        // payload is: type, query type, a 4-byte checksum for query types 2 and 3, a single count
        // byte, and then the filters. It is the layout parseCapabilityDiscoveryQueryMessage reads.
        capabilityDiscoveryMessageLength++;
        
        if (args.mQueryType == 2 || args.mQueryType == 3) {
            // The four checksum bytes are present only for query types 2 and 3, and the writer
            // below uses the same test. The two tests must stay the same or the packet size and
            // the bytes written will no longer match.
            capabilityDiscoveryMessageLength += 4;
        }
        
        // The query format has only one byte for its record count, while the response and update
        // formats use two.
        capabilityDiscoveryMessageLength++;
        
        for (SACapabilityDiscoveryMessageParams.AspFilter record : args.mAspFilters) {
            // An id starting with '=' takes a fixed 17 bytes. Any other id takes its length plus
            // one byte for the ';' terminator, so "abc" takes 4. The length > 0 test keeps
            // charAt(0) from being called on an empty id.
            if (record._profileId.length() > 0 && record._profileId.charAt(0) == '=') {
                capabilityDiscoveryMessageLength += 16 + 1;
            } else {
                capabilityDiscoveryMessageLength += record._profileId.length() + 1;
            }
        }

        //Create Message Packet
        SAMessage sessionMessage = SAMessage.createToSendDataPacket(connId, laId, capabilityDiscoveryMessageLength);
        // createToSendDataPacket returns null when it does not accept the size. This method then
        // also returns null, so callers have to check for it.
        if (sessionMessage == null) {
            SALog.e(TAG, "failed creating SAMessage by Invalid PayloadLength! - 1");
            return null;
        }
        // Set Message Type and QueryType
        int offset = 0;
        // offset starts at 0, and each setPayloadData(offset++, ...) moves it by one byte. When
        // the method ends, offset should equal the size computed above.
        sessionMessage.setPayloadData(offset++, args.mMessageType);
        sessionMessage.setPayloadData(offset++, args.mQueryType);

        // The checksum is written high byte first. For example, 0x12345678 becomes 12 34 56 78,
        // which the parser reassembles with shifts of 24, 16, 8 and 0.
        if (args.mQueryType == 2 || args.mQueryType == 3) {
            // Set Checksum
            sessionMessage.setPayloadData(offset++, (byte) ((args.mChecksum >> 24) & 0xFF));
            sessionMessage.setPayloadData(offset++, (byte) ((args.mChecksum >> 16) & 0xFF));
            sessionMessage.setPayloadData(offset++, (byte) ((args.mChecksum >> 8) & 0xFF));
            sessionMessage.setPayloadData(offset++, (byte) ((args.mChecksum) & 0xFF));
        }

        // The count comes from args.mNoOfRecords, not from the size of mAspFilters, and only its
        // low 8 bits are written. The peer reads this many filters, so it has to match the number
        // of filters written below.
        sessionMessage.setPayloadData(offset++, (byte) ((args.mNoOfRecords) & 0xFF));

        // Set Filters
        for (SACapabilityDiscoveryMessageParams.AspFilter record : args.mAspFilters) {
            if (record._profileId.length() > 0 && record._profileId.charAt(0) == '=') {
                // Copies 17 bytes from the start of the encoded id, the '=' included, into the
                // packet at offset.
                sessionMessage.setPayloadDataRange(
                        record._profileId.getBytes(SACapabilityDiscoveryMessageConstants.CHARSET_TYPE),
                        0, offset, 16 + 1); //17
                // The two steps add up to 17, the width of the fixed-form id just copied.
                offset += 16;
                offset++;
            } else {
                // The id is encoded with SACapabilityDiscoveryMessageConstants.CHARSET_TYPE. temp
                // is indexed up to the id's character length, so it relies on one byte per
                // character.
                byte[] temp = record._profileId
                        .getBytes(SACapabilityDiscoveryMessageConstants.CHARSET_TYPE);
                // Copies at most 64 bytes of the id.
                for (int j = 0; j < 64
                        && j < record._profileId.length(); j++) {
                    sessionMessage.setPayloadData(offset++,
                            temp[j]);
                }
                // The ';' is what the peer's parser scans for to find the end of the id.
                sessionMessage.setPayloadData(offset++,
                        (byte) ';');
            }
        }
        
        return sessionMessage;
    }
    
    /**
     * Writes the response layout that parseCapabilityDiscoveryResponseMessage reads: type, query
     * type, an optional checksum, a 2-byte record count, and for each ALE record: uuid 2, a name
     * of up to 30 bytes with ';', agent count 2, and per agent: component id 2, profile id, asp
     * version 2, role 1, connection timeout 2.
     */
    public static SAMessage composeCapabilityDiscoveryResponseMessage(long connId, long laId, SACapabilityDiscoveryMessageParams args) {
        
        //Compute Message Length
        int capabilityDiscoveryMessageLength = 1;
        // Together with the initial 1, this covers the message-type and query-type bytes.
        capabilityDiscoveryMessageLength++;
        
        // This has to match the checksum test in the writer below.
        if (args.mQueryType == 2 || args.mQueryType == 3) {
            capabilityDiscoveryMessageLength += 4;
        }
        
        // no. of records
        capabilityDiscoveryMessageLength += 2;
        
        for (SACapabilityDiscoveryMessageParams.AleInfo record : args.mAleRecords) {
            
            // The uuid takes two bytes.
            capabilityDiscoveryMessageLength += 2;
            
            // The name's length plus one for the ';' terminator.
            capabilityDiscoveryMessageLength += record._friendlyName.length() + 1;
            
            // no. of agents
            capabilityDiscoveryMessageLength += 2;
            
            // Each agent takes 7 fixed bytes plus its profile id. For example, an agent with id
            // "ab" adds 2 + 1 + 3 + 2 + 2 = 10 bytes.
            for (SACapabilityDiscoveryMessageParams.ServiceInfo agent : record._serviceRecords) {
                // component id
                capabilityDiscoveryMessageLength += 2;
                // role
                capabilityDiscoveryMessageLength++;
                // There is no length check before charAt(0), unlike the query composer, so every
                // agent here needs a non-empty profile id.
                if (agent._profileId.charAt(0) == '=') {
                    capabilityDiscoveryMessageLength += 16 + 1;
                } else {
                    capabilityDiscoveryMessageLength += agent._profileId.length() + 1;
                }
                // asp version
                capabilityDiscoveryMessageLength += 2;
                // connection timeout
                capabilityDiscoveryMessageLength += 2;
            }
        }

        //Create Message Packet
        SAMessage sessionMessage = SAMessage.createToSendDataPacket(connId, laId, capabilityDiscoveryMessageLength);            
        // A null packet is passed back as null, and nothing is written.
        if (sessionMessage == null) {
            SALog.e(TAG, "Failed creating SAMessage by Invalid PayloadLength! - 1");
            return null;
        }

        // Set Message Type and QueryType
        int offset = 0;
        // The two header bytes are copied unchanged from args.
        sessionMessage.setPayloadData(offset++, args.mMessageType);
        sessionMessage.setPayloadData(offset++, args.mQueryType);

        // Uses the same query-type test as the length count above.
        if (args.mQueryType == 2 || args.mQueryType == 3) {
            // Set Checksum
            sessionMessage.setPayloadData(offset++, (byte) ((args.mChecksum >> 24) & 0xFF));
            sessionMessage.setPayloadData(offset++, (byte) ((args.mChecksum >> 16) & 0xFF));
            sessionMessage.setPayloadData(offset++, (byte) ((args.mChecksum >> 8) & 0xFF));
            sessionMessage.setPayloadData(offset++, (byte) ((args.mChecksum) & 0xFF));
        }

        // The 2-byte record count comes from args.mNoOfRecords. The loop below writes one block
        // per element of mAleRecords, so the two should agree.
        sessionMessage.setPayloadData(offset++, (byte) ((args.mNoOfRecords >> 8) & 0xFF));
        sessionMessage.setPayloadData(offset++, (byte) ((args.mNoOfRecords) & 0xFF));

        // Set ALE info Records
        for (SACapabilityDiscoveryMessageParams.AleInfo record : args.mAleRecords) {
            // The uuid is written high byte first.
            sessionMessage.setPayloadData(offset++,
                    (byte) ((record._uuid >> 8) & 0xFF));
            sessionMessage.setPayloadData(offset++,
                    (byte) ((record._uuid) & 0xFF));

            // The name is encoded once, and the loop below copies at most 30 of its bytes.
            byte[] temp = record._friendlyName.getBytes(SACapabilityDiscoveryMessageConstants.CHARSET_TYPE);
            // Friendly Name
            for (int j = 0; j < 30
                    && j < record._friendlyName.length(); j++) {
                sessionMessage.setPayloadData(offset++, temp[j]);
            }
            // The ';' ends the name. The parser scans for it with no length limit.
            sessionMessage.setPayloadData(offset++, (byte) ';');
            // no : of embedded agents
            int nEmbeddedAgents = 0;
            // Unlike the record count, the agent count comes from the actual list size, so it
            // always matches the agents written below.
            nEmbeddedAgents = record._serviceRecords.size();
            sessionMessage.setPayloadData(offset++,
                    (byte) ((nEmbeddedAgents >> 8) & 0xFF));
            sessionMessage.setPayloadData(offset++,
                    (byte) ((nEmbeddedAgents & 0xFF)));

            for (SACapabilityDiscoveryMessageParams.ServiceInfo agent : record._serviceRecords) {
                sessionMessage.setPayloadData(offset++,
                        (byte) ((agent._componentId >> 8) & 0xFF));
                sessionMessage.setPayloadData(offset++,
                        (byte) ((agent._componentId) & 0xFF));
                if (agent._profileId.charAt(0) == '=') {
                    // A '='-prefixed id is copied as exactly 17 bytes, with no terminator after
                    // it.
                    sessionMessage.setPayloadDataRange(
                            agent._profileId.getBytes(SACapabilityDiscoveryMessageConstants.CHARSET_TYPE),
                            0, offset, 16 + 1);//17
                    offset += 16;
                     offset++;
                } else {
                    // For the ';' form, the id is encoded and at most 64 bytes are copied,
                    // followed by ';'.
                    byte[] temp1 = agent._profileId
                            .getBytes(SACapabilityDiscoveryMessageConstants.CHARSET_TYPE);

                    for (int j = 0; j < 64
                            && j < agent._profileId.length(); j++) {
                        sessionMessage.setPayloadData(offset++,
                                temp1[j]);
                    }
                    sessionMessage.setPayloadData(offset++,
                            (byte) ';');
                }
                // The asp version is written before the role byte, even though the length count
                // above lists role first. Only the total matters for sizing.
                sessionMessage.setPayloadData(offset++,
                        (byte) ((agent._aspVersion >> 8) & 0xFF));
                sessionMessage.setPayloadData(offset++,
                        (byte) ((agent._aspVersion) & 0xFF));
                // The role byte is written as it is. Its bit meanings are kept by the caller.
                sessionMessage.setPayloadData(offset++, (byte) ((agent._role) & 0xFF));
                // The connection timeout is 16 bits, high byte first, and closes each agent.
                sessionMessage.setPayloadData(offset++,
                        (byte) ((agent._connTimeOut >> 8) & 0xFF));
                sessionMessage.setPayloadData(offset++,
                        (byte) (agent._connTimeOut & 0xFF));

            }
        }
        
        return sessionMessage;
    }
    
    /**
     * Parser
     */
    public static SACapabilityDiscoveryMessageParams parseCapabilityDiscoveryQueryMessage(SAMessage deviceRequest) {
        // Reads what composeCapabilityDiscoveryQueryMessage writes: type, query type, an optional
        // 4-byte checksum, a single count byte, and then that many profile-id filters. Filters
        // that are empty after trimming are dropped, so mAspFilters can end up shorter than
        // mNoOfRecords.
        SACapabilityDiscoveryMessageParams params = null;
        
        // Only this guard stops an empty payload. The message-type read right after it has no
        // check of its own.
        if (deviceRequest == null || deviceRequest.getPayload() == null || deviceRequest.getPayloadLength() <= 0) {
            SALog.e(TAG, "Error while Parsing Capability Discovery Query Message!"); //- Invalid message params received.
            return null;
        }
        
        int totalLength = deviceRequest.getPayloadLength();
        int offset = 0; // starting
        params = new SACapabilityDiscoveryMessageParams();
        
        // Message Type
        params.mMessageType = deviceRequest.getPayloadData(offset++);

        // Query Type
        if (2 <= totalLength) {
            // Since the type byte was read from offset 0, at least 2 bytes are needed to read the
            // query type.
            params.mQueryType = deviceRequest.getPayloadData(offset++);
        } else {
            SALog.e(TAG, "Error while Parsing Capability Discovery Request Message [Query Type]");
            return null;
        }

        // The checksum block is read only for query types 2 and 3, as in the composer.
        if (params.mQueryType == 2 || params.mQueryType == 3) {
            // The checksum starts at offset 2, so 6 is the smallest length that holds it.
            if (6 <= totalLength) {
                // Checksum
                params.mChecksum = ((deviceRequest.getPayloadData(offset++) & 255) << 24);
                params.mChecksum |= ((deviceRequest.getPayloadData(offset++) & 255) << 16);
                params.mChecksum |= ((deviceRequest.getPayloadData(offset++) & 255) << 8);
                params.mChecksum |= (deviceRequest.getPayloadData(offset++) & 255);
            } else {
                SALog.e(TAG, "Error while Parsing Capability Discovery Request Message [Check Sum]");
                return null;
            }
            // Both branches read the same single count byte. They differ only in their error text.
            if (offset + 1 <= totalLength) {
                // No of records field
                params.mNoOfRecords = deviceRequest.getPayloadData(offset++) & 0xFF;
            } else {
                SALog.e(TAG, "Error while Parsing Capability Discovery Request Message [Number of Records, With checkSum]");
                return null;
            }
        } else {
            if (offset + 1 <= totalLength) {
                // No of records field
                params.mNoOfRecords = deviceRequest.getPayloadData(offset++) & 0xFF;
            } else {
                SALog.e(TAG, "Error while Parsing Capability Discovery Request Message [Number of records, Without checkSum]");
                return null;
            }
        }

        // Each filter is read in turn, and a bad one ends the whole parse with null.
        for (int i = 0; i < params.mNoOfRecords; i++) {
        
            SACapabilityDiscoveryMessageParams.AspFilter record = new SACapabilityDiscoveryMessageParams.AspFilter();
            
            //Service profile IDs - 17 bytes if it starts with '=', otherwise parse until the ';' character
            int profileIdLen = 0;
            // oldOffset keeps the start of the id for the string copy after the scan.
            int oldOffset = offset;
            
            // Checking offset < totalLength first keeps the '=' test from reading past the end. If
            // no bytes are left, the else branch runs and its 17-byte check fails, giving null.
            if (offset < totalLength && deviceRequest.getPayloadData(offset) != '=') {                   
                // Scans at most 65 bytes for the ';' terminator, with the same counting as the
                // name scans elsewhere in this class.
                for (int j = 0; j <= 64; j++) {
                    if (offset >= totalLength || deviceRequest.getPayloadData(offset++) == ';') {
                        break;
                    }
                    profileIdLen++;
                }
                
                // The byte before offset is ';' only when the scan ended on the terminator.
                if (deviceRequest.getPayloadData(offset - 1) == ';') {
                    record._profileId = deviceRequest.createStringFromPayload(oldOffset, profileIdLen);
                } else {
                    SALog
                            .e(TAG,
                                    "Error while Parsing Capability Discovery Request Message [ASP Filter ';']"
                                            + "Offset: " + offset + "Total Length: " + totalLength);
                    return null;
                }
            } else {
                //read the next 17 bytes
                if (offset + 16 + 1 > totalLength) {
                    // Reached when fewer than 17 bytes remain for a '='-prefixed id. For example,
                    // at offset 3 a payload of 19 bytes fails because 3 + 17 = 20 > 19.
                    SALog.e(TAG, "Error while Parsing Capability Discovery Request Message [ASP Filter]");
                    return null;
                }
                
                // The 17-byte form keeps its '=' and has no terminator, so offset moves by exactly
                // 17.
                record._profileId = deviceRequest.createStringFromPayload(oldOffset, 16 + 1);
                offset += (16 + 1);
            }
            
            // Trimming happens before the emptiness test. An id made only of spaces, such as "
            // ;", becomes empty and is skipped with a warning instead of being added.
            record._profileId = record._profileId.trim();
            if(record._profileId.length() > 0) {
                params.mAspFilters.add(record);
            } else {
                SALog.w(TAG, "ignoring empty profileId!");
            }
        } //END: for nAspFilters

        // Extra bytes after the last filter are only logged, and the parsed params are still
        // returned.
        if (offset != totalLength) {
            SALog.w(TAG, "Trailing bytes found in Capability Discovery Request Message! Ignoring");
        }
        
        return params;        
    }
    
    /**
     * Reads what composeCapabilityDiscoveryResponseMessage writes: type, query type, an optional
     * checksum, a 2-byte record count, and the ALE records with their agents. Any short field
     * returns null. Leftover bytes only cause a warning.
     */
    public static SACapabilityDiscoveryMessageParams parseCapabilityDiscoveryResponseMessage(SAMessage deviceResponse) {

        SACapabilityDiscoveryMessageParams params = null;
        
        if (deviceResponse == null || deviceResponse.getPayload() == null || deviceResponse.getPayloadLength() <= 0) {
            // A null or empty message gives null before any byte is read.
            SALog.e(TAG, "Error while Parsing Capability Discovery Response Message!"); //- Invalid message params received.
            return null;
        }
        
        int totalLength = deviceResponse.getPayloadLength();
        int offset = 0; // starting
        params = new SACapabilityDiscoveryMessageParams();
        
        // Message Type
        params.mMessageType = deviceResponse.getPayloadData(offset++);

        // Query Type
        if (2 <= totalLength) {
            // As in the query parser, 2 bytes must be present to read the query type.
            params.mQueryType = deviceResponse.getPayloadData(offset++);
        } else {
            SALog.e(TAG, "Error while Parsing Capability Discovery Response Message [Query Type]");
            return null;
        }
        
        if (params.mQueryType == 2 || params.mQueryType == 3) {
            // Checksum
            if (6 <= totalLength) {
                // The checksum is read big-endian from offsets 2 to 5.
                params.mChecksum = ((deviceResponse.getPayloadData(offset++) & 0xFF) << 24);
                params.mChecksum |= ((deviceResponse.getPayloadData(offset++) & 0xFF) << 16);
                params.mChecksum |= ((deviceResponse.getPayloadData(offset++) & 0xFF) << 8);
                params.mChecksum |= (deviceResponse.getPayloadData(offset++) & 0xFF);
            } else {
                SALog.e(TAG, "Error while Parsing Capability Discovery Response Message [Checksum]");
                return null;
            }

            // After the checksum, offset is 6, so the count needs a payload of at least 8 bytes.
            if (offset + 2 <= totalLength) {
                params.mNoOfRecords = ((deviceResponse.getPayloadData(offset++) & 0xFF) << 8);
                params.mNoOfRecords |= (deviceResponse.getPayloadData(offset++) & 0xFF);                
            } else {
                SALog.e(TAG, "Error while Parsing Capability Discovery Response Message [Number of Records, with Checksum]");
                return null;
            }            
        } else {
            // No of records field(2)
            if(offset + 2 <= totalLength){
                params.mNoOfRecords = deviceResponse.getPayloadData(offset) ;
                // The count is 16 bits, high byte first. Bytes 0x00 0x03 give 3 records.
                params.mNoOfRecords = ((deviceResponse.getPayloadData(offset++) & 0xFF) << 8);  
                params.mNoOfRecords |= (deviceResponse.getPayloadData(offset++) & 0xFF);                
            } else {
                SALog.e(TAG, "Error while Parsing Capability Discovery Response Message [Number of Records, Without checksum]");
                return null;
            }
        }

        SALog.d(TAG, "No of ALE Records while parsing :"+params.mNoOfRecords);
        // The loop runs for the count taken from the wire. Bounds checks inside it stop it once
        // the data runs out.
        for (int i = 0; i < params.mNoOfRecords; i++) {
            
            SACapabilityDiscoveryMessageParams.AleInfo record = new SACapabilityDiscoveryMessageParams.AleInfo();            

            if (offset + 2 <= totalLength) {
                // The uuid is big-endian 16 bits.
                record._uuid = ((deviceResponse.getPayloadData(offset++) & 0xFF) << 8);
                record._uuid |= (deviceResponse.getPayloadData(offset++) & 0xFF);               
            } else {
                SALog.e(TAG, "Error while Parsing Capability Discovery Response Message [ALE Id]");
                return null;
            }
            // Friendly Name
            int nameLen = 0;
            // oldOffset keeps the name's start for the copy below.
            int oldOffset = offset;
            // This scan has no length limit. It stops only at ';' or at the end of the payload, so
            // names longer than 30 bytes are still accepted.
            while (offset < totalLength) {
                if (deviceResponse.getPayloadData(offset++) == ';') {
                    break;
                }
                nameLen++;
            }

            // The byte just before offset is ';' only if the scan stopped on the terminator. If
            // the scan ran to the end of the data without one, the last byte is something else and
            // the parse fails.
            if (deviceResponse.getPayloadData(offset - 1) == ';') {
                record._friendlyName = deviceResponse.createStringFromPayload(oldOffset, nameLen);
                // Names over 30 characters are kept as they are. The length only triggers a
                // warning, matching the 30-byte cap the composers apply.
                if(record._friendlyName.length() > 30) {
                    SALog.w(TAG, "App Friendly Name [" + record._friendlyName + "] is too long!");
                }
            } else {
                SALog.e(TAG, "Error while Parsing Capability Discovery Response Message [Friendly Name ';']"
                                    + "Offset: " + offset + "Total Length: " + totalLength);
                return null;
            }

            int nAgents;
            if (offset + 2 <= totalLength) {
                // The agent count is 16 bits and sets how many agent blocks follow for this
                // record.
                nAgents = ((deviceResponse.getPayloadData(offset++) & 0xFF) << 8 );
                nAgents |= (deviceResponse.getPayloadData(offset++) & 0xFF);                
            } else {
                SALog.e(TAG, "Error while Parsing Capability Discovery Response Message [Number of agents]");
                return null;
            }

            for (int j = 0; j < nAgents; j++) {
                SACapabilityDiscoveryMessageParams.ServiceInfo eachAgent = new SACapabilityDiscoveryMessageParams.ServiceInfo();
                
                if (offset + 2 <= totalLength) {
                    // Every agent field is bounds-checked before it is read.
                    eachAgent._componentId = ((deviceResponse.getPayloadData(offset++) & 0xFF) << 8 );
                    eachAgent._componentId |= (deviceResponse.getPayloadData(offset++) & 0xFF);                    
                }else {
                    SALog.e(TAG, "Error while Parsing Capability Discovery Response Message [Component Id]");
                    return null;
                }
                //Service profile Id -  17 bytes if it starts with '=', otherwise parse until the ';' character
                int profileIdLen = 0;
                // Reused to mark the start of the profile id.
                oldOffset = offset;
                
                // The first byte chooses between the fixed '=' form and the form ended by ';'.
                if (deviceResponse.getPayloadData(offset) != '=') {              
                    // Scans at most 65 bytes for the ';'.
                    for (int k = 0; k <= 64; k++) {
                        if(offset >= totalLength || deviceResponse.getPayloadData(offset++) == ';') {
                            break;
                        }
                        profileIdLen++;
                    }
                    
                    if (deviceResponse.getPayloadData(offset - 1) == ';') {
                        eachAgent._profileId = deviceResponse.createStringFromPayload(oldOffset, profileIdLen);
                    } else {
                        SALog.e(TAG, "Error while Parsing Capability Discovery Response Message [Profile ID ';']"
                                            + "Offset: " + offset + "Total Length: " + totalLength);
                        return null;
                    }
                } else {
                    // This test uses >=, so the 17-byte id must be followed by at least one more
                    // byte. For example, at offset 10 a payload of 27 bytes fails and one of 28
                    // passes. The asp version always follows, so a valid frame has those bytes.
                    if(offset + 16 + 1 >= (totalLength)) {
                        SALog.e(TAG, "Error while Parsing Capability Discovery Response Message [Profile ID]");
                        return null;
                    }
                    
                    // Keeps the '=' as part of the stored id.
                    eachAgent._profileId = deviceResponse.createStringFromPayload(oldOffset, 16 + 1);
                    offset+=(16 + 1);
                }

                if(offset+2 <= totalLength){
                    // The asp version is read before the role byte, the same order the response
                    // composer writes them.
                    eachAgent._aspVersion =  ((deviceResponse.getPayloadData(offset++) & 0xFF) << 8);
                    eachAgent._aspVersion |= (deviceResponse.getPayloadData(offset++) & 0xFF);                    
                } else {
                    SALog.e(TAG, "Error while Parsing Capability Discovery Response Message [Asp version]");
                    return null;
                }

                if (offset + 1 <= totalLength) {
                    // The role byte is stored whole, without splitting out its bits.
                    eachAgent._role = (byte) (deviceResponse.getPayloadData(offset++) & 0xFF);
                } else {
                    SALog.e(TAG, "Error while Parsing Capability Discovery Response Message [Component Role]");
                    return null;
                }

                if (offset + 2 <= totalLength) {
                    // The connection timeout closes each agent.
                    eachAgent._connTimeOut = ( (deviceResponse.getPayloadData(offset++) & 0xFF ) << 8 );
                    eachAgent._connTimeOut |= (deviceResponse.getPayloadData(offset++) & 0xFF);                   
                } else {
                    SALog.e(TAG, "Error while Parsing Capability Discovery Response Message [Connection Timeout]");
                    return null;
                }

                record._serviceRecords.add(eachAgent);
            }

            // A record is added only after all its agents have been read.
            params.mAleRecords.add(record);            
        } // END: for number of ALE entries

        // Leftover bytes are logged, and the parsed result is still returned.
        if (offset != totalLength) {
            SALog.w(TAG, "Trailing bytes found in Capability Discovery Response Message! Ignoring");
        }
        
        return params;        
    }
    
    // Legacy Capability

    public static SAMessage obtainCapabilityDiscoveryLegacyResponseMessage(SACapabilityDiscoveryLegacyMessageParams args,
                                                                    long connId,
                                                                    long laId) {

        // Only checked when assertions are enabled. Otherwise a null args throws inside the
        // composer when args._serviceRecords is read.
        assert args != null;

        return composeCapabilityDiscoveryLegacyResponseMessage(connId, laId, args);
    }

    /**
     * Wraps composeCapabilityDiscoveryResponseMessage and changes the argument order.
     */
    public static SAMessage obtainCapabilityDiscoveryResponseMessage(SACapabilityDiscoveryMessageParams args,
                                                              long connId,
                                                              long laId) {
        
        // Create Capability Message for discover peer
        
        assert args != null;
        
        // A null result means packet allocation failed.
        return composeCapabilityDiscoveryResponseMessage(connId, laId, args);
        
    }

    /**
     * Wraps composeCapabilityIncrUpdateMessage. Its assert, like the others in this class, depends
     * on the JVM's assertion setting.
     */
    public static SAMessage obtainCapabilityIncrUpdateMessage(SACapabilityDiscoveryUpdateParams args,
                                                       long connId,
                                                       long laId) {
        
        // Create Capability Update Message 
        
        assert args != null;
        
        return composeCapabilityIncrUpdateMessage(connId, laId, args);
        
    }
    
    /**
     * Dispatches on the first payload byte: 5 goes to the legacy query parser and 6 to the legacy
     * response parser. The legacy parsers do no null or empty check of their own, so this guard
     * protects them.
     */
    public static SACapabilityDiscoveryLegacyMessageParams getLegacyCapabilityParams(SAMessage deviceResponse) {
        SACapabilityDiscoveryLegacyMessageParams params = null;

        if (deviceResponse == null || deviceResponse.getPayload() == null || deviceResponse.getPayloadLength() <= 0) {
            SALog.e(TAG, "Error while Parsing Capability Discovery Legacy Message params!"); // - Invalid message params received.
            return null;
        }

        // Get messageType
        int messageType = deviceResponse.getPayloadData(0);

        // Type 5 is the value composeCapabilityDiscoveryLegacyQueryMessage writes from
        // args._messageType when the caller set it to that value.
        if (messageType == 5) {
            // Parse received Capability Legacy Discovery Query Message
            params = parseCapabilityDiscoveryLegacyQueryMessage(deviceResponse);
        } else if (messageType == 6) {
            // Parse received Capability Legacy Discovery Response Message
            params = parseCapabilityDiscoveryLegacyResponseMessage(deviceResponse);
        } else {
            // Any other type returns null after a warning, without reading further.
            SALog.w(TAG, "Invalid message received by Capability Manager");
            return null;
        }

        return params;
    }
    
    /**
     * Dispatches non-legacy frames on the first byte: 1 goes to the query parser and 2 to the
     * response parser. Incremental updates are parsed through getCapabilityUpdateParams instead.
     */
    public static SACapabilityDiscoveryMessageParams getCapabilityParams(SAMessage deviceResponse){
        SACapabilityDiscoveryMessageParams params = null;

        if (deviceResponse == null || deviceResponse.getPayload() == null || deviceResponse.getPayloadLength() <= 0) {
            SALog.e(TAG, "Error while Parsing Capability Discovery Message params!"); // - Invalid message params received.
            return null;
        }

        // Get messageType
        int messageType = deviceResponse.getPayloadData(0);

        // The two parsers repeat the empty check, so they are also safe to call directly.
        if (messageType == 1) {
            // Parse received Capability Discovery Query Message
            params = parseCapabilityDiscoveryQueryMessage(deviceResponse);
        } else if (messageType == 2) {
            // Parse received Capability Discovery Response Message
            params = parseCapabilityDiscoveryResponseMessage(deviceResponse);
        } else {
            SALog.w(TAG, "Invalid message received by Capability Manager");
            return null;
        }
        
        return params;
    }

    /**
     * Writes the legacy query: type 1 byte, one byte holding the query type in bit 7 and the
     * record count in bits 0 to 6, a 2-byte persistence duration, and then the profile ids as raw
     * byte arrays. The fixed 4 in the size covers those first four bytes.
     */
    public static SAMessage composeCapabilityDiscoveryLegacyQueryMessage(long connId, long laId,
                                                                          SACapabilityDiscoveryLegacyMessageParams args) {
        // Create Message to be sent: message type, query type/records, persistence duration
        int messageLength = 4;
        // Each id adds 17 bytes in the '=' form, or its length plus one for ';'. Reading
        // _profileId[0] means every record needs a non-empty array.
        for (SACapabilityDiscoveryLegacyMessageParams.LegacyServiceRecord record : args._serviceRecords) {
            // ServiceProfileIds
            if (record._profileId[0] == '=') {
                messageLength += 16 + 1;
            } else {
                messageLength += record._profileId.length + 1;
            }
        }

        // construct a session message
        SAMessage sessionMessage = SAMessage.createToSendDataPacket(connId, laId, messageLength);
        if (sessionMessage == null) {
            SALog.e(TAG, "failed creating SAMessage by Invalid PayloadLength! - 1");
            return null;
        }

        // message type
        int offset = 0;
        // The type byte is copied from args unchanged.
        sessionMessage.setPayloadData(offset++, args._messageType);

        // Query type & nServiceProfileids
        byte queryType = (byte) (((args._queryType << 7) & 0xFF) | (args._nRecords & 0x7F));
        // The query type goes in bit 7 and the count in the low seven bits. For example, queryType
        // 1 and nRecords 3 give 0x83, and a count of 130 keeps only 130 & 0x7F = 2.
        sessionMessage.setPayloadData(offset++, queryType);

        // Persistence Duration
        sessionMessage.setPayloadData(offset++, (byte) ((args._persistanceDuration >> 8) & 0xFF));
        // The persistence duration is 16 bits, high byte first. For example, 300 becomes 0x01
        // 0x2C.
        sessionMessage.setPayloadData(offset++, (byte) ((args._persistanceDuration) & 0xFF));

        // serviceProfile Ids
        for (SACapabilityDiscoveryLegacyMessageParams.LegacyServiceRecord record : args._serviceRecords) {
            if (record._profileId[0] == '=') {
                // The id array must hold at least 17 bytes, because exactly 17 are copied.
                sessionMessage.setPayloadDataRange(record._profileId, 0, offset, 16 + 1);
                offset += 16 + 1;
            } else {
                // Copies at most 64 bytes of the id, then the ';' terminator.
                for (int j = 0; j < 64 && j < record._profileId.length; j++) {
                    sessionMessage.setPayloadData(offset++, record._profileId[j]);
                }
                sessionMessage.setPayloadData(offset++, (byte) ';');
            }
        }

        return sessionMessage;
    }

    /**
     * Reads the legacy query written above. It has no null guard, because
     * getLegacyCapabilityParams checks the message first. Zero records is rejected, and ids are
     * stored as byte arrays, not strings.
     */
    public static SACapabilityDiscoveryLegacyMessageParams parseCapabilityDiscoveryLegacyQueryMessage(SAMessage deviceRequest) {
        SACapabilityDiscoveryLegacyMessageParams params = new SACapabilityDiscoveryLegacyMessageParams();
        // Reading the message type at offset 0 happens before the try block, so the exception
        // catch does not cover it.
        int totalLength = deviceRequest.getPayloadLength();
        int offset = 0; // starting

        // Message Type
        params._messageType = deviceRequest.getPayloadData(offset++);
        
        // Any IndexOutOfBoundsException raised by a read in this block becomes a logged null
        // return, in addition to the explicit length checks.
        try
        {
            // Query Type and no Of Records
            if (2 <= totalLength) {
                byte queryTypeAndNofRecords = deviceRequest.getPayloadData(offset++);
                // Unpacks the shared byte. 0x83 gives nRecords 3 and queryType 1. The & 0x01 after
                // the shift removes the sign bits a negative byte brings with it.
                params._nRecords = (byte) (queryTypeAndNofRecords & 0x7F);                
                params._queryType = (byte) (((queryTypeAndNofRecords >> 7) & 0x01));
            } else {
                SALog.e(TAG, "Error while Parsing Capability Discovery Request Message!! Number of Records + Query Type");
                return null;
            }
            
            // Persistance Duration
             if (offset + 2 <= totalLength) {
                // The persistence duration is 16 bits, high byte first.
                params._persistanceDuration  = ((deviceRequest.getPayloadData(offset++) & 0xFF) << 8);
                params._persistanceDuration |= (deviceRequest.getPayloadData(offset++) & 0xFF);
            } else {
                SALog.e(TAG, "Error while Parsing Capability Discovery Request Message!! Persistence Duration");
                return null;
            }
            
            // A count of zero is rejected here. The non-legacy query parser accepts an empty
            // filter list.
            if (params._nRecords == 0) {
                SALog.e(TAG,
                        "Error while Parsing Capability Discovery Request Message!! nRecords is "
                                + params._nRecords);
                return null;
            }
            
            // Service Records
            for (int i = 0; i < params._nRecords; i++) {
                // The list is first filled with empty records so the loop below can get and set
                // each one by index.
                params._serviceRecords.add(new SACapabilityDiscoveryLegacyMessageParams.LegacyServiceRecord());
            }
            
            for (int i = 0; i < params._nRecords; i++) {
                SACapabilityDiscoveryLegacyMessageParams.LegacyServiceRecord record = params._serviceRecords.get(i);
            
                //Service profile IDs - 17 bytes if it starts with '=', otherwise parse until the ';' character
                int profileIdLen = 0;
                int oldOffset = offset;
    
                // The first byte of the id chooses the fixed or the ';'-ended form.
                if (deviceRequest.getPayloadData(offset) != '=') {
                    
                    // Scans at most 65 bytes for the ';'.
                    for (int j = 0; j <= 64; j++) {
                        if(offset >= totalLength || deviceRequest.getPayloadData(offset++) == ';') {
                            break;
                        }
                        profileIdLen++;
                    }                    
                    if (deviceRequest.getPayloadData(offset - 1) == ';') {
                        // Copies exactly the id bytes, without the ';', into a new array.
                        record._profileId = new byte[profileIdLen];
                        deviceRequest.getPayloadDataRange(oldOffset, record._profileId, 0, profileIdLen);
                    } else {
                        SALog.e(TAG, "Error while Parsing Capability DiscoveryLegacyQueryMessage [Profile ID ';']"
                                                + "Offset: " + offset + "Total Length: " + totalLength);
                        return null;
                    }
                } else {
                    // Unlike the response parsers, this allows the 17-byte id to end exactly at
                    // the end of the payload.
                    if (offset + 16 + 1 > totalLength) {
                        SALog.e(TAG,
                                "Error while Parsing Capability Discovery Request Message!! Service Profile Ids");
                        return null;
                    }
                    
                    record._profileId = new byte[16 + 1];
                    // The 17 bytes are copied with the leading '=' included.
                    deviceRequest.getPayloadDataRange(oldOffset, record._profileId, 0, 16 + 1);
                    offset += 16 + 1;                
                }                
                // Sets back the same object that get(i) returned, so the list contents do not
                // change.
                params._serviceRecords.set(i, record);
            }
        
        }
        catch (IndexOutOfBoundsException exc)
        {
            SALog.e(TAG, "Error while Parsing Capability Discovery Request Message");
            // The stack trace is printed, and the caller gets null like any other parse failure.
            exc.printStackTrace();
            return null;
        }

        // Leftover bytes only trigger a warning.
        if (offset != totalLength) {
            SALog.w(TAG, "Trailing bytes found in Capability Discovery Request Message! Ignoring");
        }

        return params;
    }

    /**
     * Writes the legacy response: type 1 byte, a 4-byte record count, and for each record: uuid 2,
     * a name of up to 30 bytes with ';', agent count 2 (always 0x0001), component id 2, profile
     * id, asp version 2, and role 1 byte in bits 6 to 7.
     */
    public static SAMessage composeCapabilityDiscoveryLegacyResponseMessage(long connId, long laId,
                                                                             SACapabilityDiscoveryLegacyMessageParams args) {
        // Create Message to be sent: message type and 4-byte record count
        int messageLength = 5;

        // The fixed bytes come to 10 per record: uuid 2, ';' and agent count 3, component id and
        // asp version 4, and the extra 1 added with the name length. These match the ten
        // single-purpose bytes written below. Name and profile-id bytes are added on top.
        for (SACapabilityDiscoveryLegacyMessageParams.LegacyServiceRecord record : args._serviceRecords) {
            // UUID
            messageLength += 2;
            // ';' after friendly name, agent count
            messageLength += 1 + 2;
            // ServiceProfileIds
            if (record._profileId[0] == '=') {
                // A '='-form id takes exactly 17 bytes. Any other id takes its length plus one for
                // ';'.
                messageLength += 16 + 1;
            } else {
                messageLength += record._profileId.length + 1;
            }

            // These two lines add four bytes, matching the component id and asp version fields.
            messageLength += 2;
            messageLength += 2;
            // Adds the name's length plus one. With the ';' already counted, this extra byte makes
            // up the per-record total of 10 fixed bytes.
            messageLength += record._friendlyName.length + 1;
        }

        // construct a session message
        SAMessage sessionMessage = SAMessage.createToSendDataPacket(connId, laId, messageLength);
        // A failed allocation returns null, and no bytes are written.
        if (sessionMessage == null) {
            SALog.e(TAG, "failed creating SAMessage by Invalid PayloadLength! - 1");
            return null;
        }

        // message type
        int offset = 0;
        // The type byte is copied from args.
        sessionMessage.setPayloadData(offset++, args._messageType);

        // Record Sets
        sessionMessage.setPayloadData(offset++, (byte) ((args._nRecords >> 24) & 0xFF));
        sessionMessage.setPayloadData(offset++, (byte) ((args._nRecords >> 16) & 0xFF));
        sessionMessage.setPayloadData(offset++, (byte) ((args._nRecords >> 8) & 0xFF));
        sessionMessage.setPayloadData(offset++, (byte) ((args._nRecords >> 0) & 0xFF));

        // Set Service Records
        for (SACapabilityDiscoveryLegacyMessageParams.LegacyServiceRecord record : args._serviceRecords) {
            // UUID
            sessionMessage.setPayloadData(offset++, (byte) ((record._uuid >> 8) & 0xFF));
            // The uuid is 16 bits, high byte first.
            sessionMessage.setPayloadData(offset++, (byte) ((record._uuid >> 0) & 0xFF));

            // Friendly name
            for (int j = 0; j < 30 && j < record._friendlyName.length; j++) {
                // Writes at most 30 name bytes, and the ';' follows.
                sessionMessage.setPayloadData(offset++, record._friendlyName[j]);
            }

            sessionMessage.setPayloadData(offset++, (byte) ';');

            // Number of agents: always 1
            sessionMessage.setPayloadData(offset++, (byte) 0);
            // The agent count is always the two bytes 00 01. The legacy response parser skips
            // these two bytes without reading them.
            sessionMessage.setPayloadData(offset++, (byte) 1);

            // ComponentID
            sessionMessage.setPayloadData(offset++, (byte) ((record._componentId >> 8) & 0xFF));
            // The component id follows the agent count, as the legacy parser expects.
            sessionMessage.setPayloadData(offset++, (byte) ((record._componentId >> 0) & 0xFF));

            // ServiceProfileIds
            if (record._profileId[0] == '=') {
                // Exactly 17 bytes are copied, so an id with a leading '=' must be at least that
                // long.
                sessionMessage.setPayloadDataRange(record._profileId, 0, offset, 16 + 1);
                offset += 16 + 1;
            } else {
                // At most 64 bytes of the id are written, then ';'.
                for (int j = 0; j < 64 && j < record._profileId.length; j++) {
                    sessionMessage.setPayloadData(offset++, record._profileId[j]);
                }
                sessionMessage.setPayloadData(offset++, (byte) ';');
            }

            // Aspversion
            sessionMessage.setPayloadData(offset++, (byte) ((record._aspVersion >> 8) & 0xFF));
            // The next byte holds _role in bits 6 to 7. For example, role 2 gives (2 << 6) & 0xC0
            // = 0x80, which the legacy parser turns back into 2 with >> 6 & 3.
            sessionMessage.setPayloadData(offset++, (byte) ((record._aspVersion) & 0xFF));

            // Component role
            sessionMessage.setPayloadData(offset++, (byte) ((record._role << 6) & 0xC0));
        }

        return sessionMessage;
    }
    
    /**
     * Writes the incremental update that parseCapabilityIncrUpdateMessage reads: type, query type,
     * an optional checksum, a 2-byte record count, and for each record: update type, uuid, name
     * with ';', agent count, and per agent: component id, profile id, asp version, role,
     * connection timeout.
     */
    public static SAMessage composeCapabilityIncrUpdateMessage(long connId, long laId, SACapabilityDiscoveryUpdateParams args) {
        int capabilityDiscoveryMessageLength = 1;
        // Together with the initial 1, these are the type and query-type bytes.
        capabilityDiscoveryMessageLength++;
        
        // Uses the same query-type test as the checksum writer below.
        if (args.mQueryType == 2 || args.mQueryType == 3) {
            capabilityDiscoveryMessageLength += 4;
        }
        
        // These two single increments make up the 2-byte record count.
        capabilityDiscoveryMessageLength++;
        capabilityDiscoveryMessageLength++;
        
        for (SACapabilityDiscoveryUpdateParams.AleRecord record : args.mAleRecords) {
            
            // The uuid takes two bytes.
            capabilityDiscoveryMessageLength += 2;
            
            // The update type byte, which comes first in each record.
            capabilityDiscoveryMessageLength++;
            
            // The name's length plus one for the ';'.
            capabilityDiscoveryMessageLength += record._friendlyName.length() + 1;
            
            // These two bytes are the agent count.
            capabilityDiscoveryMessageLength++;
            capabilityDiscoveryMessageLength++;
            
            for (SACapabilityDiscoveryUpdateParams.ServiceAgentRecord agent : record._serviceRecords) {
                                
                // These two bytes are the component id.
                capabilityDiscoveryMessageLength++;
                capabilityDiscoveryMessageLength++;
                   
                // charAt(0) is called with no length check, so every agent's profile id must be
                // non-empty here.
                if (agent._profileId.charAt(0) == '=') {
                    capabilityDiscoveryMessageLength += 16 + 1;
                } else {
                    capabilityDiscoveryMessageLength += agent._profileId.length() + 1;
                }
                
                // These two bytes are the asp version.
                capabilityDiscoveryMessageLength++;
                capabilityDiscoveryMessageLength++;
                
                // One byte for the role.
                capabilityDiscoveryMessageLength++;
                
                // These two bytes are the connection timeout, which brings each agent to 7 fixed
                // bytes plus its profile id.
                capabilityDiscoveryMessageLength++;
                capabilityDiscoveryMessageLength++;
            }
        }
        
        SAMessage sessionMessage = SAMessage.createToSendDataPacket(connId, laId, capabilityDiscoveryMessageLength);
        // A null packet is returned as null.
        if (sessionMessage == null) {
            SALog.e(TAG, "failed creating SAMessage by Invalid PayloadLength! - 1");
            return null;
        }
        
        int offset = 0;
        // The two header bytes are copied from args.
        sessionMessage.setPayloadData(offset++, args.mMessageType);
        sessionMessage.setPayloadData(offset++, args.mQueryType);

        // The checksum is written high byte first, only for query types 2 and 3.
        if (args.mQueryType == 2 || args.mQueryType == 3) {
            // Set Checksum
            sessionMessage.setPayloadData(offset++, (byte) ((args.mCheckSum >> 24) & 0xFF));
            sessionMessage.setPayloadData(offset++, (byte) ((args.mCheckSum >> 16) & 0xFF));
            sessionMessage.setPayloadData(offset++, (byte) ((args.mCheckSum >> 8) & 0xFF));
            sessionMessage.setPayloadData(offset++, (byte) ((args.mCheckSum >> 0) & 0xFF));
        }

        // The 2-byte count comes from args.mNoOfRecords, while the loop writes one block per
        // element of mAleRecords, so the two should match.
        sessionMessage.setPayloadData(offset++, (byte) ((args.mNoOfRecords >> 8) & 0xFF));
        sessionMessage.setPayloadData(offset++, (byte) ((args.mNoOfRecords >> 0) & 0xFF));

        for (SACapabilityDiscoveryUpdateParams.AleRecord record : args.mAleRecords) {
            
            // Writes the update type ahead of the uuid, which is the order the incremental parser
            // reads.
            sessionMessage.setPayloadData(offset++,record._updateType);
            
            sessionMessage.setPayloadData(offset++,(byte) ((record._uuid >> 8) & 0xFF));
            sessionMessage.setPayloadData(offset++,(byte) ((record._uuid >> 0) & 0xFF));

            // The name is encoded, and at most 30 bytes of it are copied.
            byte[] temp = record._friendlyName.getBytes(SACapabilityDiscoveryMessageConstants.CHARSET_TYPE);
            // Friendly Name
            for (int j = 0; j < 30
                    && j < record._friendlyName.length(); j++) {
                sessionMessage.setPayloadData(offset++, temp[j]);
            }
            // The ';' ends the name. The incremental parser stops scanning for it after 31 bytes.
            sessionMessage.setPayloadData(offset++, (byte) ';');
            // no : of embedded agents
            
            sessionMessage.setPayloadData(offset++,(byte) ((record._serviceRecords.size() >> 8) & 0xFF));
            // The agent count comes from the list size, so it always matches the agents that
            // follow.
            sessionMessage.setPayloadData(offset++,(byte) ((record._serviceRecords.size() >> 0) & 0xFF));

            for (SACapabilityDiscoveryUpdateParams.ServiceAgentRecord agent : record._serviceRecords) {
                sessionMessage.setPayloadData(offset++,(byte) ((agent._componentId >> 8) & 0xFF));
                sessionMessage.setPayloadData(offset++,(byte) ((agent._componentId >> 0) & 0xFF));

                // The id is encoded once and used by both branches.
                byte[] temp1 = agent._profileId.getBytes(SACapabilityDiscoveryMessageConstants.CHARSET_TYPE);
                
                if (agent._profileId.charAt(0) == '=') {
                    
                    // A '='-form id is copied as exactly 17 bytes, with no terminator.
                    sessionMessage.setPayloadDataRange(temp1, 0, offset, 16 + 1);//17
                    offset += 16;
                     offset++;
                    
                } else {
                    // Otherwise at most 64 bytes are copied, then ';'.
                    for (int j = 0; j < 64
                            && j < agent._profileId.length(); j++) {
                        sessionMessage.setPayloadData(offset++,temp1[j]);
                    }
                    sessionMessage.setPayloadData(offset++, (byte) ';');
                }

                // The asp version is 16 bits, high byte first.
                sessionMessage.setPayloadData(offset++,(byte) ((agent._aspVersion >> 8) & 0xFF));
                sessionMessage.setPayloadData(offset++,(byte) ((agent._aspVersion & 0xFF)));
                
                // The role byte is written whole. The log line then reads bits 3 and 2 and the low
                // two bits, the same way the incremental parser's log does.
                sessionMessage.setPayloadData(offset++, (byte) ((agent._role) & 0xFF));
                
                SALog.i(TAG,"Composing Incr capex --- mexSupport is " + (agent._role & (1<<3)) + " socketSupport is " + (agent._role & (1<<2)) + " Role is " + (agent._role & 3)+" _profileId"+agent._profileId);
                
                // The connection timeout is the last field of each agent.
                sessionMessage.setPayloadData(offset++,(byte) ((agent._connTimeOut >> 8) & 0xFF));
                sessionMessage.setPayloadData(offset++,(byte) (agent._connTimeOut & 0xFF));

            }
        }
        
        return sessionMessage;
    }

    /**
     * Reads the legacy response that composeCapabilityDiscoveryLegacyResponseMessage writes. It
     * skips the agent count and takes the role from bits 6 to 7. Like the legacy query parser, it
     * relies on getLegacyCapabilityParams for the null and empty checks.
     */
    public static SACapabilityDiscoveryLegacyMessageParams parseCapabilityDiscoveryLegacyResponseMessage(SAMessage deviceResponse) {
        SACapabilityDiscoveryLegacyMessageParams params = new SACapabilityDiscoveryLegacyMessageParams();
        int totalLength = deviceResponse.getPayloadLength();
        int offset = 0; // starting

        // Message Type
        params._messageType = deviceResponse.getPayloadData(offset++);

        // An IndexOutOfBoundsException from any read in this block gives a logged null.
        try
        {
            // Number of Records
            if(5 <= totalLength){
                // The count is 32 bits, high byte first, from offsets 1 to 4, so at least 5 bytes
                // are required. Bytes 00 00 00 02 give 2.
                params._nRecords = ((deviceResponse.getPayloadData(offset++) & 0xFF) << 24);
                params._nRecords |= ((deviceResponse.getPayloadData(offset++) & 0xFF) << 16);
                params._nRecords |= ((deviceResponse.getPayloadData(offset++) & 0xFF) << 8);
                params._nRecords |= (deviceResponse.getPayloadData(offset++) & 0xFF);
            } else {
                SALog.e(TAG, "Error while Parsing Capability Discovery Response Message!! Number of Records");
                return null;
            }
            
            // A count of zero is rejected, as in the legacy query parser.
            if (params._nRecords == 0) {
                SALog.e(TAG,
                        "Error while Parsing Capability Discovery Response Message!! Number of Records is "
                                + params._nRecords);
                return null;
            }
            
            // Each service record occupies at least one byte of the remaining payload
            if (params._nRecords > totalLength - offset) {
                SALog.e(TAG,
                        "Error while Parsing Capability Discovery Response Message!! Number of Records "
                                + params._nRecords + " exceeds remaining length " + (totalLength - offset));
                return null;
            }
            
            // Once the count has passed the check against the remaining length, it is at most the
            // number of bytes left. For example, a 20-byte payload leaves 15 after the header, so
            // any count above 15 was rejected before the placeholders below are created.
            SALog.d(TAG, "Service Records while parsing :" + params._nRecords);
            
            // Service Records
            for (int i = 0; i < params._nRecords; i++) {
                // The list is filled with empty records first so the loop can get and set each one
                // by index.
                params._serviceRecords.add(new SACapabilityDiscoveryLegacyMessageParams.LegacyServiceRecord());
            }
                 
            
            for (int i = 0; i < params._nRecords; i++) {
                SACapabilityDiscoveryLegacyMessageParams.LegacyServiceRecord record = params._serviceRecords.get(i);
                
                // Service UUID
                if (offset + 2 <= totalLength) {
                    // The uuid is big-endian 16 bits.
                    record._uuid = ((deviceResponse.getPayloadData(offset++) & 0xFF) << 8);
                    record._uuid |= (deviceResponse.getPayloadData(offset++) & 0xFF);
                } else {
                    SALog.e(TAG, "Error while Parsing Capability Discovery Response Message!! Service Records");
                    return null;
                }
                
                // Application friendly name
                int nameLen = 0;
                // oldOffset keeps the name's start for the copy once the scan ends.
                int oldOffset = offset;
    
                //should parse the string until the ';' character
    
                for (int j = offset; j < totalLength; j++) {
                    // The loop runs once for each remaining byte and stops at the first ';'. It
                    // has no 30-byte limit.
                    if (deviceResponse.getPayloadData(offset++) == ';') {
                        break;
                    }
                    nameLen++;
                }                    
    
                // The name bytes, without the ';', are copied into a new array.
                if (deviceResponse.getPayloadData(offset - 1) == ';') {
                    record._friendlyName = new byte[nameLen];
                    deviceResponse.getPayloadDataRange(oldOffset, record._friendlyName, 0, nameLen);                    
                    // Names over 30 bytes are kept as they are and only logged. Decoding them as
                    // UTF-8 is for the log message alone.
                    if(nameLen > 30) {
                        try {
                            SALog.w(TAG, "App Friendly Name [" + new String(record._friendlyName, "UTF-8") 
                                                                              + "] is too long!");
                        } catch (UnsupportedEncodingException uee) {
                            SALog.w(TAG, uee.getMessage());
                        }
                    }
                } else {
                    SALog.e(TAG, "Error while Parsing Capability DiscoveryLegacyResponseMessage [Friendly name ';']"
                                        + "Offset: " + offset + "Total Length: " + totalLength);
                    return null;
                }
                
                // Agent count (skipped)
                if ((offset + 2) <= totalLength) {                    
                    // The 2-byte agent count is skipped unread. The legacy format carries a single
                    // agent per record, and its fields follow directly.
                    offset += 2;
                } else {
                    SALog.e(TAG,
                            "Error while Parsing Capability Discovery Response Message!! NUMBER_OF_AGENTS_FIELD");
                    return null;
                }
                
                // Component ID
                if (offset + 2 <= totalLength) {
                    // The component id is 16 bits, high byte first.
                    record._componentId = ((deviceResponse.getPayloadData(offset++) & 0xFF) << 8);
                    record._componentId |= (deviceResponse.getPayloadData(offset++) & 0xFF);
                } else {
                    SALog.e(TAG,
                            "Error while Parsing Capability Discovery Response Message!! OMPONENT_ID_FIELD");
                    return null;
                }
                
                 //Service profile Id -  17 bytes if it starts with '=', otherwise parse until the ';' character
                int profileIdLen = 0;
                 // Marks the start of the profile id.
                 oldOffset = offset;
                 
                // The first byte chooses between the 17-byte '=' form and the ';'-ended form.
                if (deviceResponse.getPayloadData(offset) != '=') {
                     
                     // Scans at most 65 bytes for the ';'.
                     for (int j = 0; j <= 64; j++) {
                         if (offset >= totalLength || deviceResponse.getPayloadData(offset++) == ';') {
                             break;
                         }
                         profileIdLen++;
                     }                     
                    // The byte before offset is ';' only if the scan stopped on the terminator.
                    if (deviceResponse.getPayloadData(offset - 1) == ';') {
                        record._profileId = new byte[profileIdLen];
                        deviceResponse.getPayloadDataRange(oldOffset, record._profileId, 0, profileIdLen);
                     } else {
                         SALog.e(TAG,
                                 "Error while Parsing Capability DiscoveryLegacyResponseMessage [Profile Id ';']"
                                         + "Offset: " + offset + "Total Length: " + totalLength);
                         return null;
                     }
                 } else {
                     // This test uses >=, so at least one byte must follow the 17-byte id. The asp
                     // version and role always come next, so a valid frame has it.
                     if (offset + 16 + 1 >= (totalLength)) {
                         SALog.e(TAG,
                                 "Error while Parsing Capability Discovery Response Message!! Service Profile Id");
                         return null;
                     }
                     record._profileId = new byte[16 + 1];
                     // Copies all 17 bytes, the '=' included.
                     deviceResponse.getPayloadDataRange(oldOffset, record._profileId, 0, (16 + 1));
                    offset += (16 + 1);
                 }
                
                // asp version
                if (offset + 2 <= totalLength ) {
                    // The asp version is 16 bits, high byte first.
                    record._aspVersion = ((deviceResponse.getPayloadData(offset++) & 0xFF) << 8);
                    record._aspVersion |= (deviceResponse.getPayloadData(offset++) & 0xFF);                    
                } else {
                    SALog.e(TAG,
                            "Error while Parsing Capability Discovery Response Message!! ASP_VERSION_FIELD");
                    return null;
                }
                
                // Role
                if(offset + 1 <= totalLength) {
                    // The byte is sign-extended before the shift. For example, 0x80 is -128, >> 6
                    // gives -2, & 0xFF gives 254, and & 0x3 gives 2, which is the role the
                    // composer placed in bits 6 to 7.
                    record._role = (byte) (((deviceResponse.getPayloadData(offset++) >> 6) & 0xFF) & 0x3);
                    // Sets back the same object taken from the list by get(i).
                    params._serviceRecords.set(i, record);
                } else {
                    SALog.e(TAG,
                            "Error while Parsing Capability Discovery Response Message!! COMPONENT_ROLE_FIELD");
                    return null;
                }
            }
        }
         catch (IndexOutOfBoundsException exc)
        {
            SALog.e(TAG, "Error while Parsing Capability Discovery Response Message");
            // The trace is printed, and the method returns null like the other failures.
            exc.printStackTrace();
            return null;
        } 
        // Leftover bytes only trigger a warning, and params is still returned.
        if (offset != totalLength) {
            SALog.w(TAG, "Trailing bytes found in Capability Discovery Response Message! Ignoring");
        } 
        return params;
    }
    /** The type byte of a capex frame (1, 2, 3 incremental update, 5, 6); -1 for an empty one. */
    public static int getCapabilityMessageType(SAMessage msg) {
        if (msg == null || msg.getPayload() == null || msg.getPayloadLength() <= 0) {
            return -1;
        }
        // The byte is widened with its sign, so a type byte above 0x7F comes back as a negative
        // number other than -1.
        return msg.getPayloadData(0);
    }
}
