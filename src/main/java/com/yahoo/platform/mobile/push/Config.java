/*
 * Holds the push service's settings as typed fields plus an int bitmask, mMask, that records which
 * fields have been set; each setter stores its value and ORs in one fixed bit. The String
 * constructor parses a JSON object and sends each key it finds through the matching setter, so the
 * mask ends up describing exactly which keys were present. getJSONString goes the other way and
 * writes only the keys whose bits are set, so a parsed config can be serialized back with the same
 * keys. Device ID, first-run flag, state-query flag, config timestamp and latest message ID have
 * bits and accessors but no JSON key in either direction.
 */
package com.yahoo.platform.mobile.push;

import org.json.JSONException;
import org.json.JSONObject;

// Notify server config
public class Config {

    // Config fields.
    private String
        mDeviceID, mRegURL, mSubURL, mNotifSvrIP, mCfgServer;
    /**
     * mMask starts at 0, meaning no field has been set; every setter ORs in its own bit and no
     * method in this class clears one.
     */
    private int
        mMask = 0, mNotifSvrPort, mConRetryCount, mLatestMsgID;
    private long
        mKeepAliveInterval, mCfgTimestamp, mConRetryInterval, mServiceCheckInterval, mServiceRetryInterval, mGetDevIDRetryInterval, mGetCfgRetryInterval;
    private int
        mGetDevIDRetryCount, mHttpConTimeout, mHttpSoTimeout, mCfgValidPeriod, mGetCfgRetryCount, mTransactionTimeout;
            
    private boolean
        mIsFirstRun, mIfSaveLog, mIfRspStateQuery, mNotifSvrIsSSL;

    private int
        mLogLevel;

    // Construct a Config instance from json string.
    public Config(String cfgstr) {
        // A null string leaves every field at its Java default and the mask at 0, so getJSONString
        // will return null.
        if (cfgstr != null) {
            try {
                // If the text is not valid JSON this line throws and nothing is set; if a later
                // key has the wrong type, getString/getInt/getLong/getBoolean throws there
                // instead, and the setters already applied keep their values and mask bits.
                JSONObject cfgjson = new JSONObject(cfgstr);
                if (cfgjson.has("regURL")) {
                    setRegURL(cfgjson.getString("regURL"));
                }
                if (cfgjson.has("subURL")) {
                    setSubURL(cfgjson.getString("subURL"));
                }
                // IP and port are stored by one setter under one bit, so both keys must be
                // present; an object with only "notifSVRIP" sets neither field.
                if (cfgjson.has("notifSVRIP") && cfgjson.has("notifPort")) {
                    setNotifSvr(cfgjson.getString("notifSVRIP"), cfgjson.getInt("notifPort"));
                }
                if (cfgjson.has("keepAlive")) {
                    setKeepAliveInterval(cfgjson.getLong("keepAlive"));
                }
                // Interval and count are another required pair: "conRetry" alone leaves both
                // fields and bit 0x20 unset. The devID and cfg retry pairs below follow the same
                // rule.
                if (cfgjson.has("conRetry") && cfgjson.has("conRetryCount")) {
                    setConRetryInterval(cfgjson.getLong("conRetry"), cfgjson.getInt("conRetryCount"));
                }
                if (cfgjson.has("serviceCheck")) {
                    setServiceCheckInterval(cfgjson.getLong("serviceCheck"));
                }
                if (cfgjson.has("serviceRetry")) {
                    setServiceRetryInterval(cfgjson.getLong("serviceRetry"));
                }
                if (cfgjson.has("getDevIDRetry") && cfgjson.has("getDevIDRetryCount")) {
                    setGetDeviceIDRetryInterval(cfgjson.getLong("getDevIDRetry"), cfgjson.getInt("getDevIDRetryCount"));
                }
                if (cfgjson.has("httpConTimeout")) {
                    setHttpConTimeout(cfgjson.getInt("httpConTimeout"));
                }
                if (cfgjson.has("httpSoTimeout")) {
                    setHttpSoTimeout(cfgjson.getInt("httpSoTimeout"));
                }
                if (cfgjson.has("notifSvrIsSSL")) {
                    setNotifSvrIsSSL(cfgjson.getBoolean("notifSvrIsSSL"));
                }
                if (cfgjson.has("cfgValidPeriod")) {
                    setCfgValidPeriod(cfgjson.getInt("cfgValidPeriod"));
                }
                if (cfgjson.has("cfgServer")) {
                    setCfgServer(cfgjson.getString("cfgServer"));
                }
                if (cfgjson.has("getCfgRetry") && cfgjson.has("getCfgRetryCount")) {
                    setGetCfgRetryInterval(cfgjson.getLong("getCfgRetry"), cfgjson.getInt("getCfgRetryCount"));
                }
                if (cfgjson.has("transactionTimeout")) {
                    setTransactionTimeout(cfgjson.getInt("transactionTimeout"));
                }
                if (cfgjson.has("IfSaveLog")) {
                    setIfSaveLog(cfgjson.getBoolean("IfSaveLog"));
                }
                if (cfgjson.has("logLevel")) {
                    setLogLevel(cfgjson.getInt("logLevel"));
                }
            } catch (JSONException e) {
                // The parse error is logged only when the level is ERROR or lower; otherwise it is
                // silently dropped and the partially filled Config is kept.
                if (Log.sLevel <= Log.ERROR)
                    Log.e("Config", "parseConfig() : exception - " + e);
            }
        }
    }

