package com.yahoo.mobile.client.share.network;

import android.content.Context;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.params.HttpParams;

/**
 * The device's network state, and the execution of HTTP requests.
 */
public interface INetworkApi {

    /**
     * @return -1 when no network can carry the request
     */
    int isNetworkAvail(Context context, boolean isBackgroundConn);

    boolean isInAirplaneMode(Context context);

    HttpResponse executeHttpRequest(HttpRequestBase req) throws IOException;

    /**
     * Takes HttpParams for this one request, alongside the request itself.
     */
    HttpResponse executeHttpRequest(HttpParams httpParams, HttpRequestBase req) throws IOException;
}
