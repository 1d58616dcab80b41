/*
 * Server-side state: a listening Bluetooth socket, an array of client sockets, and a separate
 * count field.
 */
package com.sec.android.WSM;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

class wsm_server_conn_t
{
	BluetoothServerSocket server_socket;
	BluetoothSocket[] client_sockets;
	int no_client_sockets;
}