    // Construct a Config instance with mask parameter.
    public Config(int mask) {
        // Presets mask bits without values, so serialization writes the fields' defaults for those
        // bits: new Config(0x10).getJSONString() yields {"keepAlive":0}.
        mMask = mask;
    }

    // Used to get json string of this Config instance.
    public String getJSONString() {
        String json = null;
        // With an empty mask the result is null, not "{}".
        if (mMask != 0) {
            JSONObject cfgjson = new JSONObject();
            try {
                // Bit 0x1 (device ID) is never tested here, so the device ID is not written even
                // when set; bits 0x400, 0x4000, 0x20000 and 0x200000 are likewise skipped below.
                if ((mMask & 0x00000002) != 0) {
                    cfgjson.put("regURL", mRegURL);
                }
                if ((mMask & 0x00000004) != 0) {
                    cfgjson.put("subURL", mSubURL);
                }
                // One bit covers both the IP and the port, matching setNotifSvr, so the pair is
                // always written together.
                if ((mMask & 0x00000008) != 0) {
                    cfgjson.put("notifSVRIP", mNotifSvrIP);
                    cfgjson.put("notifPort", mNotifSvrPort);
                }
                if ((mMask & 0x00000010) != 0) {
                    cfgjson.put("keepAlive", mKeepAliveInterval);
                }
                if ((mMask & 0x00000020) != 0) {
                    cfgjson.put("conRetry", mConRetryInterval);
                    cfgjson.put("conRetryCount", mConRetryCount);
                }
                if ((mMask & 0x00000080) != 0) {
                    cfgjson.put("serviceCheck", mServiceCheckInterval);
                }
                if ((mMask & 0x00000100) != 0) {
                    cfgjson.put("serviceRetry", mServiceRetryInterval);
                }
                if ((mMask & 0x00000200) != 0) {
                    cfgjson.put("getDevIDRetry", mGetDevIDRetryInterval);
                    cfgjson.put("getDevIDRetryCount", mGetDevIDRetryCount);
                }
                if ((mMask & 0x00001000) != 0) {
                    cfgjson.put("httpConTimeout", mHttpConTimeout);
                }
                if ((mMask & 0x00002000) != 0) {
                    cfgjson.put("httpSoTimeout", mHttpSoTimeout);
                }
                if ((mMask & 0x00008000) != 0) {
                    cfgjson.put("notifSvrIsSSL", mNotifSvrIsSSL);
                }
                if ((mMask & 0x00040000) != 0) {
                    cfgjson.put("cfgValidPeriod", mCfgValidPeriod);
                }
                if ((mMask & 0x00080000) != 0) {
                    cfgjson.put("cfgServer", mCfgServer);
                }
                if ((mMask & 0x00100000) != 0) {
                    cfgjson.put("getCfgRetry", mGetCfgRetryInterval);
                    cfgjson.put("getCfgRetryCount", mGetCfgRetryCount);
                }
                if ((mMask & 0x00400000) != 0) {
                    cfgjson.put("transactionTimeout", mTransactionTimeout);
                }
                // This test sits out of numeric order, which does not matter because a JSON
                // object's keys are unordered.
                if ((mMask & 0x00000800) != 0) {
                    cfgjson.put("IfSaveLog", mIfSaveLog);
                }
                if ((mMask & 0x00800000) != 0) {
                    cfgjson.put("logLevel", mLogLevel);
                }
                // If any put throws, the catch below leaves json as null rather than returning a
                // partial object.
                json = cfgjson.toString();
            } catch (JSONException e) {
            }
        }
        return json;
    }

