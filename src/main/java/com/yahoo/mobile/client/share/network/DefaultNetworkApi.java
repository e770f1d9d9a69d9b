/*
 * Answers questions about the device's connectivity from ConnectivityManager, TelephonyManager and
 * system settings, and sends HTTP requests through one lazily built Apache client. Each
 * connectivity query looks up the ConnectivityManager from the passed Context on every call. When
 * that manager or the active NetworkInfo is missing, the query falls back to a fixed answer:
 * false, 0, -1 or true depending on the method. isOnSlowNetwork and isOn3GNetwork both classify
 * the subtype that getMobileNetworkType returns. executeHttpRequest builds the client on its first
 * call, from the provider if one was given or else from NetworkUtilities, and reuses it for all
 * later requests.
 */
package com.yahoo.mobile.client.share.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.yahoo.mobile.client.share.logging.Log;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.params.HttpParams;

/**
 * This default network api impl uses {@link ConnectivityManager} and {@link android.telephony.TelephonyManager}
 * to query network state.
 * 
 * See {@link INetworkApi}
 */
public class DefaultNetworkApi implements INetworkApi
{
    /**
     * Tag for every log call in this class; it is an instance field, not a constant.
     */
    private String TAG = "DefaultNetworkApi";
    /**
     * Built on the first executeHttpRequest call and then reused for every later request on this
     * instance; it is never reset.
     */
    private AbstractHttpClient httpClient = null;
    /**
     * Stays null only with the deprecated no-argument constructor or a null argument; in that case
     * clients come from NetworkUtilities instead.
     */
    private IHttpClientProvider httpClientProvider = null;
    
    /**
     * This constructor should not be used. If you want to execute HTTP
     * requests, then use the other 
     * {@link DefaultNetworkApi#DefaultNetworkApi(IHttpClientProvider) constructor}.
     */
    @Deprecated
    public DefaultNetworkApi() {
    }

    /**
     * The constructor. The network API is used to obtain information about the device's
     * connection type, network availability, network type, etc. This is also used to 
     * execute HTTP requests.
     * @param httpClientProvider provider of the backing {@link AbstractHttpClient}
     */
    public DefaultNetworkApi(IHttpClientProvider httpClientProvider) {
        
        // There is no null check here: a null provider gives the same NetworkUtilities fallback as
        // the deprecated constructor.
        this.httpClientProvider = httpClientProvider;
    }
    
    /**
     * See {@link DefaultNetworkApi#DefaultNetworkApi(IHttpClientProvider)}.
     * This constructor will use the {@link HttpClientProvider} to build a backing
     * {@link AbstractHttpClient} object.
     * @param context The context. The internal implementation will use the 
     * application's context (via {@link Context#getApplicationContext()}). There is
     * no requirement for a valid Activity context to be supplied.
     */
    public DefaultNetworkApi(Context context) {
        
        // HttpClientProvider rejects a null context with IllegalArgumentException and keeps only
        // the application context. Its getHttpClient builds a new client on each call, but it is
        // called only once here because the result is cached in httpClient.
        this(new HttpClientProvider(context));
    }
    
    public HttpResponse executeHttpRequest(final HttpRequestBase req) 
            throws ClientProtocolException, IOException 
    {
        // Passes null params, so a client built by this call uses the provider or the
        // NetworkUtilities defaults.
        return executeHttpRequest(null, req);
    }
    
    public HttpResponse executeHttpRequest(final HttpParams httpParams, final HttpRequestBase req) 
            throws IOException 
    {
        // Declared outside the try so the finally block can tell whether a response arrived.
        HttpResponse httpResponse = null;
        // Stays 0 unless timing will be logged; the finally block reads it only under the same
        // level check.
        long startTime = 0;
        
        try
        {
            // Record the start time for the timing log
            if (Log.sLogLevel <= 3)
            {
                startTime = System.currentTimeMillis();
            }

            // Build if the client doesn't exist
            if (httpClient == null)
            {
                if (Log.sLogLevel <= 2)
                {
                    Log.v(TAG, "Creating a new HttpClient object.");
                }
                
                // Params take effect only when the client is first built and no provider is set.
                // With a provider they are ignored, and once the client is built it serves every
                // later call regardless of the params passed.
                if (httpParams == null)
                {
                    if (httpClientProvider == null) {
                        httpClient = NetworkUtilities.getDefaultHTTPClient();
                    } else {
                        httpClient = httpClientProvider.getHttpClient();
                    }
                }
                else
                {
                    if (httpClientProvider == null) {
                        httpClient = NetworkUtilities.getDefaultHTTPClient(httpParams);
                    } else {
                        httpClient = httpClientProvider.getHttpClient();
                    }
                }
            }

            // Execute HTTP request
            httpResponse = httpClient.execute(req);
            return httpResponse;
        }
        catch(ClientProtocolException e)
        {
            // ClientProtocolException is caught before IOException because it is a subclass of it.
            // Both are logged and rethrown unchanged, so callers still see the original failure.
            if (Log.sLogLevel <= 6)
            {
                Log.e(TAG, "ClientProtocolException", e);
            }
            throw e;
        }
        catch(IOException e)
        {
            if (Log.sLogLevel <= 6)
            {
                Log.e(TAG, "IOException", e);
            }
            throw e;
        }
        finally
        {
            // Timing is logged only for a response that has an entity; a thrown exception leaves
            // httpResponse null, so a failed request is never timed. For example, a start at 1000
            // and an end at 1250 logs [250] milliseconds.
            if (Log.sLogLevel <= 3 && req != null && req.getURI() != null)
            {
                if (httpResponse != null && httpResponse.getEntity() != null)
                {
                    final long timeTaken = System.currentTimeMillis() - startTime;
                    Log.d(TAG, "The HTTP request took [" + timeTaken + "] milliseconds for scheme [" + req.getURI().getScheme() + "].");
                }
            }
        }
    }
    
