/*
 * Carries framed messages over a Bluetooth RFCOMM socket, either one it connects itself or one an
 * accessory already holds. connect or openConnection sets up the socket and streams.
 * initializeWriter and initializeReader then start I/O: writes are posted as tasks to a shared
 * writer looper, and ReaderThread runs on an executor. ReaderThread parses a two-byte length, an
 * optional length CRC, the payload and an optional payload CRC, then hands each packet to the
 * IConnectionEventListener. A shared timeout handler can tear down the socket or streams, and
 * closed instances return to a small static free list for reuse by obtain.
 */
package com.samsung.accessory.connectivity.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.samsung.accessory.api.SAFrameworkAccessory;
import com.samsung.accessory.connectivity.IConnectionEventListener;
import com.samsung.accessory.connectivity.SAConnection;
import com.samsung.accessory.connectivity.SAConnectivityManager;
import com.samsung.accessory.platform.SAPlatformUtils;
import com.samsung.accessory.session.SAMessage;
import com.samsung.accessory.session.SAMessageItem;
import com.samsung.accessory.utils.SAFrameworkUtils;
import com.samsung.accessory.utils.buffer.SABuffer;
import com.samsung.accessory.utils.buffer.SABufferPool;
import com.samsung.accessory.utils.logging.SALog;
import com.samsung.accessory.utils.thread.SAThreadUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.UUID;

public class SABtRfConnection extends SAConnection {

	/**
	 * Set by connect, openConnection or obtain(accessory); the protected hooks at the end of the
	 * class dereference it directly, so it must be set before any of them run.
	 */
	private BluetoothSocket mBtSocket;
	private Handler mWriteHandler;
	private InputStream mInputStream;
	private OutputStream mOutputStream;
	private final SocketTimeoutEventHandler mSocketTimeoutEventHandler = new SocketTimeoutEventHandler();
	private IConnectionEventListener mConnectionEventListener;
	/**
	 * Set when the listener asks the reader to pause; resumeReader only starts a new ReaderThread
	 * while this is true, so a second resume does nothing.
	 */
	private boolean mIsReaderPaused;
	/**
	 * Links pooled instances into a singly linked free list headed by sConnectionPool; null while
	 * an instance is in use.
	 */
	private SABtRfConnection mNext;

	private static final String TAG = SABtRfConnection.class.getSimpleName();
	private static final int MAX_CONNECTION_POOL_SIZE = 4;
	/**
	 * Head of the free list, guarded by OBTAIN_LOCK together with sConnectionPoolSize.
	 */
	private static SABtRfConnection sConnectionPool;
	private static final long BLUETOOTH_SOCKET_READ_WAIT = 5000;
	public static final int MAXIMUM_PAYLOAD_SIZE_IN_BYTES = 65535;

	/**
	 * The reader loop runs while this is true; close clears it before tearing down, so the closure
	 * that follows reports no state change unless _error is 2.
	 */
	private boolean mIsReaderActive;
	private long mAccessoryId;
	/**
	 * Shared by all instances; stays null if looper 1 is unavailable, and the socket timers then
	 * do nothing.
	 */
	private static Handler mSocketTimeoutHandler;

	/**
	 * Return codes of the read helpers: BREAK ends the reader loop, CONTINUE drops the current
	 * packet and reads the next one.
	 */
	private static final int BT_READER_BREAK = -1;
	private static final int BT_READER_CONTINUE = -2;
	private static final int BT_READER_SUCCESS = 0;

	private static final long CONNECT_TIME_OUT_SAMSUNG_DEVICE = 10000;
	private static final long CONNECT_TIME_OUT_NON_SAMSUNG_DEVICE = 20000;

	private static int sConnectionPoolSize = 0;
	private static final Object OBTAIN_LOCK = new Object();

	static {
		Looper looper = SAThreadUtil.getInstance().getLooper(1);
		if (looper != null) {
			mSocketTimeoutHandler = new Handler(looper);
		}
	}

