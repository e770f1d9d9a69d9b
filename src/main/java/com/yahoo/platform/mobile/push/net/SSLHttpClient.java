/*
 * Wraps a DefaultHttpClient so that every request runs while holding the lock on the SSLLock class
 * object. SSLSNPSocket.connect takes the same lock, so within this code HTTPS requests and SSL
 * socket connects run one at a time across the whole process. Each execute overload forwards to
 * the matching overload of the wrapped client. getConnectionManager and getParams do not take the
 * lock.
 */
package com.yahoo.platform.mobile.push.net;

import com.yahoo.platform.mobile.push.Log;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

class SSLHttpClient implements HttpClient {

    /**
     * Built over the connection manager and params passed in by SNPHttpClientFactory.
     */
    private DefaultHttpClient mClient;

    SSLHttpClient(ClientConnectionManager cm, HttpParams params) {
        mClient = new DefaultHttpClient(cm, params);
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException, ClientProtocolException {
        if (Log.sLevel < 3)
            Log.d("SSLHttpClient", "execute(HttpUriRequest) : enter, url=" + request.getURI());
        HttpResponse rsp;
        // The lock is held for the whole request, so a slow server delays every other HTTPS
        // request and every SSL socket connect waiting on this lock.
        synchronized (SSLLock.class) {
            rsp = mClient.execute(request);
        }
        if (Log.sLevel < 3)
            Log.d("SSLHttpClient", "execute(HttpUriRequest) : exit, url=" + request.getURI());
        return rsp;
    }

    public HttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException,
            ClientProtocolException {
        synchronized (SSLLock.class) {
            return mClient.execute(request, context);
        }
    }

    public HttpResponse execute(HttpHost target, HttpRequest request) throws IOException, ClientProtocolException {
        synchronized (SSLLock.class) {
            return mClient.execute(target, request);
        }
    }

    /**
     * With a ResponseHandler, the response is also consumed inside the lock, because the wrapped
     * client calls the handler before it returns.
     */
    public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler) throws IOException,
            ClientProtocolException {
        synchronized (SSLLock.class) {
            return mClient.execute(request, responseHandler);
        }
    }

    public HttpResponse execute(HttpHost target, HttpRequest request, HttpContext context) throws IOException,
            ClientProtocolException {
        synchronized (SSLLock.class) {
            return mClient.execute(target, request, context);
        }
    }

    public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler, HttpContext context)
            throws IOException, ClientProtocolException {
        synchronized (SSLLock.class) {
            return mClient.execute(request, responseHandler, context);
        }
    }

    public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> responseHandler)
            throws IOException, ClientProtocolException {
        synchronized (SSLLock.class) {
            return mClient.execute(target, request, responseHandler);
        }
    }

    public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> responseHandler,
            HttpContext context) throws IOException, ClientProtocolException {
        synchronized (SSLLock.class) {
            return mClient.execute(target, request, responseHandler, context);
        }
    }

    /**
     * Returned without the lock, so changes made through it are not serialized with requests.
     */
    public ClientConnectionManager getConnectionManager() {
        return mClient.getConnectionManager();
    }

    public HttpParams getParams() {
        return mClient.getParams();
    }
}
