package com.yahoo.mobile.client.share.account;

/**
 * Cookie refresh callback interface
 */
public interface IAccountCookieExpiredListener {

    /** The cookies of the named account were refreshed */
    void onSuccess(String accountName);

    /** The cookies of the named account could not be refreshed */
    void onFailure(int errorCode, String accountName);
}
