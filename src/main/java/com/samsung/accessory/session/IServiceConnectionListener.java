/*
 * Callbacks that report the outcome of connecting a local agent to a peer agent on an accessory,
 * and any later disconnection with a reason code.
 */
package com.samsung.accessory.session;

import java.util.Map;

public interface IServiceConnectionListener
{
  public abstract void onConnectionFailure(long accessoryId, String localAgentId, String peerAgentId, int reason);
  
  /**
   * On success, the sessions arrive as a map keyed by long values.
   */
  public abstract void onConnectionSuccess(long accessoryId, String localAgentId, String peerAgentId, Map<Long, SASession> sessions);
  
  public abstract void onDisconnect(long accessoryId, String peerAgentId, int reason);
}
