/*
 * Logs each OkHttp call through Log: the method and URL before it goes out, then the status, URL
 * and elapsed milliseconds once it returns, or the error if it fails. The request and response
 * pass through unchanged.
 */
package com.yahoo.mobile.client.share.yokhttp;

import com.yahoo.mobile.client.share.logging.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Logs each request and its response, with the time taken, through {@link Log}.
 */
public final class LoggingInterceptor implements Interceptor {

    private final String mTag;

    private LoggingInterceptor(String tag) {
        mTag = tag;
    }

    public static Interceptor create(String tag) {
        return new LoggingInterceptor(tag);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // Taken before proceeding, so the elapsed time covers every later interceptor and the
        // network.
        long start = System.currentTimeMillis();
        // The debug lines are built only when the log level allows them.
        if (Log.sLogLevel <= android.util.Log.DEBUG) {
            Log.d(mTag, "--> " + request.method() + " " + request.url());
        }
        Response response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            // A failure is logged at any level, then rethrown so the caller still sees it.
            Log.e(mTag, "<-- " + request.method() + " " + request.url() + " failed: " + e);
            throw e;
        }
        if (Log.sLogLevel <= android.util.Log.DEBUG) {
            Log.d(mTag, "<-- " + response.code() + " " + request.url() + " ("
                    + (System.currentTimeMillis() - start) + " ms)");
        }
        return response;
    }
}
