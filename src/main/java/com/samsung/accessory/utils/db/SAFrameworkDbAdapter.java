package com.samsung.accessory.utils.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.samsung.accessory.platform.SAPlatformUtils;
import com.samsung.accessory.utils.logging.SALog;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps Accessory.db, which holds three tables: Device, ServiceDescription (whose deviceId
 * references Device._id) and ChannelDescription. Every method checks isDbOpened first. When that
 * is false it returns null, -1, an empty string or an empty list, so open() must succeed before
 * any query.
 */
public class SAFrameworkDbAdapter {
	private static final String TAG = "SAFrameworkDbAdapter";
	/**
	 * Defines the version of the database schema. When it changes, all
	 * tables are dropped and recreated in
	 * {@link CapexDBHelper#onUpgrade(SQLiteDatabase, int, int)}.
	 */
	private final static int DATABASE_VERSION = 11;

	/** common columns used */
	public static final String _ID = "_id";
	public static final String PACKAGE_NAME = "packageName";
	public static final String AGENT_IMPL_CLASS = "agentImplClass";
	public static final String TRANSPORT_ID = "transportId";
	public static final String ROLE_FLAG = "role";
	/**
	 * DEVICE TABLE::2
	 */
	public static final String TABLE_DEVICE = "Device";

	public static final String TRANSPORT_ADDRESS = "transportAddress";
	public static final String DEVICE_NAME = "deviceName";
	public static final String LAST_REMEMBERED_CHECKSUM = "checkSum";

	private static final String DEVICE_COLUMN = _ID + " integer primary key autoincrement, " + TRANSPORT_ID + " integer, "
			+ TRANSPORT_ADDRESS + " text , " + DEVICE_NAME + " text not null , " + LAST_REMEMBERED_CHECKSUM
			+ " integer";

	private static final String DEVICE = "create table Device( " + DEVICE_COLUMN + ");";

	/**
	 *
	 * SERVICE TABLE::3
	 */
	public static final String SERVICE_NAME = "serviceName";
	public static final String ALE_ID = "aleId";
	public static final String PERSISTENCE_FLAG = "persistence";
	public static final String ASP_VERSION = "aspVer";
	public static final String UNIQUE_ID = "agentId";
	public static final String DEVICE_ID = "deviceId";
	public static final String SUPPORT_MEX = "mexSupport";
	public static final String SUPPORT_SOCKET = "socketSupport";
	public static final String PROFILE_ID = "profileId";
	public static final String PRIVILEGE_LEVEL = "privilegeLevel";
	public static final String SERVICE_LIMIT_ID = "serviceLimitId";
	public static final String SERVICE_CONNECTION_TIMEOUT = "connectionTimeOut";
	public static final String SDK_VERSION_CODE = "sdkVersionCode";

	public static final String TABLE_SERVICE = "ServiceDescription";

	public static final String TABLE_PROFILE = "Profile";


	/**
	 * deviceId references Device(_id). The reference is enforced only while foreign keys are on,
	 * and open() turns them on each time it runs.
	 */
	private static final String SERVICE_COLUMN = _ID + " integer primary key autoincrement, " + DEVICE_ID
			+ " long  REFERENCES " + TABLE_DEVICE + "(" + _ID + ")" + ", " + ALE_ID + " text not null, "
			+ SERVICE_NAME + " text not null, " + TRANSPORT_ID + " integer, " + ROLE_FLAG + " integer, " + SUPPORT_MEX
			+ " integer, " + SUPPORT_SOCKET + " integer, " + UNIQUE_ID + " long, " + PERSISTENCE_FLAG
			+ " text not null, " + ASP_VERSION + " text not null, " + PRIVILEGE_LEVEL + " integer, " + PACKAGE_NAME
			+ " text not null, " + PROFILE_ID + " text not null, " + SERVICE_LIMIT_ID + " integer, "
			+ SERVICE_CONNECTION_TIMEOUT + " integer, " + AGENT_IMPL_CLASS + "  text, " + SDK_VERSION_CODE
			+ " integer";

	private static final String SERVICE = "create table " + TABLE_SERVICE + "( " + SERVICE_COLUMN + ");";

