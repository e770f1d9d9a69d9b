/*
 * Fetches the terms-of-service and privacy links from the login API's legal-links endpoint on a
 * background thread and reports them to a listener on the main thread. A Builder collects the
 * context, Yid and listener, and the constructor resolves the AccountManager singleton from that
 * context. doInBackground builds the URL, attaches the cookies for the Yid and returns the raw
 * body, or returns null after storing an error code and message in fields. onPostExecute then
 * parses the body and, when a listener is set, calls onSuccess or onFailure, but not both.
 */
package com.yahoo.mobile.client.share.account;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.yahoo.mobile.client.share.account.model.QueryParamsMap;
import com.yahoo.mobile.client.share.account.model.exception.MembershipException;
import com.yahoo.mobile.client.share.account.util.JSONHelper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class FetchLegalLinksTask extends AsyncTask<Void, Void, String> {
    private final Context mContext;
    protected AccountManager mAccountManager;

    private final String mYid;

    private final Listener mListener;

    /**
     * Set to 2200 on every failure path and left at 0 otherwise. AsyncTask makes values written in
     * doInBackground visible to onPostExecute.
     */
    private int mErrorCode;
    private String mErrorMessage;

    /** Interface for passing results back */
    public static interface Listener {
        public void onSuccess(LegalLinks legalLinks);
        public void onFailure(int errorCode, String englishError);
    }

    /** Data class representing the requested data */
    public static class LegalLinks {
        public String termsLink;
        public String privacyLink;
    }

    public static class Builder {
        private Context mContext;
        private String mYid;
        private Listener mListener;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setYid(String yid) {
            mYid = yid;
            return this;
        }

        public Builder setListener(Listener listener) {
            mListener = listener;
            return this;
        }

        public FetchLegalLinksTask build() {
            return new FetchLegalLinksTask(this);
        }
    }

    private FetchLegalLinksTask(Builder builder) {
        mContext = builder.mContext;
        // The cast exposes getAccountHttpClient and buildCookiesHeaderForYid, which
        // IAccountManager does not declare.
        mAccountManager = (AccountManager) AccountManager.getInstance(mContext);

        mYid = builder.mYid;
        mListener = builder.mListener;
    }

    @Override
    protected String doInBackground(Void... params) {
        try{
            String url = getRequestUrl();
            OkHttpClient httpClient = mAccountManager.getAccountHttpClient();

            // The cookie header is built for this task's Yid and scoped to the parsed request URI.
            String cookiesHeader = mAccountManager.buildCookiesHeaderForYid(mYid, Uri.parse(url));

            Call call = httpClient.newCall(new Request.Builder().url(url).addHeader("Cookie", cookiesHeader).get().build());
            // The call is synchronous and blocks the background thread. Network errors arrive as
            // the IOException caught below.
            Response response = call.execute();

            if(response.isSuccessful()){
                // Only 2xx responses return a body. That string is what onPostExecute parses.
                return response.body().string();
            }else{
                Log.e("FetchLegalLinksTask", "Unsuccessful response: " + response.message());

                // For a non-2xx reply, the HTTP status message becomes the error text, and the
                // null returned below makes onPostExecute report a failure.
                mErrorCode = 2200;
                mErrorMessage = response.message();
            }
        } catch(IOException ex){
            Log.e("FetchLegalLinksTask", "Error making request: " + ex.toString());

            mErrorCode = 2200;
            mErrorMessage = ex.getMessage();
        }

        // Null tells onPostExecute to report the stored error.
        return null;
    }

    @Override
    protected void onPostExecute(String response) {
        // If the download was successful then try to parse the JSON
        if (response != null) {
            try {
                // A body that lacks "response" or "response.links" still parses, and it yields a
                // LegalLinks whose two fields are null, which is reported as success.
                LegalLinksResponse legalLinksResponse = new LegalLinksResponse(response);

                // Everything was successful
                if(mListener != null) {
                    mListener.onSuccess(legalLinksResponse.mLinks);
                    // Return, as we were successful and shouldn't send a failure below
                    return;
                }
            } catch (JSONException | MembershipException e) {
                // Fall through and call the failure callback
                mErrorCode = 2200;
                mErrorMessage = e.getMessage();
            }
        }

        // Reached when the download failed or when parsing threw.
        if(mListener != null) {
            mListener.onFailure(mErrorCode, mErrorMessage);
        }
    }

    /**
     * Builds an HTTPS URL on the login API host with the path api/v1/legal/links, then appends the
     * query parameters that QueryParamsMap derives from the account manager.
     */
    private String getRequestUrl() {
        Uri.Builder urlBuilder = new Uri.Builder()
                .scheme("https")
                .encodedAuthority("api.login.yahoo.com")
                .appendEncodedPath("api/v1/legal/links");

        QueryParamsMap queryParamsMap = new QueryParamsMap(mAccountManager);
        queryParamsMap.addToBuilder(urlBuilder);
        return urlBuilder.toString();
    }

    private static class LegalLinksResponse {
        public LegalLinks mLinks;

        public LegalLinksResponse(String response) throws JSONException, MembershipException {
            // onPostExecute only constructs this with a non-null body, so this exception does not
            // occur there.
            if (response == null) {
                throw new IllegalArgumentException("response can't be null");
            }

            mLinks = new LegalLinks();

            // Parse the JSON
            final JSONObject responseJSON = new JSONObject(response);

            // Links are read only when both the "response" and "links" objects exist. A "links"
            // value that is not an object makes getJSONObject throw JSONException.
            if (responseJSON.has("response")) {
                // fetch the legal links
                if (responseJSON.getJSONObject("response").has("links")) {
                    final JSONObject links = responseJSON.getJSONObject("response").getJSONObject("links");

                    // The "utos" key fills termsLink and the "privacy" key fills privacyLink.
                    mLinks.termsLink = JSONHelper.getOptionalField(links, "utos");
                    mLinks.privacyLink = JSONHelper.getOptionalField(links, "privacy");
                }
            }
        }
    }
}