    public boolean isOnSlowNetwork(Context pContext)
    {
        boolean resultVal = false;
        
        if (Log.sLogLevel <= 3)
        {
            Log.d(TAG, "isOnSlowNetwork");
        }
        
        // A non-mobile connection yields 0 from getMobileNetworkType, which matches none of the
        // cases below, so Wi-Fi reports false here.
        int nwType = getMobileNetworkType(pContext);
        
        if (Log.sLogLevel <= 2)
            Log.v(TAG, "Network type = " + nwType);
        
        // For example, EDGE or GPRS returns true, while UMTS or any unlisted subtype reaches
        // default and returns false.
        switch (nwType)
        {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_CDMA:
                resultVal = true;
                break;

            default: // most other cases - 3G, EVDO, LTE,
                     // unknown...
                if (Log.sLogLevel <= 6)
                {
                    Log.e(TAG, "Unknown \"slow\" network type!");
                }
        }
        
        return resultVal;
    }

    public boolean isOn3GNetwork(Context pContext)
    {
        boolean resultVal = false;
        
        if (Log.sLogLevel <= 3)
            Log.d(TAG, "isOn3GNetwork");
        
        int nwType = getMobileNetworkType(pContext);

        if (Log.sLogLevel <= 2)
            Log.v(TAG, "isOn3GNetwork Network type = " + nwType);
        // Only the six listed subtypes count as 3G; for example, HSPA gives true, while EDGE or
        // the 0 of a non-mobile connection gives false.
        switch (nwType)
        {
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_UMTS:
                resultVal = true;
                break;

            default:
                if (Log.sLogLevel <= 6)
                    Log.e(TAG, "Unknown 3G network type!");
        }
        
        return resultVal;
    }

    public boolean isWifiActive(Context pContext)
    {
        boolean resultVal = false;
        // Returns false when the ConnectivityManager is missing or no network is active; otherwise
        // true only when the active network's type is Wi-Fi.
        ConnectivityManager lConnectivityManager = (ConnectivityManager) pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (lConnectivityManager == null)
        {
            if (Log.sLogLevel <= 6)
                Log.e(TAG, "no ConnectivityManager found!");
        }
        else
        {
            NetworkInfo ni = lConnectivityManager.getActiveNetworkInfo();
            if (ni != null)
            {
                if (Log.sLogLevel <= 2)
                    Log.v(TAG, "isWifiActive Connectivity type = " + ni.getType());
                resultVal = (ni.getType() == ConnectivityManager.TYPE_WIFI);
            }
        }

        return resultVal;
    }

    public boolean isWimaxActive(Context pContext)
    {
        boolean resultVal = false;
        ConnectivityManager lConnectivityManager = (ConnectivityManager) pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (lConnectivityManager == null)
        {
            if (Log.sLogLevel <= 6)
                Log.e(TAG, "no ConnectivityManager found!");
        }
        else
        {
            NetworkInfo ni = lConnectivityManager.getActiveNetworkInfo();
            if (ni != null)
            {
                if (Log.sLogLevel <= 2)
                    Log.v(TAG, "isWimaxActive Connectivity type = " + ni.getType());
                // Compares the active network type with the literal 6; a missing manager or no
                // active network returns false, as in isWifiActive.
                resultVal = (ni.getType() == 6);
            }
        }

        return resultVal;
    }

