/*
 * Listens for incoming Bluetooth RFCOMM connections on two fixed service UUIDs, one listener per
 * UUID, as a single shared instance. start() checks the adapter and either posts both accept loops
 * onto worker threads 7 and 8 through SAThreadUtil or tears down any running ones; stop() only
 * tears them down. Each AcceptListnerThread blocks in accept() and routes every new socket either
 * to an SAScaleReaderThread on worker 4 or, wrapped in an SABtRfAccessory, to the registered
 * IServerEventListener. registerCallback must run before start(), because the error and connection
 * paths call the listener without checking it for null.
 */
package com.samsung.accessory.connectivity.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import com.samsung.accessory.api.SAFrameworkAccessory;
import com.samsung.accessory.connectivity.IServerEventListener;
import com.samsung.accessory.connectivity.IServerInterface;
import com.samsung.accessory.utils.logging.SALog;
import com.samsung.accessory.utils.thread.SAThreadUtil;

import java.io.IOException;
import java.util.UUID;

/**
 * The Class SABtServerListener.
 *
 */
public class SABtServerListener implements IServerInterface {

    private static final String TAG = SABtServerListener.class.getSimpleName();

    /**
     * Guards lazy creation in getInstance(), so concurrent first calls still share one instance.
     */
    private static final Object INSTANCE_LOCK = new Object();
    private static SABtServerListener sBtServerListener;

    /**
     * Null when the device has no Bluetooth adapter; start() then reports an error instead of
     * listening.
     */
    private BluetoothAdapter mBtAdapter;

    /**
     * Called from the worker threads running the accept loops as well as from the thread calling
     * start().
     */
    private IServerEventListener mServerEventListener;

    /**
     * A non-null value means a listener for that UUID exists, and startListening() skips it;
     * stopListening() sets it back to null.
     */
    private AcceptListnerThread mAcceptU1Thread;
    private AcceptListnerThread mAcceptU2Thread;

