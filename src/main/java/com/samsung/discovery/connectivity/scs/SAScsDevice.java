/*
 * Runs a peer-description handshake over an SCS link and reports the outcome to the Handler given
 * to the constructor. There are two entry paths. In the first, connectDevice asks SAScsManager to
 * connect, and when mCallback reports a connection id, a worker thread reads the peer's
 * description and answers with an accept frame. In the second, start spawns a thread that sends
 * this side's description first and then reads the reply. Both paths end in updateDevice on
 * success or in closeConnectionAndUpdateError on failure, and each posts a Message whose obj is
 * this instance. Every frame on the link, whether handshake or read/writes traffic, is a two-byte
 * big-endian length followed by the payload.
 */
package com.samsung.discovery.connectivity.scs;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.samsung.accessory.api.SAFrameworkAccessory;
import com.samsung.accessory.connectivity.IConnectionEventListener;
import com.samsung.accessory.connectivity.SAConnection;
import com.samsung.accessory.connectivity.SAConnectionFactory;
import com.samsung.accessory.connectivity.scs.SAScsCallbacks;
import com.samsung.accessory.connectivity.scs.SAScsManager;
import com.samsung.accessory.connectivity.scs.core.SAScsCore;
import com.samsung.accessory.platform.SAPlatformUtils;
import com.samsung.accessory.session.SAMessageItem;
import com.samsung.accessory.utils.buffer.SABuffer;
import com.samsung.accessory.utils.buffer.SABufferPool;
import com.samsung.accessory.utils.logging.SALogger;
import com.samsung.discovery.api.SADevice;
import com.samsung.discovery.api.SAPeerDescription;
import com.samsung.discovery.core.SAClientDevice;
import com.samsung.discovery.core.SADiscoveryConstants;
import com.samsung.discovery.core.SADiscoveryCore;

public class SAScsDevice extends SAClientDevice {
	private static final String TAG = SAScsDevice.class.getSimpleName();
	/**
	 * Receives every result message; updateDevice and updateError post to it from worker threads,
	 * so outcomes reach the owner through this handler rather than as return values.
	 */
	private final Handler mHandler;
	private SAPeerDescription.SAPeerDescriptionParams mSelfParams = null;
	private SAPeerDescription.SAPeerDescriptionParams mPeerParams = null;
	private SAPeerDescription mRemotePeerDescription;
	/**
	 * Set by setServerDetails or onPeerConnectionAttempt and used for every read, write and close;
	 * it stays 0 until one of them runs.
	 */
	private int mConnId = 0;
	private static final int PEER_REQUEST_INIT = -1;
	private static final int PEER_REQUEST_ACCEPT = 0;
	private static final int SA_FRAME_HEADER_LENGTH = 2;

	private SADevice mRemoteDevice;
	/**
	 * Remote address used as the key for connect, close and isClient; empty until connectDevice or
	 * setServerDetails sets it.
	 */
	private String mPeerId = "";
	SAScsManager mManager;

	public SAScsDevice(Handler handler) {
		mHandler = handler;
	}

	@Override
	public boolean start() {
		// The worker thread reads mConnId, mPeerId and mRemoteDevice, so these must already be
		// set, as setServerDetails does. True is returned once the thread starts, before the
		// handshake finishes.
		mManager = SAScsManager.getInstance();

		ScsPeerDescriptionListener myTask = new ScsPeerDescriptionListener();
		myTask.start();
		return true;
	}

	@Override
	public boolean stop() {
		return false;
	}

	@Override
	public boolean connectDevice(SADevice device) {
		boolean isConnDevSuccess = false;
		// A null device or address is only logged and returns false; no error message is posted.
		if (null == device || null == device.getAddress()) {
			SALogger.print(TAG, 0, 0,
					"Connect failed! Device address is null, returing...");
			return isConnDevSuccess;
		}
		mRemoteDevice = device;
		mManager = SAScsManager.getInstance();
		mPeerId = device.getAddress();

		// A non-negative result only means the request went out; the handshake continues in
		// mCallback.onPeerConnectionAttempt, so true here does not mean the peer is connected.
		int result = mManager.connectToPeer(mPeerId, this.mCallback);
		if (result < 0) {
			updateError(SADiscoveryConstants.ERROR_DISCOVERY_SCS_CONNECT_FAILED, result, device);
		} else {
			// success
			isConnDevSuccess = true;
		}
		return isConnDevSuccess;
	}

