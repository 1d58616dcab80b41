/*
 * Holds a send callback and a receive callback as public fields.
 */
package com.sec.android.WSM;

class Packet {

	public Callbacksend		send;
	public Callbackrecv		receive;

}
