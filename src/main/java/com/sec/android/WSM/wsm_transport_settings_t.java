package com.sec.android.WSM;

class wsm_transport_settings_t
{
	int id; 				// transport id related client/server //
	int identity; 			// WSM_IDENTITY_UNDEFINED, WSM_SERVER, WSM_CLIENT //
	int type; 				// WSM_TRANSPORT_BLUETOOTH, WSM_TRANSPORT_WIFI //
	Protocol protocol;
	Gateway gateway;
	wsm_transport_callbacks_t callbacks;
	/**
	 * Seconds. It bounds the server accept wait and client connect retries; 4.0 gives about 40
	 * tries 100 ms apart.
	 */
	double timer = 4.0;
}
