/*
 * Immutable record of one linked account: the owner's username, an email, the spid, and a numeric
 * type that LinkedAccountsHolder uses to file it as mail (0) or social (1).
 */
package com.yahoo.mobile.client.share.account.model;

public class LinkedAccount {

    private final String mUsername;
    private final String mEmail;
    private final String mSpid;
    private final int mType;

    public LinkedAccount(String username, String email, String spid, int type) {
        mUsername = username;
        mEmail = email;
        mSpid = spid;
        mType = type;
    }

    public String getSpid() {
        return mSpid;
    }

    public int getType() {
        return mType;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getUsername() {
        return mUsername;
    }
}
