/*
 * Manages one Bluetooth RFCOMM link to an accessory and runs the peer-description handshake over
 * it, then hands the connected device to the owner's Handler. Three worker threads drive the
 * handshake. connectDevice starts the legacy listener, which dials the legacy UUID and answers the
 * remote description. start() on a socket accepted by the BT server starts the server listener,
 * which redials on the new UUID and sends its own description first. start() on a socket from the
 * PD server starts the client listener, which waits for the remote description. Every frame
 * carries a two-byte big-endian length header, written by writes and sendDataToAccessory and
 * stripped by read and readDataFromAccessory. Success posts message 103 to the handler and failure
 * posts message 111 with an error code; a static address map guarded by sClientMapLock lets other
 * code look up the live client.
 */
package com.samsung.discovery.connectivity.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.ArrayMap;

import com.samsung.accessory.platform.SAPlatformUtils;
import com.samsung.accessory.utils.buffer.SABuffer;
import com.samsung.accessory.utils.buffer.SABufferPool;
import com.samsung.accessory.utils.logging.SALogger;
import com.samsung.discovery.api.LegacySAPeerDescription;
import com.samsung.discovery.api.SADevice;
import com.samsung.discovery.api.SAPeerDescription;
import com.samsung.discovery.core.SAClientDevice;
import com.samsung.discovery.core.SADiscoveryConstants;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Holds per-connection state: socket, streams, negotiated params and status codes. This state is
 * changed by the listener threads, the shared timeout thread and the callers of read and writes.
 * Only tearDownSocket and createStreams are synchronized on the instance.
 */
public class SABtClientDevice extends SAClientDevice {

    private static final String TAG = SABtClientDevice.class.getSimpleName();

    /**
     * These two strings are the only values setSapVersion stores in mSapVersion. Every version
     * branch compares against them with equals, so any other value falls through to an error or
     * no-op path.
     */
    private static final String OLD_SAP = "2.0";
    private static final String NEW_SAP = "2.1+";

    /**
     * Status codes stored in mClientStatus and mServerStatus. Apart from logging, the only value
     * read back is WAITING_FOR_LEGACY_PD, which isStateValidForPeerDescription checks.
     */
    private static final int STATUS_UNKNOWN              = 0;
    private static final int CONNECTING_ON_LEGACY_SAP_UUID = 1;
    private static final int WAITING_FOR_LEGACY_PD         = 2;
    private static final int WAITING_FOR_NEW_PD            = 3;
    private static final int LEGACY_CONNECTED              = 4;
    private static final int CONNECTED                     = 5;
    private static final int WAITING_FOR_PD_RSP_ACK        = 6;
    private static final int WAITING_FOR_REMOTE_DESTROY    = 7;
    private static final int CONNECTING_ON_NEW_SAP_UUID    = 8;
    private static final int WAITING_FOR_LEGACY_PD_RSP     = 9;
    private static final int WAITING_FOR_PD_RSP            = 10;

    /**
     * Passed as the status argument of SAPeerDescription.composeProtocolFrame when replying to a
     * received description.
     */
    private static final int PEER_REQUEST_ACCEPT       = 0;
    private static final int PEER_REQUEST_REJECT        = 1;

    /**
     * Status sent with the initiating description in sendPeerDescription, where no request has
     * been received yet.
     */
    private static final int PEER_REQUEST_INIT          = -1;
    /**
     * 45 seconds. It is armed around the blocking socket.connect in connectToDevice; when it
     * expires, the timeout runnable closes the socket.
     */
    private static final long CONNECT_TIME_OUT = 45000L;

    /**
     * One timer thread is shared by all instances. It is null when the thread yields no Looper, in
     * which case start/stopPeerDescriptionTimer do nothing and connect has no timeout.
     */
    private static final Handler sPeerDescriptionTimeoutHandler;

    /**
     * Maps a remote address to the client most recently started by connectDevice for it. An entry
     * is dropped when a client listener starts for that address.
     */
    private static Map<String, SABtClientDevice> sClientMap;
    /**
     * Set by the timeout runnable so the legacy listener does not post a second error for the same
     * failed connect.
     */
    private boolean mIsTimeoutExpired = false;
    private BluetoothSocket mSocket = null;
    /**
     * Receives every result and error message; updateError and updateDevice call obtainMessage on
     * it without a null check, so it must be non-null.
     */
    private final Handler mHandler;
    private SADevice mRemoteDevice;
    /**
     * Non-null only for sockets accepted by the BT server; start() and updateDevice branch on it
     * to choose the listener and the role.
     */
    private SABtServerDevice mSABtServerDevice = null;
    /**
     * Non-null only for sockets handed over by the PD server; start() uses it to choose the
     * waiting client listener.
     */
    private SAPeerDescriptionServer mSAPDServer = null;
    /**
     * Filled from the remote description on the new-SAP paths. It stays empty for legacy
     * exchanges, and updateDevice forwards it as it is.
     */
    private String mPeerId= "";

    /**
     * Bytes read from the stream by read() but not yet consumed. trimPartialFrame keeps whatever
     * follows a completed frame, so the next call can start from it without reading.
     */
    private byte[] mFragment = new byte[0x0];
    /**
     * Payload of the frame being assembled by read(); its 1024-byte size is the largest payload
     * read() accepts, and it is reused on every call.
     */
    private final byte[] mHolder = new byte[1024];

    private InputStream mInStream = null;
    private OutputStream mOutStream = null;

    /**
     * Own negotiated params: composeParams sets defaults, checkPeerForCompatibility and the
     * version branches lower them, and setParamsToDevice copies them to the device.
     */
    private SAPeerDescription.SAPeerDescriptionParams mSelfParams = null;
    private SAPeerDescription.SAPeerDescriptionParams mPeerParams = null;
    /**
     * Header layout: length = (b0 & 0xFF) << 8 | (b1 & 0xFF). For example, the bytes 0x01 0x2C
     * give 256 + 44 = 300 payload bytes.
     */
    private static final int SA_FRAME_HEADER_LENGTH = 0x2;
    private static final int SA_FRAME_LENGTH_MASK = 0xFF;
    private static final int SA_FRAME_LENGTH_BYTES = 0x2;
    private static final int SA_FRAME_LENGTH_SHIFT = 0x8;

    /**
     * updateDevice takes product and vendor ids from mRemotePeerDescription when set, and falls
     * back to this legacy one only otherwise.
     */
    private LegacySAPeerDescription mLegacyPeerDescription;
    private SAPeerDescription mRemotePeerDescription;
    /**
     * Kept so stopPeerDescriptionTimer can remove exactly the runnable that
     * startPeerDescriptionTimer posted.
     */
    private PeerDescriptionTimeoutEventHandler mPeerDescriptionEventHandler;
    /* SAP version derived from the UUID the client is connected on */
    private String mSapVersion;
    /**
     * Guards every access to sClientMap in this class.
     */
    private static Object sClientMapLock = new Object();
    /**
     * When true, a failed first read in processPeerDescription is only logged instead of being
     * reported to the handler.
     */
    private boolean mConnectedOnNewUUID = false;
    /* State flag to check whether the request is valid for PD exchange */
    private int mClientStatus = STATUS_UNKNOWN;
    /**
     * Status of the initiating side, set by BtServerPeerDescriptionListener and
     * sendPeerDescription; it is only logged.
     */
    private int mServerStatus = STATUS_UNKNOWN;

