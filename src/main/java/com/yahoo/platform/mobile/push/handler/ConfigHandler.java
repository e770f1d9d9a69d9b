/*
 * Fetches a configuration document over HTTP on a background thread and hands it back through the
 * caller's Handler. getConfig checks the network and the configured server URL, then starts a
 * GetConfigThread that takes the timeouts, device ID and URL from the Config. The thread sends a
 * GET with the device ID as the Authorization header, reads the whole body into bytes and decodes
 * it as UTF-8. On every outcome the result string, or null on any failure, is posted to the
 * Handler, given to the callback, and broadcast when the callback does not claim it.
 */
package com.yahoo.platform.mobile.push.handler;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.yahoo.platform.mobile.push.Config;
import com.yahoo.platform.mobile.push.Log;
import com.yahoo.platform.mobile.push.NetworkHelper;
import com.yahoo.platform.mobile.push.SNPConfig;
import com.yahoo.platform.mobile.push.net.SNPHttpClientFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;

public class ConfigHandler {


    /**
     * Runs on the Handler's thread with the decoded config, or with null when the request or the
     * read failed. Returning true means the result was handled, and no broadcast is sent.
     */
    public interface IConfigHandlerCB {
        public boolean onGetConfigComplete(String strConfig);
    }

    private Context mContext;
    private Handler mHandler;
    private final String TAG;

    /**
     * The Handler receives the completion post, so its thread is where the callback and the
     * broadcast run.
     */
    public ConfigHandler(Context ctx, Handler h) {
        mContext = ctx;
        mHandler = h;
        TAG = "ConfigHandler@" + mContext.getPackageName();
    }

    /**
     * Returns true only when a fetch thread was started, and on false no callback or broadcast
     * follows. A true result says nothing about whether the fetch later succeeds, which is
     * reported asynchronously.
     */
    public boolean getConfig(boolean bIfSilent, IConfigHandlerCB cb) {
        boolean bSuccess = false;

        if (Log.sLevel <= 4) {
            Log.i(TAG, "entry getConfig() : isBackground = " + bIfSilent);
        }

        if (!NetworkHelper.networkAvailable(mContext, bIfSilent)) {
            if (Log.sLevel <= 6) {
                Log.e(TAG, "getConfig() - return false, error parameters!");
            }
        } else {
            // A fresh SNPConfig is read on each call, so each thread gets the server URL and
            // timeouts current at that moment.
            Config cfg = new SNPConfig(mContext).getConfig(536577);
            String strURL = cfg.getCfgServer();
            // Only a null URL is rejected here.
            if (strURL == null) {
                if (Log.sLevel <= 6) {
                    Log.e(TAG, "getConfig() : return false due to empty server url");
                }
            } else {
                if (Log.sLevel <= 4) {
                    Log.i(TAG, "getConfig() : url = " + strURL + ", con timeout = " + cfg.getHttpConTimeout()
                            + ", so timeout = " + cfg.getHttpSoTimeout());
                }
                (new GetConfigThread(mContext, mHandler, cb, cfg)).start();
                bSuccess =  true;
            }
        }

        return bSuccess;
    }



    /**
     * Static, so it holds no reference to the outer ConfigHandler. Its constructor reads every
     * value it needs from the Config at once, so the fetch uses the values current when it was
     * created.
     */
    private static class GetConfigThread extends Thread {
        private final IConfigHandlerCB mCB;
        private final Context mContext;
        private final Handler mHandler;
        private final int mHttpConTimeout;
        private final int mHttpSoTimeout;
        private final String mDevID;
        private final String mServerURL;
        private final String TAG;

        GetConfigThread(Context ctx, Handler h, IConfigHandlerCB cb, Config cfg) {
            mCB = cb;
            mContext = ctx;
            mHandler = h;
            mHttpConTimeout = cfg.getHttpConTimeout();
            mHttpSoTimeout = cfg.getHttpSoTimeout();
            mDevID = cfg.getDeviceID();
            mServerURL = cfg.getCfgServer();
            TAG = "ConfigHandler@" + ctx.getPackageName();
        }

        /**
         * Decodes the body as UTF-8 and returns null only if that charset is unsupported. The
         * callback then receives null, just as for a failed fetch.
         */
        private String json2String(byte[] baJson) {
            String strRet = null;

            try {
                strRet = new String(baJson, "UTF-8");
                if(Log.sLevel <= 3) {
                    Log.d(TAG, "json configure : " + strRet);
                }
            } catch (UnsupportedEncodingException e) {
                if (Log.sLevel <= 6) {
                    Log.e(TAG, "parseConfig() : exception - " + e);
                }
            }

            return strRet;
        }