	/**
	 * Responder side of the handshake, run on its own thread after a successful connection attempt
	 * because its reads block.
	 */
	class ProcessPeerDescription implements Runnable {
		@Override
		public void run() {
			SALogger.print(TAG, 2, 4,
					"Processing the PeerDescription from peer: " + mPeerId);
			boolean isPDSuccess = processPeerDescription();
			if (isPDSuccess) {
				updateDevice();
			}
		}
	}

	/**
	 * Initiator side: sends first and then blocks for the reply, so it runs off the caller's
	 * thread.
	 */
	class ScsPeerDescriptionListener extends Thread {

		@Override
		public void run() {

			SALogger.print(TAG, 2, 4,
					"ScsPeerDescriptionListener: sending the PeerDescription to peer: "
							+ mPeerId);
			boolean isPDSuccess = sendPeerDescription();
			if (isPDSuccess) {
				updateDevice();
			}
		}
	}

	private boolean processPeerDescription() {
		boolean isProcessPeerDescSuccess = false;
		// Blocks until the peer's length-prefixed description arrives; null covers both a failed
		// read and a zero length.
		byte[] rxFrame = readDataFromAccessory(mConnId);
		if (rxFrame == null) {
			SALogger.print(TAG, 0, 0,
					"processPD: rxFrame is null! returning...");
			closeConnectionAndUpdateError(
					-805306367,
					104,
					mRemoteDevice);
		} else {
			SALogger.print(TAG, 1, 4,
					"processPeerDescription() : parsing new SAP version...");
			mRemotePeerDescription = new SAPeerDescription(16);
			// A null result means the frame could not be parsed, and the link is closed instead of
			// replied to.
			mPeerParams = mRemotePeerDescription.parseProtocolFrame(rxFrame);

			if (mPeerParams == null) {
				SALogger.print(TAG, 1, 0,
						"processPeerDescription() : failed in the parasing ");
				closeConnectionAndUpdateError(
						-805306367,
						-1879048181,
						mRemoteDevice);
			} else {
				// The reply carries freshly composed own parameters with request type 6; none of
				// the peer's parsed values are copied into it.
				composeparams();
				boolean isRespSuccess = sendDataToAccessory(
						6,
						PEER_REQUEST_ACCEPT, mSelfParams);
				if (isRespSuccess) {
					isProcessPeerDescSuccess = true;
				}
			}
		}
		return isProcessPeerDescSuccess;
	}

	private boolean sendPeerDescription() {
		boolean isSendPeerDescSuccess = false;
		composeparams();
		// Request type 5 with PEER_REQUEST_INIT opens the exchange. On a failed send,
		// sendDataToAccessory has already closed the link and posted the error, so only a log
		// follows here.
		boolean isRSDataSendSuccess = sendDataToAccessory(
				5, PEER_REQUEST_INIT,
				mSelfParams);
		if (isRSDataSendSuccess) {
			byte rxFrame[] = readDataFromAccessory(mConnId);
			if (rxFrame == null) {
				SALogger.print(TAG, 0, 0,
						"remote peer description is null");
				closeConnectionAndUpdateError(
						-805306367,
						104,
						mRemoteDevice);
			} else {
				SALogger.print(TAG, 1, 4,
						"sendPeerDescription: new PD parsing");
				mRemotePeerDescription = new SAPeerDescription(16);
				// A null parse at this point is treated as the peer rejecting the request.
				mPeerParams = mRemotePeerDescription
						.parseProtocolFrame(rxFrame);
				if (null == mPeerParams) {
					SALogger.print(TAG, 0, 0,
							"sendPeerDescription: got the Reject response and close the socket connection");
					closeConnectionAndUpdateError(
							-805306367,
							-1879048181,
							mRemoteDevice);
				} else {
					// success
					isSendPeerDescSuccess = true;
				}
			}
		} else {
			SALogger.print(TAG, 0, 0,
					"Peer description parse error for server");
		}
		return isSendPeerDescSuccess;
	}

