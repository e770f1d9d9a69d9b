/*
 * Obtains a device ID from a registration server by POSTing a protobuf request on a background
 * thread, and reports the outcome as an Intent. The constructor reads the registration URL and
 * timeouts once. getDeviceID checks the network, stores the callback and starts a thread running
 * mRunGetDeviceID. That runnable sends the request, reads a body of the stated length, parses it
 * with Wire, and then posts reportDeviceID to the Handler. reportDeviceID builds the result
 * Intent, offers it to the stored callback, and broadcasts it when the callback does not claim it.
 */
package com.yahoo.platform.mobile.push.handler;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.squareup.wire.Wire;
import com.yahoo.platform.mobile.push.Config;
import com.yahoo.platform.mobile.push.Log;
import com.yahoo.platform.mobile.push.NetworkHelper;
import com.yahoo.platform.mobile.push.SNPConfig;
import com.yahoo.platform.mobile.push.net.SNPHttpClientFactory;
import com.yahoo.platform.mobile.push.pdu.RegDeviceIDReq;
import com.yahoo.platform.mobile.push.pdu.RegDeviceIDRsp;
import com.yahoo.platform.mobile.push.pdu.WireSDK;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.HttpConnectionParams;

public class RegisterHandler {

    /**
     * Receives the GET_DEVICEID_RESULT Intent on the Handler's thread. Returning true stops the
     * broadcast, and in that case the Intent has no appID extra.
     */
    public interface IGetDeviceIDCB
    {
        public boolean onGetDeviceIDComplete(Intent intent);
    }

    private Context mContext;
    private Handler mHandler;
    private int mHttpConTimeout;
    private int mHttpSoTimeout;
    /**
     * Set once in the constructor and used for every request made by this instance.
     */
    private String mServerURL;
    /**
     * Shared between calls. Each getDeviceID call overwrites it, and reportDeviceID reads it only
     * when the post runs. A second call made before the first report arrives therefore sends both
     * reports to the newer callback.
     */
    private IGetDeviceIDCB mCallback = null;

