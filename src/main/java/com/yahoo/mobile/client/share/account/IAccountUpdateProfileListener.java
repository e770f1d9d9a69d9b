package com.yahoo.mobile.client.share.account;

/**
 * Profile update callback interface
 */
public interface IAccountUpdateProfileListener {

    /** The profile was saved */
    void onSuccess();

    /** The profile could not be saved */
    void onFailure(int errorCode, String errorMessage);
}