	/**
	 * Rebuilds mSelfParams from fixed values on each call. setParamsToDevice later copies version
	 * and sizes from it, and both success paths call this before updateDevice.
	 */
	private void composeparams() {
		mSelfParams = new SAPeerDescription.SAPeerDescriptionParams();
		mSelfParams.setAPDUSize(1048575);
		mSelfParams.setSSDUSize(65531);
		mSelfParams.setSAPVersion(518);

		mSelfParams.setCLMode((byte) 1);
		mSelfParams.setTLMode((byte) 2);
		mSelfParams
				.setTLWindowSize(10);
		mSelfParams.setSLTimeout(10000);
		mSelfParams
				.setMaxSessions(1022);
	}

	private boolean sendDataToAccessory(
			int peerRequestType, int reason,
			SAPeerDescription.SAPeerDescriptionParams params) {
		boolean wasSent = false;
		SAPeerDescription peerDescription = new SAPeerDescription(16);

		byte[] description = peerDescription.composeProtocolFrame(
				peerRequestType, reason, params);
		if (null == description) {
			SALogger.print(TAG, 0, 0,
					"description is null!");
			closeConnectionAndUpdateError(
					-805306367,
					-1879048181,
					mRemoteDevice);
			return wasSent;
		}

		// two-byte big-endian length header followed by the description
		int descriptionLength = description.length;
		// For a 300-byte description, buf[0] is 300>>8 = 1 and buf[1] is the low byte 44, and the
		// 302-byte buffer goes out in one writeData call. The casts drop higher bits, so the
		// length must fit in 16 bits.
		byte[] buf = new byte[descriptionLength + SA_FRAME_HEADER_LENGTH];
		buf[0] = (byte) (descriptionLength >> 8);
		buf[1] = (byte) descriptionLength;
		System.arraycopy(description, 0, buf, SA_FRAME_HEADER_LENGTH,
				descriptionLength);
		SALogger.print(TAG, 2, 4,
				"Writing data: buf len " + buf.length);

		if (mManager.writeData(mConnId, buf.length, buf) < 0) {
			// update is done inside.
			closeConnectionAndUpdateError(
					-805306367,
					104,
					mRemoteDevice);
		} else {
			// success
			wasSent = true;
		}
		return wasSent;
	}

	private void updateDevice() {
		SALogger.print(TAG, 2, 4,
				"updateDevice Enters");

		// Cancels any pending message with what 112 before reporting success.
		mHandler.removeMessages(112);
		int role = 2;
		// Role is 1 when the manager reports this peer as a client, and 2 otherwise, including
		// when mManager is null.
		if (mManager != null && mManager.isClient(mPeerId)) {
			role = 1;
		} else {
			role = 2;
		}
		mRemoteDevice.setRole(role);

		// Product and vendor ids come from the peer's parsed description, while setParamsToDevice
		// fills version and sizes from this side's own parameters; without a parsed description
		// none of them change.
		if (mRemotePeerDescription != null) {
			mRemoteDevice.setProductId(mRemotePeerDescription.getProductId());
			mRemoteDevice
					.setVendorId(mRemotePeerDescription.getManufacturerId());
			setParamsToDevice();

		}

		SALogger.print(TAG, 2, 4, "sap version : "
				+ mRemoteDevice.getVersion());
		SALogger.print(TAG, 2, 4,
				"device address : " + mRemoteDevice.getAddress());

		// The owner gets what 103, the device in the bundle under the accessory extra key, and
		// this instance in obj.
		Message msg = mHandler.obtainMessage();
		msg.what = 103;

		Bundle bundle = new Bundle();
		bundle.putParcelable("android.accessory.device.extra.Accessory",
				mRemoteDevice);
		msg.setData(bundle);

		msg.obj = this;
		mHandler.sendMessage(msg);
	}

	private void setParamsToDevice() {
		SALogger.print(TAG, 2, 4,
				"setParamsToDevice Enters");
		mRemoteDevice.setVersion(mSelfParams.getSAPVersion());
		mRemoteDevice.setAPDUSize(mSelfParams.getAPDUSize());
		mRemoteDevice.setSSDUSize(mSelfParams.getSSDUSize());
	}

