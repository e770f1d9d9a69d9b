/*
 * Declares an HTTP connector: GET, DELETE, POST and PUT requests that take a URL and extra header
 * strings and hand back the response body as an HttpConnInputStream, plus a GET that returns
 * cookie strings. Failures surface as IOException or as HttpConnException, which carries the
 * status and reply body. Settings for the user agent, exception throwing and network checks come
 * before requests. The getters for the response code, return code and headers take no request
 * argument, so they can only report state the implementation keeps between calls.
 */
package com.yahoo.mobile.client.share.network;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

/**
 * Makes HTTP requests and hands back the response body.
 */
public interface IHTTPConnector {

    void setThrowConnException(boolean throwException);

    void setUserAgent(String agent);

    void setNetworkAvailablityCheck(boolean val);

    boolean getNetworkAvailablityCheck();

    int getRespCode();

    int getReturnCode();

    Header getHeader(String headerName);

    /**
     * The caller closes the returned stream, which closes the body and notifies any close listener
     * set on it.
     */
    HttpConnInputStream doHttpGetRequest(String sURL, String[] additionalHeaders) throws IOException, HttpConnException;

    HttpConnInputStream doHttpDeleteRequest(String sURL, String[] additionalHeaders) throws IOException, HttpConnException;

    /**
     * Each POST overload adds one parameter to the one before it, first a compress flag and then
     * an HttpEntity; the PUT overloads follow the same pattern.
     */
    HttpConnInputStream doHttpPostRequest(String sURL, String[] additionalHeaders, String contentType, byte[] postData) throws IOException, HttpConnException;

    HttpConnInputStream doHttpPostRequest(String sURL, String[] additionalHeaders, String contentType, byte[] postData, boolean compress) throws IOException, HttpConnException;

    HttpConnInputStream doHttpPostRequest(String sURL, String[] additionalHeaders, String contentType, byte[] postData, boolean compress, HttpEntity entity) throws IOException, HttpConnException;

    HttpConnInputStream doHttpPutRequest(String sURL, String[] additionalHeaders, String contentType, byte[] postData) throws IOException, HttpConnException;

    HttpConnInputStream doHttpPutRequest(String sURL, String[] additionalHeaders, String contentType, byte[] postData, boolean compress) throws IOException, HttpConnException;

    HttpConnInputStream doHttpPutRequest(String sURL, String[] additionalHeaders, String contentType, byte[] postData, boolean compress, HttpEntity entity) throws IOException, HttpConnException;

    /**
     * Returns cookie strings instead of a body stream, so the caller has no stream to close.
     */
    ArrayList<String> doHttpGetRequestForCookies(String sURL, String[] additionalHeaders) throws IOException, HttpConnException;
}
