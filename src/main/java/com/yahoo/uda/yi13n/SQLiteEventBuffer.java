/*
 * Persists analytics events in a local SQLite table, EventLog, and reads them back in batches for
 * upload. startup picks a database file name, which is per-process when the process name differs
 * from the package name. It then creates the database or copies a template one, compiles the
 * insert and count statements, and calls startQueueThread. Events enter eventQueue through
 * addEvent; sessionizeAndPersist adds location to start and active events and writes them with
 * appendToDB. prepareToFlush collects up to a batch of rows as JSON with their ids for a later
 * commitDelete, while trim drops the oldest rows once the table passes twice maxNumRows.
 */
package com.yahoo.uda.yi13n;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A concrete impl of a beacon queue, based on sqlite
 * 
 */
public class SQLiteEventBuffer extends EventBuffer {
	/**
	 * Batch cap for prepareToFlush, which overwrites it on every call with either
	 * MAX_ROWS_TO_SEND_UPPER_BOUND or 100, so this starting value never takes effect there.
	 */
	private static int MAX_ROWS_TO_SEND = 100;
	/**
	 * Only setMaxRowsToSend changes this, and only upward.
	 */
	private static int MAX_ROWS_TO_SEND_UPPER_BOUND = 1000;
	/**
	 * Not final: setDBName replaces it with the process name, and DBHelper reads whatever value is
	 * current when it is constructed.
	 */
	private static String DATABASE_NAME = "YI13N";
	/**
	 * Asset name of the template database; it stays fixed even after DATABASE_NAME is changed.
	 */
	private static String DATABASE_TEMPLATE_NAME = "YI13N";
	private DBHelper dbhelper = null;
	SQLiteDatabase dbpointer = null;
	/**
	 * startup raises any value below 1024 to 1024; needsToFlush compares the row count against it
	 * and trim against twice it.
	 */
	int maxNumRows = 1024;
	private SQLiteStatement insertStmt = null;
	private SQLiteStatement rowCountStmt = null;
	/**
	 * Starts true; a failed createDataBase sets it false, and startup then stores the retry's
	 * result here.
	 */
	private volatile boolean dbOpen = true;
	
	/**
	 * Run in order by DBHelper.onCreate and after a template copy: the legacy RowCount table and
	 * two triggers are dropped, then EventLog and its timestamp index are created.
	 */
	private static final String[] creates = new String[] {
			"DROP TABLE IF EXISTS RowCount;",
			"DROP TRIGGER IF EXISTS test_trigger_update;",
			"DROP TRIGGER IF EXISTS test_trigger_del;",
			"CREATE TABLE IF NOT EXISTS EventLog (ID INTEGER PRIMARY KEY AUTOINCREMENT, TIMESTAMP INTEGER, ETYPE INTEGER, SPACEID INTEGER, PAGEPARAMS TEXT NOT NULL, LINKVIEWS TEXT NOT NULL, CLICKINFO TEXT NOT NULL, LOGLEVEL INTEGER, RESERVED TEXT NOT NULL);",
			"CREATE INDEX IF NOT EXISTS eventlog_ts_idx ON EventLog (timestamp ASC);" };

