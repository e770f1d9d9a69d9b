/*
 * Fetches the accounts linked to a signed-in account and deletes one of them through a remote
 * service, each as an asynchronous Volley request added to the AccountVolleyAPI queue with the
 * account's YID as tag. Cookies are built in getHeaders, when Volley sends the request, not when
 * it is queued. Outcomes reach an optional LinkedAccountsResponseListener: onFailure(0) when no
 * network is available, onFailure(1) on a request error and, for fetches only, onFailure(2) when
 * the response cannot be parsed into a list. Responses and errors are logged as events (for
 * unlinks only when the linked account's type is 0), with a_err 1 on success or else the HTTP
 * status, -1 when there is none.
 */
package com.yahoo.mobile.client.share.accountmanager;

import android.content.Context;
import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.yahoo.mobile.client.android.snoopy.EventParams;
import com.yahoo.mobile.client.share.account.AccountManager;
import com.yahoo.mobile.client.share.account.IAccount;
import com.yahoo.mobile.client.share.account.model.LinkedAccount;
import com.yahoo.mobile.client.share.account.model.LinkedAccountsResponseParser;
import com.yahoo.mobile.client.share.logging.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class LinkedAccountRequestHandler {

    private static String TAG = "LinkedAccountRequestHandler";

    /**
     * Interface definition for a callback to be invoked after asynchronous API
     * call is complete.
     */
    public interface LinkedAccountsResponseListener<T> {
        void onSuccess(T response);
        void onFailure(int error);
    }

    /**
     * A null account throws IllegalArgumentException at once; a null listener is allowed and
     * simply gets no result.
     */
    public static void requestLinkedAccounts(final Context context,
                                           final IAccount account,
                                           final LinkedAccountsResponseListener<List<LinkedAccount>> listener) {
        if (account == null) {
            throw new IllegalArgumentException("Account cannot be null");
        }

        // The offline check happens before any request is built, so no event is logged for this
        // case.
        if (!AccountUtils.isNetworkAvailable(context)) {
            notifyFailure(listener, 0);
            return;
        }

        Response.Listener<JSONObject> onSuccess = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject jsonResponse) {
                EventParams eventParams = new EventParams();
                // a_err 1 is logged before parsing, so a response that later fails to parse is
                // still logged as a success.
                eventParams.addToStore("a_err", 1);
                AccountUtils.logEvent("asdk_fetch_linked_accounts", false, eventParams, 3);
                // The parser gets the account's user name along with the JSON; a null result
                // becomes onFailure(2) below.
                List<LinkedAccount> list = LinkedAccountsResponseParser.getLinkedAccountsListFromJson(account.getUserName(), jsonResponse);
                if (listener != null) {
                    if (list != null) {
                        listener.onSuccess(list);
                    } else {
                        listener.onFailure(2);
                    }
                }
            }
        };

        Response.ErrorListener onErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                NetworkResponse networkResponse = volleyError.networkResponse;

                // -1 stands for errors with no HTTP response, such as a timeout or failed
                // connection; e.g. a 401 reply logs a_err 401.
                int httpStatusCode = -1;
                if (networkResponse != null) {
                    httpStatusCode = networkResponse.statusCode;
                }
                EventParams eventParams = new EventParams();
                eventParams.addToStore("a_err", httpStatusCode);
                AccountUtils.logEvent("asdk_fetch_linked_accounts", false, eventParams, 3);
                notifyFailure(listener, 1);
            }
        };

        final String url = buildFetchUrl(account);
        // The (JSONObject) null cast selects the constructor that takes a JSON body, here none, so
        // the GET goes out without one.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null, onSuccess, onErrorListener) {
            @Override
            public HashMap<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                try {
                    // Cast to the concrete AccountManager to reach buildCookiesHeaderForYid, which
                    // is given the account's YID and the parsed request URL.
                    AccountManager accountManager = (AccountManager) AccountManager.getInstance(context);
                    String cookieHeader = accountManager.buildCookiesHeaderForYid(account.getYID(), Uri.parse(url));
                    headers.put("Cookie", cookieHeader);
                } catch (IOException e) {
                    Log.e(TAG, "Unable to add cookies header" + e.toString());
                }
                return headers;
            }
        };

        // add the request to Volley request queue for processing
        AccountVolleyAPI.getInstance(context).addToRequestQueue(request, account.getYID());
    }

    /**
     * Both account and linkedAccount must be non-null or IllegalArgumentException is thrown;
     * unlike the fetch, nothing is parsed, so success carries no data.
     */
    public static void unlinkAccount(final Context context,
                                           final IAccount account,
                                           final LinkedAccount linkedAccount,
                                           final LinkedAccountsResponseListener<Void> listener) {
        if (account == null) {
            throw new IllegalArgumentException("Account cannot be null");
        }

        if (linkedAccount == null) {
            throw new IllegalArgumentException("Linked Account cannot be null");
        }

        if (!AccountUtils.isNetworkAvailable(context)) {
            notifyFailure(listener, 0);
            return;
        }

        Response.Listener<String> onSuccess = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // only mailbox unlinks are logged
                if(linkedAccount.getType() == 0) {
                    EventParams eventParams = new EventParams();
                    eventParams.addToStore("a_err", 1);
                    eventParams.addToStore("a_link", linkedAccount.getEmail());
                    AccountUtils.logEvent("asdk_unlink_mailbox", true, eventParams, 3);
                }
                if (listener != null) {
                    // null because the listener is typed Void.
                    listener.onSuccess(null);
                }
            }
        };

        Response.ErrorListener onErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if(linkedAccount.getType() == 0) {
                    NetworkResponse networkResponse = volleyError.networkResponse;
                    int httpStatusCode = -1;
                    if (networkResponse != null) {
                        httpStatusCode = networkResponse.statusCode;
                    }
                    EventParams eventParams = new EventParams();
                    eventParams.addToStore("a_err", httpStatusCode);
                    eventParams.addToStore("a_link", linkedAccount.getEmail());
                    AccountUtils.logEvent("asdk_unlink_mailbox", true, eventParams, 3);
                }
                notifyFailure(listener, 1);
            }
        };

        final String url = buildUnlinkUrl(linkedAccount, account);
        // DELETE on the unlink URL; the response body is ignored.
        StringRequest request = new StringRequest(Request.Method.DELETE, url, onSuccess, onErrorListener) {
            @Override
            public HashMap<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                try {
                    // Here the header comes from the account itself rather than from
                    // AccountManager as in the fetch.
                    String cookieHeader = account.buildCookiesHeader(Uri.parse(url));
                    headers.put("Cookie", cookieHeader);
                } catch (IOException e) {
                    Log.e(TAG, "Unable to add cookies header" + e.toString());
                }
                return headers;
            }
        };

        // add the request to Volley request queue for processing
        AccountVolleyAPI.getInstance(context).addToRequestQueue(request, account.getYID());
    }

    /**
     * The raw listener type lets both the list and the Void listeners share this null check.
     */
    private static void notifyFailure(LinkedAccountsResponseListener listener, int error) {
        if (listener != null) {
            listener.onFailure(error);
        }
    }

    private static String buildFetchUrl(IAccount account){
        String userGUID = account.getGUID();
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https").authority("ws.credentials.example");
        builder.appendEncodedPath("progrss/v1/credstore/user");
        builder.appendEncodedPath(userGUID).appendEncodedPath("credentials");
        return builder.toString();
    }

    /**
     * Same base path, then credential (singular) and the linked account's spid: GUID abc and spid
     * s1 give .../user/abc/credential/s1.
     */
    private static String buildUnlinkUrl(LinkedAccount linkedAccount, IAccount account){
        String spid = linkedAccount.getSpid();
        String userGUID = account.getGUID();
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https").authority("ws.credentials.example");
        builder.appendEncodedPath("progrss/v1/credstore/user");
        builder.appendEncodedPath(userGUID).appendEncodedPath("credential").appendEncodedPath(spid);
        return builder.toString();
    }
}
