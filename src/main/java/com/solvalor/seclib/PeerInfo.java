package com.solvalor.seclib;

/**
 * A peer of a group as the core reports it: created for notifications, added to peer lists and
 * filled by getPeerInfo. peer_status is 1 online, 0 offline.
 */
public class PeerInfo {
	public String peer_id;
	public String group_id;
	public String instance_id;
	public short peer_status;

	public String getPeer_id() { return peer_id; }
	public String getGroup_id() { return group_id; }
	public String getInstance_id() { return instance_id; }
	public short getPeer_status() { return peer_status; }
}
