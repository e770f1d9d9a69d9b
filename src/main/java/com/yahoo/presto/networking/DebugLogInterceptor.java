package com.yahoo.presto.networking;

import com.yahoo.presto.utils.Log;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Logs each request and its answer (method, url, status, time) and keeps the last one per url in
 * the DebugInfoManager. The bodies are left unread.
 */
public class DebugLogInterceptor implements Interceptor {

    private static final String TAG = "PrestoNet";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        long start = System.currentTimeMillis();
        // An IOException from proceed passes straight up, and nothing is logged for that request.
        Response response = chain.proceed(request);
        // The time covers the rest of the chain up to the response headers. The body is not read,
        // so it is not included.
        long took = System.currentTimeMillis() - start;
        Log.d(TAG, request.method() + " " + request.url() + " -> " + response.code() + " (" + took + " ms)");

        // All values are strings; the code and the time are turned into text.
        HashMap<String, String> info = new HashMap<String, String>();
        info.put("method", request.method());
        info.put("code", String.valueOf(response.code()));
        info.put("time_ms", String.valueOf(took));
        // DebugInfoManager's map is not thread safe; requests log from several threads.
        synchronized (DebugInfoManager.class) {
            DebugInfoManager.getInstance();
            DebugInfoManager.logDebugInfo(request.url().toString(), info);
        }
        return response;
    }
}