	protected SABtRfConnection() {
		super();
		_status = 0;
		_error = 0;
		mAccessoryId = -1L;
	}

	/**
	 * Pops the head of the free list under OBTAIN_LOCK, or builds a new instance when the list is
	 * empty; a reused instance keeps its fields from the last use until open or connect resets
	 * them.
	 */
	public static SABtRfConnection obtain() {
		synchronized (OBTAIN_LOCK) {
			if (sConnectionPool != null) {
				SABtRfConnection connection = sConnectionPool;
				sConnectionPool = sConnectionPool.mNext;
				connection.mNext = null;
				sConnectionPoolSize--;
				return connection;
			} else {
				return new SABtRfConnection();
			}
		}
	}

	/**
	 * Also opens the accessory's socket streams; if that throws, the streams stay as they were and
	 * the connection is still returned.
	 */
	public static SABtRfConnection obtain(SAFrameworkAccessory accessory) {
		SABtRfConnection connection = obtain();
		connection.mBtSocket = (BluetoothSocket) accessory.getSocket();
		if (connection.mBtSocket != null) {
			try {
				connection.mInputStream = connection.mBtSocket.getInputStream();
				connection.mOutputStream = connection.mBtSocket.getOutputStream();
			} catch (IOException e) {
				e.printStackTrace();
				SALog.e(TAG, "Catching IOException while opening bt socket");
			}
		}

		return connection;
	}

	@Override
	public int openConnection(SAFrameworkAccessory accessory, IConnectionEventListener connectionEventListener) {
		// Status and error are reset first, so a non-Bluetooth accessory returns 0 without any
		// socket work.
		_status = 0;
		_error = 0;
		mIsReaderActive = false;
		mConnectionEventListener = connectionEventListener;
		if (!(accessory instanceof SABtRfAccessory)) {
			return _status;
		}
		SALog.i(TAG, "Setting BT Socket for Accessory Id : " + accessory.getId() + " socket is : " + accessory.getSocket());
		// CRC mode and header size are fixed before any stream is read, because the reader decides
		// from isCrcEnabled whether CRC bytes follow.
		setCrcEnabled(accessory.getVersion(), accessory.getClMode());
		setHeaderSize(2, 2);
		mAccessoryId = accessory.getId();
		mBtSocket = (BluetoothSocket) accessory.getSocket();
		accessory.setFriendlyName(getRemoteDeviceName());
		accessory.setLocalAddress(getAddress());
		try {
			// Only an already connected socket is adopted; a socket that is not connected gives
			// status 3 with no attempt to connect.
			if (isConnected()) {
				mInputStream = getInputStream();
				mOutputStream = getOutputStream();
				_status = 1;
			} else {
				SALog.e(TAG, "Not Connected to BT Socket with  (status: " + _status + ")");
				_status = 3;
				return _status;
			}
		} catch (IOException e) {
			SALog.e(TAG, "IOException when getting BT IO Stream");
			_status = 3;
			_error = 1;
			try {
				closeSocket();
				closeFileDescriptorBluetoothSocket(mBtSocket);
			} catch (IOException ex) {
				_status = 3;
				_error = 1;
				SALog.e(TAG, "IOException when closing BT Socket (status: " + _status + ")");
			}
			return _status;
		}
		SALog.v(TAG, "openConnection(): status = " + _status);
		// Set only on success, so a ReaderThread started after a failed open exits at once.
		mIsReaderActive = true;
		return _status;
	}

	@Override
	public int activateConnection() {
		return 0;
	}

	/**
	 * Returns an empty string when the device has no Bluetooth adapter.
	 */
	private static String getAddress() {
		BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		return (mBtAdapter != null) ? mBtAdapter.getAddress() : "";
	}