    static {
        // Runs once per class load; the thread is started here and never quit, and it serves every
        // instance's connect timer.
        final HandlerThread peerDescriptionTimeoutThread = new HandlerThread("PeerDescriptionTimeout");
        peerDescriptionTimeoutThread.start();
        final Looper lp = peerDescriptionTimeoutThread.getLooper();
        if (lp != null) {
            sPeerDescriptionTimeoutHandler = new Handler(lp);
        } else {
            sPeerDescriptionTimeoutHandler = null;
        }

        // SDK_INT : 19 (Build.VERSION_CODES.KITKAT)
        if (SAPlatformUtils.isApiLevelBelowKitKat()) {
            sClientMap = new HashMap<String, SABtClientDevice>();
        } else {
            sClientMap = new ArrayMap<String, SABtClientDevice>();
        }
    }

    /**
     * Used for outgoing connections; the socket is created later by connectToDevice, which
     * connectDevice triggers.
     */
    public SABtClientDevice(final Handler handler) {
        mHandler = handler;
    }

    /**
     * For a socket accepted by the BT server; start() then runs BtServerPeerDescriptionListener,
     * which tries the new UUID before falling back to this socket.
     */
    public SABtClientDevice(final Handler handler, final BluetoothSocket socket, final SABtServerDevice sABtServerDevice,
                            final SADevice remoteDevice) {
        this(handler);
        mSocket = socket;
        mSABtServerDevice = sABtServerDevice;
        mRemoteDevice = remoteDevice;
    }

    /**
     * For a socket from the PD server; start() then runs BtClientPeerDescriptionListener, which
     * waits for the remote description on it.
     */
    public SABtClientDevice(final Handler handler, final BluetoothSocket socket, final SAPeerDescriptionServer saServer,
                            final SADevice remoteDevice) {
        this(handler);
        mSocket = socket;
        mSAPDServer = saServer;
        mRemoteDevice = remoteDevice;
    }

    /**
     * Always returns false, even when the connect thread is started; the real outcome arrives
     * later as message 103 or message 111 on mHandler.
     */
    @Override
    public boolean connectDevice(final SADevice remoteDevice) {
        boolean retVal = false;
        if (remoteDevice == null || null == remoteDevice.getAddress()) {
            SALogger.print(TAG, 0, 0, "Connect failed! Device address is null, returing...");
            return retVal;
        }

        // An unpaired device gets ERROR_DISCOVERY_DEVICE_NOT_PAIRED and no thread is started.
        if (!isPaired(remoteDevice)) {
            SALogger.print(TAG, 0, 0,
                    "device address " + remoteDevice.getAddress() + " is not paired");
            updateError(SADiscoveryConstants.ERROR_DISCOVERY_DEVICE_NOT_PAIRED, remoteDevice);
            return retVal;
        }

        /*
         * The legacy PD listener connects on the legacy SAP UUID and exchanges the PD.
         * If the PD exchange fails, the socket is torn down.
         */
        mRemoteDevice = remoteDevice;
        // The status is set before the thread starts, so isStateValidForPeerDescription sees a
        // connecting client rather than STATUS_UNKNOWN.
        mClientStatus = CONNECTING_ON_LEGACY_SAP_UUID;
        SALogger.print(TAG, 1, 3, "connectDevice() : status = " + mClientStatus);
        // Registering under the address replaces any older client for the same device, so
        // getClient returns this newest one. removeClient re-enters the same lock, which Java
        // monitors allow.
        synchronized (sClientMapLock) {
            if (sClientMap.containsKey(remoteDevice.getAddress())) {
                removeClient(remoteDevice.getAddress());
            }
            sClientMap.put(remoteDevice.getAddress(), this);
        }
        (new BtLegacyPeerDescriptionListener(remoteDevice)).start();

        return retVal;
    }

    /**
     * Scans the bonded set and compares addresses case-insensitively. It returns false when there
     * is no adapter or no set, and a null entry ends the scan with false.
     */
    private boolean isPaired(SADevice remoteDevice) {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        boolean retVal = false;
        if (adapter != null) {
            final Set<BluetoothDevice> bondedDeviceSet = adapter.getBondedDevices();
            if (bondedDeviceSet != null) {
                for (BluetoothDevice tempBluetoothDevice : bondedDeviceSet) {
                    if (tempBluetoothDevice == null) {
                        return false;
                    }

                    if (tempBluetoothDevice.getAddress().equalsIgnoreCase(remoteDevice.getAddress())) {
                        return true;
                    }
                }
            }
        }
        return retVal;
    }

    /**
     * Closes only the streams and leaves the socket open; it always returns false.
     */
    @Override
    public boolean disconnectDevice(SADevice remoteDevice) {
        destroyStreams();
        return false;
    }

