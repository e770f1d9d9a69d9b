/*
 * Persists one push configuration record in a local SQLite database and converts it to and from
 * Config objects. A Config carries a bit mask that chooses which settings it holds. getConfig
 * loads the row with ID 1 and copies only the masked fields into a new Config. setConfig reads the
 * stored row first, then writes masked fields from the Config and every other field from that row,
 * or from built-in defaults when no row exists. createRecordValues and createConfig share the same
 * bit-to-column mapping, default values and cursor column positions, so all three must change
 * together.
 */
package com.yahoo.platform.mobile.push;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

public class SNPConfig {

    /**
     * Default registration URL, used both when seeding a new table and when no stored row can be
     * read; DEFAULT_CFGSERVER plays the same role for the config server column.
     */
    private static String DEFAULT_REGURL = "https://" + "push-register.example:443/reg/device/";
    /**
     * These defaults are stored as integers and turned into booleans by createConfig: IfSaveLog
     * counts as true only at 1, while ifRspStatusQuery counts as true for any non-zero value.
     */
    static int DEFAULT_IFSAVELOG = 0;
    static int DEFAULT_IFRSPSTATEQUERY = 0;
    static String DEFAULT_CFGSERVER = "https://" + "push-register.example:443/config/";

    /**
     * Owns the database file and its schema at version 1. On first creation it seeds row 1 with
     * defaults, so getConfig normally finds a row to read.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, "conf.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Column order is part of the contract: ID is column 0, and the other columns sit at
            // positions 1 to 25 in exactly this order. Every cursor getX index in
            // createRecordValues and createConfig relies on that order, because the queries select
            // all columns, so inserting or reordering a column shifts every later index.
            String cmd = "CREATE TABLE IF NOT EXISTS yahoosnpTable ("
                    + "ID" + " INTEGER PRIMARY KEY, " + "deviceID"
                    + " TEXT, " + "regURL" + " TEXT, " + "subURL"
                    + " TEXT, " + "notifSVRIP" + " TEXT, " + "notifPort"
                    + " INTEGER, " + "keepAlive" + " INTEGER, " + "conRetry"
                    + " INTEGER, " + "conRetryCount" + " INTEGER, "
                    + "serviceCheck" + " INTEGER, " + "serviceRetry"
                    + " INTEGER, " + "getDevIDRetry" + " INTEGER, "
                    + "getDevIDRetryCount" + " INTEGER, " + "isFirstRun"
                    + " INTEGER, " + "IfSaveLog" + " INTEGER, "
                    + "httpConTimeout" + " INTEGER, " + "httpSoTimeout"
                    + " INTEGER, " + "ifRspStatusQuery" + " INTEGER, "
                    + "notifSvrIsSSL" + " INTEGER, "
                    + "cfgTimestamp" + " INTEGER, "
                    + "cfgValidPeriod" + " INTEGER, "
                    + "cfgServer" + " TEXT, "
                    + "getCfgRetry" + " INTEGER, "
                    + "getCfgRetryCount" + " INTEGER, "
                    + "latestMsgID" + " INTEGER, "
                    + "transactionTimeout" + " INTEGER);";
            db.execSQL(cmd);
            // all mask bits set: the row is filled with every default value
            Config cfg = new Config(-1);
            ContentValues values = new ContentValues();
            values.put("ID", Integer.valueOf(1));
            // Defaults go into the Config first, and createRecordValues then copies them out
            // because every bit is set. The seeded row therefore equals what createConfig returns
            // when it has no cursor.
            createConfig(cfg, null);
            createRecordValues(values, null, cfg);
            // Runs on the same handle inside the helper's creation step, so row 1 exists before
            // getConfig or setConfig first queries the table.
            db.insert("yahoosnpTable", null, values);
            if (Log.sLevel <= 4) {
                Log.i("SNPConfig", "onCreate() - cmd : " + cmd);
                Log.i("SNPConfig", "onCreate() - DEFAULT_REGURL: " + values.getAsString("regURL"));
                Log.i("SNPConfig", "onCreate() - DEFAULT_CFGSERVER: " + values.getAsString("cfgServer"));
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (Log.sLevel <= 5) {
                Log.w("SNPConfig", "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
            }
            // Dropping the table discards every stored value, including the device ID; onCreate
            // then reseeds row 1 with defaults only.
            db.execSQL("DROP TABLE IF EXISTS yahoosnpTable");
            onCreate(db);
        }
    }

    /**
     * Each SNPConfig has its own helper, but the methods lock on the helper class, so all
     * instances in the process serialize their database access.
     */
    private DatabaseHelper mDatabaseHelper;

