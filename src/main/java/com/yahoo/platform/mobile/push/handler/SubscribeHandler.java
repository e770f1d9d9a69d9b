/*
 * Fetches an app token for each queued request by POSTing a protobuf message over HTTP on a worker
 * thread, then delivers the outcome as an Intent. startNextTransaction takes the head of a local
 * list that the CmdQueue fills when empty, raises its try count both in memory and in the queue,
 * and calls getAppTopken. getAppTopken reloads config into shared fields and starts
 * GetAppTokenThread, which reads those fields while it runs. The thread posts its result to
 * mHandler, where reportAppToken builds the intent, offers it to the request's callback, and
 * broadcasts it when the callback does not handle it. setCmdQueue must run before queued work
 * starts, and removeCurrentCmd drops the head once it is handled.
 */
package com.yahoo.platform.mobile.push.handler;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.squareup.wire.Wire;
import com.yahoo.platform.mobile.push.CmdQueue;
import com.yahoo.platform.mobile.push.Config;
import com.yahoo.platform.mobile.push.GetAppTokenReq;
import com.yahoo.platform.mobile.push.Log;
import com.yahoo.platform.mobile.push.NetworkHelper;
import com.yahoo.platform.mobile.push.SNPConfig;
import com.yahoo.platform.mobile.push.net.SNPHttpClientFactory;
import com.yahoo.platform.mobile.push.pdu.RegAppTokenReq;
import com.yahoo.platform.mobile.push.pdu.RegAppTokenRsp;
import com.yahoo.platform.mobile.push.pdu.WireSDK;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;

public class SubscribeHandler {

    /**
     * Receives each result intent and returns true when it has dealt with it. startNextTransaction
     * passes null when there is no command left to run.
     */
    public interface ISubscribeCB {
        boolean onSubscribeComplete(Intent intent);
    }

    private ISubscribeCB mCallback;
    /**
     * Wraps mCallback and is only created in setCmdQueue, so it is null before that call.
     */
    private SubscribeCB mSelfCallback;
    /**
     * Local cache of pending requests whose first element is always the command in progress; it is
     * refilled from mCmdQueue only once it is empty.
     */
    private List<GetAppTokenReq> mCmdList = new ArrayList<GetAppTokenReq>();
    private GetAppTokenReq mCurrentCmd;
    private Context mContext;
    private Handler mHandler;
    private final String TAG;

    /**
     * These five fields are rewritten from config on every successful getAppTopken call and read
     * later by the worker thread and createGetAppTokenReq.
     */
    private String mDeviceID;
    private String mServerURL;
    private CmdQueue mCmdQueue;
    private int mHttpConTimeout;
    private int mHttpSoTimeout;

    public SubscribeHandler(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
        TAG = "SubscribeHandler@"+context.getPackageName();
    }

    /**
     * Clearing the list keeps commands cached from a previous queue from being run against the new
     * one.
     */
    public void setCmdQueue(CmdQueue cmdQueue, ISubscribeCB callback) {
        mCmdQueue = cmdQueue;
        mCmdList.clear();
        mCallback = callback;
        mSelfCallback = new SubscribeCB();
    }

    /**
     * Returns true only when a worker thread was started. With no queue or nothing pending, the
     * callback gets null and the result is false. A start failure reports an "internal error"
     * intent synchronously and leaves the command at the head of the list.
     */
    public boolean startNextTransaction() {
        boolean ret = false;

        int cmdNum = mCmdList.size();
        if (mCmdQueue == null) {
            if (mCallback != null)
                mCallback.onSubscribeComplete(null);
        } else {
            if (cmdNum == 0)
                cmdNum = mCmdQueue.getGetAppTokenReq(mCmdList,-1);
            if (cmdNum == 0) {
                if (mCallback != null)
                    mCallback.onSubscribeComplete(null);
            } else {
                mCurrentCmd = mCmdList.get(0);
                // The count is persisted before the attempt, so a stored count of 2 becomes 3 even
                // if this attempt never reaches the network.
                int tryCount = mCurrentCmd.getTryCount() + 1;
                mCurrentCmd.setTryCount(tryCount);
                mCmdQueue.updateTryCount(mCurrentCmd.getAppID(), tryCount);

                ret = getAppTopken(mCurrentCmd.getReqID(),
                                   mCurrentCmd.getAppID(),
                                   mCurrentCmd.getExpire(),
                                   mCurrentCmd.getIsBackground(),
                                   tryCount,mSelfCallback);
                if (!ret) { //Failed to start GetAppToken procedure, delivery error intent
                    // This routes the synchronous error report through SubscribeCB, the same path
                    // a thread-started request uses.
                    mCurrentCmd.setCallback(mSelfCallback);
                    reportAppToken(null, mCurrentCmd);
                }
            }
        }
        return ret;
    }

