package com.samsung.discovery.connectivity.wifi;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.samsung.accessory.utils.logging.SALogger;
import com.samsung.discovery.api.SADevice;
import com.samsung.discovery.api.LegacySAPeerDescription;
import com.samsung.discovery.core.SAClientDevice;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.nio.charset.Charset;

public class SAWiFiClientDevice extends SAClientDevice {
    private static final String TAG = "DD/SAWiFiClientDevice";

    private Handler mHandler;

    private Context mContext;

    private SADevice mRemoteDevice;

    /**
     * A non-null value selects unicast mode in start, stop, getRemoteAddress and updateDevice.
     */
    private SAWiFiServerDevice mSAWiFiServerDevice = null;

    private MulticastSocket mMultiCastSocket = null;

    private DatagramSocket ssdpUniSock = null;

    public static final String MULTICAST_ADDRESS = "239.255.255.250";

    private static final int LOCAL_PORT = 38500;

    /* The varaible mAcceptThreadRun indicates whether the accept thread can be run or not */
    private volatile boolean mAcceptThreadRun = false;

    private AcceptThread mAcceptThread;

    private InetAddress mGroupAddr;

    private String mRemoteAddress;

    private int mRemotePort;

    private LegacySAPeerDescription mSaPeerDescription;

    public SAWiFiClientDevice(Context context, Handler handler) {
        mHandler = handler;
        mContext = context;

        mSaPeerDescription = new LegacySAPeerDescription();
    }

    /**
     * The delegated constructor already creates a peer description, and the assignment at the end
     * replaces it with another new one.
     */
    public SAWiFiClientDevice(Handler handler,
            Context context,
            String address,
            int port,
            SAWiFiServerDevice device) {
        this(context, handler);
        mSAWiFiServerDevice = device;
        mRemoteAddress = address;
        mRemotePort = port;

        mSaPeerDescription = new LegacySAPeerDescription();
    }

    @Override
    public boolean start() {

        if (mSAWiFiServerDevice == null) {
            try {
                mGroupAddr = InetAddress.getByName(MULTICAST_ADDRESS);

                // The socket is bound and joined to the group before the listener starts, so the
                // thread's first receive runs on an open socket.
                mMultiCastSocket = new MulticastSocket(LOCAL_PORT);
                mMultiCastSocket.joinGroup(mGroupAddr);

                // The listener starts before this device sends its own frame. If that frame comes
                // back through the group, the thread drops it because its source matches the local
                // Wi-Fi address.
                startListeningForServer();
                SALogger.print(TAG,
                        2,
                        SALogger.LogType.VERBOSE,
                        "sending wifi peer packet");

                byte[] sendData = mSaPeerDescription.composeProtocolFrame();

                DatagramPacket dp = new DatagramPacket(sendData,
                        sendData.length,
                        mGroupAddr,
                        5700);
                // The frame goes to port 5700, while replies are read on local port 38500.
                mMultiCastSocket.send(dp);

            } catch (IOException e1) {

                e1.printStackTrace();
                SALogger.print(TAG,
                        0,
                        SALogger.LogType.ERROR,
                        "IOException: " + e1.toString());

                // The socket is closed here only if the thread never started. Once
                // mAcceptThreadRun is true, the thread owns the socket and stop closes it through
                // cancel.
                if (!mAcceptThreadRun && mMultiCastSocket != null) {
                    mMultiCastSocket.close();
                }
            }
        } else {
            if (mSaPeerDescription == null) {
                mSaPeerDescription = new LegacySAPeerDescription();
            }

            byte[] desc = mSaPeerDescription.composeProtocolFrame();

            try {

                SALogger.print(TAG,
                        1,
                        SALogger.LogType.INFO,
                        "mRemoteAddress:" + mRemoteAddress);
                SALogger.print(TAG,
                        1,
                        SALogger.LogType.INFO,
                        "mRemotePort:" + mRemotePort);

                // The local socket is bound to the same port number as the remote port. Reuse is
                // enabled before bind because DatagramSocket applies that option only when it is
                // set before binding.
                InetSocketAddress bindSock = new InetSocketAddress(mRemotePort);
                ssdpUniSock = new DatagramSocket(null);
                ssdpUniSock.setReuseAddress(true);
                ssdpUniSock.bind(bindSock);
                DatagramPacket dgmPacket = new DatagramPacket(desc,
                        desc.length,
                        InetAddress.getByName(mRemoteAddress),
                        mRemotePort);

                if (ssdpUniSock != null) {
                    ssdpUniSock.send(dgmPacket);
                }

                SALogger.print(TAG,
                        2,
                        SALogger.LogType.INFO,
                        "sent peer description");

                // The remote address is reported only after a successful send. An IOException
                // returns false with no report, and the finally block closes the socket on both
                // paths, so each start call uses a new socket.
                updateDevice(mRemoteAddress);
            } catch (IOException e) {
                e.printStackTrace();
                SALogger.print(TAG,
                        0,
                        SALogger.LogType.ERROR,
                        e.toString());
                return false;
            } finally {
                if (ssdpUniSock != null) {
                    ssdpUniSock.close();
                }
            }
        }
        return true;
    }

    @Override
    public boolean stop() {

        // Unicast mode has no listener, so stop does nothing there and still returns true.
        if (mSAWiFiServerDevice == null) {
            stopListeningForServer();
        }
        return true;
    }

