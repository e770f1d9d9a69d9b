package com.yahoo.mobile.client.share.yokhttp;

import java.util.List;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

/**
 * Builds the OkHttp clients of the libraries.
 */
public final class YOkHttp {

    private YOkHttp() {
    }

    /**
     * A client that runs each request through the interceptors, in list order.
     */
    public static OkHttpClient create(List<Interceptor> interceptors) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // A null list gives a plain client; the first interceptor in the list is the outermost and
        // sees the request first.
        if (interceptors != null) {
            for (Interceptor interceptor : interceptors) {
                builder.addInterceptor(interceptor);
            }
        }
        return builder.build();
    }
}
