/*
 * Keeps one process-wide connection to the accessory framework's bound service and sends it
 * numbered commands as Bundles. getInstance binds to the service and waits until
 * onServiceConnected has opened a framework session and stored a client ID, retrying the bind
 * after a timeout. The static ServiceConnection and the instance share the proxy, the client ID
 * and the accessory callback. Each command method packs its arguments, calls sendCommand with the
 * client ID and turns the reply's status into its result, giving -1 or null when there is no proxy
 * or the call throws. release ends the session and unbinds, after which getInstance binds again.
 */
package com.samsung.accessory.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.util.Log;

import com.samsung.android.sdk.accessorymanager.SAPolicyReader;
import com.samsung.android.sdk.accessorymanager.SamDevice;

import java.util.List;

public class SAGenericAdapter {
	/**
	 * Keys of the request and reply Bundles exchanged with the framework service; they must match
	 * the names the service reads and writes.
	 */
	private static final String EXTRA_TARGET_APPID = "targetAppId";
	private static final String EXTRA_GUID = "guid";
	private static final String EXTRA_APPID = "appId";
	private static final String EXTRA_TOKEN = "token";
	private static final String EXTRA_CLIENT_ID = "clientId";
	private static final String EXTRA_PACKAGE_NAME = "packageName";
	private static final String EXTRA_RESULT_RECEIVER = "resultReceiver";
	private static final String EXTRA_CC = "cc";
	private static final String EXTRA_EMAIL = "email";
	private static final String EXTRA_APPSECRET = "appSecret";
	private static final String EXTRA_DATANETWORK = "dataNetwork";
	private static final String EXTRA_MCC = "mcc";
	private static final String EXTRA_MNC = "mnc";
	private static final String EXTRA_CONNECTED_ACCESSORIES = "connectedAccessories";
	private static final String EXTRA_SDK_VERSION_CODE = "sdkVersionCode";
	private static final String EXTRA_XML_ARRAY = "xmlArray";
	private static final String EXTRA_TRANSPORT_ADDRESS = "address";
	private static final String EXTRA_TRANSPORT_TYPE = "transportType";
	private static final String EXTRA_AUTOCONNECT_MODE = "autoConnectMode";
	private static final String EXTRA_NETWORK_PREFERENCE = "mobileNetwork";
	private static final String EXTRA_TOKEN_SECRET = "tokenSecret";
	private static final String EXTRA_STATUS_CODE = "statusCode";
	/**
	 * Command to setup a connection with generic framework service.
	 * 
	 */
	private static final int COMMAND_MAKE_FW_CONNECTION = 1;
	/**
	 * Command to disconnect from a particular transport/all transports
	 */
	private static final int COMMAND_DISCONNECT = 3;
	/**
	 * Command to terminate the connection with generic framework service
	 */
	private static final int COMMAND_TERMINATE_FW_CONNECTION = 5;
	/**
	 * Status the service returns for success; registerAccessoryCallback, getConnectedAccessories
	 * and release compare replies against it.
	 */
	private static final int STATUS_SUCCESS = 0;
	private static final int COMMAND_GET_CONNECTED_ACCESSORIES = 4;
	/**
	 * Milliseconds getInstance waits on each bind attempt; with MAX_BIND_ATTEMPT at 3, a caller
	 * can block for about 15 seconds before getting null.
	 */
	public static final int ACCESSORY_SERVICE_BIND_TIMEOUT = 5 * 1000;
	private static final int MAX_BIND_ATTEMPT = 3;
	private static final String TAG = SAGenericAdapter.class.getSimpleName();
	private Context mContext;
	/**
	 * The context bindService succeeded on, kept so release unbinds through that same context.
	 */
	private Context mBindContext;
	private static SAGenericAdapter mOnlyInstance;
	private static final int COMMAND_ADD_ACCESSRY_CALLBACK = 6;
	/**
	 * Kept across disconnects so that onServiceConnected can register it again with the new
	 * session.
	 */
	private ResultReceiver mAccessoryEventReceiver;
	private static final int COMMAND_SET_SAMSUNG_ACCOUNT = 7;
	
	private ISAGenFrameworkManager mProxy;
	private static final int COMMAND_CONNECT_RETRY = 8;
	private static final int COMMAND_SET_NETWORK_PREFERENCE = 9;

	/**
	 * -1 means there is no framework session. getInstance loops while it is -1, and both
	 * onServiceDisconnected and release reset it to -1.
	 */
	private long mClientId=-1;
	/**
	 * Static because the constructor creates it and the static ServiceConnection passes it to
	 * registerDeathCallback; it reports this app's package name to the service.
	 */
	private static ICMDeathCallback mCMDeathCallback;
	
	private SAGenericAdapter(Context context){
		mContext = context;
		mCMDeathCallback = new ICMDeathCallbackStub(mContext.getPackageName());
	}
	
