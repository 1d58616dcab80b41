/*
 * Runs one Bluetooth RFCOMM server that accepts incoming connections and routes each accepted
 * socket by the device state reported by SADiscoveryCore. An AcceptThread blocks in accept() and
 * posts every socket to a static handler on the "ListenThread" looper. That handler, holding LOCK,
 * starts a client, parks the device in a wait list, disconnects it, or closes the socket.
 * processPendingRequest later resumes a parked device. start() opens listening, or restarts it,
 * while Bluetooth is on; stop() closes the server socket, resets the clients and closes every
 * parked socket.
 */
package com.samsung.discovery.connectivity.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.ArrayMap;

import com.samsung.accessory.platform.SAPlatformUtils;
import com.samsung.accessory.utils.logging.SALogger;
import com.samsung.discovery.api.SADevice;
import com.samsung.discovery.core.SADiscoveryConstants;
import com.samsung.discovery.core.SADiscoveryCore;
import com.samsung.discovery.core.SAServerDevice;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Process-wide singleton created only through getDefaultBtServer, because the constructor is
 * private.
 */
public class SABtServerDevice extends SAServerDevice {
    /**
     * The only message code ListenHandler acts on; any other code is logged and dropped.
     */
    private static final int PROCESS_INCOMING_SOCKET = 1;
    private static final String TAG = SABtServerDevice.class.getSimpleName();
    private static SABtServerDevice sOnlyInstance = null;
    /**
     * Guards creation of the singleton, the client list and the wait list, and serialises the
     * handling of incoming sockets.
     */
    private static final Object LOCK = new Object();

    /**
     * Volatile because caller threads write it and the accept thread reads it; clearing it ends
     * the accept loop after its current pass.
     */
    private volatile boolean mbIsAcceptorActive;
    private AcceptThread mAcceptThread;
    private BluetoothServerSocket mServerSocket = null;

    /**
     * Clients started for accepted sockets; a client leaves it through removeClient or
     * retrieveDeviceInProgress.
     */
    private static List<SABtClientDevice> sClients = new ArrayList<SABtClientDevice>();
    /**
     * Devices parked until processPendingRequest is called for their address, keyed by remote
     * address, so a later put for the same address replaces the earlier entry.
     */
    private static Map<String, SADevice> sDeviceWaitList;

    private BluetoothAdapter mBtAdapter;
    private Handler mHandler;
    private static ListenHandler sListenHandler;

    static {
        // Runs once when the class loads, so every instance shares a single listen thread;
        // getLooper() waits until that thread's looper exists.
        HandlerThread listenThread = new HandlerThread("ListenThread");
        listenThread.start();
        Looper looper = listenThread.getLooper();
        if (looper != null) {
            sListenHandler = new ListenHandler(looper);
        }

        // Make sure, ArrayMap is being used, where available (SDK >= 19)
        if (SAPlatformUtils.isApiLevelBelowKitKat()) {
            sDeviceWaitList = new HashMap<String, SADevice>();
        } else {
            sDeviceWaitList = new ArrayMap<String, SADevice>();
        }
    }

