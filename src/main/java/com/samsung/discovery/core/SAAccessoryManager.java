/*
 * Keeps a process-wide record of remote accessories keyed by accessory ID and takes each one
 * through connection, initialization, event handling and teardown. addAccessory drops any stale
 * entry for the same device and inserts the new one. It then opens reserved sessions and the
 * connection, and passes the accessory to initializeAccessory, which registers a per-accessory
 * listener with SASessionManager and starts capability discovery. The listener turns disconnects
 * into messages on the discovery handler and service requests into intents or callbacks through
 * publishServiceConnectionEvent. removeAccessory and publishAccessoryEvent undo the connection and
 * broadcast the resulting attach, detach or disconnect intents. The accessory map is guarded by
 * sAccessoryMapLock, and the registered package set is guarded by synchronizing on the set itself.
 */
package com.samsung.discovery.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;
import android.util.ArrayMap;

import com.samsung.accessory.api.SAAccessory;
import com.samsung.accessory.api.SAAccessoryWrapper;
import com.samsung.accessory.api.SAFrameworkAccessory;
import com.samsung.accessory.api.SAFrameworkServiceDescription;
import com.samsung.accessory.mex.SAMexManager;
import com.samsung.accessory.platform.SAFrameworkConnection;
import com.samsung.accessory.platform.SAPlatformPermissionUtils;
import com.samsung.accessory.platform.SAPlatformScsUtils;
import com.samsung.accessory.platform.SAPlatformUtils;
import com.samsung.accessory.server.SACapabilityManager;
import com.samsung.accessory.services.SAFrameworkService;
import com.samsung.accessory.session.SASessionManager;
import com.samsung.accessory.utils.SAFrameworkUtils;
import com.samsung.accessory.utils.logging.GSIMLog;
import com.samsung.accessory.utils.logging.GSIMUsageDuration;
import com.samsung.accessory.utils.logging.SALog;
import com.samsung.android.sdk.accessory.SAPeerAccessoryWrapper;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASdkWrapper;
import com.samsung.android.sdk.accessorymanager.SAPolicyManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Singleton class to manage all the accessories connected.
 */
public class SAAccessoryManager {
    private static final String TAG = SAAccessoryManager.class.getSimpleName();

    /**
     * Required permission to send accessory admin commads
     */
    public static final String ACCESSORY_ADMIN_PERMISSION = "com.samsung.accessory.permission.ACCESSORY_FRAMEWORK_ADMIN";

    public static final String ACTION_REGISTER_AFTER_INSTALL = "android.accessory.device.action.REGISTER_AFTER_INSTALL";

    public static final String ACTION_REGISTER_AGENT = "com.samsung.accessory.action.REGISTER_AGENT";

    /**
     * The action to notify accessory attachment
     */
    public static final String ACTION_ACCESSORY_ATTACHED = "android.accessory.device.action.ATTACHED";

    /**
     * Broadcast by the attach path of publishAccessoryEvent, only for accessories whose version is
     * at least 771, with the peer accessory form of the accessory as an extra.
     */
    private static final String ACTION_ACCESSORY_MESSAGE_ENABLED = "com.samsung.accessory.action.MESSAGE_ENABLED";

    /**
     * Sent on every attach with the accessory's raw address as the only extra, and limited to a
     * single receiving package through setPackage.
     */
    public static final String ACTION_ACCESSORY_ATTACHED_ADDRESS = "com.samsung.accessory.device.action.ACCESSORY_ATTACHED_ADDRESS";

    /**
     * The action to notify accessory detachment
     */
    public static final String ACTION_ACCESSORY_DETACHED = "android.accessory.device.action.DETACHED";

    /**
     * Detach counterpart of ACTION_ACCESSORY_MESSAGE_ENABLED, sent under the same version 771
     * condition but only when the detach is published with ACTION_ACCESSORY_DETACHED_EVENT.
     */
    private static final String ACTION_ACCESSORY_MESSAGE_DISABLED = "com.samsung.accessory.action.MESSAGE_DISABLED";

    /**
     * Action of the package-restricted broadcast built by publishMessageToAgent.
     */
    private static final String ACTION_ACCESSORY_MESSAGE_RECEIVED = "com.samsung.accessory.action.MESSAGE_RECEIVED";

    public static final String ACTION_SERVICE_CONNECTION_REQUESTED = "com.samsung.accessory.action.SERVICE_CONNECTION_REQUESTED";

    /**
     * Any action string passed to publishAccessoryEvent other than the two detach actions, this
     * one included, takes the attach branch there.
     */
    public static final String ACTION_ACCESSORY_ATTACHED_EVENT = "com.samsung.accessory.device.action.ACCESSORY_ATTACHED";

    /**
     * Passed to publishAccessoryEvent to select the full detach path: broadcasts, receiver event
     * 115, logging and the policy count update.
     */
    public static final String ACTION_ACCESSORY_DETACHED_EVENT = "com.samsung.accessory.device.action.ACCESSORY_DETACHED";

    /**
     * The action to indicate an incoming service connection to an agent
     */
    public static final String ACTION_ACCESSORY_SERVICE_CONNECTION_IND = "android.accessory.service.action.ACCESSORY_SERVICE_CONNECTION_IND";

    /**
     * The action to notify accessory disconnection
     */
    private static final String ACTION_ACCESSORY_DISCONNECTED = "com.samsung.accessory.device.action.ACCESSORY_DISCONNECTED";

    /**
     * Disconnected normally
     */
    static final int ACCESSORY_DISCONNECTED_NORMAL = 0x0101;

    /**
     * Disconnected abnormally
     */
    private static final int ACCESSORY_DISCONNECTED_PACKET_CORRUPTION = 0x0100;

    //Network failure to signal Accessory disconnect
    public static final int ACCESSORY_DISCONNECTED_NETWORK_FAILURE = 0x0102;

    public static final int ACCESSORY_DISCONNECTED_AUTOCONNECTION = 0x0103;

    /**
     * Set to keep track of the registered packages
     */
    private static Set<String> sRegisteredPackages = new HashSet<String>();

    /**
     * Created lazily by getInstance and never cleared by this class.
     */
    private static SAAccessoryManager sAccessoryManager = null;

    /**
     * Serializes cleanUpAccessoryDisconnect, so the presence and state check and the teardown that
     * follows run as one unit, and two callers cannot both tear down the same accessory.
     */
    private static final Object CLEANUP_LOCK = new Object();

    /**
     * Guards every read and write of sAccessoryMap. It is separate from the instance monitor used
     * by the synchronized addAccessory and removeAccessory, so lookups from other threads do not
     * wait for a whole add or remove to finish.
     */
    private static Object sAccessoryMapLock = new Object();

    /**
     * The method is synchronized on the class, so concurrent first calls still create exactly one
     * instance.
     */
    public static synchronized SAAccessoryManager getInstance() {
        if (sAccessoryManager == null) {
            sAccessoryManager = new SAAccessoryManager();
        }
        return sAccessoryManager;
    }

    /**
     * Map to maintain the states of remote accessories connected
     */
    private static Map<Long, SAFrameworkAccessory> sAccessoryMap;

    /**
     * The map is static but is assigned here, so constructing any instance, including through this
     * protected constructor from a subclass, replaces the map and loses its current entries.
     */
    protected SAAccessoryManager() {
        synchronized (sAccessoryMapLock) {
            // android.util.ArrayMap only exists from API level 19, so older platforms get a
            // HashMap; getsAccessoryMap repeats the same test before it casts the map to ArrayMap.
            if (SAPlatformUtils.isApiLevelBelowKitKat()) {
                sAccessoryMap = new HashMap<Long, SAFrameworkAccessory>();
            } else {
                sAccessoryMap = new ArrayMap<Long, SAFrameworkAccessory>();
            }
        }
    }

