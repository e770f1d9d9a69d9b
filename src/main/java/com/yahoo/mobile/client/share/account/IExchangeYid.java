package com.yahoo.mobile.client.share.account;

/**
 * Maps another name of a user (an alias, an e-mail address...) to the yid, for the sign-in retry
 * after an invalid id or password.
 */
public interface IExchangeYid {

    /**
     * Declared to throw any Exception, so callers must catch the broad type.
     */
    String getYidFromAlternativeName(String name) throws Exception;
}
