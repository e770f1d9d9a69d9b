package com.yahoo.mobile.client.share.account;

import android.app.Activity;
import android.net.Uri;
import android.webkit.CookieManager;

import java.io.IOException;

/**
 * IAccount interface
 */
public interface IAccount {

    /** Is this account both saved on and enabled?  Disabled accounts won't be signed in with */
    public boolean isEnabled();

    /** Get the yahoo username */
    public String getUserName();

    /** Get the accounts display name (will return nickname if there is one, Yid if not) */
    public String getAccountName();

    /** Fetch the Y! Id, for account identification */
    public String getYID();

    /** Fetch the login nickname, prefer getAccountName for display */
    public String getNickname();

    /** Fetch the login first name */
    public String getFirstName();

    /** Fetch the login last name */
    public String getLastName();

    /** Fetch the account GUID */
    public String getGUID();

    /** Fetch the image URI */
    public String getImageUri();

    /** Fetch the TCrumb */
    public String getTcrumb();

    /** Fetech the Crumb */
    public String getCrumb();

    /** Fetch the Scrumb */
    public String getScrumb();

    /** Fetch the Cookies expired timestamp */
    public long getCookieExpiredTime();

    /** Are the cookies valid */
    public boolean isLoggedIn();

    /** Set cookies in a cookie manager */
    public void setCookiesInCookieManager(CookieManager cookieManager);

    /**
     * Build a Cookies header for supplied Uri
     */
    public String buildCookiesHeader(Uri uri) throws IOException;

    /** Display the authorization activity for this account */
    public void displayAuthorizationActivity(Activity accountsAcitivity);

    /**
     * Fetch cookies on the current thread
     * @param listener listener will get a call back if cookies fetch failure
     */
    public void refreshCookies(IAccountCookieExpiredListener listener);

    /**
     * Fetch cookies before you need them, so they're ready when you do.
     * Blocking network call, do make sure to NOT call on main thread
     *
     * @return True if successful, false otherwise
     */
    public boolean refreshCookies();
}
