/*
 * Runs as a sticky Android service that starts the discovery service on creation and logs a
 * version banner. Unless a stored preference flag says the broadcasts were already sent, it also
 * broadcasts a register-after-install intent to each package that can receive the
 * service-connection indication. onDestroy clears that flag, so the next creation sends the
 * broadcasts again. onBind picks one of three native binders by the intent action. Static maps
 * shared across threads hold each client's framework connection under an increasing client id,
 * plus per-package agent flags and per-profile usage counts. Death links on client binders remove
 * connections, and dump() prints accessories, local services and each client's connection records.
 */
package com.samsung.accessory.services;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ResultReceiver;

import com.samsung.accessory.api.DeathCallback;
import com.samsung.accessory.api.IDeathCallback;
import com.samsung.accessory.api.ISAFrameworkManager;
import com.samsung.accessory.api.ISAFrameworkManagerV2;
import com.samsung.accessory.api.ISAGenFrameworkManager;
import com.samsung.accessory.api.ISAServiceConnectionIndicationCallback;
import com.samsung.accessory.api.SAAccessory;
import com.samsung.accessory.api.SAFrameworkServiceDescription;
import com.samsung.accessory.platform.SAFrameworkConnection;
import com.samsung.accessory.platform.SAGenericServiceNative;
import com.samsung.accessory.platform.SAPlatformUtils;
import com.samsung.accessory.platform.SAServiceNative;
import com.samsung.accessory.platform.SAServiceNativeV2;
import com.samsung.accessory.receivers.SAPackageEventReceiver;
import com.samsung.accessory.safiletransfer.core.SAFTManager;
import com.samsung.accessory.server.SACapabilityManager;
import com.samsung.accessory.session.SASessionManager;
import com.samsung.accessory.utils.SAFrameworkUtils;
import com.samsung.accessory.utils.logging.SALog;
import com.samsung.accessory.utils.logging.SALogger;
import com.samsung.discovery.api.SAAccessoryDiscoveryService;
import com.samsung.discovery.core.SAAccessoryManager;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sticky service that starts accessory discovery, sends agent registration broadcasts at most once
 * per stored flag, hands out the framework binders by bind action and keeps the clients' registry.
 */
public class SAFrameworkService extends Service {
	private static final String TAG = SAFrameworkService.class.getSimpleName();
	/**
	 * Preference file and key that record whether the registration broadcasts went out; onCreate
	 * sets the key, onDestroy resets it and isRegisterIntentSent reads it.
	 */
	private static final String ACCESSORY_PREFS = "AccessoryPreferences";
	private static final String FLAG_ACCESSORY_SERVICE_STARTED = "AccessoryServiceStarted";
	/**
	 * Notification id used only by makeServiceForeGround, which runs only below Jelly Bean MR2.
	 */
	private static final int ACCESSORY_SERVICE_NOTIFICATION_ID = 416;
	/**
	 * The bind action is the interface's fully qualified class name; onBind returns null for an
	 * action of no framework binder.
	 */
	public static final String SAP_SERVICE_INTENT_FILTER = ISAFrameworkManager.class.getName();
	/**
	 * A single receiver instance, so onDestroy unregisters the same object that onCreate
	 * registered.
	 */
	private final SAPackageEventReceiver mPackageEventReceiver = new SAPackageEventReceiver();

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs before any other SAPlatformUtils use in this method.
		SAPlatformUtils.initialise(getApplicationContext());

