/*
 * Acts on the user's answer to an account authorization notification, and sends acknowledgements
 * of that notification, on the IntentService worker thread. onHandleIntent checks the action, the
 * yid and the account's crumb. It then either cancels the notification and POSTs to the chosen
 * yes/no path, or POSTs an acknowledgement with delivery stats. Both requests go through the
 * shared Volley queue with the account's cookies attached. On the yes/no request, a 401 or 403
 * triggers one cookie refresh and a resend, and other failures post an error notification. mYid,
 * mAuthUrlPath and mCookieRefreshed are set while handling an intent and read later by the request
 * callbacks.
 */
package com.yahoo.mobile.client.share.accountmanager.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.yahoo.mobile.client.android.libs.account.R;
import com.yahoo.mobile.client.share.account.AccountManager;
import com.yahoo.mobile.client.share.account.IAccount;
import com.yahoo.mobile.client.share.account.IAccountCookieExpiredListener;
import com.yahoo.mobile.client.share.account.IAccountManager;
import com.yahoo.mobile.client.share.account.model.AuthNotificationAck;
import com.yahoo.mobile.client.share.account.model.ErrorResponse;
import com.yahoo.mobile.client.share.account.model.QueryParamsMap;
import com.yahoo.mobile.client.share.account.util.UIUtils;
import com.yahoo.mobile.client.share.accountmanager.AccountVolleyAPI;
import com.yahoo.mobile.client.share.activity.AuthorizationActivity;
import com.yahoo.mobile.client.share.telemetry.Telemetry;
import com.yahoo.mobile.client.share.util.Util;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AccountKeyAuthService extends IntentService {

    private static final String TAG = "AccountKeyAuthService";

    private IAccountManager mAccountManager;

    private String mYid;

    private String mAuthUrlPath;

    /**
     * Set on the first 401 or 403 and never cleared in this class, so a service instance refreshes
     * cookies at most once. Later auth failures go straight to the error notification.
     */
    private boolean mCookieRefreshed = false;

    /**
     * Builds an explicit intent for the ack action. The timeout flag is reported as the "expired"
     * stat in handleAckIntent.
     */
    public static Intent createIntentToAckNotification(Context context, String yid, String ack, boolean timeout) {
        Intent intent = new Intent(context, AccountKeyAuthService.class);
        intent.setAction("com.yahoo.android.account.auth.ack");
        intent.putExtra("yid", yid);
        intent.putExtra("ack", ack);

        intent.putExtra("timeout", timeout);
        return intent;
    }

    public AccountKeyAuthService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mAccountManager = AccountManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();

        if (intent.getAction() == null) {
            Log.e(TAG, "Missing intent or intent-action");
            return;
        }

        // Get YID
        mYid = intent.getStringExtra("yid");
        if (Util.isEmpty(mYid)) {
            Log.e(TAG, "Missing yid");
            return;
        }

        // Get Crumb
        String crumb = mAccountManager.getAccountSynchronized(mYid).getCrumb();
        // Both flows stop here, because every request URL carries the crumb.
        if (Util.isEmpty(crumb)) {
            Log.e(TAG, "Missing crumb");
            return;
        }

        if (action.equals("com.yahoo.android.account.auth.yes") || action.equals("com.yahoo.android.account.auth.no")) {
            mAuthUrlPath = intent.getStringExtra("path");
            NotificationManager notifManager = (NotificationManager) getApplicationContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification id is the yid's hash, the same id updateNotification posts under,
            // so the answered prompt is removed.
            notifManager.cancel("account_auth_notification_tag", mYid.hashCode());
            String yesNoPath;
            // The action decides which extra supplies the path to POST; a missing extra is caught
            // in handleYesNoIntent.
            if (action.equals("com.yahoo.android.account.auth.yes")) {
                yesNoPath = intent.getStringExtra("yes");
            } else {
                yesNoPath = intent.getStringExtra("no");
            }
            handleYesNoIntent(yesNoPath, crumb);
        } else if (action.equals("com.yahoo.android.account.auth.ack")) {
            String ack = intent.getStringExtra("ack");
            boolean timeout = intent.getBooleanExtra("timeout", false);
            // An intent with an empty ack path is dropped without a request.
            if (!Util.isEmpty(ack)) {
                handleAckIntent(ack, timeout, crumb);
            }
        }
    }

    private void handleYesNoIntent(String yesNoPath, String crumb) {
        if (!Util.isEmpty(yesNoPath)) {
            // The pending notification is cleared before the answer is sent, whether or not the
            // request later succeeds.
            AccountManager.Account account = (AccountManager.Account) mAccountManager.getAccountSynchronized(mYid);
            account.clearPendingNotification();
            makeRequestToAuthorize(yesNoPath, crumb, mYid);
        } else {
            Log.e(TAG, "Missing yesNoPath");
        }
    }

    private void handleAckIntent(String ack, boolean timeout, String crumb) {
        // The stats record expiry, network type, whether notifications are enabled (status 1
        // counts as enabled) and the current time in milliseconds.
        AuthNotificationAck.Stats stats =
                new AuthNotificationAck.Stats().setExpired(timeout)
                .setNetworkType(Telemetry.getNetworkType(getApplicationContext()))
                .setNotificationEnabled(UIUtils.getNotificationEnableStatus(getApplicationContext()) ==
                        1)
                .setTimestamp(new Date().getTime());

        AuthNotificationAck notifAck = new AuthNotificationAck(
                getApplicationContext(), mYid, stats);
        makeAckRequest(notifAck, ack, crumb);
    }

    private void makeRequestToAuthorize(final String yesNoPath, String crumb, final String yid) {

        JSONObject reqBody = new JSONObject();
        // The host comes from LOGIN_SERVER, and the body is an empty JSON object; only the URL and
        // cookies carry data.
        final String url = buildRequestUri(AccountManager.LOGIN_SERVER(getApplicationContext()), yesNoPath, crumb);
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST,
                url,
                reqBody,
                getResponseListener(),
                getResponseErrorListener(yesNoPath, yid)) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                try {
                    // Cookies are built for this yid and this exact URL. If building them throws
                    // IOException, the request goes out without a Cookie header.
                    AccountManager am = (AccountManager) AccountManager.getInstance(AccountKeyAuthService.this);
                    String cookies = am.buildCookiesHeaderForYid(yid, Uri.parse(url));
                    headers.put("Cookie", cookies);
                } catch (IOException e) {
                    Log.e(TAG, "Unable to add cookies header " + e.toString());
                }

                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }

            @Override
            public RetryPolicy getRetryPolicy() {
                // Returning normally from retry tells Volley to try the request again, while
                // throwing ends it and hands the error to the error listener. So 401 and 403 end
                // at once and reach the cookie-refresh handling.
                return new DefaultRetryPolicy() {
                    @Override
                    public void retry(VolleyError error) throws VolleyError {
                        if (error.networkResponse.statusCode != 401 &&
                                error.networkResponse.statusCode != 403) {
                            return;
                        }

                        throw new VolleyError(error.networkResponse);
                    }
                };
            }
        };

        AccountVolleyAPI.getInstance(getApplicationContext())
                .addToRequestQueue(req, TAG);
    }

    /**
     * The ack object supplies the JSON body and serves as both the success and the error listener,
     * so this class does no handling of ack results.
     */
    protected JsonObjectRequest createAckJsonRequest(final String url, AuthNotificationAck ack) {
        JSONObject reqBody = ack.getJson();
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST,
                url,
                reqBody,
                ack,
                ack) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                try {
                    AccountManager am = (AccountManager) AccountManager.getInstance(
                            AccountKeyAuthService.this);
                    String cookies = am.buildCookiesHeaderForYid(mYid, Uri.parse(url));
                    headers.put("Cookie", cookies);
                } catch (IOException e) {
                    Log.e(TAG, "Unable to add cookies header " + e.toString());
                }

                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };

        // Ack requests are not cached
        req.setShouldCache(false);

        return req;
    }

    protected void makeAckRequest(AuthNotificationAck ack, String ackPath, String crumb) {
        // The ack goes to a fixed host rather than LOGIN_SERVER, with the crumb added like the
        // yes/no request.
        String url = buildRequestUri("api.login.yahoo.com", ackPath, crumb);
        JsonObjectRequest req = createAckJsonRequest(url, ack);

        AccountVolleyAPI.getInstance(getApplicationContext())
                .addToRequestQueue(req, TAG);
    }

    /**
     * A successful answer needs no follow-up, so the response is ignored.
     */
    protected Response.Listener<JSONObject> getResponseListener() {
        return new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // do nothing
            }
        };
    }

    protected Response.ErrorListener getResponseErrorListener(final String yesNoPath, final String yid) {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse networkResponse = error.networkResponse;
                // A response with no status or body cannot be interpreted, so the user gets the
                // generic error.
                if ((networkResponse != null) && (networkResponse.data != null)) {
                    if (error.networkResponse.statusCode == 403
                            || error.networkResponse.statusCode == 401) {
                        IAccount account = mAccountManager.getAccountSynchronized(yid);
                        // On the first 401 or 403, cookies are refreshed and the same path is sent
                        // again with the account's new crumb. A second auth failure after that
                        // goes to the error notification instead.
                        if (!mCookieRefreshed) {
                            mCookieRefreshed = true;
                            account.refreshCookies(new IAccountCookieExpiredListener() {

                                @Override
                                public void onSuccess(String yid) {
                                    makeRequestToAuthorize(yesNoPath,
                                            account.getCrumb(), yid);
                                }

                                @Override
                                public void onFailure(int type, String yid) {
                                    Log.e(TAG, "Refresh cookies call failed");
                                    updateNotification(getResources().getString(R.string.
                                            account_generic_error));
                                }
                            });
                        } else {
                            Log.e(TAG, "Refresh cookies gave invalid cookies");
                            updateNotification(getResources().getString(R.string.
                                    account_generic_error));
                        }
                    } else {
                        // For other statuses the body is parsed as ErrorResponse. Its localized
                        // message is shown when present; otherwise the generic error is shown.
                        String errorJson = new String(networkResponse.data);
                        ErrorResponse errorResponse = ErrorResponse.fromJson(errorJson);
                        if (errorResponse == null || Util.isEmpty(errorResponse.getLocalizedMessage())) {
                            updateNotification(getResources().getString(R.string.
                                    account_generic_error));
                        } else {
                            updateNotification(errorResponse.getLocalizedMessage());
                            String errId = errorResponse.getErrorId();
                            String eMessage = errorResponse.getMessage();
                            Log.e(TAG, "Error Id: " + errId + " Error Message: " + eMessage);
                        }
                    }
                } else {
                    Log.e(TAG, "Network response is null");
                    updateNotification(getResources().getString(R.string.account_generic_error));
                }
            }
        };
    }

    protected String buildRequestUri(String host, String yesNoPath, String crumb) {
        Uri oldUri = Uri.parse(yesNoPath);
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .authority(host)
                .appendEncodedPath(oldUri.getEncodedPath())
                .encodedQuery(oldUri.getEncodedQuery());

        QueryParamsMap params = new QueryParamsMap((AccountManager) mAccountManager);
        params.put("crumb", crumb);
        params.addToBuilder(builder);
        return builder.toString();
    }

    /**
     * Replaces the account's notification (id = yid hash) with the message. Tapping it opens
     * AuthorizationActivity in a fresh task with the yid and original path, so the user can answer
     * again. Request code 1 with FLAG_UPDATE_CURRENT means a later error notification overwrites
     * the extras of an earlier pending intent.
     */
    void updateNotification(String message) {
        Intent notificationIntent = new Intent(getApplicationContext(), AuthorizationActivity.class);
        notificationIntent.putExtra("yid", mYid);
        notificationIntent.putExtra("path", mAuthUrlPath);
        notificationIntent.putExtra("INVOKED_BY_NOTIF", 1);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent)
            .setContentTitle(mYid)
            .setSmallIcon(UIUtils.getNotificationIconResourceId(this))
            .setContentText(message)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
            .setDefaults(Notification.DEFAULT_ALL)
            .setPriority(Notification.PRIORITY_MAX);

        builder.setAutoCancel(true);
        IAccount account = mAccountManager.getAccountSynchronized(mYid);
        int id = mYid.hashCode();
        String imageUri = account.getImageUri();
        UIUtils.showNotification(getApplication(), id, imageUri, builder);
    }

}