    @Override
    public boolean connectDevice(SADevice device) {
        return false;
    }

    @Override
    public boolean disconnectDevice(SADevice device) {
        return false;
    }

    @Override
    public String getSelfAddress() {
        return null;
    }

    @Override
    public String getRemoteAddress() {
        return (mSAWiFiServerDevice != null) ? mSAWiFiServerDevice.getLocalAddress() : null;
    }

    private boolean startListeningForServer() {
        SALogger.print(TAG,
                2,
                SALogger.LogType.VERBOSE,
                "startListeningForServer");
        // The flag is set before the thread starts, so the loop condition holds on its first
        // check.
        mAcceptThreadRun = true;

        if (null != mAcceptThread) {
            mAcceptThread = null;
        }
        mAcceptThread = new AcceptThread();
        mAcceptThread.start();
        return true;
    }

    private synchronized boolean stopListeningForServer() {
        SALogger.print(TAG, 2, SALogger.LogType.VERBOSE, "stopListeningForServer");
        // The flag is cleared before the socket is closed. Closing makes the blocked receive
        // throw, and the thread then leaves its loop through the break.
        mAcceptThreadRun = false;

        if (null != mAcceptThread) {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }
        return true;
    }

    private class AcceptThread extends Thread {

        @Override
        public void run() {
            SALogger.print(TAG,
                    2,
                    SALogger.LogType.VERBOSE,
                    "Wait for the servers to respond");

            // 65535 bytes holds any UDP datagram. Only the first getLength bytes are decoded as
            // UTF-8.
            byte[] buffer = new byte[65535];
            DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
            while (mAcceptThreadRun) {
                try {
                    mMultiCastSocket.receive(dp);
                } catch (IOException e1) {
                    e1.printStackTrace();
                    break;
                }

                String packetData = new String(dp.getData(), 0, dp.getLength(),
                        Charset.forName("UTF-8"));

                SALogger.print(TAG,
                        0,
                        SALogger.LogType.ERROR,
                        "Received from multisock " + packetData);

                // Zero-length packets and packets whose source equals getLocalAddress are logged
                // and skipped. When WifiInfo is null, getLocalAddress returns "" and no source
                // address matches it.
                if (dp.getLength() <= 0) {

                    SALogger.print(TAG,
                            0,
                            SALogger.LogType.ERROR,
                            "Wrong packet received");
                } else if (getLocalAddress().equalsIgnoreCase(dp.getAddress().getHostAddress())) {
                    SALogger.print(TAG,
                            0,
                            SALogger.LogType.ERROR,
                            "Ignore self braodcast data");
                } else {

                    // try to parse the data from buffer
                    LegacySAPeerDescription remoteDesc = new LegacySAPeerDescription();
                    // A device update happens only for frames that LegacySAPeerDescription accepts.
                    // Other frames are dropped without notice.
                    if (remoteDesc.parseProtoclFrame(packetData.getBytes(Charset
                            .forName("UTF-8")))) {
                        SALogger.print(TAG,
                                0,
                                SALogger.LogType.ERROR,
                                "Found server device :" + dp.getAddress().getHostAddress());

                        // The sender's IP string becomes the SADevice address that is reported to
                        // the handler.
                        updateDevice(dp.getAddress().getHostAddress());
                    }

                }
            }
        }

        /**
         * Closes the socket it shares with the outer class, which unblocks receive in run.
         */
        private void cancel() {
            if (mMultiCastSocket != null) {
                mMultiCastSocket.close();
            }
        }
    }

    private void updateDevice(String address) {
        // Peers found by multicast keep the ACC_SERVER role. In unicast mode the client removes
        // itself from the server device and reports the peer as ACC_CLIENT.
        int role = SADevice.SADeviceRole.ACC_SERVER;

        mRemoteDevice = new SADevice(-1L,
                "TEST1",
                address, role, 1, SADevice.SADeviceState.DEV_STATE_UNKNOWN);
        if (mSAWiFiServerDevice != null) {
            mSAWiFiServerDevice.removeClient(this);
            role = SADevice.SADeviceRole.ACC_CLIENT;
        }
        mRemoteDevice.setRole(role);
        SALogger.print(TAG,
                2,
                SALogger.LogType.VERBOSE,
                "updateDevice: " + mRemoteDevice.toString());

        // The device travels in a Bundle under the key "android.accessory.device.extra.Accessory",
        // with what set to 103.
        Message msg = mHandler.obtainMessage();
        msg.what = 103;
        Bundle b = new Bundle();
        b.putParcelable("android.accessory.device.extra.Accessory", mRemoteDevice);
        msg.setData(b);
        mHandler.sendMessage(msg);
    }

    private String getLocalAddress() {
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        String ipAddress = "";
        if (wifiInfo != null) {
            int ip = wifiInfo.getIpAddress();
            ipAddress = (ip & 0xFF) + "." +
                    ((ip >> 8) & 0xFF) + "." +
                    ((ip >> 16) & 0xFF) + "." +
                    (ip >> 24 & 0xFF);
            SALogger.print(TAG, 1, SALogger.LogType.INFO, "Self Address: "
                    + ipAddress);
        }

        return ipAddress;
    }
}