    public SNPConfig(Context context) {
        mDatabaseHelper = new DatabaseHelper(context);
    }

    /**
     * Returns a Config holding the fields selected by mask, filled from row 1 when it can be read
     * and from defaults otherwise; it never returns null. Example: mask 0x1 gives a Config whose
     * device ID is the stored string, or null when the query fails; this method sets no other
     * field.
     */
    public Config getConfig(int mask) {
        SQLiteDatabase db = null;
        Cursor c = null;
        Config cfg = null;
        // getConfig and setConfig share this class-level lock, so within this process a read never
        // overlaps a write made through another SNPConfig instance.
        synchronized (DatabaseHelper.class) {
            try {
                db = mDatabaseHelper.getReadableDatabase();
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                qb.setTables("yahoosnpTable");
                qb.appendWhere("ID=1");
                c = qb.query(db, null, null, null, null, null, null);
                if ((c != null) && (c.moveToFirst())) {
                    cfg = new Config(mask);
                    createConfig(cfg, c);
                }
            }
            catch (SQLiteException e) {
                if (Log.sLevel <= 6) {
                    Log.e("SNPConfig", "getConfig() exception:" + e);
                }
            }
            finally {
                // fall back to default values when no record could be read
                if (cfg == null) {
                    cfg = new Config(mask);
                    createConfig(cfg, null);
                }
                // The database is closed after every call and reopened on the next one. Close
                // failures are swallowed so they cannot replace the Config being returned.
                try {
                    if (c != null) {
                        c.close();
                    }
                    if (db != null) {
                        db.close();
                    }
                }
                catch (Exception e) {}
            }
        }
        return cfg;
    }

    /**
     * Writes the masked fields of cfg to row 1 and keeps every other column as it was: when row 1
     * exists its current values are copied through, otherwise defaults fill them. Example: mask
     * 0x10 with a keep-alive of 600000 stores 600000 in keepAlive and rewrites the other columns
     * with the values they already held. Returns false when a SQLite error was caught or the write
     * result was negative.
     */
    public boolean setConfig(Config cfg) {
        SQLiteDatabase db = null;
        Cursor c = null;
        long ret = -1L;
        synchronized (DatabaseHelper.class) {
            try {
                db = mDatabaseHelper.getWritableDatabase();
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                qb.setTables("yahoosnpTable");
                qb.appendWhere("ID=1");
                // Reading the row before writing is what lets unmasked fields keep their stored
                // values; this same cursor is passed to createRecordValues.
                c = qb.query(db, null, null, null, null, null, null);
                ContentValues values = new ContentValues();
                values.put("ID", Integer.valueOf(1));
                // update
                if ((c != null) && (c.moveToFirst())) {
                    createRecordValues(values, c, cfg);
                    // No WHERE clause is given, so every row in the table receives these values,
                    // including ID 1. With CONFLICT_REPLACE, a clash on ID replaces the
                    // conflicting row instead of failing.
                    ret = db.updateWithOnConflict("yahoosnpTable", values, null, null, SQLiteDatabase.CONFLICT_REPLACE);
                }
                else {
                    // Reached when no row 1 exists, so fields with clear bits get defaults; insert
                    // returns -1 on failure, which makes the method return false.
                    createRecordValues(values, null, cfg);
                    ret = db.insert("yahoosnpTable", null, values);
                }
            }
            catch (SQLiteException e) {
                if (Log.sLevel <= 6) {
                    Log.e("SNPConfig", "saveRecord() exception :" + e);
                }
            }
            finally {
                try {
                    if (c != null) {
                        c.close();
                    }
                    if (db != null) {
                        db.close();
                    }
                }
                catch (Exception e) {}
            }
        }
        // ret stays -1 when an exception was caught. An update that matches zero rows returns 0
        // and still counts as success.
        if (ret < 0) {
            if (Log.sLevel <= 6) {
                Log.e("SNPConfig", "saveRecord() - failed to insert record");
            }
            return false;
        }
        return true;
    }

