/*
 * Pairs a transport_t with a wsm_transport_settings_t in one record.
 */
package com.sec.android.WSM;

class List_transport {

	transport_t					transport;
	wsm_transport_settings_t	settings;

}
