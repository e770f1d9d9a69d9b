package com.yahoo.mobile.client.share.accountmanager;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.apache.http.HttpResponse;

/**
 * A string request of the account library that may ask the network stack not to follow
 * redirects: a 30x then reaches the error listener, with the target in the "location" header of
 * its network response.
 */
public class AccountStringRequest extends StringRequest {

    /**
     * True by default, so the request behaves like a plain StringRequest unless told otherwise.
     */
    private boolean mFollowRedirects = true;

    public AccountStringRequest(int method, String url, Response.Listener<String> listener,
            Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    public void setFollowRedirects(boolean followRedirects) {
        mFollowRedirects = followRedirects;
    }

    public boolean shouldFollowRedirects() {
        return mFollowRedirects;
    }

    /**
     * The HTTP stack of the account request queue: it follows redirects unless the request is an
     * AccountStringRequest that asks not to.
     */
    static class Stack extends HurlStack {

        /** The request being sent on this network thread */
        private final ThreadLocal<Request<?>> mRequest = new ThreadLocal<Request<?>>();

        @Override
        public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders)
                throws IOException, AuthFailureError {
            mRequest.set(request);
            try {
                return super.performRequest(request, additionalHeaders);
            } finally {
                // Cleared so that a later connection on this thread is not matched to a request
                // that has finished.
                mRequest.remove();
            }
        }

        @Override
        protected HttpURLConnection createConnection(URL url) throws IOException {
            HttpURLConnection connection = super.createConnection(url);
            Request<?> request = mRequest.get();
            if (request instanceof AccountStringRequest) {
                // With false, HttpURLConnection returns the 30x response itself instead of
                // fetching the target.
                connection.setInstanceFollowRedirects(((AccountStringRequest) request).shouldFollowRedirects());
            }
            return connection;
        }
    }
}
