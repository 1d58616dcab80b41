/*
 * Events the library reports to the app: termination, peer connections and group peer status,
 * incoming short messages and messages, presence connect, disconnect and send, and
 * device-to-device connection timeouts.
 */
package com.solvalor.seclib;

public interface SecLibCallbacks {

	public int terminateNotify();
	
	public int peerConnNotify(PeerInfo peerInfo, int conn_id, char conn_type);
	public int peerConnNidNotify(PeerInfo peerInfo, int conn_id, char conn_type, int remote_local_network_id);
	public int groupPeerStatusNotify(PeerInfo peerInfo);

	public void smsNotify(String src_peer_id, String src_group_id, String sms_text, int sms_length);
	public void smsNotifyEx(String src_peer_id, String src_group_id, String src_instance_id, String sms_text, int sms_length);
	public int messageNotify(String src_peer_id, String src_group_id, String src_instance_id, String msg, int msg_length);
	
	public void presConnNotify();
	public int presDisconnNotify(int ret);
	public int presSendNotify(String args, int offset);
	
	/**
	 * D2DConnectionManager calls this from its sweeper thread while holding its list lock, and
	 * ignores the result.
	 */
	public int d2dTimeoutNotify(int connection_id);
		
}
