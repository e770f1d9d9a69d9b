/*
 * Records which app IDs are present in the agent_state_record table of ysnp.db, the same database
 * file AgentDB uses. Each public method opens a new connection through the shared DatabaseHelper,
 * works under a lock on that helper, and closes the connection in finally. Calls from different
 * AgentStateRecorder instances therefore run one at a time. Adds skip IDs already stored, so the
 * table acts as a set. SQLiteException is swallowed, leaving each method's default result of
 * false, 0 or an empty list.
 */
package com.yahoo.platform.mobile.push;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.List;

public class AgentStateRecorder {

    private DatabaseHelper mDBHelper;

    /**
     * One instance per process: the context and database name of the first getInstance call are
     * kept, and later arguments are ignored.
     */
    private static class DatabaseHelper {

        private static DatabaseHelper sInst;

        private String mDBName;
        private Context mContext;

        /**
         * Synchronized so two threads making the first call cannot create two instances.
         */
        static synchronized DatabaseHelper getInstance(Context context, String dbName) {

            if (null == sInst) {
                sInst = new DatabaseHelper(context, dbName);
            }

            return sInst;
        }

        private DatabaseHelper(Context context, String dbName) {

            mContext = context;
            mDBName = dbName;

            init();
        }

        /**
         * Runs once, from the constructor, to create the table and then close the connection; the
         * constructor does not check its false result on failure.
         */
        private boolean init() {

            SQLiteDatabase db = null;

            boolean ret = false;

            try {

                db = mContext.openOrCreateDatabase(mDBName, Context.MODE_PRIVATE, null);
                // ret is still false here, so a null database reports failure.
                if (db == null) {
                    return ret;
                }
            } catch (SQLiteException e) {

                if (Log.sLevel <= 6)
                    Log.e("AgentStateRecorder", "init DB exception : " + e);
                return false;
            }
            ret = true;

            // IF NOT EXISTS lets this run without error when the table was created by an earlier
            // process.
            String cmd = "CREATE TABLE IF NOT EXISTS agent_state_record (" + "colum_id INTEGER PRIMARY KEY AUTOINCREMENT, " + "colum_appid TEXT);";

            if (Log.sLevel <= 4)
                Log.i("AgentStateRecorder", "onCreate() - cmd : " + cmd);

            try {
                if (null != db) {
                    db.execSQL(cmd);
                }
            } catch (SQLException e) {

                ret = false;
                if (Log.sLevel <= 6) {
                    Log.e("AgentStateRecorder", "create table failed, command : " + cmd);
                }
            } finally {
                if (null != db) {
                    try {
                        db.close();
                    } catch (Exception e) {
                        ;
                    }
                }
            }
            return ret;
        }

        /**
         * Despite the name, this opens a fresh connection on every call and returns null if
         * opening fails; the caller owns the connection and must close it.
         */
        SQLiteDatabase getWritableDatabase() {

            SQLiteDatabase db = null;

            try {
                db = mContext.openOrCreateDatabase(mDBName, Context.MODE_PRIVATE, null);
            } catch (SQLiteException e) {

                if (Log.sLevel <= 6)
                    Log.e("AgentStateRecorder", "init DB exception : " + e);
            }
            return db;
        }
    }

    /**
     * Every instance shares the helper singleton, so they all lock the same object and use the
     * same file.
     */
    public AgentStateRecorder(Context context) {
        mDBHelper = DatabaseHelper.getInstance(context, "ysnp.db");
    }

    public boolean addRecord(String appID) {

        boolean ret = false;
        SQLiteDatabase db = null;

        synchronized (mDBHelper) {

            try {
                db = mDBHelper.getWritableDatabase();

                // Returns false without inserting when the ID is already stored, and refuses
                // writes on a read-only connection.
                if (null == db || db.isReadOnly() || checkAgent(db, appID)) {
                    return ret;
                }

                ContentValues values = new ContentValues();
                values.put("colum_appid", appID);

                // insert returns the new row ID, or -1 on failure.
                if (db.insert("agent_state_record", null, values) > -1) {
                    ret = true;
                }

            } catch (SQLiteException e) {

            } finally {
                if (null != db) {
                    try {
                        db.close();
                    } catch (Exception e) {
                    }
                }
            }

            return ret;
        }
    }

    /**
     * Returns how many IDs were inserted, and checks each ID against rows added earlier in the
     * same loop. With an empty table, [a, b, a] inserts a and b and returns 2. A null list returns
     * 0, and an exception partway through returns the count reached so far.
     */
    public int addRecord(List<String> appIDList) {

        int ret = 0;
        SQLiteDatabase db = null;
        synchronized (mDBHelper) {

            try {

                db = mDBHelper.getWritableDatabase();

                if (null == db || db.isReadOnly()) {
                    return ret;
                }

                if (null != appIDList) {

                    int size = appIDList.size();
                    for (int i = 0; i < size; i++) {

                        String appID = appIDList.get(i);

                        if (checkAgent(db, appID)) {
                            continue;
                        }

                        ContentValues values = new ContentValues();
                        values.put("colum_appid", appID);

                        if (db.insert("agent_state_record", null, values) > -1) {
                            ret++;
                        }
                    }
                }

            } catch (SQLiteException e) {

            } finally {
                if (null != db) {
                    try {
                        db.close();
                    } catch (Exception e) {
                    }
                }
            }
            return ret;
        }
    }

