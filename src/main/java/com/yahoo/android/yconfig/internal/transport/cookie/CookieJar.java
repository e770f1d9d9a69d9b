package com.yahoo.android.yconfig.internal.transport.cookie;

/**
 * Cookie container interface.
 */
public interface CookieJar {
}
