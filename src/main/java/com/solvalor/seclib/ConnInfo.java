package com.solvalor.seclib;

/**
 * A connection between two peers: connect fills conn_id (above 0 on success).
 */
public class ConnInfo {
	public int conn_id;
	public char conn_type;
	public String remote_peer_id;

	public int getConn_id() { return conn_id; }
	public void setConn_id(int conn_id) { this.conn_id = conn_id; }
	public void setConn_type(char conn_type) { this.conn_type = conn_type; }
	public void setRemote_peer_id(String remote_peer_id) { this.remote_peer_id = remote_peer_id; }
}