    public int getMobileNetworkType(Context pContext)
    {
        // Returns 0 when the manager, the active network or the TelephonyManager is missing, or
        // when the active network is not mobile.
        int nwType = 0;

        if (Log.sLogLevel <= 2)
            Log.v(TAG, "Checking network type...");

        ConnectivityManager lConnectivityManager = (ConnectivityManager) pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (lConnectivityManager == null)
        {
            if (Log.sLogLevel <= 6)
                Log.e(TAG, "no ConnectivityManager found!");
        }
        else
        {
            NetworkInfo ni = lConnectivityManager.getActiveNetworkInfo();
            if (ni != null)
            {
                if (Log.sLogLevel <= 2)
                    Log.v(TAG, "getMobileNetworkType Connectivity type = " + ni.getType());
                // The telephony subtype is read only for a mobile connection, so a device on Wi-Fi
                // still reports 0.
                if (ni.getType() == ConnectivityManager.TYPE_MOBILE)
                {
                    TelephonyManager tm = (TelephonyManager) pContext.getSystemService(Context.TELEPHONY_SERVICE);
                    if (tm != null)
                    {
                        nwType = tm.getNetworkType();
                        if (Log.sLogLevel <= 2)
                            Log.v(TAG, "  --> found it: network type = " + nwType);
                    }
                }

            }
        }

        return nwType;

    }

    public boolean isAnyDataNetworkAvailable(Context pContext)
    {
        boolean resultVal = false;
        ConnectivityManager lConnectivityManager = (ConnectivityManager) pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (lConnectivityManager == null)
        {
            if (Log.sLogLevel <= 6)
                Log.e(TAG, "no ConnectivityManager found!");
        }
        else
        {
            NetworkInfo ni = lConnectivityManager.getActiveNetworkInfo(); 
            // Any active NetworkInfo counts, without the isConnected check that isNetworkAvail
            // makes, so an active but not connected network still yields true.
            if (ni != null) {
                resultVal = true;
            }
        }

        return resultVal;
    }

    public int isNetworkAvail(Context pContext, boolean isBackgroundConn)
    {
        // -1 means no connection is possible. The result is 0 when the ConnectivityManager is
        // missing; otherwise it is the active network's type from getType.
        int resultVal = -1;

        try
        {
            // Look for ConnectivityManager and then check if the network and background data is allowed via that
            // but only check if isBackgroundConn is true
            String msg = null;

            ConnectivityManager lConnectivityManager = (ConnectivityManager) pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (lConnectivityManager == null)
            {
                if (Log.sLogLevel <= 6)
                    Log.e(TAG, "no ConnectivityManager found!");
                resultVal = 0;
            }
            else if ((isBackgroundConn) && (!lConnectivityManager.getBackgroundDataSetting()))
            {
                // Background data being off blocks only calls with isBackgroundConn true; other
                // callers skip this check.
                msg = "BG Data not allowed";
            }
            else
            {
                NetworkInfo info = lConnectivityManager.getActiveNetworkInfo();
                if (info == null)
                {
                    msg = "info == null";
                }
                else
                {
                    // Only a connected network sets a result, so an active but disconnected
                    // network still gives -1.
                    if (info.isConnected())
                    {
                        if (Log.sLogLevel <= 3)
                        {
                            msg = info.isRoaming() ? "roaming [" + info.getType() + "]" : "not roaming [" + info.getType() + "]";
                        }

                        resultVal = info.getType();
                    }
                    else
                    {
                        msg = "info not connected";
                    }
                }
            }

            // The info line is written only for the -1 outcomes, with the reason collected above
            // and the calling thread's name.
            if ((resultVal == -1) && (Log.sLogLevel <= 4))
                Log.i(TAG, Thread.currentThread().getName() + " Connection not possible: " + msg);

        }
        catch (Exception e)
        {
            // Any exception, such as one from a null context, is swallowed, and the method returns
            // the value held so far, which is -1 unless a result was already set.
            if (Log.sLogLevel <= 3)
                Log.d(TAG, "Unknown error.");
        }

        return resultVal;
    }

    public boolean isBackgroundDataAllowed(Context pContext)
    {
        // Defaults to true when no ConnectivityManager is available, so the setting is reported as
        // allowed in that case.
        boolean resultVal = true;
        ConnectivityManager lConnectivityManager = (ConnectivityManager) pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (lConnectivityManager != null)
        {
            resultVal = lConnectivityManager.getBackgroundDataSetting();
        }
        return resultVal;
    }

    /**
     * See {@link INetworkApi#isInAirplaneMode(Context)}.
     * This implementation uses the system setting 
     * to determine if we are in airplane mode.
     * @return true if the airplane mode setting is on
     */
    @Override
    public boolean isInAirplaneMode(Context context) {
        // Reads the airplane-mode system setting, defaulting to 0 when it is absent; only the
        // value 1 counts as on, so any other stored value gives false.
        final int airplaneMode = Settings.System.getInt(
            context.getContentResolver(),
            Settings.System.AIRPLANE_MODE_ON , 
            0
        );
        if (1 == airplaneMode) {
            return true;
        } else {
            return false;
        }
    }
    
}
