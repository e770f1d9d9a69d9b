package com.yahoo.mobile.client.android.snoopy;

/**
 * Error details reported on failure.
 */

public enum YSNSnoopyError {
    /**
     * network not available
     */
    SNOOPY_ERR_NETWORK("network not available"),
    /**
     * yi13n not initialized
     */
    SNOOPY_ERR_YI13N_NOT_INITIALIZED("yi13n not initialized"),
    /**
     * bcookie not valid
     */
    SNOOPY_ERR_BC_INVALID_FORMAT("bcookie not valid"),
    /**
     * bcookie doesn't match the bcookie we have cached
     */
    SNOOPY_ERR_BC_MATCH_NOTFOUND("bcookie doesn't match the bcookie we have cached"),
    /**
     * bcookie can not be retrieved from YQL
     */
    SNOOPY_ERR_BC_NOT_AVAILABLE("bcookie can not be retrieved from YQL"),
    /**
     * unknown error
     */
    SNOOPY_ERR_UNKNOWN("unknown error"),
    /**
     * unknown yi13n error
     */
    SNOOPY_ERR_UNKNOWN_YI13N_ERROR("unknown yi13n error");

    /**
     * Set once from the constructor argument; no accessor is defined, so the message is not read
     * outside this enum.
     */
    private String mMsg;

    YSNSnoopyError(String msg) {
        mMsg = msg;
    }

}