    /**
     * A null appID deletes every row; the result is true even when no row matched.
     */
    public boolean removeRecord(String appID) {

        SQLiteDatabase db = null;
        boolean ret = false;
        synchronized (mDBHelper) {

            try {
                db = mDBHelper.getWritableDatabase();

                if (null == db || db.isReadOnly()) {
                    return ret;
                }

                if (null != appID) {
                    db.delete("agent_state_record", "colum_appid=? ", new String[]{appID});
                } else {
                    db.delete("agent_state_record", null, null);
                }

                ret = true;
            } catch (SQLiteException e) {

            } finally {
                if (null != db) {
                    try {
                        db.close();
                    } catch (Exception e) {
                    }
                }
            }
            return ret;
        }
    }

    /**
     * Returns the total of rows deleted for the listed IDs; a null list clears the whole table but
     * still returns 0.
     */
    public int removeRecord(List<String> appIDList) {

        int ret = 0;
        SQLiteDatabase db = null;
        synchronized (mDBHelper) {

            try {

                db = mDBHelper.getWritableDatabase();

                if (null == db || db.isReadOnly()) {
                    return ret;
                }

                if (null != appIDList) {

                    int size = appIDList.size();
                    for (int i = 0; i < size; i++) {

                        String appID = appIDList.get(i);

                        // Each delete's affected-row count is added, so an ID listed twice counts
                        // its rows once, because the second delete finds none.
                        ret += db.delete("agent_state_record", "colum_appid=? ", new String[]{appID});
                    }
                } else {
                    db.delete("agent_state_record", null, null);
                }

            } catch (SQLiteException e) {

            } finally {
                if (null != db) {
                    try {
                        db.close();
                    } catch (Exception e) {
                    }
                }
            }

            return ret;
        }
    }

    /**
     * Only reads, so unlike the add and remove methods it does not reject a read-only connection.
     */
    public boolean isExist(String appID) {

        boolean ret = false;
        SQLiteDatabase db = null;

        synchronized (mDBHelper) {

            try {

                db = mDBHelper.getWritableDatabase();

                if (null == db) {
                    return ret;
                }

                ret = checkAgent(db, appID);

            } catch (SQLiteException e) {

            } finally {
                if (null != db) {
                    try {
                        db.close();
                    } catch (Exception e) {
                    }
                }
            }

            return ret;
        }
    }

    /**
     * Counts the rows by querying them all; returns 0 when the database cannot be opened or the
     * query throws.
     */
    public int getCount() {

        int ret = 0;
        synchronized (mDBHelper) {

            SQLiteDatabase db = mDBHelper.getWritableDatabase();

            if (db != null) {

                Cursor c = null;
                try {
                    c = db.query("agent_state_record", null, null, null, null, null, null);

                    if (c != null) {
                        ret = c.getCount();
                    }
                } catch (SQLiteException e) {
                    ret = 0;
                } finally {

                    try {
                        if (c != null) {
                            c.close();
                        }

                        if (db != null) {
                            db.close();
                        }
                    } catch (Exception e) {
                        ;
                    }
                }
            }

            return ret;
        }
    }

    /**
     * Always returns a list, which is empty when the database cannot be opened or the query fails;
     * IDs collected before an exception are kept.
     */
    public List<String> getRunningApp() {

        synchronized (mDBHelper) {

            List<String> appList = new ArrayList<String>();

            SQLiteDatabase db = mDBHelper.getWritableDatabase();

            if (db != null) {

                Cursor c = null;
                try {

                    c = db.query("agent_state_record", null, null, null, null, null, null);

                    if (c != null) {

                        while (c.moveToNext()) {

                            // The column index is looked up by name because the query selects all
                            // columns.
                            String appid = c.getString(c.getColumnIndex("colum_appid"));

                            appList.add(appid);
                        }
                    }
                } catch (SQLiteException e) {
                } finally {

                    try {
                        if (c != null) {
                            c.close();
                        }

                        if (db != null) {
                            db.close();
                        }
                    } catch (Exception e) {
                        ;
                    }
                }
            }

            return appList;
        }
    }

    /**
     * The caller supplies and later closes the connection; only the cursor is closed here.
     */
    private boolean checkAgent(SQLiteDatabase db, String appID) {

        boolean ret = false;
        Cursor c = null;
        try {

            c = db.query("agent_state_record", null, "colum_appid=? ", new String[]{appID}, null, null, null);

            if (null != c && 0 < c.getCount()) {
                ret = true;
            }

        } finally {

            if (null != c) try {
                c.close();
            } catch (Exception e) {
            }
            ;
        }

        return ret;
    }
}
