/*
 * Groups a Wi-Fi transport and a Bluetooth transport in one record.
 */
package com.sec.android.WSM;

class Protocol {

	wsm_transport_wifi_t				wifi;
	wsm_transport_bluetooth_t			bluetooth;

}
