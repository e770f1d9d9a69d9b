/*
 * Collects device, app and network metadata for YI13N and keeps a few small values in app-private
 * files. The constructor runs once through the synchronized getInstance and reads everything from
 * YI13N.getInstance().appContext into static fields, which the getters then return. YI13N must
 * therefore already hold a context when getInstance is first called. Bcookie, advertiser id,
 * sampling value and AO cookie each live in their own file, read by getValueFromFile and written
 * by writeValueToFile. The opt-out methods combine the cached AO cookie with the configured flag
 * and the Play-services setting.
 */
package com.yahoo.uda.yi13n;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

public class YI13NMetaData {
    /**
     * Static cache filled by the constructor. Each field starts at the default shown, and a failed
     * lookup can leave it there.
     */
    private static YI13NMetaData _instance            = null;
    private static String    _appName                 = "";
    private static String    _appVersion              = "";
    private static String    _appBuildNumber          = "";
    private static String    _appType                 = "prod";
    private static String    _deviceIdentifier        = "";
    private static String    _deviceMake              = "";
    private static String    _deviceModel             = "";
    private static String    _screenRes               = "";
    private static TelephonyManager telephonyManager = null;
    private static ConnectivityManager connectivityManager = null;
    /**
     * -1 marks the sampling value as not yet loaded; getSamplingValue fills it from the "sampling"
     * file.
     */
    private static int samplingValue = -1;

    private static Random sRandom = new Random();

    /**
     * The telephony and connectivity managers are fetched first so the getters can read them
     * later; the device id comes last, through YQLProxy.
     */
    public YI13NMetaData()
    {
        setTelephonyManager();
        setConnectivityManager();
        setScreenResolution();
        setAppData();
        setDeviceData();
        setDeviceID();
    }

    private static void setTelephonyManager()
    {
        telephonyManager = (TelephonyManager)YI13N.getInstance().appContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static void setConnectivityManager()
    {
        connectivityManager = (ConnectivityManager)YI13N.getInstance().appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private void setDeviceID()
    {
        _deviceIdentifier = YQLProxy.getDeviceID(YI13N.getInstance());
    }

    /**
     * When MANUFACTURER is null the make keeps its earlier value, which is an empty string on
     * first construction.
     */
    private void setDeviceData()
    {
        String brand = Build.MANUFACTURER;
        if(brand != null){
            if(brand == null) brand = "";
            _deviceMake = brand;
        }
        _deviceModel = Build.MODEL;
    }

    /**
     * The "appvers" config value takes precedence over the package versionName, which is itself
     * null if the package lookup failed. The name falls back to "not set" and the type to "prod".
     */
    private void setAppData()
    {
        YI13N yi13n = YI13N.getInstance();
        Context context = yi13n.appContext;
        String version = yi13n.getConfigValue("appvers");
        if(version == null)
            version = ULTUtils.getAppVersion(context);
        _appVersion = version;
        String buildNumber = ULTUtils.getAppBuildNumber(context);
        _appBuildNumber = buildNumber;
        String appname = yi13n.getConfigValue("appname");
        if(appname == null)
            appname = "not set";
        _appName = appname;

        String apptype = yi13n.getConfigValue("apptype");
        if(apptype == null)
            apptype = "prod";
        _appType = apptype;
    }

    /**
     * Stores the default display size in pixels, width first, e.g. "1080x1920".
     */
    private void setScreenResolution()
    {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) YI13N.getInstance().appContext.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displaymetrics);
        int screenHeight = displaymetrics.heightPixels;
        int screenWidth = displaymetrics.widthPixels;
        StringBuffer resBuf = new StringBuffer();
        resBuf.append(screenWidth).append('x').append(screenHeight);
        _screenRes = resBuf.toString();
    }

    /**
     * Lazily builds the single instance under the class lock, so the constructor runs at most once
     * per process.
     */
    public static synchronized YI13NMetaData getInstance()
    {
        if( _instance == null )
            _instance =  new YI13NMetaData();
        return _instance;
    }

    /**
     * Reads the whole file as UTF-8 into a buffer sized by available(). A missing file or a read
     * error yields "", never null.
     */
    private static String getValueFromFile(String filename)
    {
        String value = "";
        try{
            FileInputStream fis = YI13N.getInstance().appContext.openFileInput(filename);
            byte[] bytes = new byte[fis.available()];
            fis.read(bytes, 0, bytes.length);
            fis.close();
            value = new String(bytes,"UTF-8");
        }catch (FileNotFoundException e){
            // do nothing
        }catch(IOException e){
            // do nothing
        }
        return value;
    }