	/**
	 *
	 * TABLE CHANNEL::4
	 */
	public static final String CHANNEL_ID = "channelId";
	public static final String CLASS = "class";
	public static final String PRIORITY = "priority";
	public static final String DATA_RATE = "dataRate";
	public static final String DATA_TYPE = "dataType";

	public static final String TABLE_CHANNEL = "ChannelDescription";



	/**
	 * Channel rows point at a service only through agentId, with no REFERENCES clause. Deleting a
	 * service therefore leaves its channels until deleteChannelInfo removes them.
	 */
	private static final String CHANNEl_COLUMN = _ID + " integer primary key autoincrement, " + CHANNEL_ID
			+ " integer, " + CLASS + " integer, " + PRIORITY + " integer, " + DATA_RATE + " integer, " + DATA_TYPE
			+ " integer, " + UNIQUE_ID + " long";

	private static final String CHANNEL = "create table " + TABLE_CHANNEL + "( " + CHANNEl_COLUMN + ");";


	/**
	 * 0 can mark an existing record because an autoincrement table gives inserted rows ids from 1
	 * upward unless _id is supplied. It therefore does not collide with a new row id.
	 */
	public static final long SERVICE_RECORD_EXISTS_ALREADY = 0;
	private SQLiteDatabase mDatabase = null;
	private CapexDBHelper mCapexDBHelper = null;

	public SAFrameworkDbAdapter() {
		Context context = SAPlatformUtils.getDefaultStorageContext();
		// With no storage context the helper stays null. isDbOpened() is then always false and
		// every method returns its failure value.
		if (context != null) {
			mCapexDBHelper = new CapexDBHelper(context);
		} else {
			SALog.e(TAG, "Invalid context! SQLiteOpenHelper will not be initiatlized!");
		}
	}

	/**
	 * Creates / Open the database
	 *
	 * @return true if the database was opened, false otherwise
	 */
	public boolean open() {
		if (mCapexDBHelper != null) {
			try {
				mDatabase = mCapexDBHelper.getWritableDatabase();
				// SQLite leaves foreign key enforcement off per connection by default. This runs
				// on every open so the Device reference in ServiceDescription is checked.
				mDatabase.execSQL("PRAGMA foreign_keys = ON;");
				Cursor cursor = mDatabase.rawQuery("PRAGMA journal_mode = TRUNCATE;", null);
				cursor.close();
				return true;
			} catch (SQLException e) {
				SALog.v(TAG, "We can ignore this SQLException...");
				return false;
			}
		}
		return false;
	}

	/**
	 * Returns null when the db is not open. The caller owns the returned cursor and must close it.
	 */
	public Cursor getServiceInfoCursor(int deviceId) {
		Cursor dbCursor = null;
		if (isDbOpened()) {

			dbCursor = mDatabase.query(TABLE_SERVICE, null, DEVICE_ID + " = ? ", new String[] { String.valueOf(deviceId) },
					null, null, null);

		}
		return dbCursor;
	}

	public Cursor getServiceInfoCursor(int deviceId,int persistence) {
		Cursor dbCursor = null;
		if (isDbOpened()) {

			// The persistence column has text affinity, and the int is bound as its decimal
			// string, e.g. 1 as "1".
			dbCursor = mDatabase.query(TABLE_SERVICE, null, DEVICE_ID + " = ?  AND " + PERSISTENCE_FLAG + " = ? ", new String[] { String.valueOf(deviceId),String.valueOf(persistence)},
					null, null, null);

		}
		return dbCursor;
	}

	public Cursor getServiceInfoCursor(int deviceId,String profileId) {
		Cursor dbCursor = null;
		if (isDbOpened()) {

			dbCursor = mDatabase.query(TABLE_SERVICE, null, DEVICE_ID + " = ?  AND " + PROFILE_ID + " = ? ", new String[] { String.valueOf(deviceId),profileId},
					null, null, null);

		}
		return dbCursor;
	}

	public Cursor getServiceInfo(String packageName) {
		Cursor dbCursor = null;
		if (isDbOpened()) {

			dbCursor = mDatabase.query(TABLE_SERVICE, null, PACKAGE_NAME + " = ? ", new String[] { String.valueOf(packageName) },
					null, null, null);

		}
		return dbCursor;
	}

