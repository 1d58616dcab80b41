/*
 * Remote Bluetooth address and port UUID, both held as plain strings.
 */
package com.sec.android.WSM;

class wsm_transport_bluetooth_t
{
	String remote_address;
	String remote_port_uuid;
}