    /**
     * Builds the full column set for a write: for each set mask bit the value comes from cfg,
     * otherwise from cursor c, or from the default when c is null. Some bits carry two columns:
     * 0x8 covers server address and port, while 0x20, 0x200 and 0x100000 each cover an interval
     * and its retry count. These defaults must match those in createConfig, so that a row written
     * without a cursor reads back as the same values.
     */
    private static void createRecordValues(ContentValues values, Cursor c, Config cfg) {
        int mask = cfg.getMask();

        if ((mask & 0x1) != 0) {
            values.put("deviceID", cfg.getDeviceID());
        }
        else {
            // With no cursor and a clear bit, the device ID is stored as null, the same value
            // createConfig gives by default.
            values.put("deviceID", (c != null)?c.getString(1):null);
        }

        if ((mask & 0x2) != 0) {
            values.put("regURL", cfg.getRegURL());
        }
        else {
            values.put("regURL", (c != null)?c.getString(2):DEFAULT_REGURL);
        }

        if ((mask & 0x4) != 0) {
            values.put("subURL", cfg.getSubURL());
        }
        else {
            values.put("subURL", (c != null)?c.getString(3):"https://push-register.example:443/reg/app/");
        }

        if ((mask & 0x8) != 0) {
            values.put("notifSVRIP", cfg.getNotifSvrIP());
            values.put("notifPort", Integer.valueOf(cfg.getNotifSvrPort()));
        }
        else {
            values.put("notifSVRIP", (c != null)?c.getString(4):"push-connector.example");
            values.put("notifPort", Integer.valueOf((c != null)?c.getInt(5):8996));
        }

        if ((mask & 0x10) != 0) {
            values.put("keepAlive", Long.valueOf(cfg.getKeepAliveInterval()));
        }
        else {
            values.put("keepAlive", Long.valueOf((c != null)?c.getLong(6):900000L));
        }

        if ((mask & 0x20) != 0) {
            values.put("conRetry", Long.valueOf(cfg.getConRetryInterval()));
            values.put("conRetryCount", Integer.valueOf(cfg.getConRetryCount()));
        }
        else {
            values.put("conRetry", Long.valueOf((c != null)?c.getLong(7):5000L));
            values.put("conRetryCount", Integer.valueOf((c != null)?c.getInt(8):10));
        }

        if ((mask & 0x80) != 0) {
            values.put("serviceCheck", Long.valueOf(cfg.getServiceCheckInterval()));
        }
        else {
            values.put("serviceCheck", Long.valueOf((c != null)?c.getLong(9):1800000L));
        }

        if ((mask & 0x100) != 0) {
            values.put("serviceRetry", Long.valueOf(cfg.getServiceRetryInterval()));
        }
        else {
            values.put("serviceRetry", Long.valueOf((c != null)?c.getLong(10):10000L));
        }

        if ((mask & 0x200) != 0) {
            values.put("getDevIDRetry", Long.valueOf(cfg.getGetDeviceIDRetryInterval()));
            values.put("getDevIDRetryCount", Integer.valueOf(cfg.getGetDeviceIDRetryCount()));
        }
        else {
            values.put("getDevIDRetry", Long.valueOf((c != null)?c.getLong(11):10000L));
            values.put("getDevIDRetryCount", Integer.valueOf((c != null)?c.getInt(12):10));
        }

        if ((mask & 0x400) != 0) {
            // Set flags are put as Boolean and fallbacks as Integer; ContentValues binds a Boolean
            // as 1 or 0, so both forms land in the INTEGER column as numbers that createConfig can
            // decode.
            values.put("isFirstRun", Boolean.valueOf(cfg.getIsFirstRun()));
        }
        else {
            values.put("isFirstRun", Integer.valueOf((c != null)?c.getInt(13):1));
        }

        if ((mask & 0x800) != 0) {
            values.put("IfSaveLog", Boolean.valueOf(cfg.getIfSaveLog()));
        }
        else {
            values.put("IfSaveLog", Integer.valueOf((c != null)?c.getInt(14):DEFAULT_IFSAVELOG));
        }

        if ((mask & 0x1000) != 0) {
            values.put("httpConTimeout", Integer.valueOf(cfg.getHttpConTimeout()));
        }
        else {
            values.put("httpConTimeout", Integer.valueOf((c != null)?c.getInt(15):30000));
        }
        if ((mask & 0x2000) != 0) {
            values.put("httpSoTimeout", Integer.valueOf(cfg.getHttpSoTimeout()));
        }
        else {
            values.put("httpSoTimeout", Integer.valueOf((c != null)?c.getInt(16):30000));
        }
        if ((mask & 0x4000) != 0) {
            values.put("ifRspStatusQuery", Boolean.valueOf(cfg.getIfRspStateQuery()));
        }
        else {
            values.put("ifRspStatusQuery", Integer.valueOf((c != null)?c.getInt(17):DEFAULT_IFRSPSTATEQUERY));
        }

        if ((mask & 0x8000) != 0) {
            values.put("notifSvrIsSSL", Boolean.valueOf(cfg.getNotifSvrIsSSL()));
        }
        else {
            values.put("notifSvrIsSSL", Integer.valueOf((c != null)?c.getInt(18):1));
        }

        if ((mask & 0x20000) != 0) {
            values.put("cfgTimestamp", Long.valueOf(cfg.getCfgTimestamp()));
        }
        else {
            values.put("cfgTimestamp", Long.valueOf((c != null)?c.getLong(19):0L));
        }
        if ((mask & 0x40000) != 0) {
            values.put("cfgValidPeriod", Integer.valueOf(cfg.getCfgValidPeriod()));
        }
        else {
            values.put("cfgValidPeriod", Integer.valueOf((c != null)?c.getInt(20):1440));
        }
        if ((mask & 0x80000) != 0) {
            values.put("cfgServer", cfg.getCfgServer());
        }
        else {
            values.put("cfgServer", (c != null)?c.getString(21):DEFAULT_CFGSERVER);
        }
        if ((mask & 0x100000) != 0) {
            values.put("getCfgRetry", Long.valueOf(cfg.getGetCfgRetryInterval()));
            values.put("getCfgRetryCount", Integer.valueOf(cfg.getGetCfgRetryCount()));
        }
        else {
            values.put("getCfgRetry", Long.valueOf((c != null)?c.getLong(22):5000L));
            values.put("getCfgRetryCount", Integer.valueOf((c != null)?c.getInt(23):3));
        }
        if ((mask & 0x200000) != 0) {
            values.put("latestMsgID", Integer.valueOf(cfg.getLatestMsgID()));
        }
        else {
            values.put("latestMsgID", Integer.valueOf((c != null)?c.getInt(24):0));
        }

        if ((mask & 0x400000) != 0) {
            values.put("transactionTimeout", Integer.valueOf(cfg.getTransactionTimeout()));
        }
        else {
            values.put("transactionTimeout", Integer.valueOf((c != null)?c.getInt(25):2));
        }

    }

