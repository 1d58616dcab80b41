/*
 * Holds one received text message: its serial, kind, source peer, group and instance ids, text and
 * length, each with a getter and setter.
 */
package com.solvalor.seclib;

public class SMSInfo 
{
	/**
	 * Serial given by SMSNotifyManager.appendSMSInfo and used there to find the entry again.
	 */
	private int sn_ = 0;
    private int sms_kind_ = 0;
    private String sms_src_peer_id_ = null;
    private String sms_src_group_id_ = null;
    private String sms_src_instance_id_ = null;
    private String sms_text_ = null;
    /**
     * Stored as passed in, not taken from the text, so it can differ from the length of sms_text_.
     */
    private int sms_length_ = 0;
    
    /**
     * Copies each argument as given with no checks, so null strings are kept.
     */
    public SMSInfo(int sn, int sms_kind, String sms_src_peer_id, String sms_src_group_id, String sms_src_instance_id, String sms_text, int sms_length) 
    {
        sn_ = sn;
    	sms_kind_ = sms_kind;
        sms_src_peer_id_ = sms_src_peer_id;
        sms_src_group_id_ = sms_src_group_id;
        sms_src_instance_id_ = sms_src_instance_id;
        sms_text_ = sms_text;
        sms_length_ = sms_length;
    }
    
    public int getSn()
    {
        return sn_;
    }
    
    /**
     * In SMSNotifyManager's list the next serial is one above the last entry's, so changing that
     * entry's serial changes the next serial handed out.
     */
    public void setSn(int sn)
    {
        sn_ = sn;
    }
    
    public int getsms_kind()
    {
        return sms_kind_;
    }
    
    public void setsms_kind(int sms_kind)
    {
        sms_kind_ = sms_kind;
    }
    
    public String getSms_src_peer_id()
    {
        return sms_src_peer_id_;
    }
    
    public void setSms_src_peer_id(String sms_src_peer_id)
    {
        sms_src_peer_id_ = sms_src_peer_id;
    }

    public String getSms_src_group_id()
    {
        return sms_src_group_id_;
    }
    
    public void setSms_src_group_id(String sms_src_group_id)
    {
        sms_src_group_id_ = sms_src_group_id;
    }

    public String getSms_src_instance_id()
    {
        return sms_src_instance_id_;
    }
    
    public void setSms_src_instance_id(String sms_src_instance_id)
    {
        sms_src_instance_id_ = sms_src_instance_id;
    }

    public String getSms_text()
    {
        return sms_text_;
    }
    
    public void setSms_text(String sms_text)
    {
        sms_text_ = sms_text;
    }
    
    public int getSms_length()
    {
        return sms_length_;
    }
    
    public void setSms_length(int sms_length)
    {
        sms_length_ = sms_length;
    }
}
