/*
 * Pairs a Connection and a Packet object in one callbacks holder.
 */
package com.sec.android.WSM;

class wsm_transport_callbacks_t
{
	Connection connection;
	Packet packet;
}