    /**
     * Message Handler class that receives the client connection on this server
     * socket and pass it to Bluetooth server
     */
    private static final class ListenHandler extends Handler {
        private ListenHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only an AcceptThread posts sockets, and each belongs to an instance made by
            // getDefaultBtServer, so sOnlyInstance is already set here; holding LOCK keeps
            // client-list and wait-list changes from interleaving with this processing.
            if (PROCESS_INCOMING_SOCKET == msg.what) {
                if (msg.obj instanceof BluetoothSocket) {
                    BluetoothSocket socket = (BluetoothSocket) msg.obj;
                    synchronized (LOCK) {
                        sOnlyInstance.processIncomingConnectionRequest(socket);
                    }
                }
            } else {
                SALogger.print(TAG, 0, 1,
                        "Unknown message type received! Ignoring ...");
            }

        }

    }

    /**
     * Thread that accepts the client connection. This is invoked on accessory
     * BT server
     */
    private class AcceptThread extends Thread {
        /**
         * Holds the most recently accepted socket between the accept and the post below.
         */
        BluetoothSocket socket = null;

        /**
         * The server socket is opened here rather than in run(), so startListeningOnBtRf can check
         * mServerSocket right after building the thread; on IOException mServerSocket keeps its
         * previous value and an error is reported.
         */
        public AcceptThread() {
            try {
                SALogger.print(TAG, 2, 4, "listenUsingRfcommWithServiceRecord");
                // listen on RFCOMM channel
                if (mBtAdapter != null) {
                    mServerSocket = mBtAdapter
                            .listenUsingRfcommWithServiceRecord(
                                    "SAP",
                                    UUID.fromString("a49eb41e-cb06-495c-9f4f-bb80a90cdf00"));
                }
            } catch (IOException e) {
                updateError(SADiscoveryConstants.ERROR_DISCOVERY_BT_SOCKET_CREATION_FAILED, null);
            }
        }

        @Override
        public void run() {
            // Closing mServerSocket from another thread makes the blocked accept() throw, which is
            // how this loop is woken to exit.
            while (mbIsAcceptorActive) {
                try {
                    // This is a blocking call
                    if (mServerSocket != null) {
                        socket = mServerSocket.accept();
                        SALogger.print(TAG, 1, 2, "new connection accepted");
                    }

                } catch (IOException closed) {
                    // When the flag is already cleared, or a newer thread has replaced this one,
                    // the exception is the expected result of a deliberate close, so the thread
                    // leaves quietly; otherwise it clears the flag and reports a listen failure.
                    if (!mbIsAcceptorActive || mAcceptThread != this) {
                        break;
                    }
                    mbIsAcceptorActive = false;
                    updateError(SADiscoveryConstants.ERROR_DISCOVERY_BT_SOCKET_LISTEN_FAILED, null);
                    break;

                }

                if (socket != null) {
                    // Processing is handed to the listen thread so this loop can return to
                    // accept() at once.
                    Message msg = sListenHandler.obtainMessage();
                    msg.what = PROCESS_INCOMING_SOCKET;
                    msg.obj = socket;
                    sListenHandler.sendMessage(msg);
                }
            }
        }

        /**
         * Closes the server socket to unblock accept(), then stops every client. Because the loop
         * runs over a copy taken under LOCK, clients can leave sClients while they are being
         * stopped.
         */
        private void cancel() {
            try {
                if (null != mServerSocket) {
                    mServerSocket.close();
                    List<SABtClientDevice> clients;
                    synchronized (LOCK) {
                        clients = new ArrayList<SABtClientDevice>(sClients);
                    }
                    for (SABtClientDevice client : clients) {
                        client.stop();
                    }
                    mServerSocket = null;
                }

            } catch (IOException e) {
                updateError(SADiscoveryConstants.ERROR_DISCOVERY_BT_SOCKET_CLOSE_FAILED, null);
            }
        }
    }

    /**
     * mHandler is assigned before the adapter check because updateError sends through it.
     */
    private SABtServerDevice(Handler handler) {
        mHandler = handler;
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBtAdapter == null) {
            updateError(SADiscoveryConstants.ERROR_DISCOVERY_BT_ADAPTER_FAILED, null);
        }
    }

    public BluetoothServerSocket getServerSocket() {
        return mServerSocket;
    }

    /**
     * Returns false on every path. If Bluetooth is on, listening is started or restarted; if it is
     * off, listening and clients are torn down.
     */
    @Override
    public boolean start() {

        if (mBtAdapter == null) {
            SALogger.print(TAG, 0, 1, "Bt Adapter is null");
        } else {
            if (mBtAdapter.isEnabled()) {
                SALogger.print(TAG, 1, 3, "BT Is ON");
                startListeningOnBtRf();
            } else {
                stopListeningOnBtRf();
                SALogger.print(TAG, 1, 3, "BT Is OFF");
            }
        }

        return false;
    }

    @Override
    public boolean stop() {
        stopListeningOnBtRf();
        return false;
    }

    /**
     * Only the handler given on the first call is kept; later handlers are ignored.
     */
    public static SABtServerDevice getDefaultBtServer(Handler handler) {
        synchronized (LOCK) {
            if (null == sOnlyInstance) {
                sOnlyInstance = new SABtServerDevice(handler);

            }
            return sOnlyInstance;
        }
    }

    /**
     * Package-private so a client can take itself out of the list under LOCK.
     */
    boolean removeClient(SABtClientDevice client) {
        synchronized (LOCK) {
            return sClients.remove(client);
        }
    }

    private static void closeSocket(BluetoothSocket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            SALogger.print(TAG, 0, 1, "Failed to close socket");
        }
    }

    /**
     * Builds an SADevice with a random id, holding the socket and the remote name and address,
     * then picks an action. If the address is already parked, the new socket is closed and the
     * parked one is kept.
     */
    private void processIncomingConnectionRequest(BluetoothSocket socket) {
        SADevice device = new SADevice(-1L, socket.getRemoteDevice().getName(),
                socket.getRemoteDevice().getAddress(),
                2, 2, 0);
        device.setId(SADiscoveryConstants.getRandomGenerator());
        device.setSocket(socket);

        SADiscoveryCore discoveryInstance = SADiscoveryCore.getInstance();
        SADevice waitDev = sDeviceWaitList.get(device.getAddress());
        if (waitDev == null) {
            // Device is not a part of wait list
            int myState = discoveryInstance.getDeviceState(socket
                    .getRemoteDevice().getAddress());
            SALogger.print(TAG, 1, 4, "Device state: " + myState);

            // States 0 and 2 start a client once the default session is set up. State 1 parks the
            // device. State 3 replaces an in-progress client. State 4 only parks. Any other value
            // is logged, and its socket is left open.
            switch (myState) {
            case 0:
            case 2:
                if (SADiscoveryCore.setupDefaultSession(device)) {
                    // Handshake succeeded, hence initiate the default session
                    startClient(device);
                }
                break;

            case 1:
                // Add this new device in the wait list
                sDeviceWaitList.put(device.getAddress(), device);
                int myTransport = discoveryInstance
                        .getDeviceTransportType(socket.getRemoteDevice()
                                .getAddress());
                SALogger.print(TAG, 1, 4, "Device transport: " + myTransport);
                // Check if we have a valid state at our end.
                // If yes, kill the connection as we only accept bluetooth
                // connections
                if (myTransport != 0) {
                    // The disconnect is issued under the transport type the core reports, for
                    // example 1, and the type is then set back to 2, so the parked device keeps
                    // transport 2.
                    device.setTransportType(myTransport);
                    discoveryInstance.disconnectDevice(device);
                    device.setTransportType(2);
                }
                break;

            case 3:
                // Get a reference to the client pending object representing
                // device
                SABtClientDevice connDevice = retrieveDeviceInProgress(device
                        .getAddress());
                if (connDevice != null) {
                    // Disconnect previous connection
                    connDevice.disconnectDevice(connDevice);
                    if (SADiscoveryCore.setupDefaultSession(device)) {
                        // Handshake succeeded, hence initiate the default
                        // session
                        startClient(device);
                    }
                } else {
                    // No client is in progress for this address, so the new socket is closed
                    // instead of being started.
                    closeSocket(socket);
                }
                break;

            case 4:
                sDeviceWaitList.put(device.getAddress(), device);
                break;

            default:
                SALogger.print(TAG, 0, 1,
                        "Unknown device state: " + myState);
                break;
            }
        } else {
            closeSocket(socket);
        }
    }

    /**
     * Linear search by remote address; it removes and returns the first match, or null. It runs
     * under LOCK because its only caller is reached from ListenHandler.
     */
    private SABtClientDevice retrieveDeviceInProgress(String address) {
        SABtClientDevice pendingDevice = null;
        for (SABtClientDevice d : sClients) {
            String remoteAddr = d.getRemoteAddress();
            if (remoteAddr != null && remoteAddr.equals(address)) {
                pendingDevice = d;
                break;
            }
        }
        if (pendingDevice != null) {
            sClients.remove(pendingDevice);
        }
        return pendingDevice;
    }

    /**
     * Runs under LOCK; the client is given the singleton as its server and is started before it is
     * added to sClients.
     */
    public void startClient(SADevice device) {
        SALogger.print(TAG,
                "Default session is set up for accessory ID: "
                        + Long.toString(device.getId()));
        synchronized (LOCK) {
            SABtClientDevice client = new SABtClientDevice(mHandler,
                    (BluetoothSocket) device.getSocket(), sOnlyInstance, device);
            client.setSapVersion("a49eb41e-cb06-495c-9f4f-bb80a90cdf00");
            client.start();
            sClients.add(client);
        }
    }

    /**
     * Resets each client's state but leaves it in sClients.
     */
    private void stopClients() {
        SALogger.print(TAG, 2, 4, "stopClients");
        synchronized (LOCK) {
            if (null != sClients && !sClients.isEmpty()) {
                for (SADevice client : sClients) {
                    if (client instanceof SABtClientDevice) {
                        SABtClientDevice device = (SABtClientDevice) client;
                        device.resetState();
                    }
                }
            }
        }
    }

    /**
     * On the first call the new thread opens the socket; if that fails, it returns false without
     * starting, but mAcceptThread stays set, so the next call takes the restart branch. A restart
     * clears the flag, closes the socket, interrupts and joins the old thread, then starts a fresh
     * one. The join ensures two threads never accept at once.
     */
    private boolean startListeningOnBtRf() {
        SALogger.print(TAG, 2, 4, "startListeningOnBtRf");
        if (null == mAcceptThread) {
            mAcceptThread = new AcceptThread();
            mbIsAcceptorActive = true;

            if (mServerSocket == null) {
                return false;
            }

            mAcceptThread.start();

        } else {
            Thread moribund = mAcceptThread;
            mbIsAcceptorActive = false;
            if (mServerSocket != null) {
                try {
                    mServerSocket.close();
                } catch (IOException e) {
                    SALogger.print(TAG, 0, 1, "Failed to close server socket");
                }
                mServerSocket = null;
            }
            moribund.interrupt();
            try {
                moribund.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mAcceptThread = null;

            mAcceptThread = new AcceptThread();
            mbIsAcceptorActive = true;
            mAcceptThread.start();

        }

        return mbIsAcceptorActive;
    }

    /**
     * The flag is cleared before cancel() so that the old accept loop treats the close as a
     * deliberate stop and reports no listen error; the thread is then interrupted but not joined.
     */
    private synchronized boolean stopListeningOnBtRf() {
        SALogger.print(TAG, 2, 4, "stopListeningOnBtRf");
        mbIsAcceptorActive = false;

        if (null != mAcceptThread) {
            mAcceptThread.cancel();
            Thread moribund = mAcceptThread;
            moribund.interrupt();
            mAcceptThread = null;
        }

        stopClients();
        synchronized (LOCK) {
            // Parked sockets are closed here, because no client owns them yet.
            for (SADevice waitDev : sDeviceWaitList.values()) {
                closeSocket((BluetoothSocket) waitDev.getSocket());
            }
            sDeviceWaitList.clear();
        }

        return true;

    }

    // Reports an error, with the optional device, to the handler.
    private void updateError(int error, SADevice device) {
        // Sends message code 111 with the error in arg1 and, when given, the device in the bundle;
        // mHandler must be non-null.
        Message msg = mHandler.obtainMessage();
        msg.what = 111;
        Bundle b = new Bundle();
        if (device != null) {
            b.putParcelable("android.accessory.device.extra.Accessory", device);
        }
        msg.setData(b);
        msg.arg1 = error;
        mHandler.sendMessage(msg);
    }

    /**
     * The entry is removed under LOCK so that a single call resumes it, but session setup runs
     * outside LOCK; startClient takes LOCK itself. A socket that is no longer connected is dropped
     * without being closed.
     */
    @Override
    public void processPendingRequest(String address) {
        SADevice waitDev;
        synchronized (LOCK) {
            waitDev = sDeviceWaitList.remove(address);
        }
        if (waitDev != null) {
            // This device was waiting for process so resume the session now
            BluetoothSocket btSocket = (BluetoothSocket) waitDev.getSocket();
            if (btSocket.isConnected()) {
                if (SADiscoveryCore.setupDefaultSession(waitDev)) {
                    // Handshake succeeded, hence initiate the default session
                    startClient(waitDev);
                }
            } else {
                SALogger.print(TAG, 0, 1,
                        "Socket is no more connected. Ignore it");
            }
        }

    }
}