    /**
     * Adds an accessory to the accessory map, triggers the connection and
     * starts service capability discovery
     *
     * @param accessory : the SAAccessory to add to the map
     * @return AccessoryId if connection successful, -1 if connection failed,
     *         0 if the accessory is already in the map while disconnected
     */
    public synchronized long addAccessory(final SAFrameworkAccessory accessory) {
        // -1 is what the caller gets for a null accessory and for a failed connection; 0 is
        // returned early below for a duplicate ID in state 1 or 2.
        long result = -1;

        if (accessory == null) {
            SALog.e(TAG, "Invalid parameters! Returning ...");
        } else {
            // An accessory that already matches an entry in state 10 with the same address and
            // connectivity is not reconnected; the passed object's own ID is returned, not the ID
            // of the matching entry.
            if (isAccessoryInitialized(accessory)) {
                SALog.i(TAG, "Accessory is already initialized. Returning ...");
                result = accessory.getId();
            } else {
                // Versions above 513 are matched by peer ID and older ones by address, and both
                // lookups also require identical connectivity flags. Example: a version 771
                // accessory with peer "P" on flags 2 finds an old entry with peer "P" on flags 2,
                // but not one on flags 16.
                final SAFrameworkAccessory acc = (accessory.getVersion() > 513) ? getAccessoryByPeerId(
                        accessory.getPeerId(), accessory.getConnectivityFlags())
                        : getAccessory(accessory.getAddress(), accessory.getConnectivityFlags());

                // Only the map entry of the old accessory is dropped here, and no teardown runs
                // for it. This stops a reconnect under a new ID from leaving two entries for one
                // device.
                if (acc != null) {
                    SALog.d(TAG, "Removing old accessory from Map");
                    removeAccessoryFromMap(acc);
                }

                // put into sAccessoryMap
                synchronized (sAccessoryMapLock) {
                    // A duplicate ID in state 1 or 2 makes the method return 0 without connecting.
                    // Any other state is only logged, and the existing entry stays in place while
                    // the connection proceeds.
                    if (sAccessoryMap.containsKey(accessory.getId())) {
                        if (1 == accessory.getState() || 2 == accessory.getState()) {
                            SALog.w(TAG, "Accessory already in the map with state DISCONNECTED!");
                            return 0;
                        }
                        SALog.w(TAG, "Accessory already in the map, skip adding...");
                    } else {
                        sAccessoryMap.put(accessory.getId(), accessory);
                    }
                }

                // The registration check is posted to the discovery handler, so its broadcasts run
                // on that thread and not while this synchronized method holds the instance lock.
                SADiscoveryCore.getDiscoveryHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        checkForRegisteredPackages();
                    }
                });

                // Reserved sessions are created before the connection attempt so that the failure
                // branch can close them again with clearReservedSessions.
                configureReservedSessions(accessory);

                // Create the accessory event listener
                final IAccessoryEventListener listener = createAccessoryEventListener();

                // The result of the session manager's reconfigureConnection decides between
                // initialization and rollback.
                boolean isConnected = makeCLConnection(accessory) ? true : false;