	/**
	 * Returns the shared adapter only when a service proxy exists, otherwise null. Each attempt
	 * binds and then waits on the instance's monitor until onServiceConnected calls notifyAll or 5
	 * s pass; if the client ID is still -1, the bind is undone and counted. Example: three
	 * timeouts make count 3, the loop ends with mProxy null and null is returned. A failed
	 * bindService call or an interrupt stops retrying at once.
	 */
	public static synchronized SAGenericAdapter getInstance(Context context) {
	
		// The first caller's context becomes mContext; later calls use their context only for
		// binding.
		if (mOnlyInstance == null)
			mOnlyInstance = new SAGenericAdapter(context);
		// An instance that already has a proxy is returned without binding again.
		if (mOnlyInstance.mProxy== null) {
			Intent intent = new Intent(ISAGenFrameworkManager.class.getName());
			// Restricts the intent to the framework package, so only a service in that package is
			// bound.
			intent.setPackage(SAManagerConfig.ACCESSORY_FRAMEWORK_PACKAGE);
			int count=0;
			while(mOnlyInstance.mClientId==-1&& count <MAX_BIND_ATTEMPT){
				if (!context.bindService(intent,mGenericConnection, Context.BIND_AUTO_CREATE)) {
					Log.w(TAG, "getInstance(): Failed to bind! giving up.");
					break;
				}
				mOnlyInstance.mBindContext = context;
				try {
					Log.i(TAG,"getDefaultAdapter: About start waiting");
					// wait releases this monitor, which lets onServiceConnected enter its blocks
					// synchronized on the same object and call notifyAll.
					synchronized(mOnlyInstance){
						mOnlyInstance.wait(ACCESSORY_SERVICE_BIND_TIMEOUT);
					}
					// A timeout and a connection that produced no client ID look the same here;
					// both count as a failed attempt.
					if(mOnlyInstance.mClientId==-1){
						count++;
						context.unbindService(mGenericConnection);
						mOnlyInstance.mProxy = null;
						Log.w(TAG, "getInstance(): bind timed out! retying" + count);
					}else {
						Log.i(TAG, "getInstance(): Woken up , Service Connected");

					}
				} catch (InterruptedException e) {
					Log.e(TAG, "getInstance(): InterruptedException - " + e.getMessage());
					break;
				}
			}
		}
		return (mOnlyInstance.mProxy != null ? mOnlyInstance : null);	
	}

	
	