    /**
     * One Runnable instance serves every thread that getDeviceID starts. All per-request state
     * lives in locals of run.
     */
    private Runnable mRunGetDeviceID = new Runnable() {
        public void run() {
            RegDeviceIDRsp objDevIDRsp = null;
			String strException = null;
            HttpPost httpRequest = new HttpPost(mServerURL);
            httpRequest.setHeader("Content-Type", "application/x-protobuf");

            InputStream in = null;
            // Stays -1 in the final log if execute throws.
            int statusCode = -1;

            try {
                // Building the body inside the try means a failure while serialising is also
                // reported through the catch.
                httpRequest.setEntity(new ByteArrayEntity(createGetDeviceIDReq()));
                HttpClient httpClient = SNPHttpClientFactory.getHttpClient(mServerURL);
                httpClient.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, mHttpConTimeout);
                httpClient.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT, mHttpSoTimeout);
                HttpResponse httpResponse = httpClient.execute(httpRequest);
                statusCode = httpResponse.getStatusLine().getStatusCode();
                if (statusCode == 200) {
                    in = httpResponse.getEntity().getContent();
                    int iLength = (int) httpResponse.getEntity().getContentLength();
                    if (Log.sLevel <= 3) {
                        Log.d("RegisterHandler", "mRunGetDeviceID - length = " + iLength);
                    }

                    // A missing (-1) or zero Content-Length is not read at all. No exception is
                    // raised, so the report carries a null response and the errMsg "internal
                    // error".
                    if (iLength > 0) {
                        byte[] pBody = new byte[iLength];
                        int iReaded = 0;

                        // Fills the array until read returns -1. A short body, for example 40 of
                        // 64 bytes, skips parsing and is also reported as "internal error".
                        while (true) {
                            int n = in.read(pBody, iReaded, iLength - iReaded);
                            if (n > 0) {
                                iReaded += n;
                            } else {
                                if (iReaded == iLength) {
                                    Wire wire = WireSDK.getInstance();
                                    // If parseFrom throws, the catch turns its text into the
                                    // reported errMsg.
                                    objDevIDRsp = wire.parseFrom(pBody, RegDeviceIDRsp.class);
                                }

                                break;
                            }
                        }
                    } else {
                        if (Log.sLevel <= 6) {
                            Log.e("RegisterHandler", "mRunnGetDeviceID() - read failed!");
                        }
                    }
                } else {
                    // The IOException has no message, so a non-200 status is reported with errMsg
                    // "java.io.IOException".
                    throw new IOException();
                }
            } catch (Exception e) {
                strException = e.toString();

                if (Log.sLevel <= 6) {
                    Log.e("RegisterHandler", "mRunGetDeviceID() -  e : " + e);
                }
            } finally {
                if (Log.sLevel <= 4) {
                    Log.i("RegisterHandler", "mRunGetDeviceID() - finally statusCode: " + statusCode);
                }

                // Final copies let the posted Runnable see this request's outcome. The post
                // happens on every path.
                final Object devIDRsp = objDevIDRsp;
				final String reason = strException;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        reportDeviceID((RegDeviceIDRsp)devIDRsp, reason);
                    }
                });
				
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        if (Log.sLevel <= 6) {
                            Log.e("RegisterHandler", "mRunGetDeviceID() - close input stream exception : " + e);
                        }
                    }
                }
            }
        }

    };

    /**
     * The Handler decides which thread runs reportDeviceID, and therefore which thread runs the
     * callback.
     */
    public RegisterHandler(Context context, Handler h) {
        mContext = context;
        mHandler = h;
        Config cfg = new SNPConfig(mContext).getConfig(12290);
        mServerURL = cfg.getRegURL();
        mHttpConTimeout = cfg.getHttpConTimeout();
        mHttpSoTimeout = cfg.getHttpSoTimeout();

        if (Log.sLevel <= 4) {
            Log.i("RegisterHandler", "RegisterHandler() : url = " + mServerURL + "con timeout = " + mHttpConTimeout +
                    ", so timeout = " + mHttpSoTimeout);
        }
    }

    /**
     * Returns false only when the network check fails; then no thread starts and the stored
     * callback is left unchanged. True only means the request was started.
     */
    public boolean getDeviceID(IGetDeviceIDCB cb) {
        boolean bSuccess = true;

        if (Log.sLevel <= 4) {
            Log.i("RegisterHandler", "entry getDeviceID()");
        }

        if (!NetworkHelper.networkAvailable(mContext, false)) {
            if (Log.sLevel <= 6) {
                Log.e("RegisterHandler", "getDeviceID() - network not available!");
            }

            bSuccess = false;
        } else {
            mCallback = cb;
            Thread threadRegister = new Thread(mRunGetDeviceID, "getDeviceID");
            threadRegister.start();
        }

        return bSuccess;
    }

    /**
     * Serialises the request with a fixed version field. It then copies the first
     * getSerializedSize bytes of toByteArray into a new array of that size.
     */
    private byte[] createGetDeviceIDReq() {
        RegDeviceIDReq req = new RegDeviceIDReq.Builder().version(26).build();

        int iSize = req.getSerializedSize();
        byte[] baReq = new byte[iSize];
        System.arraycopy(req.toByteArray(), 0, baReq, 0, iSize);
        return baReq;
    }

    /**
     * A response with retCode 200 gives result 0 with its deviceID and errMsg, each an empty
     * string when absent. Any other retCode gives -1, including DEFAULT_RETCODE when retCode is
     * missing. With no response, result is -1 and errMsg is the exception text or "internal
     * error". devID is always set, and is empty unless the response had one.
     */
    private void reportDeviceID(RegDeviceIDRsp DevIDRsp, String strException) {
        Intent intent = new Intent("com.yahoo.snp.android.GET_DEVICEID_RESULT");
        intent.addCategory("com.yahoo.snp.android.SUBSCRIBE_SERVICE");

        String strID = "";
        int iRet = RegDeviceIDRsp.DEFAULT_RETCODE;
		if(DevIDRsp != null) {
            String strError = "";
            if(DevIDRsp.errMsg != null) {strError = DevIDRsp.errMsg;};
            intent.putExtra("errMsg", strError);
            if(DevIDRsp.deviceID != null) {strID = DevIDRsp.deviceID;};
            if(DevIDRsp.retCode != null) {iRet = DevIDRsp.retCode;};

            if (iRet == 200) {
                intent.putExtra("result", 0);
            } else {
                intent.putExtra("result", -1);
            }
        } else {
            intent.putExtra("result", -1);
            if(strException != null) {
                intent.putExtra("errMsg", strException);
            } else {
                intent.putExtra("errMsg", "internal error");
            }
        }
        intent.putExtra("devID", strID);

        boolean bIfDeal = false;
        if(mCallback != null) {
            bIfDeal = mCallback.onGetDeviceIDComplete(intent);
        }
        if(!bIfDeal) {
            // appID is added only on the broadcast path, after the callback has declined.
            intent.putExtra("appID", mContext.getPackageName());
            mContext.sendBroadcast(intent, "com.yahoo.snp.android.permission.ACCESS_PUSHAGENT");
        }

        if (Log.sLevel <= 4) {
            // "##" marks that no response was parsed.
            Log.i("RegisterHandler", "reportDeviceID() - id : " + strID + ", ret : " + ((DevIDRsp != null) ? iRet + "" : "##")
                    + ", action : " + intent.getAction());
        }
    }

}