    protected SABtServerListener() {
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public static SABtServerListener getInstance() {
        synchronized (INSTANCE_LOCK) {
            if (sBtServerListener == null) {
                sBtServerListener = new SABtServerListener();
            }
            return sBtServerListener;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.samsung.accessory.connectivity.IServerInterface#registerCallback(com.samsung
     * .accessory.connectivity.IServerEventListener)
     */
    @Override
    public void registerCallback(IServerEventListener listener) {
        mServerEventListener = listener;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.samsung.accessory.connectivity.IServerInterface#start()
     */
    @Override
    public boolean start() {
        // Three outcomes: with no adapter, an error is reported and false is returned; with the
        // adapter on, listening starts and true is returned; with the adapter off, leftover
        // listeners are stopped and false is returned.
        if (mBtAdapter == null) {
            SALog.e(TAG, "BT Adapter is null");
            mServerEventListener.onError(-1610612732, null);
            return false;
        } else if (mBtAdapter.isEnabled()) {
            SALog.i(TAG, "BT Is ON");

            // Calling start() again while already listening only logs warnings, because
            // startListening() skips listeners that already exist.
            startListening();
            return true;
        } else {
            stopListening();
            SALog.i(TAG, "BT Is OFF");
        }
        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.samsung.accessory.connectivity.IServerInterface#stop()
     */
    @Override
    public void stop() {
        stopListening();
    }

    /**
     * Start listening.
     */
    private void startListening() {
        // Register listener for both UUID;s

        if (mAcceptU1Thread == null) {
            // The constructor opens the server socket right away on this thread. If that fails,
            // isActive stays false and run() returns at once, but the field stays non-null, so
            // later starts are ignored until stop().
            mAcceptU1Thread = new AcceptListnerThread("a49eb41e-cb06-495c-9f4f-bb80a90cdf00");
            // Worker id 7 belongs to this UUID and is the same id quitThread(7) uses in
            // stopListening().
            startThread(7, mAcceptU1Thread);
        } else {
            SALog.w(TAG, "Request ignored : Already listning on UUID1");
        }

        if (mAcceptU2Thread == null) {
            mAcceptU2Thread = new AcceptListnerThread("a49eb41e-cb06-495c-9f4f-aa80a90cdf4a");
            startThread(8, mAcceptU2Thread);
        } else {
            SALog.w(TAG, "Request ignored : Already listning on UUID2");
        }
    }

    /**
     * Stop listening.
     */
    private void stopListening() {
        // Remove listeners
        if (null != mAcceptU1Thread) {
            // Closing the server socket first makes the blocked accept() throw. That ends the loop
            // and also sends onError through its IOException path, before the worker is quit.
            mAcceptU1Thread.cancel();
            SAThreadUtil.getInstance().quitThread(7);
            // Clearing the field lets the next startListening() create a fresh listener with a new
            // server socket.
            mAcceptU1Thread = null;
        }

        if (null != mAcceptU2Thread) {
            mAcceptU2Thread.cancel();
            SAThreadUtil.getInstance().quitThread(8);
            mAcceptU2Thread = null;
        }
    }

    /**
     * Start thread.
     *
     * @param THREAD_ID the thread id
     * @param thread the thread
     */
    protected void startThread(int THREAD_ID, Runnable thread) {
        SAThreadUtil.getInstance().postAsync(THREAD_ID, thread, 0);
    }

    /**
     * Quit thread.
     *
     * @param THREAD_ID the thread id
     */
    protected void quitThread(int THREAD_ID) {
        SAThreadUtil.getInstance().quitThread(THREAD_ID);
    }

    /**
     * Accept and returns, Once a connection is established.
     *
     * @param serverSocket the server socket
     * @return the accepted bluetooth socket
     * @throws IOException Signals that an I/O exception has occurred.
     */
    protected BluetoothSocket accept(BluetoothServerSocket serverSocket) throws IOException {
        // This is an overridable hook. It blocks until a peer connects or the server socket is
        // closed.
        return serverSocket.accept();
    }

    /**
     * The listening thread on server socket.
     *
     */
    private class AcceptListnerThread implements Runnable {
        /**
         * Stays null if listening failed, and is set to null again after the error path closes it.
         */
        private BluetoothServerSocket mBTServerSocket = null;
        /**
         * Declared volatile because cancel() clears it from the caller's thread while run() reads
         * it on the worker thread.
         */
        private volatile boolean isActive = false;
        private String mUUID = null;

        public AcceptListnerThread(String uuid) {
            mUUID = uuid;
            try {
                // Initiating Bluetooth Server data Exchange RFCOMM Channel
                if (mBtAdapter != null) {
                    SALog.v(TAG, "start listening on UUID : " + uuid);
                    mBTServerSocket = mBtAdapter.listenUsingRfcommWithServiceRecord(
                            "SAP", UUID.fromString(mUUID));
                    isActive = true;
                }
            } catch (IOException e) {
                isActive = false;
                mServerEventListener.onError(-1610612731, null);
            } catch (SecurityException e) {
                isActive = false;
                mServerEventListener.onError(-1610612730, null);
            }
        }

        /**
         * Copies the socket into a local variable so the null check and close() act on the same
         * object.
         */
        private void cancel() {
            isActive = false;
            BluetoothServerSocket serverSocket = mBTServerSocket;
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (IOException e) {
                    SALog.w(TAG, "close failed for UUID " + mUUID);
                }
            }
        }

        @Override
        public void run() {
            // Goes back to accept() after each connection, so peers can connect one after another.
            // The loop ends once cancel() or the IOException path clears isActive.
            while (isActive) {
                listenForIncomingConnections();
                // might be back to listen state again in case of disconnection
            }
        }

        /**
         * This function allows for any incoming connections from accessory
         * peers.
         */
        private void listenForIncomingConnections() {
            try {
                BluetoothSocket socket = null;
                if (null != mBTServerSocket) {
                    SALog.i(TAG, "Before accept UUID " + mUUID);
                    // Get Connection object upon accept
                    socket = accept(mBTServerSocket);
                    SALog.i(TAG, "new connection accepted for UUID " + mUUID);
                }
                if (socket != null) {
                    // A connection on the second UUID from a device with this exact name goes to a
                    // scale reader on worker 4 instead of the framework. Calling equals on the
                    // literal avoids a NullPointerException when getName() returns null.
                    if ("a49eb41e-cb06-495c-9f4f-aa80a90cdf4a".equals(mUUID) && "EI-HS10".equals(socket.getRemoteDevice().getName())) {
                        startThread(4, new SAScaleReaderThread(socket));
                    } else {
                        // The accessory is keyed by the peer's address and carries the connected
                        // socket, tagged with connectivity type 2.
                        SAFrameworkAccessory accessory = new SABtRfAccessory(socket.getRemoteDevice().getAddress());
                        // transferring the connected socket info via the
                        // framework accessory object
                        accessory.setSocket(socket);
                        accessory.setConnectivity(2);
                        // notifying the server request handler about the
                        // connection request
                        mServerEventListener.onConnectionAccepted(mUUID, accessory);
                    }
                }
            } catch (IOException e) {
                // Any accept failure ends the loop and is reported, including the one triggered by
                // cancel() closing the socket.
                isActive = false;
                SALog.e(TAG, "IOexception in UUID " + mUUID + " ::Exiting Now");
                mServerEventListener.onError(-1610612730, null);
                // close the listening socket
                try {
                    if (mBTServerSocket != null) {
                        SALog.i(TAG, "Stop listeneing on " + mUUID);
                        mBTServerSocket.close();
                        // Setting this to null makes a later cancel() skip closing a socket that
                        // is already closed.
                        mBTServerSocket = null;
                    }
                } catch (IOException e1) {
                    // A failure to close is reported with its own error code, separate from the
                    // accept failure reported above.
                    mServerEventListener
                            .onError(-1610612728, null);
                }
            }
        }
    }
}
