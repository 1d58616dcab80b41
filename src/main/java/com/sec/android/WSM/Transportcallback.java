/*
 * Supplies the default Bluetooth RFCOMM callbacks that Transport installs. init fetches the
 * default adapter and parses the service UUID. open then either listens and accepts, or finds a
 * bonded device and connects with retries, and send and receive move bytes over
 * gateway.client_socket. Adapter, UUID and streams are fields of this one object, so init must run
 * before open, and both roles exchange data through client_socket.
 */
package com.sec.android.WSM;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

public class Transportcallback {
	/**
	 * Null until an init callback runs; both open callbacks dereference it, so calling open before
	 * init throws NullPointerException.
	 */
	private BluetoothAdapter mBluetoothAdapter;
	private UUID uuid;
	private OutputStream mOutput;
	private InputStream mInput;
	private BluetoothDevice mBtDevice;

	public Callbackinit callback_server_init = new Callbackinit() {
		@Override
		public int init(wsm_transport_settings_t settings)
		{
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (mBluetoothAdapter == null) {
				Log.i("WSM", "BluetoothAdapter enable fail");
				return -1;
			}
			// A string that is not a valid UUID makes fromString throw, and init does not catch
			// it.
			uuid = UUID.fromString(settings.protocol.bluetooth.remote_port_uuid);
			return 1;
		}
	};

	public Callbackinit callback_client_init = new Callbackinit() {
		@Override
		public int init(wsm_transport_settings_t settings)
		{
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (mBluetoothAdapter == null) {
				Log.i("WSM", "BluetoothAdapter enable fail");
				return -1;
			}
			uuid = UUID.fromString(settings.protocol.bluetooth.remote_port_uuid);
			return 1;
		}
	};

	public Callbackopen callback_server_open = new Callbackopen() {
		@Override
		public int open(wsm_transport_settings_t settings)
		{
			if(mBluetoothAdapter.isEnabled() == true) {
				try {
					settings.gateway.server.server_socket = mBluetoothAdapter.listenUsingRfcommWithServiceRecord("WSM", uuid);
					Log.d("WSM", "listenUsingRfcommWithServiceRecord : " + uuid);
				} catch (Exception ioe) {
					Log.d("WSM", "Server listenUsingRfcommWithServiceRecord fail.");
					return -1;
				}

				if (settings.gateway.server.server_socket == null) {
					Log.i("WSM", "Server bluetooth socket is not available.");
					return -1;
				}

				try {
					// A helper thread gets the listening socket and settings.timer while accept
					// blocks; its flag is cleared once accept returns.
					Sockettimer socktiner = new Sockettimer(settings.gateway.server.server_socket, settings.timer);
					Thread thread = new Thread(socktiner);
					thread.start();
					Log.i("WSM", "Server() accept");
					// The accepted connection is stored as client_socket, which the shared send
					// and receive callbacks use for both roles.
					settings.gateway.client_socket = settings.gateway.server.server_socket.accept();
					socktiner.flag = false;
					Log.i("WSM", "Server() accept pass");
				} catch (Exception ioe) {
					Log.i("WSM", "Server bluetooth socket accept fail.");
					return -1;
				}
			} else {
				Log.i("WSM", "mBluetoothAdapter is not enable.");
				return -1;
			}
			return 1;
		}
	};

