package com.yahoo.platform.mobile.push;

import android.content.Intent;

import com.yahoo.platform.mobile.push.handler.SubscribeHandler;

// Used to maintain get application token requests.
public class GetAppTokenReq {
    private String                       mAppID;
    private int                          mReqID;
    private long                         mExpire;
    private boolean                      mIsBackground;
    private int                          mTryCount;
    private SubscribeHandler.ISubscribeCB mCallback;

    // Create a request to get application token.
    public GetAppTokenReq(int reqID, String appID, long expire, boolean isBackground, int tryCount, SubscribeHandler.ISubscribeCB cb) {
        mAppID = appID;
        mReqID = reqID;
        mExpire = expire;
        mIsBackground = isBackground;
        mTryCount = tryCount;
        mCallback = cb;
    }

    // Used to get application ID in this request.
    public String getAppID() {
        return mAppID;
    }
    
    // Used to get expire time of this request.
    public long getExpire() {
        return mExpire;
    }
    
    // Returns the request ID of this request.
    public int getReqID() {
        return mReqID;
    }
    
    // Set ISubscribeCB of subscriber, this CB is invoked by invokeCB().
    public void setCallback(SubscribeHandler.ISubscribeCB callback) {
        mCallback = callback;
    }

    // Return whether the request was sent by background subscriber.
    public boolean getIsBackground() {
        return mIsBackground;
    }

    // Used to set the subscribe request try count of this request.
    public void setTryCount(int count) {
        mTryCount = count;
    }

    // Used to get the subscribe request try count of this request.
    public int getTryCount() {
        return mTryCount;
    }

    // Used to invoke the ISubscribeCB set in this request.
    public boolean invokeCB(Intent result) {
        // Returns the callback's own result, or false when no callback is set.
        return mCallback != null? mCallback.onSubscribeComplete(result) : false;
    }
}