	@Override
	public void connect(SAFrameworkAccessory accessory, IConnectionEventListener connectionEventListener) {
		_status = 0;
		_error = 0;
		// The listener is called in the finally block on every path, including the early returns;
		// an accessory of another type is reported with status 0 and error 0.
		mConnectionEventListener = connectionEventListener;

		try {
			if (accessory instanceof SABtRfAccessory) {
				mIsReaderActive = false;
				mAccessoryId = accessory.getId();
				BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
				if(mBtAdapter == null){
					SALog.e(TAG, "Connect failed! BTAdapter instance is null, returning...");
					_error = -1610612732;
					return;
				}

				setCrcEnabled(accessory.getVersion(), accessory.getClMode());
				setHeaderSize(2, 2);
				BluetoothDevice mBtDevice = mBtAdapter.getRemoteDevice(accessory.getAddress());
				mBtSocket = mBtDevice.createRfcommSocketToServiceRecord(UUID.fromString("a49eb41e-cb06-495c-9f4f-bb80a90cdf00"));

				long connectTimeout;
				// The platform check picks the connect timeout: 10000 ms or 20000 ms.
				if (SAPlatformUtils.isSamsungDevice()) {
					connectTimeout = CONNECT_TIME_OUT_SAMSUNG_DEVICE;
				} else {
					connectTimeout = CONNECT_TIME_OUT_NON_SAMSUNG_DEVICE;
				}
				SALog.d(TAG, "Timeout set for: " + connectTimeout + " ms");
				// The timer must be armed before the blocking connectSocket; if it fires first,
				// SocketTimeoutEventHandler closes the socket while the reader is inactive,
				// connect throws IOException, and the catch reports status 3.
				startSocketTimer(connectTimeout);
				SALog.i(TAG, "Connect to " + SAPlatformUtils.getAddrforLog(accessory.getAddress()));
				connectSocket();

				accessory.setFriendlyName(getRemoteDeviceName());
				accessory.setLocalAddress(getAddress());
				mInputStream = getInputStream();
				mOutputStream = getOutputStream();
				_status = 1;
				SALog.v(TAG, "BT ReaderThread ready");
				mIsReaderActive = true;
			}
		} catch (IOException | SecurityException e) {
			SALog.w(TAG, "Connect failed!" + e.getMessage());
			_status = 3;
			_error = -1610612729;

			/* Close the Socket Connection */
			if (mBtSocket != null) {
				try {
					closeSocket();
					closeFileDescriptorBluetoothSocket(mBtSocket);
				} catch (IOException | SecurityException e1) {
					SALog.e(TAG, "BT Socket closure failed! Exception occurred, returning...");
					_error = -1610612728;
				}
			}
		} finally {
			// Stopping the timer here covers both outcomes, so a late timeout can never close a
			// socket that connected.
			stopSocketTimer();
			mConnectionEventListener.onConnectionStateChanged(accessory.getId(), _status, _error);
			SALog.i(TAG, "BT Connection result - status:" + _status + " _error:" + _error);
		}
	}

	@Override
	public void setChecksum(boolean flag) {
		isCrcEnabled = flag;
	}

	@Override
	public void clearConnection() {
		// Each resource closes in its own try, so a failure on one stream still lets the others
		// and the socket close; any failure only sets _status to 3.
		try {
			if (mOutputStream != null) {
				mOutputStream.close();
			}
		} catch (IOException e) {
			_status = 3;
		}
		try {
			if (mInputStream != null) {
				mInputStream.close();
			}
		} catch (IOException e) {
			_status = 3;
		}
		try {
			if (mBtSocket != null) {
				closeSocket();
				closeFileDescriptorBluetoothSocket(mBtSocket);
			}
		} catch (IOException e) {
			_status = 3;
		}
		// The instance is pooled only while the list holds fewer than MAX_CONNECTION_POOL_SIZE
		// entries; with four already pooled, this one is dropped and left to the garbage
		// collector.
		synchronized (OBTAIN_LOCK) {
			if (sConnectionPoolSize < MAX_CONNECTION_POOL_SIZE) {
				this.mNext = sConnectionPool;
				sConnectionPool = this;
				sConnectionPoolSize++;
			}
		}
	}