    /**
     * Synchronized with createStreams, so streams cannot be reopened halfway through teardown.
     * Setting mSocket to null makes a second call just log.
     */
    @Override
    public synchronized void tearDownSocket() {
        SALogger.print(TAG, 2, 4, "tearDownSocket Enters");
        destroyStreams();
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (final IOException e) {
                SALogger.print(TAG, 0, 0, "Socket close exception");
            }
            mSocket = null;
        } else {
            SALogger.print(TAG, 0, 1, "Socket is invalid / Already Closed !");
        }
    }

    /**
     * Returns null when no client is registered for the address; the lookup is done under the map
     * lock.
     */
    public static SABtClientDevice getClient(final String address) {
        synchronized (sClientMapLock) {
            return sClientMap.get(address);
        }
    }

    /**
     * Only resets the status codes of every registered client. The map keeps its entries, and
     * sockets and running threads are left alone.
     */
    public static void stopClients() {
        synchronized (sClientMapLock) {
            for (Map.Entry<String, SABtClientDevice> entry: sClientMap.entrySet()) {
                SALogger.print(TAG, 1, 2,
                        "stopClients: setting Clients status to UNKNOWN");
                SABtClientDevice btClient = entry.getValue();
                btClient.resetState();
            }
        }
    }

    private void removeClient(String address) {
        synchronized (sClientMapLock) {
            sClientMap.remove(address);
        }
    }

    /**
     * Read from the live socket rather than mRemoteDevice, so it returns null once tearDownSocket
     * has run.
     */
    @Override
    public String getRemoteAddress() {
        return (mSocket != null) ? mSocket.getRemoteDevice().getAddress() : null;
    }

    @Override
    public String getSelfAddress() {
        return null;
    }

    public SADevice getRemoteDevice() {
        return mRemoteDevice;
    }

    /**
     * Creates an RFCOMM socket to the given service UUID, connects it under the 45-second timer,
     * records the SAP version and opens streams. It returns false on every failure after posting
     * an error.
     */
    private boolean connectToDevice(final SADevice remoteDevice, final String uuid) {
        if (null == remoteDevice || null == uuid) {
            SALogger.print(TAG, 0, 0,
                    "Received an invalid device instance to connect! returning...");
            updateError(SADiscoveryConstants.ERROR_DISCOVERY_INVALID_INPUT_INVALID_DEVICE, null);
            return false;
        }
        final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (null == btAdapter) {
            SALogger.print(TAG, 0, 0, "Connect failed! BTAdapter instance is null, returning...");
            updateError(SADiscoveryConstants.ERROR_DISCOVERY_BT_ADAPTER_FAILED, null);
            return false;
        }
        // An ongoing discovery scan slows down a Bluetooth connection, so any scan is cancelled
        // before dialing.
        if (btAdapter.isDiscovering()) {
            btAdapter.cancelDiscovery();
        }

        try {
            mSocket = btAdapter.getRemoteDevice(remoteDevice.getAddress())
                    .createRfcommSocketToServiceRecord(UUID.fromString(uuid));
        } catch (IOException ioExp) {
            SALogger.print(TAG, 0, 0,
                    "Connect failed! Exception in RFCOMM socket creation, returning...");
            updateError(SADiscoveryConstants.ERROR_DISCOVERY_BT_SOCKET_CREATION_FAILED, remoteDevice);
            return false;
        }
        try {
            SALogger.print(TAG, 2, 4, "Attempting to connect to remote device as client ...");
            // Cleared before arming the timer so that a flag left by an earlier attempt cannot
            // suppress this attempt's error.
            mIsTimeoutExpired = false;
            // connect() blocks. If 45 seconds pass, the timeout runnable closes the socket,
            // connect() throws IOException, and control lands in the catch below.
            startPeerDescriptionTimer(CONNECT_TIME_OUT);
            mSocket.connect();
            stopPeerDescriptionTimer();
            // Must run before any listener calls getSapVersion. If the UUID matches neither known
            // string, mSapVersion keeps its old value.
            setSapVersion(uuid);
            // A stream failure here is reported through updateError, but connectToDevice still
            // returns true.
            createStreams();
        } catch (final IOException ex) {
            SALogger.print(TAG, 0, 0,
                    "Connect failed! Exception in RFCOMM socket connect, closing socket...");
            // The timer is also cancelled on failure so it cannot fire later and close a socket
            // made by a following attempt.
            stopPeerDescriptionTimer();
            if (mSocket != null) {
                try {
                    mSocket.close();
                    mSocket = null;
                } catch (IOException excp) {
                    SALogger.print(TAG, 0, 0,
                            "Socket closure failed! Exception occured, returning...");
                    updateError(SADiscoveryConstants.ERROR_DISCOVERY_BT_SOCKET_CLOSE_FAILED, remoteDevice);
                }
            } else {
                SALogger.print(TAG, 0, 1, "Socket invalid");
            }
            return false;
        }
        return true;
    }

    /**
     * Responder side of the handshake: it reads one frame, parses it for saVersion and replies. It
     * returns true only after reaching LEGACY_CONNECTED or CONNECTED. composeParams always
     * proposes version 518. A peer with 518 gets an accept of type 6. A peer with 516 lowers self
     * to 516 and is accepted. A peer with 500 gets a reject carrying 512 and the method returns
     * false. A peer with 520 gets a type 7 reply, and the exchange succeeds only if the following
     * frame reports 518.
     */
    private boolean processPeerDescription(String saVersion) {
        boolean status = false;
        boolean bIsPDExchanged = false;
        byte[] rxBuf = readDataFromAccessory();
        if (rxBuf == null) {
            // A read failure is reported only when the client is not connected on the new UUID;
            // either way the method returns false.
            if (mConnectedOnNewUUID == false) {
                SALogger.print(TAG, 0, 0, "processPD: rxFrame is null! returning...");
                mClientStatus = STATUS_UNKNOWN;
                updateError(SADiscoveryConstants.ERROR_DISCOVERY_BT_SOCKET_READ_FAILED, mRemoteDevice);
            } else {
                SALogger.print(TAG, 2, 4, "Ignore. Connected on new UUID...");
            }
            return status;
        }
        // The legacy reply is built entirely by LegacySAPeerDescription.composeProtocolFrame. The
        // message type, status and the empty params object passed here are not used on that path.
        if (saVersion.equals(OLD_SAP)) {
            SALogger.print(TAG, 2, 4, "Parsing old SAP version...");
            mLegacyPeerDescription = new LegacySAPeerDescription();
            if (mLegacyPeerDescription.parseProtoclFrame(rxBuf)) {
                SAPeerDescription.SAPeerDescriptionParams mParams1 = new SAPeerDescription.SAPeerDescriptionParams();
                bIsPDExchanged = sendDataToAccessory(6, PEER_REQUEST_ACCEPT,
                        saVersion, mParams1);
            }

            if (bIsPDExchanged) {
                /*
                 * Peer descriptions exchanged, mark the client as legacy connected
                 */
                mClientStatus = LEGACY_CONNECTED;
                SALogger.print(TAG, 1, 3, "processPeerDescription: ClientStatus : " + mClientStatus);
                // A legacy exchange negotiates nothing, so fixed self params are installed for
                // setParamsToDevice to copy.
                setLegacyParams();
                status = true;
            }
        } else if (saVersion.equals(NEW_SAP)) {
            SALogger.print(TAG, 2, 4, "Parsing new SAP version...");
            mRemotePeerDescription = new SAPeerDescription(2);
            mPeerParams = mRemotePeerDescription.parseProtocolFrame(rxBuf);
            if (mPeerParams == null) {
                SALogger.print(TAG, 0, 0, "processPeerDescription() : failed in the parasing ");
                return status;
            } else {
                /*
                 * Compose own params and check for compatibility with remote peer version
                 */
                composeParams();
                mPeerId = mRemotePeerDescription.getPeerId();
                bIsPDExchanged = checkPeerForCompatibility(mPeerParams);
                if (!bIsPDExchanged) {
                    SALogger.print(TAG, 0, 1, "Self Params is null");
                    updateError(SADiscoveryConstants.ERROR_DISCOVERY_SELF_PEER_DESCRIPTION_FAILED, mRemoteDevice);
                    return status;
                }
                // The SAP versions are compared as plain ints; the three branches cover equal,
                // self smaller and self larger.
                if (mSelfParams.getSAPVersion() == mPeerParams.getSAPVersion()) {
                    bIsPDExchanged = sendDataToAccessory(6, PEER_REQUEST_ACCEPT, saVersion, mSelfParams);
                    if (bIsPDExchanged) {
                        mClientStatus = CONNECTED;
                        SALogger.print(TAG, 1, 2,
                                "Self version and Peer versions are same. Parse & send PD succeeded : ClientStatus = "
                                        + mClientStatus);
                        status = true;
                    }
                } else if (mSelfParams.getSAPVersion() < mPeerParams.getSAPVersion()) {
                    // The Self version is smaller
                    SALogger.print(TAG, 1, 3, "self version is smaller");
                    // The self-smaller case replies with message type 7 instead of 6, then blocks
                    // for a second frame from the peer.
                    bIsPDExchanged = sendDataToAccessory(7, PEER_REQUEST_ACCEPT,
                            saVersion, mSelfParams);

                    if (bIsPDExchanged) {
                        mClientStatus = WAITING_FOR_PD_RSP_ACK;
                        SALogger.print(TAG, 2, 3, "ClientStatus = " + mClientStatus);
                        rxBuf = readDataFromAccessory();
                        if (rxBuf == null) {
                            SALogger.print(TAG, 0, 0, "remote peer description is null");
                            updateError(SADiscoveryConstants.ERROR_DISCOVERY_BT_SOCKET_READ_FAILED, mRemoteDevice);
                            return status;
                        } else {
                            mPeerParams = mRemotePeerDescription.parseProtocolFrame(rxBuf);
                            if (mPeerParams == null) {
                                /*
                                 * If we have reject then we can not proceed
                                 */
                                mClientStatus = STATUS_UNKNOWN;
                                SALogger.print(TAG, 0, 0,
                                        "recevied incompatible version response! closing the socket connection - ClientStatus : "
                                                + mClientStatus);
                                updateError(SADiscoveryConstants.ERROR_DISCOVERY_SELF_PEER_DESCRIPTION_FAILED, mRemoteDevice);
                                return status;
                            } else {
                                /* We get success response so mPeerParams will not be null and we can proceed */
                                if (mPeerParams.getSAPVersion() == 518) {
                                    mClientStatus = CONNECTED;
                                    SALogger.print(TAG, 1, 2,
                                            "Self version is smaller and got the peer version : ClientStatus = "
                                                    + mClientStatus);
                                } else {
                                    return status;
                                }
                                status = true;
                            }

                        }
                    }
                } else if (mSelfParams.getSAPVersion() > mPeerParams.getSAPVersion()) {
                    /*
                     * Self version is bigger let's compare
                     */
                    SALogger.print(TAG, 2, 3, "Self version is bigger");
                    /* find support for peer device */
                    if (512 > mPeerParams.getSAPVersion()) {
                        mSelfParams.setSAPVersion(512);
                        bIsPDExchanged = sendDataToAccessory(6,
                                PEER_REQUEST_REJECT, saVersion, mSelfParams);
                        if (bIsPDExchanged) {
                            mClientStatus = WAITING_FOR_REMOTE_DESTROY;
                            SALogger.print(TAG, 0, 1,
                                    "Selfversion is bigger and sent the Reject Response: ClientStatus : "
                                            + mClientStatus);
                            updateError(SADiscoveryConstants.ERROR_DISCOVERY_SELF_PEER_DESCRIPTION_FAILED, mRemoteDevice);
                            return status;
                        }
                    } else {
                        // Adopts the peer's lower version and accepts. For example, with peer 514
                        // and self 518, the accept frame carries 514.
                        mSelfParams.setSAPVersion(mPeerParams.getSAPVersion());
                        bIsPDExchanged = sendDataToAccessory(6,
                                PEER_REQUEST_ACCEPT, saVersion, mSelfParams);
                        if (bIsPDExchanged) {
                            mClientStatus = CONNECTED;
                            SALogger.print(TAG, 1, 3, "ClientStatus : " + mClientStatus);
                            status = true;
                        }

                    }
                }
            }
        } else {
            updateError(SADiscoveryConstants.ERROR_DISCOVERY_SELF_PEER_DESCRIPTION_FAILED, mRemoteDevice);
            return status;
        }

        return status;
    }

    /**
     * Compare the self params to peer params, and lower the self params to be compatible
     *
     * @param peerParams params received from the peer
     * @return false if the self params are not set
     */
    private boolean checkPeerForCompatibility(SAPeerDescription.SAPeerDescriptionParams peerParams) {
        boolean bIsCompatible = true;
        if (mSelfParams != null) {

            if (mSelfParams.getAPDUSize() > peerParams.getAPDUSize()) {
                mSelfParams.setAPDUSize(peerParams.getAPDUSize());
            }
            if (mSelfParams.getSSDUSize() > peerParams.getSSDUSize()) {
                mSelfParams.setSSDUSize(peerParams.getSSDUSize());
            }
            if (mSelfParams.getMaxSessions() > peerParams.getMaxSessions()) {
                mSelfParams.setMaxSessions(peerParams.getMaxSessions());
            }

            if (mSelfParams.getSLTimeout() > peerParams.getSLTimeout()) {
                mSelfParams.setSLTimeout(peerParams.getSLTimeout());
            }
            if (mSelfParams.getTLMode() > peerParams.getTLMode()) {
                mSelfParams.setTLMode(peerParams.getTLMode());
            }
            if (mSelfParams.getTLWindowSize() > peerParams.getTLWindowSize()) {
                mSelfParams.setTLWindowSize(peerParams.getTLWindowSize());
            }
            if (mSelfParams.getCLMode() > peerParams.getCLMode()) {
                mSelfParams.setCLMode(peerParams.getCLMode());
            }

            SALogger.print(TAG, 1, 4,
                    "checkParamsForCompatibility: APDU " + Integer.toHexString(mSelfParams.getAPDUSize()) + " SSDU "
                            + Integer.toHexString(mSelfParams.getSSDUSize()));
        } else {
            bIsCompatible = false;
        }
        return bIsCompatible;
    }


    /**
     * For legacy sap devices use hard coded params
     *
     */
    private void setLegacyParams() {
        if (mSelfParams == null) {
            mSelfParams = new SAPeerDescription.SAPeerDescriptionParams();
        }
        mSelfParams.setSAPVersion(512);
        mSelfParams.setAPDUSize(0xFFFFF);
        mSelfParams.setSSDUSize(0xFFF9);
    }

    //
    // Append new frame fragment to the previously received fragment. (if any)
    //
    private void appendToFragment(byte[] frameFragment, int readCount) {
        byte[] tempHolder = new byte[mFragment.length + readCount];
        System.arraycopy(mFragment, 0, tempHolder, 0, mFragment.length);
        System.arraycopy(frameFragment, 0, tempHolder, mFragment.length, readCount);
        mFragment = new byte[tempHolder.length];
        System.arraycopy(tempHolder, 0, mFragment, 0, tempHolder.length);
        tempHolder = null;
    }

    /**
     * Initiator side of the handshake: it sends its own description (type 5, INIT) and then parses
     * the reply. Legacy succeeds when the reply parses. For new SAP, equal versions succeed
     * without a further frame. A lower peer at or above 512 gets an accept carrying the peer's
     * version. A peer below 512 gets a reject. A peer above self matches no branch, so the method
     * returns false.
     */
    private boolean sendPeerDescription(String saVersion) {
        byte[] rxBuff = null;
        boolean bIsPDExchanged = false;
        // generate peer description
        composeParams();
        if (sendDataToAccessory(5, PEER_REQUEST_INIT, saVersion, mSelfParams)) {
            if (saVersion.equals(OLD_SAP)) {
                /*
                 * It is a legacy peer description so we are waiting for a simple Peer description from the peer
                 */
                mServerStatus = WAITING_FOR_LEGACY_PD_RSP;
            }else{
                mServerStatus = WAITING_FOR_PD_RSP;
            }
            SALogger.print(TAG, 1, 3, "sendPeerDescription- ServerStatus : " + mServerStatus);
            // Blocks until a whole frame or an error arrives; no timer covers this read.
            rxBuff = readDataFromAccessory();
            if (rxBuff == null) {
                SALogger.print(TAG, 0, 0, "Remote peer description is null");
                updateError(SADiscoveryConstants.ERROR_DISCOVERY_BT_SOCKET_READ_FAILED, mRemoteDevice);
                return false;
            }
            if (saVersion.equals(OLD_SAP)) {
                SALogger.print(TAG, 1, 4, "Old PD parsing");
                mLegacyPeerDescription = new LegacySAPeerDescription();
                bIsPDExchanged = mLegacyPeerDescription.parseProtoclFrame(rxBuff);
            } else if (saVersion.equals(NEW_SAP)) {
                SALogger.print(TAG, 1, 4, "New PD parsing");
                mRemotePeerDescription = new SAPeerDescription(2);
                mPeerParams = mRemotePeerDescription.parseProtocolFrame(rxBuff);
                // A null parse result is treated as a reject from the peer, and the handshake
                // stops with an error.
                if (mPeerParams == null) {
                    /* If we have reject then we can not proceed */
                    SALogger.print(TAG, 0, 0,
                            "Got Reject response. Closing the socket connection");
                    updateError(SADiscoveryConstants.ERROR_DISCOVERY_SELF_PEER_DESCRIPTION_FAILED, mRemoteDevice);
                    return false;
                }
                /*
                 * Compare the peer param and self param for the compatibility
                 */
                boolean bisCompatible = checkPeerForCompatibility(mPeerParams);

                if (bisCompatible) {
                    /* Both versions are same and we comparison of peer params is success */
                    if (mPeerParams.getSAPVersion() == mSelfParams.getSAPVersion()) {
                        SALogger.print(TAG, 1, 4, "Both versions are same");
                        // Exchange got success
                        mPeerId = mRemotePeerDescription.getPeerId();
                        bIsPDExchanged = true;
                    } else if (mSelfParams.getSAPVersion() > mPeerParams.getSAPVersion()) {

                        /*
                         * Both the version is not same. Peer version is lower and compatible with the self
                         * Fall back to lower version
                         */
                        if (512 > mPeerParams.getSAPVersion()) { /* if it is lower then sap2.0 */
                            // Self is set to 512 for the reject frame, and the method returns
                            // false, so the listener tears the socket down.
                            SALogger.print(TAG, 1, 4, "Sending the Reject reponse");
                            mSelfParams.setSAPVersion(512);
                            if (sendDataToAccessory(6, PEER_REQUEST_REJECT, saVersion, mSelfParams)) {
                                mServerStatus = WAITING_FOR_REMOTE_DESTROY;
                                SALogger.print(TAG, 1, 1,
                                        "Self version is bigger and sent the Reject Response ServerStatus:  "
                                                + mServerStatus);
                                updateError(SADiscoveryConstants.ERROR_DISCOVERY_SELF_PEER_DESCRIPTION_FAILED, mRemoteDevice);
                            }
                        } else { /* it is bigger then 2.0. Need to fall back to the lower version. */
                            mSelfParams.setSAPVersion(mPeerParams.getSAPVersion());
                            bIsPDExchanged = sendDataToAccessory(6,
                                    PEER_REQUEST_ACCEPT, saVersion, mSelfParams);
                            if (bIsPDExchanged) {
                                SALogger.print(TAG, 1, 4,
                                        "Self version is bigger and fall back to lower version and sent");
                                // Exchange got success
                                mPeerId = mRemotePeerDescription.getPeerId();
                            }
                        }
                    }
                } else {
                    updateError(SADiscoveryConstants.ERROR_DISCOVERY_SELF_PEER_DESCRIPTION_FAILED, mRemoteDevice);
                }
            } else {
                SALogger.print(TAG, 0, 0, "sendPeerDescription() : invalid SAP version! returning...");
            }
        } else {
            SALogger.print(TAG, 0, 0, "Peer description parse error for server");
        }
        return bIsPDExchanged;
    }

    /*
     * Compose own peer description parameters
     */
    private void composeParams() {
        mSelfParams = new SAPeerDescription.SAPeerDescriptionParams();
        mSelfParams.setAPDUSize(0x0FFFFF);
        mSelfParams.setSSDUSize(0x00FFFB);
        mSelfParams.setSAPVersion(518);
        mSelfParams.setCLMode((byte) 0x01);
        mSelfParams.setTLMode((byte) 0x02);
        mSelfParams.setTLWindowSize(10);
        mSelfParams.setSLTimeout(10000);
        mSelfParams.setMaxSessions(1022);
    }


    /* Update the remote device and notify the handler that the connection is accepted */
    private void updateDevice(String peerId) {
        // Stop the connect response timeout
        mHandler.removeMessages(112);
        int role = 1;
        /* if the mSABtServerDevice is not null then it is accepted by server. */
        if (mSABtServerDevice == null) {
            if (mSocket == null) {
                SALogger.print(TAG, 0, 0, "Invalid Socket");
                return;
            }
            /*
             * Remove self from the PD server's client list, if any.
             */
            if (mSAPDServer != null) {
                mSAPDServer.removeClient(this);
            }
            if (mRemoteDevice != null) {
                // The device name is taken from the connected socket's remote device, not from the
                // discovery data.
                mRemoteDevice.setName(mSocket.getRemoteDevice().getName());
                SALogger.print(TAG, 2, 4,
                        "Role is server and sap version " + Integer.toHexString(mSelfParams.getSAPVersion()));
                mRemoteDevice.setRole(role);
                setParamsToDevice();
            }
        } else {
            /*
             * This socket is created from incoming Accept request and we were already added to BtServer devices
             * Remove self from devices list
             */
            mSABtServerDevice.removeClient(this);
            role = 2;
            // The hex string built here is used only in the log line.
            String mSapVersion  = Integer.toHexString(mSelfParams.getSAPVersion());
            SALogger.print(TAG, 2, 4, "Role is client and sap version is 0x"+mSapVersion);
            mRemoteDevice.setRole(role);
            setParamsToDevice();
        }
        // isSame makes the new-style description take precedence, so legacy ids are used only when
        // no new description was parsed.
        boolean isSame = false;
        /* Update the remote deivce with the product ID. */
        if (mRemoteDevice != null) {
            if (mRemotePeerDescription != null) {
                mRemoteDevice.setProductId(mRemotePeerDescription.getProductId());
                mRemoteDevice.setVendorId(mRemotePeerDescription.getManufacturerId());
                isSame = true;
            } else {
                SALogger.print(TAG, 2, 4, "Remote Peer Description is null");
            }

            if (mLegacyPeerDescription != null && isSame == false) {
                mRemoteDevice.setProductId(mLegacyPeerDescription.getProductId());
                mRemoteDevice.setVendorId(mLegacyPeerDescription.getManufacturerId());
            } else {
                SALogger.print(TAG, 2, 4, "Either: Legacy Peer Description is null OR "
                        + " peer description is already updated ");
            }

        } else {
            SALogger.print(TAG, 2, 4, "Remote Device is null");
        }
        // The message carries the device and the peer id in its Bundle, and this client as obj, so
        // the receiver can take over the socket owner.
        final Message msg = mHandler.obtainMessage();
        msg.what = 103;
        Bundle data = new Bundle();
        data.putParcelable("android.accessory.device.extra.Accessory", mRemoteDevice);

        data.putString("android.accessory.device.extra.PeerId", peerId);
        msg.setData(data);
        msg.obj = this;

        mHandler.sendMessage(msg);
    }

    /**
     * Copies the socket and this side's negotiated mSelfParams, not the raw peer values, into the
     * device. mSelfParams must be non-null here.
     */
    private void setParamsToDevice() {
        if (mRemoteDevice != null) {
            mRemoteDevice.setSocket(mSocket);
            mRemoteDevice.setVersion(mSelfParams.getSAPVersion());
            mRemoteDevice.setAPDUSize(mSelfParams.getAPDUSize());
            mRemoteDevice.setSSDUSize(mSelfParams.getSSDUSize());
            mRemoteDevice.setSessions(mSelfParams.getMaxSessions());
            mRemoteDevice.setTimeout(mSelfParams.getSLTimeout());
            mRemoteDevice.setTlMode(mSelfParams.getTLMode());
            mRemoteDevice.setTlWindowSize(mSelfParams.getTLWindowSize());
            mRemoteDevice.setClMode(mSelfParams.getCLMode());
        }
    }

    /**
     * Single failure channel: message 111 with the code in arg1, this client as obj and the device
     * added only when it is non-null.
     */
    private void updateError(int errorCode, final SADevice device) {
        final Message msg = mHandler.obtainMessage();
        msg.what = 111;
        Bundle bundle = new Bundle();
        if (device != null) {
            bundle.putParcelable("android.accessory.device.extra.Accessory", device);
        }
        msg.setData(bundle);
        msg.arg1 = errorCode;
        msg.obj = this;

        mHandler.sendMessage(msg);
    }

    /**
     * Opens streams before starting a listener so the thread can read at once. It always returns
     * true. With neither server set, it only opens streams.
     */
    @Override
    public boolean start() {
        createStreams();

        /*
         * If accepted by the BT server, try to connect on the new SAP UUID and exchange the PD.
         * Otherwise, for a connection from the PD server, wait for the new PD.
         */
        boolean connectAttempted = false;
        if (null != mSABtServerDevice) { /* If server is (BtServerDevice) not null then connection is accepted */
            connectAttempted = true;
            (new BtServerPeerDescriptionListener(mSocket)).start();
        }

        if (connectAttempted == false && mSAPDServer != null) {
            /*
             * If the connection is established as a dummy client and need to do PD.
             */
            mClientStatus = WAITING_FOR_NEW_PD;
            SALogger.print(TAG, 1, 3, "ClientStatus : " + mClientStatus + " - WAITING_FOR_NEW_PD");
            (new BtClientPeerDescriptionListener()).start();
        }

        return true;
    }

    @Override
    public boolean stop() {
        destroyStreams();
        return true;
    }

    /**
     * Reassembles one length-prefixed frame, drawing on bytes left in mFragment before reading
     * more. If a whole frame is already buffered, no read happens. For example, with the header
     * 0x00 0x03 the payload sits at indices 2 to 4 and the loop breaks at index 4. The returned
     * buffer then has length 4 - 1 = 3, holding the payload without the header.
     */
    @Override
    public SABuffer read() {

        long expectedPayloadLength = 0;
        int bytesToExpect = SA_FRAME_HEADER_LENGTH;
        int readCount = 0;
        SABuffer buf = null;
        if (mInStream != null) {
            // The pooled 1026-byte buffer is scratch space for stream reads only; 1026 is the
            // 2-byte header plus the 1024-byte payload limit, and the loop uses the same bound.
            buf = SABufferPool.obtain(1026);
            byte[] msgBuffer = buf.getBuffer();
            /*
             * Read Message out of the data stream.
             */
            int moveThrough;
            for (moveThrough = 0; moveThrough < 1026; moveThrough++) {
                // A read happens only when every buffered byte has been consumed. bytesToExpect
                // caps it at the rest of the header or payload, so a short read is simply followed
                // by another read.
                if (moveThrough == mFragment.length) {
                    try {
                        readCount = mInStream.read(msgBuffer, 0, bytesToExpect);
                        SALogger.print(TAG, 2, 4, "ReadCount: " + readCount);
                    } catch (final IOException e) {
                        SALogger.print(TAG, 0, 0, "While Reading exception!");
                        buf.recycle();
                        updateError(SADiscoveryConstants.ERROR_DISCOVERY_BT_SOCKET_READ_FAILED, mRemoteDevice);
                        return null;
                    }
                    if (readCount == 0 || readCount == -1) {
                        SALogger.print(TAG, 0, 0, "Read Error");
                        buf.recycle();
                        updateError(SADiscoveryConstants.ERROR_DISCOVERY_BT_SOCKET_READ_FAILED, mRemoteDevice);
                        return null;
                    }
                    appendToFragment(msgBuffer, readCount);
                }

                /* Read the frame length header first */
                if (expectedPayloadLength == 0) {
                    // A one-byte header read leaves bytesToExpect at 1, so the next read fetches
                    // only the second length byte.
                    if (mFragment.length == 1) {
                        bytesToExpect--;
                        continue;
                    }
                    expectedPayloadLength = ((((long) mFragment[0] & SA_FRAME_LENGTH_MASK) << SA_FRAME_LENGTH_SHIFT) | (long) mFragment[1] & SA_FRAME_LENGTH_MASK);

                    // Payloads larger than mHolder are refused, and the buffered bytes are dropped
                    // so the next call starts at a fresh header.
                    if (expectedPayloadLength > mHolder.length) {
                        SALogger.print(TAG, 0, 0, "Invalid frame length: " + expectedPayloadLength);
                        mFragment = new byte[0x0];
                        buf.recycle();
                        updateError(SADiscoveryConstants.ERROR_DISCOVERY_BT_SOCKET_READ_FAILED, mRemoteDevice);
                        return null;
                    }

                    bytesToExpect = (int) expectedPayloadLength;
                    // After a two-byte header this skips index 1 so the next iteration lands on
                    // index 2, the first payload byte. After a split header, moveThrough is
                    // already 1.
                    if (moveThrough == 0) {
                        moveThrough++;
                    }
                    continue;
                }
                mHolder[moveThrough - SA_FRAME_HEADER_LENGTH] = mFragment[moveThrough];
                expectedPayloadLength--;
                bytesToExpect = (int) expectedPayloadLength;

                /*
                 * Check if we reached the end of the frame. If we did then skip from loop, as we have read the whole frame
                 * but first trim the partial frame from mFragment
                 */
                if (expectedPayloadLength == 0) {
                    // Keeps any bytes past this frame's last index for the next read() call.
                    trimPartialFrame(moveThrough);
                    break;
                }
            }
            buf.recycle();
            /* Trimmed the raw data and send to agent without BT header */
            int length = moveThrough - 1;
            SABuffer msg = SABufferPool.obtain(length);
            System.arraycopy(mHolder, 0, msg.getBuffer(), 0, msg.getLength());
            return msg;
        }
        // With no input stream, the error is posted without a device.
        updateError(-1610612727, null);
        SALogger.print(TAG, 0, 0, "read: Input Stream is null");

        return null;
    }

    /**
     * Sends one frame: the two-byte length goes into positions 0 and 1 of the wrapped pool buffer,
     * followed by the payload. The casts keep only the low 16 bits of the length; for example, 300
     * is sent as 0x01 0x2C. The buffer is recycled in finally on both outcomes.
     */
    @Override
    public boolean writes(byte[] dataBuffer) {
        if (mOutStream == null) {
            SALogger.print(TAG, 0, 0, "Write failed. Output Stream is null");
            updateError(-1610612727, null);

            return false;
        }

        SABuffer btFrame = SABufferPool.wrapPayload(dataBuffer, SA_FRAME_HEADER_LENGTH);
        byte[] btMsg = btFrame.getBuffer();
        btMsg[0] = (byte) (dataBuffer.length >> SA_FRAME_LENGTH_SHIFT);
        btMsg[1] = (byte) (dataBuffer.length);

        try {
            mOutStream.write(btMsg, 0, btFrame.getLength());
            return true;
        } catch (final IOException e) {
            SALogger.print(TAG, 0, 0, "writes: IOException: " + e.toString());
            updateError(SADiscoveryConstants.ERROR_DISCOVERY_BT_SOCKET_WRITE_FAILED, null);
        } finally {
            btFrame.recycle();
        }

        return false;
    }

    /**
     * Frames one handshake message with the same two-byte length header as writes. Only the
     * new-SAP path uses messageType, status and params; the legacy frame is fixed. It returns
     * false after posting an error when there is no stream, the version is unknown, composing
     * fails or the write throws.
     */
    private boolean sendDataToAccessory(int messageType, int status, String saVersion,
            SAPeerDescription.SAPeerDescriptionParams params) {
        byte[] protocolFrame = null;
        if (mOutStream == null) {
            SALogger.print(TAG, 0, 0, "Send failed. Output Stream is null");
            updateError(SADiscoveryConstants.ERROR_DISCOVERY_BT_CREATE_STREAM_FAILED, mRemoteDevice);
            return false;
        }
        if (saVersion.equals(OLD_SAP)) {
            LegacySAPeerDescription legacyPeerDescription = new LegacySAPeerDescription();
            protocolFrame = legacyPeerDescription.composeProtocolFrame();
        } else if (saVersion.equals(NEW_SAP)) {
            SAPeerDescription peerDescription = new SAPeerDescription(2);
            protocolFrame = peerDescription.composeProtocolFrame(messageType, status, params);
        } else {
            SALogger.print(TAG, 0, 0, "Invalid peer Version: " + saVersion);
            updateError(SADiscoveryConstants.ERROR_DISCOVERY_SELF_PEER_DESCRIPTION_FAILED, mRemoteDevice);
            return false;
        }
        if (protocolFrame == null) {
            SALogger.print(TAG, 0, 0, "Description is null!");
            updateError(SADiscoveryConstants.ERROR_DISCOVERY_SELF_PEER_DESCRIPTION_FAILED, mRemoteDevice);
            return false;
        }
        byte[] btFrame = new byte[SA_FRAME_HEADER_LENGTH + protocolFrame.length];

        btFrame[0] = (byte) (protocolFrame.length >> SA_FRAME_LENGTH_SHIFT);
        btFrame[1] = (byte) (protocolFrame.length);

        System.arraycopy(protocolFrame, 0, btFrame, SA_FRAME_HEADER_LENGTH, protocolFrame.length);
        try {
            mOutStream.write(btFrame);
            return true;
        } catch (final IOException e) {
            SALogger.print(TAG, 0, 0, "sendDataToAccessory: IOException: " + e.toString());
            updateError(SADiscoveryConstants.ERROR_DISCOVERY_BT_SOCKET_WRITE_FAILED, mRemoteDevice);
        }
        return false;
    }

    /**
     * Blocking read of one whole frame, used only by the handshake. It does not consult mFragment.
     * A header split across two reads is completed with a second one-byte read. It returns null on
     * end of stream, IOException or a zero length, and leaves error reporting to the callers.
     */
    private byte[] readDataFromAccessory() {
        byte[] szDataLenBuf = new byte[SA_FRAME_LENGTH_BYTES];
        if (mInStream == null) {
            SALogger.print(TAG, 0, 0, "readDataFromAccessory: Input Stream is null");
            return null;
        }
        int bytesRead = 0;
        try {
            bytesRead = mInStream.read(szDataLenBuf, 0x0, SA_FRAME_LENGTH_BYTES);
            if (bytesRead <= 0) {
                SALogger.print(TAG, 0, 0, "Error reading in packet length");
                return null;
            } else if (bytesRead == 1) {
                bytesRead = mInStream.read(szDataLenBuf, 0x1, 0x1);
                if (bytesRead <= 0) {
                    SALogger.print(TAG, 0, 0, "Error reading in packet length");
                    return null;
                }
            }
            int frameLength = (((int) szDataLenBuf[0] & SA_FRAME_LENGTH_MASK) << SA_FRAME_LENGTH_SHIFT)
                    | ((int) szDataLenBuf[1] & SA_FRAME_LENGTH_MASK);
            if (frameLength <= 0) {
                return null;
            }
            int remainingBytes = frameLength;
            int dataOffset = 0x0;
            byte[] rxFrame = new byte[frameLength];
            // Loops until the payload is complete, because a single read may return fewer bytes
            // than requested.
            while (remainingBytes > 0x0) {
                bytesRead = mInStream.read(rxFrame, dataOffset, remainingBytes);
                SALogger.print(TAG, 2, 4, "bytesRead " + bytesRead);
                if (bytesRead == -1) {
                    SALogger.print(TAG, 0, 0, "Error reading in Bluetooth socket");
                    break;
                }
                remainingBytes = remainingBytes - bytesRead;
                dataOffset += bytesRead;
            }
            if (bytesRead == -1) {
                SALogger.print(TAG, 0, 0, "Error reading in Bluetooth socket bytesRead is -1");
                return null;
            }
            return rxFrame;
        } catch (final IOException e) {
            SALogger.print(TAG, 0, 1, "readResponseFromAccessory Exception");
            return null;
        }
    }

    //
    // Remove this "received" frame from the input array
    // The return frame ends at index for the frame/fragment in the input
    // array.
    //
    private void trimPartialFrame(int index) {
        if (index + 1 < mFragment.length) {
            // trim the frame...
            byte[] tempHolder = new byte[mFragment.length - index - 1];
            System.arraycopy(mFragment, index + 1, tempHolder, 0, tempHolder.length);
            mFragment = new byte[tempHolder.length];
            System.arraycopy(tempHolder, 0, mFragment, 0, tempHolder.length);
            tempHolder = null;
        } else {
            mFragment = new byte[0x0];
        }
    }

    /**
     * Synchronized with tearDownSocket. With a null socket, the existing stream fields are left
     * unchanged.
     */
    private synchronized void createStreams() {
        if (null == mSocket) {
            /* Should avoid null socket. */
            SALogger.print(TAG, 0, 0, "Socket not initialized");
            return;
        }
        try {
            SALogger.print(TAG, 2, 4, "Creating streams");
            mInStream = mSocket.getInputStream();
            mOutStream = mSocket.getOutputStream();
        } catch (final IOException e) {
            SALogger.print(TAG, 0, 0, "createStream Exception");
            updateError(SADiscoveryConstants.ERROR_DISCOVERY_BT_CREATE_STREAM_FAILED, mRemoteDevice);
        }
    }

    /**
     * Closes the input stream, then the output stream, inside one try block, so an exception from
     * the input close leaves the output close unattempted.
     */
    private void destroyStreams() {
        try {
            if (null != mInStream) {
                mInStream.close();
            }
            if (null != mOutStream) {
                mOutStream.close();
            }
        } catch (final IOException e) {
            SALogger.print(TAG, 0, 0, "Exception in destroyStreams: " + e.toString());
            updateError(SADiscoveryConstants.ERROR_DISCOVERY_BT_CLOSE_STREAM_FAILED, mRemoteDevice);
        }
    }

    /**
     * Runs on the shared timeout thread. Closing the socket makes the blocked connect() in
     * connectToDevice throw, and the flag tells the legacy listener that the timeout error has
     * already been posted.
     */
    private final class PeerDescriptionTimeoutEventHandler implements Runnable {
        @Override
        public void run() {
            SALogger.print(TAG, 2, 4, "Timer expired - PeerDescriptionTimeoutEventHandler");

            mIsTimeoutExpired = true;
            if (null == mSocket) {
                /*
                 * Should avoid invalid BluetoothSocket. Just in case.
                 */
                SALogger.print(TAG, 0, 0,
                        "Received null socket!");
            } else {
                try {
                    mSocket.close();
                } catch (final IOException e) {
                   SALogger.print(TAG, 0, 0,
                            "Exception when closing stream: " + e.toString());
                    // If the close fails, the close error replaces the timeout error, and the
                    // return stops a second message.
                    updateError(SADiscoveryConstants.ERROR_DISCOVERY_BT_CLOSE_STREAM_FAILED, mRemoteDevice);
                    return;
                }
            }
            updateError(SADiscoveryConstants.ERROR_DISCOVERY_BT_SOCKET_CONNECT_TIMEOUT, mRemoteDevice);
        }
    }

    private void startPeerDescriptionTimer(long time) {
        SALogger.print(TAG, 2, 4, "startPeerDescriptionTimer");
        if (sPeerDescriptionTimeoutHandler != null) {
            // A new runnable is posted each time and kept in the field so the matching stop call
            // removes that exact instance.
            mPeerDescriptionEventHandler = new PeerDescriptionTimeoutEventHandler();
            sPeerDescriptionTimeoutHandler.postDelayed(mPeerDescriptionEventHandler, time);
        }
    }

    private void stopPeerDescriptionTimer() {
        SALogger.print(TAG, 2, 4, "stopPeerDescriptionTimer");
        if (sPeerDescriptionTimeoutHandler != null) {
            sPeerDescriptionTimeoutHandler.removeCallbacks(mPeerDescriptionEventHandler);
        }
    }


    /**
     * Public, and the only way mSapVersion gets set for a socket that connectToDevice did not
     * open. Any other UUID is logged and leaves the previous value.
     */
    public void setSapVersion(String mUUID) {
        if (mUUID.equals("a49eb41e-cb06-495c-9f4f-bb80a90cdf00")) {
            mSapVersion = OLD_SAP;
        } else if (mUUID.equals("a49eb41e-cb06-495c-9f4f-aa80a90cdf4a")) {
            mSapVersion = NEW_SAP;
        } else {
            SALogger.print(TAG, 0, 1, "Cannot update version! Invalid UUID received.");
        }
    }

    private String getSapVersion() {
        return mSapVersion;
    }


    /**
     * Handles sockets accepted by the BT server. It first redials the same device on the new-SAP
     * UUID and, on success, closes the accepted socket. It then runs the initiating handshake and
     * either posts the device or tears the socket down.
     */
    private class BtServerPeerDescriptionListener extends Thread {
        private BluetoothSocket mLegacySocket = null;

        private BtServerPeerDescriptionListener(final BluetoothSocket btServerSocket) {
            mLegacySocket = btServerSocket;
        }

        @Override
        public void run() {
            mServerStatus = CONNECTING_ON_NEW_SAP_UUID;
            SALogger.print(TAG, 2, 4,
                    "BtServerPeerDescriptionListener: attempt connect on UUID2 - ServerStatus : " + mServerStatus);
            // If the redial fails, the accepted socket and the streams start() opened on it stay
            // in use. The SAP version then has to have been set through setSapVersion, or the
            // check below reports an error.
            if (connectToDevice(mRemoteDevice, "a49eb41e-cb06-495c-9f4f-aa80a90cdf4a") == false) {
                // use legacy connected socket
                mSocket = mLegacySocket;
            } else if (mLegacySocket != null) {
                try {
                    mLegacySocket.close();
                } catch (final IOException e) {
                    SALogger.print(TAG, 0, 0, "Socket close exception");
                }
            }

            String saVersion = getSapVersion();
            if (saVersion == null || saVersion.isEmpty() == true) {
                SALogger.print(TAG, 0, 0, "BtServerPeerDescriptionListener: sapVersion is null or empty string");
                updateError(SADiscoveryConstants.ERROR_DISCOVERY_SELF_PEER_DESCRIPTION_FAILED, mRemoteDevice);
                tearDownSocket();
                return;
            }

            if (saVersion.equals(OLD_SAP)) {
                SALogger.print(TAG, 1, 3, "Old PD need to exchange");
                // Legacy client for hub connect
                if (sendPeerDescription(saVersion)) {
                    mServerStatus = LEGACY_CONNECTED;
                    SALogger.print(TAG, 2, 3, "ServerStatus :" + mServerStatus);
                    setLegacyParams();
                    // Legacy exchanges yield no peer id, so the device is posted with an empty
                    // one.
                    updateDevice("");
                } else {
                    mServerStatus = STATUS_UNKNOWN;
                    SALogger.print(TAG, 0, 0, "ServerStatus :" + mServerStatus);
                    tearDownSocket();
                }
            } else if (saVersion.equals(NEW_SAP)) {
                SALogger.print(TAG, 1, 3, "New PD need to exchange");
                // New client for hub connect
                if (sendPeerDescription(saVersion)) {
                    mServerStatus = CONNECTED;
                    SALogger.print(TAG, 2, 3, "ServerStatus :" + mServerStatus);
                    updateDevice(mPeerId);
                } else {
                    mServerStatus = STATUS_UNKNOWN;
                    SALogger.print(TAG, 0, 0, "Peer Descrioption failed, ServerStatus :" + mServerStatus);
                    tearDownSocket();
                }
            }
        }
    }

    /**
     * Handles sockets from the PD server by running the responding handshake on them. mSocket must
     * be non-null, and mSapVersion must have been set through setSapVersion beforehand, or the
     * thread ends with an error.
     */
    private class BtClientPeerDescriptionListener extends Thread {
        @Override
        public void run() {
            /*
             * Remove the client entry for the remote address, then run the PD exchange
             * over the accepted socket.
             */
            SALogger.print(TAG, 2, 4, "BtClientPeerDescriptionListener:");
            String remoteAdd = mSocket.getRemoteDevice().getAddress();
            // Drops whatever outgoing client is registered for this address, so getClient no
            // longer returns it.
            removeClient(remoteAdd);

            String saVersion = getSapVersion();
            if (saVersion == null || saVersion.isEmpty() == true) {
                SALogger.print(TAG, 0, 0, "BtClientPeerDescriptionListener: sapVersion is null or empty string");
                updateError(SADiscoveryConstants.ERROR_DISCOVERY_SELF_PEER_DESCRIPTION_FAILED, mRemoteDevice);
                tearDownSocket();
                return;
            }
            boolean status = processPeerDescription(saVersion);
            if (status == true) {
                SALogger.print(TAG, 1, 2, "PD exchange is success");
                updateDevice(mPeerId);
            } else {
                SALogger.print(TAG, 0, 0, "PD exchange is failed");
                mClientStatus = STATUS_UNKNOWN;
                tearDownSocket();
            }
        }
    }

    /**
     * Started by connectDevice: it dials the legacy UUID and then answers the peer's description.
     */
    private class BtLegacyPeerDescriptionListener extends Thread {
        private SADevice mDevice = null;

        private BtLegacyPeerDescriptionListener(final SADevice device) {
            mDevice = device;
        }

        @Override
        public void run() {
            SALogger.print(TAG, 2, 4, "Connect Request : xx00");
            if (mDevice == null || mDevice.getAddress() == null) {
                SALogger.print(TAG, 0, 1, "Connect Request : device is null ");
                return;
            }
            // A successful connect on this UUID makes setSapVersion store OLD_SAP, so
            // processPeerDescription takes its legacy branch.
            if (connectToDevice(mDevice, "a49eb41e-cb06-495c-9f4f-bb80a90cdf00") == true) {
                /*
                 * Update status that client side initiated connection for SAP2.0
                 */
                mClientStatus = WAITING_FOR_LEGACY_PD;
                SALogger.print(TAG, 1, 2,
                        "Connect SUCCESS : ClientStatus : " + mClientStatus);
                String sapVersion = getSapVersion();
                if (sapVersion == null || sapVersion.isEmpty() == true) {
                    SALogger.print(TAG, 0, 0, "sapVersion is null or empty string");
                    tearDownSocket();
                    return;
                }
                boolean bPDExchange = processPeerDescription(sapVersion);
                if (bPDExchange == true) {
                    SALogger.print(TAG, 1, 2, "Peer description exchanged successfully");
                    updateDevice(mPeerId);
                } else {
                    SALogger.print(TAG, 0, 1, "Legacy Peer description is failed! closing socket...");
                    tearDownSocket();
                }
            } else {
                mClientStatus = STATUS_UNKNOWN;
                // After a timeout, the timeout runnable has already posted
                // ERROR_DISCOVERY_BT_SOCKET_CONNECT_TIMEOUT, so no second error is sent.
                if (mIsTimeoutExpired == true) {
                    SALogger.print(TAG, 0, 1, "Already sent error in PeerDescriptionTimeoutEventHandler..");
                } else {
                    SALogger.print(TAG, 0, 1,
                            ("Connection establishment with device: " +
                                    mDevice.getAddress() + " failed! Clients should attempt to re-connect."));
                    updateError(113, mDevice);
                }
            }
        }
    }

    // PD state machine check: returns true only while waiting for the legacy PD
    public boolean isStateValidForPeerDescription() {
        boolean status = true;
        if (mClientStatus != WAITING_FOR_LEGACY_PD) {
            SALogger.print(TAG, 1, 1, "isStateValidForPeerDescription , mClientStatus : " + mClientStatus);
            updateError(113, mRemoteDevice);
            status = false;
        }
        return status;
    }

    /**
     * Resets only the two status codes; socket, streams and negotiated params stay as they are.
     */
    public void resetState() {
        SALogger.print(TAG, 1, 4, "Setting state to STATUS_UNKNOWN ");
        mClientStatus = STATUS_UNKNOWN;
        mServerStatus = STATUS_UNKNOWN;
    }

    /**
     * Only changes how processPeerDescription reports a null first read; nothing else reads this
     * flag.
     */
    public void setConnectionStatus(boolean status) {
        // when connected on the new UUID, a failed legacy PD read is not reported as an error
        this.mConnectedOnNewUUID = status;
    }

}
