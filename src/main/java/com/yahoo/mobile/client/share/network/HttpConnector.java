package com.yahoo.mobile.client.share.network;

import android.content.Context;

import com.yahoo.mobile.client.android.libs.network.R;
import com.yahoo.mobile.client.share.apps.ApplicationBase;
import com.yahoo.mobile.client.share.apps.ApplicationCore;
import com.yahoo.mobile.client.share.logging.Log;
import com.yahoo.mobile.client.share.telemetry.Telemetry;
import com.yahoo.mobile.client.share.telemetry.TelemetryLog;
import com.yahoo.mobile.client.share.util.StringHelper;
import com.yahoo.mobile.client.share.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpConnector implements HttpConnInputStreamCloseListener, IHTTPConnector
{
    private static final String TELEMETRY_NAME = "doHttpRequest";
    final private static String LOG_TAG = "HttpConnector";

    // HTTP headers
    private final static String HTTP_HEADER_CONTENT_LENGTH = "Content-Length";
    private final static String HTTP_HEADER_ACCEPT_ENCODING = "Accept-Encoding";
    private final static String HTTP_HEADER_SET_COOKIE = "Set-Cookie";
    private final static String HTTP_HEADER_CACHE_CONTROL = "Cache-Control";
    private final static String HTTP_HEADER_ACCEPT = "Accept";
    private final static String HTTP_HEADER_USER_AGENT = "User-Agent";
    private static final int HTTP_STATUS_CODE_UNKNOWN = 0;
    private final static String GZIP = "gzip";
    private final static String CACHE_CONTROL = "no-cache, no-transform";
    private final static String ACCEPT_ALL = "*/*";

    private Context m_context;

    private int m_connectionTimeout = -1;
    private int m_socketTimeout = -1;
    private int m_socketBufferSize = -1;

    /*
     * set to true if you want to additionally check if Network is available or not.
     */
    private boolean m_networkAvailablityCheck = true;

    private boolean m_throwConnException = false;

    private INetworkApi m_networkApi = null;

    private ApplicationCore.UserAgentContainer mUAC = null;

    /*
    * BEGIN: Custom Status code.
    */
    // No Network Connectivity.
    public final static int ERR_NO_NETWORK = 1;
    public final static int ERR_IN_AIREPPLAN_MODE = 2;
    public final static int ERR_LOGIN_REQUIRED = 123456;
    public final static int ERR_SSL_ROUTING = 123457;

    /**
     * The content-type http header.
     */
    public final static String HTTP_HEADER_CONTENT_TYPE = "Content-Type";

    public final static int ERR_WRONG_CONTENT_TYPE = 1234567;

    /*
    * SSL error types.
    */
    public final static int SSL_ERROR_TYPE_HOST_MATCH = 4000;
    public final static int SSL_ERROR_TYPE_GENERIC = 4001;
    public final static int SSL_ERROR_TYPE_PEER_VERIFCATION = 4002;
    public final static int SSL_ERROR_TYPE_ROUTING = 4003;


    /*
     * END: Custom Status code.
     */
    private String m_userAgent;

    /**
     * Http resp code
     */
    @Deprecated
    private int m_httpConnRespCode;

    private String mDefaultUserAgent;

    /*
     * Last HttpResponse received.
     */
    @Deprecated
    private HttpResponse m_response;

    /*
     * setThrowConnException is used to set value of m_throwConnException;    
     */
    @Override
    public final void setThrowConnException(boolean pThrowConnException)
    {
        m_throwConnException = pThrowConnException;
    }

    /*
     * Sets the User-Agent header value. When empty, the default user agent is used.
     */
    @Override
    public final void setUserAgent(String userAgent)
    {
        this.m_userAgent = userAgent;
    }

    @Override
    public void setNetworkAvailablityCheck(boolean doCheck)
    {
        this.m_networkAvailablityCheck = doCheck;
    }

    @Override
    public boolean getNetworkAvailablityCheck()
    {
        return this.m_networkAvailablityCheck;
    }

    /**
     * Returns the HTTP response code of last HTTP request.
     * 
     * @return integer value of HTTP response code
     */
    @Override
    @Deprecated
    public int getRespCode()
    {
        return m_httpConnRespCode;
    }

    /**
     * Returns the HTTP response code of last HTTP request.
     * 
     * @return integer value of HTTP response code
     */
    @Override
    @Deprecated
    public final int getReturnCode()
    {
        return m_httpConnRespCode;
    }

    /**
     * Returns the HTTP response header of last HTTP request.
     * 
     * @param name name of the Http header
     * @return header object
     */
    @Override
    @Deprecated
    public Header getHeader(String name)
    {
        return (m_response != null) ? m_response.getFirstHeader(name) : null;
    }

    public HttpConnector(Context pContext, INetworkApi networkApi)
    {
        m_context = pContext;
        m_networkApi = networkApi;

        // Save user agent string
        if (pContext.getApplicationContext() instanceof ApplicationBase) {
            ApplicationBase mApplicationBase = (ApplicationBase)pContext.getApplicationContext();
            this.mDefaultUserAgent = mApplicationBase.getUserAgent(false);
        }
        else {
            if (mUAC == null) {
                mUAC = new ApplicationCore.UserAgentContainer(pContext);
            }
            this.mDefaultUserAgent = mUAC.getUserAgent(pContext);
        }

        // The socket buffer size is overridden to 8192 only when isThunderbold is true. It stays
        // -1, meaning unset, otherwise.
        if (NetworkUtilities.isThunderbold()) {
            this.m_socketBufferSize = 8192;
        }

    }

    /**
     * 
     * @param pContext Application context.
     * @param networkApi The network API used to execute requests.
     * @param conTimeout The connection timeout in ms; ignored when not positive.
     * @param socTimeout The socket timeout in ms; ignored when not positive.
     */
    public HttpConnector(Context pContext, INetworkApi networkApi, int conTimeout, int socTimeout)
    {
        // Timeouts that are not positive are ignored by executeHttpClient.
        this(pContext, networkApi);
        m_connectionTimeout = conTimeout;
        m_socketTimeout = socTimeout;
    }

    /**
     * Does HTTP GET method version with optional response data for the given <code>pUrl</code> and <code>pHdrs</code>
     * that are specific to the request.
     * 
     * @param pUrl The request URL.
     * @param pHdrs The request headers.
     * @return The response data.
     * @throws IOException Exception that occurred while executing the request.
     * @throws HttpConnException If there is an HTTP transport exception.
     */

    public final HttpConnInputStream doHttpGetRequest(String pUrl, String[] pHdrs) throws IOException,
        HttpConnException
    {
        return doHttpRequest(1, pUrl, pHdrs, null, true, null);
    }

    /**
     * Does HTTP DELETE method version with optional response data for the given <code>pUrl</code> and
     * <code>pHdrs</code> that are specific to the request.
     * 
     * @param pUrl The request URL.
     * @param pHdrs The request headers.
     * @return The response data.
     * @throws IOException Exception that occurred while executing the request.
     * @throws HttpConnException If there is an HTTP transport exception. 
     */

    public final HttpConnInputStream doHttpDeleteRequest(String pUrl, String[] pHdrs) throws IOException,
        HttpConnException
    {
        return doHttpRequest(3, pUrl, pHdrs, null, true, null);
    }

    /**
     * Does HTTP POST method version with optional request body and optional response data for the given
     * <code>pUrl</code> and <code>pHdrs</code> that are specific to the request.
     * 
     * @param pUrl The request URL.
     * @param pHdrs The request headers.
     * @param pPostData The post body.
     * @param pUsesExpectContinue Whether to use the expect continue header.
     * @return The response data.
     * @throws IOException Exception that occurred while executing the request.
     * @throws HttpConnException If there is an HTTP transport exception. 
     */
    public final HttpConnInputStream doHttpPostRequest(String pUrl, String[] pHdrs, String contentType,
                                                       byte[] pPostData, boolean pUsesExpectContinue,
                                                       HttpEntity pEntity) throws IOException, HttpConnException
    {
        return doHttpRequest(2, pUrl, getContentTypeHeaders(contentType, pHdrs), pPostData, pUsesExpectContinue, pEntity);
    }

    public final HttpConnInputStream doHttpPostRequest(String pUrl, String[] pHdrs, String contentType,
                                                       byte[] pPostData, boolean pUsesExpectContinue) throws IOException,
        HttpConnException
    {
        return doHttpRequest(2, pUrl, getContentTypeHeaders(contentType, pHdrs), pPostData, pUsesExpectContinue, null);
    }

    public final HttpConnInputStream doHttpPostRequest(String pUrl, String[] pHdrs, String pContentType, byte[] pPostData)
            throws IOException, HttpConnException
    {
        return doHttpPostRequest(pUrl, pHdrs, pContentType, pPostData, true);
    }

    public final HttpConnInputStream doHttpPutRequest(String pUrl, String[] pHdrs, String contentType,
                                                       byte[] pPostData, boolean pUsesExpectContinue,
                                                       HttpEntity pEntity) throws IOException, HttpConnException
    {
        return doHttpRequest(4, pUrl, getContentTypeHeaders(contentType, pHdrs), pPostData, pUsesExpectContinue, pEntity);
    }

    public final HttpConnInputStream doHttpPutRequest(String pUrl, String[] pHdrs, String contentType,
                                                       byte[] pPostData, boolean pUsesExpectContinue) throws IOException,
            HttpConnException
    {
        return doHttpRequest(4, pUrl, getContentTypeHeaders(contentType, pHdrs), pPostData, pUsesExpectContinue, null);
    }

    public final HttpConnInputStream doHttpPutRequest(String pUrl, String[] pHdrs, String pContentType, byte[] pPostData)
            throws IOException, HttpConnException
    {
        return doHttpPutRequest(pUrl, pHdrs, pContentType, pPostData, true);
    }

    /**
     * Appends the Content-Type name/value pair to the flat header array, keeping the pair layout
     * that initHttpConnection expects. For example, {"Accept","a"} with "text/plain" gives
     * {"Accept","a","Content-Type","text/plain"}. A null content type returns pHdrs unchanged,
     * which may be null.
     */
    private static final String[] getContentTypeHeaders(String pContentType, String[] pHdrs)
    {
        String[] tempHdrs = pHdrs;
        if (pContentType != null) {
            if (null != pHdrs) {
                int index = pHdrs.length;
                tempHdrs = new String[index + 2];
                System.arraycopy(pHdrs, 0, tempHdrs, 0, index);
                tempHdrs[index++] = HTTP_HEADER_CONTENT_TYPE;
                tempHdrs[index] = pContentType;
            }
            else {
                tempHdrs = new String[] {HTTP_HEADER_CONTENT_TYPE, pContentType};
            }
        }
        return tempHdrs;

    }

    /**
     * Does HTTP GET method but returns the cookies from the HTTP headers and the HTTP body.
     * On HTTP 200 the Set-Cookie header values are collected. The body is expected to start with a
     * numeric response code line; when it is 0, every following non-empty line is added as a cookie,
     * when it is positive an HttpConnException carrying that code is thrown.
     * 
     * @param pUrl The request URL.
     * @param pHdrs The request headers, null.
     * @throws IOException Exception that occurred while executing the request.
     * @throws HttpConnException If there is an HTTP transport exception or the body reports an error code.
     * @return ArrayList<String> containing all cookies in key-pair.
     */
    public final ArrayList<String> doHttpGetRequestForCookies(String pUrl, String[] pHdrs) throws IOException,
        HttpConnException
    {
        // This uses the same pre-check as doHttpRequest, but it does not tell airplane mode apart
        // from no network.
        if (m_networkAvailablityCheck) {
            // checking if network is available
            if (this.m_networkApi.isNetworkAvail(this.m_context, false) == -1) {
                throw new HttpConnException(500,
                        m_context.getResources().getString(R.string.network_unavailable_error), null);
            }
        }

        ArrayList<String> cookieList = new ArrayList<String>(8);

        InputStream lInputStream = null;
        boolean retry;
        int n = 0;

        // try twice on transport errors
        do
        {
            if (n > 0) {
                cookieList.clear();
            }
            ++n;
            retry = false;

            try {
                // init connection
                HttpRequestBase lConnection = initHttpConnection(pUrl, 1, pHdrs, null, true, null);

                // execute connection
                HttpResponse pHttpResponse = executeHttpClient(lConnection);
                m_response = pHttpResponse;

                // handle response code
                StatusLine lStatusLine = pHttpResponse.getStatusLine();
                int lStatusCode = (lStatusLine == null) ? HTTP_STATUS_CODE_UNKNOWN : lStatusLine.getStatusCode();
                m_httpConnRespCode = lStatusCode;

                HttpEntity respEntity = null;

                if (null != (respEntity = pHttpResponse.getEntity())) {

                    lInputStream = respEntity.getContent();

                    Header contentEncoding = respEntity.getContentEncoding();
                    if (contentEncoding != null) {
                        String lEncoding = contentEncoding.getValue();
                        if (StringHelper.equalsIgnoreCaseAscii(GZIP, lEncoding)) {
                            lInputStream = new GZIPInputStream(lInputStream);
                        }
                    }
                    // Set-Cookie headers are collected only on HTTP 200. Other statuses still have
                    // their body parsed below.
                    if (lStatusCode == HttpStatus.SC_OK) {
                        Header[] pCookies = pHttpResponse.getHeaders(HTTP_HEADER_SET_COOKIE);
                        if (pCookies != null) {
                            for (int i = 0; i < pCookies.length; i++) {
                                cookieList.add(pCookies[i].getValue());
                            }
                        }
                    }
                }

                // The body's first line must be an integer response code. 0 means success, and
                // every following non-empty line is a cookie. A positive value throws with that
                // code. A missing or non-numeric line leaves -1, so the Set-Cookie values alone
                // are returned without a retry.
                if (lInputStream != null) {
                    BufferedReader bReader = new BufferedReader(new InputStreamReader(lInputStream, "UTF-8"));
                    String lLine = bReader.readLine();
                    int lRespCode = -1;
                    try {
                        lRespCode = Integer.parseInt(lLine);
                    } catch (NumberFormatException ex) {
                        // not a numeric response code
                    }
                    if (lRespCode == 0) {
                        while ((lLine = bReader.readLine()) != null) {
                            if (!Util.isEmpty(lLine)) {
                                cookieList.add(lLine);
                            }
                        }

                        if (bReader != null) {
                            bReader.close();
                        }
                        // This leaves the do loop directly. The finally block still closes the
                        // input stream.
                        break; // success
                    } else {
                        if (Log.sLogLevel <= 6) {
                            Log.e(LOG_TAG, "login - cookieList is empty, m_httpConnRespCode=" + lStatusCode + " lLine="+ lLine);
                        }
                        StringBuilder lErrorResonse = new StringBuilder();
                        while ((lLine != null)) {
                            lErrorResonse.append(lLine);
                            lLine = bReader.readLine();
                        }
                        // This throw is caught by the HttpConnException handler below. On the
                        // first attempt it triggers one retry instead of reaching the caller.
                        if (lRespCode > 0) {
                            throw new HttpConnException(lRespCode, null, null, lErrorResonse.toString());
                        }
                    }
                    if (bReader != null) {
                        bReader.close();
                    }
                }
            } catch (HttpConnException e) {
                if (n > 1) {
                    throw e;
                }
                retry = true;
            } catch (IOException e) {
                if (n > 1) {
                    throw e;
                }
                retry = true;
            }
            finally {
                // The stream is closed on every path, including after a throw. The BufferedReader
                // may close it first, which is harmless.
                if (lInputStream != null) {
                    try {
                        lInputStream.close();
                    } catch (IOException e) {
                        if (Log.sLogLevel <= 5) {
                            Log.w(LOG_TAG, "failed to close the input stream.", e);
                        }
                    }
                }
            } 
        } while (retry && n <= 1);

        return cookieList;
    }

    /*
     *  Inner methods. A common Internal method to connect with given URL. Returns Inputstream.
     */
    @SuppressWarnings("deprecation")
    private HttpConnInputStream doHttpRequest(int type, String pUrl, String[] pHdrs, byte[] pPostData,
                                              boolean pUsesExpectContinue, HttpEntity pEntity) throws IOException, HttpConnException
    {
    	long start = System.currentTimeMillis();
    	long bytes = 0;
    	String responseCode = "0";
    	int retryCount = 0;
    	TelemetryLog telemetryLog = TelemetryLog.getInstance();
    	String networkType = Telemetry.getNetworkType(m_context);
    	telemetryLog.setNetworkType(networkType);	
    	
        // A -1 result from the network check fails fast with status 500. Airplane mode is reported
        // as ERR_IN_AIREPPLAN_MODE and any other case as ERR_NO_NETWORK.
        if (m_networkAvailablityCheck) {
            // checking if network is available
            if (this.m_networkApi.isNetworkAvail(this.m_context, false) == -1) {
                int errCode = ERR_NO_NETWORK;
                if (this.m_networkApi.isInAirplaneMode(this.m_context)) {
                    // In airplane mode
                    errCode = ERR_IN_AIREPPLAN_MODE;
                }
                throw new HttpConnException(500,
                        m_context.getResources().getString(R.string.network_unavailable_error), errCode);
            }
        }

        InputStream lInputStream = null;
        int lStatusCode = HTTP_STATUS_CODE_UNKNOWN;

        // init connection
        HttpRequestBase pConnection;
        boolean retry;
        // The loop runs at most twice. retryCount is 1 on the first pass and 2 on the second, so a
        // second HttpConnException or IOException is rethrown instead of retried. SSL and
        // IllegalStateException failures are never retried.
        do {
            ++retryCount;
            retry = false;
            try {
                pConnection = initHttpConnection(pUrl, type, pHdrs, pPostData, pUsesExpectContinue, pEntity);

                // execute connection
                HttpResponse pHttpResponse = executeHttpClient(pConnection);
                // This keeps the latest response for the deprecated getHeader, overwriting it on
                // each attempt.
                m_response = pHttpResponse;

                // read content length
                Header[] lCtHeaders = pHttpResponse.getHeaders(HTTP_HEADER_CONTENT_LENGTH);
                // Only the first Content-Length header is used. A non-numeric value leaves bytes
                // at 0 and does not fail the request.
                if (!Util.isEmpty(lCtHeaders)) {
                	try {
	                	bytes = Long.parseLong(lCtHeaders[0].getValue());
                	} catch (Exception e) {
                		// Just in case HTTP server returned invalid value for content-length
                	}
                }

                StatusLine lStatusLine = pHttpResponse.getStatusLine();
                lStatusCode = (lStatusLine == null) ? HTTP_STATUS_CODE_UNKNOWN : lStatusLine.getStatusCode();
                responseCode = String.valueOf(lStatusCode);
                m_httpConnRespCode = lStatusCode;
                // Status 999 is only logged. It is otherwise handled like any other status.
                if (lStatusCode == 999) {
                	if (Log.sLogLevel <= 6) {
                		Log.e(LOG_TAG, "Network error: YDOD!");
                	}
                }
                
                HttpEntity respEntity = null;
                if (null != (respEntity = pHttpResponse.getEntity())) {
                    lInputStream = respEntity.getContent();
                    Header contentEncoding = respEntity.getContentEncoding();
                    // Gzip is detected case-insensitively from the entity's Content-Encoding. The
                    // stream is wrapped here because Accept-Encoding: gzip is always requested.
                    if (contentEncoding != null) {
                        String lEncoding = contentEncoding.getValue();
                        if (StringHelper.equalsIgnoreCaseAscii(GZIP, lEncoding)) {
                            lInputStream = new GZIPInputStream(lInputStream);
                        }
                    }

                    // Without m_throwConnException, non-2xx responses are returned as normal
                    // streams. The caller then has to check getRespCode.
                    if (m_throwConnException) {

                        // Any status outside 200 through 299 counts as an error here. For example,
                        // 199 gives -1 and 300 gives 100, and both throw. The whole body is read
                        // into the exception, so the returned stream is never produced for such a
                        // response.
                        if ((lStatusCode - HttpStatus.SC_OK < 0) || (lStatusCode - HttpStatus.SC_OK > 99)) {

                            // The error body is decoded with the platform default charset, while
                            // the cookie path uses UTF-8.
                            BufferedReader lErrorBodyReader = new BufferedReader(new InputStreamReader(lInputStream,
                                                                                                       Charset.defaultCharset()));

                            StringBuilder lErrorResonse = new StringBuilder();
                            String lLine;
                            while ((lLine = lErrorBodyReader.readLine()) != null) {
                                lErrorResonse.append(lLine);
                            }
                            if (Log.sLogLevel <= 3) {
                                Log.d(LOG_TAG, "Server: " + lStatusCode + " -> " + lErrorResonse);
                            }

                            throw new HttpConnException(lStatusCode, null,
                                    (respEntity.getContentType() != null) ? respEntity.getContentType().getValue() : null,
                                                        lErrorResonse.toString());
                        }
                    }
                }
                // This exits the retry loop once a response has been handled without throwing.
                break; // halt retry on successful non-expcetion
            } catch (SSLException ex) {

                // Throw our own exception rather than the low level SSL exception
                HttpConnException lEx;

                // SSLException is caught before IOException, its supertype, so SSL failures are
                // rethrown at once and not retried. lStatusCode is still 0 unless a response
                // arrived, and then it is replaced by the SSL error type.
                if (ex instanceof SSLPeerUnverifiedException) {
                    // Does not contain a certificate chain

                    if (lStatusCode <= 0) {
                        lStatusCode = SSL_ERROR_TYPE_PEER_VERIFCATION;
                    }
                    lEx = new HttpConnException(lStatusCode, m_context.getString(R.string.ssl_peer_unverified_error),
                                                SSL_ERROR_TYPE_PEER_VERIFCATION);

                } else if (ex.getMessage().contains("hostname in certificate didn't match")) {

                    if (lStatusCode <= 0) {
                        lStatusCode = SSL_ERROR_TYPE_GENERIC;
                    }
                    lEx = new HttpConnException(lStatusCode, m_context.getString(R.string.ssl_hostname_no_match_error),
                            SSL_ERROR_TYPE_HOST_MATCH);

                } else {
                    if (lStatusCode <= 0) {
                        lStatusCode = SSL_ERROR_TYPE_GENERIC;
                    }
                    lEx = new HttpConnException(lStatusCode, m_context.getString(R.string.ssl_generic_error), SSL_ERROR_TYPE_GENERIC);
                }
                lEx.initCause(ex);
                if (Log.sLogLevel <= 6) {
                    Log.e(LOG_TAG, "SSL Exception: " + ex.getMessage());
                }
                throw lEx;
            } catch (HttpConnException e) {
                // Telemetry is logged with zero bytes only on the final failure. A first-attempt
                // failure is retried without logging.
                if (retryCount > 1) {
                	telemetryLog.logNetworkTime(TELEMETRY_NAME, start, System.currentTimeMillis() - start,
                			pUrl, 0, responseCode, retryCount - 1, networkType);
                	throw e;
                }
                retry = true;
            } catch (IOException e) {
                if (retryCount > 1) {
                	telemetryLog.logNetworkTime(TELEMETRY_NAME, start, System.currentTimeMillis() - start,
                			pUrl, 0, responseCode, retryCount - 1, networkType);
                	throw e;
                }
                retry = true;
            } catch (java.lang.IllegalStateException exISE) {
                // Reported as an SSL routing failure
                HttpConnException lEx = new HttpConnException(ERR_SSL_ROUTING, m_context.getString(R.string.ssl_routing_error),
                                                              SSL_ERROR_TYPE_ROUTING);
                lEx.initCause(exISE);
                if (Log.sLogLevel <= 6) {
                    Log.e(LOG_TAG, "IllegalStateException: " + exISE.getMessage());
                }
                telemetryLog.logNetworkTime(TELEMETRY_NAME, start, System.currentTimeMillis() - start, pUrl, 0,
                		responseCode, retryCount - 1, networkType);
                throw lEx;
            }
        } while (retry && retryCount <= 1);

        // Wraps the stream, which may be null when the response had no entity. This object is
        // registered as the close listener.
        HttpConnInputStream lHttpRespInputStream = new HttpConnInputStream(lInputStream);
        lHttpRespInputStream.setHttpConnInputStreamCloseListener(this);
        // Successful requests log the Content-Length value, or 0 if it was absent or unparsable.
        // retryCount - 1 is the number of retries, so it is 0 or 1.
        telemetryLog.logNetworkTime(TELEMETRY_NAME, start, System.currentTimeMillis() - start, pUrl, bytes, responseCode, retryCount - 1, networkType);
        return lHttpRespInputStream;
    }

    /**
     * type is 1 for GET, 2 for POST, 3 for DELETE and 4 for PUT. Any other value returns null.
     */
    private HttpRequestBase initHttpConnection(String url, int type, String[] pHdrs, byte[] pPostData,
                                               boolean pUsesExpectContinue, HttpEntity pEntity) throws IOException
    {
        HttpRequestBase lConnection = null;

        if (1 == type) {
            lConnection = new HttpGet(url);
        } else if (2 == type) {
            lConnection = new HttpPost(url);
        } else if (3 == type) {
            lConnection = new HttpDelete(url);
        } else if (4 == type) {
            lConnection = new HttpPut(url);
        }

        if (null == lConnection) {
            return null;
        }

        HttpProtocolParams.setUseExpectContinue(lConnection.getParams(), pUsesExpectContinue);

        // Default request headers; pHdrs may override them.
        lConnection.setHeader(HTTP_HEADER_CACHE_CONTROL, CACHE_CONTROL);
        lConnection.setHeader(HTTP_HEADER_ACCEPT_ENCODING, GZIP);
        lConnection.setHeader(HTTP_HEADER_ACCEPT, ACCEPT_ALL);
        // An empty or null custom agent falls back to the default that was captured in the
        // constructor.
        if (Util.isEmpty(m_userAgent)) {
            lConnection.setHeader(HTTP_HEADER_USER_AGENT, this.mDefaultUserAgent);
        } else {
            lConnection.setHeader(HTTP_HEADER_USER_AGENT, m_userAgent);
        }
        // Headers come as flat name/value pairs, so the loop steps two entries per pass. An
        // odd-length array would read past its end on the last name. Pairs with an empty or null
        // name, or a null value, are skipped. setHeader replaces earlier values, so caller pairs
        // override the defaults set above.
        if (null != pHdrs) {
            for (int i = 0; i < pHdrs.length; i++) {
                String lName = pHdrs[i++];
                String lVal = pHdrs[i];
                if ((null != lName) && (lName.length() > 0) && (null != lVal)) {
                    lConnection.setHeader(lName, lVal);
                }
            }
        }
        // A body is attached only for POST and PUT. When both exist, pEntity takes precedence over
        // pPostData. GET and DELETE ignore both.
        if (null != pPostData) {
            if (2 == type) {
                ((HttpPost) lConnection).setEntity((null == pEntity) ? new ByteArrayEntity(pPostData) : pEntity);
            } else if (4 == type) {
                ((HttpPut) lConnection).setEntity((null == pEntity) ? new ByteArrayEntity(pPostData) : pEntity);
            }
        } else if (null != pEntity) {
            if (2 == type) {
                ((HttpPost) lConnection).setEntity(pEntity);
            } else if (4 == type) {
                ((HttpPut) lConnection).setEntity(pEntity);
            }
        }

        return lConnection;
    }

    private HttpResponse executeHttpClient(HttpRequestBase pConnection) throws IllegalStateException, IOException,
        ClientProtocolException
    {
        // Request-specific params are built only when some setting is positive. The value -1 means
        // unset, and otherwise the network API's defaults apply.
        if ((m_connectionTimeout > 0) || (m_socketTimeout > 0) || (m_socketBufferSize > 0)) {
            HttpParams lHttpParameters = new BasicHttpParams();

            if (m_connectionTimeout > 0) {
                HttpConnectionParams.setConnectionTimeout(lHttpParameters, m_connectionTimeout);
            }

            if (m_socketTimeout > 0) {
                HttpConnectionParams.setSoTimeout(lHttpParameters, m_socketTimeout);
            }

            if (m_socketBufferSize > 0) {
                HttpConnectionParams.setSocketBufferSize(lHttpParameters, m_socketBufferSize);
            }

            return m_networkApi.executeHttpRequest(lHttpParameters, pConnection);
        } else {
            return m_networkApi.executeHttpRequest(pConnection);
        }
    }

    @Override
    public void onClose()
    {
        // do nothing
    }
}