	/**
	 * Shared callback for every bind. It writes into the singleton, so mOnlyInstance must exist
	 * before any bind, which getInstance ensures by creating it first.
	 */
	static ServiceConnection mGenericConnection = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			Log.i(TAG, "Disconnected from Generic service");
			// Clearing the proxy and client ID makes the command methods return -1 or null and
			// lets the next getInstance bind again. The callback receiver is kept so it can be
			// re-registered.
			mOnlyInstance.mProxy = null;
			mOnlyInstance.mClientId = -1;
			if(mOnlyInstance.mAccessoryEventReceiver!=null){
					// 2048: service connection lost event
					mOnlyInstance.mAccessoryEventReceiver.send(2048, new Bundle());
			}
			
		} 

		// Wraps the binder in a proxy, opens a framework session with COMMAND_MAKE_FW_CONNECTION
		// under client ID -1 and records the returned client ID. The request carries the package
		// name, the SDK version code and the policy XML bytes, or null bytes if reading the XML
		// throws. Waiters in getInstance are woken at the end whether or not a client ID was
		// obtained.
		public void onServiceConnected(ComponentName name, IBinder service) {

			mOnlyInstance.mProxy = ISAGenFrameworkManager.Stub.asInterface(service);

			Bundle bundle = new Bundle();
			synchronized(mOnlyInstance){
			bundle.putString(EXTRA_PACKAGE_NAME, mOnlyInstance.mContext.getPackageName());
			bundle.putInt(EXTRA_SDK_VERSION_CODE, SAManagerConfig.ACCESSORY_MANAGER_SDK_REFACTORING);
			byte []xmlArray=null;				
			Log.i(TAG,"Getting CMxmlreader instance" );
			SAPolicyReader mXmlReader = SAPolicyReader.getInstance(mOnlyInstance.mContext);
			try{
				xmlArray = mXmlReader.readXml();
			}catch(RuntimeException e){
				Log.w(TAG,"No Xml found for CM. Sending null to framework!!");
			}
			bundle.putByteArray(EXTRA_XML_ARRAY, xmlArray);
			}
			if (mOnlyInstance.mProxy != null) {
				try {
					Bundle result = mOnlyInstance.mProxy.sendCommand(-1, COMMAND_MAKE_FW_CONNECTION, bundle);
					if (result.containsKey(EXTRA_CLIENT_ID)) {
						mOnlyInstance.mClientId = result.getLong(EXTRA_CLIENT_ID);
						// The death callback is registered only once a client ID exists, since it
						// is registered under that ID.
						mOnlyInstance.mProxy.registerDeathCallback(mOnlyInstance.mClientId, mCMDeathCallback);
					}
				}  catch (RemoteException e) {
					Log.e(TAG, "exception: " + e.getMessage());
				}
				// Re-registers a receiver that was set before a disconnect, so accessory events
				// resume under the new client ID.
				if (mOnlyInstance.mAccessoryEventReceiver != null) {
					mOnlyInstance.registerAccessoryCallback(mOnlyInstance.mAccessoryEventReceiver);
				}
			}
			Log.d(TAG, "Client ID:" + mOnlyInstance.mClientId);
			synchronized (mOnlyInstance) {
				mOnlyInstance.notifyAll();
				Log.i(TAG,"onServiceConnected: Just notified");
			}
		}
	};
	
	/**
	 * Reports whether registerAccessoryCallback has stored a receiver that release has not yet
	 * cleared.
	 */
	public synchronized boolean isAccessoryCallbackSet() {
		return (mOnlyInstance.mAccessoryEventReceiver != null);
	}
	
	/**
	 * Stores the receiver before sending, so even when the proxy is missing or the call fails it
	 * is registered on the next connection. Returns true only when the reply's status is
	 * STATUS_SUCCESS; a reply without a status code reads as -1 and gives false.
	 */
	public synchronized boolean registerAccessoryCallback(ResultReceiver receiver) {
		Log.d(TAG, "Register callback");
		Bundle bundle = new Bundle();
		int status = -1;
		mOnlyInstance.mAccessoryEventReceiver = receiver;
		// Sends a copy of the receiver made through a Parcel rather than the receiver object
		// itself; see prepareResultReceiver.
		bundle.putParcelable(EXTRA_RESULT_RECEIVER, prepareResultReceiver(receiver));
		if (mProxy != null){

			try {
				Bundle result = mProxy.sendCommand(mClientId, COMMAND_ADD_ACCESSRY_CALLBACK, bundle);
				status = result.getInt(EXTRA_STATUS_CODE,-1);			
			} catch (RemoteException e) {
				Log.e(TAG, "exception: " + e.getMessage());
			}

			if (status == STATUS_SUCCESS) {
					return true;
				}
		}
		return false;
	}
	
	/**
	 * Asks the service to connect to the transport at the given address with
	 * COMMAND_CONNECT_RETRY. Returns the reply's status code, or -1 when there is no proxy or the
	 * remote call throws. Bundle.getInt(key) reads 0 if the reply has no status code.
	 */
	public synchronized int connect(String address, int type, int autoConnectMode) {
		int result = -1;
		Bundle packet = new Bundle();
		packet.putString(EXTRA_TRANSPORT_ADDRESS, address);
		packet.putInt(EXTRA_TRANSPORT_TYPE, type);
		packet.putInt(EXTRA_AUTOCONNECT_MODE, autoConnectMode);
		if(mProxy!=null){
			try {
				Bundle bundle = mProxy.sendCommand(mClientId, COMMAND_CONNECT_RETRY, packet);
				result = bundle.getInt(EXTRA_STATUS_CODE);
			} catch (RemoteException e) {
				Log.e(TAG, "exception: " + e.getMessage());
			}
		}
		return result;
	}
	
	/**
	 * Same pattern as connect, using COMMAND_DISCONNECT and no auto-connect mode.
	 */
	public synchronized int disconnect(String address, int type) {
		int result = -1;
		Bundle packet = new Bundle();
		packet.putString(EXTRA_TRANSPORT_ADDRESS, address);
		packet.putInt(EXTRA_TRANSPORT_TYPE, type);
		if (mProxy != null) {
			try {
				Bundle bundle = mProxy.sendCommand(mClientId, COMMAND_DISCONNECT, packet);
				result = bundle.getInt(EXTRA_STATUS_CODE);
			}  catch (RemoteException e) {
				Log.e(TAG, "exception: " + e.getMessage());
			}
		}
		return result;
	}
	
	/**
	 * Sends the account, token, country and network details in one packet with the set-account
	 * command, and returns the status or -1 as connect does.
	 */
	public synchronized int setAccount(String guid, String appId, String targetAppId, String token,String cc, String email,
			 String appSecret, boolean dataNetwork, int mcc, int mnc, String tokenSecret) {
		int result = -1;
		Log.d(TAG, "Setting samsung account details");
		Bundle packet = new Bundle();
		packet.putString(EXTRA_GUID, guid);
		packet.putString(EXTRA_APPID, appId);
		packet.putString(EXTRA_TARGET_APPID, targetAppId);
		packet.putString(EXTRA_TOKEN, token);
		packet.putString(EXTRA_CC, cc);
		packet.putString(EXTRA_EMAIL, email);
		packet.putString(EXTRA_APPSECRET, appSecret);
		packet.putBoolean(EXTRA_DATANETWORK, dataNetwork );
		packet.putInt(EXTRA_MCC, mcc);
		packet.putInt(EXTRA_MNC, mnc);
		packet.putString(EXTRA_TOKEN_SECRET, tokenSecret);
		if (mProxy != null) {
			try {
				Bundle bundle = mProxy.sendCommand(mClientId, COMMAND_SET_SAMSUNG_ACCOUNT, packet);
				result = bundle.getInt(EXTRA_STATUS_CODE);
			} catch (RemoteException e) {
				Log.e(TAG, "exception: " + e.getMessage());
			}
		}
		return result;
	}
	
	/**
	 * Same pattern as connect, carrying only the network preference value.
	 */
	public synchronized int setNetworkPreference(int networkPreference) {
		int result = -1;
		Bundle packet = new Bundle();
		packet.putInt(EXTRA_NETWORK_PREFERENCE, networkPreference);
		if (mProxy != null) {
			try {
				Bundle bundle = mProxy.sendCommand(mClientId, COMMAND_SET_NETWORK_PREFERENCE, packet);
				result = bundle.getInt(EXTRA_STATUS_CODE);
			} catch (RemoteException e) {
				Log.e(TAG, "exception: " + e.getMessage());
			}
		}
		return result;
	}

	/**
	 * Returns the connected devices from the reply only when its status is STATUS_SUCCESS; a
	 * missing proxy, a remote failure or any other status gives null.
	 */
	public synchronized List<SamDevice> getConnectedAccessories() {
		Bundle bundle = new Bundle();
		if (mProxy != null) {
			try {
				Bundle result = mProxy.sendCommand(mClientId, COMMAND_GET_CONNECTED_ACCESSORIES, bundle);
				// The class loader must be set before reading, so that the SamDevice parcelables
				// in the reply can be unmarshalled.
				result.setClassLoader(SamDevice.class.getClassLoader());
				if (result.getInt(EXTRA_STATUS_CODE, -1) == STATUS_SUCCESS)
					return result.getParcelableArrayList(EXTRA_CONNECTED_ACCESSORIES);
			} catch (RemoteException e) {
				Log.e(TAG, "exception: " + e.getMessage());
			}
		}
		return null;
	}
	
	/**
	 * Does nothing unless a proxy exists. Proxy, client ID and callback receiver are cleared even
	 * if the terminate command fails, so a later getInstance starts a fresh bind with no receiver
	 * to re-register.
	 */
	public synchronized void release() {
		Bundle packet = new Bundle();
		if (mOnlyInstance.mProxy != null) {
			int status = -1;
			try {
				Bundle result = mOnlyInstance.mProxy.sendCommand(mOnlyInstance.mClientId, COMMAND_TERMINATE_FW_CONNECTION, packet);
				status = result.getInt(EXTRA_STATUS_CODE, -1);
				if (status == STATUS_SUCCESS) {
					Log.d(TAG, "Framework connection terminated successfully.");
				}
			} catch (RemoteException e) {
				Log.e(TAG, "exception: " + e.getMessage());
			}
			if (mOnlyInstance.mBindContext != null)
				mOnlyInstance.mBindContext.unbindService(mGenericConnection);
			mOnlyInstance.mProxy = null;
			mOnlyInstance.mClientId = -1;
			mOnlyInstance.mAccessoryEventReceiver = null;
		}
		
	}
	
	/**
	 * Writes the receiver into a Parcel and reads it back. The copy created from the parcel sends
	 * its results through the binder the original wrote, the form that can be passed to another
	 * process. The Parcel is recycled afterwards.
	 */
	private ResultReceiver prepareResultReceiver(ResultReceiver receiver) {
		Parcel data = Parcel.obtain();
		receiver.writeToParcel(data, 0);
		data.setDataPosition(0);
		ResultReceiver preparedReceiver = ResultReceiver.CREATOR.createFromParcel(data);
		data.recycle();
		return preparedReceiver;
	}

	/**
	 * Binder callback handed to the service through registerDeathCallback; it only reports the
	 * package name it was created with.
	 */
	private static final class ICMDeathCallbackStub extends ICMDeathCallback.Stub {

		private String mPackageName;

		public ICMDeathCallbackStub(String packageName) {
			// A null package name is rejected at creation, so getAppName never returns null.
			if (packageName == null) {
				throw new IllegalArgumentException("Invalid packageName:null");
			}
			mPackageName = packageName;
		}

		@Override
		public String getAppName() throws RemoteException {
			return mPackageName;
		}
	}	
	
	
}
