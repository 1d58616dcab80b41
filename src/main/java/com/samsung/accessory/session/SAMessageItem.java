/*
 * Wraps one SAMessage with the accessory and session it belongs to, a tag number, a retransmit
 * flag and a status. The status uses the constants IDLE and TRANSIT.
 */
package com.samsung.accessory.session;

public class SAMessageItem
{
  public static final int IDLE = 0;
  public static final int TRANSIT = 1;
  private final long mAccessoryId;
  private SAMessage mMessage;
  private boolean mRetransmitPacket;
  private final long mSessionId;
  private int mStatus;
  private long mTagNum;
  
  public SAMessageItem(long accessoryId, long sessionId)
  {
    this.mAccessoryId = accessoryId;
    this.mSessionId = sessionId;
    // A new item starts IDLE (0), with no message, tag number 0 and the retransmit flag false,
    // which are Java defaults.
    this.mStatus = 0;
  }
  
  /**
   * The copy keeps the ids, status, tag and flag, and wraps a new SAMessage built from the source
   * item's message, so the two items do not share the same SAMessage object.
   */
  public SAMessageItem(SAMessageItem item)
  {
    this.mAccessoryId = item.getAccessoryId();
    this.mSessionId = item.getSessionId();
    this.mStatus = item.getStatus();
    this.mTagNum = item.getTagNum();
    this.mRetransmitPacket = item.isRetransmitPacket();
    this.mMessage = new SAMessage(item.getMessage());
  }
  
  public long getAccessoryId()
  {
    return this.mAccessoryId;
  }
  
  public SAMessage getMessage()
  {
    return this.mMessage;
  }
  
  public long getSessionId()
  {
    return this.mSessionId;
  }
  
  public int getStatus()
  {
    return this.mStatus;
  }
  
  public long getTagNum()
  {
    return this.mTagNum;
  }
  
  public boolean isRetransmitPacket()
  {
    return this.mRetransmitPacket;
  }
  
  public void setMessage(SAMessage message)
  {
    this.mMessage = message;
  }
  
  /**
   * No method clears the flag, so once it is set it stays set for the life of this item.
   */
  public void setRetransmitPacket()
  {
    this.mRetransmitPacket = true;
  }
  
  /**
   * Any int is stored unchecked.
   */
  public void setStatus(int status)
  {
    this.mStatus = status;
  }
  
  public void setTagNum(long tagNum)
  {
    this.mTagNum = tagNum;
  }
}
