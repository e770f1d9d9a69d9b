/*
 * Sends account requests over HTTP and turns network failures into HttpConnException values that
 * carry localized messages and error types. init() must run before any request, because it builds
 * the network API that createHttpConnector hands to every connector. init() also loads or obtains
 * a shared salt, then starts a background thread that hashes device identifiers with it into a
 * signals object. requestCredentials takes a request's JSON body, adds the source fields and the
 * current signals, and posts it with cookie headers built by LoginHeaders. Signals stay null until
 * that thread finishes, so an early request carries no signals.
 */
package com.yahoo.mobile.client.share.accountmanager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.yahoo.mobile.client.android.libs.account.R;
import com.yahoo.mobile.client.share.account.AccountManager;
import com.yahoo.mobile.client.share.account.model.CredentialsRequest;
import com.yahoo.mobile.client.share.account.util.JSONHelper;
import com.yahoo.mobile.client.share.logging.Log;
import com.yahoo.mobile.client.share.network.DefaultNetworkApi;
import com.yahoo.mobile.client.share.network.HttpClientProvider;
import com.yahoo.mobile.client.share.network.HttpConnException;
import com.yahoo.mobile.client.share.network.HttpConnector;
import com.yahoo.mobile.client.share.network.IHTTPConnector;
import com.yahoo.mobile.client.share.network.INetworkApi;
import com.yahoo.mobile.client.share.network.MultiPartRequest.MultiPartEntity;
import com.yahoo.mobile.client.share.util.Base64;
import com.yahoo.mobile.client.share.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.Header;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.params.AbstractHttpParams;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

/**
 * Executes account related network requests.
 */
public class AccountNetworkAPI {
    /**
     * Also used by the nested static SignalsProducer for its log calls.
     */
    private static final String TAG = "AccountNetworkAPI";

    /**
     * Null until init() runs; createHttpConnector passes this value to each connector it builds.
     */
    private INetworkApi mNetworkApi;

    /** Device signals sent with credential requests. */
    private JSONObject mSignals;

    /** The Application Context.  */
    private Context mContext;

    /** LoginHeaders. */
    LoginHeaders mHeaders;

    /**
     * These source identifiers are copied into every credentials request body by addSrcAndSignals,
     * and the constructor ensures none of them is null.
     */
    private String mSrc;
    private String mSrcv;
    private String mAppsrc;
    private String mAppsrcv;

    /**
     * Construct AccountNetworkAPI instance
     * @param context Application Context.
     */
    public AccountNetworkAPI(Context context, String src, String srcv, String appsrc, String appsrcv) {

        // Keeping the application context instead of the caller's context stops this object, and
        // the threads it starts, from holding on to an Activity.
        mContext = context.getApplicationContext();
        mHeaders = new LoginHeaders();
        // A null argument becomes an empty string, so addSrcAndSignals never writes a null source
        // field.
        mSrc = src == null ? "" : src;
        mSrcv = srcv == null ? "" : srcv;
        mAppsrc = appsrc == null ? "" : appsrc;
        mAppsrcv = appsrcv == null ? "" : appsrcv;
    }

    /**
     * Reads under the same monitor that the generating thread holds while it works, so a caller
     * either waits for a generation in progress or gets the last finished result (null before the
     * first one).
     */
    private JSONObject getSignals() {
        synchronized (this) {
            return mSignals;
        }
    }

