/*
 * Requests and events of one SCS peer connection: connecting, sending SMS, and accepted, lost,
 * successful or failed connections.
 */
package com.samsung.accessory.connectivity.scs.core;

public interface IScsCoreConnectionCallback {

    public int connectToPeer();

    public void sendSms(String message, int transId);

    public void onConnectionAccepted(int connId);

    public void onConnectionLost();

    public void onConnectSuccess(int connId);

    public void onConnectFailure(int errorCode);

}
