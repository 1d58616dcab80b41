package com.samsung.accessory.profiles.servicediscovery;

import com.samsung.accessory.api.SAServiceDescription;

import java.util.List;

public interface ICapabilityManager {

    /**
     * Reserved profile ID that the discovery connection is opened on. The channel and component
     * IDs below are always used together with it.
     */
    public final String SA_SERVICE_CAPABILITY_DISCOVERY_PROFILE_ID = "/System/Reserved/ServiceCapabilityDiscovery";

    /**
     * 0x00FF is 255. It is the only channel in the discovery connection.
     */
    public final int SA_SERVICE_CAPABILITY_DISCOVERY_CHANNEL_ID = 0x00FF;

    /**
     * 0xFF00 is 65280. It is used as both the initiator and the acceptor ID.
     */
    public final int SA_SERVICE_CAPABILITY_DISCOVERY_COMPONENT_ID = 0xFF00;

    /**
     * SACapabilityManager acts only on INITIATE_SERVICE_CONNECTION_CREATION_REQUEST. The other
     * codes make it return false.
     */
    public static enum CapabilityDiscoveryRequestCode {
        INITIATE_SERVICE_CONNECTION_CREATION_REQUEST,
        HANDLE_SERVICE_CONNECTION_CREATION_REQUEST,
        INITIATE_SERVICE_CONNECTION_CLOSURE_REQUEST,
        HANDLE_SERVICE_CONNECTION_CLOSURE_REQUEST
    };

    /**
     * Handles a Service Capability Discovery connection request according to the given request code.
     *
     * @param accessoryId The ID of the accessory.
     * @param type The type of connection request to be handled.
     * @return True if the request is successfully handled; False otherwise.
     */
    boolean handleCapabilityDiscoveryConnectionRequest(long accessoryId, CapabilityDiscoveryRequestCode type);

    String registerServiceRecord(SAServiceDescription sd, String packageName);

    SAServiceDescription getServiceRecordById(String registrationId);

    String getServicePackageById(String registrationId);
  
    public List<SAServiceDescription> getServiceRecordsByConnectivity(int connectivityType);
    
    void deregisterServiceRecord(String registrationId);
    
    void deregisterServiceRecords(String packageName);
}