    /**
     * Overwrites the file in private mode. Write errors are swallowed, so a value can fail to
     * persist without any signal.
     */
    private static void writeValueToFile(String filename, String value)
    {
        try{
            FileOutputStream fos = YI13N.getInstance().appContext.openFileOutput(filename, Context.MODE_PRIVATE);
            fos.write(value.getBytes("UTF-8"));
            fos.close();
        }catch (FileNotFoundException e){
            // do nothing
        }catch(IOException e){
            // do nothing
        }
    }


    public String getMake()
    {
        return _deviceMake;
    }

    public String getModel()
    {
        return _deviceModel;
    }

    public String getAppName()
    {
        return _appName;
    }

    public String getAppVersion()
    {
        return _appVersion;
    }

    public String getAppBuildNumber()
    {
        return _appBuildNumber;
    }

    public String getAppType()
    {
        return _appType;
    }

    public String getScreenResolution()
    {
        return _screenRes;
    }


    /**
     * Returns "" when there is no telephony service or no operator name.
     */
    public String getCarrier()
    {
        String carrier = "";
        if (telephonyManager != null)
        {
            carrier = telephonyManager.getNetworkOperatorName();
            if (carrier == null)
            {
                carrier = "";
            }
        }
        return carrier;
    }


    /**
     * Returns the operator code string as reported; a null result or an IllegalArgumentException
     * from the call leaves "".
     */
    public String getMCCMNC()
    {
        String mccmnc = "";
        if (telephonyManager != null)
        {
            try
            {
                mccmnc = telephonyManager.getNetworkOperator();
                if (mccmnc == null)
                {
                    mccmnc = "";
                }
            }
            catch (IllegalArgumentException e)
            {
                 // do nothing. mccmnc is equals to ""
            }
        }
        return mccmnc;
    }

    /**
     * Collapses TelephonyManager network-type codes into coarse families: 13 becomes "LTE" and 8,
     * 9, 10 and 15 become "HSPA". Codes above 15, and a missing telephony service, give "UNKNOWN".
     */
    public String getNetworkType()
    {
        if (telephonyManager == null)
        {
            return "UNKNOWN";
        }

        String networkTypeString = "UNKNOWN";
        switch (telephonyManager.getNetworkType()) {
        case 0:  networkTypeString = "UNKNOWN"; break;
        case 1:  networkTypeString = "GPRS"; break;
        case 2:  networkTypeString = "EDGE"; break;
        case 3:  networkTypeString = "CDMA"; break;
        case 4:  networkTypeString = "CDMA"; break;
        case 5:  networkTypeString = "EVDO"; break;
        case 6:  networkTypeString = "EVDO"; break;
        case 7:  networkTypeString = "OTHER"; break;
        case 8:  networkTypeString = "HSPA"; break;
        case 9:  networkTypeString = "HSPA"; break;
        case 10: networkTypeString = "HSPA"; break;
        case 11: networkTypeString = "IDEN"; break;
        case 12: networkTypeString = "EVDO"; break;
        case 13: networkTypeString = "LTE"; break;
        case 14: networkTypeString = "EVDO"; break;
        case 15: networkTypeString = "HSPA"; break;
        default: networkTypeString = "UNKNOWN";
        }
        return networkTypeString;
    }



    public String getConnectionType()
    {
        if (connectivityManager == null)
        {
            return "MOBILE";
        }
        int conType = 0;

        // If getActiveNetworkInfo() returns null, then report using the mobile network.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network conType stays 0, which maps to "MOBILE".
        if (activeNetworkInfo != null)
        {
            conType = activeNetworkInfo.getType();
        }
        String conTypeString = "MOBILE";
        // Maps ConnectivityManager type codes: 1 is "WIFI", 7 "BLUETOOTH", 8 "OTHER" and 9
        // "ETHERNET". Codes 0 and 2 to 6 are "MOBILE", and anything else is "UNKNOWN".
        switch (conType) {
            case 0:  conTypeString = "MOBILE";    break;
            case 1:  conTypeString = "WIFI";      break;
            case 2:  conTypeString = "MOBILE";    break;
            case 3:  conTypeString = "MOBILE";    break;
            case 4:  conTypeString = "MOBILE";    break;
            case 5:  conTypeString = "MOBILE";    break;
            case 6:  conTypeString = "MOBILE";    break;
            case 7:  conTypeString = "BLUETOOTH"; break;
            case 8:  conTypeString = "OTHER";     break;
            case 9:  conTypeString = "ETHERNET";  break;
            default: conTypeString = "UNKNOWN";   break;
        }
        return conTypeString;
    }

    /**
     * Both bcookie methods share the "bcookie" file and the class lock, so a write and a read do
     * not interleave.
     */
    protected synchronized static void cacheBcookie(String bcookie){
        writeValueToFile("bcookie", bcookie);
    }

    public synchronized static String getCachedBcookie(){
        return getValueFromFile("bcookie");
    }

