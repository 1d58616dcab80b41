/*
 * Callback that receives a peer agent's authentication reply as a status and raw bytes.
 */
package com.samsung.accessory.session;

public interface IAppAuthenticateListener
{
  public abstract void onPeerAgentResponseReceived(int status, byte[] response);
}
