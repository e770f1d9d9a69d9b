/*
 * Times each OkHttp call and reports it to the TelemetryLog as a network event named okhttp. The
 * event holds the start time, duration, URL, body byte count, status code as a string, the
 * configured retry count and the network type. A failed call is still logged, with 0 bytes and
 * status "0", before its exception is rethrown.
 */
package com.yahoo.mobile.client.share.yokhttp;

import android.content.Context;

import com.yahoo.mobile.client.share.telemetry.Telemetry;
import com.yahoo.mobile.client.share.telemetry.TelemetryLog;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Times each call and logs it to telemetry as a network event.
 */
public final class TelemetryLogInterceptor implements Interceptor {

    private static final String TELEMETRY_NAME = "okhttp";

    private final Context mAppContext;
    private final TelemetryLog mTelemetryLog;
    /**
     * Reported unchanged with every call; this interceptor does not retry anything itself.
     */
    private final int mRetries;

    private TelemetryLogInterceptor(Context context, TelemetryLog telemetryLog, int retries) {
        // Keeps the application context rather than the one passed in, so no shorter-lived context
        // is held by the interceptor.
        mAppContext = context.getApplicationContext();
        mTelemetryLog = telemetryLog;
        mRetries = retries;
    }

    public static Interceptor create(Context context, TelemetryLog telemetryLog, int retries) {
        return new TelemetryLogInterceptor(context, telemetryLog, retries);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        long start = System.currentTimeMillis();
        // Read before the call proceeds, so it describes the connection the call started on.
        String networkType = Telemetry.getNetworkType(mAppContext);
        Response response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            mTelemetryLog.logNetworkTime(TELEMETRY_NAME, start, System.currentTimeMillis() - start,
                    request.url().toString(), 0, "0", mRetries, networkType);
            throw e;
        }
        // OkHttp's contentLength() returns -1 when the length is unknown; Math.max turns that into
        // 0, so a chunked body of unknown length logs 0 bytes.
        long bytes = response.body() == null ? 0 : Math.max(0, response.body().contentLength());
        mTelemetryLog.logNetworkTime(TELEMETRY_NAME, start, System.currentTimeMillis() - start,
                request.url().toString(), bytes, String.valueOf(response.code()), mRetries, networkType);
        return response;
    }
}