    /**
     * The first call loads the persisted value. If the file is empty, it creates a random value
     * from 0 to 99 and saves it, so the device keeps one value across launches. Unparseable
     * content triggers resetSamplingValue.
     */
    public synchronized static int getSamplingValue(){
        if(samplingValue < 0){
            String filevalue = getValueFromFile("sampling");
            if(filevalue == null || filevalue.length() == 0) {
                // first time, generate a random value
                int newvalue = sRandom.nextInt(100);
                filevalue = Integer.toString(newvalue);
                writeValueToFile("sampling", filevalue);
            }
            try{
                samplingValue = Integer.parseInt(filevalue);
            }catch(NumberFormatException e){
                resetSamplingValue();
            }
        }
        return samplingValue;
    }

    /**
     * Draws a fresh value from 0 to 99, persists it and replaces the in-memory copy.
     */
    public static void resetSamplingValue(){
        int newvalue = sRandom.nextInt(100);
        writeValueToFile("sampling", Integer.toString(newvalue));
        samplingValue = newvalue;
    }

    protected synchronized static void cacheAdvertiserID(String advertiser_id){
        writeValueToFile("aid", advertiser_id);
    }

    /**
     * Promotes a v4 bcookie. It is cached only if its first 13 characters match the
     * cached bcookie, or the one retrieved from YQL when nothing is cached.
     */
    protected void setPromotedv4Bcookie(final String bcookiev4, final YI13N.SetBcookieCallback callback) {
        // A bad format is reported through the callback as ERR_BC_INVALID_FORMAT, and nothing is
        // cached.
        if(!ULTUtils.isV4BcookieValid(bcookiev4)){
            if(YI13N.getInstance().getConsoleLoggingEnabled()) {
                InternalLogger.log("YI13N: The v4 bcookie passed in is invalid. Refuse to set v4 bcookie. Bcookie :" + bcookiev4);
            }
            if(callback != null)
                callback.onCompleted(YI13NError.ERR_BC_INVALID_FORMAT);
            return;
        }

        String cachedBcookie = getCachedBcookie();

        // With no cached bcookie, the check runs only after YI13N fetches one, so the callback
        // fires from that completion rather than before this method returns.
        if(cachedBcookie == null || cachedBcookie.length() == 0) {
            if(YI13N.getInstance().getConsoleLoggingEnabled())
                InternalLogger.log("YI13N: cached bcookie is empty. Try to contact YQL to get a new one");
            YI13N.getInstance().getBcookie(new YI13N.GetBcookieCallback(){
                @Override
                public void onCompleted(String bcookie, YI13NError error) {
                        if(ULTUtils.isEmpty(bcookie)) {
                            if(YI13N.getInstance().getConsoleLoggingEnabled()) {
                                InternalLogger.log("YI13N Error : bcookie not able to be retrieved. setPromotedV4Bcooie failed");
                            }
                            if(callback != null)
                                callback.onCompleted(YI13NError.ERR_BC_NOT_AVAILABLE);

                        } else {
                            // Only the first 13 characters are compared: a fetched "0000004000002"
                            // accepts a v4 cookie that starts with those 13 characters and rejects
                            // any other.
                            if(!bcookiev4.startsWith(bcookie.substring(0,13))) {
                                if(YI13N.getInstance().getConsoleLoggingEnabled()) {
                                    InternalLogger.log("YI13N: The v4 bcookie passed in doesn't match the cookie we have cached. Cached bcookie :"
                                         + bcookie + ". Passed in bcookie :" + bcookiev4);
                                }
                                if(callback != null)
                                    callback.onCompleted(YI13NError.ERR_BC_MATCH_NOTFOUND);
                            } else {
                                // Success overwrites the cached bcookie with the v4 value and
                                // reports a null error.
                                cacheBcookie(bcookiev4);
                                if(YI13N.getInstance().getConsoleLoggingEnabled()) {
                                    InternalLogger.log("YI13N: The v4 bcookie passed in has been successfully set");
                                }
                                if(callback != null)
                                    callback.onCompleted(null);
                            }
                        }
                    }

            });
            return;

        }  else if(!bcookiev4.startsWith(cachedBcookie.substring(0,13))) {
            if(YI13N.getInstance().getConsoleLoggingEnabled()) {
                InternalLogger.log("YI13N: The v4 bcookie passed in doesn't match the cookie we have cached. Cached bcookie :"
                     + cachedBcookie + ". Passed in bcookie :" + bcookiev4);
            }
            if(callback != null)
                callback.onCompleted(YI13NError.ERR_BC_MATCH_NOTFOUND);
            return;

        } else {
            cacheBcookie(bcookiev4);
            if(YI13N.getInstance().getConsoleLoggingEnabled()) {
                InternalLogger.log("YI13N: The v4 bcookie passed in has been successfully set");
            }
            if(callback != null)
                callback.onCompleted(null);
        }
    }