    /**
     * Assumes the list head is mCurrentCmd and that setCmdQueue has already set mCmdQueue.
     */
    public void removeCurrentCmd() {
        if (!mCmdList.isEmpty()) {
            mCmdList.remove(0);
            mCmdQueue.removeAppTokenReq(mCurrentCmd);
        }
    }

    /**
     * Forwards each result to the external callback. With no callback it removes the current
     * command itself and returns false, so reportAppToken also broadcasts the intent.
     */
    private class SubscribeCB implements ISubscribeCB {

        @Override
        public boolean onSubscribeComplete(Intent rsp) {
            boolean ifDeal = false;

            if (mCallback != null) {
                ifDeal = mCallback.onSubscribeComplete(rsp);
            } else {
                removeCurrentCmd();
            }
            return ifDeal;
        }
    }

    /**
     * Returns false without starting a thread when appID is null or empty, when the network is
     * unavailable for the given foreground or background mode, or when the device ID or server URL
     * is missing.
     */
    public boolean getAppTopken(int reqID,
                                String appID,
                                long expire,
                                boolean isBackground,
                                int tryCount,ISubscribeCB callback) {
        if (Log.sLevel <= 4) {
            Log.i(TAG, "entry getAppToken() - appID = " + appID
                    + ", isBackground : " + isBackground);
        }

        if (appID == null || appID.length() == 0
                || !NetworkHelper.networkAvailable(mContext, isBackground)) {
            if (Log.sLevel <= 6) {
                Log.e(TAG, "getAppToken() - return false, error parameters!");
            }
            return false;
        }

        // Config is read again on every call, so changed settings take effect on the next request.
        Config config = new SNPConfig(mContext).getConfig(12293);
        mDeviceID = config.getDeviceID();
        mServerURL = config.getSubURL();
        mHttpConTimeout = config.getHttpConTimeout();
        mHttpSoTimeout = config.getHttpSoTimeout();

        if (mDeviceID == null || mDeviceID.length() == 0 || mServerURL == null) {
            if (Log.sLevel <= 6) {
                Log.e(TAG, "SubscribeHandler() : devID = " + mDeviceID + ", url = " + mServerURL);
            }
            return false;
        }

        if (Log.sLevel <= 4) {
            Log.i(TAG, "SubscribeHandler() : devID = " + mDeviceID + ", url = " + mServerURL +
                    ", con timeout = " + mHttpConTimeout + ", so timeout = " + mHttpSoTimeout);
        }

        // The thread gets a fresh request object carrying the given callback rather than the
        // queued command itself.
        GetAppTokenReq req = new GetAppTokenReq(reqID, appID, expire, isBackground, tryCount,
                                                callback);
        Thread runnGetAppToken = new GetAppTokenThread(req);
        runnGetAppToken.start();
        return true;
    }

    /**
     * Thread that posts the GetAppToken request and reports the response on the handler.
     */

    class GetAppTokenThread extends Thread {
        private GetAppTokenReq mReq;
        GetAppTokenThread(GetAppTokenReq req) {
            mReq = req;
        }