	/**
	 * Dropping the list head releases every pooled instance at once.
	 */
	public static void clearCache() {
		synchronized (OBTAIN_LOCK) {
			sConnectionPool = null;
			sConnectionPoolSize = 0;
		}
	}

	@Override
	public void initializeWriter() {
		this.startDispatchHandlerThread();
	}

	@Override
	public void initializeReader() {
		// Each call starts a fresh ReaderThread, which is also how resumeReader restarts reading
		// after a pause.
		SAThreadUtil.getInstance().getExecutor().execute(new ReaderThread());
	}

	private class ReaderThread implements Runnable {
		/**
		 * Per-packet buffer taken from SABufferPool; every exit path inside the loop either
		 * recycles it or passes it to the listener.
		 */
		private byte[] holder;
		private SABuffer saBuffer;
		private byte[] payloadLength = new byte[2];
		private byte[] payloadLenCrc = new byte[2];
		private byte[] crc = new byte[2];

		@Override
		public void run() {
			SALog.d(TAG, "initialized BT Reader acc:" + mAccessoryId);
			Thread.currentThread().setName("SAP_BT_READER_THREAD_" + mAccessoryId);
			while (mIsReaderActive) {
				try {
					/* Check for Socket Connectivity */
					if (!isConnectionActive()) {
						break;
					}
					/* Read the payload length */
					if (readHeader(payloadLength, "payload length (BT)") != BT_READER_SUCCESS) {
						break;
					}
					/* Evaluate payload length CRC */
					if (readPayloadLenCrc(payloadLength, payloadLenCrc) != BT_READER_SUCCESS) {
						break;
					}
					/* Parse the payload length */
					int payloadLen = (payloadLength[0] & 0xFF) << 8 | (payloadLength[1] & 0xFF);
					// A zero length ends the reader, which then reports the connection as closed.
					if (payloadLen <= 0) {
						SALog.e(TAG, "Invalid payload length " + payloadLen);
						break;
					}
					/* Read the payload */
					saBuffer = SABufferPool.obtain(payloadLen);
					holder = saBuffer.getBuffer();
					if (readPayload(payloadLen, holder) != BT_READER_SUCCESS) {
						saBuffer.recycle();
						break;
					}
					// A payload CRC mismatch drops only that packet, while a bad length CRC ends
					// the reader, because a wrong length leaves no known packet boundary.
					int rv = readPayloadCrc(saBuffer, crc);
					if (BT_READER_BREAK == rv) {
						saBuffer.recycle();
						break;
					} else if (BT_READER_CONTINUE == rv) {
						saBuffer.recycle();
						continue;
					} else if (!mIsReaderActive) {
						saBuffer.recycle();
						break;
					} else if (2 == _error) {
						saBuffer.recycle();
						continue;
					}
					SALog.i(TAG, "BT RX len:" + Integer.toString(payloadLen));
					if (mConnectionEventListener != null) {
						// 1 asks the reader to pause until resumeReader() is called
						if (mConnectionEventListener.onMessageReceived(mAccessoryId, saBuffer) == 1) {
							mIsReaderPaused = true;
							SALog.v(TAG, "BTReaderThread: Read Paused !");
							// Returning skips handleReaderThreadClosure, so a paused reader keeps
							// the connection open and reports nothing.
							return;
						}
					} else {
						SALog.e(TAG, "mConnectionEventListener is null");
					}
				} catch (IOException e) {
					_status = 3;
					SALog.i(TAG, "BTReaderThread: IOException:" + e.getMessage());
					break;
				}
			}
			// Runs after every loop exit except a pause, including exits caused by close().
			handleReaderThreadClosure();
		}
	}

	/**
	 * Reads exactly two bytes into holder; a short first read of one byte is completed by a single
	 * one-byte read at offset 1.
	 */
	private int readHeader(byte[] holder, String headerType) throws IOException {
		int received = mInputStream.read(holder, 0, 2);
		if (received <= 0) {
			SALog.e(TAG, "Error reading " + headerType);
			return BT_READER_BREAK;
		}
		if (received == 1) {
			// 2nd byte should follow immediately after 1st byte. If for some
			// reason it doesn't we can't recover.
			if (mInputStream.read(holder, 1, 1) <= 0) {
				SALog.e(TAG, "Error reading 2nd byte of " + headerType);
				return BT_READER_BREAK;
			}
		}
		return BT_READER_SUCCESS;
	}

