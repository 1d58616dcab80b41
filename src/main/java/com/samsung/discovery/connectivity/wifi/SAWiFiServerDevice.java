package com.samsung.discovery.connectivity.wifi;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.samsung.accessory.utils.logging.SALogger;
import com.samsung.accessory.utils.logging.SALogger.LogType;
import com.samsung.discovery.api.SADevice;
import com.samsung.discovery.api.LegacySAPeerDescription;
import com.samsung.discovery.core.SAServerDevice;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class SAWiFiServerDevice extends SAServerDevice {

	public static final String TAG = "DD/SAWiFiServerDevice";
	public static final String MULTICAST_ADDRESS = "239.255.255.250";
	public static final int COMM_PORT = 5700;
	private static Context mContext;
	private static SAWiFiServerDevice sInstance;
	/**
	 * Read by the receive loop only between packets, so clearing it alone does not end a blocked
	 * receive; cancel closing the socket is what makes receive throw and the loop exit.
	 */
	private static boolean mAcceptThreadRun = false;
	private AcceptThread mAcceptThread;
	private Handler mHandler = null;
	private MulticastSocket mMultiCastSocket = null;
	private InetAddress mGroupAddr;
	/**
	 * Filled by the receive thread and emptied through removeClient, so every access takes the
	 * class lock.
	 */
	private List<SADevice> mWiFiClientList = new ArrayList<SADevice>();
	
	private SAWiFiServerDevice(Handler handler, Context context) {
		SALogger.print(TAG, 2,
				LogType.VERBOSE, "SAWiFiServerDevice");
		mHandler = handler;
		mContext = context;
	}

	@Override
	public boolean start() {
		return startListeningOnWiFi();
	}

	@Override
	public boolean stop() {
		return stopListeningOnWiFi();
	}

	@Override
	public void processPendingRequest(String address) {
		// Multicast discovery keeps no pending requests
	}

	/**
	 * Locks the class; the handler and context are used only on the first call, and later calls
	 * return the existing instance and ignore their arguments.
	 */
	public static synchronized SAWiFiServerDevice getDefaultWiFiServer(
			Handler handler, Context context) {
		SALogger.print(TAG, 2,
				LogType.VERBOSE, "getDefaultWiFiServer");
		if (sInstance == null) {
			sInstance = new SAWiFiServerDevice(handler, context);
		}
		return sInstance;
	}

	public boolean removeClient(SADevice client) {
		synchronized (SAWiFiServerDevice.class) {
			return mWiFiClientList.remove(client);
		}
	}
	
	private boolean startListeningOnWiFi() {
		SALogger.print(TAG, 2,
				LogType.VERBOSE, "startListeningOnWiFi");
		// The flag is set before the thread starts so the loop condition holds; if a thread
		// already exists, only the flag is set and no second socket is opened.
		mAcceptThreadRun = true;

		if (mAcceptThread == null) {
			mAcceptThread = new AcceptThread();
			mAcceptThread.start();
		}
		return true;
	}

	private synchronized boolean stopListeningOnWiFi() {
		SALogger.print(TAG, 2,
				LogType.VERBOSE, "stopListeningOnWiFi");
		mAcceptThreadRun = false;
		if (mAcceptThread != null) {
			// Closing the socket makes the blocking receive throw, which breaks the loop so the
			// thread ends.
			mAcceptThread.cancel();
			// Clearing the reference lets a later start create a fresh thread and socket.
			mAcceptThread = null;
		}
		return true;
	}

	private class AcceptThread extends Thread {
		@Override
		public void run() {
			SALogger.print(TAG, 2,
					LogType.VERBOSE, "WiFi AcceptThread in run() ");
			// 65535 bytes is large enough for any UDP datagram.
			byte[] mReceiveBuffer = new byte[65535];
			// The one packet object is reused for every receive in the loop below.
			DatagramPacket mPacket = new DatagramPacket(mReceiveBuffer,
					mReceiveBuffer.length);

			// If the group address, socket or join fails, the thread logs and ends; mAcceptThread
			// stays set, so start does not create a new thread until stop has run.
			try {
				mGroupAddr = InetAddress.getByName(MULTICAST_ADDRESS);
				mMultiCastSocket = new MulticastSocket(COMM_PORT);
				mMultiCastSocket.joinGroup(mGroupAddr);
			} catch (IOException e) {
				e.printStackTrace();
				SALogger.print(TAG, 0,
						LogType.ERROR, "IOException: " + e.toString());
				return;
			}

			while (mAcceptThreadRun) {
				SALogger.print(TAG, 2,
						LogType.VERBOSE, "waiting for packets");
				try {
					mMultiCastSocket.receive(mPacket);
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}
				String incoming;
				// Only the first getLength bytes hold the datagram, so decoding stops there.
				incoming = new String(mPacket.getData(), 0, mPacket.getLength(),
						Charset.forName("UTF-8"));
				SALogger.print(TAG, 0,
						LogType.ERROR, "Received from multisock " + incoming);
				if(mPacket.getLength() > 0){

					//Protocol check
					//1. Compare with local wifi address ignore self broadcast packet
					String ip = getLocalAddress();
					// Packets whose sender matches this device's own dotted address are its own
					// multicasts and are skipped; when no connection info exists, getLocalAddress
					// returns an empty string, which matches no sender.
					if (ip.equalsIgnoreCase(mPacket.getAddress().getHostAddress())) {
						SALogger.print(TAG, 0,
								LogType.ERROR, "Ignore self braodcast data");
						continue;
					}
					//2. if accessory
					LegacySAPeerDescription peer = new LegacySAPeerDescription();
					// The decoded text is encoded back to UTF-8 bytes for the parser; a false
					// result means the sender is not treated as an accessory.
					if (peer.parseProtoclFrame(incoming.getBytes(Charset.forName("UTF-8")))) {
						SALogger.print(TAG, 0,
								LogType.ERROR,
								"Create a client socket "
								+ mPacket.getAddress().getHostAddress() + ":"
								+ mPacket.getPort());
						// Creation and insertion happen under the same class lock that
						// removeClient and cancel use, and sInstance is handed to the client as
						// its owning server.
						synchronized (SAWiFiServerDevice.class) {
							SAWiFiClientDevice client = new SAWiFiClientDevice(
									mHandler, mContext, mPacket.getAddress().getHostAddress(), 
									mPacket.getPort(),sInstance);
							client.start();
							mWiFiClientList.add(client);
						}
					}else{
						SALogger.print(TAG, 0,
								LogType.ERROR, "Not an accessory");
					}
				}else{
					SALogger.print(TAG, 0,
							LogType.ERROR, "Wrong packet received");	
				}
			}
		}

		/**
		 * Leaves the group and closes the socket first to stop the receive loop, then stops each
		 * listed client that is an SAWiFiClientDevice.
		 */
		private void cancel() {
			if (mMultiCastSocket != null) {
				try {
					mMultiCastSocket.leaveGroup(mGroupAddr);
				} catch (IOException e) {
					e.printStackTrace();
				}
				mMultiCastSocket.close();
			}

			List<SADevice> clients;
			synchronized (SAWiFiServerDevice.class) {
				// Copying under the lock and stopping outside it means the list can change while
				// clients stop without disturbing this loop.
				clients = new ArrayList<SADevice>(mWiFiClientList);
			}
			for (SADevice device : clients) {
				if (device instanceof SAWiFiClientDevice) {
					SAWiFiClientDevice wiFiDevice = (SAWiFiClientDevice) device;
					wiFiDevice.stop();
				}
			}
		}
	}	
	public String getLocalAddress() {
			WifiManager wifiMan = (WifiManager) mContext
						.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInf = wifiMan.getConnectionInfo();
			String ip ="";
			if(wifiInf!=null){
					//WifiInfo - the currently active connection
					int ipAddress = wifiInf.getIpAddress();
					ip = (ipAddress & 0xFF) + "." +
								((ipAddress >> 8 ) & 0xFF) + "." +
								((ipAddress >> 16 ) & 0xFF) + "." +
								( ipAddress >> 24 & 0xFF ) ;
					SALogger.print(TAG, 1,
							LogType.INFO, "Self Address: " + ip);
			}
			return ip;
		} 
}