	public Callbackopen callback_client_open = new Callbackopen() {
		@Override
		public int open(wsm_transport_settings_t settings)
		{
			if(mBluetoothAdapter.isEnabled() == true) {
				Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
				for (BluetoothDevice device : pairedDevices) {
					Log.i("WSM", "Server mac address : " + device.getAddress().toString());
					// Addresses must match remote_address exactly. The first match ends the scan,
					// and with no match client_socket keeps whatever value it had.
					if (device.getAddress().toString().equals(settings.protocol.bluetooth.remote_address)) {
						try {
							settings.gateway.client_socket = device.createRfcommSocketToServiceRecord(uuid);
							Log.i("WSM", "Get client socket");
						} catch (Exception e) {
							Log.i("WSM", "UUID connect fail");
							return -1;
						}
						break;
					}
				}
				if (settings.gateway.client_socket == null) {
					Log.i("WSM", "UUID connect fail 2");
					return -1;
				}

				// retry every 100 ms until connected or the timer runs out
				int count = 0;
				while (true) {
					try {
						Thread.sleep(100);
						count++;
						settings.gateway.client_socket.connect();
						Log.i("WSM", "Client() connect pass");
						break;
					} catch (InterruptedException e) {
						Log.i("WSM", "Client bluetooth socket connect thread fail.");
						return -1;
					} catch (Exception e) {
						Log.i("WSM", "[WSMException] Trying... connect to server");
						// count rises before each attempt, so with timer 3 the 30th failure still
						// retries and the 31st returns -1, after about 3.1 s of sleeps.
						if (count > settings.timer * 10) {
							Log.i("WSM", "connect to server fail over timer.");
							return -1;
						}
					}
				}
			} else {
				Log.i("WSM", "mBluetoothAdapter is not enable.");
				return -1;
			}
			return 1;
		}
	};

	public Callbackclose callback_server_close = new Callbackclose() {
		@Override
		public int close(wsm_transport_settings_t settings)
		{
			// Only the listening socket is closed here; the accepted client_socket is left as is.
			// The field is nulled even when close throws, and the result is always 1.
			if (settings.gateway.server.server_socket != null) {
				try {
					settings.gateway.server.server_socket.close();
					settings.gateway.server.server_socket = null;
					Log.i("WSM", "Serverside accept socket closed");
				} catch (Exception e) {
					settings.gateway.server.server_socket = null;
					Log.i("WSM", "Server accept socket is already closed.");
				}
			}
			return 1;
		}
	};

	public Callbackclose callback_client_close = new Callbackclose() {
		@Override
		public int close(wsm_transport_settings_t settings)
		{
			try {
				// A null or already closed socket lands in the catch, which still nulls the field,
				// so this always returns 1.
				settings.gateway.client_socket.close();
				settings.gateway.client_socket = null;
			} catch (Exception e) {
				settings.gateway.client_socket = null;
				Log.i("WSM", "Client socket close fail.");
			}
			return 1;
		}
	};

	public Callbackdestroy callback_server_destroy = new Callbackdestroy() {
		@Override
		public int destroy(wsm_transport_settings_t settings)
		{
			Log.i("WSM", "callback_server_destroy call.");
			return 1;
		}
	};

	public Callbackdestroy callback_client_destroy = new Callbackdestroy() {
		@Override
		public int destroy(wsm_transport_settings_t settings)
		{
			Log.i("WSM", "callback_client_destroy call.");
			return 1;
		}
	};

	public Callbacksend callbacksend = new Callbacksend() {
		@Override
		public int send(wsm_transport_settings_t settings, byte[] buf, int size)
		{
			try {
				// The stream is fetched on each call. Any exception, such as a null socket or a
				// size past the end of buf, gives -1, and success reports size.
				mOutput = settings.gateway.client_socket.getOutputStream();
				Log.i("WSM", "getOutputStream pass");
				mOutput.write(buf, 0, size); 
			} catch (Exception e) {
				Log.i("WSM", "bluetooth socket stream fail.");
				return -1;
			}
			return size;
		}
	};

    public Callbackrecv callbackrecv = new Callbackrecv() {
		@Override
		public int recv(wsm_transport_settings_t settings, byte[] data, int size)
		{
			int receiveSize = 0;
			try {
				mInput = settings.gateway.client_socket.getInputStream();
				// A helper thread watches the stream with settings.timer while read blocks;
				// inputflag is set only when read returns without an exception.
				Readtimer readtiner = new Readtimer(mInput, settings.timer);
				Thread thread = new Thread(readtiner);
				thread.start();
				Log.i("WSM", "getInputStream pass");
				// Fills at most size bytes and may return fewer than that. End of stream
				// gives -1, which is passed on as -1.
				receiveSize = mInput.read(data, 0, size);
				readtiner.inputflag = true;
			} catch (Exception e) {
				Log.i("WSM", "bluetooth socket stream fail.");
				return -1;
			}
			if (receiveSize < 0)
				return -1;
			return receiveSize;
		}
	};
}
