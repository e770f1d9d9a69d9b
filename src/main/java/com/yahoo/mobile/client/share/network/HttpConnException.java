/*
 * Carries the HTTP or custom status code, an error type and the server's reply of a failed
 * request; because it is an IOException, code that catches IOException also catches it.
 */
package com.yahoo.mobile.client.share.network;

import java.io.IOException;

/**
 * An HTTP request that failed: the HTTP (or custom) status, an error type and the server's reply.
 */
public class HttpConnException extends IOException {

    private static final long serialVersionUID = 1L;

    private final int mRespCode;
    private final int mErrorType;
    private final String mRespBody;

    /**
     * For failures without a reply body: mRespBody stays null, so only the code and error type
     * describe the failure.
     */
    public HttpConnException(int respCode, String msg, int errorType) {
        super(msg);
        mRespCode = respCode;
        mErrorType = errorType;
        mRespBody = null;
    }

    public HttpConnException(int respCode, String msg, String respBody) {
        this(respCode, msg, null, respBody);
    }

    /**
     * The error type is fixed at 0, so both constructors that take a response body give
     * getErrorType() == 0.
     */
    public HttpConnException(int respCode, String msg, String contentType, String respBody) {
        super(msg);
        mRespCode = respCode;
        mErrorType = 0;
        mRespBody = respBody;
    }

    public int getRespCode() {
        return mRespCode;
    }

    public int getErrorType() {
        return mErrorType;
    }

    public String getRespBody() {
        return mRespBody;
    }
}