    protected synchronized void setAOCookie(String aoCookie)
    {
        // Null and empty both store "", which the readers treat as no AO cookie.
        if(aoCookie == null || aoCookie.equals(""))
            writeValueToFile("aocookie", "");
        else
            writeValueToFile("aocookie", aoCookie);

    }

    // AO cookie combined with the device optout setting
    protected String getEffectiveAOCookie()
    {
        String aocookie = "";
        // Before initialization the result is "".
        if(YI13N.getInstance() == null || !YI13N.getInstance().isInitialized()) {
            if(YI13N.getInstance().getConsoleLoggingEnabled())
                InternalLogger.log("YI13N MetaDta Error: not initialized. getEffectiveAOCookie() return an empty string");
        } else {
           boolean anyOptout = getDeviceOptout();
           String cachedAOCookie = getValueFromFile("aocookie");
           // Opt-out forces "o=1&pm=1" when the cached cookie is empty or lacks "o=1"; otherwise
           // the cached cookie is returned unchanged. Example: cached "o=0" with Play opt-out on
           // gives "o=1&pm=1", while cached "o=1" is kept.
           if (ULTUtils.isEmpty(cachedAOCookie)) { // cachedAOCookie is unavailable
               aocookie = (anyOptout)? "o=1&pm=1" : "";
           } else { // cachedAOCookie is available
              aocookie = cachedAOCookie;
              if (!cachedAOCookie.contains("o=1") && anyOptout) {
                 aocookie = "o=1&pm=1";
              }
           }
        }
        return aocookie;
    }

    /**
     * @return the character following "o=" in the cached AO cookie, or "0" if there is none or the cookie contains "pm=1".
     */
    protected String getAimOptout() {
       String cachedAOCookie = getValueFromFile("aocookie");
       String optstatus = "0";
       if (!ULTUtils.isEmpty(cachedAOCookie)) { // cachedAOCookie is available
         // Examples: "o=1" gives "1", and "o=1&pm=1" gives "0" because pm=1 is skipped. A cookie
         // that ends right after "o=" gives "0", since fewer than 3 characters remain.
         int opos = cachedAOCookie.indexOf("o=");
         if (opos != -1) {
             int pmpos = cachedAOCookie.indexOf("pm=1"); // skipping pm=1 case
             if (pmpos == -1 && cachedAOCookie.length() - opos >= 3) {
                optstatus = cachedAOCookie.substring(opos + 2, opos + 3);
             }
         }
       }
        return optstatus;
    }

    /**
     * @return true if the effective AO cookie contains "o=1", which is interpreted as opt out.
     */
    protected boolean getEffectiveAdsOptout()
    {
        // True here means the effective AO cookie carries "o=1". If YI13N is not initialized the
        // result is false.
        boolean useAds = false;
        if(YI13N.getInstance() == null || !YI13N.getInstance().isInitialized()){
            if(YI13N.getInstance().getConsoleLoggingEnabled())
                InternalLogger.log("YI13N MetaData Error: not initialized. getEffectiveAdsOptout() return default value false");
        } else {
            String effectiveAOCookie = getEffectiveAOCookie();
            if (!ULTUtils.isEmpty(effectiveAOCookie)&&effectiveAOCookie.contains("o=1")) {
                useAds = true;
            }
        }
        return useAds;
    }

    // Use YI13N user setting and the opt out setting retrieved from play services
    protected boolean getDeviceOptout() {
        // Either the "optout_on" config flag (default false) or the Play-services opt-out is
        // enough.
        boolean config_opt = YI13N.getInstance().getConfigValueBoolean("optout_on", false);
        boolean gp_opt = GooglePlayWrapper.getOptout();
        if(config_opt || gp_opt) // opt out if either are true
            return true;
        else
            return false;
    }

    /**
     * Returns whatever cacheAdvertiserID last wrote, or "" when nothing is stored.
     */
    protected synchronized static String getCachedAdvertiserID() {
        return getValueFromFile("aid");
    }

    /**
     * A null or empty id stores "". Otherwise the YQLProxy.toSHA1 result is stored, and the raw id
     * is not written here. Both files are written under the class lock.
     */
    protected synchronized static void cacheAdIDAndBcookie(String advertiser_id, String bcookie){
        String hashedAdvertiserId = "";
        if(advertiser_id != null && !advertiser_id.equals("")) {
        	hashedAdvertiserId = YQLProxy.toSHA1(advertiser_id);
        }
        cacheAdvertiserID(hashedAdvertiserId);
        cacheBcookie(bcookie);
    }

}