	private int readPayload(int payloadLen, byte[] holder) throws IOException {
		/*
		 * Payload, read the specified length of bytes from input stream to the
		 * holder.
		 */
		int offset = 0;
		int len = payloadLen;
		// Loops until payloadLen bytes have arrived, for example a 300-byte payload read as 200
		// then 100 bytes, advancing offset each time.
		while (len > 0) {
			int length = mInputStream.read(holder, offset, len);
			if (length == -1) {
				SALog.e(TAG, "Error reading in Bluetooth socket");
				return BT_READER_BREAK;
			} else {
				offset += length;
				len -= length;
			}
		}
		return BT_READER_SUCCESS;
	}

	private int readPayloadLenCrc(byte[] payloadLength, byte[] payloadLenCrc) throws IOException {
		if (isCrcEnabled) {
			// Now read the 2 bytes CRC of the payload length.
			if (readHeader(payloadLenCrc, "payload length crc (BT)") != BT_READER_SUCCESS) {
				return BT_READER_BREAK;
			}
			// The length CRC covers the two length bytes only.
			if (!(evaluateCrc(payloadLength, payloadLenCrc, 2, "payload length"))) {
				// Session of the packet is not known here, so no session
				// error can be reported.
				_error = 2;
				return BT_READER_BREAK;
			}
		}
		return BT_READER_SUCCESS;
	}

	private int readPayloadCrc(SABuffer saBuffer, byte[] crc) throws IOException {
		// If the checksum byte flag is enabled in the decoded header, proceed
		// with checks.
		if (isCrcEnabled) {
			// Now read the 2 bytes CRC at the end of the response.
			if (readHeader(crc, "payload crc (BT)") != BT_READER_SUCCESS) {
				return BT_READER_BREAK;
			}
			// The CRC covers the payload bytes up to saBuffer.getLength(), not the whole backing
			// array.
			if (!(evaluateCrc(saBuffer.getBuffer(), crc, saBuffer.getLength(), "payload, ignoring packet"))) {
				// Session of the packet is not known here, so the packet is
				// dropped without reporting a session error.
				return BT_READER_CONTINUE;
			}
		}
		return BT_READER_SUCCESS;
	}

	private boolean evaluateCrc(byte[] buffer, byte[] crc, int length, String errorMessage) {
		int chksmCalculated = SAFrameworkUtils.computeCrc(buffer, 0, length);
		// Received CRC bytes are big-endian: 0x12, 0x34 give 0x1234.
		int receivedCrc = (crc[0] & 0xFF) << 8 | (crc[1] & 0xFF);
		if (chksmCalculated != receivedCrc) {
			SALog.e(TAG, "CRC ERROR in " + errorMessage + ", received CRC >>>> = 0x" + Integer.toHexString(receivedCrc));
			SALog.e(TAG, "CRC ERROR PACKET : " + SAFrameworkUtils.byteArrayToHex(buffer, 0, length));
		}
		return (chksmCalculated == receivedCrc) ? true : false;
	}

	private void handleReaderThreadClosure() {
		// Reports only unexpected ends: a reader stopped by close() has mIsReaderActive false and
		// _error 0, and so stays silent.
		if (mIsReaderActive || 2 == _error) {
			_status = 3;
			/* Keep error 2 if already set, otherwise report error 1 */
			if (2 != _error) {
				_error = 1;
			}
			mIsReaderActive = false;
			SALog.w(TAG, "BT Connection closed - Accessory : " + mAccessoryId);
			if (mConnectionEventListener != null) {
				mConnectionEventListener.onConnectionStateChanged(mAccessoryId, _status, _error);
			}
			SALog.v(TAG, "BT Connection status: " + _status + " !");
		}
	}

