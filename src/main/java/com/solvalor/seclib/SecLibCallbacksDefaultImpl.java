/*
 * A SecLibCallbacks that ignores every event: void methods do nothing and int methods return 0,
 * except presDisconnNotify, which returns -1. A subclass can override just the events it handles.
 */
package com.solvalor.seclib;

public class SecLibCallbacksDefaultImpl implements SecLibCallbacks
{
    @Override
    public int terminateNotify(){
    	return 0;
    }

    @Override
    public int peerConnNotify(PeerInfo peerInfo, int conn_id, char conn_type){
    	return 0;
    }
    @Override
    public int peerConnNidNotify(PeerInfo peerInfo, int conn_id, char conn_type, int remote_local_network_id){
    	return 0;
    }
    @Override
    public int groupPeerStatusNotify(PeerInfo peerInfo){
    	return 0;
    }

    @Override
    public void smsNotify(String src_peer_id, String src_group_id, String sms_text, int sms_length){
    }
    @Override
    public void smsNotifyEx(String src_peer_id, String src_group_id, String src_instance_id, String sms_text, int sms_length){
    }
    @Override
    public int messageNotify(String src_peer_id, String src_group_id, String src_instance_id, String msg, int msg_length){
    	return 0;
    }

    @Override
    public void presConnNotify(){
    }
    @Override    
    public int presDisconnNotify(int ret){
    	return -1;
    }
    @Override    
    public int presSendNotify(String args, int offset){
    	return 0;
    }

	@Override
	public int d2dTimeoutNotify(int connection_id) {
		return 0;
	}

}