	public Cursor getServiceInfo(String packageName, String agentClass) {
		Cursor dbCursor = null;
		if (isDbOpened()) {

			dbCursor = mDatabase.query(TABLE_SERVICE, null, PACKAGE_NAME + " = ? AND " + AGENT_IMPL_CLASS + " = ? ",
					new String[] { packageName, agentClass }, null, null, null);

		}
		return dbCursor;
	}

	public Cursor getChannelInfoCursor(long componentId) {
		Cursor dbCursor = null;
		if (isDbOpened()) {

			dbCursor = mDatabase.query(TABLE_CHANNEL, null, UNIQUE_ID + " = ? ",
					new String[] { String.valueOf(componentId) }, null, null, null);

		}
		return dbCursor;
	}

	public Cursor getDeviceInfoCursor(String transportAddress) {
		Cursor dbCursor = null;
		if (isDbOpened()) {

			dbCursor = mDatabase.query(TABLE_DEVICE, null, TRANSPORT_ADDRESS + " = ? ", new String[] { transportAddress },
					null, null, null);

		}
		return dbCursor;
	}

	public Cursor getDeviceAddressCursor() {
		Cursor dbCursor = null;
		if (isDbOpened()) {
			String[] column = { TRANSPORT_ADDRESS };
			// Selects only transportAddress, for every device row.
			dbCursor = mDatabase.query(TABLE_DEVICE, column, null , null,
					null, null, null);

		}
		return dbCursor;
	}

	public Cursor getRemotedeviceInfoCursor(String transportAddress) {
		Cursor dbCursor = null;
		if (isDbOpened()) {

			dbCursor = mDatabase.query(TABLE_DEVICE, null, TRANSPORT_ADDRESS + " = ?",
					new String[] { transportAddress }, null, null, null);

		}
		return dbCursor;
	}

	/**
	 * Returns the number of rows deleted by agentId, not a row id. Returns -1 when the db is
	 * closed or the delete throws.
	 */
	public long removeLocalService(long componentId) {
		long id = -1;
		if (isDbOpened()) {
			try {
				id = mDatabase.delete(TABLE_SERVICE, UNIQUE_ID + " = ? ",
						new String[] { String.valueOf(componentId) });
			} catch (SQLiteException e) {
				SALog.w(TAG, "SQLiteException occurred!(deleteChannelInfo) " + e);
			}
		}
		return id;
	}

	/**
	 * @param initialValues
	 *            device record values
	 * @return row id of the existing or newly added device record, -1 on
	 *         failure
	 */

	public long insertOrUpdateDeviceInfo(ContentValues initialValues) {
		if (isDbOpened()) {

			// Matches on transportAddress only. For an existing row its id is returned and its
			// stored values are not updated from initialValues.
			int id = checkDeviceInfoRecords(initialValues);// returns record id
															// if exists
			if (id != -1) {
				return id;
			}
			return mDatabase.insert(TABLE_DEVICE, null, initialValues);
		}

		return -1;
	}


	/**
	 * @param initialValues
	 *            service record values
	 * @return 0: service record already exists -1: db open or insert error,
	 *         otherwise the row id of the inserted record
	 **/
	public long insertOrUpdateServiceInfo(ContentValues initialValues) {
		if (isDbOpened()) {

			int id = checkServiceInfoRecords(initialValues);// returns record id
															// if exists
			if (id != -1) {
				// Returns 0 rather than the existing id, and the stored row keeps its values.
				return SERVICE_RECORD_EXISTS_ALREADY;
			}
			return mDatabase.insert(TABLE_SERVICE, null, initialValues);
		}
		return -1;
	}