	private boolean isConnectionActive() {
		// Any missing socket or stream, or a socket that is no longer connected, stops the reader
		// before it blocks on a read.
		if (mBtSocket == null || !isConnected() || mInputStream == null) {
			SALog.e(TAG, "BT Socket is not connected! Connection status: " + _status + ")");
			return false;
		}
		return true;
	}

	@Override
	public void close() {
		// The flag is cleared before the streams close, so the read failure that follows does not
		// report the connection as lost.
		mIsReaderActive = false;
		_error = 0;
		_status = 2;
		// The writer looper is shared, so it is stopped only when the manager reports no Bluetooth
		// connections left.
		if (!SAConnectivityManager.getInstance().isBTConnectionsActive()) {
			this.stopDispatchHandlerThread();
		}
		clearConnection();
		SALog.v(TAG, "BT Connection is now closed (status: " + _status + ")");
	}

	@Override
	public int write(SAMessageItem messageItem, long sessionId) {
		// Writes are queued on the writer looper; without initializeWriter, mWriteHandler is null
		// and the call returns 1.
		if (mWriteHandler != null) {
			if (mWriteHandler.post(new FrameDispatchTask(messageItem, sessionId))) {
				return 0;
			}
		}
		SALog.e(TAG, "BT Message not posted");
		return 1;
	}

	@Override
	public void resumeReader() {
		if (mIsReaderPaused) {
			mIsReaderPaused = false;
			SALog.v(TAG, "Resuming BTReaderThread...");
			initializeReader();
		}
	}

	@Override
	public int getMaxPayloadLength() {
		// The largest payload is the 16-bit length maximum minus the current header size.
		return (MAXIMUM_PAYLOAD_SIZE_IN_BYTES - getHeaderSize());
	}

	@Override
	public void forceClose() {
		// Skips the status changes that close() makes, so the reader and writer flags are left as
		// they are.
		if (mBtSocket != null) {
			SALog.w(TAG, "Force Closing BT socket connection...");
			clearConnection();
		} else {
			SALog.e(TAG, "mBtSocket is null");
		}
	}

	private void writeProtocolFrame(SAMessage message) {
		if (1 != _status) {
			SALog.w(TAG, "writeProtocolFrame() BT ConnectionStatus: " + _status);
		}
		// A socket that is no longer connected sets status 3 and sends nothing.
		if (!(isConnected())) {
			_status = 3;
			return;
		}
		try {
			// The connectivity data set here is reset in the finally block, so the reset also runs
			// when the write throws.
			super.updateConnectivityData(message, 2);
			if (mOutputStream != null) {
				int tosend = message.getPayloadLength();
				SALog.i(TAG, "BT TX len:" + Integer.toString(tosend));
				mOutputStream.write(message.getPayload().getBuffer(), message.getOffset(), tosend);
				mOutputStream.flush();
			}
		} catch (IOException e) {
			_status = 3;
			// A timeout error of 2 already recorded is not replaced by 1.
			if (2 != _error) {
				_error = 1;
			}
			SALog.w(TAG, "BT Socket closed during write (status: " + _status + ")");
		} finally {
			super.resetConnectivityData(message, 2);
		}
	}

	private final class FrameDispatchTask implements Runnable {

		private final SAMessageItem mMessageItem;
		private final long mSessionId;

		private FrameDispatchTask(SAMessageItem messageItem, long sessionId) {
			mMessageItem = messageItem;
			mSessionId = sessionId;
		}

		@Override
		public void run() {
			// Runs on the writer looper, so frames go out in the order write() posted them; the
			// listener is told after the write attempt returns.
			writeProtocolFrame(mMessageItem.getMessage());
			if (mConnectionEventListener != null) {
				mConnectionEventListener.onMessageDispatched(mAccessoryId, mSessionId, mMessageItem, 0);
			}
		}
	}