	private void updateError(int result, int error, SADevice device) {
		Message msg = mHandler.obtainMessage();

		msg.what = 111;

		Bundle bundle = new Bundle();

		// The posted device is a copy whose address is replaced by the manager's primary address
		// for it. With a null device the bundle is empty, but arg1 and arg2 still carry the codes.
		if (device != null) {
			SADevice temp = new SADevice(device.getId(), device.getName(),
					SAScsManager.getInstance().getPrimaryAddress(
							device.getAddress()), device.getTransportType(),
					device.getState());

			bundle.putParcelable("android.accessory.device.extra.Accessory",
					temp);
		}
		msg.setData(bundle);

		msg.arg1 = result;
		msg.arg2 = error;

		msg.obj = this;
		mHandler.sendMessage(msg);
	}
	
	private void closeConnectionAndUpdateError(int result, int error,
			SADevice device) {
		SALogger.print(TAG, 0, 0,
				"Peer Description  failed ! closing down the connection for mPeerId: "
						+ mPeerId);
		// Closing comes before posting, so the handler is told only after closeConnection has
		// returned.
		SAScsManager.getInstance().closeConnection(mPeerId, mConnId);
		updateError(result, error, device);
	}

	SAScsCallbacks mCallback = new SAScsCallbacks() {

		@Override
		public void onPeerAvailable(String peerId, String referenceId) {

		}

		@Override
		public void onInitializeCore(int result) {

		}

		@Override
		public void onPeerConnectionAttempt(int result, int connId) {
			// handle error case
			if (result < 0) {

				SALogger.print(TAG, 0, 0,
						"Connect failed! Reason : " + result);
				// A failed attempt posts an error without closing anything, and mConnId keeps its
				// previous value.
				updateError(SADiscoveryConstants.ERROR_DISCOVERY_SCS_CONNECT_FAILED,
						result,
						mRemoteDevice);
			} else {
				// The id is stored before the thread starts, so processPeerDescription reads from
				// this connection.
				mConnId = connId;
				new Thread(new ProcessPeerDescription()).start();
			}
		}

		@Override
		public void onPeerLost(String peerId) {
		}
	};

	@Override
	public void tearDownSocket() {
		SALogger.print(TAG, 2, 1,
				"tearDownSocket() : closing ConnId[" + mConnId
						+ "] with peerId: " + mPeerId);
		SAScsManager.getInstance().closeConnection(mPeerId, mConnId);

	}

	@Override
	public boolean disconnectDevice(SADevice device) {
		boolean ret = false;
		ret = SAScsManager.getInstance().disconnectPeer(device.getAddress());
		return ret;
	}

	@Override
	public String getSelfAddress() {
		String scsPeerId = "";
		scsPeerId = SAPlatformUtils.getScsPeerId();
		return scsPeerId;
	}

	@Override
	public String getRemoteAddress() {
		return mRemoteDevice.getAddress();
	}
	
	/**
	 * Fills the fields the start path depends on; a null device or address leaves all three
	 * unchanged.
	 */
	public void setServerDetails(int connId, SADevice device) {
		if (null == device || null == device.getAddress()) {
			SALogger.print(TAG, 0, 0,
					"setServerDetails failed! Device address is null, returing...");
			return;
		}		
		mConnId = connId;
		mRemoteDevice = device;
		mPeerId = device.getAddress();
	}
	
