/*
 * Integer codes for transport kinds: undefined 1, Bluetooth 2, Wi-Fi 3.
 */
package com.sec.android.WSM;

class wsm_transport_type_t
{
	static int WSM_TRANSPORT_UNDEFINED = 1;
	static int WSM_TRANSPORT_BLUETOOTH = 2;
	static int WSM_TRANSPORT_WIFI = 3;
}
