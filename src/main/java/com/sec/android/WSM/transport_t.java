/*
 * Wraps one transport's settings in a single holder object.
 */
package com.sec.android.WSM;

class transport_t
{
	wsm_transport_settings_t settings;
}
