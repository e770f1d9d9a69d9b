package com.yahoo.uda.yi13n;

/**
 * Each constant carries a short message string. The comments above each constant describe when it
 * is reported.
 */
public enum YI13NError {
    // network not available
    ERR_NETWORK("network not available"),
    // YI13N not initialized
    ERR_YI13N_NOT_INITIALIZED("yi13n not initialized"),
    // Invalid bcookie, no b param inside
    ERR_BC_INVALID_FORMAT("bcookie not valid"),
    // bcookie passed in doesn't match the bcookie cached
    ERR_BC_MATCH_NOTFOUND("bcookie doesn't match the bcookie we have cached"),
    // bcookie can not be retrieved from YQL
    ERR_BC_NOT_AVAILABLE("bcookie can not be retrieved from YQL"),
    // unknown error
    ERR_UNKNOWN("unknown error")
    ;

    /**
     * Set once by the constructor; nothing shown reads it.
     */
    private String mMsg;
    private YI13NError(String msg) {
        mMsg = msg;
    }
}
