/*
 * Lets callers add Volley requests to a shared queue, with an optional tag.
 */
package com.yahoo.mobile.client.share.accountmanager;

import com.android.volley.Request;

public interface IAccountVolleyAPI {
	<T> void addToRequestQueue(Request<T> req, String tag);
	<T> void addToRequestQueue(Request<T> req);
}
