/*
 * Groups a Bluetooth client socket with a wsm_server_conn_t server record.
 */
package com.sec.android.WSM;

import android.bluetooth.BluetoothSocket;

class Gateway {

	BluetoothSocket			client_socket;
	wsm_server_conn_t		server;

}
