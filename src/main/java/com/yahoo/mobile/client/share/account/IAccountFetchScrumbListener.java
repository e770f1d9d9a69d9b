package com.yahoo.mobile.client.share.account;

/**
 * Scrumb fetching callback interface
 */
public interface IAccountFetchScrumbListener {

    /** On success, return the fetched Scrumb as a string */
    void onSuccess(String scrumb);

    /** On failure, return an error code and the corresponding English (for logging) error */
    void onFailure(int errorCode, String englishError);
}
