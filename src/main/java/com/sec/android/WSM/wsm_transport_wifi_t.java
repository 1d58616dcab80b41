/*
 * Remote address for a Wi-Fi transport, held as one plain string.
 */
package com.sec.android.WSM;

class wsm_transport_wifi_t
{
	String remote_address;
}