        public void run() {

            HttpGet httpRequest = new HttpGet(mServerURL);
            httpRequest.setHeader("Content-Type", "application/json");
            // The device ID is sent as the whole Authorization value.
            httpRequest.setHeader("Authorization", mDevID);

            if(Log.sLevel <= 3) {
                Log.d(TAG, "GetConfigThread.run() : set Authorization");
            }
            InputStream in = null;
            String strCfg = null;
            // Stays -1 in the final log when the request throws before any response arrives.
            int statusCode = -1;

            try {
                HttpClient httpClient = SNPHttpClientFactory.getHttpClient(mServerURL);
                httpClient.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, mHttpConTimeout);
                httpClient.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT, mHttpSoTimeout);
                HttpResponse httpResponse = httpClient.execute(httpRequest);
                statusCode = httpResponse.getStatusLine().getStatusCode();
                if (statusCode == 200) {
                    in = httpResponse.getEntity().getContent();
                    // The body size comes from the Content-Length header. A missing length gives
                    // -1, in which case the whole body is read until the end of the stream.
                    int iLength = (int) httpResponse.getEntity().getContentLength();

                    if (Log.sLevel <= 3) {
                        Log.d(TAG, "GetConfigThread.run() - length = " + iLength);
                    }

                    byte[] baJson;
                    int iReaded = 0;
                    // With an unknown length, the body is buffered in 4096-byte chunks. A
                    // 10000-byte body takes reads of 4096, 4096 and 1808 bytes. Afterwards iReaded
                    // equals iLength, so the loop below makes one zero-length read, which returns
                    // 0, and decodes at once.
                    if (iLength < 0) {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        byte[] baBuf = new byte[4096];
                        int r;
                        while ((r = in.read(baBuf)) != -1) {
                            bos.write(baBuf, 0, r);
                        }
                        baJson = bos.toByteArray();
                        iLength = baJson.length;
                        iReaded = iLength;
                    } else {
                        // With a known length the array is filled in place. A length of 0 gives an
                        // empty array: the first read asks for 0 bytes, returns 0, and the result
                        // is an empty string.
                        baJson = new byte[iLength];
                    }

                    // Reads until the array is full or read returns -1. If the stream ends early,
                    // for example after 600 of 1000 bytes, strCfg stays null and the fetch is
                    // reported as failed.
                    while (true) {
                        int n = in.read(baJson, iReaded, iLength - iReaded);
                        if (n > 0) {
                            iReaded += n;
                        } else {
                            if (iReaded == iLength) {
                                strCfg = json2String(baJson);
                            } else {
                                if (Log.sLevel <= 6) {
                                    Log.e(TAG, "GetConfigThread.run() - read failed!");
                                }
                            }

                            break;
                        }
                    }
                } else {
                    if (Log.sLevel <= 6) {
                        Log.e(TAG, "http error response : " + httpResponse.getStatusLine().getStatusCode());
                    }
                    // Turning a non-200 status into an exception sends it down the catch path,
                    // leaving strCfg null.
                    throw new IOException();
                }
            } catch (Exception e) {
                if (Log.sLevel <= 6) {
                    Log.e(TAG, "GetConfigThread.run() -  e : " + e);
                }
            } finally {
                if (Log.sLevel <= 4) {
                    Log.i(TAG, "GetConfigThread.run() - finally statusCode:" + statusCode);
                }

                // Copied into a final local so the anonymous Runnable can read it. The post
                // happens on every path, success or failure.
                final Object snpCfg = strCfg;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        boolean bIfDeal = false;
                        if(mCB != null) {
                            bIfDeal = mCB.onGetConfigComplete((String)snpCfg);
                        }
                        // The broadcast carries the package name and the config string, which is
                        // null on failure. Only receivers holding the named permission get it.
                        if(!bIfDeal) {
                            Intent intent = new Intent("com.yahoo.snp.android.GET_CONFIG_RESULT");
                            intent.putExtra("appID", mContext.getPackageName());
                            intent.putExtra("configure", (String)snpCfg);
                            mContext.sendBroadcast(intent, "com.yahoo.snp.android.permission.ACCESS_PUSHAGENT");
                        }
                    }
                });

                // The stream is closed after the post. The posted Runnable uses only the decoded
                // string, not the stream.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        if (Log.sLevel <= 6) {
                            Log.e(TAG, "GetConfigThread.run() - close input stream exception : " + e);
                        }
                    }
                }
            }
        }
    }
}