	@Override
	public void startup(int maxRows) {
		/*
		 * Secondary processes of a multi-process Android application store
		 * their DB under the process name instead of YI13N, so that they don't
		 * start up looking like a fresh launch (first install).
		 */
		synchronized(this) {

			// A non-null dbpointer means startup already ran, so a second call only logs and
			// leaves the open database in place.
			if (dbpointer != null) {
				InternalLogger.log("YI13N Error: dbpointer was not null!");
				return;
			} else {
				// allows queue thread object to start up the queue thread
				queueThreadShouldRun = true;
				String processName = getProcessName();

				// Example: maxRows 500 becomes 1024, while 5000 is kept as is.
				maxNumRows = maxRows;
				if (maxNumRows < 1024) {
					maxNumRows = 1024;
				}
				String packageName = getAppName(YI13N.getInstance().appContext);
				if (YI13N.getInstance().getConsoleLoggingEnabled()) {
					InternalLogger.log("sqlite max rows: " + maxNumRows);
				}

				// Same monitor as the outer block; Java locks are reentrant, so this nesting adds
				// no further exclusion.
				synchronized (this) {
					// A process name other than the app package name means we are
					// running in another process of a multi-process app.
					if((!ULTUtils.isEmpty(processName)) && (!ULTUtils.isEmpty(packageName))){
						// When the names differ, for example a process named after the package
						// plus a suffix, setDBName changes the static DATABASE_NAME, so this
						// process checks, copies and opens its own file.
						if(!processName.equals(packageName)){
							//It's a multi-process app.
							//Let's make different DB names for different processes!
							setDBName(processName);
							if (YI13N.getInstance().getConsoleLoggingEnabled())
								InternalLogger.log("YI13N SQLiteEventBuffer : processName and packageName doesn't match. Must be a multi-process application. DB file is named to be " + processName);
						}
					}
					// A failed first attempt sets dbOpen to false, and the retry result then
					// decides it, so the block below reports the outcome of the last attempt.
					if (!createDataBase()) {
						// A second attempt; its result alone decides whether the queue thread
						// starts below.
						dbOpen = createDataBase(); // retry this once more before marking
						// the db as not insertable
					}
				}
				// If the first attempt succeeded, dbOpen still holds its initial true.
				if (dbOpen) {
					startQueueThread();
					YI13N.getInstance().dbCreatedSuccessfully = true;
				} else {
					YI13N.getInstance().dbCreatedSuccessfully = false;
					YI13N.getInstance().logInternal("Failed to create DB. This user can not be tracked",
							null);
				}
				// Set after both outcomes, so it marks that initialization was attempted rather
				// than that it succeeded.
				YI13N.getInstance().dbInitTried = true;
			}
		}
	}

	/**
	 * Returns false only when a SQLiteException escapes the copy-and-open steps; in that case the
	 * helper is closed and dbOpen is cleared.
	 */
	private synchronized boolean createDataBase() {
		boolean result = true;
		boolean isDbCopiedFromAssets = false;
		// A failed template copy is not fatal here: DBHelper still opens or creates DATABASE_NAME,
		// and onCreate builds the schema for a new file.
		try {
			// Only copy the template database if there is no DB found!!!
			if (!checkDbExist(DATABASE_NAME)) {
				if (copyDataBase(DATABASE_TEMPLATE_NAME, DATABASE_NAME)) {
					// copy database successfully!
					isDbCopiedFromAssets = true;
				}
			}

			dbhelper = new DBHelper(YI13N.getInstance().appContext);
			dbpointer = dbhelper.getWritableDatabase();
			// A copied template gets the same schema statements as onCreate, so EventLog and its
			// index exist whatever the template held.
			if (isDbCopiedFromAssets && (dbpointer != null)) {
				// execute SQL statements to create tables, triggers and indexes
				for (int i = 0; i < creates.length; i++) {
					dbpointer.execSQL(creates[i]);
				}
				if (YI13N.getInstance().getConsoleLoggingEnabled()) {
					InternalLogger
							.log("YI13N SQLiteEventBuffer : DB file "
									+ DATABASE_NAME
									+ " is copied successfully and sqlite statements inside oncreate() are executed");
				}

			}
			// Both statements are compiled against this dbpointer and reused by appendToDB and
			// getEventLogRowCount for the life of the connection.
			if (dbpointer != null) {
				insertStmt = dbpointer
						.compileStatement("INSERT INTO EventLog (ID, TIMESTAMP, ETYPE, SPACEID, PAGEPARAMS, LINKVIEWS, CLICKINFO, LOGLEVEL, RESERVED) VALUES (NULL, ?, ?, ?, ?, ?, ?, ?, ?)");
				rowCountStmt = dbpointer
						.compileStatement("SELECT COUNT(id) FROM EventLog");

			}

		} catch (SQLiteException e1) {
			YI13N.getInstance().logInternalException("createDataBase",
					ULTUtils.generateStackTrace(e1));
			if (YI13N.getInstance().getConsoleLoggingEnabled())
				InternalLogger
						.log("YI13N SQLiteEventBuffer : exception happened when trying to access the real database. Exception: "
								+ e1.toString());
			// Closing the helper before reporting failure lets startup's retry build a fresh
			// DBHelper and connection.
			if (dbhelper != null) {
				try {
					dbhelper.close();
				} catch (IllegalStateException e) {
					YI13N.getInstance().logInternalException("createDataBase",
							ULTUtils.generateStackTrace(e));
					if (YI13N.getInstance().getConsoleLoggingEnabled())
						InternalLogger
								.log("YI13N SQLiteEventBuffer : Illegal state exception happened when trying to close the database after one failed attempt. Exception: "
										+ e.toString());
				} catch (Exception e2) {
					YI13N.getInstance().logInternalException("createDataBase",
							ULTUtils.generateStackTrace(e2));
					if (YI13N.getInstance().getConsoleLoggingEnabled())
						InternalLogger
								.log("YI13N SQLiteEventBuffer : exception happened when trying to close the database after one failed attempt. Exception: "
										+ e2.toString());
				}
			}
			// Clearing dbOpen here is what makes startup's retry result decide the final state.
			dbOpen = false;
			result = false;
		}
		return result;
	}

