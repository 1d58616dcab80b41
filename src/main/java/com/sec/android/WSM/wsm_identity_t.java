/*
 * Integer codes for a transport's role: server 1, client 2, undefined 3.
 */
package com.sec.android.WSM;

class wsm_identity_t
{
	static int WSM_IDENTITY_UNDEFINED = 3;
	static int WSM_SERVER = 1;
	static int WSM_CLIENT = 2;
}
