/*
 * Opens the reserved Service Capability Discovery connection to an accessory through the session
 * manager. Only INITIATE_SERVICE_CONNECTION_CREATION_REQUEST does any work, and every other
 * request code returns false with no side effects. For a creation request it registers a listener
 * for that request in mListeners, builds a single-channel description and a connection uid, and
 * passes them to SASessionManager through requestServiceConnectionCreation. mListeners is the only
 * shared state, and every add and remove locks the list itself.
 */
package com.samsung.accessory.profiles.servicediscovery;

import com.samsung.accessory.api.SAServiceChannelDescription;
import com.samsung.accessory.api.SAServiceDescription;
import com.samsung.accessory.session.IServiceConnectionListener;
import com.samsung.accessory.session.SASession;
import com.samsung.accessory.session.SASessionManager;
import com.samsung.accessory.utils.SAFrameworkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A Capability Manager implementation that handles the received Service Capability Discovery requests.
 *
 */
public class SACapabilityManager implements ICapabilityManager {

    /**
     * The anonymous listeners remove themselves from this list inside their callbacks, so every
     * access locks the list itself.
     */
    private List<IServiceConnectionListener> mListeners = new ArrayList<IServiceConnectionListener>();

    @Override
    public boolean handleCapabilityDiscoveryConnectionRequest(long accessoryId,  CapabilityDiscoveryRequestCode type) {
        String initiatorId = null;
        String acceptorId = null;
        boolean isSuccess = false;

        if (CapabilityDiscoveryRequestCode.INITIATE_SERVICE_CONNECTION_CREATION_REQUEST == type) {
            // Initiator and acceptor both use the reserved component id 0xFF00, written in decimal
            // as "65280". The string form goes to getConnectionUid and to the acceptor argument,
            // and Long.parseLong turns it back into 65280L for the initiator argument.
            initiatorId = String.valueOf(SA_SERVICE_CAPABILITY_DISCOVERY_COMPONENT_ID);
            acceptorId = String.valueOf(SA_SERVICE_CAPABILITY_DISCOVERY_COMPONENT_ID);
            // Each creation request adds a new listener to mListeners. It is removed when the
            // connection fails, disconnects, or the request is not accepted.
            IServiceConnectionListener listener = new IServiceConnectionListener() {

                // A successful connection leaves the listener in mListeners. Only a failure or a
                // disconnect takes it out.
                @Override
                public void onConnectionSuccess(long accessoryId, String connectionId, String endpoint, Map<Long, SASession> sessions) {
                }

                @Override
                public void onConnectionFailure(long accessoryId, String connectionId, String endpoint) {
                    synchronized (mListeners) {
                        // remove(this) matches the anonymous instance that was added below, so
                        // only this request's listener is removed.
                        mListeners.remove(this);
                    }
                }

                @Override
                public void onDisconnect(long accessoryId, String receivedProfileId) {
                    synchronized (mListeners) {
                        mListeners.remove(this);
                    }
                }

            };
            // The listener is registered before the creation request, so a failure or disconnect
            // callback that arrives during or after the request finds it in the list.
            synchronized (mListeners) {
                mListeners.add(listener);
            }

            // Every capability discovery connection carries exactly one channel, with the reserved
            // channel id 0x00FF (255).
            SAServiceChannelDescription scd = new SAServiceChannelDescription(SA_SERVICE_CAPABILITY_DISCOVERY_CHANNEL_ID);
            List<SAServiceChannelDescription> channelsDescriptions = new ArrayList<SAServiceChannelDescription>();
            channelsDescriptions.add(scd);

            // The uid comes from the accessory id and both component id strings, and it is
            // computed before the request so it can be passed in with them.
            long connectionId = SAFrameworkUtils.getConnectionUid(accessoryId, initiatorId, acceptorId);

            isSuccess = requestServiceConnectionCreation(accessoryId,
                                                         Long.parseLong(initiatorId),
                                                         SA_SERVICE_CAPABILITY_DISCOVERY_PROFILE_ID,
                                                         listener,
                                                         acceptorId,
                                                         channelsDescriptions,
                                                         connectionId);
            // When the request is rejected the listener is removed here. If a failure callback has
            // already removed it, List.remove just returns false and nothing else happens.
            if (!isSuccess) {
                synchronized (mListeners) {
                    mListeners.remove(listener);
                }
            }
        }

        return isSuccess;
    }

    /**
     * Forwards to the SASessionManager singleton and returns its result unchanged. The parameters
     * are reordered on the way: profileId goes before initiatorId, the connection id goes before
     * the channel list, and a fixed final argument of 1 is added.
     */
    protected boolean requestServiceConnectionCreation(long accessoryId,
                                                     long initiatorId,
                                                     String profileId,
                                                     IServiceConnectionListener listener,
                                                     String acceptorId,
                                                     List<SAServiceChannelDescription> channelDescriptions,
                                                     long connectionId) {
        return SASessionManager.getInstance().createServiceConnection(accessoryId,
                                                                      profileId,
                                                                      initiatorId,
                                                                      acceptorId,
                                                                      connectionId,
                                                                      channelDescriptions,
                                                                      listener, 1);
    }


    @Override
    public String registerServiceRecord(SAServiceDescription sd, String packageName) {
        return null;
    }

    @Override
    public SAServiceDescription getServiceRecordById(String registrationId) {
        return null;
    }

    @Override
    public String getServicePackageById(String registrationId) {
        return null;
    }

    @Override
    public List<SAServiceDescription> getServiceRecordsByConnectivity(int connectivityType) {
        return null;
    }

    @Override
    public void deregisterServiceRecord(String registrationId) {
    }
    
    @Override
    public void deregisterServiceRecords(String packageName) {
    }
}