		PackageInfo pInfo = null;
		// A missing package only skips the version lines of the banner; the rest of onCreate still
		// runs.
		try {
			pInfo = getPackageManager().getPackageInfo("com.samsung.accessory", PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Discovery is started on every creation, whatever the registration flag says.
		startService(new Intent(getApplicationContext(), SAAccessoryDiscoveryService.class));

		SALogger.print(
			TAG, 2, SALogger.LogType.DEBUG,
			"******************************************************************"
		);

		if (pInfo != null) {
			String version = pInfo.versionName;
			SALogger.print(
				TAG, 2, SALogger.LogType.DEBUG,
				"Samsung Accessory Framework for Android: version " + version
			);
			SALogger.print(
				TAG, 2, SALogger.LogType.DEBUG,
				"Copyright (c) 2013 - 2014 Applicative S/W Group"
			);
			SALogger.print(
				TAG, 2, SALogger.LogType.DEBUG,
				"Samsung Accessory Protocol version: " + Byte.toString((byte) 0)
			);
			SALogger.print(
				TAG, 2, SALogger.LogType.DEBUG,
				"Segmentation and Re-assembly Support: NO"
			);
			SALogger.print(
				TAG, 2, SALogger.LogType.DEBUG,
				"<build>" + version + "</build>"
			);
			SALogger.print(TAG, 2, SALogger.LogType.DEBUG, "<config>");
			SALogger.print(TAG, 2, SALogger.LogType.DEBUG, "  <target>DEBUG</target>");
			SALogger.print(TAG, 2, SALogger.LogType.DEBUG, "  <logging>" + Boolean.toString(true) + "</logging>");
			SALogger.print(TAG, 2, SALogger.LogType.DEBUG, "  <loglevel>" + Integer.toString(2) + "</loglevel>");
			SALogger.print(TAG, 2, SALogger.LogType.DEBUG, "</config>");

		}

		SALogger.print(
			TAG, 2, SALogger.LogType.DEBUG,
			"******************************************************************"
		);

		Context context = getApplicationContext();

		// Check service agent registration information in application preferences
		SharedPreferences settings = context.getSharedPreferences(ACCESSORY_PREFS, 0);
		// A missing key reads as false, so a first run, or one after onDestroy cleared the key,
		// sends the broadcasts.
		boolean isServicesStarted = settings.getBoolean(FLAG_ACCESSORY_SERVICE_STARTED, false);
		if (isServicesStarted) {
			SALogger.print(
				TAG, 2, SALogger.LogType.DEBUG,
				"Service agent(s) registration is already handled. Ignoring ..."
			);
		} else {
			SALogger.print(
				TAG, 2, SALogger.LogType.DEBUG,
				"Service agent(s) registration is not detected. Registering service components ..."
			);

			// Send the service agent registration intent
			PackageManager packageManager = context.getPackageManager();
			Intent serviceConnectionIntent = new Intent("android.accessory.service.action.ACCESSORY_SERVICE_CONNECTION_IND");
			// GET_SIGNATURES only adds signing data to the results; each package found gets its
			// own broadcast below.
			List<ResolveInfo> receivers = packageManager.queryBroadcastReceivers(
				serviceConnectionIntent,
				PackageManager.GET_SIGNATURES
			);

			if (null != receivers) {
				for (ResolveInfo receiver : receivers) {
					String pkgName = receiver.activityInfo.applicationInfo.packageName;
					Intent intent = new Intent("android.accessory.device.action.REGISTER_AFTER_INSTALL");
					// setPackage addresses each broadcast to that one package only.
					intent.setPackage(pkgName);
					intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);	// Include stopped packages
					context.sendBroadcast(intent);
				}

				// The flag is set whenever a receiver list came back, even an empty one; a null
				// list leaves it false, so the next creation tries again.
				SharedPreferences.Editor preferenceEditor = settings.edit();
				preferenceEditor.putBoolean(FLAG_ACCESSORY_SERVICE_STARTED, true);
				// commit writes synchronously, so the flag is stored before onCreate goes on.
				preferenceEditor.commit();
			} else {
				SALogger.print(TAG, 1, SALogger.LogType.WARN, "receivers is null. Cannot find Application that receive the intent.");
			}

			SALogger.print(
				TAG, 1, SALogger.LogType.INFO,
				"Samsung Accessory framework started. All service components registered ..."
			);
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			// Only releases before Jelly Bean MR2 make the service foreground, with a bare
			// notification.
			makeServiceForeGround();
		}

		SAPlatformUtils.setContext(context);
		// The file-transfer agents are there from the start, before any client binds SAFTService
		SAFTManager.getManager(context);

		// From Android O on, package broadcasts reach only receivers registered at run time.
		IntentFilter packageFilter = new IntentFilter();
		packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		packageFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		packageFilter.addDataScheme("package");
		// Tiramisu and later need an explicit export flag; below O no receiver is registered here
		// at all.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(mPackageEventReceiver, packageFilter, Context.RECEIVER_NOT_EXPORTED);
		} else if (!SAPlatformUtils.isApiLevelBelowO()) {
			context.registerReceiver(mPackageEventReceiver, packageFilter);
		}
	}

	@Override
	public void onDestroy() {
		Context ctx = getApplicationContext();
		SharedPreferences settings = ctx.getSharedPreferences(ACCESSORY_PREFS, 0);
		SharedPreferences.Editor editor = settings.edit();
		// Clearing the flag makes the next onCreate resend the registration broadcasts.
		editor.putBoolean(FLAG_ACCESSORY_SERVICE_STARTED, false);
		editor.commit();
		// Mirrors onCreate's condition: a receiver was registered only from O on, so only then is
		// there one to unregister.
		if (!SAPlatformUtils.isApiLevelBelowO()) {
			ctx.unregisterReceiver(mPackageEventReceiver);
		}

		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		SALogger.print(TAG, 2, SALogger.LogType.VERBOSE, ">>> onBind()");
		// Each bind returns a new binder object. The V2 and generic actions are checked before the
		// v1 action, and an intent with no action or an unknown one gets null.
		if (ISAFrameworkManagerV2.class.getName().equals(intent.getAction())) {
			return new SAServiceNativeV2(getApplicationContext());
		}
		if (ISAGenFrameworkManager.class.getName().equals(intent.getAction())) {
			return new SAGenericServiceNative(getApplicationContext());
		}
		return (SAP_SERVICE_INTENT_FILTER.equals(intent.getAction()))
			? new SAServiceNative(getApplicationContext())
			: null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent arrives when the system recreates this sticky service; the superclass is
		// called only for a real intent.
		if (intent != null) {
			super.onStartCommand(intent, flags, startId);
		}
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}
	
	@Override
	protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
		PackageInfo pInfo = null;
		try {
			// Same lookup as onCreate, but here a missing package means nothing at all is written.
			pInfo = getPackageManager().getPackageInfo("com.samsung.accessory", PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		if (pInfo != null) {
		String version = pInfo.versionName;
		writer.println(
			"******************************************************************"
		);
		writer.println(
			"Samsung Accessory Framework for Android: version " + version
		);
		writer.println(
			"Copyright (c) 2013 - 2014 Applicative S/W Group"
		);
		writer.println(
			"Samsung Accessory Protocol version: " + Byte.toString((byte) 0)
		);
		writer.println(
			"Segmentation and Re-assembly Support: " + (Boolean.toString(false))
		);
		writer.println("<config>");
		writer.println("  <target>DEBUG</target>");
		writer.println("  <logging>" + Boolean.toString(true) + "</logging>");
		writer.println("  <loglevel>" + Integer.toString(2) + "</loglevel>");
		writer.println("</config>");

			writer.println("******************************************************************");
			writer.println("                                                                  ");
			writer.println("<accessories-state-info>");
			int count = 0;
			// Every accessory the discovery manager knows is listed with its state, numbered from
			// 1.
			List<SAAccessory> accList = SAAccessoryManager.getInstance().getAccessoryList();
				
			for(SAAccessory acc: accList) {
				writer.println((++count) + ". " + "acc id:" + acc.getId() + "connection state: " + acc.getState());
			}
			writer.println("</accessories-state-info>");
			
			writer.println("                                                                  ");
			writer.println("<service-db-info>");
			int c = 0;
			// Local service descriptions as the capability manager returns them for the argument
			// 2.
			List<SAFrameworkServiceDescription> localServices = SACapabilityManager.getInstance().getLocalServices(2);
			for (SAFrameworkServiceDescription sd : localServices) {
				writer.println(
				    (++c) + ". " +
					" Component id:" + sd.getComponentId() 
					+ " UUID:" + sd.getUuid() 
					+ " ProfileID: " + sd.getProfileId()
					+ " FriendlyName: " + sd.getFriendlyName()
					);
				} 
			writer.println("</service-db-info>");
			writer.println("                                                                  ");
			writer.println("<service-connection-info>");
			// For each client, every connection record of the session manager is checked. A record
			// is printed only if its uid, built from the accessory, initiator and acceptor ids,
			// belongs to that client. The numbering restarts at 1 for each client.
			Map<Long, SAFrameworkConnection> map = getClientMap();
			// Iterates a list copy of the values taken at this point, not the live map.
			List<SAFrameworkConnection> clientInList = new ArrayList<SAFrameworkConnection>(map.values());
			for (SAFrameworkConnection client: clientInList) {
				Map<Long, SASessionManager.ServiceConnectionRecord> records = SASessionManager.getInstance().getConnectionRecordMap();
				List<SASessionManager.ServiceConnectionRecord> recList = new ArrayList<SASessionManager.ServiceConnectionRecord>(records.values());
				int counter = 0;
				for (SASessionManager.ServiceConnectionRecord r: recList) {
					if (!client.containsConnection(SAFrameworkUtils.getConnectionUid(r.accessoryId, r.initiatorId, r.acceptorId))) {
						continue;
					}
					writer.println(
							(++counter)+ ". " +
							" accessoryId: " + r.accessoryId +
							" connection Id: " + SAFrameworkUtils.getConnectionUid(r.accessoryId, r.initiatorId, r.acceptorId) +
							" Package: " + client.getPackage() +
							" ProfileID: " + r.profileId +
							" connected: " + r.isConnected
						);
				}
			}
			writer.println("</service-connection-info>");
			
		}
	}
	
	private void makeServiceForeGround() {
		// Uses the no-argument Notification constructor with only the ongoing flag and the ticker
		// text set.
		Notification notification = new Notification();
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.defaults |= 0;
		notification.tickerText = "Samsung Accessory Service started ...";
		startForeground(ACCESSORY_SERVICE_NOTIFICATION_ID, notification);
	}

	/**
	 * True once the service agent registration intents have been sent (the stored flag).
	 */
	public static boolean isRegisterIntentSent() {
		// Reads the same flag onCreate writes, through SAPlatformUtils.getContext() rather than a
		// service instance, so static callers can use it.
		return SAPlatformUtils.getContext().getSharedPreferences(ACCESSORY_PREFS, 0)
				.getBoolean(FLAG_ACCESSORY_SERVICE_STARTED, false);
	}

	// The framework connections of the bound clients (ISAFrameworkManager and V2), by client id.
	private static final Map<Long, SAFrameworkConnection> sClientMap = new ConcurrentHashMap<Long, SAFrameworkConnection>();
	// Agent packages found by the package receivers: true when the registration goes to a service.
	private static final Map<String, Boolean> sPackageInfo = new ConcurrentHashMap<String, Boolean>();
	/**
	 * Keyed by profileId + "#" + type; increments are synchronized on the map so the
	 * read-then-write step is not interleaved.
	 */
	private static final Map<String, Integer> sServiceUsageCount = new ConcurrentHashMap<String, Integer>();
	/**
	 * Read and written only inside the synchronized makeFrameworkconnection. Ids start at 1 and
	 * only grow, so a larger id means a later connection and -1 is never a client id.
	 */
	private static long sLastClientId = 0;

	/**
	 * Creates the client's framework connection and returns its client id. sdkVersionCode is the
	 * client's SDK version (the v1 client type), pid the client's process.
	 */
	public static synchronized long makeFrameworkconnection(String packageName, ResultReceiver clientCallback, int sdkVersionCode, int pid, ISAServiceConnectionIndicationCallback indicationCallback) {
		// Pre-increment under the class lock gives each connection a distinct id; the first one is
		// 1.
		long clientId = ++sLastClientId;
		SAFrameworkConnection connection = new SAFrameworkConnection(packageName, pid, sdkVersionCode, clientCallback, indicationCallback);
		sClientMap.put(clientId, connection);
		SALog.i(TAG, "Framework connection " + clientId + " made for " + packageName + " (sdk " + sdkVersionCode + ")");
		return clientId;
	}

	public static SAFrameworkConnection getClientele(long clientId) {
		return sClientMap.get(clientId);
	}

	public static Map<Long, SAFrameworkConnection> getClientMap() {
		return sClientMap;
	}

	/**
	 * The client id of the package's latest framework connection, -1 when it has none.
	 */
	public static long getClientConnectionKey(String packageName) {
		// Because ids only grow, the largest matching key is the newest connection. For example,
		// connections 3 and 7 for one package return 7, and no match returns -1.
		long key = -1;
		for (Map.Entry<Long, SAFrameworkConnection> entry : sClientMap.entrySet()) {
			if (entry.getValue().getPackage().equals(packageName) && entry.getKey() > key) {
				key = entry.getKey();
			}
		}
		return key;
	}

	/**
	 * Closes the client's service connections and forgets it.
	 */
	public static boolean removeClientele(long clientId) {
		// remove hands the entry back atomically, so when a death callback and an explicit
		// teardown race, only one of them gets it and runs cleanUp; the other returns false.
		SAFrameworkConnection connection = sClientMap.remove(clientId);
		if (connection == null) {
			SALog.w(TAG, "No framework connection with client id " + clientId);
			return false;
		}
		connection.cleanUp();
		SALog.i(TAG, "Framework connection " + clientId + " of " + connection.getPackage() + " removed");
		return true;
	}

	/**
	 * The client itself tears its connection down: only a caller of the connection's package may.
	 */
	public static boolean cleanUpFrameworkConnectionVerifyPackage(long clientId) {
		SAFrameworkConnection connection = sClientMap.get(clientId);
		// The caller check is left to SAPlatformUtils.isPackageNameRight on the stored package; an
		// unknown id or a refused check returns false and removes nothing.
		if (connection == null || !SAPlatformUtils.isPackageNameRight(connection.getPackage())) {
			SALog.w(TAG, "tearFrameworkConnection refused for client id " + clientId);
			return false;
		}
		return removeClientele(clientId);
	}

	/**
	 * Removes the framework connections of a client process (clientVal: pid and package).
	 */
	public static void cleanUpFrameworkConnection(String clientVal) {
		// ConcurrentHashMap iterators tolerate the removals made inside the loop, so every
		// connection whose client value matches is removed.
		for (Map.Entry<Long, SAFrameworkConnection> entry : sClientMap.entrySet()) {
			if (entry.getValue().getClientVal().equals(clientVal)) {
				removeClientele(entry.getKey());
			}
		}
	}

	/**
	 * A v1 client registers its death callback right after makeFrameworkConnection, without its
	 * client id: it goes to the latest connection that has none yet. The client's death removes
	 * that connection.
	 */
	public static void registerDeathCallback(DeathCallback cb) {
		// Picks the highest id among connections without a death callback. For example, if 4 has
		// one and 5 and 6 do not, 6 gets it.
		long clientId = -1;
		for (Map.Entry<Long, SAFrameworkConnection> entry : sClientMap.entrySet()) {
			if (!entry.getValue().hasDeathCallback() && entry.getKey() > clientId) {
				clientId = entry.getKey();
			}
		}
		// A null callback, or no connection waiting for one, changes nothing.
		if (cb == null || clientId == -1) {
			SALog.w(TAG, "registerDeathCallback: no framework connection waits for a death callback");
			return;
		}
		sClientMap.get(clientId).setDeathCallback(cb);
		// When the callback's binder dies the connection is removed, and a binder that is already
		// dead removes it at once.
		linkToDeath(cb.asBinder(), clientId);
	}

	public static void unregisterDeathCallback(DeathCallback cb) {
		// Detaches cb from every connection holding that same object; a null cb matches nothing.
		for (SAFrameworkConnection connection : sClientMap.values()) {
			if (cb != null && connection.getDeathCallback() == cb) {
				connection.setDeathCallback(null);
			}
		}
	}

	public static void registerIDeathCallback(long clientId, String packageName, IDeathCallback cb) {
		SAFrameworkConnection connection = sClientMap.get(clientId);
		// The package must match the one the connection was made for; otherwise nothing is stored
		// or linked.
		if (connection == null || cb == null || !connection.getPackage().equals(packageName)) {
			SALog.w(TAG, "registerIDeathCallback: invalid client " + clientId + " / " + packageName);
			return;
		}
		connection.setIDeathCallback(cb);
		linkToDeath(cb.asBinder(), clientId);
	}

	private static void linkToDeath(IBinder binder, final long clientId) {
		try {
			// The recipient captures only the client id, so on death it removes whatever
			// connection holds that id, or returns false if the connection is already gone.
			binder.linkToDeath(new IBinder.DeathRecipient() {
				@Override
				public void binderDied() {
					SALog.w(TAG, "Client " + clientId + " died");
					removeClientele(clientId);
				}
			}, 0);
		} catch (RemoteException e) {
			SALog.w(TAG, "Client " + clientId + " is already dead");
			removeClientele(clientId);
		}
	}

	public static void putPackageInfo(String packageName, boolean isService) {
		// Written by the package receivers; a later put for the same package replaces its flag.
		sPackageInfo.put(packageName, isService);
	}

	public static void removePackageInfo(String packageName) {
		sPackageInfo.remove(packageName);
	}

	/**
	 * Returns null for a package never put, unlike false for an agent that is not a service.
	 */
	public static Boolean getPackageInfo(String packageName) {
		return sPackageInfo.get(packageName);
	}

	/**
	 * Counts the use of a service profile in one direction (e.g. "RX").
	 */
	public static void incrementServiceUsageCount(String profileId, String type) {
		// For example, profile "P" with type "RX" gives the key "P#RX"; the first call stores 1
		// and the next stores 2.
		String key = profileId + "#" + type;
		synchronized (sServiceUsageCount) {
			Integer count = sServiceUsageCount.get(key);
			sServiceUsageCount.put(key, count == null ? 1 : count + 1);
		}
	}

	public static int getUsageCountById(String profileId, String type) {
		// A pair never counted returns 0.
		Integer count = sServiceUsageCount.get(profileId + "#" + type);
		return count == null ? 0 : count;
	}
}