                if (isConnected) {
                    initializeAccessory(accessory, listener);
                    result = accessory.getId();
                } else {
                    // Rollback order: close the reserved sessions, drop the map entry, then
                    // publish a detach with onFailure 0. Because 0 is neither 2 nor the network
                    // failure code, it maps to ACCESSORY_DISCONNECTED_NORMAL, and because it is
                    // not -1, the older ACTION_ACCESSORY_DETACHED broadcast is sent as well.
                    clearReservedSessions(accessory);
                    // Connection failed: remove the accessory and notify that it is detached
                    synchronized (sAccessoryMapLock) {
                        sAccessoryMap.remove(accessory.getId());
                    }
                    publishAccessoryEvent(accessory, SAAccessoryManager.ACTION_ACCESSORY_DETACHED_EVENT, 0);
                    SALog.e(TAG, "Failed to connect to the accessory!");
                }
            }
        }
        return result;
    }

    /**
     * Draws from SADiscoveryConstants.getRandomGenerator until the value is not a current key in
     * the map, taking sAccessoryMapLock for each lookup only, and returns the first free value.
     */
    public long generateAccessoryId() {
        SAFrameworkAccessory acc = null;
        long accId = -1;
        do {
            accId = SADiscoveryConstants.getRandomGenerator();
            synchronized (sAccessoryMapLock) {
                acc = sAccessoryMap.get(accId);
            }
        } while (acc != null);
        return accId;
    }

    /**
     * Only accessories of version 771 or above get reserved sessions, one from the capability
     * manager and one from the MEX manager; the MEX session is bound to the discovery handler.
     */
    private void configureReservedSessions(SAFrameworkAccessory accessory) {
        if (accessory.getVersion() >= 771) {
            SACapabilityManager.getInstance().createReservedSession(accessory);
        }
        if (accessory.getVersion() >= 771) {
            SAMexManager.getInstance().createReservedSession(accessory, SADiscoveryCore.getDiscoveryHandler());
        }
    }

    /**
     * Mirrors configureReservedSessions with the same version test, so sessions are closed only
     * for accessories that could have received them.
     */
    private void clearReservedSessions(SAFrameworkAccessory accessory) {
        if (accessory.getVersion() >= 771) {
            SACapabilityManager.getInstance().closeReservedSession(accessory);
        }
        if (accessory.getVersion() >= 771) {
            SAMexManager.getInstance().closeReservedSession(accessory.getId());
        }
    }

    /**
     * Initializes the accessory by registering the event listener and starting
     * service discovery
     */
    public void initializeAccessory(SAFrameworkAccessory accessory, IAccessoryEventListener listener) {
        SALog.d(TAG, ">>> onAccessoryConnected");
        // State 5 is set before discovery starts. isAccessoryInitialized and the connectivity
        // queries only report accessories in state 10, so this accessory stays hidden from them
        // until its state becomes 10.
        accessory.setState(5);

        // Each successful addAccessory registers its own newly created listener with the session
        // manager, after disabled packages have been pruned from the capability manager.
        SACapabilityManager.getInstance().removeDisabledPackages();
        SASessionManager.getInstance().addListener(listener);

        // Below version 771, discovery runs over a service connection and only when the role is 1;
        // from 771 a capex sync query is sent instead. Example: version 513 with role 2 starts no
        // discovery here.
        if (accessory.getVersion() < 771) {
            //Start service discovery procedure
            if (accessory.getRole() == 1) {
                createServiceConnectionForCapabilityDiscovery(accessory);
            }
        } else {
            sendCapexSyncQueryMessage(accessory);
        }
        SALog.d(TAG, "Initialized Accessory: "
                + accessory.getId()
                + "; Type="
                + accessory.getType()
                + "; version="
                + accessory.getVersion());
    }

    /**
     * Protected hook that passes only the accessory ID to the capability manager's discovery
     * service connection.
     */
    protected void createServiceConnectionForCapabilityDiscovery(SAFrameworkAccessory accessory) {
        SACapabilityManager.getInstance().createServiceConnectionForCapabilityDiscovery(accessory.getId());
    }

    /**
     * Protected hook that starts capex sync for the accessory, with null as the second argument.
     */
    protected void sendCapexSyncQueryMessage(SAFrameworkAccessory accessory) {
        SACapabilityManager.getInstance().startCapexSync(accessory, null);
    }

    /**
     * Remove an accessory from the framework records and notify to framework
     *
     * @param accessory : the SAAccessory to remove
     * @return the accessory ID, or -1 if the accessory could not be removed
     */
    public synchronized long removeAccessory(SAFrameworkAccessory accessory, int onFailure) {
        long accessoryId;
        if (accessory == null) {
            SALog.w(TAG, "Cannot remove a null Accessory! returning ...");
            accessoryId = -1;
        } else {
            // The capability cleanup message is ACTION_ACCESSORY_DETACHED_EVENT only when the
            // accessory's state is 10 or onFailure is 10, and ACTION_ACCESSORY_DISCONNECTED
            // otherwise. Example: state 5 with onFailure 2 gives DISCONNECTED; state 10 with
            // onFailure 2 gives DETACHED_EVENT.
            String msg = ACTION_ACCESSORY_DETACHED_EVENT;

            if (accessory.getState() != 10
                    && onFailure != 10) {
                msg = ACTION_ACCESSORY_DISCONNECTED;
            }

            accessoryId = accessory.getId();
            SALog.d(TAG, "Remove acc:" + accessoryId + " from FWK records. (errorCode:" + onFailure + ")");
            // The map entry is looked up by the passed accessory's ID. getAccessoryById hides
            // entries in state 1, so removing an accessory that was already cleaned up returns -1.
            SAFrameworkAccessory accessoryToRemove = getAccessoryById(accessoryId);

            if (accessoryToRemove != null) {
                // State 2 on the map entry marks cleanup as running, and a second call during that
                // time returns the ID without repeating the work.
                if (accessoryToRemove.getState() == 2) {
                    SALog.w(TAG, "Cleanup in progress");
                } else {
                    // The marker goes on the map entry, while the cleanup steps and the final
                    // state changes act on the passed object. Connection cleanup runs first
                    // because cleanUpAccessoryDisconnect only proceeds while the ID is still a map
                    // key and the passed object is not in state 1.
                    accessoryToRemove.setState(2);

                    // 1. Connection manager related clean-up
                    cleanUpAccessoryDisconnect(accessory);
                    // 2. Capability Manager related clean-up
                    capabilityCleanUp(accessory.getId(), onFailure, msg);

                    // State 1 makes getAccessoryById report the accessory as gone and makes
                    // cleanUpAccessoryDisconnect skip it later. This method does not remove the
                    // map entry itself, so snapshots from getsAccessoryMap still list it.
                    accessory.setState(1);

                    // Resets the CL mode of the passed accessory to 0 once cleanup has finished.
                    accessory.setClMode((byte) 0);
                }
            } else {
                SALog.w(TAG, "Cannot remove Accessory! Not found in the map");
                accessoryId = -1;
            }
        }
        return accessoryId;
    }

    /**
     * Cleans up the capability records of the accessory.
     */
    protected void capabilityCleanUp(long accessoryId, int onFailure, String msg) {
        // Protected hook that forwards the ID, failure code and chosen action string to the
        // capability manager's cleanup.
        SACapabilityManager.getInstance().cleanUp(accessoryId, onFailure, msg);
    }

    /**
     * Returns the package list reported by the capability manager; checkForRegisteredPackages
     * compares against it.
     */
    public List<String> getlocalPackages() {
        return SACapabilityManager.getInstance().retrieveLocalPackages();
    }

    /**
     * This method checks if the registered packages are known locally. For
     * every registered package that is missing, the registration intents are
     * sent again.
     */
    public void checkForRegisteredPackages() {
        // Takes one snapshot of the local packages and then holds the registered set's lock for
        // the whole scan, including the broadcasts, so adds and removes on the set wait until it
        // finishes.
        List<String> packages = getlocalPackages();
        synchronized (sRegisteredPackages) {
            // Comparison is case-insensitive and checks every registered package against every
            // local one. Example: registered "x.a.B" with local "x.a.b" counts as found, and
            // nothing is sent.
            for (String rp : sRegisteredPackages) {
                boolean found = false;
                for (String pkg : packages) {
                    if (pkg.equalsIgnoreCase(rp)) {
                        found = true;
                        break;
                    }
                }
                // For each package that is missing, two registration broadcasts are sent, one from
                // each intent builder in SAPlatformUtils.
                if (!found) {
                    /* Send register event if the package is not found */
                    SALog.w(TAG, "Package \"" + rp + "\" not registered!");
                    Intent intent1 = SAPlatformUtils.getRegistrationIntent(rp);
                    SAPlatformUtils.getContext().sendBroadcast(intent1);
                    Intent intent2 = SAPlatformUtils.getRegistrationIntentEx(rp);
                    SAPlatformUtils.getContext().sendBroadcast(intent2);
                    // The service is also started, with the first registration intent, only when
                    // getPackageInfo returns TRUE; a null or FALSE result leaves only the
                    // broadcasts.
                    Boolean result = SAFrameworkService.getPackageInfo(rp);
                    if (result != null && result.equals(Boolean.TRUE)) {
                        SAPlatformUtils.getContext().startService(intent1);
                    }
                }
            }
        }
    }

    /**
     * This method closes all the connections corresponding to the accessory.
     * The accessory details of all the connections that were created by remote
     * package is removed.
     */
    private void cleanUpAccessoryDisconnect(SAFrameworkAccessory accessory) {
        // Runs at most once per accessory record: the first call does the teardown, and the final
        // state 1 set by removeAccessory, or removal of the ID from the map, makes later calls
        // only log.
        synchronized (CLEANUP_LOCK) {
            // Teardown order: reset persistent profiles, drop pending requests, tear down
            // framework service connections with error 2, then close the connection, which also
            // closes the MEX reserved session.
            if (isAccessoryPresent(accessory.getId()) && accessory.getState() != 1) {
                accessory.resetPersistentProfiles();
                //Remove the pending service requests
                removePendingRequests(accessory.getId());
                // Clean up framework connections
                cleanUpServiceConnections(accessory, false, 2);
                // Clean up connection manager data
                closeCLConnection(accessory);
            } else {
                SALog.w(TAG, "Cleanup already done for accessory ID : " + Long.toString(accessory.getId()));
            }
        }
    }

    /**
     * Returns the SAAccessory object stored in the sAccessoryMap matching
     * the Accessory Id
     *
     * @return the accessory, or null if not found or already removed
     */
    public SAFrameworkAccessory getAccessoryById(long accessoryId) {
        // Reads the map entry under the lock, but the state test runs on the returned object after
        // the lock is released.
        SAFrameworkAccessory acc = null;
        synchronized (sAccessoryMapLock) {
            acc = sAccessoryMap.get(accessoryId);
        }

        // Entries left in state 1 by removeAccessory stay in the map but are reported as absent
        // here, the same as unknown IDs.
        if (acc == null) {
            acc = null;
        } else if (acc.getState() == 1) {
            acc = null;
        }

        return acc;
    }

    /**
     * Returns the accessories of the framework records, in the older SAAccessory form.
     */
    public List<SAAccessory> getAccessoryList() {
        // Works on the snapshot from getsAccessoryMap, so no lock is held while converting. Every
        // entry is included whatever its state, including those in state 1.
        List<SAAccessory> accessories = new ArrayList<SAAccessory>();
        for (SAFrameworkAccessory acc : getsAccessoryMap().values()) {
            accessories.add(SAAccessoryWrapper.createFromAccessory(acc));
        }
        return accessories;
    }

    /**
     * Returns the SAAccessory object stored in the sAccessoryMap matching the
     * address and connectivity.
     *
     * @return returns SAAccessory if found else returns null
     */
    public SAFrameworkAccessory getAccessory(String address, int connectivity) {
        // Linear scan under the lock; the first match in map iteration order is returned. Each
        // stored accessory must have a non-null address, and a null argument matches nothing.
        synchronized (sAccessoryMapLock) {
            for (SAFrameworkAccessory acc : sAccessoryMap.values()) {
                if (acc.getAddress().equals(address) &&
                        acc.getConnectivityFlags() == connectivity) {
                    return acc;
                }
            }
        }

        SALog.i(TAG, "Accessory not found address:" + SAPlatformUtils.getAddrforLog(address)
                + " connectivity:" + connectivity);
        return null;
    }

    /**
     * Returns the SAAccessory object stored in the sAccessoryMap matching the
     * peer ID and connectivity.
     *
     * @return returns SAAccessory if found else returns null
     */
    public SAFrameworkAccessory getAccessoryByPeerId(String peerId, int connectivity) {
        // Entries without a peer ID are skipped. As with getAccessory, the first entry with the
        // same peer ID and identical connectivity flags wins.
        synchronized (sAccessoryMapLock) {
            for (SAFrameworkAccessory acc : sAccessoryMap.values()) {
                if (acc.getPeerId() != null && acc.getPeerId().equals(peerId) &&
                        acc.getConnectivityFlags() == connectivity) {
                    return acc;
                }
            }
        }

        SALog.i(TAG, "Accessory not found peerId:" + SAPlatformUtils.getAddrforLog(peerId)
                + " connectivity:" + connectivity);
        return null;
    }

    /**
     * Plain removal by ID with no teardown and no events; addAccessory uses it to drop a stale
     * entry before inserting a new one.
     */
    public void removeAccessoryFromMap(SAFrameworkAccessory acc) {
        synchronized (sAccessoryMapLock) {
            sAccessoryMap.remove(acc.getId());
        }
    }

    /**
     * Returns a copy of the attached accessory with the given peer ID in the
     * sAccessoryMap
     *
     * @return copy of accessory if found else returns null
     */
    public SAFrameworkAccessory getConnectedAccessory(String peerID) {
        // A null peer ID returns null without taking the lock. Only entries in state 10 match, and
        // the caller receives a new SAFrameworkAccessory built from the entry rather than the
        // stored object.
        if (peerID != null) {
            synchronized (sAccessoryMapLock) {
                for (SAFrameworkAccessory acc : sAccessoryMap.values()) {
                    if (acc.getPeerId() != null &&
                            acc.getPeerId().equals(peerID) &&
                            acc.getState() == 10) {
                        return new SAFrameworkAccessory(acc);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Function to get the Services running on an accessory using accessory ID
     *
     * @param accessoryId the Accessory ID
     * @return {@link List} of {@link SAFrameworkServiceDescription}, empty if the accessory is not found
     */
    public List<SAFrameworkServiceDescription> getServiceRecords(long accessoryId) {
        // An unknown ID gives a new empty list. A known ID gives whatever the accessory's
        // getService returns, so no copy is made at this level.
        synchronized (sAccessoryMapLock) {
            SAFrameworkAccessory accessory = sAccessoryMap.get(accessoryId);
            return accessory == null ? new ArrayList<SAFrameworkServiceDescription>() : accessory.getService();
        }
    }

    /**
     * Copies SAAccessory objects stored in the sAccessoryMap matching the input
     * connectivity parameter if there is any accessory in the sAccessoryMap
     *
     * @return {@link List} of copies of the matching attached accessories, empty if none were found
     */
    public List<SAFrameworkAccessory> getAvailableAccessories(int connectivity) {
        // The values are copied under the lock and filtered outside it, so the filtering cannot
        // block map writers.
        List<SAFrameworkAccessory> allAccessories;
        synchronized (sAccessoryMapLock) {
            allAccessories = new ArrayList<SAFrameworkAccessory>(sAccessoryMap.values());
        }

        if (allAccessories.isEmpty()) {
            return new ArrayList<SAFrameworkAccessory>();
        } else {
            List<SAFrameworkAccessory> filteredAccessories = new ArrayList<SAFrameworkAccessory>();
            for (SAFrameworkAccessory acc : allAccessories) {
                // An entry matches when its flags are a subset of the requested mask and its state
                // is 10. Example: entry flags 2 with mask 18 gives 2 & 18 = 2, a match; entry
                // flags 16 with mask 2 gives 0, no match. An entry with flags 0 matches any mask.
                if ((acc.getConnectivityFlags() & connectivity) == acc.getConnectivityFlags() &&
                        acc.getState() == 10) {
                    filteredAccessories.add(new SAFrameworkAccessory(acc));
                }
            }
            return filteredAccessories;
        }
    }

    /**
     * Copies SAAccessory objects stored in the sAccessoryMap matching the input
     * connectivity parameter if there is any accessory in the sAccessoryMap
     *
     * @return {@link List} of copies of the matching attached accessories, empty if none were found
     */
    public List<SAFrameworkAccessory> getConnectedAccessories(int connectivity) {
        // Same snapshot, subset filter and state 10 test as getAvailableAccessories, also
        // returning new objects built from the matching entries.
        List<SAFrameworkAccessory> allAccessories;
        synchronized (sAccessoryMapLock) {
            allAccessories = new ArrayList<SAFrameworkAccessory>(sAccessoryMap.values());
        }

        if (allAccessories.isEmpty()) {
            return new ArrayList<SAFrameworkAccessory>();
        } else {
            List<SAFrameworkAccessory> filteredAccessories = new ArrayList<SAFrameworkAccessory>();
            for (SAFrameworkAccessory acc : allAccessories) {
                if ((acc.getConnectivityFlags() & connectivity) == acc.getConnectivityFlags() &&
                        acc.getState() == 10) {
                    SAFrameworkAccessory available = new SAFrameworkAccessory(acc);
                    filteredAccessories.add(available);
                }
            }
            return filteredAccessories;
        }
    }

    /**
     * Protected hook to the session manager's connection record map, which
     * cleanUpServiceConnections reads.
     */
    protected Map<Long, SASessionManager.ServiceConnectionRecord> getConnectionRecordMap() {
        return SASessionManager.getInstance().getConnectionRecordMap();
    }

    /**
     * Returns a copy of sAccessoryMap.
     *
     * @return copy of sAccessoryMap
     */
    public Map<Long, SAFrameworkAccessory> getsAccessoryMap() {
        // Builds the copy while holding the lock. The copy is shallow: the returned map holds the
        // same accessory objects as the stored map, so changes to an accessory are visible through
        // both.
        synchronized (sAccessoryMapLock) {
            Map<Long, SAFrameworkAccessory> copysAccessoryMap;
            if (SAPlatformUtils.isApiLevelBelowKitKat()) {
                copysAccessoryMap = new HashMap<Long, SAFrameworkAccessory>(sAccessoryMap);
            } else {

                // The cast is valid only because the constructor chose ArrayMap under the same API
                // level test.
                copysAccessoryMap = new ArrayMap<Long, SAFrameworkAccessory>((ArrayMap<Long, SAFrameworkAccessory>) sAccessoryMap);
            }
            return copysAccessoryMap;
        }
    }

    /**
     * Protected hook to the framework service's client connections, keyed by a long ID.
     */
    protected Map<Long, SAFrameworkConnection> getClientMap() {
        return SAFrameworkService.getClientMap();
    }

    /**
     * Adds the package name into the registered package set.
     */
    public void addToRegisteredPackageSet(String pkgName) {
        // Duplicates are ignored by the HashSet, and matching here is case-sensitive, unlike the
        // scan in checkForRegisteredPackages.
        synchronized (sRegisteredPackages) {
            sRegisteredPackages.add(pkgName);
        }
    }

    /**
     * Removes a specific package from registered packages set.
     * Returns true if successful, else false
     *
     * @return {@link Boolean}
     */
    public boolean removeFromRegisteredPackageSet(String pkgName) {
        synchronized (sRegisteredPackages) {
            // Returns false when the exact package name was not in the set.
            boolean isOk = sRegisteredPackages.remove(pkgName);
            return isOk;
        }
    }

    /**
     * Looks up for a specific package in the registered packages set.
     * Returns true if the package exists, else false
     *
     * @return {@link Boolean}
     */
    public boolean registeredPackageSetContains(String pkgName) {
        synchronized (sRegisteredPackages) {
            boolean isOk = sRegisteredPackages.contains(pkgName);
            return isOk;
        }
    }

    /**
     * Clears the registered package set.
     */
    public void clearRegisteredPackageSet() {
        // Empties the set under the same lock that checkForRegisteredPackages holds while scanning
        // it.
        synchronized (sRegisteredPackages) {
            sRegisteredPackages.clear();
        }
    }

    /**
     * This method closes all the connections corresponding to the accessory.
     * The accessory details of all the connections that were created by remote
     * package is removed.
     */
    public void cleanUpServiceConnections(SAFrameworkAccessory accessory, boolean clearSap, int error) {
        // A null accessory, a null client map or an empty client map ends the call early with only
        // a warning.
        if (accessory == null) {
            SALog.w(TAG, "Cannot proceed with cleaning up the service connections! Accessory object was found to be null");
            return;
        }
        Map<Long, SAFrameworkConnection> clients = getClientMap();
        if (clients == null || clients.isEmpty()) {
            SALog.w(TAG, "Cannot proceed with cleaning up the service connections! No framework connections found");
            return;
        }
        // Clients and connection records are both copied into lists, so removeConnectionRecord
        // inside the loop cannot disturb the iteration.
        List<SAFrameworkConnection> clientConnections = new ArrayList<SAFrameworkConnection>(clients.values());

        Map<Long, SASessionManager.ServiceConnectionRecord> connectionMap = getConnectionRecordMap();
        List<SASessionManager.ServiceConnectionRecord> records =
                new ArrayList<SASessionManager.ServiceConnectionRecord>(connectionMap.values());

        // Every client first loses this accessory from its capex list. Then every record for the
        // accessory whose connection UID that client holds is torn down with the given error code,
        // and its record is removed.
        for (SAFrameworkConnection c : clientConnections) {
            //Remove the accessory from the list of connected accessories at framework
            c.removeAccessoryFromCapexList(accessory);
            for (SASessionManager.ServiceConnectionRecord scr : records) {
                // The connection UID is derived from the record's accessory, initiator and
                // acceptor IDs, the same three values a client is asked about through
                // containsConnection.
                long connectionId = SAFrameworkUtils.getConnectionUid(scr.accessoryId, scr.initiatorId, scr.acceptorId);

                // The record list is taken once, so a record removed for one client is still
                // visited for later clients; containsConnection decides whether each later client
                // tears it down.
                if (scr.accessoryId == accessory.getId() && c.containsConnection(connectionId)) {
                    //Close all connections present on framework
                    c.tearServiceConnection(scr, error);

                    SASessionManager.getInstance().removeConnectionRecord(connectionId);
                }
            }
        }
    }

    /**
     * Protected hook that asks the session manager to drop queued service requests for the
     * accessory.
     */
    protected void removePendingRequests(long accessoryId) {
        SASessionManager.getInstance().removePendingRequests(accessoryId);
    }

    /**
     * The action string selects the branch: ACTION_ACCESSORY_DETACHED_EVENT and
     * ACTION_ACCESSORY_DISCONNECTED take the detach path, and any other string takes the attach
     * path. onFailure -1 suppresses the older broadcast on both paths.
     */
    public void publishAccessoryEvent(SAFrameworkAccessory accessory, String deviceStatus, int onFailure) {
        Context context = SAPlatformUtils.getContext();
        Intent deviceStatusIntent = new Intent(deviceStatus, null);
        int errorCode = 0;
        // The connecting flag is cleared on the caller's object before the copy is made, so both
        // objects carry it.
        accessory.setAccessoryConnecting(false);
        // Setting to make sure it doesn't change while sending broadcast
        SAFrameworkAccessory acc = new SAFrameworkAccessory(accessory);
        // For connectivity flags 16 the wake lock is stopped on both attach and detach.
        if (acc.getConnectivityFlags() == 16) {
            SAPlatformScsUtils.scsWakeLockStop();
        }
        // Disconnected
        if (ACTION_ACCESSORY_DETACHED_EVENT.equals(deviceStatus) || ACTION_ACCESSORY_DISCONNECTED.equals(deviceStatus)) {
            // Both detach actions build the same intent, with the service list cleared on the copy
            // only; the original accessory's services are not touched.
            SALog.i(TAG, "Sending DETACHED Broadcast. Accessory ID: " + Long.toString(acc.getId()) + " (transport : " + acc.getConnectivityFlags() + ")");

            //Clear the known services list
            acc.setService(new ArrayList<SAFrameworkServiceDescription>());

            // The detach intent carries the peer accessory form built from the copy with its
            // services cleared.
            deviceStatusIntent.putExtra("android.accessory.device.extra.Accessory", SAPeerAccessoryWrapper.createPeerAccessory(acc, 0));

            // Error code mapping: onFailure 2 gives ACCESSORY_DISCONNECTED_PACKET_CORRUPTION and
            // adds a detach recovery extra holding 2; onFailure equal to
            // ACCESSORY_DISCONNECTED_NETWORK_FAILURE keeps that code; anything else, 0 and -1
            // included, gives ACCESSORY_DISCONNECTED_NORMAL.
            if (onFailure == 2) {
                /* Packet corruption */
                errorCode = SAAccessoryManager.ACCESSORY_DISCONNECTED_PACKET_CORRUPTION;
                // Also put extra to provide detach recovery
                deviceStatusIntent.putExtra("android.accessory.device.extra.DetachRecovery", onFailure);
            } else if (onFailure == SAAccessoryManager.ACCESSORY_DISCONNECTED_NETWORK_FAILURE) {
                /* Network issue */
                errorCode = SAAccessoryManager.ACCESSORY_DISCONNECTED_NETWORK_FAILURE;
            } else {
                /* Normal disconnect */
                errorCode = SAAccessoryManager.ACCESSORY_DISCONNECTED_NORMAL;
            }

            // ACTION_ACCESSORY_DISCONNECTED only sends receiver event -1610612729, with no
            // broadcast, logging, policy update or messaging intent. Both detach actions still
            // hand the copy to handleDeviceDetached afterwards.
            if (ACTION_ACCESSORY_DISCONNECTED.equals(deviceStatus)) {
                notifyEvent(-1610612729, acc, errorCode);
            } else {
                context.sendBroadcast(deviceStatusIntent);

                // The older broadcast reuses the same intent object, replacing the accessory extra
                // with the SAAccessory form and switching the action to ACTION_ACCESSORY_DETACHED.
                if (onFailure != -1) {
                    deviceStatusIntent.putExtra("android.accessory.device.extra.Accessory", SAAccessoryWrapper.createFromAccessory(acc));
                    deviceStatusIntent.setAction(ACTION_ACCESSORY_DETACHED);
                    context.sendBroadcast(deviceStatusIntent);
                }

                // Receiver event 115 and log value 115 are paired; sendGSIMLog then records the
                // error code in hex, for example "0x101" for ACCESSORY_DISCONNECTED_NORMAL.
                notifyEvent(115, acc, errorCode);
                sendGSIMLog(context, acc, errorCode, 115);

                //Update Policy manager
                byte mDevCategory = acc.getDevCategory();
                // The policy connection count is lowered only for a non-zero device category on
                // connectivity the policy supports, and only when the count is above zero, so it
                // never goes negative. Example: 1 becomes 0, and 0 is left unchanged.
                if (mDevCategory != 0 &&
                        SAPolicyManager.isPolicySupported(acc.getConnectivityFlags())) {
                    int connectionCount =
                            SAPolicyManager.getConnections(mDevCategory, acc.getConnectivityFlags());
                    if (connectionCount > 0) {
                        connectionCount--;
                        SALog.v(TAG, "currentConnections-- : " + connectionCount
                                + " devCategory : " + mDevCategory
                                + " connectivity : " + acc.getConnectivityFlags());
                        SAPolicyManager.updateConnections((byte) mDevCategory, connectionCount,
                                acc.getConnectivityFlags());
                    }
                }

                // Notify that messaging is disabled for the accessory
                if (accessory.getVersion() >= 771) {
                    // Reads the version from the caller's object, not the copy, and sends the
                    // disabled notice with the copy's peer accessory form.
                    Intent intent = new Intent(ACTION_ACCESSORY_MESSAGE_DISABLED);
                    intent.putExtra("com.samsung.accessory.device.extra.SAPeerAccessory", SAPeerAccessoryWrapper.createPeerAccessory(acc, 0));
                    context.sendBroadcast(intent);
                }

            }
            //Hand the detached accessory over to the discovery core
            SADiscoveryCore.getInstance().handleDeviceDetached(acc);

        } else { // Connected
            // Any pending reconnect for this accessory is stopped before attach broadcasts go out.
            SADiscoveryCore.getInstance().stopReconnect(acc);

            SALog.i(TAG, "Sending ATTACHED Broadcast. Accessory ID : " + Long.toString(acc.getId()) + " (transport : " + acc.getConnectivityFlags() + ")");
            deviceStatusIntent.putExtra("android.accessory.device.extra.Accessory", SAPeerAccessoryWrapper.createPeerAccessory(acc, 0));

            context.sendBroadcast(deviceStatusIntent);

            // The address intent reads the address from the caller's object and is limited to one
            // package by setPackage.
            Intent addressIntent = new Intent(ACTION_ACCESSORY_ATTACHED_ADDRESS);
            addressIntent.putExtra("com.samsung.accessory.device.extra.AccessoryAddress", accessory.getAddress());
            addressIntent.setPackage("com.samsung.android.app.watchmanager");
            context.sendBroadcast(addressIntent);

            // The older attach broadcast reuses the intent with the SAAccessory form and the
            // ACTION_ACCESSORY_ATTACHED action, skipped for onFailure -1.
            if (onFailure != -1) {
                deviceStatusIntent.putExtra("android.accessory.device.extra.Accessory", SAAccessoryWrapper.createFromAccessory(acc));
                deviceStatusIntent.setAction(ACTION_ACCESSORY_ATTACHED);
                context.sendBroadcast(deviceStatusIntent);
            }

            // errorCode is still 0 on this path, so event 114 and its log entry always carry 0.
            notifyEvent(114, acc, errorCode);
            sendGSIMLog(context, acc, errorCode, 114);

            //Update Policy manager
            byte mDevCategory = acc.getDevCategory();
            // The attach path increments the count without an upper bound check, under the same
            // category and policy conditions as the decrement on detach.
            if (mDevCategory != 0 &&
                    SAPolicyManager.isPolicySupported(acc.getConnectivityFlags())) {
                int connectionCount =
                        SAPolicyManager.getConnections(mDevCategory, acc.getConnectivityFlags());
                connectionCount++;
                SALog.v(TAG, "currentConnections++ : " + connectionCount
                        + " devCategory : " + mDevCategory
                        + " connectivity : " + acc.getConnectivityFlags());
                SAPolicyManager.updateConnections((byte) mDevCategory, connectionCount,
                        acc.getConnectivityFlags());
            }

            // Notify that messaging is enabled for the accessory
            if (accessory.getVersion() >= 771) {
                // Messaging enabled notice for version 771 and above, mirroring the disabled
                // notice on the detach path.
                Intent intent = new Intent(ACTION_ACCESSORY_MESSAGE_ENABLED);
                intent.putExtra("com.samsung.accessory.device.extra.SAPeerAccessory", SAPeerAccessoryWrapper.createPeerAccessory(acc, 0));
                context.sendBroadcast(intent);
            }

        }
    }

    /**
     * Every accessory event the manager raises passes through here to
     * SADiscoveryUtil.sendToReceiver with the event type and error code.
     */
    public void notifyEvent(int eventType, SAFrameworkAccessory acc, int errorCode) {
        SADiscoveryUtil.sendToReceiver(acc, eventType, errorCode);
    }

    /**
     * Returns true only when a client of the given package accepts the indication; false for no
     * clients, no matching package, a missing implementation class or a declined callback. Callers
     * fall back to startService or sendBroadcast on false.
     */
    private boolean notifyServiceConnectionCallback(String pkgName, long id,
                                                    SAFrameworkServiceDescription sr, Intent intent) {
        boolean ret = false;
        Map<Long, SAFrameworkConnection> clients = getClientMap();
        if (clients == null || clients.isEmpty()) {
            SALog.w(TAG, "No framework connections found");
        } else {
            // Only the first client whose package equals pkgName is tried; the loop breaks after
            // it whether or not the callback accepts.
            for (Map.Entry<Long, SAFrameworkConnection> e : clients.entrySet()) {
                SAFrameworkConnection client = e.getValue();
                if (client.getPackage().equals(pkgName)) {
                    Bundle b = new Bundle();
                    b.putLong("transactionId", id);
                    b.putString("agentId", sr.getComponentId());
                    // Without an implementation class no bundle is sent, and the method returns
                    // false so the caller falls back to the intent.
                    String implclass_name = ((SAFrameworkServiceDescription) sr).getAgentImplClass();
                    if (implclass_name == null) {
                        SALog.w(TAG, "Implementation class not available");
                        break;
                    }
                    b.putString("agentImplclass", implclass_name);
                    SAPeerAgent peer = ((SAPeerAgent) intent
                            .getParcelableExtra("peerAgent"));
                    // The peer agent from the intent is written into a pooled Parcel and flattened
                    // with marshall, so the bundle carries raw bytes rather than a parcelable
                    // object; the parcel is returned to the pool with recycle.
                    Parcel parcel = Parcel.obtain();
                    peer.writeToParcel(parcel, 0);
                    parcel.setDataPosition(0);
                    b.putByteArray("peerAgent", parcel.marshall());
                    parcel.recycle();
                    {
                        if (client.notifyServiceConnectionIndication(b)) {
                            ret = true;
                        } else {
                            SALog.i(TAG, "SC indication callback not registered");
                        }
                        break;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Only values 114 and 115 log anything; any other value does nothing.
     */
    private void sendGSIMLog(Context context, SAFrameworkAccessory acc, int errorCode, int value) {
        if (value == 114) {
            // Attach logging joins connectivity flags, OS build version, framework version and
            // product ID with " # " under key AMAC.
            int mOSVersion = SAPlatformUtils.getsBuildVersion();
            String mFwkVersion = SAPlatformUtils.getsSapVersionName();

            GSIMLog.insertLog("AMAC", acc.getConnectivityFlags() + " # " + mOSVersion + " # " + mFwkVersion + " # " + acc.getProductId());

            GSIMUsageDuration mUsageDuration =
                    GSIMUsageDuration.getInstance(context);

            if (mUsageDuration == null) {
                SALog.e(TAG, "GSIMUsageDuration is null");
            } else {
                // Usage tracking starts by address only for connectivity flags 2 and 16; other
                // transports are logged but not tracked.
                if (acc.getConnectivityFlags() == 2) {
                    mUsageDuration.addBluetoothDeviceAddress(acc.getAddress());
                } else if (acc.getConnectivityFlags() == 16) {
                    mUsageDuration.addSCSDeviceAddress(acc.getAddress());
                }
            }
        } else if (value == 115) {
            // Detach logging writes flags and the hex error code. Example: flags 2 with 0x0101
            // gives "2 # 0x101".
            GSIMLog.insertLog("AMAD", acc.getConnectivityFlags() + " # 0x" + Integer.toHexString(errorCode));

            GSIMUsageDuration mUsageDuration =
                    GSIMUsageDuration.getInstance(context);

            if (mUsageDuration == null) {
                SALog.e(TAG, "GSIMUsageDuration is null");
            } else {
                // The usage duration for the address is read for flags 2 or 16, and G001 or G002
                // is logged only when that value is 5 or more.
                if (acc.getConnectivityFlags() == 2) {
                    int value2 = mUsageDuration.getBluetoothUsageDuration(acc.getAddress());
                    if (value2 >= 5) {
                        GSIMLog.insertLog("G001", null, Integer.toString(value2));
                    }
                } else if (acc.getConnectivityFlags() == 16) {
                    int value3 = mUsageDuration.getSCSUsageDuration(acc.getAddress());
                    if (value3 >= 5) {
                        GSIMLog.insertLog("G002", null, Integer.toString(value3));
                    }
                }
            }
        }
    }

    /**
     * Sends a broadcast intent to invoke a service connection for the
     * corresponding accessory
     */
    protected void publishServiceConnectionEvent(final SAFrameworkAccessory accessory, long id,
                                                 String initiatorKey, String providerKey, final SAFrameworkServiceDescription description) {

        Intent intent;
        // The SDK version code of the service description selects the intent format: 6 or below
        // builds an explicit intent with the older accessory form here, and 7 or above takes the
        // intent from SASdkWrapper.
        final String packageName = description.getAppPackage();

        // The older format carries the consumer and provider keys plus SSDU, APDU and padding
        // sizes, and FLAG_INCLUDE_STOPPED_PACKAGES lets a stopped package receive it.
        if (description.getSdkVersionCode() <= 6) {
            intent = new Intent(SAAccessoryManager.ACTION_ACCESSORY_SERVICE_CONNECTION_IND);
            intent.setPackage(packageName);

            final SAFrameworkAccessory acc = new SAFrameworkAccessory(accessory);
            SAAccessory ac = SAAccessoryWrapper.createFromAccessory(acc);

            ac.setCompatibilityVersion(description.getSdkVersionCode());

            intent.putExtra("android.accessory.device.extra.Accessory", ac);
            intent.putExtra("android.accessory.device.extra.ServiceConsumerKey", initiatorKey);
            intent.putExtra("android.accessory.device.extra.ServiceProviderKey", providerKey);
            intent.putExtra("android.accessory.device.extra.SsduSize", acc.getSSDUSize());
            intent.putExtra("android.accessory.device.extra.ApduSize", acc.getAPDUSize());
            intent.putExtra("android.accessory.device.extra.PaddingLength", acc.getEncryptionPaddingSize());
            intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        } else {
            intent = SASdkWrapper.prepareConnectionIndicationIntent(accessory, description, initiatorKey, id);
            // A null intent from SASdkWrapper ends the call after logging, without starting or
            // broadcasting anything.
            if (intent == null) {
                SALog.e(TAG, "Required service with Id : " +
                        initiatorKey + " not found in remote accessory : " +
                        accessory.getId());
                return;
            }
        }

        // The transaction ID is added on both formats so the receiving side can refer to this
        // request.
        intent.putExtra("transactionId", id);
        final Context context = SAPlatformUtils.getContext();

        if (context != null) {
            // The two system profile IDs are delivered by starting a service; every other profile
            // is delivered by broadcast after a permission check.
            if ("/system/hostmanager".equals(description.getProfileId()) || "/system/manager".equals(description.getProfileId())) {
                SALog.i(TAG, "startService.. (" + initiatorKey + ", " + providerKey + ")");
                // For one specific package name the calling thread sleeps 500 ms before delivery.
                if ("com.samsung.android.gear1plugin".equals(packageName)) {
                    SALog.d(TAG, "Delayed gear1plugin service request.");
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // For SDK version 7 and above with a known implementation class, the intent is
                // made explicit to that class.
                if (description.getSdkVersionCode() >= 7 && description.getAgentImplClass() != null) {
                    intent.setClassName(description.getAppPackage(), description.getAgentImplClass());
                }
                PackageManager pm = context.getPackageManager();
                // The state defaults to disabled, so a package that no longer exists
                // (IllegalArgumentException) ends in the unregister branch below.
                int app_state = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

                try {
                    app_state = pm.getApplicationEnabledSetting(packageName);

                } catch (IllegalArgumentException e) {
                    SALog.w(TAG, packageName + " does not exist." );
                }

                // Default and enabled packages first get the callback, and the service is started
                // only when no callback took the indication; a SecurityException from startService
                // is logged and dropped.
                if (app_state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                        || app_state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                    if (!notifyServiceConnectionCallback(packageName, id, description, intent)) {
                        try {
                            context.startService(intent);
                        } catch (SecurityException e) {
                            SALog.w(TAG, packageName + " is being updated!");
                        }
                    }
                } else {
                    // A disabled or missing package is removed from the registered set, the
                    // framework package info, the local services and the permission records.
                    SALog.d(TAG, "unregisterService : " + packageName);
                    getInstance().removeFromRegisteredPackageSet(packageName);
                    SAFrameworkService.removePackageInfo(packageName);
                    SACapabilityManager.getInstance().removeLocalServices(packageName);
                    SAPlatformPermissionUtils.unRegisterPermissionGranted(packageName);

                }
            } else {
                SALog.i(TAG, "sendBroadcast.. (" + initiatorKey + ", " + providerKey + ")");
                // For SDK version 7 and above the broadcast names the implementation class as an
                // extra, since the intent is not made explicit on this path.
                if (description.getSdkVersionCode() >= 7) {
                    intent.putExtra("agentImplclass", description.getAgentImplClass());
                }
                // A positive result from checkPermissionPermission delivers right here. The
                // listener's onSuccess repeats the same callback-then-broadcast delivery, and
                // onFail rejects the request through requestServiceConnectionRejection.
                if (SAPlatformPermissionUtils.checkPermissionPermission(packageName, new SAPlatformUtils.PermissionRequestResult() {
                    @Override
                    public void onSuccess() {
                        if (!notifyServiceConnectionCallback(packageName, id, description, intent)) {
                            context.sendBroadcast(intent);
                        }
                    }

                    @Override
                    public void onFail() {
                        // On permission denied, reject the connection
                        requestServiceConnectionRejection(accessory.getId(), description.getProfileId(), initiatorKey, providerKey);
                    }
                }) > 0) {
                    if (!notifyServiceConnectionCallback(packageName, id, description, intent)) {
                        context.sendBroadcast(intent);
                    }
                }
            }
        } else {
            SALog.e(TAG, "Application context is null!!");
        }
    }

    /**
     * Sends a broadcast intent to the given agent to notify a received
     * message
     */
    public void publishMessageToAgent(String packageName, String implclass) {
        // Does nothing but log when the context, package or implementation class is null.
        final Context context = SAPlatformUtils.getContext();

        // The broadcast is limited to the agent's package and includes stopped packages, so an
        // agent in a stopped app still receives it.
        if (context != null && packageName != null && implclass != null) {
            Intent intent = new Intent(ACTION_ACCESSORY_MESSAGE_RECEIVED);
            intent.putExtra("agentImplclass", implclass);
            intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            intent.setPackage(packageName);

            context.sendBroadcast(intent);
        } else {
            SALog.w(TAG, "Failed to unicast message to agent!");
        }
    }

    /**
     * This method checks if there is an attached accessory with the same
     * address and connectivity.
     *
     * @param accessory
     * @return true if found else false
     */
    protected boolean isAccessoryInitialized(SAFrameworkAccessory accessory) {
        // The passed accessory must have a non-null address.
        String address = accessory.getAddress();
        // getAvailableAccessories already keeps only state 10 entries whose flags fit inside this
        // accessory's flags, so the loop compares addresses only, even for accessories that
        // addAccessory otherwise matches by peer ID.
        List<SAFrameworkAccessory> devices = getAvailableAccessories(accessory.getConnectivityFlags());
        for (SAFrameworkAccessory device : devices) {
            if (address.equals(device.getAddress()) && 10 == device.getState()) {
                return true;
            }
        }
        return false;
    }

    /**
     * This method is used to handle the disconnection event for the accessory
     * specified by the accessoryId. Posts the disconnect event only if the
     * accessory is present in the map.
     *
     * @param accessoryId
     */
    protected void handleAccessoryDisconnectedEvent(long accessoryId, int onFailure) {
        // Reads the map directly instead of calling getAccessoryById, so an entry already in state
        // 1 still gets a disconnect message posted.
        SAFrameworkAccessory acc = null;

        synchronized (sAccessoryMapLock) {
            acc = sAccessoryMap.get(accessoryId);
        }
        if (acc == null) {
            SALog.w(TAG, "Accessory id : " + Long.toString(accessoryId) + " not found in the map! returning...");
        } else {
            postDisconnectEvent(acc, onFailure);
        }
    }

    /**
     * Posts a disconnect event for the accessory
     *
     * @param accessory : The accessory object
     */
    private void postDisconnectEvent(SAFrameworkAccessory accessory, int onFailure) {
        SALog.d(TAG, "Accessory ID : " + Long.toString(accessory.getId()) + " is disconnected.");
        // Disconnect handling is asynchronous: message 106 carries the failure code in arg1 and
        // the accessory in obj, and it is handled on the discovery handler's thread.
        Message msg = SADiscoveryCore.getDiscoveryHandler().obtainMessage();
        msg.what = 106;
        msg.arg1 = onFailure;
        msg.obj = accessory;
        SADiscoveryCore.getDiscoveryHandler().sendMessage(msg);
    }

    /**
     * Rejects the service connection request.
     */
    protected void requestServiceConnectionRejection(long accessoryId, String serviceId, String initiatorId, String acceptorId) {
        // Rejection is an acceptConnection call with the fixed arguments null, 1 and true.
        SASessionManager.getInstance().acceptConnection(accessoryId, serviceId, initiatorId, acceptorId, null, 1, true);
    }

    /**
     * This method handles the service connection request received from the
     * remote accessory. If the requested service has an installed package,
     * the connection event is published to it; otherwise the request is
     * rejected.
     *
     * @param accessoryId   : The accessory ID
     * @param serviceId     : The profile ID
     * @param initiatorId   : The initiator ID
     * @param acceptorId    : The acceptor ID
     * @param tid           : The transaction ID
     * @param sr            : The service record object
     */
    protected void handleServiceConnectionRequest(long accessoryId, String serviceId, String initiatorId,
                                                  String acceptorId, long tid, SAFrameworkServiceDescription sr) {
        // An unknown accessory ID is only logged, while an empty package name on the service
        // record leads to an explicit rejection.
        SAFrameworkAccessory accessory = null;

        synchronized (sAccessoryMapLock) {
            accessory = sAccessoryMap.get(accessoryId);
        }
        if (accessory == null) {
            SALog.w(TAG, "Accessory id : " + Long.toString(accessoryId) + " not present in the map. Cannot proceed with the service connection!");
        } else {
            // The service record's package must not be null; an empty string means no installed
            // component and triggers the rejection.
            if (sr.getAppPackage().length() == 0) {
                SALog.w(TAG, "Rejecting the service request as I cannot not find a valid service component installed!");
                requestServiceConnectionRejection(accessoryId, serviceId, initiatorId, acceptorId);
            } else {
                // Start service request freshly
                publishServiceConnectionEvent(accessory, tid, initiatorId, acceptorId, sr);
            }

        }
    }

    /**
     * Creates an event listener that listens to the connection manager and
     * handles disconnection, service request and dormant events.
     *
     * @return event listener for accessory events
     */
    protected IAccessoryEventListener createAccessoryEventListener() {
        // Each call creates a new listener with no state of its own; every event is routed back
        // into this manager by accessory ID.
        IAccessoryEventListener mAppListener = new IAccessoryEventListener() {
            @Override
            public void onAccessoryEvent(SAAccessoryEventItem item) {
                SAFrameworkAccessory acc = null;

                long accessoryId = item.getAccessoryId();
                int event = item.getEventCode();
                // Event 1 is handled as a disconnect, 2 as a service request and 3 as dormant; any
                // other code is logged and ignored.
                switch (event) {
                    // Disconnection events
                    case 1: {
                        SALog.d(TAG, ">>> onAccessoryDisconnected (Error code : " + item.getErrorCode() + ")");
                        handleAccessoryDisconnectedEvent(accessoryId, item.getErrorCode());
                    }
                    break;
                    // Service request events
                    case 2: {
                        SALog.d(TAG, ">>> onAccessoryServiceRequestReceived");
                        // The consumer ID is turned into a string with String.valueOf to serve as
                        // the initiator key.
                        handleServiceConnectionRequest(accessoryId, item.getProfileId(), String.valueOf(item
                                        .getConsumerId()), item.getProviderId(),
                                item.getTransactionId(), item.getServiceDescription());
                    }
                    break;
                    case 3: {
                        SALog.i(TAG, ">>> onAccessoryDormant");

                        // A dormant accessory is disconnected unless it is found in state 10.
                        // Because getAccessoryById hides state 1 entries, those also count as not
                        // attached here.
                        acc = getAccessoryById(accessoryId);
                        // disconnect if accessory is not attached
                        if (acc == null || acc.getState() != 10) {
                            SALog.w(TAG, "Closing down the connection as the accessory is not attached yet!");
                            handleAccessoryDisconnectedEvent(accessoryId, item.getErrorCode());
                        }
                    }
                    break;

                    default:
                        SALog.w(TAG, "Invalid event code! Ignoring ....");
                }
            }
        };

        return mAppListener;
    }

    /**
     * Protected hook; the session manager's reconfigureConnection decides whether addAccessory
     * initializes or rolls back.
     */
    protected boolean makeCLConnection(SAFrameworkAccessory accessory) {
        return SASessionManager.getInstance().reconfigureConnection(accessory) ? true : false;
    }

    /**
     * Closes the MEX reserved session for any version before closing the connection, and returns
     * the session manager's result.
     */
    protected boolean closeCLConnection(SAFrameworkAccessory accessory) {
        SAMexManager.getInstance().closeReservedSession(accessory.getId());
        return SASessionManager.getInstance().closeConnection(accessory.getId()) ? true : false;
    }

    /**
     * A raw key check under the lock, so entries in state 1 still count as present.
     */
    private boolean isAccessoryPresent(long accId) {
        boolean ret = false;
        synchronized (sAccessoryMapLock) {
            ret = sAccessoryMap.containsKey(accId);
        }
        return ret;
    }

}
