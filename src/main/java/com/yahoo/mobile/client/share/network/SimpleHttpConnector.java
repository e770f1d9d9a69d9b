/*
 * Implements IHTTPConnector by forwarding every call, unchanged, to one HttpConnector built from
 * the given Context and INetworkApi in the constructor. It keeps no state of its own beyond that
 * reference. Configuration calls and requests therefore all reach the same inner connector, and
 * return values and exceptions pass through untouched.
 */
package com.yahoo.mobile.client.share.network;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

public class SimpleHttpConnector implements IHTTPConnector {
    /**
     * Created once per wrapper and never replaced, so setters such as setUserAgent and later
     * requests all reach the same object.
     */
    private HttpConnector mHttpConnector;

    /**
     * Both arguments go straight to HttpConnector; this constructor makes no null checks of its
     * own.
     */
    public SimpleHttpConnector(Context c, INetworkApi api) {
        this.mHttpConnector = new HttpConnector(c, api);
    }

    @Override
    public void setThrowConnException(boolean throwException) {
        // Only forwards the flag; whether the request methods throw HttpConnException is decided
        // inside HttpConnector.
        this.mHttpConnector.setThrowConnException(throwException);
    }

    @Override
    public void setUserAgent(String agent) {
        this.mHttpConnector.setUserAgent(agent);
    }

    @Override
    public void setNetworkAvailablityCheck(boolean val) {
        this.mHttpConnector.setNetworkAvailablityCheck(val);
    }

    @Override
    public boolean getNetworkAvailablityCheck() {
        return this.mHttpConnector.getNetworkAvailablityCheck();
    }

    @Override
    @Deprecated
    public int getRespCode() {
        // Deprecated pass-through; the value is whatever the inner connector currently reports.
        return this.mHttpConnector.getRespCode();
    }

    @Override
    @Deprecated
    public int getReturnCode() {
        return this.mHttpConnector.getReturnCode();
    }

    @Override
    @Deprecated
    public Header getHeader(String headerName) {
        // Deprecated pass-through; the lookup by header name happens entirely in the inner
        // connector.
        return this.mHttpConnector.getHeader(headerName);
    }

    @Override
    public HttpConnInputStream doHttpGetRequest(String sURL, String[] additionalHeaders) throws IOException, HttpConnException {
        // The headers array is passed by reference as given, including null, with no validation
        // here.
        return this.mHttpConnector.doHttpGetRequest(sURL, additionalHeaders);
    }

    @Override
    public HttpConnInputStream doHttpDeleteRequest(String sURL, String[] additionalHeaders) throws IOException, HttpConnException {
        return this.mHttpConnector.doHttpDeleteRequest(sURL, additionalHeaders);
    }

    @Override
    public HttpConnInputStream doHttpPostRequest(String sURL, String[] additionalHeaders, String contentType, byte[] postData, boolean compress) throws IOException, HttpConnException {
        return this.mHttpConnector.doHttpPostRequest(sURL, additionalHeaders, contentType, postData, compress);
    }

    @Override
    public HttpConnInputStream doHttpPostRequest(String sURL, String[] additionalHeaders, String contentType, byte[] postData) throws IOException, HttpConnException {
        // The shorter overload goes to its own matching inner overload rather than supplying a
        // compress default here, so any default comes from HttpConnector.
        return this.mHttpConnector.doHttpPostRequest(sURL, additionalHeaders, contentType, postData);
    }

    @Override
    public HttpConnInputStream doHttpPutRequest(String sURL, String[] additionalHeaders, String contentType, byte[] postData, boolean compress) throws IOException, HttpConnException {
        return this.mHttpConnector.doHttpPutRequest(sURL, additionalHeaders, contentType, postData, compress);
    }

    @Override
    public HttpConnInputStream doHttpPutRequest(String sURL, String[] additionalHeaders, String contentType, byte[] postData) throws IOException, HttpConnException {
        return this.mHttpConnector.doHttpPutRequest(sURL, additionalHeaders, contentType, postData);
    }

    @Override
    public ArrayList<String> doHttpGetRequestForCookies(String sURL, String[] additionalHeaders) throws IOException, HttpConnException {
        // Returns the inner connector's list object itself, not a copy.
        return this.mHttpConnector.doHttpGetRequestForCookies(sURL, additionalHeaders);
    }

    @Override
    public HttpConnInputStream doHttpPutRequest(String sURL, String[] additionalHeaders, String contentType, byte[] postData, boolean compress, HttpEntity entity) throws IOException, HttpConnException {
        // The entity is passed along with postData and compress; how they combine is left entirely
        // to HttpConnector.
        return this.mHttpConnector.doHttpPutRequest(sURL, additionalHeaders, contentType, postData, compress, entity);
    }

    @Override
    public HttpConnInputStream doHttpPostRequest(String sURL, String[] additionalHeaders, String contentType, byte[] postData, boolean compress, HttpEntity entity) throws IOException, HttpConnException {
        return this.mHttpConnector.doHttpPostRequest(sURL, additionalHeaders, contentType, postData, compress, entity);
    }
}
