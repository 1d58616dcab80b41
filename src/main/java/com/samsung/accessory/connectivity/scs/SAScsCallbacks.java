package com.samsung.accessory.connectivity.scs;

/**
 * Interface to call back from SAService
 */
public interface SAScsCallbacks {

    /**
     * Completion of Initialization of Bluetooth Core
     * 
     * @param btecode
     */
    void onInitializeCore(int btecode);

    /**
     * Some peers are available
     * 
     * @param addrPeer
     * @param namePeer
     */
    void onPeerAvailable(String addrPeer, String namePeer);

    /**
     * Some peers are lost
     * 
     * @param addrPeer
     */
    void onPeerLost(String addrPeer);

    /**
     * Peer connection attempt status indication
     * 
     * @param peerId
     * @param valcase
     *            connection attempt status
     */
    void onPeerConnectionAttempt(int peerId, int valcase);
}