    /**
     * Copies stored or default values into cfg for each set mask bit and leaves the fields of
     * clear bits untouched. Flags are decoded from integers: isFirstRun and IfSaveLog are true
     * only when exactly 1, while ifRspStatusQuery and notifSvrIsSSL are true for any non-zero
     * value. Example: mask 0x20 with c null calls setConRetryInterval(5000, 10).
     */
    private static void createConfig(Config cfg, Cursor c) {
        int mask = cfg.getMask();

        if ((mask & 0x1) != 0) {
            cfg.setDeviceID((c != null)?c.getString(1):null);
        }
        if ((mask & 0x2) != 0) {
            cfg.setRegURL((c != null)?c.getString(2):DEFAULT_REGURL);
        }
        if ((mask & 0x4) != 0) {
            cfg.setSubURL((c != null)?c.getString(3):"https://push-register.example:443/reg/app/");
        }
        if ((mask & 0x8) != 0) {
            cfg.setNotifSvr((c != null)?c.getString(4):"push-connector.example",
                    (c != null)?c.getInt(5):8996);
        }
        if ((mask & 0x10) != 0) {
            cfg.setKeepAliveInterval((c != null)?c.getLong(6):900000L);
        }

        if ((mask & 0x20) != 0) {
            cfg.setConRetryInterval((c != null)?c.getLong(7):5000L,
                                    (c != null)?c.getInt(8):10);

        }
        if ((mask & 0x80) != 0) {
            cfg.setServiceCheckInterval((c != null)?c.getLong(9):1800000L);

        }
        if ((mask & 0x100) != 0) {
            cfg.setServiceRetryInterval((c != null)?c.getLong(10):10000L);
        }

        if ((mask & 0x200) != 0) {
            cfg.setGetDeviceIDRetryInterval((c != null)?c.getLong(11):10000L,
                                            (c != null)?c.getInt(12):10);

        }
        if ((mask & 0x400) != 0) {
            int isFirsetRun = (c != null)?c.getInt(13):1;
            cfg.setIsFirstRun((isFirsetRun == 1)?true:false);
        }
        if ((mask & 0x800) != 0) {
            int ifSaveLog = (c != null)?c.getInt(14):DEFAULT_IFSAVELOG;
            cfg.setIfSaveLog((ifSaveLog == 1)?true:false);
        }
        if ((mask & 0x1000) != 0) {
            int httpConTimeout = (c != null)?c.getInt(15):30000;
            cfg.setHttpConTimeout(httpConTimeout);
        }
        if ((mask & 0x2000) != 0) {
            int httpSoTimeout = (c != null)?c.getInt(16):30000;
            cfg.setHttpSoTimeout(httpSoTimeout);
        }
        if ((mask & 0x4000) != 0) {
            int ifRspStateQuery = (c != null)?c.getInt(17):DEFAULT_IFRSPSTATEQUERY;
            cfg.setIfRspStateQuery((ifRspStateQuery == 0)?false:true);
        }
        if ((mask & 0x8000) != 0) {
            int notifSvrIsSSL = (c != null)?c.getInt(18):1;
            cfg.setNotifSvrIsSSL((notifSvrIsSSL == 0)?false:true);
        }
        if ((mask & 0x20000) != 0) {
            long cfgTimestamp = (c != null)?c.getLong(19):0;
            cfg.setCfgTimestamp(cfgTimestamp);
        }
        if ((mask & 0x40000) != 0) {
            int cfgValidPeriod = (c != null)?c.getInt(20):1440;
            cfg.setCfgValidPeriod(cfgValidPeriod);
        }
        if ((mask & 0x80000) != 0) {
            String cfgServer = (c != null)?c.getString(21):DEFAULT_CFGSERVER;
            cfg.setCfgServer(cfgServer);
        }
        if ((mask & 0x100000) != 0) {
            cfg.setGetCfgRetryInterval((c != null)?c.getLong(22):5000L,
                    (c != null)?c.getInt(23):3);

        }
        if ((mask & 0x200000) != 0) {
            int latestMsgID = (c != null)?c.getInt(24):0;
            cfg.setLatestMsgID(latestMsgID);
        }
        if ((mask & 0x400000) != 0) {
            int transactionTimeout = (c != null)?c.getInt(25):2;
            cfg.setTransactionTimeout(transactionTimeout);
        }
    }
}
