/*
 * Result codes for push calls, each with a short message from getMsg. ERR_OK carries "ok", and
 * each other value names the step that failed.
 */
package com.yahoo.platform.mobile.crt.service.push;

public enum RTPushError {
    ERR_OK("ok"),
    ERR_NETWORK("network not available"),
    ERR_HTTP("http exception"),
    ERR_SERVER_INTERNAL("server internal error"),
    ERR_APP_TOKEN("get appToken failure"),
    ERR_LIST_TOPICS("list topics failure"),
    ERR_EXCLUSIVE_SUBSCRIBE("exclusive subscribe failure"),
    ;
    private String mMsg;

    RTPushError(String msg) {
        mMsg = msg;
    }

    public String getMsg() {
        return mMsg;
    }
}