    // Used to get mask of this Config instance.
    public int getMask() {
        return mMask;
    }

    /**
     * Bit 0x1 is recorded, but neither the JSON constructor nor getJSONString handles a device ID,
     * so this value lives only in memory.
     */
    public void setDeviceID(String deviceID) {
        mDeviceID = deviceID;
        mMask |= 0x00000001;
    }

    public String getDeviceID() {
        return mDeviceID;
    }

    public void setRegURL(String url) {
        mRegURL = url;
        mMask |= 0x00000002;
    }

    public String getRegURL() {
        return mRegURL;
    }

    public void setSubURL(String url) {
        mSubURL = url;
        mMask |= 0x00000004;
    }

    public String getSubURL() {
        return mSubURL;
    }

    /**
     * Sets both halves of the server address under bit 0x8; there is no setter for the port alone.
     */
    public void setNotifSvr(String svrip, int port) {
        mNotifSvrIP = svrip;
        mNotifSvrPort = port;
        mMask |= 0x00000008;
    }

    public String getNotifSvrIP() {
        return mNotifSvrIP;
    }

    public int getNotifSvrPort() {
        return mNotifSvrPort;
    }

    public void setKeepAliveInterval(long interval) {
        mKeepAliveInterval = interval;
        mMask |= 0x00000010;
    }

    public long getKeepAliveInterval() {
        return mKeepAliveInterval;
    }

    /**
     * Interval and count are stored together under bit 0x20, the same pairing the JSON keys
     * "conRetry" and "conRetryCount" require.
     */
    public void setConRetryInterval(long interval, int count) {
        mConRetryInterval = interval;
        mConRetryCount = count;
        mMask |= 0x00000020;
    }

    public long getConRetryInterval() {
        return mConRetryInterval;
    }

    public int getConRetryCount() {
        return mConRetryCount;
    }

    // Used to set service checking interval.
    public void setServiceCheckInterval(long seconds) {
        // Setting the bit before the field is harmless here; both writes finish before the method
        // returns.
        mMask |= 0x00000080;
        mServiceCheckInterval = seconds;
    }

    // Return the service checking interval.
    public long getServiceCheckInterval() {
        return mServiceCheckInterval;
    }

    // Used to set service retry interval.
    public void setServiceRetryInterval(long seconds) {
        mMask |= 0x00000100;
        mServiceRetryInterval = seconds;
    }

    // Return the service retry interval.
    public long getServiceRetryInterval() {
        return mServiceRetryInterval;
    }

    /**
     * Bit 0x200 covers both values and serializes as "getDevIDRetry" and "getDevIDRetryCount".
     */
    public void setGetDeviceIDRetryInterval(long interval, int rcount) {
        mMask |= 0x00000200;
        mGetDevIDRetryInterval = interval;
        mGetDevIDRetryCount = rcount;
    }
    
