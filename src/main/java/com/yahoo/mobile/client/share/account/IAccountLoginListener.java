package com.yahoo.mobile.client.share.account;

/**
 * Sign-in callback interface: one of the three is called when a sign-in flow ends.
 */
public interface IAccountLoginListener {

    /** The account with this yid signed in */
    void onLoginSuccess(String yid);

    /** The account with this yid signed in without the user's action (zero tap) */
    void onAutoLoginSuccess(String yid);

    /** The sign-in failed (or was cancelled) with this error code and message, which may be null */
    void onLoginFailure(int errorCode, String errorMessage);
}
