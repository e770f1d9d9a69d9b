/*
 * Checks AccountUtils' cookie-string parsing and its validity test directly, with no network or
 * SDK set up.
 */
package com.yahoo.mobile.client.share.accountmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.http.cookie.Cookie;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The cookie-string rules the stored cookies rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountUtilsTest {

    @Test
    public void parsedCookieValueIsTheFirstPartWithAttributesApart() {
        // The value kept is the whole first part, "B=abc&x=1", name included and with its inner
        // '=' and '&'. The path and domain from the later ';' parts go to their own fields.
        Cookie cookie = AccountUtils.parseCookie("B", "B=abc&x=1; path=/; domain=.yahoo.com");
        assertEquals("B=abc&x=1", cookie.getValue());
        assertEquals(".yahoo.com", cookie.getDomain());
        assertEquals("/", cookie.getPath());
        // a login reply without the cookie still parses (the value split at '=' is empty)
        assertEquals("AO=", AccountUtils.parseCookie("AO", null).getValue());
    }

    @Test
    public void expiredOrNamelessCookiesAreNotValid() {
        // A name=value first part with no expiry counts as valid.
        assertTrue(AccountUtils.isValidCookies("Y=v=1&n=a; path=/; domain=.yahoo.com"));
        // An expiry far in the future keeps the cookie valid, while the past one on the next line
        // does not.
        assertTrue(AccountUtils.isValidCookies("T=z=1; expires=Fri, 01 Jan 2100 00:00:00 GMT"));
        assertFalse(AccountUtils.isValidCookies("T=z=1; expires=Thu, 01 Jan 2015 00:00:00 GMT"));
        // A string with no '=' has no value, and an empty string has nothing at all, so neither is
        // valid.
        assertFalse(AccountUtils.isValidCookies("no-value"));
        assertFalse(AccountUtils.isValidCookies(""));
    }
}
