/*
 * Callbacks through which a session reports message delivery results, received messages, flushes
 * and changes in available space.
 */
package com.samsung.accessory.session;

public abstract interface ISessionEventListener
{
  /**
   * The answer is polled by the caller rather than pushed as an event.
   */
  public abstract boolean isKeepAliveRequired();
  
  public abstract void onFlushed();
  
  public abstract void onMessageDelivered(SAMessageItem messageItem, int result);
  
  public abstract void onMessageReceived(SAMessageItem messageItem);
  
  public abstract void onSpaceAvailable(long sessionId, boolean available);
}
