/*
 * Persists one worker AppInfo, an app ID and a version, in the agenttable table of the private
 * ysnp.db database. getAgentDB opens the database and creates the table if sqlite_master has no
 * entry for it. setWorker clears the table before inserting, and getWorker reads the row with the
 * highest _id. After close, getWorker returns null and setWorker returns false.
 */
package com.yahoo.platform.mobile.push;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

class AgentDB {
    private static String[] mastercol = {"type","name"};
    private static String[] col = {"appid", "version"};
    private SQLiteDatabase agentDatabase = null;

    private AgentDB(Context ctx) {
        agentDatabase = ctx.openOrCreateDatabase("ysnp.db", Context.MODE_PRIVATE, null);
        createTable();
    }

    /**
     * Returns null for a null context or when opening the database throws SQLiteException, so
     * callers must check the result.
     */
    public static AgentDB getAgentDB(Context ctx) {
        AgentDB db = null;
        try {
            db = (null == ctx) ? null : new AgentDB(ctx);
        } catch(SQLiteException e) {
            if(Log.sLevel <= 6)
                Log.e("AgentDB", "getAgentDB() - getPushDB error:" + e);
            db = null;
        }
        return db;
    }

    public boolean close() {
        if(null != agentDatabase) {
            agentDatabase.close();
            agentDatabase = null;
        }
        return true;
    }

    public AppInfo getWorker() {
        AppInfo appinfo = null;
        Cursor cursor = null;
        if(null != agentDatabase) {
            try {
                // Sorting by _id descending puts the newest row first; only that row is read, into
                // a two-argument AppInfo without a device ID.
                cursor = agentDatabase.query("agenttable", col, null, null, null, null, "_id DESC");
                if(null != cursor && 0 < cursor.getCount()) {
                    cursor.moveToFirst();
                    appinfo = new AppInfo(cursor.getString(0), cursor.getInt(1));
                }
            } finally {
                if(null != cursor) try {cursor.close();} catch(Exception e) {};
            }
        }
        return appinfo;
    }

    public boolean setWorker(AppInfo appinfo) {
        boolean ret = false;
        if(null == agentDatabase)
            return ret;
        // Clearing first keeps at most one row; a null appinfo just empties the table and returns
        // true.
        agentDatabase.delete("agenttable", null, null);
        ret = true;
        if(null != appinfo) {
            ret = false;
            ContentValues values = new ContentValues();
            values.put("appid", appinfo.mAppID);
            values.put("version", appinfo.mVersion);
            long retId = -1;
            try{
                // insert returns -1 on failure and exceptions are swallowed, so a failed insert
                // returns false with the table already emptied.
                retId = agentDatabase.insert("agenttable", null, values);
            } catch(Exception e) {
            }
            if(retId > -1)
                ret = true;
        }
        return ret;
    }

    private boolean checkexists(String tablename) {
        boolean ret = false;
        Cursor cursor = null;
        try {
            // Looks the name up in SQLite's own catalogue table; any matching row means the table
            // exists.
            cursor = agentDatabase.query("sqlite_master", mastercol, "name=?",
                    new String[]{tablename}, null, null, null);
            if(null != cursor && 0 < cursor.getCount()) {
                ret = true;
            }
        } finally {
            if(null != cursor) try {cursor.close();} catch(Exception e) {};
        }
        return ret;
    }

    private boolean createTable() {
        boolean ret = true;
        if(!checkexists("agenttable")) {
            String cmd = "CREATE TABLE agenttable(" +
                    "   _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT ," +
                    "   appid TEXT UNIQUE NOT NULL DEFAULT ''," +
                    "   version INTEGER NOT NULL DEFAULT 1);";
            try {
                // A failure here is only logged; the method still returns true and the constructor
                // carries on.
                agentDatabase.execSQL(cmd);
            } catch (SQLException e) {
                if(Log.sLevel <= 6)
                    Log.e("AgentDB", e+"");
            }
        }
        return ret;
    }
}