	public String getRegisteredComponentKey(ContentValues values) {
		if (isDbOpened()) {
			Cursor cursorCheck;
			String profileId = values.getAsString(PROFILE_ID);
			Long deviceId = values.getAsLong(DEVICE_ID);
			String ale = values.getAsString(ALE_ID);
			Integer role = values.getAsInteger(ROLE_FLAG);
			// Uses the same profileId, deviceId, aleId and role match as checkServiceInfoRecords
			// but returns agentId instead of _id. Returns "" when nothing matches, the db is
			// closed, or profileId or deviceId is missing.
			if (profileId != null && deviceId != null) {
				cursorCheck = mDatabase.query(TABLE_SERVICE, null,
						PROFILE_ID + " = ? AND " + DEVICE_ID + " = ? AND " + ALE_ID + " = ? AND " + ROLE_FLAG + " = ?",
						new String[] { String.valueOf(profileId), String.valueOf(deviceId), String.valueOf(ale),
								String.valueOf(role) },
						null, null, null);

				if (cursorCheck != null) {
					if (cursorCheck.getCount() > 0) {
						cursorCheck.moveToFirst();
						long agentId = cursorCheck.getInt(cursorCheck.getColumnIndex(UNIQUE_ID));
						cursorCheck.close();
						return String.valueOf(agentId);
					}
					cursorCheck.close();
				}
			}
		}
		return "";
	}

	/**
	 * @param initialValues
	 *            channel record values
	 * @return rowid or -1 on failed insert, records exist return _id
	 */
	public long insertOrUpdateChannelInfo(ContentValues initialValues) {
		if (isDbOpened()) {
			int id = checkChannelInfo(initialValues);// returns record id if
														// exists
			if (id != -1) {
				return id;
			}
			return mDatabase.insert(TABLE_CHANNEL, null, initialValues);
		}
		return -1;
	}

	/**
	 * Return a Cursor over the service descriptions of a package on a device
	 *
	 * @return Cursor over the matching service descriptions, null if the db
	 *         is not opened
	 */

	public Cursor retrieveServiceDescriptions(long deviceId, String packageName) {
		Cursor dbCursor = null;
		if (isDbOpened()) {
			dbCursor = mDatabase.query(TABLE_SERVICE, null, DEVICE_ID + " = ? AND " + PACKAGE_NAME + " = ?",
					new String[] { String.valueOf(deviceId), packageName }, null, null, null);
		}
		return dbCursor;
	}

	public void deleteChannelInfo(String ginesysId) {
		if (isDbOpened()) {

			try {
				mDatabase.delete(TABLE_CHANNEL, UNIQUE_ID + " = ?", new String[] { ginesysId });
			} catch (SQLiteException e) {
				SALog.w(TAG, "SQLiteException occurred!(deleteChannelInfo) " + e);
			}
		}
	}

	public int updateDeviceInfo(int deviceId, ContentValues args) {
		if (isDbOpened()) {
			return mDatabase.update(TABLE_DEVICE, args, _ID + " = " + deviceId, null);
		}
		return -1;
	}

	public String getPackageName(String ginesysId) {
		if (isDbOpened()) {
			Cursor cursorCheck = mDatabase.query(TABLE_SERVICE, null, UNIQUE_ID + " = ?",
					new String[] { String.valueOf(ginesysId) }, null, null, null);

			if (cursorCheck != null) {
				if (cursorCheck.getCount() > 0) {
					cursorCheck.moveToFirst();
					String packageName = cursorCheck.getString(cursorCheck.getColumnIndex(PACKAGE_NAME));
					cursorCheck.close();
					return packageName;
				}
				cursorCheck.close();
			}
		}
		return "";
	}

	/**
	 * Never returns null. The list is empty when the db is closed or the device has no services.
	 */
	public List<Long> retrieveComponentIds(int deviceId) {
		List<Long> uniqueIds = new ArrayList<Long>();
		if (isDbOpened()) {
			Cursor cursor = mDatabase.query(TABLE_SERVICE, new String[] { UNIQUE_ID }, DEVICE_ID + " = ? ",
					new String[] { String.valueOf(deviceId) }, null, null, null);

			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						uniqueIds.add(cursor.getLong(cursor.getColumnIndex(UNIQUE_ID)));
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
		}
		return uniqueIds;

	}