    /**
     * Each call starts a new thread, so device queries and reflection run off the caller's thread.
     * Both init() and the salt broadcast receiver can call this, and the last thread to finish
     * decides mSignals.
     */
    private void generateSignals(final String globalSalt) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The lock covers the whole generation, not just the assignment, so getSignals
                // blocks for as long as a generation is running.
                synchronized (AccountNetworkAPI.this) {
                    mSignals = new SignalsProducer().generateSignals(mContext, globalSalt);
                }
            }
        }).start();
    }

    /**
     * Init Account API
     */
    public void init() {
        // Connection and socket timeouts are both 30000 ms, matching the values
        // createHttpConnector passes to each connector.
        HttpClientProvider httpClientProvider = new HttpClientProvider(mContext);
        AbstractHttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, 30000);
        HttpConnectionParams.setSoTimeout(params, 30000);
        httpClientProvider.setHttpParams(params);
        mNetworkApi = new DefaultNetworkApi(httpClientProvider);
        
        // try to get the global salt, if there isn't one, then we send a broadcast to get it.
        // If there is no salt in shared preferences, and there are no other apps
        // that can provide us with one, then we'll produce our own
        // salt, and generate our signals with this salt. Once we have generated our own
        // salt, we'll update salt with it so other apps may use it.
        SharedPreferences lPref = mContext.getSharedPreferences(Util.getSharedPrefsId(mContext), Context.MODE_PRIVATE);
        // The "v2_salt" key is also written by the broadcast receiver in updateGlobalSalt when
        // another app supplies a salt. An empty default means the salt is missing.
        String lGlobalSalt = lPref.getString("v2_salt", "");

        // With no stored salt, signals are not generated here; the receiver in updateGlobalSalt
        // generates them once the broadcast finishes, either from a returned salt or from a new
        // one.
        if (Util.isEmpty(lGlobalSalt)) {
            updateGlobalSalt(null);
        } else {
            generateSignals(lGlobalSalt);
        }
    }

    /**
     * Executes a HTTP GET request.
     *
     * @param url Request URL
     * @param headers Request headers
     * @return Response
     * @throws HttpConnException 
     */
    public String executeGet(String url, String[] headers) throws HttpConnException {
    	
    	// Validate url
		if (!URLValidator.validateUrl(url)) {
		    // The URL is checked before any connection is made. The third argument is null here,
		    // unlike the integer error types used elsewhere.
		    throw new HttpConnException(2400, "Input url is invalid.", null);
		}

        // Declared outside the try so the finally block can close whatever stream was opened.
        InputStream ins = null;

        String response = null;
        try {
            // A new connector is built for each request. The connector is set to throw
            // HttpConnException, which the first catch below maps by status code.
            IHTTPConnector httpConnector = createHttpConnector();
            httpConnector.setThrowConnException(true);
            ins = httpConnector.doHttpGetRequest(url, headers);
            
            Header slcc = httpConnector.getHeader("X-Yahoo-SLCC");
            if (slcc != null) {
                slcc.getValue();
            }

            // The whole body is buffered in 1024-byte chunks with no size limit and decoded only
            // at the end. A multi-byte UTF-8 character split across two chunks therefore still
            // decodes correctly.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len = 0;
            while ((len = ins.read(buf)) != -1) {
                baos.write(buf, 0, len);
            }

            response = new String(baos.toByteArray(), "UTF-8");
        } catch (HttpConnException e) {
            // 400 and 503 do not throw: the server's error body is returned as the response, so
            // callers parse it like a normal reply. A 500 is rethrown with a localized message,
            // becoming error type 4 if its type was 2 and type 3 otherwise. Any other code is
            // rethrown unchanged.
            int respCode = e.getRespCode();
            if (respCode == 400
                || respCode == 503) {

                response = e.getRespBody();
            } else if(respCode == 500) {

                if (e.getErrorType() == 2) {
                    throw new HttpConnException(respCode,
                            mContext.getString(R.string.account_login_airplane_mode),
                            4);
                } else {
                    throw new HttpConnException(respCode,
                            mContext.getString(R.string.network_unavailable_error),
                            3);
                }
            } else {
                throw e;
            }
        } catch (ConnectTimeoutException cte) {
            // These three catches must come before the IOException catch because all three
            // exception types are IOException subclasses. Each maps to status 500 with the timeout
            // message and error type 2.
            throw new HttpConnException(500,
                    mContext.getString(R.string.account_network_timeout),
                    2);
        } catch (SocketTimeoutException ste) {
            throw new HttpConnException(500,
                    mContext.getString(R.string.account_network_timeout),
                    2);
        } catch (SocketException se) {
            throw new HttpConnException(500,
                    mContext.getString(R.string.account_network_timeout),
                    2);
        } catch (IOException ioe) {
            // Any other I/O failure, including a UTF-8 encoding failure, becomes status 500 with
            // the general error message and error type 6.
            throw new HttpConnException(500,
            		mContext.getString(R.string.account_login_general_error),
                    6);
        } finally {
            if (ins != null) {
                try {
                    ins.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        return response;
    }

    /**
     * Works like executeGet, but sends postData as a UTF-8 JSON body, checks the response content
     * type, limits the response size and maps more failure cases.
     */
    public String executeJSONPost(String url, String[] headers, String postData) 
    throws HttpConnException {
    	
    	// Validate input url.
		if (!URLValidator.validateUrl(url)) {
		    throw new HttpConnException(2400, "Input url is invalid.", null);
		}

        BufferedInputStream bis = null;
        ByteArrayOutputStream bao = null;
        String response = null;
        try {
            IHTTPConnector httpConnector = createHttpConnector();
            httpConnector.setThrowConnException(true);
            // A null postData throws NullPointerException here, and none of the catches below
            // handle it.
            InputStream ins = httpConnector.doHttpPostRequest(url, headers, "application/json", postData.getBytes("UTF-8"));
            
            Header slcc = httpConnector.getHeader("X-Yahoo-SLCC");
            if (slcc != null) {
                slcc.getValue();
            }
            
            // The check runs only when the response has a Content-Type header. After lowercasing,
            // the value must start with application/json: "application/json; charset=utf-8"
            // passes, while "text/html" throws code 2200. That exception is caught by the
            // HttpConnException catch below and is rethrown from its last branch unless its cause
            // is an SSLHandshakeException.
            Header contenTypeHeader = httpConnector.getHeader("Content-Type");
            if (contenTypeHeader != null) {
                String contentType = contenTypeHeader.getValue().toLowerCase();
                if (contentType == null || contentType.indexOf("application/json") != 0) {
                    throw new HttpConnException(2200, null, 0);
                }
            }
            
            bao = new ByteArrayOutputStream();
            bis = new BufferedInputStream(ins);
            int next = -1;
            // The size is checked before each byte is written. When a byte arrives with 262144
            // already buffered, it is written (262145), and the next byte throws, so a body of
            // 262145 bytes is the largest one returned.
            while ((next = bis.read()) != -1) {
                // Refuse responses larger than 256 KB
                if (bao.size() > 262144) {
                    throw new HttpConnException(2200, null, 0);
                }
                bao.write(next);
            }
            response = new String(bao.toByteArray(), "UTF-8");
        } catch (HttpConnException e) {
            // 400 and 503 return the server's error body as the response. A 428 is rethrown with
            // its original message and response body, so the caller can read what the server sent.
            // A 500 maps error type 2 to 4, type 5 to 5 with the authentication-required message,
            // and anything else to 3. An SSL handshake failure becomes code 2308, and all other
            // cases are rethrown as they are.
            int respCode = e.getRespCode();
            if (respCode == 400
                || respCode == 503) {
                response = e.getRespBody();
            } else if (respCode == 428) {
                throw new HttpConnException(respCode,
                        e.getMessage(),
                        e.getRespBody());
            } else if(respCode == 500) {
                if (e.getErrorType() == 2) {
                    throw new HttpConnException(respCode,
                            mContext.getString(R.string.account_login_airplane_mode),
                            4);
                } else if (e.getErrorType() == 5) {
                    throw new HttpConnException(respCode,
                            mContext.getString(R.string.account_network_authentication_required),
                            5);
                } else {
                    throw new HttpConnException(respCode,
                            mContext.getString(R.string.network_unavailable_error),
                            3);
                }
            } else if (e.getCause() instanceof SSLHandshakeException){
                throw new HttpConnException(2308, null, 0);
            }else {
                throw e;
            }
        } catch (ConnectTimeoutException cte) {
            // Same timeout and socket mapping as executeGet: status 500, timeout message, error
            // type 2.
            throw new HttpConnException(500,
                    mContext.getString(R.string.account_network_timeout),
                    2);
        } catch (SocketTimeoutException ste) {
            throw new HttpConnException(500,
                    mContext.getString(R.string.account_network_timeout),
                    2);
        } catch (SocketException se) {
            throw new HttpConnException(500,
                    mContext.getString(R.string.account_network_timeout),
                    2);
        } catch (IOException ioe) {
            throw new HttpConnException(500,
            		mContext.getString(R.string.account_login_general_error),
                    6);
        } finally {
            // Closing the BufferedInputStream also closes the connector's stream that it wraps.
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    // ignore
                }

            }
            if (bao != null) {
                try {
                    bao.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        return response;
    }

    /**
     * Writes into the caller's JSON object in place. The signals value is whatever getSignals
     * returns at this moment, which may be null if generation has not finished.
     */
    private void addSrcAndSignals(JSONObject postData) {
        JSONHelper.writeJONObject(postData, "src", mSrc);
        JSONHelper.writeJONObject(postData, "srcv", mSrcv);
        JSONHelper.writeJONObject(postData, "appsrc", mAppsrc);
        JSONHelper.writeJONObject(postData, "appsrcv", mAppsrcv);
        JSONHelper.writeJONObject(postData, "signals", getSignals());
    }

    /**
     * Sends an ordered broadcast with the action "com.yahoo.android.account.globalsalt" to share
     * or obtain the global salt.
     *
     * If 'globalSalt' is empty and no receiver returns a salt, a new salt is generated, used to
     * generate the signals and then broadcast in turn. A salt returned by a receiver is stored
     * in shared preferences.
     *
     * @param globalSalt the salt to share, or null to request one
     * @return always null
     */
    private String updateGlobalSalt(final String globalSalt) {
        // receiver to intercept the global_salt from the ordered broadcast.
        BroadcastReceiver lReceiver = new BroadcastReceiver() {
            // As the final result receiver of the ordered broadcast, this runs after every other
            // receiver has seen the broadcast, on the main thread, because no scheduler is passed.
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only a request (null or empty salt) is acted on. When this call is sharing a
                // salt, the returned result is ignored.
                if (Util.isEmpty(globalSalt)) {
                    // get the salt from the sent bundles (from result extras)
                    String result = getResultExtras(true).getString("global_salt");

                    if (Util.isEmpty(result)) {
                        // produce a salt, and use it
                        String salt;

                        // The new salt is a random int, turned into decimal text, hashed with
                        // SHA-256 and then Y64-encoded. Signals are generated from it, and it is
                        // broadcast again as a shared salt; the receiver for that second broadcast
                        // does nothing because its salt is non-empty.
                        SecureRandom random = new SecureRandom();
                        String randomData = Integer.toString(random.nextInt());
                        salt = SignalsProducer.enCodeWithY64(SignalsProducer.hashWithSHA256(randomData));

                        generateSignals(salt);
                        updateGlobalSalt(salt);

                    } else {

                        // Storing the received salt lets the next init() generate signals at once,
                        // without broadcasting.
                        SharedPreferences prefs = mContext.getSharedPreferences(Util.getSharedPrefsId(context), Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("v2_salt", result);
                        editor.commit();
                        generateSignals(result);

                    }
                }
            }
        };

        // These are the initial result extras of the ordered broadcast. A receiver in another app
        // that has a salt can set "global_salt" in the result extras, which onReceive above reads.
        Bundle initBundle = new Bundle();
        if (!Util.isEmpty(globalSalt)) {
            initBundle.putString("global_salt", globalSalt);
        }

        // The permission argument limits delivery to receivers that hold the permission returned
        // by Constants.
        Intent lAccoutGlobalSaltBroadcast = new Intent("com.yahoo.android.account.globalsalt");
        mContext.sendOrderedBroadcast(
                lAccoutGlobalSaltBroadcast,
                Constants.YAHOO_APPS_RECEIVER_PERMISSION(mContext),
                lReceiver,
                null,
                Activity.RESULT_OK,
                null, // no set result
                initBundle);

        return null;
    }

    /**
     * Execute Credentials Request.
     * @param request CredentialsRequest containing the query parameters.
     * @return Bundle with response.
     */
    public Bundle requestCredentials(CredentialsRequest request) throws HttpConnException {
        // The response string is stored under "response" without parsing. For 400 and 503 it is
        // the server's error body, because executeJSONPost returns that body instead of throwing.
        // Any other HttpConnException reaches the caller.
        JSONObject requestBody = request.getRequestBody(mContext);

        addSrcAndSignals(requestBody);

        String requestUrl = request.getRequestUrl(mContext);
        // Passing true adds the FS cookie to the Cookie header when the account manager has one.
        String response = executeJSONPost(requestUrl, mHeaders.getHeaders(true), requestBody.toString());
        Bundle bundle = new Bundle();
        bundle.putString("response", response);

        return bundle;
    }

    /**
     * Every request method gets its connector here, so a subclass can override this to supply a
     * different one.
     */
    protected IHTTPConnector createHttpConnector() {
        return new HttpConnector(mContext, mNetworkApi, 30000, 30000);
    }

    /**
     * This is a non-static inner class, which lets it read the outer mContext to reach the account
     * manager. The header map persists between calls.
     */
    class LoginHeaders {
        /**
         * ConcurrentHashMap rejects null keys and values; the Cookie value built below is a
         * StringBuilder result, so it is never null.
         */
        Map<String, String> mHeaders;
        LoginHeaders() {
            mHeaders = new ConcurrentHashMap<String, String>();
        }

        /**
         * Leaves exactly one entry for the key, holding the newest value.
         */
        private void updateHeader(String headerK, String headerV) {
            if(mHeaders.containsKey(headerK)) {
                mHeaders.remove(headerK);
            }
            mHeaders.put(headerK, headerV);
        }

        /**
         * Each non-empty cookie is followed by Constants.TOK_SEPARATOR. With B and F present and
         * FS skipped, the value is B, separator, F, separator, with a trailing separator. If every
         * cookie is empty, the Cookie header is set to an empty string.
         */
        String[] getHeaders(boolean needFSCookie) {
            AccountManager accountManager = (AccountManager) AccountManager.getInstance(mContext);
            String cookieB = accountManager.getBCookie();
            String cookieF = accountManager.getFCookie();
            String cookieFS = accountManager.getFSCookie();
            StringBuilder cookie = new StringBuilder();

            if (!Util.isEmpty(cookieB)) {
                cookie.append(cookieB).append(Constants.TOK_SEPARATOR);
            }
            if(!Util.isEmpty(cookieF)) {
                cookie.append(cookieF).append(Constants.TOK_SEPARATOR);
            }

            if (needFSCookie && !Util.isEmpty(cookieFS)) { // add FS cookie
                cookie.append(cookieFS).append(Constants.TOK_SEPARATOR);
            }

            updateHeader("Cookie", cookie.toString());
            return !mHeaders.isEmpty() ? AccountUtils.convertStringMapToArray(mHeaders) : null;
        }
    }
    
    
    /**
     * Unlike the other request methods, this treats 401 as its own case (error type 7) and does
     * not return the body for 400 or 503. I/O exceptions other than HttpConnException reach the
     * caller unmapped.
     */
    public String postMultiPartRequest(String postURL, String[] headers, MultiPartEntity multiPartEntity) throws IOException {
        
        
        IHTTPConnector connector = null;
        connector = createHttpConnector();
        connector.setThrowConnException(true);

        StringBuilder stringBuilder = new StringBuilder();

        BufferedReader bufferedReader = null;
        InputStream inputStreamIn = null;

        try {
            inputStreamIn = connector.doHttpPostRequest(postURL, headers, null, null, true, multiPartEntity);

            // A null stream from the connector gives an empty string instead of an error.
            if (inputStreamIn == null)
                return stringBuilder.toString();

            bufferedReader = new BufferedReader(new InputStreamReader(inputStreamIn, "UTF-8"));

            String line = null;

            // readLine drops the line terminators, so the lines are joined directly; a body of
            // "a\nb" comes back as "ab".
            while ((line=bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }

        }catch (HttpConnException e) {
            // A 500 maps error type 2 to 4, type 5 to 5, and anything else to 3, as in
            // executeJSONPost. An SSL handshake failure becomes code 2308, and all other codes are
            // rethrown.
            int respCode = e.getRespCode();
            
            if(respCode == 401) {
                throw new HttpConnException(respCode, "Unauthorized request error", 7);
            }else if(respCode == 500) {
                if (e.getErrorType() == 2) {
                    throw new HttpConnException(respCode,
                            mContext.getString(R.string.account_login_airplane_mode),
                            4);
                } else if (e.getErrorType() == 5) {
                    throw new HttpConnException(respCode,
                            mContext.getString(R.string.account_network_authentication_required),
                            5);
                } else {
                    throw new HttpConnException(respCode,
                            mContext.getString(R.string.network_unavailable_error),
                            3);
                }
            } else if (e.getCause() instanceof SSLHandshakeException){
                throw new HttpConnException(2308, null, 0);
            }else {
                throw e;
            }

        } finally {
            try {
                if(bufferedReader != null)
                    bufferedReader.close();
                if(inputStreamIn != null)
                    inputStreamIn.close();
            } catch (IOException e) {
                // ignore
            }
        }

        return stringBuilder.toString();
    }

    /**
     * Generates the device signals object.
     */
    private static class SignalsProducer {

        /** The Application Context.  */
        private Context mContext;

        /**
         * Generates the device signals object.
         * @param context The Application Context.
         * @param salt The global salt for tracking params
         * @return a JONObject with signals data.
         */
        public JSONObject generateSignals(Context context, String salt) {
            // Stored so the helper methods can reach system services. Each generation builds a new
            // SignalsProducer, so this field is never shared between threads.
            mContext = context;

            // Each identifier is joined with the salt before hashing, so one device gives
            // different values under different salts. devstate is only Y64-encoded, not hashed. A
            // null identifier becomes the text "null" in the concatenation.
            String mac = enCodeWithY64(hashWithSHA256(getMac() + salt));
            String model = enCodeWithY64(hashWithSHA256(getModel() + salt));
            String uniqmobid = enCodeWithY64(hashWithSHA256(getUniqmobid() + salt));
            String devstate = enCodeWithY64(getDevstate());

            JSONObject signals = new JSONObject();
            JSONHelper.writeJONObject(signals, "mac", mac);
            JSONHelper.writeJONObject(signals, "uniqmobid", uniqmobid);
            JSONHelper.writeJONObject(signals, "model", model);
            JSONHelper.writeJONObject(signals, "devstate", devstate);

            return signals;

        }

        private String getMac() {
            String mac = "";

            // Returns an empty string when the Wi-Fi service is unavailable; otherwise it returns
            // whatever address the connection info reports.
            WifiManager wifiMgr = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

            if (wifiMgr != null) {
                mac = wifiMgr.getConnectionInfo().getMacAddress();
            }

            return mac;

        }

        private String getModel() {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            String sysVersion = Build.VERSION.RELEASE;

            // The manufacturer is added only when the model does not already start with it. With
            // manufacturer "Maker" and release "10", model "Maker Z" gives "Maker Z10" and model
            // "Z" gives "MakerZ10". A null model takes the second branch.
            String deviceModel = (model != null && model.startsWith(manufacturer)) ? (model + sysVersion) : (manufacturer + model + sysVersion);
            return deviceModel;
        }

        /* This method produces the UNIQMOBID (Unique Mobile ID) using android specific data */
        private String getUniqmobid() {
            // The three parts are joined with no separator. The device ID is included only when
            // this process or its caller holds READ_PHONE_STATE; otherwise it stays empty.
            String android_id = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            String serial_number = getBuildSerial();
            String device_Id = "";

            if (mContext.checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                TelephonyManager telephonyManager = null;
                telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    device_Id = telephonyManager.getDeviceId();
                }
            }

            return android_id + serial_number + device_Id;
        }


        /**
         * This method uses Reflection to read the ro.serialno system property.
         * @return ro.serialno property value (empty if it fails)
         */
        private String getBuildSerial() {
            String serial = "";
            try {
                // The class is looked up by name at run time. Any failure, such as a missing class
                // or method or a refused call, is caught below and leaves the empty string.
                Class<?> c = Class.forName("android.os.SystemProperties");
                Method get = c.getMethod("get", String.class);
                serial = (String) get.invoke(c, "ro.serialno");
            } catch (Exception e) {
                if (Log.sLogLevel <= 6) {
                    Log.e(TAG, "Error building serial", e);
                }
            }

            return serial;
        }


        private byte[] getDevstate() {
            // Width and height are each stored as two bytes, high byte first, so only their low 16
            // bits are kept. Example: width 1080 (0x0438) gives bytes 9 and 10 as 0x04 and 0x38;
            // height 1920 (0x0780) gives 0x07 and 0x80, which is -128 as a Java byte.
            byte[] devstate = new byte[13]; // byte 0 - version number, bytes 9-12 - screen width/height
            devstate[0] = 1; // version number

            // bytes 1-8 are left at zero

            WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            if (wm!=null) {
                Display display = wm.getDefaultDisplay();
                int width = display.getWidth();
                int height = display.getHeight();
                devstate[9] = (byte) (width >> 8);
                devstate[10] = (byte) width;
                devstate[11] = (byte) (height >> 8);
                devstate[12] = (byte) height;
            } else {
                // Without a window manager, no byte array is returned at all, rather than one with
                // zero dimensions.
                devstate = null;
            }

            return devstate;
        }

        /**
         * Returns the 32-byte SHA-256 digest of the UTF-8 text, or null when the algorithm or the
         * encoding is unavailable. The same helper hashes both the device identifiers and the
         * random text that a new salt comes from.
         */
        private static byte[] hashWithSHA256(String rawData) {
            byte[] hash = null;
            try {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                md.update(rawData.getBytes("UTF-8"));
                hash = md.digest();
            }catch (NoSuchAlgorithmException e){
                if (Log.sLogLevel <= 6) {
                    Log.e(TAG, "Problems with MessageDigest.getInstance");
                }
            }catch (UnsupportedEncodingException e) {
                if (Log.sLogLevel <= 6) {
                    Log.e(TAG, "Problems with rawData.getBytes");
                }
            }
            return hash;
        }


        /**
         * Y64 (URL safe Base64) encoding.
         * @param data Data as bytes
         * @return Encoded string
         */
        private static String enCodeWithY64(byte[] data) {
            // An IOException from the encoder is logged and yields an empty string, so the signal
            // or salt built from it ends up empty.
            String encryped = "";
            try {
                encryped = Base64.encodeBytes(data, 64);
            } catch (IOException e) {
                if (Log.sLogLevel <= 6) {
                    Log.e(TAG,"Problems with generating y64-encoded string.");
                }
            }

            return encryped;
        }


    }
}