        /**
         * Every outcome ends in the finally block, which posts exactly one reportAppToken. A
         * non-200 status, an exception, a missing content length or a short read all leave rsp
         * null.
         */
        public void run() {
            HttpPost httpRequest = new HttpPost(mServerURL);
            httpRequest.setHeader("Content-Type", "application/x-protobuf");
            InputStream input = null;
            RegAppTokenRsp rsp = null;
            int statusCode = -1;

            try {
                httpRequest.setEntity(new ByteArrayEntity(createGetAppTokenReq(mReq)));

                HttpClient client = SNPHttpClientFactory.getHttpClient(mServerURL);
                HttpParams params = client.getParams();
                params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, mHttpConTimeout);
                params.setParameter(CoreConnectionPNames.SO_TIMEOUT, mHttpSoTimeout);

                HttpResponse response = client.execute(httpRequest);
                statusCode = response.getStatusLine().getStatusCode();
                if (statusCode != HttpStatus.SC_OK) {
                    if (Log.sLevel <= 6) {
                        Log.e(TAG, "http response != 200");
                    }
                    // Throwing here jumps to the catch block with rsp still null, so a non-200
                    // status is reported like any other failure.
                    throw new IOException();
                }

                input = response.getEntity().getContent();
                int readLen = 0;
                // An unknown length comes back as -1 and falls into the else branch, which is
                // treated as a read failure.
                int len = (int) response.getEntity().getContentLength();

                if (Log.sLevel <= 4) {
                    Log.i(TAG, "mRunGetAppToken() - length = " + len);
                }

                if (len > 0) {
                    byte[] receive = new byte[len];
                    int offset = 0;
                    int result = 0;

                    while (true) {
                        // The requested count shrinks to zero once the buffer is full, which ends
                        // the loop. For example, with len 10 the reads might return 6 and then 4,
                        // after which read(receive, 10, 0) returns 0.
                        result = input.read(receive, offset, len - readLen);
                        if (result <= 0) {
                            break;
                        }
                        offset += result;
                        readLen += result;
                    }

                    // Only a body of exactly the advertised length is parsed. An early end of
                    // stream leaves rsp null.
                    if (readLen == len) {
                        Wire wire = WireSDK.getInstance();
                        rsp = wire.parseFrom(receive, RegAppTokenRsp.class);
                    } else {
                        if (Log.sLevel <= 6) {
                            Log.e(TAG, "mRunnGetAppToken() - read failed!");
                        }
                    }
                } else {
                    if (Log.sLevel <= 6) {
                        Log.e(TAG, "mRunnGetAppToken() - read failed!");
                    }
                }
            } catch (Exception e) {
                if (Log.sLevel <= 6) {
                    Log.e(TAG, "mRunnGetAppToken() - e " + e.getMessage());
                }
            } finally {
                if (Log.sLevel <= 4) {
                    Log.i(TAG, "mRunGetAppTOken() - finally statusCode:" + statusCode);
                }
                // The result is copied to a final local so the anonymous Runnable can capture it.
                final RegAppTokenRsp appTokenRsp = rsp;
                // Posting makes reportAppToken and the callbacks it triggers run on the handler's
                // thread instead of this worker thread.
                mHandler.post(new Runnable() {
                    public void run(){
                        reportAppToken(appTokenRsp,mReq);
                    }
                });

                // The stream is closed after the post, so closing does not delay the report.
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        if (Log.sLevel <= 6) {
                            Log.e(TAG, "mRunGetAppTOken() - close input stream exception : " + e);
                        }
                    }
                }
            }
        }
    };

    /**
     * The result extra is 0 only when the server's retCode is 200 and -1 otherwise. A missing
     * retCode falls back to DEFAULT_RETCODE, and a null rsp yields "internal error" with an empty
     * token. The request's IDs, expiry and try count are always attached.
     */
    private void reportAppToken(RegAppTokenRsp rsp,GetAppTokenReq req) {

        Intent intent = new Intent("com.yahoo.snp.android.GET_APP_TOKEN_RSP");
        intent.addCategory("com.yahoo.snp.android.SUBSCRIBE_SERVICE");

        int ret = RegAppTokenRsp.DEFAULT_RETCODE;
        String appToken = "";
        if (rsp != null) {
            ret = rsp.retCode != null ? rsp.retCode : RegAppTokenRsp.DEFAULT_RETCODE;
            appToken = rsp.appToken != null ? rsp.appToken : "";
            String errMsg = rsp.errMsg != null ? rsp.errMsg : "";
            intent.putExtra("result", (ret == 200) ? 0 : -1);
            intent.putExtra("errMsg", errMsg);
            intent.putExtra("appToken", appToken);
        } else { // request failed or could not be started
            intent.putExtra("result", -1);
            intent.putExtra("errMsg", "internal error");
            intent.putExtra("appToken", "");
        }
        intent.putExtra("appID", req.getAppID());
        intent.putExtra("reqID", req.getReqID());
        intent.putExtra("expire", req.getExpire());
        intent.putExtra("tryCount", req.getTryCount());

        //Try the request's callback first; if it doesn't handle the intent, broadcast it
        boolean ifDeal = req.invokeCB(intent);
        if (Log.sLevel <= 4) {
            Log.d(TAG,"reportAppToken() -ifDeal:" + ifDeal + " appID:" + req.getAppID() + " reqID:" + req.getReqID());
        }

        //Async
        if (!ifDeal) {
            // The broadcast is limited to the package named by appID, and only receivers holding
            // the given permission get it.
            intent.setPackage(req.getAppID());
            mContext.sendBroadcast(intent, "com.yahoo.snp.android.permission.ACCESS_PUSHAGENT");
        }
        if (Log.sLevel <= 4) {
            Log.i(TAG, "reportAppToken() - token : " + ((rsp != null) ? appToken : "$$")
                    + ", ret : " + ((rsp != null) ? ret : "rsp==null")
                    + ", action : " + intent.getAction());
        }
    }

    /**
     * Serializes a RegAppTokenReq with the cached device ID and protocol version 26. Expire is
     * cast to int, so values beyond the int range wrap.
     */
    private byte[] createGetAppTokenReq(GetAppTokenReq req) {
        if (Log.sLevel <= 4) {
            Log.i(TAG, "createGetAppTokenReq() - entry");
        }

        RegAppTokenReq regAppTokenReq = new RegAppTokenReq.Builder()
                .appID(req.getAppID()).deviceID(mDeviceID)
                .expire((int) req.getExpire()).version(26)
                .build();

        // The buffer is sized from getSerializedSize and filled from toByteArray, so the copy
        // assumes both report the same length.
        int size = regAppTokenReq.getSerializedSize();
        byte[] buf = new byte[size];
        System.arraycopy(regAppTokenReq.toByteArray(), 0, buf, 0, size);

        return buf;
    }
}