	/**
	 * @return CheckSum value >= 0 on success -1 otherwise
	 */
	public long retrieveCheckSum(String transportAddress) {
		if (isDbOpened()) {

			long checkSum = -1;
			Cursor cursor = mDatabase.query(TABLE_DEVICE, null, TRANSPORT_ADDRESS + " = ? ",
					new String[] { transportAddress }, null, null, null);

			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					// checkSum stays -1 when no device has this address, the same value returned
					// for a closed db.
					checkSum = cursor.getLong(cursor.getColumnIndex(LAST_REMEMBERED_CHECKSUM));
				}
				cursor.close();
			}
			return checkSum;
		}
		return -1;
	}

	/**
	 * When device disconnect then gracefully delete remote service
	 *
	 * @param deviceId
	 *            int deviceId
	 * @param componentId
	 *            String componentId
	 * @return rows affected or -1 on DB or SQLLiteException
	 */

	public long removeRemoteService(int deviceId, String componentId) {
		long id = -1;
		if (isDbOpened()) {
			try {
				id = mDatabase.delete(TABLE_SERVICE, UNIQUE_ID + " = ? AND " + DEVICE_ID + " = ?",
						new String[] { componentId, String.valueOf(deviceId) });
			} catch (SQLiteException e) {
				SALog.w(TAG, "SQLiteException occurred!(removeRemoteService-componentId) " + e);
			}
		}
		return id;
	}

	/**
	 * When device disconnect then gracefully delete remote service
	 *
	 * @param deviceId
	 *            int deviceId
	 * @return rows affected or -1 on DB or SQLLiteException
	 */
	public long removeRemoteServices(int deviceId) {
		long id = -1;
		if (isDbOpened()) {
			try {
				// Deletes every service row of the device and returns the count.
				id = mDatabase.delete(TABLE_SERVICE, DEVICE_ID + " = ?", new String[] { String.valueOf(deviceId) });
			} catch (SQLiteException e) {
				SALog.w(TAG, "SQLiteException occurred!(removeRemoteServices) " + e);
			}
		}
		return id;
	}

	/**
	 * Check if the db is opened
	 *
	 * @return true if db opened otherwise return false
	 */
	protected boolean isDbOpened() {
		// mDatabase stays null until open() obtains a writable database, and isOpen() turns false
		// once it is closed.
		if (mCapexDBHelper != null && mDatabase != null) {
			return mDatabase.isOpen();
		} else {
			return false;
		}
	}

	private int checkChannelInfo(ContentValues initialValues) {

		Cursor cursorCheck;
		Long componentId = initialValues.getAsLong(UNIQUE_ID);
		Integer channelId = initialValues.getAsInteger(CHANNEL_ID);
		int id;
		// Without both agentId and channelId no lookup is made and -1 is returned, so the caller
		// inserts a new row.
		if (channelId != null && componentId != null) {
			if (isDbOpened()) {
				cursorCheck = mDatabase.query(TABLE_CHANNEL, null, UNIQUE_ID + " = ? AND " + CHANNEL_ID + " = ?",
						new String[] { String.valueOf(componentId), String.valueOf(channelId) }, null, null, null);

				if (cursorCheck != null) {
					if (cursorCheck.getCount() > 0) {
						cursorCheck.moveToFirst();
						id = cursorCheck.getInt(cursorCheck.getColumnIndex(_ID));
						cursorCheck.close();
						return id;
					}
					cursorCheck.close();
				}
			}
		}
		return -1;
	}

	public int checkServiceInfoRecords(ContentValues initialValues) {
		Cursor cursorCheck;
		int id;
		String profileId = initialValues.getAsString(PROFILE_ID);
		Long deviceId = initialValues.getAsLong(DEVICE_ID);
		String ale = initialValues.getAsString(ALE_ID);
		Integer role = initialValues.getAsInteger(ROLE_FLAG);
		// String.valueOf binds a null aleId or role as the text "null". Without both profileId and
		// deviceId, -1 is returned and the caller inserts.
		if (profileId != null && deviceId != null) {

			if (isDbOpened()) {
				cursorCheck = mDatabase.query(TABLE_SERVICE, null,
						PROFILE_ID + " = ? AND " + DEVICE_ID + " = ? AND " + ALE_ID + " = ? AND " + ROLE_FLAG + " = ?",
						new String[] { String.valueOf(profileId), String.valueOf(deviceId), String.valueOf(ale),
								String.valueOf(role) },
						null, null, null);
				if (cursorCheck != null) {
					if (cursorCheck.getCount() > 0) {
						cursorCheck.moveToFirst();
						id = cursorCheck.getInt(cursorCheck.getColumnIndex(_ID));
						cursorCheck.close();
						return id;
					}
					cursorCheck.close();
				}
			}
		}

		return -1;
	}

	private int checkDeviceInfoRecords(ContentValues initialValues) {

		Cursor cursorCheck;
		int id;

		if (isDbOpened()) {
			// A row with the same transportAddress counts as the same device.
			cursorCheck = mDatabase.query(TABLE_DEVICE, null, TRANSPORT_ADDRESS + " = ?",
					new String[] { initialValues.getAsString(TRANSPORT_ADDRESS) }, null, null, null);

			if (cursorCheck != null) {
				if (cursorCheck.getCount() > 0) {
					cursorCheck.moveToFirst();
					id = cursorCheck.getInt(cursorCheck.getColumnIndex(_ID));
					cursorCheck.close();
					return id;
				}
				cursorCheck.close();
			}
		}
		return -1;
	}

	/** Transport address under which the local device's services are stored. */
	public static final String LOCAL_ADDRESS = "0.0.0.0";

	public Cursor getLocaldeviceInfoCursor() {
		return getDeviceInfoCursor(LOCAL_ADDRESS);
	}

	public Cursor getRemotedeviceInfoCursor(String transportAddress, int transportId) {
		Cursor dbCursor = null;
		if (isDbOpened()) {
			dbCursor = mDatabase.query(TABLE_DEVICE, null, TRANSPORT_ADDRESS + " = ? AND " + TRANSPORT_ID + " = ?",
					new String[] { transportAddress, String.valueOf(transportId) }, null, null, null);
		}
		return dbCursor;
	}

	/** Service rows by agent (component) id. */
	public Cursor getServiceInfoCursor(String componentId) {
		Cursor dbCursor = null;
		if (isDbOpened()) {
			dbCursor = mDatabase.query(TABLE_SERVICE, null, UNIQUE_ID + " = ?", new String[] { componentId }, null,
					null, null);
		}
		return dbCursor;
	}

	/**
	 * A profile has no table of its own: it is the profileId column of the service rows, and a
	 * profile row id is the _id of a service row carrying it.
	 */
	public Cursor getProfileInfoCursor(long profileRowId) {
		Cursor dbCursor = null;
		if (isDbOpened()) {
			dbCursor = mDatabase.query(TABLE_SERVICE, new String[] { _ID, PROFILE_ID }, _ID + " = ?",
					new String[] { String.valueOf(profileRowId) }, null, null, null);
		}
		return dbCursor;
	}

	/** The first service row id carrying this profile id, -1 if none. */
	public long getProfileId(String profileId) {
		return firstId(TABLE_SERVICE, PROFILE_ID + " = ?", profileId);
	}

	/** The profile row of the service with this agent id, -1 if none. */
	public int getProfileService(int componentId) {
		return (int) firstId(TABLE_SERVICE, UNIQUE_ID + " = ?", String.valueOf(componentId));
	}

	/** Whether any service still carries the profile of this profile row. */
	public boolean checkProfileService(int profileRowId) {
		return firstId(TABLE_SERVICE, PROFILE_ID + " = (SELECT " + PROFILE_ID + " FROM " + TABLE_SERVICE + " WHERE "
				+ _ID + " = ?)", String.valueOf(profileRowId)) != -1;
	}

	/** The profile lives in the service rows, so there is nothing left to delete once they are gone. */
	public long deleteProfileInfo(int profileRowId) {
		return 0;
	}

	/** The row id of a service already carrying this profile, or -1 (a new profile gets its id with its first service). */
	public long insertOrUpdateProfileInfo(ContentValues values) {
		return getProfileId(values.getAsString(PROFILE_ID));
	}

	/** All agent ids in use, local and remote. */
	public List<Long> retrieveComponentIds() {
		List<Long> uniqueIds = new ArrayList<Long>();
		if (isDbOpened()) {
			Cursor cursor = mDatabase.query(TABLE_SERVICE, new String[] { UNIQUE_ID }, null, null, null, null, null);
			while (cursor.moveToNext()) {
				uniqueIds.add(cursor.getLong(0));
			}
			cursor.close();
		}
		return uniqueIds;
	}

	/** Deletes the channel rows of an agent; returns the number deleted or -1. */
	public long deleteChannelInfo(long componentId) {
		long count = -1;
		if (isDbOpened()) {
			count = mDatabase.delete(TABLE_CHANNEL, UNIQUE_ID + " = ?", new String[] { String.valueOf(componentId) });
		}
		return count;
	}

	/** Remembers the checksum of a device's service records. */
	public void storeCheckSum(String transportAddress, long checkSum) {
		if (isDbOpened()) {
			ContentValues values = new ContentValues();
			values.put(LAST_REMEMBERED_CHECKSUM, checkSum);
			mDatabase.update(TABLE_DEVICE, values, TRANSPORT_ADDRESS + " = ?", new String[] { transportAddress });
		}
	}

	private long firstId(String table, String selection, String arg) {
		long id = -1;
		if (isDbOpened()) {
			Cursor cursor = mDatabase.query(table, new String[] { _ID }, selection, new String[] { arg }, null, null, null);
			if (cursor.moveToFirst()) {
				id = cursor.getLong(0);
			}
			cursor.close();
		}
		return id;
	}

	public int getDbVersion() {
		return DATABASE_VERSION;
	}

	/**
	 * Internal class used to implement guidance to work with DB Helper
	 * functions.
	 */
	static final class CapexDBHelper extends SQLiteOpenHelper {

		/**
		 * Defines the name of the DB file
		 */
		private final static String CAPEX_DB = "Accessory.db";

		/**
		 * Public constructor
		 *
		 * @param context
		 *            of the application
		 */
		public CapexDBHelper(Context context) {
			// A change in DATABASE_VERSION makes SQLiteOpenHelper call onUpgrade or onDowngrade,
			// and both drop all stored data.
			super(context, CAPEX_DB, null, DATABASE_VERSION);
		}

		/**
		 * Creates the table structure
		 *
		 * @param db
		 *            of the the SQLite DB that this class references to do DB
		 *            operations
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Create the database table(s)
			try {

				// One catch covers all three statements, so the first failure skips the remaining
				// creates and is only logged.
				db.execSQL(DEVICE);
				db.execSQL(SERVICE);
				db.execSQL(CHANNEL);
			} catch (SQLException e) {
				SALog.e(TAG, "Error in creating table : " + e.toString());
			}
		}

		/**
		 * Drops all tables and recreates them when the schema version has
		 * changed.
		 *
		 * @param db
		 *            of the the SQLite DB that this class references to do DB
		 *            operations
		 * @param oldVersion
		 *            of the installed DB
		 * @param newVersion
		 *            of the DB schema expected by this code
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// This runs inside getWritableDatabase, before open() turns foreign keys on, so the
			// reference does not block dropping Device ahead of ServiceDescription. onCreate never
			// creates Profile, and IF EXISTS lets that drop pass either way.
			SALog.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion
					+ ", which will destroy all old data ");
			db.execSQL("DROP TABLE IF EXISTS Device");
			db.execSQL("DROP TABLE IF EXISTS Profile");
			db.execSQL("DROP TABLE IF EXISTS ServiceDescription");
			db.execSQL("DROP TABLE IF EXISTS ChannelDescription");
			onCreate(db);
		}

		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Performs the same drop and recreate as onUpgrade, so returning to an older schema
			// also loses all stored records.
			SALog.w(TAG, "Downgrading database from version " + oldVersion + " to " + newVersion
					+ ", which will destroy all old data ");
			db.execSQL("DROP TABLE IF EXISTS Device");
			db.execSQL("DROP TABLE IF EXISTS Profile");
			db.execSQL("DROP TABLE IF EXISTS ServiceDescription");
			db.execSQL("DROP TABLE IF EXISTS ChannelDescription");
			onCreate(db);
		}
	}

}
