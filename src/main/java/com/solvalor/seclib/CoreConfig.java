/*
 * Plain holder whose fields are all public. Each setter stores its argument unchanged with no
 * checks, and unset fields keep Java defaults of null, 0 or the zero char. Only some fields have
 * getters, so the rest are read directly.
 */
package com.solvalor.seclib;

/**
 * Log-in settings of the core: the account, this peer and its group, and the connection options.
 * The native core reads the fields by name at initialization.
 */
public class CoreConfig {
	public String appid;
	public String token;
	public String token_secret;
	public String cc;
	public int mcc;
	public String guid;
	public String email;
	public String app_secret;
	public String peer_id;
	public String group_id;
	public String instance_id;
	public int keep_alive_timer;
	/**
	 * A Java char is an unsigned 16-bit value, so this covers 0 to 65535, the full range of port
	 * numbers.
	 */
	public char service_port;
	/**
	 * The four timeouts are independent; setting one leaves the others at 0.
	 */
	public int ctimeout_sec_tcp;
	public int ctimeout_sec_udp;
	public int ctimeout_sec_turn;
	public int ctimeout_sec_plain_udp;
	/**
	 * These four chars carry small codes whose values this class does not define.
	 */
	public char auth_type;
	public char server_type;
	public char fwk_target;
	public char network_type;
	public String log_path;
	/**
	 * log_level is an int set only through its setter, and no range is checked.
	 */
	public int log_level;

	/**
	 * Each accessor only reads or writes its field, so direct field access gives the same value.
	 */
	public String getAppid() { return appid; }
	public void setAppid(String appid) { this.appid = appid; }
	public String getToken() { return token; }
	public void setToken(String token) { this.token = token; }
	public String getToken_secret() { return token_secret; }
	public void setToken_secret(String token_secret) { this.token_secret = token_secret; }
	public String getCc() { return cc; }
	public void setCc(String cc) { this.cc = cc; }
	public int getMcc() { return mcc; }
	public void setMcc(int mcc) { this.mcc = mcc; }
	public String getGuid() { return guid; }
	public void setGuid(String guid) { this.guid = guid; }
	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }
	public String getApp_secret() { return app_secret; }
	public void setApp_secret(String app_secret) { this.app_secret = app_secret; }
	public String getPeer_id() { return peer_id; }
	public void setPeer_id(String peer_id) { this.peer_id = peer_id; }
	public String getGroup_id() { return group_id; }
	public void setGroup_id(String group_id) { this.group_id = group_id; }
	public void setInstance_id(String instance_id) { this.instance_id = instance_id; }
	public void setKeep_alive_timer(int keep_alive_timer) { this.keep_alive_timer = keep_alive_timer; }
	public void setService_port(char service_port) { this.service_port = service_port; }
	public void setCtimeout_sec_tcp(int sec) { ctimeout_sec_tcp = sec; }
	public void setCtimeout_sec_udp(int sec) { ctimeout_sec_udp = sec; }
	public void setCtimeout_sec_turn(int sec) { ctimeout_sec_turn = sec; }
	public void setCtimeout_sec_plain_udp(int sec) { ctimeout_sec_plain_udp = sec; }
	public void setAuth_type(char auth_type) { this.auth_type = auth_type; }
	public void setServer_type(char server_type) { this.server_type = server_type; }
	public void setFwk_target(char fwk_target) { this.fwk_target = fwk_target; }
	/**
	 * network_type is the only char field with a getter.
	 */
	public char getNetwork_type() { return network_type; }
	public void setNetwork_type(char network_type) { this.network_type = network_type; }
	public void setLog_path(String log_path) { this.log_path = log_path; }
	public void setLog_level(int log_level) { this.log_level = log_level; }
}
