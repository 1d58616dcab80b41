package com.samsung.discovery.connectivity.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.samsung.accessory.utils.logging.SALogger;
import com.samsung.discovery.api.SADevice;
import com.samsung.discovery.core.SADiscoveryConstants;
import com.samsung.discovery.core.SAServerDevice;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class SAPeerDescriptionServer extends SAServerDevice {
    private static final String TAG = SAPeerDescriptionServer.class.getSimpleName();

    private static final Object LOCK = new Object();
    private static SAPeerDescriptionServer sOnlyInstance = null;
    private static final List<SABtClientDevice> sClients = new ArrayList<SABtClientDevice>();

    private PeerDescriptionThread mAcceptThread;
    /* Flag which tracks whether the thread is currently active to accept the new connection */
    private volatile boolean mbIsAcceptorActive;
    /* for passing the error,status to the agent module */
    private Handler mHandler;
    /* the server socket instance, listening the new connections */
    private BluetoothServerSocket mServerSocket = null;
    private BluetoothAdapter mBtAdapter;

    private SAPeerDescriptionServer(Handler messageHandler) {
        mHandler = messageHandler;
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        if (null == mBtAdapter) {
            SALogger.print(TAG, 1, 0,
                    "Failed to retrieve BT Adapter");
            /* notify the error to the agent module */
            updateError(SADiscoveryConstants.ERROR_DISCOVERY_BT_ADAPTER_FAILED, null);
        }
    }

    public BluetoothServerSocket getServerSocket() {
        return mServerSocket;
    }

    @Override
    public void processPendingRequest(String address) {

    }

    /**
     * Minimalistic starting of the BT Server
     * @return false
     */
    @Override
    public boolean start() {
        if (null == mBtAdapter) {
            SALogger.print(TAG, 2, 1, "Bt Adapter is null");
        } else {
            if (mBtAdapter.isEnabled()) {
                SALogger.print(TAG, 1, 2, "BT Is ON");
                startListen();
            } else {
                stopListen();
                SALogger.print(TAG, 1, 2, "BT Is OFF");
            }
        }
        return false;
    }

    /**
     * Minimalistic stopping of the BT Server
     * @return false
     */
    @Override
    public boolean stop() {
        stopListen();
        return false;
    }

    /**
     * This method would be used to create/get the singleton instance
     * @return the SAP server instance
     */
    public static SAPeerDescriptionServer getDefaultBtServer(Handler handler) {
        synchronized (LOCK) {
            if (sOnlyInstance == null) {
                sOnlyInstance = new SAPeerDescriptionServer(handler);
            }
            return sOnlyInstance;
        }
    }

    private boolean startListen() {
        SALogger.print(TAG, 1, 4, "startListeningOnBtRf");
        /* Start the thread to listen on a BluetoothServerSocket */
        if (mAcceptThread == null) {
            mAcceptThread = new PeerDescriptionThread();
            mbIsAcceptorActive = true;
            if (mServerSocket == null)
                return false;
            mAcceptThread.start();
        } else {
            mbIsAcceptorActive = false;
            try {
                if (mServerSocket != null) {
                    mServerSocket.close();
                }
            } catch (IOException e) {
                SALogger.print(TAG, 0, 0, "BT Socket Close Failed");
            }
            mAcceptThread.interrupt();
            mAcceptThread = null;
            mAcceptThread = new PeerDescriptionThread();
            mbIsAcceptorActive = true;
            mAcceptThread.start();
        }
        return mbIsAcceptorActive;
    }

    /**
     * Interrupt the accept thread, reset the state of accept thread
     * Stop each client connection
     */
    private synchronized boolean stopListen() {
        SALogger.print(TAG, 1, 4, "stopListeningOnBtRf");
        mbIsAcceptorActive = false;

        if (mAcceptThread != null) {
            mAcceptThread.cancel();
            mAcceptThread.interrupt();
            mAcceptThread = null;
        }
        stopClients();
        return true;
    }

    private void stopClients() {
        SALogger.print(TAG, 2, 4, "stopClients");
        synchronized (LOCK) {
            if (this.sClients != null && !this.sClients.isEmpty()) {
                for (Iterator iterator = this.sClients.iterator(); iterator.hasNext(); ) {
                    SADevice client = (SADevice) iterator.next();
                    if (client instanceof SABtClientDevice) {
                        ((SABtClientDevice) client).resetState();
                    }
                }
            }
        }
    }

    private void updateError(int error, SADevice accessory) {
        Message m = mHandler.obtainMessage();
        m.what = 111;
        Bundle bundle = new Bundle();
        if (accessory != null) {
            bundle.putParcelable("android.accessory.device.extra.Accessory", accessory);
        }
        m.setData(bundle);
        m.arg1 = error;
        mHandler.sendMessage(m);
    }

    /**
     * This thread runs while listening for incoming connections on the
     * respective Rf cOmm UUIDs supported. It behaves like a server-side client.
     * For each of the connection that the server accepts, a new instance is
     * spawned to handle the communication
     */
    private class PeerDescriptionThread extends Thread {

        public PeerDescriptionThread() {
            try {
                if (mBtAdapter != null) {
                    mServerSocket = mBtAdapter.listenUsingRfcommWithServiceRecord(
                            "SAP", UUID.fromString("a49eb41e-cb06-495c-9f4f-aa80a90cdf4a"));
                }
            } catch (IOException e) {
                SALogger.print(TAG, 0, 0, "BT Socket Creation Failed");
                updateError(SADiscoveryConstants.ERROR_DISCOVERY_BT_SOCKET_CREATION_FAILED, null);
            }
        }


        @Override
        public void run() {
            BluetoothSocket lSocket = null;
            SADevice remoteSADevice = null;
            /* Use a loop to listen for incoming connections */
            while (mbIsAcceptorActive) {
                remoteSADevice = null;
                try {
                    if (mServerSocket != null) {
                        lSocket = mServerSocket.accept();
                        SALogger.print(TAG, 1, 2,
                                "new connection accepted on UUID xx4a");
                    }

                    if (lSocket != null) {
                        if ("EI-HS10".equals(lSocket.getRemoteDevice().getName())) {
                            SAScaleReaderThread scaleThread = new SAScaleReaderThread(lSocket);
                            scaleThread.start();
                            continue;
                        }
                        /*
                         * If a connection was accepted
                         * obtain the client from the existing list
                         * If there are no existing clients then just new instance
                         * and store in the list of client connections
                         */
                        SABtClientDevice lRemoteBTClient = SABtClientDevice.getClient(
                                lSocket.getRemoteDevice().getAddress());

                        if (lRemoteBTClient != null) {
                            /*
                             * Update the connection flag on UUID xx4a
                             * and tear down the previously established connection
                             */
                            remoteSADevice = ((SABtClientDevice)lRemoteBTClient).getRemoteDevice();
                            ((SABtClientDevice)lRemoteBTClient).setConnectionStatus(true);
                            ((SABtClientDevice)lRemoteBTClient).tearDownSocket();
                            if (!(lRemoteBTClient).isStateValidForPeerDescription()) {
                                SALogger.print(TAG, 1, 0,
                                        "State improper..Closing the connection");
                                lSocket.close();
                                continue;
                            }
                        }

                        if (remoteSADevice != null) {
                            synchronized (LOCK) {
                                /*
                                 * Now we can create a new instance to handle the
                                 * incoming connection
                                 */
                                SABtClientDevice btCommunicator =
                                        new SABtClientDevice(mHandler, lSocket, sOnlyInstance, remoteSADevice);
                                btCommunicator.setSapVersion("a49eb41e-cb06-495c-9f4f-aa80a90cdf4a");
                                /*
                                 * Run the new connection instance in a
                                 * separate thread, for managing incoming data,
                                 * and ensure that it is added in a list for
                                 * further tracking
                                 */
                                btCommunicator.start();
                                synchronized (LOCK) {
                                    sClients.add(btCommunicator);
                                }
                            }
                        } else {
                            lSocket.close();
                        }
                    }

                } catch (IOException e) {
                    if (!mbIsAcceptorActive || mAcceptThread != this) {
                        break;
                    }
                    mbIsAcceptorActive = false;
                    SALogger.print(TAG, 0, 0, "BT Socket Listen Failed!");
                    updateError(SADiscoveryConstants.ERROR_DISCOVERY_BT_SOCKET_LISTEN_FAILED, null);
                    break;
                }
            }
        }

        /**
         * Cancel listening for any BT connections
         */
        private void cancel() {
            try {
                if (mServerSocket != null) {
                    mServerSocket.close();
                    if (sClients != null) {
                        List<SABtClientDevice> lClients;
                        synchronized (LOCK) {
                            lClients = new ArrayList<SABtClientDevice>(sClients);
                        }
                        Iterator<SABtClientDevice> lIter = lClients.iterator();
                        for (; lIter.hasNext(); ) {
                            SADevice clientDevice = lIter.next();
                            if (clientDevice instanceof SABtClientDevice) {
                                ((SABtClientDevice)clientDevice).stop();
                            }
                        }
                    }
                    mServerSocket = null;
                }
            } catch (IOException e) {
                updateError(SADiscoveryConstants.ERROR_DISCOVERY_BT_SOCKET_CLOSE_FAILED, null);
            }
        }
    }

    public void removeClient(SABtClientDevice client) {
        if (sClients != null) {
            synchronized (LOCK) {
                sClients.remove(client);
            }
        }
    }

}
