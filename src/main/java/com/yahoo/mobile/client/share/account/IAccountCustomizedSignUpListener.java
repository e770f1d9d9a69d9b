package com.yahoo.mobile.client.share.account;

/**
 * Marks an app's own sign-up handling; the sign-up screen checks whether one is set.
 */
public interface IAccountCustomizedSignUpListener {
}