    public long getGetDeviceIDRetryInterval() {
        return mGetDevIDRetryInterval;
    }

    public int getGetDeviceIDRetryCount() {
        return mGetDevIDRetryCount;
    }

    /**
     * Bit 0x400 is set, but getJSONString writes no key for it and the JSON constructor reads
     * none.
     */
    public void setIsFirstRun(boolean isFirstRun) {
        mMask |= 0x00000400;
        mIsFirstRun = isFirstRun;
    }

    public boolean getIsFirstRun() {
        return mIsFirstRun;
    }

    public void setIfSaveLog(boolean value) {
        mMask |= 0x00000800;
        mIfSaveLog = value;
    }

    public boolean getIfSaveLog() {
        return mIfSaveLog;
    }

    /**
     * Bit 0x00800000 maps to the "logLevel" key in both directions.
     */
    public void setLogLevel(int level) {
        mMask |= 0x00800000;
        mLogLevel = level;
    }

    public int getLogLevel() {
        return mLogLevel;
    }

    public void setHttpConTimeout(int timeout) {
        mMask |= 0x00001000;
        mHttpConTimeout = timeout;
    }

    public int getHttpConTimeout() {
        return mHttpConTimeout;
    }

    public void setHttpSoTimeout(int timeout) {
        mMask |= 0x00002000;
        mHttpSoTimeout = timeout;
    }

    public int getHttpSoTimeout() {
        return mHttpSoTimeout;
    }

    public boolean getIfRspStateQuery() {
        return mIfRspStateQuery;
    }
    /**
     * Bit 0x4000 has no JSON key, so this flag is not carried through getJSONString.
     */
    public void setIfRspStateQuery(boolean value) {
        mMask |= 0x00004000;
        mIfRspStateQuery = value;
    }

    public boolean getNotifSvrIsSSL() {
        return mNotifSvrIsSSL;
    }
    public void setNotifSvrIsSSL(boolean value) {
        mMask |= 0x00008000;
        mNotifSvrIsSSL = value;
    }

    /**
     * Bit 0x40000, serialized as "cfgValidPeriod"; the value is stored as given, with no range
     * check.
     */
    public void setCfgValidPeriod(int min) {
        mMask |= 0x00040000;
        mCfgValidPeriod = min;
    }

    public int getCfgValidPeriod() {
        return mCfgValidPeriod;
    }
    
    /**
     * Bit 0x20000 is set, but the timestamp is not part of the JSON form.
     */
    public void setCfgTimestamp(long timestamp) {
        mMask |= 0x00020000;
        mCfgTimestamp = timestamp;
    }

    public long getCfgTimestamp() {
        return mCfgTimestamp;
    }

    public void setCfgServer(String serverUrl) {
        mMask |= 0x00080000;
        mCfgServer = serverUrl;
    }

    public String getCfgServer() {
        return mCfgServer;
    }

    /**
     * Bit 0x100000 serializes both values, as "getCfgRetry" and "getCfgRetryCount".
     */
    public void setGetCfgRetryInterval(long interval, int times) {
        mMask |= 0x00100000;
        mGetCfgRetryInterval = interval;
        mGetCfgRetryCount = times;
    }

    public long getGetCfgRetryInterval() {
        return mGetCfgRetryInterval;
    }

    public int getGetCfgRetryCount() {
        return mGetCfgRetryCount;
    }

    public int getLatestMsgID() {
        return mLatestMsgID;
    }

    /**
     * Bit 0x200000 has no JSON key, so the message ID is kept only in this object.
     */
    public void setLatestMsgID(int msgID) {
        mMask |= 0x00200000;
        mLatestMsgID = msgID;
    }


    /**
     * Bit 0x400000 round-trips through the key "transactionTimeout".
     */
    public void setTransactionTimeout(int timeout) {
        mMask |= 0x00400000;
        mTransactionTimeout = timeout;
    }

    public int getTransactionTimeout() {
        return mTransactionTimeout;
    }

}