	// Check whether the db file exists already
	private boolean checkDbExist(String dbName) {
		// Any exception, such as an empty name or a failed path lookup, is logged and reported as
		// "does not exist", which leads createDataBase to attempt a copy.
		boolean isExist = false;
		try {
			if (!ULTUtils.isEmpty(dbName)) {
				File dbFile = YI13N.getInstance().appContext
						.getApplicationContext().getDatabasePath(dbName);
				if (dbFile.exists()) {
					if (YI13N.getInstance().getConsoleLoggingEnabled())
						InternalLogger
								.log("YI13N SQLiteEventBuffer : DB file "
										+ dbName + " exists");
					isExist = true;
				} else {
					if (YI13N.getInstance().getConsoleLoggingEnabled())
						InternalLogger
								.log("YI13N SQLiteEventBuffer : DB file "
										+ dbName + " doesn't exist");
				}
			}
		} catch (Exception e) {
			YI13N.getInstance().logInternalException("checkDbExist",
					ULTUtils.generateStackTrace(e));
			if (YI13N.getInstance().getConsoleLoggingEnabled())
				InternalLogger
						.log("YI13N SQLiteEventBuffer : exception happened when checking whether we have a DB already. Exception :"
								+ e.toString());
		}

		return isExist;
	}

	// Copy the pre-defined database from assets to an internal storage
	private boolean copyDataBase(String templateDbName, String dbName) {
		// The databases directory is derived by replacing "files" in the app's files directory
		// path, and the copy is written there under dbName.
		boolean result = true;
		try {
			File dbDirec = new File(YI13N.getInstance().appContext
					.getFilesDir().getAbsolutePath()
					.replace("files", "databases"));
			// mkdirs also returns false when the directory already exists; either way the copy
			// goes on, and a missing directory shows up as a FileNotFoundException.
			if (!dbDirec.mkdirs()) {
				dbDirec.mkdirs();
			}
			String dbFile = YI13N.getInstance().appContext.getFilesDir()
					.getAbsolutePath().replace("files", "databases")
					+ File.separator + dbName;

			// Open the template db from assets as the input stream
			InputStream inputFile = YI13N.getInstance().appContext.getAssets()
					.open(templateDbName);

			// Open the empty db as the output stream
			OutputStream myOutput = new FileOutputStream(dbFile);

			// transfer bytes from the input files to the output file
			byte[] buffer = new byte[1024];
			int length;
			// read returns -1 at end of stream, which ends the loop; each pass copies up to 1024
			// bytes.
			while ((length = inputFile.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}

			// Close the streams
			myOutput.flush();
			myOutput.close();
			inputFile.close();
		} catch (FileNotFoundException e1) {
			YI13N.getInstance().logInternalException("copyDataBase",
					ULTUtils.generateStackTrace(e1));
			if (YI13N.getInstance().getConsoleLoggingEnabled())
				InternalLogger
						.log("YI13N SQLiteEventBuffer : copy DB file "
								+ dbName
								+ " failed with exception: "
								+ e1.toString());
			result = false;
		} catch (IOException e2) {
			YI13N.getInstance().logInternalException("checkDbExist",
					ULTUtils.generateStackTrace(e2));
			if (YI13N.getInstance().getConsoleLoggingEnabled())
				InternalLogger
						.log("YI13N SQLiteEventBuffer : copy DB file "
								+ dbName
								+ " failed with exception: "
								+ e2.toString());
			result = false;
		} catch (Exception e3) {
			YI13N.getInstance().logInternalException("checkDbExist",
					ULTUtils.generateStackTrace(e3));
			if (YI13N.getInstance().getConsoleLoggingEnabled())
				InternalLogger
						.log("YI13N SQLiteEventBuffer : copy DB file "
								+ dbName
								+ " failed with exception: "
								+ e3.toString());
			result = false;
		}
		if (YI13N.getInstance().getConsoleLoggingEnabled() && result) {
			InternalLogger.log("YI13N SQLiteEventBuffer : copy DB file "
							+ dbName + " succeeded!");
		}
		return result;
	}

	// Obtain process name
	private String getProcessName() {
		// Reads /proc/<pid>/cmdline, whose arguments are NUL-separated; the loop stops at the
		// first NUL or at end of stream, so only the process name is kept.
		StringBuilder processName = null;

		try {
			BufferedReader cmdlineReader = new BufferedReader(
					new InputStreamReader(new FileInputStream("/proc/"
							+ android.os.Process.myPid() + "/cmdline"),
							"iso-8859-1"));
			try {
				int c;
				processName = new StringBuilder();
				while ((c = cmdlineReader.read()) > 0) {
					processName.append((char) c);
				}
			} finally {
				cmdlineReader.close();
			}
		} catch (Exception e) {
			if (YI13N.getInstance().getConsoleLoggingEnabled())
				InternalLogger
						.log("YI13N SQLiteEventBuffer : getProcessName encountered an exception : "
								+ e.toString());

		}
		// An empty result leaves startup on the default DB name, because the name comparison is
		// skipped when either name is empty.
		return (processName == null) ? "" : processName.toString();
	}

	//Obtain package name.
	private String getAppName(Context context){
		// Returns "" when the package lookup throws.
		String packageName = "";
		try{
			PackageManager packManager = context.getPackageManager();
			PackageInfo packageInfo = packManager.getPackageInfo(context.getPackageName(), 0);
			packageName = packageInfo.packageName;
		}catch (Exception e){
			e.printStackTrace();
		}
		return packageName;
	}

	/**
	 * Every DB method calls this first, so calls made before startup or after a failed open become
	 * no-ops instead of throwing.
	 */
	private boolean logicalStateCheck() {
		if (dbpointer == null || !dbpointer.isOpen()) {
			String err = "YI13N Error: YI13N SQLite not open but attempt to access made.";
			System.err.println(err);
			return false;
		}
		return true;
	}

	
	@Override
	public void cleanup() {
		try{ 
			// Some queue implementations reject clear with UnsupportedOperationException; that
			// case is ignored and the queue keeps its contents.
			eventQueue.clear(); 
		} catch (UnsupportedOperationException uoe){ /* no op */ }
	}
	
	@Override
	public void addEvent(Event e) {
		// offer returns false when the queue cannot take more; the event is then dropped and only
		// an internal log records it.
		if(!eventQueue.offer(e))
		{
			YI13N.getInstance().logInternal("SqliteEventBuffer is not able to add event to queue", null);
		}
	}
	
	@Override 
	public void sessionizeAndPersist(Event event)
	{
		// Only events whose "_E" page parameter names APP_START or APP_ACTIVE get location data.
		if(needLocationData(event)) {
			// geo-location annotation
			LocationTracker.getInstance().annotateLocation(event);
		}
		
		appendToDB(event);
	}
	
	private boolean needLocationData(Event event)
	{
		boolean retVal = false;
		
		// Each link is null-checked, so events without ult or page params skip location annotation
		// instead of throwing.
		if(event != null && event.ult != null && event.ult.pp != null && event.ult.pp.get("_E") != null) {
			Object eventNameObj = event.ult.pp.get("_E");
			String eventName = eventNameObj.toString();
			
			// The match ignores case, so "app_start" counts the same as "APP_START".
			if(!ULTUtils.isEmpty(eventName) && (YI13N.LifeCycleEventType.APP_START.toString().equalsIgnoreCase(eventName) || YI13N.LifeCycleEventType.APP_ACTIVE.toString().equalsIgnoreCase(eventName))) {
				retVal = true;
			}
		}
		return retVal;
	}
	
	/**
	 * Create the reserved json field by blending all non-pp, non-lv fields.
	 */
	private static String formatReservedJSON(Event event) {
		// "_ms" is always written; "_loc" and "_telemetry" only when present, and prepareToFlush
		// reads back exactly these keys.
		JSONObject obj = new JSONObject();
		try {
			obj.put("_ms", event.timestamp_ms);
			if(event.location != null)
			{
				obj.put("_loc", event.location.toJSON());
			}
			if(event.telemetry != null)
			{
				obj.put("_telemetry", event.telemetry.toJSON());
			}
		} catch (org.json.JSONException e) {
			e.printStackTrace();
		}
		return obj.toString();
	}

	/**
	 * Parameters 1 to 8 match the VALUES placeholders, and ID is NULL so AUTOINCREMENT assigns it;
	 * every parameter is rebound on each call, so the shared statement carries no stale values
	 * between events.
	 */
	public synchronized void appendToDB(Event e) {
		if (!logicalStateCheck())
			return;
		if (insertStmt == null){
			return;
		}
		try {
			insertStmt.bindLong(1, e.timestamp);
			// Type and priority are stored as enum ordinals, so the stored number depends on enum
			// declaration order; prepareToFlush maps out-of-range type numbers to EVENT.
			insertStmt.bindLong(2, e.type.ordinal());
			insertStmt.bindLong(3, e.spaceid);
			insertStmt.bindString(4, e.ult.pp.toJSON());
			String lv;
			// LINKVIEWS and CLICKINFO are NOT NULL, so missing parts are stored as empty strings,
			// which ultContextFromJSON treats as absent on read.
			if (e.ult.lv != null) {
				lv = e.ult.lv.toJSONArray().toString();
			} else {
				lv = "";
			}
			
			String s;
			if (e.ult.ci != null) {
				s = e.ult.ci.toJSON();
			} else {
				s = "";
			}
			insertStmt.bindString(5, lv);
			insertStmt.bindString(6, s);
			// prepareToFlush does not read the LOGLEVEL column back; it rebuilds every event with
			// INFO.
			insertStmt.bindLong(7, e.priority.ordinal());
			insertStmt.bindString(8, formatReservedJSON(e));
			insertStmt.executeInsert();
		} catch (SQLiteException ex) {
			YI13N.getInstance().logInternalException("appendToDB",
					ULTUtils.generateStackTrace(ex));
			if (YI13N.getInstance().getConsoleLoggingEnabled()) {
				InternalLogger.log("Executed Insertion encountered sqliteException :" + ex.toString());
			}
		}
	}

	/**
	 * Returns 0 when the DB is not open or the count query fails, so needsToFlush then reports
	 * false and trim deletes nothing.
	 */
	private synchronized int getEventLogRowCount() {
		if (!logicalStateCheck())
			return 0;
		int i = 0;
		try {
			i = (int) rowCountStmt.simpleQueryForLong();
		} catch (SQLiteException e) {
			YI13N.getInstance().logInternalException("getEventLogRowCount",
					ULTUtils.generateStackTrace(e));
		}
		return i;
	}
	

	/**
	 * If there are more than twice the max number of rows, delete the oldest
	 * rows down to one and a half times the max
	 */
	@Override
	public synchronized void trim() {
		// Skipped while YQLProxy reports a flush in progress, so rows read into a pending flush
		// are not deleted here.
		if (!logicalStateCheck() || YQLProxy.getFlushOngoingFlag() ) // can't trim if there's a Yql ongoing flush
			return;
		if (YI13N.getInstance().getConsoleLoggingEnabled()) {
			InternalLogger.log("Trimmed event from YI13N");
		}
		int numrows = getEventLogRowCount();
		// Example: with maxNumRows 1024 and 2500 rows, diff = 2500 - 2048 = 452 and delSize = 452
		// + 512 = 964, leaving 1536 rows, which is 1.5 times the max.
		int diff = numrows - 2 * maxNumRows;
		if (YI13N.getInstance().getConsoleLoggingEnabled()) {
			InternalLogger.log("num rows: " + numrows);
		}
		if (diff > 0) {
			int delSize = diff + maxNumRows / 2;

			// Oldest rows are chosen by timestamp, unlike prepareToFlush, which orders by ID.
			final String query = ("rowid IN (SELECT rowid FROM EventLog ORDER BY timestamp ASC LIMIT "
					+ delSize + ")");
			
			try {
				dbpointer.delete("EventLog", query, null);
			} catch (SQLiteException e) {
				YI13N.getInstance().logInternalException("trim",
						ULTUtils.generateStackTrace(e));
			}
			YI13N.getInstance()
					.logInternal("Trim() is triggered for "+Integer.valueOf(delSize).toString()+" events", null);
		}
	}

	@Override
	public synchronized boolean needsToFlush() {
		// Example: with maxNumRows 1024, a table of 1024 rows already needs a flush.
		return (getEventLogRowCount() >= maxNumRows);
	}

	/**
	 * Reads stored events from the DB into a json array and collects their
	 * row ids for a later delete
	 */
	@Override
	public synchronized void prepareToFlush(JSONArray rows,
			ArrayList<Integer> rowsToDel, int maxPayloadSize) {
		if (!logicalStateCheck())
			return;
		// Recomputed on every flush: on Wi-Fi the upper bound, 1000 unless raised, otherwise 100;
		// the field is static, so it is shared across instances.
		MAX_ROWS_TO_SEND = YI13N.getInstance().hasWifi() ? MAX_ROWS_TO_SEND_UPPER_BOUND : 100;
		Cursor cursor = null;
		try {
			// ID order sends rows in insertion order, and the ids collected here are the ones
			// commitDelete removes after upload.
			cursor = dbpointer
					.rawQuery(
							"SELECT ID, TIMESTAMP, ETYPE, SPACEID, PAGEPARAMS, LINKVIEWS, CLICKINFO, LOGLEVEL, RESERVED FROM EventLog ORDER BY ID ASC",
							null);
			if (cursor == null)
				return;

			int rowsPulled = 0;
			// The loop stops at the end of the cursor or at the cap; if an exception stops it part
			// way, the rows already added stay in rows and rowsToDel.
			for (cursor.moveToFirst(); (!cursor.isAfterLast() && (rowsPulled < MAX_ROWS_TO_SEND)); rowsPulled++) {
				long rowid = cursor.getLong(0);
				long ts = cursor.getLong(1);
				long type = cursor.getLong(2);
				long spaceid = cursor.getLong(3);
				String pp = cursor.getString(4);
				String lv = cursor.getString(5);
				String ci = cursor.getString(6);
				//reserved contains _loc _ms _telemetry json
				String reserved = cursor.getString(8);
				
				int ms = 0;
				LocationContext location = null;
				TelemetryContext telemetry = null;
				
				ULTContext ult = ULTContext.ultContextFromJSON(pp, lv, ci);
				if(reserved != null)
				{
					JSONObject reserved_json = null;
					try {
						reserved_json = new JSONObject(reserved);
						// getInt throws when "_ms" is missing, and because it shares this try,
						// "_loc" and "_telemetry" are then not read for that row either.
						ms = reserved_json.getInt("_ms");
						
						if(reserved_json.has("_loc")) {
							location = LocationContext.makeLocationContext((JSONObject)reserved_json.get("_loc"));
						}
						
						if(reserved_json.has("_telemetry")) {
							telemetry = TelemetryContext.makeTelemetryContext((JSONObject)reserved_json.get("_telemetry"));
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} 
				
				// stored event types outside the enum range fall back to EVENT
				int eventType = (int) type;
				// Example: a stored type 7 when EventType has 5 values falls back to EVENT.
				if(eventType < 0 || eventType > (Event.EventType.values().length - 1))
				{
					eventType =  Event.EventType.EVENT.ordinal();
				}
				
				// Every rebuilt event gets INFO priority, and the stored timestamp is narrowed to
				// int.
				Event e = new Event(Event.EventType.values()[eventType], spaceid,
						YI13N.EventPriority.INFO, ult, (int) ts, ms);
				
				e.setLocation(location);
				e.setTelemetry(telemetry);
				
				rows.put(e.toJSONObject());
				rowsToDel.add((int) rowid);
				cursor.moveToNext();
			}
		} catch (SQLiteException e) {
			YI13N.getInstance().logInternalException("prepareToFlush",
					ULTUtils.generateStackTrace(e));
		} catch (RuntimeException e2) {
			YI13N.getInstance().logInternalException("prepareToFlush",
					ULTUtils.generateStackTrace(e2));
		} finally {
			if ((cursor != null)&& !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	@Override
	protected synchronized void commitDelete(ArrayList<Integer> rowsToDel) {
		if (!logicalStateCheck())
			return;
		if (rowsToDel == null || rowsToDel.size() == 0)
			return;
		// Example: ids [3, 4, 9] joined with ',' give the condition "rowid IN (3,4,9)"; a null or
		// empty list returns early, before any delete.
		String joined = ULTUtils.join(rowsToDel, ',');
		final String query  = ("rowid IN ("+ joined + ")");
		
		try {
			dbpointer.delete("EventLog", query, null);
		} catch (SQLiteException e) {
			YI13N.getInstance().logInternalException("commitDelete",
					ULTUtils.generateStackTrace(e));
		}
	}

	/**
	 * Set the number of records to be sent from the DB.
	*/
	protected static void setMaxRowsToSend(int maxNumber) {
		// Only raises the bound: 500 is ignored, while 2000 makes Wi-Fi batches up to 2000 rows.
		if (maxNumber > MAX_ROWS_TO_SEND_UPPER_BOUND)
			MAX_ROWS_TO_SEND_UPPER_BOUND = maxNumber;
	}

	/**
	 * Set DB name
	 */
	private static void setDBName(String dbName){
		// Static, so it affects every DBHelper built afterwards.
		DATABASE_NAME = dbName;
	}


	/**
	 * Database version 2; DATABASE_NAME is read when the helper is constructed.
	 */
	private static class DBHelper extends SQLiteOpenHelper {
		public DBHelper(Context context) {
			super(context, DATABASE_NAME, null, 2);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			for (int i = 0; i < creates.length; i++) {
				db.execSQL(creates[i]);
			}
		}

		/**
		 * Drops only the legacy objects and keeps EventLog and its stored rows.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS RowCount;");
			db.execSQL("DROP TRIGGER IF EXISTS test_trigger_update;");
			db.execSQL("DROP TRIGGER IF EXISTS test_trigger_del;");
		}
	}

}
