package com.yahoo.mobile.client.share.activity;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;

import com.yahoo.mobile.client.android.libs.account.R;
import com.yahoo.mobile.client.share.account.model.QueryParamsMap;
import com.yahoo.mobile.client.share.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The registration page ("request_code" 0: full, 1: progressive) or the account upgrade page
 * (2: "upgrade_url", with the "provisional_cookies" set in the cookie manager first). It ends like
 * the web sign-in, with RESULT_OK and "account_yid".
 */
public class SignUpActivity extends BaseWebViewActivity {

    private int mRequestCode;
    private String mUpgradeUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mRequestCode = getIntent().getIntExtra("request_code", 0);
        mUpgradeUrl = getIntent().getStringExtra("upgrade_url");
        setProvisionalCookies(getIntent().getStringExtra("provisional_cookies"));
        // The fields and cookies are in place before super.onCreate, so the page built from
        // getLocalizedUrl finds them set.
        super.onCreate(savedInstanceState);
    }

    /** The provisional cookies are a JSON object of cookie name to cookie string */
    private void setProvisionalCookies(String cookies) {
        if (Util.isEmpty(cookies)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(cookies);
            for (java.util.Iterator<String> names = json.keys(); names.hasNext(); ) {
                String name = names.next();
                // Each cookie is set for yahoo.com as "name=value". A failure partway leaves the
                // cookies already set in place.
                CookieManager.getInstance().setCookie("yahoo.com", name + "=" + json.getString(name));
            }
        } catch (JSONException e) {
            // not cookies: none are set
        }
    }

    @Override
    protected String getLocalizedUrl() {
        // The upgrade URL is used only for request code 2, and only when it is not empty;
        // otherwise the core sign-up URL is used.
        Uri.Builder builder = Uri.parse(mRequestCode == 2 && !Util.isEmpty(mUpgradeUrl)
                ? mUpgradeUrl : getString(R.string.ACCOUNT_SIGNUP_CORE_URL)).buildUpon();
        QueryParamsMap params = new QueryParamsMap(mAccountManager);
        params.addParamsFromStringArray(getResources().getStringArray(R.array.YAHOO_ACCOUNT_SIGN_IN_SIGN_UP_PARAMS));
        // The page returns to the handoff URL when it is done.
        params.put(".done", getHandoffUrl());
        params.put("aembed", "1");
        // Only request code 1 asks for progressive registration.
        if (mRequestCode == 1) {
            params.put("progreg", "1");
        }
        params.addCountryCodeParam();
        params.addToBuilder(builder);
        return builder.toString();
    }

    @Override
    protected String getYwaMethod() {
        return mRequestCode == 2 ? "signup_upgrade" : "signup";
    }

    @Override
    public void onDestroy() {
        // The handoff listener is cleared so that nothing calls back into a destroyed activity.
        mAccountManager.clearHandoffListener();
        super.onDestroy();
    }
}
