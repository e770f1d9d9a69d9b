/*
 * Persists pending app-token requests in a private SQLite table, where they stay until removed.
 * Callers add requests (skipping any appID/reqID pair already stored), read them back, look up or
 * change retry counts, and delete them by request, by appID or all at once. A nested helper keeps
 * one instance per database name, creates the table when first built, and opens a fresh database
 * handle for every operation. Every public method locks on that shared helper, opens the database,
 * does its query or write and closes the handle in finally, so CmdQueue objects over the same
 * database serialize their access. SQLite exceptions are caught inside each method rather than
 * passed to the caller.
 */
package com.yahoo.platform.mobile.push;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CmdQueue {
	private DatabaseHelper mDatabaseHelper;

	private static class DatabaseHelper
	{
		/**
		 * Helpers keyed by database name; the Context given with the first request for a name is
		 * the one kept, and later contexts for that name are ignored.
		 */
		private static Map<String, DatabaseHelper> sInstMap = new HashMap<String, DatabaseHelper>();
		private Context mContext;
		private String mDBName;

		/**
		 * Synchronized so two threads asking for the same name at once cannot each build a helper
		 * and run init twice; the returned object is also the lock every CmdQueue method uses.
		 */
		static synchronized DatabaseHelper getInstance(Context context,
				String dbName) {
			DatabaseHelper inst = sInstMap.get(dbName);
			if (inst == null) {
				inst = new DatabaseHelper(context, dbName);
				sInstMap.put(dbName, inst);
			}
			return inst;
		}

		private DatabaseHelper(Context context, String dbName) {
			mContext = context;
			mDBName = dbName;

			init();
		}

		/**
		 * Returns false when the database cannot be opened or the statement fails, and closes the
		 * handle either way; IF NOT EXISTS makes rerunning it harmless when the file already holds
		 * the table.
		 */
		private boolean init() {
			boolean ret = true;
			String cmd;

			SQLiteDatabase db = null;
			try {
				db = mContext.openOrCreateDatabase(mDBName,
						Context.MODE_PRIVATE, null);
				if (db == null) {
					return false;
				}
			} catch (SQLiteException e) {
				if (Log.sLevel <= 6) {
					Log.e("SNPCmdQueue", "init DB exception : " + e);
				}
				return false;
			}

			// getGetAppTokenReq reads columns by numeric index, so those reads rely on this column
			// order and new columns belong at the end.
			cmd = "CREATE TABLE IF NOT EXISTS getAppTokenTable_v1 (id INTEGER PRIMARY KEY AUTOINCREMENT, reqID INTEGER, appID TEXT, expire INTEGER, isBackground INTEGER, tryNum INTEGER);";
			if (Log.sLevel <= 4) {
				Log.i("SNPCmdQueue", "onCreate() - cmd : " + cmd);
			}
			try {
				db.execSQL(cmd);
			} catch (SQLException sqle) {
				if (Log.sLevel <= 6) {
					Log.e("SNPCmdQueue", "create table failed, command : "
							+ cmd);
				}
				ret = false;
			} finally {
				if (db != null) {
					try {
						db.close();
					} catch (Exception e) {
					}
				}
			}

			return ret;
		}

		/**
		 * Opens a new handle on each call instead of keeping one open, so the caller must close
		 * it; returns null when opening throws SQLiteException, and every caller checks for that.
		 */
		SQLiteDatabase getWritableDatabase() {
			SQLiteDatabase db = null;
			try {
				db = mContext.openOrCreateDatabase(mDBName,
						Context.MODE_PRIVATE, null);
			} catch (SQLiteException e) {
				if (Log.sLevel <= 6) {
					Log.e("SNPCmdQueue", "init DB exception : " + e);
				}
			}
			return db;
		}
	}

	/**
	 * All queues share the helper for "ysnp.db", so building many CmdQueue objects creates the
	 * table only once per process.
	 */
	public CmdQueue(Context context) {
		mDatabaseHelper = DatabaseHelper.getInstance(context,
				"ysnp.db");

	}

	/**
	 * Returns true only when insert yields a row id; a duplicate appID/reqID pair, an unavailable
	 * database or a SQLite error all give false.
	 */
	public boolean addGetAppTokenReq(GetAppTokenReq req) {

		boolean ret = false;
		long id = -1;

		synchronized (mDatabaseHelper) {
			SQLiteDatabase db = null;
			Cursor cursor = null;

			try {
				db = mDatabaseHelper.getWritableDatabase();
				if (db == null) {
					return ret;
				}

				ContentValues values = new ContentValues();

				// check existing row with the same appId and reqId
				cursor = db.query("getAppTokenTable_v1", null,
						"appID" + "=? AND "
								+ "reqID" + "=? ",
						new String[] { req.getAppID(),
								Integer.toString(req.getReqID()) }, null, null,
						null);
				// The check and the insert both run under the helper lock, so two callers in this
				// process cannot both see no row and insert the same pair.
				if (cursor == null || cursor.getCount() == 0) {
					values.put("reqID", req.getReqID());
					values.put("appID", req.getAppID());
					values.put("expire", req.getExpire());
					// SQLite has no boolean type, so the flag is stored as 1 or 0 and read back
					// with != 0.
					values.put("isBackground",
							req.getIsBackground() == true ? 1 : 0);
					values.put("tryNum", req.getTryCount());

					id = db.insert("getAppTokenTable_v1", null,
							values);
				}

			} catch (SQLiteException sqle) {
				sqle.printStackTrace();
			} finally {
				if (cursor != null) {
					try {
						cursor.close();
					} catch (Exception e) {
					}
				}

				if (db != null) {
					try {
						db.close();
					} catch (Exception e) {
					}
				}
			}

			if (id != -1) {
				ret = true;
			}

			return ret;
		}
	}

	/**
	 * Returns how many rows were actually inserted; for a list of 3 where one pair is already
	 * stored, the result is 2. There is no transaction, so if a SQLite error stops the loop
	 * halfway, rows already inserted stay and are counted.
	 */
	public int addGetAppTokenReq(List<GetAppTokenReq> list) {
		int insertCntTotal = 0;
		if (list == null) {
			if (Log.sLevel <= 6) {
				Log.e("SNPCmdQueue",
						"addGetAppTokenReq(list) : invalid parameter");
			}
			return insertCntTotal;
		}
		
		synchronized(mDatabaseHelper){
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try{
				db = mDatabaseHelper.getWritableDatabase();
				if (db == null) {
					if (Log.sLevel <= 6) {
						Log.e("SNPCmdQueue",
								"addGetAppTokenReq(list) : failed to get db!");
					}
					return insertCntTotal;
				}
				
				// One ContentValues is reused; each insert puts all five keys again, so no value
				// carries over from the previous request.
				ContentValues values = new ContentValues();
				
				
				int reqNum = list.size();
				long id;
				
				for(int i = 0; i < reqNum; i++){
					GetAppTokenReq req = list.get(i);
					
					// check existing row with the same appId and reqId
					cursor = db.query("getAppTokenTable_v1", null,
							"appID" + "=? AND "
									+ "reqID" + "=? ",
							new String[] { req.getAppID(),
									Integer.toString(req.getReqID()) }, null, null,
							null);
					if (cursor == null || cursor.getCount() == 0) {
						values.put("reqID", req.getReqID());
						values.put("appID", req.getAppID());
						values.put("expire", req.getExpire());
						values.put("isBackground",
								req.getIsBackground() == true ? 1 : 0);
						values.put("tryNum", req.getTryCount());
	
						id = db.insert("getAppTokenTable_v1", null,
								values);
						if(id > 0){
							insertCntTotal++;
						}
					}
					if (cursor != null) {
						try {
							cursor.close();
						} catch (Exception e) {
						}
						// Nulling the cursor after closing keeps the finally block, reached early
						// only by an exception, from closing it a second time.
						cursor = null;
					}
				}
				
			}catch(SQLiteException sqle){
				sqle.printStackTrace();
			}finally{
				if (cursor != null) {
					try {
						cursor.close();
					} catch (Exception e) {
					}
				}

				if (db != null) {
					try {
						db.close();
					} catch (Exception e) {
					}
				}
			}
		}
		
		return insertCntTotal;
	}

	/**
	 * Appends stored rows to the caller's list without removing them and returns how many were
	 * added; a max of 0 or less means no limit, while max 3 over 5 rows adds 3 and returns 3. With
	 * no ORDER BY, SQLite decides which rows a limit picks.
	 */
	public int getGetAppTokenReq(List<GetAppTokenReq> list, int max) {
		int ret = 0;

		synchronized (mDatabaseHelper) {
			SQLiteDatabase db = null;
			Cursor cursor = null;

			db = mDatabaseHelper.getWritableDatabase();
			if (db == null) {
				return ret;
			}

			try {
				cursor = db.query("getAppTokenTable_v1", null, null,
						null, null, null, null);

				if (cursor != null) {
					while (cursor.moveToNext()) {
						// columns: id, reqID, appID, expire, isBackground, tryNum
						GetAppTokenReq req = new GetAppTokenReq(
								cursor.getInt(1),
								cursor.getString(2),
								cursor.getLong(3),
								cursor.getInt(4) != 0,
								cursor.getInt(5), null);
						list.add(req);
						ret++;

						if (max > 0 && ret == max) {
							break;
						}
					}
				}

			} catch (SQLiteException sqle) {
				sqle.printStackTrace();
			} finally {
				try {
					if (cursor != null) {
						cursor.close();
					}

					if (db != null) {
						db.close();
					}
				} catch (Exception e) {
				}

			}

			return ret;

		}
	}

	/*
	 * Remove a SnpGetApptokenRequest with appID and reqID
	 */
	public boolean removeAppTokenReq(GetAppTokenReq req) {
		// A null request deletes every row. Returns false only when the database cannot be opened;
		// after an attempted delete it returns true, even when the delete throws.
		boolean ret = false;

		synchronized (mDatabaseHelper) {
			// about to delete req from db
			SQLiteDatabase db = null;

			try {
				db = mDatabaseHelper.getWritableDatabase();
				if (db == null) {
					return ret;
				}

				if (req != null) {
					if (Log.sLevel <= 4)
						Log.d("SNPCmdQueue", "appID="+req.getAppID()+" reqID="+req.getReqID());
					db.delete(
							"getAppTokenTable_v1",
							"appID" + "=? AND "
									+ "reqID" + "=? ",
							new String[] { req.getAppID(),
									Integer.toString(req.getReqID()) });
				} else {
					db.delete("getAppTokenTable_v1", null, null);
				}

			} catch (SQLiteException sqle) {
				if (Log.sLevel <= 4) {
					Log.d("SNPCmdQueue", 
							"removeAppTokenReq() exception["+sqle+"] appID="
									+ req.getAppID() + " reqID="
									+ req.getReqID());
				}
			} finally {
				if (db != null) {
					try {
						db.close();
					} catch (Exception e) {
					}
				}
			}
			ret = true;
		}

		return ret;
	}

	/*
	 * Remove all previous SnpGetApptokenRequest with appID, or all of them if appID is null
	 */
	public boolean removeAppTokenReq(String appId) {
		// Like the other remover, this returns true whenever the database opened, whether or not
		// any rows matched.
		boolean ret = false;

		synchronized (mDatabaseHelper) {
			SQLiteDatabase db = null;
			try {
				db = mDatabaseHelper.getWritableDatabase();
				if (db == null) {
					return ret;
				}

				if (appId != null) {
					db.delete("getAppTokenTable_v1",
							"appID" + "=? ",
							new String[] { appId });
				} else {
					db.delete("getAppTokenTable_v1", null, null);
				}

			} catch (SQLiteException sqle) {
				sqle.printStackTrace();
			} finally {
				if (db != null) {
					try {
						db.close();
					} catch (Exception e) {
					}
				}
			}
			ret = true;
		}

		return ret;
	}

	/**
	 * Returns tryNum from the first row matching both ids, or -1 when no row matches or the
	 * database cannot be opened; reqId is passed as text, so 7 becomes "7".
	 */
	public int getTryCount(int reqId, String appId) {
		int ret = -1;

		synchronized (mDatabaseHelper) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			String[] cols = { "tryNum" };
			String selection = "reqID" + " = ?" + " AND "
					+ "appID" + " = ?";
			String[] selectionArgs = { reqId + "", appId };
			String table = "getAppTokenTable_v1";
			String groupBy = null;
			String having = null;
			String orderBy = null;
			try {
				db = mDatabaseHelper.getWritableDatabase();
				if (db == null)
					return ret;

				cursor = db.query(table, cols, selection, selectionArgs,
						groupBy, having, orderBy);

				if (cursor != null && cursor.moveToFirst()) {
					ret = cursor.getInt(0);
				}

			} catch (SQLiteException sqle) {
				sqle.printStackTrace();
			} finally {
				try {
					if (cursor != null) {
						cursor.close();
					}

					if (db != null) {
						db.close();
					}
				} catch (Exception e) {
				}
			}
			return ret;
		}
	}

	/**
	 * Sets tryNum on every row with this appID whatever its reqID, so after updateTryCount("a",
	 * 2), getTryCount gives 2 for each request of app "a". A null appID changes nothing and
	 * returns false.
	 */
	public boolean updateTryCount(String appId, int tryCnt) {
		boolean ret = false;
		synchronized (mDatabaseHelper) {
			SQLiteDatabase db = null;

			try {
				db = mDatabaseHelper.getWritableDatabase();
				if (db == null) {
					return ret;
				}

				if (appId == null) {
					return ret;
				}

				ContentValues values = new ContentValues();
				values.put("tryNum", tryCnt);

				db.update("getAppTokenTable_v1", values,
						"appID" + "=? ",
						new String[] { appId });
			} catch (SQLiteException sqle) {
				sqle.printStackTrace();
			} finally {
				if (db != null) {
					try {
						db.close();
					} catch (Exception e) {
					}
				}
			}
		}

		ret = true;
		return ret;
	}

}