	/**
	 * Returns false and leaves mWriteHandler unchanged when looper 3 is unavailable.
	 */
	private boolean startDispatchHandlerThread() {
		Looper looper = SAThreadUtil.getInstance().getLooper(3);
		if (looper == null) {
			return false;
		}
		mWriteHandler = new Handler(looper);
		SALog.d(TAG, "initialized BT Writer");
		return true;
	}

	private void stopDispatchHandlerThread() {
		if (mWriteHandler != null) {
			// Pending frame tasks are discarded before the looper quits, so none of them run
			// afterward.
			mWriteHandler.removeCallbacksAndMessages(null);
			if (!SAThreadUtil.getInstance().quitThread(3)) {
				SALog.w(TAG, "Error while closing BT writer Thread");
			}
		}
	}

	private final class SocketTimeoutEventHandler implements Runnable {
		@Override
		public void run() {
			SALog.w(TAG, "BT Socket Timer expired waiting to read a packet");
			// The streams are torn down when the reader is active. Closing them makes a
			// blocked read fail, and the loop exits with _error 2. Otherwise the socket is
			// closed so that a pending connect fails.
			if (!mIsReaderActive) {
				if (mBtSocket != null) {
					try {
						closeSocket();
					} catch (IOException e) {
						SALog.w(TAG, "BT Socket closure failed on timeout");
					}
				}
			} else {
				SALog.i(TAG, "Closing the BT streams ...");
				// close socket communication
				_status = 3;
				_error = 2;
				try {
					if (mOutputStream != null) {
						mOutputStream.close();
					}
					if (mInputStream != null) {
						mInputStream.close();
					}
					if (mBtSocket != null) {
						closeSocket();
						closeFileDescriptorBluetoothSocket(mBtSocket);
					}
				} catch (IOException e) {
					_status = 3;
				}
			}
		}
	}

	private void startSocketTimer(final long time) {
		if (mSocketTimeoutHandler != null) {
			SALog.i(TAG, "Start socket timer");
			// A single Runnable instance is posted, so stopSocketTimer can cancel it by identity
			// with removeCallbacks.
			mSocketTimeoutHandler.postDelayed(mSocketTimeoutEventHandler, time);
		}
	}

	private void stopSocketTimer() {
		if (mSocketTimeoutHandler != null) {
			SALog.i(TAG, "Stop socket timer");
			mSocketTimeoutHandler.removeCallbacks(mSocketTimeoutEventHandler);
		}
	}

	/**
	 * Closes the ParcelFileDescriptor held by the BluetoothSocket through
	 * reflection on Android releases below Marshmallow.
	 *
	 * @param socket
	 *            bluetooth socket
	 */
	private void closeFileDescriptorBluetoothSocket(BluetoothSocket socket) {
		if (SAPlatformUtils.isApiLevelBelowMarshMallow()) {
			synchronized (this) {
				try {
					// Reads the socket's private mPfd field by reflection; any failure, including
					// a missing field or a null descriptor, is only logged.
					Field f = BluetoothSocket.class.getDeclaredField("mPfd");
					f.setAccessible(true);
					ParcelFileDescriptor mPfd = (ParcelFileDescriptor) f.get(socket);
					mPfd.close();
				} catch (Exception e) {
					SALog.w(TAG, "Couldn't close the ParcelFileDescriptor");
				}
			}
		}
	}

	/**
	 * These hooks wrap the socket calls one to one so subclasses can override them; each needs
	 * mBtSocket to be set.
	 */
	protected void connectSocket() throws IOException {
		mBtSocket.connect();
	}

	protected void closeSocket() throws IOException {
		mBtSocket.close();
	}

	protected String getRemoteDeviceName() {
		return mBtSocket.getRemoteDevice().getName();
	}

	protected InputStream getInputStream() throws IOException {
		return mBtSocket.getInputStream();
	}

	protected OutputStream getOutputStream() throws IOException {
		return mBtSocket.getOutputStream();
	}

	protected boolean isConnected() {
		return mBtSocket.isConnected();
	}
}