	private byte[] readDataFromAccessory(int connId) {
		byte[] buf = null;
		byte[] readlen = new byte[SA_FRAME_HEADER_LENGTH];
		// Blocking read of the two-byte length. If only one byte comes back, one more read fetches
		// the second, and any read of zero or less yields null.
		int len = SAScsManager.getInstance().readDataBufferBlocking(connId,
				SA_FRAME_HEADER_LENGTH, readlen);

		if (len <= 0) {
			SALogger.print(TAG, 0, 0,
					"Error reading in packet length_1");
			return buf;

		} else if (len == 1) {
			// only half of the length header arrived; read the second byte
			byte[] temp = new byte[1];
			int result = SAScsManager.getInstance().readDataBuffer(mConnId, 1,
					temp);
			if (result <= 0) {
				SALogger.print(TAG, 0, 0,
						"Error reading in packet length_2");
				return buf;
			}
			readlen[1] = temp[0];
		}

		// Masking with 0xff keeps the bytes unsigned: header bytes 1 and 44 give (1<<8)|44 = 300,
		// and 0xFF 0xFF gives 65535 instead of a negative length.
		int dataLength = (int) ((readlen[0] & 0xff) << 8)
				| (int) (readlen[1] & 0xff);

		SALogger.print(TAG, 2, 4,
				"Data read : frameLen " + dataLength);
		if (dataLength > 0) {
			buf = new byte[dataLength];
			int total = 0;
			// A read may return fewer bytes than asked, so each pass asks only for the remainder
			// and appends len bytes at offset total. A read of zero or less drops the partial
			// frame and returns null.
			while (total < dataLength) {
				byte[] chunk = new byte[dataLength - total];
				len = SAScsManager.getInstance().readDataBuffer(connId,
						chunk.length, chunk);
				if (len <= 0) {
					return null;
				}
				System.arraycopy(chunk, 0, buf, total, len);
				total += len;
			}
			return buf;
		} else {
			return null;
		}
	}
	
	@Override
	public SABuffer read(){
		byte[] payload =  readDataFromAccessory(mConnId);
		// A failed or empty frame becomes null instead of an empty buffer; otherwise the payload
		// is wrapped from offset 0.
		return payload == null ? null: SABufferPool.wrapPayload(payload, 0);
	}
	
	@Override
	public boolean writes(byte[] payload){
		// Uses the same two-byte header as sendDataToAccessory, but a failed write only returns
		// false and neither closes the link nor posts an error.
		byte[] frame = new byte[payload.length + SA_FRAME_HEADER_LENGTH];
        frame[0] = (byte) (payload.length >> 8);
        frame[1] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, SA_FRAME_HEADER_LENGTH, payload.length);
        SALogger.print(TAG, 2, 4, "Writes scsFrame len: " + frame.length);
        return mManager.writeData(mConnId, frame.length, frame) < 0 ? false : true;
	}

	/**
	 * The newer relay path, for the accessory whose peer description this side has asked for: its
	 * connection through SAScsCore negotiates with the peer and hands the link it accepts to the
	 * server callback, as the other transports' listeners do; so does the link this side opens on the
	 * peer's confirmation. A failure ends the attempt.
	 */
	public static void connectPeer(final SAFrameworkAccessory accessory) {
		SAConnection connection = SAConnectionFactory.getConnection(16);
		IConnectionEventListener listener = new IConnectionEventListener() {
			@Override
			public int onMessageReceived(long accId, SABuffer buffer) {
				// Returns 0 for every message, since this listener only acts on state changes.
				return 0;
			}

			@Override
			public void onMessageDispatched(long accId, long sessionId, SAMessageItem item, int result) {
			}

			@Override
			public void onConnectionStateChanged(long accId, int status, int error) {
				if (status == SAConnection.CONNECTION_STATUS_OPEN) {
					// This side connected on the peer's confirmation: the link is handed on as an accepted one
					accessory.setSocket(SAScsCore.getInstance().getConnectionId(accessory.getPeerId()));
					SAScsCore.getInstance().getServerCallback().onConnectionAccepted(SADiscoveryConstants.SAP_UUID_1, accessory);
				} else {
					// Any status other than open counts as failure, including the invalid status
					// passed in directly below.
					SALogger.print(TAG, 0, 0, "Connect failed! " + error);
					SADiscoveryCore.getInstance().cancelConnectDevice(16, accessory.getAddress());
					SAScsCore.getInstance().getServerCallback().onError(error, accessory);
				}
			}
		};
		if (accessory.getPeerId() == null) {
			// A peer never described on a direct link has no id to be reached by
			listener.onConnectionStateChanged(accessory.getId(), SAConnection.CONNECTION_STATUS_INVALID,
					SAScsCore.ERROR_SCS + SAScsCore.ERROR_PEER_ID_INVALID_OR_NOT_FOUND);
		} else {
			// With a peer id, the outcome arrives later through the listener rather than as a
			// return value.
			connection.connect(accessory, listener);
		}
	}
}
