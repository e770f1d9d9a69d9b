package com.yahoo.mobile.client.share.account;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.CookieManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.yahoo.mobile.client.android.libs.account.R;
import com.yahoo.mobile.client.android.snoopy.EventParams;
import com.yahoo.mobile.client.android.snoopy.YIDCookie;
import com.yahoo.mobile.client.android.snoopy.YIDIdentity;
import com.yahoo.mobile.client.android.snoopy.YSNSnoopyError;
import com.yahoo.mobile.client.share.account.AccountLoginHelper.LoginErrorException;
import com.yahoo.mobile.client.share.account.AccountLoginHelper.LoginState;
import com.yahoo.mobile.client.share.account.AccountLoginTask.ILoginTask;
import com.yahoo.mobile.client.share.account.AccountLoginTask.LoginMethod;
import com.yahoo.mobile.client.share.account.AccountLoginTask.LoginParameter;
import com.yahoo.mobile.client.share.account.model.AccountTraps;
import com.yahoo.mobile.client.share.account.model.CredentialsRequest;
import com.yahoo.mobile.client.share.account.model.CredentialsResponse;
import com.yahoo.mobile.client.share.account.model.GoodProfileResponse;
import com.yahoo.mobile.client.share.account.model.LinkedAccount;
import com.yahoo.mobile.client.share.account.model.QueryParamsMap;
import com.yahoo.mobile.client.share.account.model.UserProfile;
import com.yahoo.mobile.client.share.account.util.JSONHelper;
import com.yahoo.mobile.client.share.accountmanager.AccountErrors;
import com.yahoo.mobile.client.share.accountmanager.AccountFilter;
import com.yahoo.mobile.client.share.accountmanager.AccountNetworkAPI;
import com.yahoo.mobile.client.share.accountmanager.AccountStringRequest;
import com.yahoo.mobile.client.share.accountmanager.AccountUtils;
import com.yahoo.mobile.client.share.accountmanager.AccountVolleyAPI;
import com.yahoo.mobile.client.share.accountmanager.Constants;
import com.yahoo.mobile.client.share.accountmanager.IUpdateProfileImageListener;
import com.yahoo.mobile.client.share.accountmanager.LinkedAccountRequestHandler;
import com.yahoo.mobile.client.share.accountmanager.TelemetrySession;
import com.yahoo.mobile.client.share.accountmanager.UploadProfileImageTask;
import com.yahoo.mobile.client.share.activity.AppLifecycleDetector;
import com.yahoo.mobile.client.share.activity.AppLifecycleHandler;
import com.yahoo.mobile.client.share.activity.AuthorizationActivity;
import com.yahoo.mobile.client.share.activity.BaseWebViewActivity;
import com.yahoo.mobile.client.share.activity.BaseWebViewActivity.SlccLoginTask;
import com.yahoo.mobile.client.share.activity.DefaultPendingNotificationPresenter;
import com.yahoo.mobile.client.share.activity.PendingNotificationHandler;
import com.yahoo.mobile.client.share.activity.SSOActivity;
import com.yahoo.mobile.client.share.activity.SignInWebActivity;
import com.yahoo.mobile.client.share.activity.SignUpActivity;
import com.yahoo.mobile.client.share.network.HttpConnException;
import com.yahoo.mobile.client.share.telemetry.TelemetryLog;
import com.yahoo.mobile.client.share.util.StringHelper;
import com.yahoo.mobile.client.share.util.Util;
import com.yahoo.mobile.client.share.yokhttp.TelemetryLogInterceptor;
import com.yahoo.mobile.client.share.yokhttp.YOkHttp;
import com.yahoo.platform.mobile.crt.service.push.RTIPush;
import com.yahoo.platform.mobile.crt.service.push.RTPushConfig;
import com.yahoo.platform.mobile.crt.service.push.RTPushError;
import com.yahoo.platform.mobile.crt.service.push.RTPushService;

import java.io.IOException;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountManager implements IAccountManager,
        SecurityManager.SecurityPersistence {

    private static final String TAG = "AccountManager";

    private static AccountManager sInstance;
    private static String EDIT_SERVER_SINGLETON = null;
    private static String LOGIN_SERVER_SINGLETON = null;
    private static String FALLBACK_SERVER_SINGLETON = null;
    private static final Object sLoginSync = new Object();
    private static boolean sNeedScrumb = false;
    private PendingNotificationPresenter mPendingNotificationPresenter;
    private CallbackManager mCallbackManager;


    public static String EDIT_SERVER(Context pContext) {
        // These lazy inits are not synchronized. Two threads may both compute the value, but both
        // get the same result from preferences.
        if (EDIT_SERVER_SINGLETON == null) {
            EDIT_SERVER_SINGLETON = initEditServer(pContext);
        }
        return EDIT_SERVER_SINGLETON;
    }

    public static String LOGIN_SERVER(Context pContext) {
        if (LOGIN_SERVER_SINGLETON == null) {
            LOGIN_SERVER_SINGLETON = initLoginServer(pContext);
        }
        return LOGIN_SERVER_SINGLETON;
    }

    public CallbackManager getCallbackManager() {
        return mCallbackManager;
    }


    // ///////////////////////////////////////////////////////////////////////
    // Private class members
    // ///////////////////////////////////////////////////////////////////////
    private Context mAppContext;
    private String mAppId;
    private final String mAppVer;
    private final String mSrcId;
    private final String mSrcVer;
    private boolean mMandatorySignIn;
    private boolean mSingleUser;

    /**
     * Android account manager.
     */
    private android.accounts.AccountManager mAndroidAccMgr;
    private AccountCacheMap mAccountsCache;
    private IAccountLoginListener mListener;
    private IExchangeYid mExchangeYidInterface;
    private AccountNetworkAPI mAccountNetworkAPI;
    private AppLifecycleHandler mAppLifecycleHandler;
    private IAccountCustomizedSignUpListener mCustomizedSignUpListener;

    private Map<String, AccountLoginTask> mZeroTapAccountMap;
    private PushManager mPushManager;
    private String mCurrentTrackingAccount;
    private SecurityManager mSecurityManager;
    private IAccountCookieExpiredListener mAccountCookieExpiredListener;
    private OkHttpClient mHttpClient;
    private ImageLoader mImageLoader;

    // closed while the F / FS cookies are being requested from other apps,
    // zero tap login waits on them
    private ConditionVariable mFCookieCV;

    private ConditionVariable mFSCookieCV;

    // /////////////////////////////////////////////////////////////////////////
    // Constructor
    // /////////////////////////////////////////////////////////////////////////
    /**
     * Private constructor for the Singleton Account Manager.
     *
     * @param pContext
     *            Android application context
     */
    private AccountManager(Context pContext) {

        TelemetrySession telemetrySession = TelemetrySession.getInstance(pContext);
        telemetrySession.start("asdk_cold_startup");
        // setup constants which are accessed frequently
        telemetrySession.beginTimedEvent("asdk_setup_ms");

        Constants.init(pContext);
        mAppContext = pContext;
        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(mAppContext);
        mAppId = sharedPrefs.getString(
                mAppContext.getString(R.string.YAHOO_ACCOUNT_PREFERENCES_KEY_APP_ID_LOGIN),
                mAppContext.getString(R.string.APP_ID_LOGIN));
        mAppVer = AccountUtils.getAppVersion(pContext);
        mSrcId = pContext.getString(R.string.ACCOUNT_SDK_NAME);
        mSrcVer = "7.2.1";
        mMandatorySignIn = pContext.getResources().getBoolean(R.bool.ENABLE_MANDATORY_SIGNIN);
        mSingleUser = pContext.getResources().getBoolean(R.bool.ACCOUNT_SINGLE_USER);

        mAndroidAccMgr = android.accounts.AccountManager.get(pContext);
        mAccountsCache = new AccountCacheMap();
        mZeroTapAccountMap = new HashMap<String, AccountLoginTask>();
        mAccountNetworkAPI = new AccountNetworkAPI(mAppContext, mSrcId, mSrcVer, mAppId, mAppVer);
        mAccountNetworkAPI.init();
        // Both condition variables start open so nothing blocks unless initialize() finds a cookie
        // missing and closes one. They must exist before initialize() runs, because updateCookie()
        // touches them.
        mFCookieCV = new ConditionVariable(true);
        mFSCookieCV = new ConditionVariable(true);

        mCallbackManager = new CallbackManager();

        // initializes some other member variables
        initialize();
        // sInstance is assigned here as well as in getInstance(), because the code below, and any
        // Account built by it, may call back into getInstance() while this constructor is still
        // running.
        sInstance = this;

        telemetrySession.endTimedEvent("asdk_setup_ms");
        // Reading the active account has a side effect. If the stored name is no longer in the
        // Android account manager, the stored name is cleared and the account is unsubscribed from
        // push.
        String lCurrentUser = getCurrentActiveAccount();

        // check if the user is present
        if (!Util.isEmpty(lCurrentUser)) {
            // get the account from the name
            IAccount lAccount = getAccountSynchronized(lCurrentUser);
            // are the cookies present
            long lExpire = lAccount.getCookieExpiredTime();

            telemetrySession.addCustomParams(
                    "asdk_state",
                    "logged_in"
            );
            telemetrySession.finish();

            // are the cookies expired
            if (System.currentTimeMillis() >= lExpire) {
                // request to refresh the cookies
                lAccount.refreshCookies(mAccountCookieExpiredListener);
            }
        } else {
            final boolean forceSignInPrefetch = pContext.getResources().getBoolean(
                    R.bool.FORCE_SIGNIN_PREFETCH);
            // The sign-in page is prefetched only for logged-out users, and only when sign-in is
            // mandatory or the prefetch is forced by resource.
            if (mMandatorySignIn || forceSignInPrefetch) {
                prefetchSignInPage();
            }
            telemetrySession.addCustomParams(
                    "asdk_state",
                    "logged_out"
            );
            telemetrySession.finish();
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // Utility Methods
    // /////////////////////////////////////////////////////////////////////////
    /**
     * Initializes LOGIN_SERVER based on the login environment.
     */
    private static String initLoginServer(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        String environment = sharedPrefs.getString(
                context.getString(R.string.YAHOO_ACCOUNT_PREFERENCES_KEY_LOGIN_ENVIRONMENT),
                context.getString(R.string.LOGIN_ENVIRONMENT));

        // An empty or unknown environment gives the production host. The list of environments
        // differs from initEditServer(), which has no "bvt6" and so maps it to production.
        if (Util.isEmpty(environment)) {
            return "login.yahoo.com";
        } else if ("alpha".equals(environment)) {
            return "alpha.login.yahoo.com";
        } else if ("bvt".equals(environment)) {
            return "bvt.login.yahoo.com";
        } else if ("bvt6".equals(environment)) {
            return "bvt6.login.yahoo.com";
        } else if ("beta".equals(environment)) {
            return "beta.login.yahoo.com";
        } else if ("gamma".equals(environment)) {
            return "gamma.login.yahoo.com";
        } else
        if ("test".equals(environment)) {
            return "test-env.example";
        } else {
            return "login.yahoo.com";
        }
    }

    /**
     * Initializes EDIT_SERVER based on the login environment.
     */
    private static String initEditServer(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        String environment = sharedPrefs.getString(
                context.getString(R.string.YAHOO_ACCOUNT_PREFERENCES_KEY_LOGIN_ENVIRONMENT),
                context.getString(R.string.LOGIN_ENVIRONMENT));
        if (Util.isEmpty(environment)) {
            return "edit.yahoo.com";
        } else if ("alpha".equals(environment)) {
            return "alpha.edit.yahoo.com";
        } else if ("bvt".equals(environment)) {
            return "bvt.edit.yahoo.com";
        } else if ("beta".equals(environment)) {
            return "beta.edit.yahoo.com";
        } else if ("gamma".equals(environment)) {
            return "gamma.edit.yahoo.com";
        } else
        if ("test".equals(environment)) {
            return "test-env.example";
        } else {
            return "edit.yahoo.com";
        }
    }

    /**
     * Gets the Login URL which can be directly launched by any of the clients.
     *
     * @return A Url that can be launched to login a YID
     */
    public static String getLoginUrl(Context pContext) {
        return String.format(pContext.getString(R.string.ACCOUNT_WEBLOGIN_URL),
                LOGIN_SERVER(pContext));
    }

    protected AccountNetworkAPI getAccountNetworkAPI() {
        return mAccountNetworkAPI;
    }

    /**
     * Whether Acnt Mgr should try fetching SCRUMB cookie on login
     *
     * @return needScrumb
     */
    public static boolean needScrumb() {
        return sNeedScrumb;
    }

    public OkHttpClient getAccountHttpClient() {
        // Double-checked lazy creation. The field is not volatile, so visibility across threads
        // rests on the lock.
        if (mHttpClient == null) {
            synchronized (this) {
                if (mHttpClient == null) {
                    mHttpClient = createOkHttpClient(mAppContext);
                }
            }
        }
        return mHttpClient;
    }

    protected OkHttpClient createOkHttpClient(Context context) {
        List<Interceptor> interceptors = new ArrayList<Interceptor>();
        interceptors.add(TelemetryLogInterceptor.create(context, TelemetryLog.getInstance(),
                0));
        // Add image cache
        long cacheSize = mAppContext.getResources().getInteger(R.integer.image_cache_size);
        // Responses are cached on disk in the app's cache directory. The size comes from a
        // resource value.
        Cache cache = new Cache(context.getCacheDir(), cacheSize);
        return YOkHttp.create(interceptors).newBuilder().cache(cache).build();
    }

    // //////////////////////////////////////////////////////////////////////////
    // PUBLIC INTERFACE METHODS
    // //////////////////////////////////////////////////////////////////////////

    /**
     * GetInstance() for SingleTon Implementation
     */
    synchronized public static AccountManager getInstance(Context context) {
        // Only the application context is kept, whatever context is passed in.
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }

        if (sInstance == null) {
            sInstance = new AccountManager(context.getApplicationContext());
        }
        return sInstance;
    }

    public void setPushService(RTIPush pushService) {
        if (pushService == null) {
            Log.e(TAG,
                    "setPushService(): Null push service - Unable to enable push for logged in users.");

        } else {
            mPushManager = new PushManager(mAppContext, pushService);
            watchNotificationsForLoggedInAccounts();
        }
    }

    private void watchNotificationsForLoggedInAccounts() {
        Set<IAccount> allAccounts = getAllAccounts();
        if (allAccounts == null || allAccounts.isEmpty()) {
            return;
        }

        for (IAccount account : allAccounts) {
            if (account.isLoggedIn()) {
                subscribeAccountToPush(account.getYID());
            }
        }

        Log.i(TAG, "Push Enabled for all the logged in users");
    }

    /**
     * Gets the App Src String for the application which is passed in
     *
     * @return appsrc
     */
    public String getAppSrc() {
        return mAppId;
    }

    /**
     * Gets the App Ver String for the application which is passed in
     *
     * @return appver
     */
    public String getAppVer() {
        return mAppVer;
    }

    /**
     * Gets the Src String for the library
     *
     * @return src
     */
    public String getSrc() {
        return mSrcId;
    }

    /**
     * Gets the SrcVer String for the library
     *
     * @return srcver
     */
    public String getSrcVer() {
        return mSrcVer;
    }

    /**
     * Gets the global context for the library
     *
     * @return context
     */
    public Context getApplicationContext() {
        return mAppContext;
    }

    /**
     * Gets the listener for the library
     *
     */
    public IAccountLoginListener getLoginListener() {
        return mListener;
    }

    /**
     * Resets the login listener for the library
     *
     */
    public void resetLoginListener() {
        mListener = null;
    }

    /**
     * Gets the customized signup listener for the library
     *
     */
    public IAccountCustomizedSignUpListener getCustomizedSignUpListener() {
        return mCustomizedSignUpListener;
    }

    public boolean isSingleUser() {
        return mSingleUser;
    }

    public AppLifecycleHandler getAppLifecyleHandler() {
        return this.mAppLifecycleHandler;
    }

    /**
     * Initializes the library: requests missing shared cookies, clears stale cookies on first
     * launch, enables push and registers the lifecycle callbacks.
     */
    private void initialize() {

        // request the F and FS cookies from other apps if they are missing
        String fCookie = getFCookie();
        // If either shared cookie is missing, it is requested from other family apps by broadcast.
        // Its condition variable is closed until a reply arrives.
        if (Util.isEmpty(fCookie)) {
            updateCookie("fc", null);
        }
        String fsCookie = getFSCookie();
        if (Util.isEmpty(fsCookie)) {
            updateCookie("fsc", null);
        }

        if (firstLaunchOfApp()) {
            android.accounts.Account[] yahooAccounts = getAllAndroidAccounts();
            // On first launch, stored session cookies are wiped from every account of this type.
            // Tokens and app IDs are kept, so accounts can log in again by token.
            if (!Util.isEmpty(yahooAccounts)) {
                for (android.accounts.Account account : yahooAccounts) {
                    mAndroidAccMgr.setUserData(account, Constants.KEY_Y_COOKIE, null);
                    mAndroidAccMgr.setUserData(account, Constants.KEY_T_COOKIE, null);
                    mAndroidAccMgr.setUserData(account, Constants.KEY_SSL_COOKIE, null);
                    mAndroidAccMgr.setUserData(account, Constants.KEY_T_COOKIE_EXPIRE, null);
                    mAndroidAccMgr.setUserData(account, Constants.KEY_ALL_COOKIES, null);
                }
            }
        }

        // fetch any embedded cookies which are missing in the background
        FetchMissingCredentials fetchMissingCredentials = new FetchMissingCredentials(this);
        new Thread(fetchMissingCredentials).start();

        setPushService(RTPushService
                .getInstance(mAppContext, RTPushConfig.MessagingChannel.GCM));

        mAppLifecycleHandler = new AppLifecycleHandler(new PendingNotificationHandler(this));
        ((Application) mAppContext)
                .registerActivityLifecycleCallbacks(new AppLifecycleDetector(mAppLifecycleHandler));
    }

    @Override
    public boolean isAppLockEnabled() {
        return getSecurityManager().isAppProtected();
    }

    @Override
    public void saveAccountsProtected(boolean isProtected) {
        setResourceProtected(Account.ACCOUNTS_MODEL, isProtected);
    }

    @Override
    public void saveAppProtected(boolean isProtected) {
        setResourceProtected(Account.APP_MODEL, isProtected);
    }

    private void setResourceProtected(int resourceType, boolean isProtected) {
        Set<IAccount> accounts = getAllAccounts();
        if (!Util.isEmpty(accounts)) {
            for (IAccount account : accounts) {
                // A value is written only when it differs, because each write clears caches and
                // sends a broadcast.
                if (((Account) account).isProtected(resourceType) != isProtected) {
                    ((Account) account).setProtected(resourceType, isProtected);
                }
            }
        }
    }

    @Override
    public boolean restoreAccountsProtected() {
        return restoreResourceProtected(Account.ACCOUNTS_MODEL);
    }

    @Override
    public boolean restoreAppProtected() {
        return restoreResourceProtected(Account.APP_MODEL);
    }

    private boolean restoreResourceProtected(int resourceType) {
        Set<IAccount> accounts = getAllAccounts();
        if (!Util.isEmpty(accounts)) {
            for (IAccount account : accounts) {
                // we are using OR logic on existing protections
                boolean protectedAll = ((Account) account).isProtected(resourceType);
                // The result is true as soon as any one account has the resource protected.
                if (protectedAll) {
                    return protectedAll;
                }
            }
        }
        return false;
    }

    /* pre-fetch the sign in page */
    private void prefetchSignInPage() {
        Uri uri = Uri.parse(getLoginUrl(mAppContext));
        Uri.Builder urlBuilder = uri.buildUpon();

        final QueryParamsMap queryParams = new QueryParamsMap(this);

        // Add in the default parameters from the resource file.
        queryParams.addParamsFromStringArray(mAppContext.getResources().getStringArray(
                R.array.YAHOO_ACCOUNT_SIGN_IN_SIGN_UP_PARAMS));
        queryParams.put(".done", BaseWebViewActivity.getHandoffUrl());
        // param to send an embeddable login page
        queryParams.put("aembed", "1");

        String partner = mAppContext.getString(R.string.ACCOUNT_SIGNIN_PARTNER);
        if (!Util.isEmpty(partner)) {
            queryParams.put(".partner", partner);
        }
        queryParams.addToBuilder(urlBuilder);

        // Request a string response from the provided URL.
        AccountStringRequest strReq = new AccountStringRequest(0,
                urlBuilder.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "Prefetch successful");
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "Error during prefetch");
                        // on a 30x redirect, prefetch the redirect target as well
                        if (error != null
                                && error.networkResponse != null
                                && (error.networkResponse.statusCode == 302 || error.networkResponse.statusCode == 301)) {
                            // The lookup uses lowercase "location". The header map's key case
                            // depends on the network stack.
                            String redirectURL = error.networkResponse.headers.get("location");
                            if (!Util.isEmpty(redirectURL)) {
                                prefetchRedirectUrl(redirectURL);
                            }
                        }
                    }
                }) {
            @Override
            public HashMap<String, String> getHeaders() {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("Cookie", getBCookieFCookieFSCookie());
                return params;
            };
        };

        // no redirections need to be followed
        strReq.setFollowRedirects(false);
        strReq.setShouldCache(true);
        AccountVolleyAPI.getInstance(mAppContext).addToRequestQueue(strReq, TAG);
    }

    /* pre-fetch the redirected sign in page */
    private void prefetchRedirectUrl(String url) {
        // Request a string response from the provided URL.
        AccountStringRequest strReq = new AccountStringRequest(0,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "Prefetch redirect successful");
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "Error during prefetch redirect");
                    }
                }) {
            @Override
            public HashMap<String, String> getHeaders() {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("Cookie", getBCookieFCookieFSCookie());
                return params;
            };
        };

        // no redirections need to be followed
        strReq.setFollowRedirects(false);
        strReq.setShouldCache(true);
        AccountVolleyAPI.getInstance(mAppContext).addToRequestQueue(strReq, TAG);
    }

    /* function to fetch cookie values for setting in cookie header */
    public String getBCookieFCookieFSCookie() {
        // Cookies are joined with TOK_SEPARATOR after each one, so the result has a trailing
        // separator. With no cookies it is the empty string, not null.
        String bCookie = getBCookie();
        String fCookie = getFCookie();
        String fsCookie = getFSCookie();
        StringBuilder cookieValues = new StringBuilder();
        if (!Util.isEmpty(bCookie)) {
            cookieValues.append(bCookie);
            cookieValues.append(Constants.TOK_SEPARATOR);
        }
        if (!Util.isEmpty(fCookie)) {
            cookieValues.append(fCookie);
            cookieValues.append(Constants.TOK_SEPARATOR);
        }
        if (!Util.isEmpty(fsCookie)) {
            cookieValues.append(fsCookie);
            cookieValues.append(Constants.TOK_SEPARATOR);
        }
        return cookieValues.toString();
    }

    /* intent to update the cookie */
    private void updateCookie(final String cookieName, final String cookieValue) {
        if (Util.isEmpty(cookieName)) {
            return;
        } else {
            // A cookie given with a value is announced to other apps. A missing value is requested
            // from them instead.
            if (Util.isEmpty(cookieValue)) {
                if ("fc".equals(cookieName)) {
                    // Closing the condition variable here pairs with the open() in the receiver
                    // below. Zero tap login blocks on it until the ordered broadcast completes.
                    // This happens only when no value is passed, which means the cookie is being
                    // requested rather than announced.
                    mFCookieCV.close();
                } else if ("fsc".equals(cookieName)) {
                    mFSCookieCV.close();
                }
            }
            final BroadcastReceiver lReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    // if cookie value was not passed in, grab it from the
                    // broadcast
                    if (Util.isEmpty(cookieValue)) {
                        // The result extras are the bundle handed along the ordered broadcast
                        // chain, so any receiving app may have written the cookie into them under
                        // the cookie name. The variable is opened before the value is checked. An
                        // empty reply therefore still releases waiting zero tap logins.
                        String cookie = getResultExtras(true).getString(cookieName);
                        if ("fc".equals(cookieName)) {
                            mFCookieCV.open();
                        } else if ("fsc".equals(cookieName)) {
                            mFSCookieCV.open();
                        }
                        // A reply cookie is stored only if it is non-empty and then passes
                        // validation in setCookie().
                        if (!Util.isEmpty(cookie)) {
                            setCookie(cookieName, cookie);
                        }
                    }
                }
            };

            // set initial values to pass to other apps
            Bundle initBundle = new Bundle();
            // pass the cookie names
            initBundle.putString("cn", cookieName);
            if (!Util.isEmpty(cookieValue)) {
                initBundle.putString("cv", cookieValue);
            }

            // notify other apps in the family
            Intent lAccountCookieChangeBroadcast = new Intent(
                    "com.yahoo.android.account.cookie");
            // The broadcast is ordered and restricted to holders of the family receiver
            // permission. The final receiver runs last and sees whatever extras earlier receivers
            // left. The initial bundle carries "cn" always and "cv" only when a value is being
            // shared.
            mAppContext.sendOrderedBroadcast(lAccountCookieChangeBroadcast,
                    Constants.YAHOO_APPS_RECEIVER_PERMISSION(mAppContext),
                    lReceiver,
                    null,
                    Activity.RESULT_OK,
                    null,
                    initBundle);
        }
    }

    /**
     * Utility which returns the first account username in the whole collection.
     *
     * @return user name of the chosen account
     */
    @Override
    public String getFirstAccountUserName() {
        String userName = null;
        // get all accounts and send them
        Set<IAccount> accounts = getAllAccounts();
        if (!Util.isEmpty(accounts)) {
            Iterator<IAccount> iter = accounts.iterator();

            // iter.next() is safe here because Util.isEmpty() has ruled out an empty set.
            IAccount acc = iter.next();
            String firstUserName = acc.getAccountName();
            // The first account is only a fallback. The loop starts at the second account and
            // stops at the first one that is not restricted to contacts or that lists this app's
            // ID. A contacts-only account from another app sets the name to null and the loop goes
            // on.
            while (iter.hasNext()) {
                IAccount acc1 = iter.next();

                userName = acc1.getAccountName();
                String appIds = ((Account) acc1).getCachedAccountData(Constants.KEY_VALID_APP_IDS);
                // skip accounts used only by contacts and not by this app
                if (!Util.isEmpty(appIds)
                        && appIds.contains(Account.APP_ID_YAHOO_CONTACT)) {
                    if (!appIds.contains(mAppId)) {
                        userName = null;
                    } else {
                        // this is the account desired
                        break;
                    }
                } else {
                    break;
                }
            }
            // check if the username is empty, point at the first account
            if (Util.isEmpty(userName) && !Util.isEmpty(firstUserName)) {
                userName = firstUserName;
            }
        }
        return userName;
    }

    /**
     * Gets the IAccount object representing the account specified by the parameter
     *
     * @param name
     *            YID/AccountName
     * @return IAccount
     */
    public IAccount getCachedAccount(String name) {
        if (mAccountsCache.containsKey(name)) {
            return mAccountsCache.get(name);
        }
        return null;
    }

    /**
     * Gets the IAccount object representing the account specified by the parameter and registers it
     * for the specified appid
     *
     * @param name YID/AccountName
     * @return IAccount
     * @throws IllegalArgumentException
     */
    @Override
    public IAccount getAccountSynchronized(String name) throws IllegalArgumentException {
        return getAccountSynchronized(name, mAppId);
    }

	private static void validateUsernameAndAppID(String yid, String appId) throws IllegalArgumentException {
		if (Util.isEmpty(yid)) {
			String errorMessage;
			if (yid == null) {
				errorMessage = "Username cannot be null";
			} else {
				errorMessage = "Username cannot be empty";
			}
			throw new IllegalArgumentException(errorMessage);
		}
		if (Util.isEmpty(appId)) {
			String message = appId == null ? "APP ID cannot be null"
					: "APP ID cannot be empty";

			throw new IllegalArgumentException(message);
		}
	}

    /**
     * Gets the IAccount object representing the account specified by the parameter and registers it
     * for the specified appid
     *
     * @param name YID/AccountName
     * @return IAccount
     * @throws IllegalArgumentException
     */
    public IAccount getAccountSynchronized(String name, String pAppID) throws IllegalArgumentException {
        validateUsernameAndAppID(name, pAppID);

        Account lAccount;
        // Lookup and insert happen under one lock on the cache, so concurrent callers for the same
        // name get the same Account instance. The cookie-jar call below runs outside the lock.
        synchronized (mAccountsCache) {
            // The cache is keyed by the name passed in, while updateAccountData() evicts by
            // getYID() and resetCache() by getAccountName(). An entry is evicted only when these
            // match the key it was stored under.
            Account cachedAccount = (Account) mAccountsCache.get(name);
            if (cachedAccount != null) {
                return cachedAccount;
            }
            lAccount = new Account(name);
            mAccountsCache.put(name, lAccount);
        }
        // An account that is not logged in for this app is passed through the sign-out path of the
        // cookie jar. That clears the tracking cookies only if this name is the current tracking
        // account.
        if (!lAccount.isLoggedIn()) {
            setYTCookiesInCookieJar(2, name, lAccount);
        }
        return lAccount;
    }

    /**
     * Gets the B set for the current user. Null if the account is not logged in
     *
     * @return bCookie
     */
    public String getBCookie() {

        String bCookieValue = YIDCookie.getCachedBcookie();
        String cookie = null;
        if (Util.isEmpty(bCookieValue)) {
            AccountUtils.logEvent("asdk_ywa_null_bcookie", false, null);
        } else {
            cookie = "B" + "=" + bCookieValue;
            Log.d(TAG, "BCookie received from YI13N");
        }
        return cookie;
    }

    /**
     * Gets the B cookie set for the current user, with properties. Null if the account is not
     * logged in
     *
     * @return bCookieWithProperties
     */
    public String getBCookieWithProperties() {

        // Get saved bcookie
        Cookie bCookieObject = YIDCookie.getCachedBcookieObject();
        String cookie;
        if (bCookieObject == null || Util.isEmpty(bCookieObject.getValue())) {
            cookie = null;
        } else {
            // The expiry is written in RFC 1123 style in GMT with the US locale, so month and
            // weekday names do not depend on the device language.
            String format = "EEE, dd MMM yyyy HH:mm:ss z";
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.US);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            cookie = "B" + "=" + bCookieObject.getValue()
                    + Constants.TOK_SEPARATOR
                    + "expires=" + simpleDateFormat.format(bCookieObject.getExpiryDate())
                    + Constants.TOK_SEPARATOR + "path=" + bCookieObject.getPath()
                    + Constants.TOK_SEPARATOR
                    + "domain=" + bCookieObject.getDomain();
        }
        return cookie;
    }

    /**
     * Sets the B Cookie set for the current user
     *
     */
    public void setBCookie(String bCookie) {
        if (!Util.isEmpty(bCookie)) {
            Cookie parsedBCookie = AccountUtils.parseCookie("B", bCookie);
            // The parsed cookie value still holds "B=..." and only the part after the first '=' is
            // handed to the tracking library.
            String bCookieValue = parsedBCookie.getValue().split("=", 2)[1];

            YIDCookie.setPromotedv4Bcookie(bCookieValue, new YIDCookie.SnoopySetBcookieCallback() {

                @Override
                public void onCompleted(YSNSnoopyError error) {
                    if (error != null) {
                        EventParams eventParams = new EventParams();
                        eventParams.addToStore(
                                "a_err",
                                error.ordinal()
                        );
                        AccountUtils.logEvent("asdk_ywa_set_v4_bcookie_fail", false,
                                eventParams);
                    } else {
                        Log.d(TAG, "B Cookie set in YI13N");
                    }
                }
            });
        }
    }

    /**
     * Gets the F set for the current user. Null if the account is not logged in
     *
     * @return fCookie
     */
    public String getFCookie() {
        // Get saved fcookie
        String fCookie = getFCookieWithProperties();
        String value = null;

        if (!Util.isEmpty(fCookie)) {
            Cookie fCookieObj = AccountUtils.parseCookie("F", fCookie);
            value = fCookieObj.getValue();
        }
        return value;
    }

    /**
     * Gets the F cookie set for the current user, with properties. Null if the account is not
     * logged in
     *
     * @return fCookieWithProperties
     */
    public String getFCookieWithProperties() {
        String fCookie = mAppContext.getSharedPreferences(Util.getSharedPrefsId(mAppContext),
                Context.MODE_PRIVATE).getString("fc", "");

        // A stored value that fails validation reads back as null, the same as no value.
        if (!AccountUtils.isValidCookies(fCookie)) {
            fCookie = null;
        }
        return fCookie;
    }

    /**
     * Sets the F Cookie set for the current user
     *
     */
    public void setFCookie(String fCookie) {
        setCookie("fc", fCookie);
    }

    /**
     * Gets the FS set for the current user. Null if the account is not logged in
     *
     * @return fsCookie
     */
    public String getFSCookie() {
        // Get saved fscookie
        String fsCookie = getFSCookieWithProperties();
        String value = null;

        if (!Util.isEmpty(fsCookie)) {
            Cookie fsCookieObj = AccountUtils.parseCookie("FS", fsCookie);
            value = fsCookieObj.getValue();
        }
        return value;
    }

    /**
     * Gets the FS cookie set for the current user, with properties. Null if the account is not
     * logged in
     *
     * @return fsCookieWithProperties
     */
    public String getFSCookieWithProperties() {
        String fsCookie = mAppContext.getSharedPreferences(Util.getSharedPrefsId(mAppContext),
                Context.MODE_PRIVATE).getString("fsc", "");

        if (!AccountUtils.isValidCookies(fsCookie)) {
            fsCookie = null;
        }
        return fsCookie;
    }

    /**
     * Sets the FS Cookie set for the current user
     *
     */
    public void setFSCookie(String fsCookie) {
        setCookie("fsc", fsCookie);
    }

    /**
     * Stores the F or FS cookie for the current user
     *
     */
    private void setCookie(String cookieName, String cookieValue) {
        if (!Util.isEmpty(cookieName)) {
            // An empty value is written through, which clears the stored cookie. A non-empty value
            // is stored only if it passes AccountUtils.isValidCookies(), and an invalid one is
            // dropped silently.
            if ((Util.isEmpty(cookieValue) || AccountUtils.isValidCookies(cookieValue))) {
                SharedPreferences.Editor editor = mAppContext.getSharedPreferences(Util.getSharedPrefsId(mAppContext), Context.MODE_PRIVATE).edit();
                editor.putString(cookieName, cookieValue);
                editor.apply();
            }
        }
    }

    /**
     * Common sign out for zero tap and explicit sign out.
     *
     * @param name
     *            YID/AccountName
     * @param appID
     *            App String
     * @param lAccount
     *            Account Object.
     *
     */
    private void signOutCommon(String name, String appID, Account lAccount, int signOutReason) {
        String accountName = lAccount.getUserName();
        if (lAccount.isLoggedIn()) {
            // broadcast for the signout
            AccountBroadcasts.sendLocalBroadcast(mAppContext,
                    new AccountBroadcasts.SignOutBroadcastBuilder(accountName, signOutReason)
                        .build());
        } else {
            AccountBroadcasts.sendLocalBroadcast(mAppContext,
                    new Intent("com.yahoo.android.account.set.changed"));
        }
        // The active account is cleared before the account is reset, so the stored active name
        // never points at an account that is being logged out.
        if (Util.isEqual(getCurrentActiveAccount(), lAccount.getAccountName())) {
            this.setCurrentActiveAccount("");
        }
        unsubscribeAccountFromPush(lAccount.getYID());

        // clear the appid, reset login status and cookies
        lAccount.resetAccount(true, appID);
        // Marking zero tap off for this YID stops getZeroTapAccount() from silently logging back
        // into the account the user just left.
        setZeroTapStatus(lAccount.getYID(), false);
        // since we just logged out, we need to update the current global YId
        setYTCookiesInCookieJar(2, name, lAccount);
    }

    /**
     * Signs out an account from the device. Will send broadcast about login state change
     *
     * @param name
     *            YID/AccountName
     * @throws IllegalArgumentException
     *
     */
    public void signOut(String name, boolean userInitiated, int signOutReason) throws IllegalArgumentException {
        // Error codes logged for sign-out: 1 when the user started it, 100 otherwise.
        int eventErrorCode = userInitiated ? 1 : 100;

        if (signOutAccount(name, mAppId, signOutReason)) {
            // create the params for telemetry event
            EventParams eventParams = new EventParams();
            eventParams.addToStore("a_method", "signout_app");
            eventParams.addToStore("a_err", eventErrorCode);
            AccountUtils.logEvent("asdk_signout", userInitiated, eventParams,
                    Log.DEBUG);
        }
    }

    /**
     * Signs out an account given by name param
     *
     * @param name YID/AccountName
     * @param appID String for the application appId
     *
     * @return true if succeed
     */
    private boolean signOutAccount(String name, String appID, int signOutReason) {
        Account ac;
        boolean result = false;
        try {
            ac = (Account) getAccountSynchronized(name, appID);
        } catch (IllegalArgumentException e) {
            return result;
        }

        signOutCommon(name, appID, ac, signOutReason);
        result = true;
        return result;
    }

    /**
     * Marks the account as a valid account and creates it in the system
     *
     * @param username
     *            userName
     * @param cred
     *            password
     * @param handoffUrl
     *            extra login parameter
     * @param isRenew
     *            If a password is not present
     * @param loginTask
     *            ILoginTask
     * @return LoginState Returns if the account is successfully added
     */
    public LoginState createOrUpdateAccount(String username, String cred, String handoffUrl,
            boolean isRenew, ILoginTask loginTask) throws LoginErrorException {
        LoginState state;
        if ((loginTask != null && loginTask.isLoginCancelled())) {
            state = LoginState.FAILURE;
        } else {
            Account lAccount = (Account) getAccountSynchronized(username);
            if (!Util.isEmpty(cred) || isRenew) {
                // Create an account
                state = lAccount.login(username, cred, handoffUrl, loginTask);
                // SCRUMB_FETCH counts as success for the cookie jar, because the Y and T cookies
                // were stored before the scrumb step.
                if (state == LoginState.SUCCESS || state == LoginState.SCRUMB_FETCH) {
                    setYTCookiesInCookieJar(0, lAccount.getYID(), lAccount);
                } else {
                    // login is in failure state, so set cookies to null
                    setYTCookiesInCookieJar(2, lAccount.getYID(), lAccount);
                }
            } else {
                state = LoginState.FAILURE;
            }
        }
        return state;
    }

    public String createOrUpdateAccount(String slcc, SlccLoginTask slccLoginTask) throws IllegalArgumentException, LoginErrorException {
        String yid = null;
        if (Util.isEmpty(slcc)) {
            throw new IllegalArgumentException("slcc can not be empty");
        }
        if (slccLoginTask == null) {
            throw new IllegalArgumentException("slccLoginTask can not be null");
        }
        // The exchange is not undone when the task is cancelled before it starts. Cancellation
        // during the exchange removes the new account and returns null.
        if (!slccLoginTask.isCancelled()) {
            Account account = (Account) getAccountSynchronized(slcc);
            Account newAccount = account.exchangeToken(slcc);
            if (slccLoginTask.isCancelled()) {
                // newAccount is used here without the null check made in the other branch.
                removeAccount(newAccount.getYID());
            } else {
                if (newAccount != null) {
                    yid = newAccount.getYID();
                }
            }
        }
        return yid;
    }

    /**
     * Method to help update or reset the cookies in the cookiejar
     *
     * @param trackingEventId
     *            type of event, 0 = NEW_COOKIE_EVENT, 1 = RENEW_COOKIE_EVENT, 2 =
     *            SIGNOUT_COOKIE_EVENT
     * @param yahooId
     *            YID/AccountName
     * @param account
     *            Account object.
     *
     */

    private void setYTCookiesInCookieJar(int trackingEventId, String yahooId, Account account) {
        if (account == null) {
            Log.e(TAG, "Unable to set YI13N cookie jar: the IAccount object is null.");
        } else {
            String yCookie = account.getYCookie();
            String tCookie = account.getTCookie();

            // Only event 2, sign-out, may proceed without Y and T cookies. For new and renew
            // events both must be present, or the jar is left unchanged.
            if (trackingEventId != 2) {
                if (Util.isEmpty(yCookie)) {
                    Log.e(TAG, "Unable to set YI13N cookie jar: the Y cookie is either null or empty.");
                    return;
                }

                if (Util.isEmpty(tCookie)) {
                    Log.e(TAG, "Unable to set YI13N cookie jar: the T cookie is either null or empty.");
                    return;
                }
            } else {
                yCookie = null;
                tCookie = null;
            }

            if (Util.isEmpty(yahooId)) {
                Log.e(TAG, "Unable to set YI13N cookie jar: the yahooId is either null or empty.");
                return;
            }

            String activeYahooId = getTrackingAccount();
            // Event 0 makes this account the tracking account. Event 1 updates the cookies only if
            // this account is already the one being tracked. Event 2 clears the jar only if it is.
            switch (trackingEventId) {

                case 0:
                    if (!Util.isEmpty(yCookie) && !Util.isEmpty(tCookie)) {
                        setTrackingAccount(yahooId);
                        updateYTCookiesInCookieJar(yCookie, tCookie, "NEW COOKIE");
                    }
                    break;

                case 1:

                    if (yahooId.equals(activeYahooId) && !Util.isEmpty(yCookie) && !Util.isEmpty(tCookie)) {
                        updateYTCookiesInCookieJar(yCookie, tCookie, "RENEW COOKIE");
                    }
                    break;

                case 2:

                    if (yahooId.equals(activeYahooId)) {
                        setTrackingAccount(null);
                        resetYTCookiesInCookieJar();
                    }
                    break;
            }
        }
    }

    private String getTrackingAccount() {

        return mCurrentTrackingAccount;
    }

    private void setTrackingAccount(String account) {

        mCurrentTrackingAccount = account;
    }

    private void updateYTCookiesInCookieJar(String yCookie, String tCookie, String updateType) {

        if (!Util.isEmpty(yCookie)) {

            // Stored cookies have the form "NAME=value...". Splitting at the first '=' gives only
            // the value, so "Y=v=1&x" becomes "v=1&x". A cookie with no '=' would throw here.
            String[] yCookieArray = yCookie.split("=", 2);
            yCookie = yCookieArray[1];
        }

        if (!Util.isEmpty(tCookie)) {

            String[] tCookieArray = tCookie.split("=", 2);
            tCookie = tCookieArray[1];
        }

        YIDCookie.setCookieValue("Y", yCookie);
        YIDCookie.setCookieValue("T", tCookie);

        Log.d(TAG, "Updated Cookie Jar for type [ " + updateType + "] for account ["
                + getTrackingAccount() + "].");
    }

    private void resetYTCookiesInCookieJar() {

        YIDCookie.setCookieValue("Y", null);
        YIDCookie.setCookieValue("T", null);

        Log.d(TAG, "Reset Cookie Jar");
    }

    /**
     * Get complete list of all the accounts on the device
     *
     * @return Account set
     */
    @Override
    public Set<IAccount> getAllAccounts() {
        return getAccountsList(true);
    }

    /**
     * Get list of accounts on the device enabled for the current app
     *
     * @return Account set
     */
    public Set<IAccount> getAllEnabledAccounts() {
        return getAccountsList(false);
    }

    /**
     * Get list of accounts on the device
     *
     * @param includeDisabled Whether to also return accounts disabled for the current app as well
     * @return Account set
     */
    private Set<IAccount> getAccountsList(boolean includeDisabled) {
        Set<IAccount> set;
        android.accounts.Account[] yahooAccounts = getAllAndroidAccounts();
        // check the array if it is empty
        if (!Util.isEmpty(yahooAccounts)) {
            set = new HashSet<IAccount>();
            for (android.accounts.Account lAccount : yahooAccounts) {
                IAccount ac = getAccountSynchronized(lAccount.name);
                if (ac.isEnabled() || includeDisabled) {
                    set.add(ac);
                }
            }
            // An empty result is returned as null, never as an empty set. Callers must check for
            // null.
            if (set.size() <= 0) {
                set = null;
            }
        } else {
            set = null;
        }
        return set;
    }

    /**
     * Returns the list of account on the device
     *
     * @return Account Array
     */
    private android.accounts.Account[] getAllAndroidAccounts() {
        return mAndroidAccMgr.getAccountsByType(Constants.ACCOUNT_TYPE(mAppContext));
    }

    /**
     * Check how many accounts on the device
     *
     * @return count of account
     */
    public int getAccountCount() {
        android.accounts.Account[] yahooAccounts = getAllAndroidAccounts();
        int count = 0;
        // check the array if it is empty
        if (yahooAccounts != null) {
            count = yahooAccounts.length;
        }
        return count;
    }

    /**
     * Returns the string representation of the list of accountnames on the device
     *
     * @return Account set as a string list
     */
    @Override
    public Set<String> getAllAccountsName() {
        Set<String> set;
        Set<IAccount> accounts = getAllAccounts();
        // check the array if it is empty
        if (!Util.isEmpty(accounts)) {
            set = new HashSet<String>();
            for (IAccount account : accounts) {
                set.add(account.getAccountName());
            }
        } else {
            set = null;
        }
        return set;
    }

    /**
     * Returns the current active account
     *
     * @return Current active account
     */
    @Override
    public String getCurrentActiveAccount() {
        String activeYid = null;
        String lCurrentActiveAccount = mAppContext
                .getSharedPreferences(Util.getSharedPrefsId(mAppContext), Context.MODE_PRIVATE)
                .getString(Account.SYNCUSERNAME, "");
        if (!Util.isEmpty(lCurrentActiveAccount)) {
            android.accounts.Account account = AccountUtils
                    .findAccountInAndroidAccountMgr(mAppContext, lCurrentActiveAccount);
            // The stored active name refers to an account that no longer exists, so it is cleared
            // and push for it is stopped.
            if (account == null) {
                setCurrentActiveAccount("");
                unsubscribeAccountFromPush(lCurrentActiveAccount);
            } else {
                // keep the tracking account in sync with the active account
                setTrackingAccount(account.name);
                activeYid = account.name;
            }
        }
        return activeYid;
    }

    /**
     * Sets the current active Account
     *
     * @param yid
     *            yid of the current active Account
     */
    @Override
    public void setCurrentActiveAccount(String yid) {

        // keep yid tracker state fresh
        YIDIdentity.currentUserWillChange();

        if (!Util.isEmpty(yid)) {
            // Update YI13N Tracking Cookies
            setTrackingAccount(yid);
            Account account = (Account) getAccountSynchronized(yid);
            Log.d(TAG, "Update YI13N cookie jar: the active account had changed.");
            updateYTCookiesInCookieJar(account.getYCookie(), account.getTCookie(), "ACTIVE ACCOUNT CHANGE");
        } else {
            setTrackingAccount(null);
            resetYTCookiesInCookieJar();
        }

        String targetAccountName = null;
        android.accounts.Account account = AccountUtils
                .findAccountInAndroidAccountMgr(mAppContext, yid);
        if (account != null) {
            targetAccountName = account.name;
        }

        mAppContext.getSharedPreferences(Util.getSharedPrefsId(mAppContext),
                Context.MODE_PRIVATE).edit()
                .putString(Account.SYNCUSERNAME, targetAccountName)
                .commit();
    }

    public boolean getZeroTapStatus(String yid) {
        // Zero tap is allowed unless the yid appears in the ';' separated sign-out list. An empty
        // yid is always allowed.
        boolean allowed = true;
        if (!Util.isEmpty(yid)) {
            List<String> signOutList = new ArrayList<String>();
            String signoutYids = null;
            try {
                signoutYids = mAppContext
                        .getSharedPreferences(Util.getSharedPrefsId(mAppContext),
                                Context.MODE_PRIVATE)
                        .getString(
                                "zt",
                                null);
            } catch (ClassCastException e) {
                // the stored value is not a string, drop it
                mAppContext.getSharedPreferences(Util.getSharedPrefsId(mAppContext),
                        Context.MODE_PRIVATE).edit()
                        .remove("zt")
                        .commit();
                // A non-string value under "zt" is removed and this one call reports zero tap as
                // not allowed. The next call sees no list and allows it.
                return false;
            }
            // signed out yids are stored separated with ;
            if (!Util.isEmpty(signoutYids)) {
                signOutList = new ArrayList<String>(
                        Arrays.asList(StringHelper.split(signoutYids, ';')));
            }
            if (signOutList.contains(yid)) {
                allowed = false;
            }
        }
        return allowed;
    }

    public void setZeroTapStatus(String yid, boolean status) {

        if (!Util.isEmpty(yid)) {
            Set<String> signOutList = new HashSet<String>();
            String signoutYids = null;
            try {
                signoutYids = mAppContext
                        .getSharedPreferences(Util.getSharedPrefsId(mAppContext),
                                Context.MODE_PRIVATE)
                        .getString(
                                "zt",
                                null);
            } catch (ClassCastException e) {
                // the stored value is not a string, drop it
                mAppContext.getSharedPreferences(Util.getSharedPrefsId(mAppContext),
                                Context.MODE_PRIVATE)
                        .edit()
                        .remove("zt")
                        .commit();
                // A corrupt list is dropped without recording the requested change.
                return;
            }

            // signed out yids are stored separated with ;
            if (!Util.isEmpty(signoutYids)) {
                // A set is used, so duplicate YIDs collapse. The stored order may change after a
                // write.
                signOutList = new HashSet<String>(Arrays.asList(StringHelper.split(signoutYids,
                        ';')));
            }
            boolean isChanged = false;
            if (!status) {
                // we want to add the yid
                if (!signOutList.contains(yid)) {
                    isChanged = true;
                    signOutList.add(yid);
                }
            } else {
                if (signOutList.contains(yid)) {
                    isChanged = true;
                    signOutList.remove(yid);
                }
            }
            // The preference is written only when membership actually changed.
            if (isChanged) {
                // save to preference
                mAppContext
                        .getSharedPreferences(Util.getSharedPrefsId(mAppContext),
                                Context.MODE_PRIVATE)
                        .edit()
                        .putString(
                                "zt",
                                Util.listToString(new ArrayList<String>(signOutList),
                                        ';'))
                        .commit();
            }
        }
    }

    /**
     * Removes an account from the device
     *
     * @param pYID
     *            YID/AccountName
     */
    public void removeAccount(String pYID) {
        Account lAccount = (Account) getAccountSynchronized(pYID);
        lAccount.removeAccount();
    }

    /**
     * Signs out an account from the device
     *
     * @param pYID
     *            YID/AccountName
     */
    public void signoutFromDevice(String pYID) {
        // Signing out from the device also removes the account from the Android account manager. A
        // name that fails validation does nothing.
        if ( signOutAccount(pYID, mAppId, 0) ) {
            removeAccount(pYID);
            // create the params for telemetry event
            EventParams eventParams = new EventParams();
            eventParams.addToStore("a_method", "signout_device");
            eventParams.addToStore("a_err", 1);
            AccountUtils.logEvent("asdk_signout", true, eventParams, Log.DEBUG);
        }
    }

    // launches the sign in activity
    public void signIn(Activity pActivity, String pYid, Collection<String> filteredOutYids) {
        boolean toSSO = false;
        // The account set is filtered in place, so yids listed in filteredOutYids are not counted
        // when choosing between SSO and the web sign-in page.
        Set<IAccount> lAccountSet = getInstance(mAppContext).getAllAccounts();
        AccountFilter filter = new AccountFilter(filteredOutYids);
        filter.filter(lAccountSet);
        if (Util.isEmpty(pYid)) {
            if (!Util.isEmpty(lAccountSet)) {
                toSSO = true;
            }
        } else {
            Account lAccount = (Account) getAccountSynchronized(pYid);
            // SSO is used for a named account only when it has a stored token and its stored state
            // is not INITIALIZED. A sign-out resets the state to INITIALIZED, so an account that
            // was signed out goes back to the web page.
            if (!Util.isEmpty(lAccount.getToken())
                    && lAccount.getLoginState() != LoginState.INITIALIZED) {
                toSSO = true;
            }
        }

        if (toSSO) {
            Intent intent = new Intent(pActivity, SSOActivity.class);
            intent.putExtra("account_yid", pYid);
            intent.putExtra("notify_listener", true);
            filter.writeToIntent(intent);
            pActivity.startActivityForResult(intent, 921);
        } else {
            Intent intent = new Intent(mAppContext, SignInWebActivity.class);
            intent.putExtra("signin_uri", getLoginUrl(mAppContext));
            intent.putExtra("signin_method", "signin");
            if (!Util.isEmpty(pYid)) {
                intent.putExtra("account_yid", pYid);
            }
            intent.putExtra("notify_listener", true);
            pActivity.startActivityForResult(intent, 921);
        }
    }

    private void notifyListenerLoginFailed(final int error, final IAccountLoginListener listener) {
        Handler mainHandler = new Handler(mAppContext.getMainLooper());
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                if (listener != null) {
                    String message = AccountErrors.getMessage(mAppContext, error);
                    listener.onLoginFailure(error, message);
                }
            }
        });
    }

    boolean tryAutoLogin(final IAccount account, final IAccountLoginListener listener) {
        boolean started = false;
        // only accounts that are not logged in and still active can be auto logged in
        if (!account.isLoggedIn() && isAccountActive(account)) {
            // zero tap needs a stored token
            boolean hasToken = !(Util.isEmpty(((Account) account).getToken()));
            if (hasToken) {
                final Runnable loginRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // here is where the actual
                        // call for ZeroTap is done
                        AccountLoginTask loginTask = new AccountLoginTask(mAppContext);
                        // put the map from username to its login task
                        mZeroTapAccountMap.put(account.getUserName(), loginTask);
                        loginTask.doLoginAfterCmd(
                                new LoginParameter(
                                        account.getYID(),
                                        null,
                                        null,
                                        true,
                                        true,
                                        LoginMethod.ZERO_TAP.toString(),
                                        getExchangeYidInterface()),
                                listener,
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // Zero tap login runs only after both cookie condition
                                        // variables are open again. Each one is closed while that
                                        // cookie is being requested from other apps in the family,
                                        // so the login waits until those requests have come back.
                                        // If they are already open, block() returns at once.
                                        mFSCookieCV.block();
                                        mFCookieCV.block();
                                    }
                                });
                    }
                };
                // Zero tap login always starts on the main looper. Callers on other threads only
                // post it, but still get true back.
                if (!AccountUtils.isOnUiThread()) {
                    Handler handler = new Handler(mAppContext.getMainLooper());
                    handler.post(loginRunnable);
                } else {
                    loginRunnable.run();
                }
                started = true;
            } else {
                //if there is no valid token, notify account login failed
                notifyListenerLoginFailed(1, listener);
            }
        }
        return started;
    }

    public void notifyListenerAccountLoggedIn(final String yid, final boolean isAutoLogin,
            final IAccountLoginListener listener) {
        Handler mainHandler = new Handler(mAppContext.getMainLooper());
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                if (listener != null) {
                    if (isAutoLogin) {
                        listener.onAutoLoginSuccess(yid);
                    } else {
                        listener.onLoginSuccess(yid);
                    }
                    // The shared listener is cleared only if it is the one that was notified, so a
                    // listener set in between is kept.
                    if (listener == getLoginListener()) {
                        resetLoginListener();
                    }
                }

            }

        });
    }

    @Override
    public void signIn(Activity pActivity, String pYid, Collection<String> filteredOutYids,
            IAccountLoginListener pListener) {
        mListener = pListener;
        if (Util.isEmpty(pYid)) {
            // if there is only one account, try zero tap
            IAccount zeroTapAccount = getZeroTapAccount();
            boolean networkOk = AccountUtils.isNetworkAvailable(mAppContext);

            // if the network is available and we have a zerotap account,
            // try zerotap
            if (networkOk && zeroTapAccount != null) {
                boolean success =
                        tryAutoLogin(zeroTapAccount, createZeroTapLoginListener(pActivity));
                // If zero tap could not start, the normal sign-in flow runs instead.
                if (!success) {
                    signIn(
                            pActivity,
                            pYid,
                            filteredOutYids);
                }
            } else {
                signIn(
                        pActivity,
                        pYid,
                        filteredOutYids);
            }
        } else {
            signIn(
                    pActivity,
                    pYid,
                    filteredOutYids);
        }

    }

    private void gotoSSOForUpgrade(String info, Activity context) {
        Intent intent = new Intent(context, SSOActivity.class);
        context.startActivityForResult(intent, 921);
    }

    /**
     * This API is to signup a user by starting AccountManager's SignUpActivity.
     *
     * @param   activity    The activity which is launching the registration flow. Registration flow is
     *                      different based on whether the REG flow or PREG flow is launched.
     */
    public void signUp(Activity activity) {

        boolean shouldUseProgressiveFlow = activity.getResources().getBoolean(R.bool.ENABLE_PROGRESSIVE_REGISTRATION );

        if (shouldUseProgressiveFlow) {
            startProgressiveRegistration(activity);
        } else {
            startFullRegistration(activity);
        }
    }

    /**
     * This is to start full registration flow by using AccountManager's SignUpActivity.
     *
     * Full registration is for collecting username, password and SMS challenge code at the same time.
     *
     * @param   activity    The activity which is launching the registration flow.
     *
     */
    public void startFullRegistration (Activity activity) {
        startSignUp(activity, 0);
    }

    /**
     * This is to start progressive registration flow by using AccountManager's SignUpActivity.
     *
     * Progressive registration is collecting username and password at the same time. SMS challenge code
     * will be collected later when based on the http response.
     *
     * @param   activity    The activity which is launching the registration flow.
     *
     */
    public void startProgressiveRegistration(Activity activity) {
        startSignUp(activity, 1);
    }

    private void startSignUp(Activity activity, int typeOfSignup) {
        if (activity != null) {
            Intent intent = new Intent(activity, SignUpActivity.class);
            intent.putExtra("request_code", typeOfSignup);
            activity.startActivityForResult(intent, 922);
        }
    }

    private IAccount getZeroTapAccount() {
        Set<IAccount> lAccountSet = getInstance(mAppContext).getAllAccounts();
        String lCurrentActiveAccount = getCurrentActiveAccount();
        // The rule is exactly one account on the device, no active account, an account state that
        // is not a failure, and zero tap not turned off for its YID.
        if (lAccountSet != null && lAccountSet.size() == 1
                && Util.isEmpty(lCurrentActiveAccount)) {
            IAccount account = lAccountSet.iterator().next();
            if (isAccountActive(account)
                    && getZeroTapStatus(account.getYID())) {
                return account;
            }
        }
        return null;
    }

    public void clearLoginTaskForAccount(String username) {
        mZeroTapAccountMap.remove(username);
    }

    public void clearHandoffListener() {
        mCustomizedSignUpListener = null;
    }

    /**
     * Checks whether the app is being launched for the first time
     *
     * @return true if first launch, else false.
     */
    protected boolean firstLaunchOfApp() {

        SharedPreferences asdkSharedPreferences = mAppContext.getSharedPreferences(AccountUtils
                .getSharedPrefsId(), Context.MODE_PRIVATE);

        SharedPreferences appSharedPreferences = mAppContext.getSharedPreferences(
                Util.getSharedPrefsId(mAppContext),
                Context.MODE_PRIVATE);

        boolean firstLaunch = true;

        // The flag is moved from the app's preferences file into the library's own file the first
        // time it is read. Reading it then marks it false, so this returns true only once per
        // install.
        if (asdkSharedPreferences.contains("first_launch")) {
            firstLaunch = asdkSharedPreferences.getBoolean("first_launch", true);
        } else {
            firstLaunch = appSharedPreferences.getBoolean("first_launch", true);
            if (appSharedPreferences.contains("first_launch")) {
                asdkSharedPreferences.edit().putBoolean("first_launch", firstLaunch)
                        .commit();
            }
        }

        if (firstLaunch) {
            asdkSharedPreferences.edit().putBoolean("first_launch", false).commit();
        }

        return firstLaunch;
    }

    /**
     * An account is only active if an appId request for it has not failed
     *
     * @param loginAccount The account the perform the check for.
     * @return False if the account is inactive. Otherwise, true.
     */
    private boolean isAccountActive(IAccount loginAccount) {
        LoginState loginState = ((Account) loginAccount).getLoginState();
        return loginState != LoginState.FAILURE &&
                loginState != LoginState.SECOND_CHALLENGE;
    }

    public void storeSharedCookies(String bCookie, String fCookie, String fsCookie) {
        setBCookie(bCookie);

        // The F and FS cookies are stored locally and then announced with their values to other
        // family apps. Announcing with a value does not close a condition variable.
        if (!Util.isEmpty(fCookie)) {
            setCookie("fc", fCookie);
            updateCookie("fc", fCookie);
        }

        if (!Util.isEmpty(fsCookie)) {
            setCookie("fsc", fsCookie);
            updateCookie("fsc", fsCookie);
        }
    }

    private void storeAOCookie(String aoCookie) {
        // We need to store the value of AO cookie in our YI13N singleton
        Cookie aoCookieObject = AccountUtils.parseCookie("AO", aoCookie);
        // As with B, only the part after the first '=' of the parsed value is stored.
        YIDCookie.setAOCookie(aoCookieObject.getValue().split("=", 2)[1]);
    }

    public IExchangeYid getExchangeYidInterface() {
        return mExchangeYidInterface;
    }

    /**
     * Subscribe the input account yid to push notifications
     * @param yId
     */
    private void subscribeAccountToPush(String yId) {
        IAccount userAccount = getAccountSynchronized(yId);
        final RTIPush.UserSubscription subscription = getUserSubscription(userAccount, false);
        mPushManager.subscribe(subscription, new RTIPush.ISubResult() {

            @Override
            public void onCompleted(RTPushError error) {
                // Push is enabled only on a successful subscription. Any other result disables it
                // for this subscription.
                if (error == RTPushError.ERR_OK) {
                    mPushManager.enablePush(subscription);

                } else {
                    mPushManager.disablePush(subscription);
                    Log.e(TAG, "Failure while subscribing: " + error.getMsg());
                }
            }
        });
    }

    /**
     * Unsubscribe an account to received push notifications.
     * @param yId
     */
    public void unsubscribeAccountFromPush(String yId) {
        // Nothing happens before setPushService() has created the push manager.
        if (mPushManager != null) {
            IAccount userAccount = getAccountSynchronized(yId);
            final RTIPush.UserSubscription subscription = getUserSubscription(userAccount, true);
            mPushManager.unsubscribe(subscription, new RTIPush.ISubResult() {
                @Override
                public void onCompleted(RTPushError error) {

                    // Push is disabled whatever the unsubscribe result is.
                    mPushManager.disablePush(subscription);

                    if (error != RTPushError.ERR_OK) {
                        Log.e(TAG, "Failure while un-subscribing: " + error.getMsg());
                    }
                }
            });
        }
    }

    private RTIPush.UserSubscription getUserSubscription(IAccount userAccount,
                                                         boolean isForUnsubscription) {
        // Unsubscribing sends a placeholder cookie, so it works after the account's cookies have
        // been cleared.
        String ytCookie = "dummyCookie";

        if (!isForUnsubscription) {
            ytCookie = ((Account) userAccount).getFormattedYTCookie();
        }

        return new RTIPush.UserSubscription(
                "membership",
                ytCookie,
                userAccount.getYID(),
                "auth");
    }

    /**
     * Method to return Intent with the param for the AuthorizationActivity
     * @param yid
     * @return Intent The intent to start AuthorizationActivity
     */
    private Intent getAuthorizationActivityIntent(String yid) {
        Intent displayAuthActivityIntent = new Intent(mAppContext, AuthorizationActivity.class);
        displayAuthActivityIntent.putExtra("yid", yid);
        return displayAuthActivityIntent;
    }

    /**
     * Get pending notification presenter
     *
     * @return A presenter responsible for pending notifications
     */
    public PendingNotificationPresenter getPendingNotificationPresenter() {
        if (mPendingNotificationPresenter == null) {
            mPendingNotificationPresenter = new DefaultPendingNotificationPresenter();
        }
        return mPendingNotificationPresenter;
    }

    /**
     * Sets cookies in Android cookie manager. Needed for WebView cookie management.
     *
     * @param cookieManager cookie manager
     */
    public void setCookiesInCookieManagerForYid(String yid, CookieManager cookieManager) {
        String bCookie = getBCookieWithProperties();
        if (!Util.isEmpty(bCookie)) {
            cookieManager.setCookie("yahoo.com", bCookie);
        }

        String fCookie = getFCookieWithProperties();
        if (!Util.isEmpty(fCookie)) {
            cookieManager.setCookie("yahoo.com", fCookie);
        }

        String fsCookie = getFSCookieWithProperties();
        if (!Util.isEmpty(fsCookie)) {
            // The FS cookie is scoped to the login host only, while the others are set for the
            // whole domain.
            cookieManager.setCookie("https://login.yahoo.com", fsCookie);
        }

        if (!Util.isEmpty(yid)) {
            Account account = (Account) getAccountSynchronized(yid);

            String yCookie = account.getYCookie();
            if (!Util.isEmpty(yCookie)) {
                cookieManager.setCookie("yahoo.com", yCookie);
            }

            String tCookie = account.getTCookie();
            if (!Util.isEmpty(tCookie)) {
                cookieManager.setCookie("yahoo.com", tCookie);
            }

            String sslCookie = account.getSSLCookie();
            if (!Util.isEmpty(sslCookie)) {
                cookieManager.setCookie("yahoo.com", sslCookie);
            }
        }
    }

    /**
     * Builds cookies header. Needed for some web requests.
     *
     * @return cookies header
     */
    public String buildCookiesHeaderForYid(String yid, Uri url) throws IOException {

        java.net.CookieManager cookieManager = new java.net.CookieManager();
        CookieStore cookieStore = cookieManager.getCookieStore();

        // The URIs here are used only as keys for the in-memory cookie store. Which cookies go
        // into the header is decided by the lookup against the request URL below.
        URI yahooDomainUri = URI.create("yahoo.com");
        URI yahooLoginDomainUri = URI.create("https://login.yahoo.com");

        String bCookie = getBCookieWithProperties();
        if (!Util.isEmpty(bCookie)) {
            cookieStore.add(yahooDomainUri, HttpCookie.parse(bCookie).get(0));
        }

        String fCookie = getFCookieWithProperties();
        if (!Util.isEmpty(fCookie)) {
            cookieStore.add(yahooDomainUri, HttpCookie.parse(fCookie).get(0));
        }

        String fsCookie = getFSCookieWithProperties();
        if (!Util.isEmpty(fsCookie)) {
            cookieStore.add(yahooLoginDomainUri, HttpCookie.parse(fsCookie).get(0));
        }

        if (!Util.isEmpty(yid)) {
            Account account = (Account) getAccountSynchronized(yid);

            String yCookie = account.getYCookie();
            if (!Util.isEmpty(yCookie)) {
                cookieStore.add(yahooDomainUri, HttpCookie.parse(yCookie).get(0));
            }

            String tCookie = account.getTCookie();
            if (!Util.isEmpty(tCookie)) {
                cookieStore.add(yahooDomainUri, HttpCookie.parse(tCookie).get(0));
            }

            String sslCookie = account.getSSLCookie();
            if (!Util.isEmpty(sslCookie)) {
                cookieStore.add(yahooDomainUri, HttpCookie.parse(sslCookie).get(0));
            }
        }

        // builds cookie header
        Map<String, List<String>> cookiesListMap = cookieManager.get(
                URI.create(url.toString()), new HashMap<String, List<String>>());
        StringBuilder stringBuilder = new StringBuilder();

        if (cookiesListMap != null) {
            // Only the "Cookie" entry is read. Values are joined with a trailing TOK_SEPARATOR,
            // and an empty result means no cookie matched.
            List<String> cookiesList = cookiesListMap.get("Cookie");

            if (!Util.isEmpty(cookiesList)) {
                for (String cookie : cookiesList) {
                    stringBuilder.append(cookie);
                    stringBuilder.append(Constants.TOK_SEPARATOR);
                }
            }
        }

        return stringBuilder.toString();
    }

    public void registerCallback(Callback callback) {
        mCallbackManager.registerCallback(callback);
    }

    public void unregisterCallback(Callback callback) {
        mCallbackManager.unregisterCallback(callback);
    }

    public SecurityManager getSecurityManager() {
        if (mSecurityManager == null) {
            synchronized (this) {
                if (mSecurityManager == null) {
                    mSecurityManager = new SecurityManager(mAppContext, this);
                }
            }
        }
        return mSecurityManager;
    }

    public ImageLoader getImageLoader() {
        if (mImageLoader == null) {
            synchronized (this) {
                if (mImageLoader == null) {
                    mImageLoader = new ImageLoader(mAppContext);
                }
            }
        }
        return mImageLoader;
    }

    ZeroTapLoginListener createZeroTapLoginListener(Activity activity) {
        return new ZeroTapLoginListener(activity);
    }

    class ZeroTapLoginListener implements IAccountLoginListener {

        private final Activity mActivity;

        private ZeroTapLoginListener(Activity activity) {
            if (activity == null) {
                throw new IllegalArgumentException("Invalid activity");
            }
            mActivity = activity;
        }

        @Override
        public void onLoginSuccess(String yid) {
            // A normal login success through this listener is reported to the app as an auto
            // login.
            onAutoLoginSuccess(yid);
        }


        @Override
        public void onLoginFailure(int error, String msg) {
            // Errors 100 and 200 from zero tap fall back to the SSO screen. The shared listener is
            // then left set, so SSO can report the final result.
            switch (error) {
                case 100:
                case 200:
                    Intent intent = new Intent(mActivity, SSOActivity.class);
                    intent.putExtra("notify_listener", true);
                    mActivity.startActivityForResult(intent, 921);
                    break;
                default:
                    if (getLoginListener() != null) {
                        getLoginListener().onLoginFailure(error, msg);
                        resetLoginListener();
                    }
                    // upgrade required
                    if (error == 1260) {
                        gotoSSOForUpgrade(msg, mActivity);
                    }
                    break;
            }
        }

        @Override
        public void onAutoLoginSuccess(String yid) {
            if (getLoginListener() != null) {
                getLoginListener().onAutoLoginSuccess(yid);
                resetLoginListener();
            }
        }
    }

    public class Account implements IAccount {

        // /////////////////////////////////////////////////////////////////////
        // PRIVATE CONSTANT VARIABLES
        // /////////////////////////////////////////////////////////////////////

        private static final String SYNCUSERNAME = "username";
        private static final String USERNAME = "username";
        private static final String YID = "yid";
        private static final String GUID = "guid";
        private static final String FIRST_NAME = "first_name";
        private static final String LAST_NAME = "last_name";
        private static final String NICKNAME = "nickname";
        private static final String IMAGEURI = "img_uri";
        private static final String PRIMARY_EMAIL = "pri_email";
        private static final String MEMBER_SINCE = "member_since";
        private static final String APP_ID_YAHOO_CONTACT = "contacts";

        public static final int APP_MODEL = 1;
        public static final int ACCOUNTS_MODEL = 0;

        private AccountLoginHelper mAccountLoginMgr;

        // /////////////////////////////////////////////////////////////////////
        // PRIVATE VARIABLES
        // /////////////////////////////////////////////////////////////////////
        private boolean mIsInitialized;
        private boolean mIsLoggedIn;

        private String mSTCscrumb;

        private LinkedAccountManager mLinkedAccountManager;
        private List<LinkedAccount> mLinkedAccounts;

        private HashMap<String, String> mCachedAccountData = new HashMap<String, String>(20);
        private volatile android.accounts.Account mAccount;

        // /////////////////////////////////////////////////////////////////////
        // CONSTRUCTORS
        // /////////////////////////////////////////////////////////////////////
        /**
         * Looks up the Android account with the given name, or creates a new one in memory.
         *
         * @param name
         *            Account name
         */
        public Account(String name) {
            // An existing Android account of this name is reused. Otherwise an in-memory account
            // is made, and it is not added to the system until addAccountExplicitly() runs.
            mAccount = AccountUtils.findAccountInAndroidAccountMgr(mAppContext, name);
            if (mAccount == null) {
                mAccount = new android.accounts.Account(name,
                        Constants.ACCOUNT_TYPE(mAppContext));
            }
            initialize();
        }

        // /////////////////////////////////////////////////////////////////////
        // PRIVATE FUNCIONS
        // /////////////////////////////////////////////////////////////////////

        /**
         * Saves account data in the account manager and clears the cached data
         *
         * @param pKey
         *            The key to save the map under
         * @param pValue
         *            The value to save
         */
        private void updateAccountData(android.accounts.Account pAccount, String pKey,
                String pValue) {

            // A null target account falls back to this account. The null check just after it looks
            // at mAccount, not the target, so a removed account with mAccount set to null skips
            // every write.
            if (pAccount == null) {
                pAccount = mAccount;
            }
            if (mAccount != null) {
                // save data in Account manager
                mAndroidAccMgr.setUserData(pAccount, pKey, pValue);

                // remove data from the accounts cache as it can become stale
                mAccountsCache.remove(this.getYID());

                mCachedAccountData.clear();

                // inform other apps of the account update
                Intent lAccountManagerUpdateBroadcast = new Intent(
                        "com.yahoo.android.account.modified");
                // Other family apps are told about every single field write, each with its own
                // broadcast. A login that stores many fields therefore sends many broadcasts.
                lAccountManagerUpdateBroadcast.putExtra(
                        "yid", pAccount.name);
                mAppContext.sendBroadcast(lAccountManagerUpdateBroadcast,
                        Constants.YAHOO_APPS_RECEIVER_PERMISSION(mAppContext));
            } else {
                Log.e(TAG, "Data could not be updated as account does not exist");
            }
        }

        /**
         * Adds the account explictly
         */
        public boolean addAccountExplicitly() {
            boolean result = false;

            // create an account without a password
            result =
                    mAndroidAccMgr.addAccountExplicitly(mAccount,
                            null, null);

            // if successfully added save the initalized state into the account
            // manager
            if (result) {
                // A newly added account starts in the INITIALIZED state. Writing that state also
                // clears the caches and broadcasts the change.
                updateAccountData(mAccount, "v2_st",
                        LoginState.INITIALIZED.name());
            }

            return result;
        }

        /**
         * Gets the string representation of the data mentioned in the key
         *
         * @param pKey
         *            key string for accessing the data
         * @return data requested
         */
        private String getCachedAccountData(String pKey) {
            // retrieve data & save to member
            String lValue = mCachedAccountData.get(pKey);
            // An empty or null cached value is treated as a miss. Keys that are absent in the
            // account manager are therefore reread from the account manager on every call.
            if (Util.isEmpty(lValue)) {
                try {
                    // Retrieve the data from the account manager
                    lValue = mAndroidAccMgr.getUserData(mAccount, pKey);
                    mCachedAccountData.put(pKey, lValue);
                } catch (Exception e) {
                    Log.e(TAG, "Android AccountManager getUserData failed");
                }
            }
            return lValue;
        }

        /**
         * reset the cache so as to reload all info from the account manager
         */
        public void resetCache() {
            mCachedAccountData.clear();
            mAccountsCache.remove(this.getAccountName());
        }

        /**
         * Logs the account out of the given app if it is registered for it
         *
         * @param pRemoveAppId
         *            remove appId if present
         */
        public void resetAccount(boolean pRemoveAppId, String pAppID) {
            // Logout happens only if this app's ID is registered on the account. The list check
            // here is an exact match, unlike isAppIdValidForAccount().
            List<String> lAppIDs = getAppIDsForAccount();

            if (!Util.isEmpty(lAppIDs) && lAppIDs.contains(pAppID)) {
                logout(pAppID, pRemoveAppId);
            }
        }

        /**
         * Unlink the account from the given one.
         * First make a server request for the same.
         *
         * @param   linkedAccount
         *          LinkedAccount which needs to be unlinked
         *
         * @param   listener
         *          LinkedAccountListener to be called for different responses from server
         */
        public void unlinkLinkedAccount(final LinkedAccount linkedAccount,
                                        final LinkedAccountsListener listener) {
            if (!this.isLoggedIn()) {
                if (listener != null) {
                    // Failure code 3 is reported when the account is not logged in for this app.
                    listener.onFailure(3);
                }
                return;
            }

            LinkedAccountRequestHandler.LinkedAccountsResponseListener<Void>
                linkedAccountsResponseListener = new LinkedAccountRequestHandler
                    .LinkedAccountsResponseListener<Void>() {

                @Override
                public void onSuccess(Void response) {
                    // A successful unlink removes the entry from the in-memory list only, then
                    // reports the list that is left.
                    if (mLinkedAccounts.contains(linkedAccount)) {
                        mLinkedAccounts.remove(linkedAccount);
                    } else {
                        Log.e(TAG, "Trying to unlink account which is not present in list");
                    }
                    if (listener != null) {
                        listener.onSuccess(getYID(), mLinkedAccounts);
                    }
                }

                @Override
                public void onFailure(int error) {
                    if (listener != null) {
                        listener.onFailure(error);
                    }
                }
            };


            // Only accounts already in the in-memory list are sent to the server. The list must
            // have been filled by requestLinkedAccounts(), which also creates the manager used
            // here.
            if (!mLinkedAccounts.contains(linkedAccount)) {
                Log.w(TAG, "Trying to unlink account which is not present in list, " +
                        "so ignoring request");
            } else {
                mLinkedAccountManager.unlinkAccount(this, linkedAccount,
                        linkedAccountsResponseListener);
            }
        }

        /**
         * Request for the linked accounts of the given account
         * Result posted in listener
         * @param   listener        LinkedAccountsListener which to be called for response of request
         */
        public void requestLinkedAccounts(final LinkedAccountsListener listener) {
            if (!this.isLoggedIn()) {
                if (listener != null) {
                    listener.onFailure(3);
                }
                return;
            }

            if (mLinkedAccountManager == null) {
                mLinkedAccountManager = new LinkedAccountManager(mAppContext);
            }

            LinkedAccountRequestHandler.LinkedAccountsResponseListener<List<LinkedAccount>>
                linkedAccountsResponseListener = new LinkedAccountRequestHandler
                    .LinkedAccountsResponseListener<List<LinkedAccount>>() {

                @Override
                public void onSuccess(List<LinkedAccount> linkedAccounts) {
                    mLinkedAccounts = linkedAccounts;
                    if (listener != null) {
                        listener.onSuccess(getYID(), linkedAccounts);
                    }
                }

                @Override
                public void onFailure(int error) {
                    if (listener != null) {
                        listener.onFailure(error);
                    }
                }
            };

            mLinkedAccountManager.requestLinkedAccounts(
                    this, linkedAccountsResponseListener);
        }

        /**
         * Method to get in memory linked accounts
         *
         * @return  In-memory List of linked accounts
         */
        public List<LinkedAccount> getMemCachedLinkedAccounts() {
            return mLinkedAccounts;
        }

        /**
         * Insert the current application's id as valid application id for this account.
         *
         * @param pAppID
         *            the application id to be inserted
         *
         */
        public int insertAppIDForAccount(String pAppID) {
            List<String> lAppIDs = getAppIDsForAccount();
            List<String> lOldAppIDs = getOldAppIDsForAccount();
            // Two lists are kept in step, the valid app IDs key and "appids". Each is written only
            // if the ID is missing from it, and 1 is always returned.
            if (!lAppIDs.contains(pAppID)) {
                // add the new appID to the list
                lAppIDs.add(pAppID);

                // save appIDs in account manager
                updateAccountData(mAccount, Constants.KEY_VALID_APP_IDS,
                        Util.listToString(lAppIDs, ';'));
            }

            // save the same in "appids"
            if (!lOldAppIDs.contains(pAppID)) {
                // add the new appID to the list
                lOldAppIDs.add(pAppID);

                // save appIDs in account manager
                updateAccountData(mAccount, "appids",
                        Util.listToString(lOldAppIDs, ';'));
            }
            return 1;
        }

        /**
         * Remove the given applicaiton id from this account's list of valid application ids.
         *
         * @param pAppID
         *            the application id (source string) of the app in question
         *
         */
        public int removeAppIDForAccount(String pAppID) {
            int lModified = 0;
            List<String> lExistingAppIDs = getAppIDsForAccount();
            List<String> lExistingOldAppIDs = getOldAppIDsForAccount();
            // remove the appID from the list
            if (lExistingAppIDs.remove(pAppID)) {
                lModified = 1;
            }

            // remove the appID from the list
            lExistingOldAppIDs.remove(pAppID);

            // save appIDs in account manager
            updateAccountData(mAccount, Constants.KEY_VALID_APP_IDS,
                    Util.listToString(lExistingAppIDs, ';'));
            // save appIDs in account manager
            updateAccountData(mAccount, "appids",
                    Util.listToString(lExistingOldAppIDs, ';'));
            return lModified;
        }

        /**
         * Gets the list of Application Ids associated with this account
         *
         * @return List of unsorted Application Ids for this account
         */
        public List<String> getAppIDsForAccount() {
            List<String> lAppIDs = new ArrayList<String>();
            String lExistingAppID = getCachedAccountData(Constants.KEY_VALID_APP_IDS);

            if (!Util.isEmpty(lExistingAppID)) {
                lAppIDs = new ArrayList<String>(
                        Arrays.asList(StringHelper.split(lExistingAppID, ';')));
            }
            return lAppIDs;
        }

        /**
         * Gets the list of Application Ids associated with this account
         *
         * @return List of unsorted Application Ids for this account
         */
        private List<String> getOldAppIDsForAccount() {
            List<String> lAppIDs = new ArrayList<String>();
            String lExistingAppID = getCachedAccountData("appids");

            if (!Util.isEmpty(lExistingAppID)) {
                lAppIDs = new ArrayList<String>(
                        Arrays.asList(StringHelper.split(lExistingAppID, ';')));
            }
            return lAppIDs;
        }

        /*
         * Whether or not the resource is protected
         *
         * @return boolean value whether the resource is protected or not
         */
        private boolean isProtected(int resourceType) {
            String isProtectedString;
            if (resourceType == ACCOUNTS_MODEL) {
                isProtectedString = getCachedAccountData(Constants.KEY_ACCOUNTS_PROTECTED);
            } else {
                isProtectedString = getCachedAccountData(Constants.KEY_APP_PROTECTED);
            }
            return Boolean.valueOf(isProtectedString);
        }

        /*
         * Sets restrictions on the resource.
         */
        private void setProtected(int resourceType, boolean isProtected) {
            if (resourceType == ACCOUNTS_MODEL) {
                updateAccountData(mAccount, Constants.KEY_ACCOUNTS_PROTECTED,
                        String.valueOf(isProtected));
            } else {
                updateAccountData(mAccount, Constants.KEY_APP_PROTECTED,
                        String.valueOf(isProtected));
            }
        }

        /**
         * Removes the account
         */
        public void removeAccount() {
            if (mAccount != null) {
                // inform other apps of the account removal
                Intent lAccountManagerUpdateBroadcast = new Intent(
                        "com.yahoo.android.account.removed");
                lAccountManagerUpdateBroadcast.putExtra(
                        "yid",
                        getAccountName()
                );
                lAccountManagerUpdateBroadcast.putExtra(
                        "appid",
                        mAppId
                );
                lAccountManagerUpdateBroadcast.putExtra(
                        "img_uri",
                        getImageUri()
                );
                mAppContext.sendBroadcast(lAccountManagerUpdateBroadcast,
                        Constants.YAHOO_APPS_RECEIVER_PERMISSION(mAppContext));

                // Unsusbcribe from membership push
                unsubscribeAccountFromPush(getYID());

                // unset producer
                if (Util.isEqual(getCurrentActiveAccount(), getAccountName())) {
                    setCurrentActiveAccount("");
                }

                // remove the account from the account manager
                mAndroidAccMgr.removeAccount(mAccount,
                        new AccountManagerCallback<Boolean>() {
                            @Override
                            public void run(AccountManagerFuture<Boolean> future) {
                                try {
                                    //block for a result
                                    future.getResult();
                                    // required to check on the general account set listener
                                    getCallbackManager().notify(0);
                                } catch (OperationCanceledException | IOException | AuthenticatorException e) {
                                    Log.e(TAG, e.getMessage());
                                }
                            }
                        },
                        null);

                // clear cached accounts
                mAccountsCache.clear();
                // set member to null
                synchronized (this) {
                    // mAccount is cleared under the same monitor as the synchronized
                    // getAccountName() and login(). After this, getAccountName() returns null and
                    // login() rebuilds the account only when it is given a user name and password.
                    mAccount = null;
                }
            }
        }

        /**
         * Initializes the account. Should be run from the constructor and after the account factory
         * creates the Account.
         */
        private void initialize() {
            if (!mIsInitialized) {
                mIsInitialized = true;

                // fill out the booleans
                mIsLoggedIn = !(Util.isEmpty(getYCookie()) || Util.isEmpty(getTCookie()));

                // Create an AccountLoginHelper instance.
                mAccountLoginMgr = new AccountLoginHelper(mAccountNetworkAPI, mAppContext, this);
                mLinkedAccounts = new ArrayList<LinkedAccount>();
            }
        }

        // /////////////////////////////////////////////////////////////////////
        // PACKAGE FUNCTIONS
        // /////////////////////////////////////////////////////////////////////

        /**
         * sets the account login launchstate
         *
         * @param launchstate
         *            account launch state
         */
        public void updateAccountLoginState(LoginState launchstate) {
            updateAccountData(mAccount, "v2_st", launchstate.name());
        }

        /**
         * sets the account username
         *
         * @param username username
         */
        public void updateUserName(String username) {
            updateAccountData(mAccount, USERNAME, username);
        }

        /**
         * sets the account YID
         *
         * @param yid YID
         */
        public void updateYid(String yid) {
            updateAccountData(mAccount, YID, yid);
        }

        /**
         * sets the account token
         *
         * @param token token
         */
        public void updateToken(String token) {
            updateAccountData(mAccount, "v2_t", token);
        }

        /**
         * Signs into the system using the stored token.
         *
         * @param userName
         *            user name, used if the account is not set
         * @param pPwd
         *            password, used if the account is not set
         * @return LoginState
         */
        public synchronized LoginState login(String userName, String pPwd, String pHandoffUrl, ILoginTask pLoginTask)
                throws LoginErrorException {
            // A removed account, which has a null mAccount, can be re-created here only when both
            // user name and password are given. Token refreshes pass nulls and return FAILURE for
            // such an account.
            if (mAccount == null) {
                // if password is empty return failure
                if (Util.isEmpty(userName) || Util.isEmpty(pPwd)) {
                    return LoginState.FAILURE;
                }
                // if member not set properly initialize it
                mAccount = new android.accounts.Account(userName,
                        Constants.ACCOUNT_TYPE(mAppContext));
                initialize();
            }
            
            // Get old token if present
            String tokenStr = getToken();

            boolean lHasAccount =
                    (AccountUtils
                            .findAccountInAndroidAccountMgr(mAppContext, getAccountName()) != null);
            LoginState state;
            // Cancellation is checked both before and after the network call. In both cases a
            // login that created a new account deletes it again, but an account that already
            // existed in the Android account manager is kept.
            if (pLoginTask != null && pLoginTask.isLoginCancelled()) {
                if (!lHasAccount) {
                    removeAccount();
                }
                state = LoginState.FAILURE;
            } else {
                // A missing stored token is reported as error 200. refreshCookies() treats error
                // 200 as token expiry, which disables the account and signs it out.
                if (Util.isEmpty(tokenStr)) {
                    //return with login error with error code for token not found
                    throw new LoginErrorException(200,
                            AccountErrors.getMessage(mAppContext, 200));
                }

                // Save the token in the account manager
                updateAccountData(mAccount, "v2_t", tokenStr);

                // This marks the account initialized before credentials are fetched, so
                // resetCookies() works even on a failed login.
                mIsInitialized = true;

                CredentialsRequest request = CredentialsRequest.createWithToken(tokenStr);
                if (AccountManager.needScrumb()) {
                    request.setFetchScrumb();
                }
                CredentialsResponse credentials = mAccountLoginMgr.fetchCredentials(request);

                if (credentials != null) {
                    int result = credentials.getResult();
                    // Result 1261 is returned to the caller as a LoginErrorException whose message
                    // is JSON with "url", "error_code" and "provisionalCookies". Before throwing,
                    // the F and FS cookies from the response are kept.
                    if(result == 1261){
                        // migration required: report the migration url and provisional cookies
                        JSONObject errorResponseJson = new JSONObject();
                        JSONHelper.writeJONObject(errorResponseJson, "url", credentials.getMigrationUri());
                        JSONHelper.writeJONObject(errorResponseJson, "error_code", result);
                        JSONHelper.writeJONObject(errorResponseJson, "provisionalCookies", credentials.getAllCookies());

                        // Saving F cookie and FS cookie for this case
                        String fCookie = credentials.getCookieF();
                        String fsCookie = credentials.getCookieFS();

                        storeSharedCookies(null, fCookie, fsCookie);

                        throw mAccountLoginMgr.createLoginErrorException(
                                result,
                                errorResponseJson.toString());
                    }
                }

                if (pLoginTask != null && pLoginTask.isLoginCancelled()) {
                    if (!lHasAccount) {
                        removeAccount();
                    }
                    state = LoginState.FAILURE;
                } else {
                    // grab cookies and save to account manager
                    state = completeLogin(credentials);
                }
            }
            return state;
        }

        /**
         * Stores the cookies and crumbs from the credentials response and completes the login
         *
         * @param response
         *            The credentials response
         */
        synchronized LoginState completeLogin(CredentialsResponse response) throws LoginErrorException {
            // mIsLoggedIn will be set to true only when login succeeds with required cookies set.
            mIsInitialized = true;
            LoginState state;

            if (response != null) {

                // update the cookies and crumb
                updateCookiesAndCrumb(response);

                // Enable the account if it is disabled.
                if (!isEnabled()) {
                    toggleEnabled();
                }

                // The accounts-protected flag is copied from the security manager on every login.
                setProtected(ACCOUNTS_MODEL, getSecurityManager().isAccountsProtected());

                // Saving AO cookie
                String aoCookie = response.getCookieAO();
                storeAOCookie(aoCookie);

                // cache the stc scrumb
                String stcScrumb = response.getStcScrumb();
                if (!Util.isEmpty(stcScrumb)) {
                    mSTCscrumb = stcScrumb;
                }

                // Cookies, AO cookie and scrumb are already stored when result 1260 throws. The
                // account keeps its new cookies but is not marked logged in and gets no app ID.
                if (response.getResult() == 1260) {
                    String url = response.getProgRegUri();
                    JSONObject errorJO = new JSONObject();
                    JSONHelper.writeJONObject(errorJO, "user_name", getUserName());
                    JSONHelper.writeJONObject(errorJO, "url", url);
                    throw new LoginErrorException(response.getResult(),
                            errorJO.toString());
                }

                // Store expired time for later use
                String expireStr = response.getCookieTExp();
                mAppContext.getSharedPreferences(Util.getSharedPrefsId(mAppContext),
                        Context.MODE_PRIVATE).edit()
                        .putString("expire", expireStr)
                        .commit();

                // Registering an app ID against this account
                insertAppIDForAccount(mAppId);

                if (mPushManager != null) {
                    subscribeAccountToPush(response.getYid());
                }

                if (AccountManager.needScrumb()) {
                    // Once Scrumb is obtained, complete the login
                    state = LoginState.SCRUMB_FETCH;
                } else {
                    reloadUserProfile();

                    mIsLoggedIn = true;
                    updateAccountLoginState(LoginState.SUCCESS);

                    state = LoginState.SUCCESS;
                }
            } else {
                state = LoginState.FAILURE;
            }

            return state;
        }

        // /////////////////////////////////////////////////////////////////////
        // PUBLIC FUNCTIONS
        // /////////////////////////////////////////////////////////////////////

        /**
         * updates the pending notification for an account
         */
        public void updatePendingNotification(String response) {
            if (mAccount != null) {
                // save data in Account manager
                mAndroidAccMgr.setUserData(mAccount, "pn", response);
            } else {
                Log.e(TAG, "Data could not be updated as account does not exist");
            }
        }

        /**
         * clears the pending notification for an account
         */
        public void clearPendingNotification() {
            if (mAccount != null) {
                mAndroidAccMgr.setUserData(mAccount, "pn", null);
            } else {
                Log.e(TAG, "Data could not be updated as account does not exist");
            }
        }

        /**
         * gets the pending notification for an account
         */
        public String getPendingNotification() {
            String lValue = null;
            try {
                // now try and retrieve it from the accountManager
                lValue = mAndroidAccMgr.getUserData(mAccount, "pn");
            } catch (Exception e) {
                Log.e(TAG, "Android AccountManager getUserData failed");
            }
            return lValue;
        }

        /**
         * Updates the cookies into the account and in the cache
         *
         * @param response
         *            The credentials response with cookies and crumbs
         */
        public void updateCookiesAndCrumb(CredentialsResponse response) {
            String tCookie = response.getCookieT();
            if (!Util.isEmpty(tCookie)) {
                updateAccountData(mAccount, Constants.KEY_T_COOKIE, tCookie);
            }

            String yCookie = response.getCookieY();
            if (!Util.isEmpty(yCookie)) {
                updateAccountData(mAccount, Constants.KEY_Y_COOKIE, yCookie);
            }

            // If ssl is present
            String sslCookie = response.getCookieSSL();
            if (!Util.isEmpty(sslCookie)) {
                updateAccountData(mAccount, Constants.KEY_SSL_COOKIE, sslCookie);
            }

            // Saving all cookies returned from server
            String allCookies = response.getAllCookies();
            if (!Util.isEmpty(allCookies)) {
                updateAccountData(mAccount, Constants.KEY_ALL_COOKIES, allCookies);
            }

            String crumb = response.getCrumb();
            if (!Util.isEmpty(crumb)) {
                updateAccountData(mAccount, Constants.KEY_CRUMB, crumb);
            }

            // If tcrumb is present
            String tcrumb = response.getTcrumb();
            if (!Util.isEmpty(tcrumb)) {
                updateAccountData(mAccount, Constants.KEY_TCRUMB, tcrumb);
            }

            // Saving B, F & FS cookie
            String bCookie = response.getCookieB();
            String fCookie = response.getCookieF();
            String fsCookie = response.getCookieFS();

            // Save the above 3 cookies to Shared Preferences
            storeSharedCookies(bCookie, fCookie, fsCookie);

            // Store expired time for later use
            String expireStr = response.getCookieTExp();
            updateAccountData(mAccount, Constants.KEY_T_COOKIE_EXPIRE, expireStr);
        }

        /**
         * Exchange SLCC token for Y and T cookies
         *
         * @param slccStr
         */
        public Account exchangeToken(String slccStr) throws LoginErrorException {
            return mAccountLoginMgr.fetchCredentialsAndUpdateAccount(slccStr);
        }

        /**
         * update the users's public profile
         *
         * @param accountUpdateProfileListener listener
         */
        public void updateUserProfile(final UserProfile userProfileInfo,
                                      final IAccountUpdateProfileListener accountUpdateProfileListener) {

            if (userProfileInfo != null) {

                ProfileInfoUploadTask profileInfoUploadTask = new ProfileInfoUploadTask(
                        mAppContext,
                        mAccountNetworkAPI,
                        this,
                        userProfileInfo,
                        new ProfileInfoUploadTask.Listener() {

                            @Override
                            public void onSuccess(UserProfile userProfile) {
                                updateAccountData(mAccount, NICKNAME, userProfile.getNickname());

                                if (accountUpdateProfileListener != null) {
                                    accountUpdateProfileListener.onSuccess();
                                }
                            }

                            @Override
                            public void onFailure(int code, String message) {
                                if (accountUpdateProfileListener != null) {
                                    accountUpdateProfileListener.onFailure(code, message);
                                }
                            }
                        }
                );
                profileInfoUploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
            }
        }

        // /////////////////////////////////////////////////////////////////////
        // PRIVATE FUNCTIONS
        // /////////////////////////////////////////////////////////////////////
        /**
         * Resets the cookies and login state of the account
         *
         * @param pAppId
         *            AppId of the application
         * @param pRemoveAppId
         *            remove appId if present
         */
        private void logout(String pAppId, boolean pRemoveAppId) {
            // logout requests should be processed one at a time
            synchronized (AccountManager.sLoginSync) {
                // reset all cookies since we are signing out
                resetCookies();

                // set the status as logged out
                updateAccountLoginState(LoginState.INITIALIZED);
                if (pRemoveAppId) {
                    removeAppIDForAccount(pAppId);
                }

                mIsLoggedIn = false;
            }
        }

        /**
         * Clears the stored cookies of the account
         */
        private void resetCookies() {
            // Cookies are cleared only once initialize() has run. The constructor always runs it,
            // so this holds for every account built here.
            if (mIsInitialized) {
                updateAccountData(mAccount, Constants.KEY_Y_COOKIE,
                        null);
                updateAccountData(mAccount, Constants.KEY_T_COOKIE,
                        null);
                updateAccountData(mAccount, Constants.KEY_SSL_COOKIE,
                        null);
                updateAccountData(mAccount, Constants.KEY_T_COOKIE_EXPIRE,
                        null);
                updateAccountData(mAccount, Constants.KEY_ALL_COOKIES,
                        null);
            }
        }

        // /////////////////////////////////////////////////////////////////////
        // GETTER FUNCTIONS
        // /////////////////////////////////////////////////////////////////////
        public String getSLCCHeader() {
            return getCachedAccountData("v2_slcc");
        }

        /**
         * Getter for the login state
         *
         * @return login state
         */
        public LoginState getLoginState() {
            String type = getCachedAccountData("v2_st");
            if (Util.isEmpty(type)) {
                return LoginState.NOT_INITIALIZED;
            }
            // valueOf() throws for a stored name that is not a LoginState constant.
            return LoginState.valueOf(type);
        }

        /**
         * gets if there is a fresh login
         */
        @Override
        public boolean isLoggedIn() {
            // Logged in means cookies were present at construction or a login completed, and also
            // that the current app ID appears in the stored list. The list check is a substring
            // test on the ';' joined string, so an app ID contained in another one also matches.
            return mIsLoggedIn && isAppIdValidForAccount(mAppId);
        }

        /**
         * Checks whether an account is enabled for the current app
         *
         * @return true if enabled
         */
        @Override
        public boolean isEnabled() {
            String cachedValue = getCachedAccountData(Constants.KEY_IS_ACCOUNT_ENABLED);
            // A missing value means enabled. Only a stored "false" disables the account.
            return !Util.isEmpty(cachedValue) ? Boolean.parseBoolean(cachedValue) : true;
        }

        /**
         * Toggle an account being enabled for the current app. Enabled switch will default to being
         * on until toggled off.
         */
        public void toggleEnabled() {
            updateAccountData(mAccount, Constants.KEY_IS_ACCOUNT_ENABLED,
                    Boolean.toString(!isEnabled()));
            // Every toggle notifies the account-set callbacks with event 0.
            mCallbackManager.notify(0);
        }

        /**
         * checks if the account is logged into the given app id
         *
         * @param pAppId
         *            The applicationid to check for
         * @return True if the account is logged in
         */
        private boolean isAppIdValidForAccount(String pAppId) {
            String lValidAppIDs = getCachedAccountData(Constants.KEY_VALID_APP_IDS);
            // contains() runs on the raw joined string, not on the split list. For example, a
            // stored value "ab;cd" also reports "b" as valid.
            return (!Util.isEmpty(lValidAppIDs) && lValidAppIDs.contains(pAppId));
        }

        public String getToken() {
            return getCachedAccountData("v2_t");
        }

        @Override
        public String getUserName() {
            // fetch username from Account Manager.
            String userName = getCachedAccountData(USERNAME);
            if (Util.isEmpty(userName)) {
                userName = getAccountName();
            }

            return userName;
        }

        /**
         * Getter for the YID
         *
         * @return YID
         */
        @Override
        public String getYID() {
            // fetch yid from Account Manager
            String yid = getCachedAccountData(YID);
            if (Util.isEmpty(yid)) {
                yid = getAccountName();
            }
            return yid;
        }

        /**
         * Getter for the AccountName
         *
         * @return AccountName
         */
        @Override
        public synchronized String getAccountName() {
            return ((mAccount == null) ? null : mAccount.name);
        }

        /**
         * Returns the crumb
         *
         * @return crumb
         */
        @Override
        public String getCrumb() {
            return getCachedAccountData(Constants.KEY_CRUMB);
        }

        /**
         * Returns the tcrumb for the account
         *
         * @return tcrumb
         */
        @Override
        public String getTcrumb() {
            return getCachedAccountData(Constants.KEY_TCRUMB);
        }

        /**
         * Returns the STC scrumb
         *
         * @return scrumb
         */
        @Override
        public String getScrumb() {
            return mSTCscrumb;
        }

        /**
         * Returns the Y cooKie for the account
         *
         * @return Y cookie
         */
        public String getYCookie() {
            String ycookie = getCachedAccountData(Constants.KEY_Y_COOKIE);
            if (!AccountUtils.isValidCookies(ycookie)) {
                ycookie = null;
            }
            return ycookie;
        }

        /**
         * Returns the T cooKie for the account
         *
         * @return T cookie
         */
        public String getTCookie() {
            String tcookie = getCachedAccountData(Constants.KEY_T_COOKIE);
            if (!AccountUtils.isValidCookies(tcookie)) {
                tcookie = null;
            }
            return tcookie;
        }

        /**
         * Returns the SSL cooKie for the account
         *
         * @return SSL cookie
         */
        public String getSSLCookie() {
            String sslCookie = getCachedAccountData(Constants.KEY_SSL_COOKIE);
            if (!AccountUtils.isValidCookies(sslCookie)) {
                sslCookie = null;
            }
            return sslCookie;
        }

        /**
         * Gets cookies header. Needed for some web requests.
         *
         * @return cookies header
         */
        @Override
        public String buildCookiesHeader(Uri url) throws IOException {
            return buildCookiesHeaderForYid(getYID(), url);
        }

        /**
         * Sets cookies in Android cookie manager. Needed for WebView cookie management.
         *
         * @param cookieManager cookie manager
         */
        @Override
        public void setCookiesInCookieManager(CookieManager cookieManager) {
            setCookiesInCookieManagerForYid(getYID(), cookieManager);
        }

        /**
         * fetch all the cookies returned from server.
         *
         * @return all cookies for the account
         */
        public List<Cookie> getAllCookiesFormatted() {
            List<Cookie> cookies = new ArrayList<Cookie>();
            // Saving all cookies returned from server
            String allCookiesString = getCachedAccountData(Constants.KEY_ALL_COOKIES);
            if (Util.isEmpty(allCookiesString)) {
                Log.d(TAG, "No cookies present");
            } else {
                try {
                    JSONObject allCookies = new JSONObject(allCookiesString);
                    JSONArray cookieNames = allCookies.names();
                    for (int i = 0; i < cookieNames.length(); ++i) {
                        Cookie cookie = AccountUtils.parseCookie(
                                cookieNames.getString(i),
                                allCookies.getString(cookieNames.getString(i))
                        );
                        cookies.add(cookie);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Error generating cookie, as JSON representation is invalid", e);
                }
            }
            return cookies;
        }

        public String getFormattedYTCookie() {
            // If either cookie is missing, the word "null" ends up in the string.
            return getYCookie() + Constants.TOK_SEPARATOR + getTCookie();
        }

        // Build a cookie out of Y and T values.
        private String getYTCookieValue() {
            String yCookieValue = null;
            String tCookieValue = null;
            List<Cookie> allCookies = getAllCookiesFormatted();
            // The Y and T values are taken from the full cookie set returned by the server, not
            // from the separate Y and T keys. Name matching ignores case.
            for (Cookie c : allCookies) {
                if (c.getName().equalsIgnoreCase("Y")) {
                    yCookieValue = c.getValue();
                } else if (c.getName().equalsIgnoreCase("T")) {
                    tCookieValue = c.getValue();
                }
            }
            // The header holds both cookies when both are present, otherwise whichever one exists,
            // and null when there is neither.
            if (!Util.isEmpty(yCookieValue) && !Util.isEmpty(tCookieValue)) {
                return new StringBuilder(400)
                        .append("Y").append("=").append(yCookieValue)
                        .append(Constants.TOK_SEPARATOR)
                        .append("T").append("=").append(tCookieValue)
                        .toString();
            }

            if (!Util.isEmpty(yCookieValue)) {
                return new StringBuilder(400)
                        .append("Y").append("=").append(yCookieValue)
                        .toString();
            }

            if (!Util.isEmpty(tCookieValue)) {
                return new StringBuilder(400)
                        .append("T").append("=").append(tCookieValue)
                        .toString();
            }

            return null;
        }

        /**
         * gets the cookie expired time
         *
         * @return the cookie expired time
         */
        @Override
        public long getCookieExpiredTime() {
            String time = getCachedAccountData(Constants.KEY_T_COOKIE_EXPIRE);
            if (Util.isEmpty(time)) {
                time = "0";
            }
            // The stored expiry is parsed as a long. An empty value becomes 0, which means already
            // expired, and a non-numeric value throws NumberFormatException.
            return Long.parseLong(time);
        }

        /**
         * Gets the GUID associated with the account
         *
         * @return The GUID of the account
         */
        @Override
        public String getGUID() {
            return getCachedAccountData(GUID);
        }

        /**
         * Gets first name of the user
         */
        @Override
        public String getFirstName() {
            return getCachedAccountData(FIRST_NAME);
        }

        /**
         * Gets last name of the user
         */
        @Override
        public String getLastName() {
            return getCachedAccountData(LAST_NAME);
        }

        /**
         * Gets the nickname of the user
         */
        @Override
        public String getNickname() {
            return getCachedAccountData(NICKNAME);
        }

        /**
         * Gets the image uri of the user
         */
        @Override
        public String getImageUri() {
            return getCachedAccountData(IMAGEURI);
        }

        /**
         * Get user profile, wait for request finishing. Return true if successful.
         *
         * @return true if successful.
         */
        public boolean reloadUserProfile() {

            boolean success = false;

            TelemetrySession telemetrySession = TelemetrySession.getInstance(mAppContext);
            telemetrySession.beginTimedEvent("asdk_get_user_profile_ms");

            final String urlParams = "format=json&.imgsize=large";

            String lUrl = String.format(Locale.US, mAppContext.getString(R.string.PROFILE_URL), urlParams);

            String[] lHeaders = {
                    "Cookie",
                    getYTCookieValue()
            };

            try {
                String lContent = mAccountNetworkAPI.executeGet(lUrl, lHeaders);

                // An empty body or a profile without a GUID returns false and stores nothing. The
                // GUID is written first, then only the non-empty optional fields.
                if (Util.isEmpty(lContent)) {
                    return success;
                }

                GoodProfileResponse goodProfileResponse = new GoodProfileResponse(lContent);

                String lguid = goodProfileResponse.getGuid();
                if (Util.isEmpty(lguid)) {
                    return success;
                }

                updateAccountData(mAccount, GUID, goodProfileResponse.getGuid());

                // Populate the member data
                if (!Util.isEmpty(goodProfileResponse.getFirstName())) {
                    updateAccountData(mAccount, FIRST_NAME, goodProfileResponse.getFirstName());
                }
                if (!Util.isEmpty(goodProfileResponse.getLastName())) {
                    updateAccountData(mAccount, LAST_NAME, goodProfileResponse.getLastName());
                }
                if (!Util.isEmpty(goodProfileResponse.getNickname())) {
                    updateAccountData(mAccount, NICKNAME, goodProfileResponse.getNickname());
                }
                if (!Util.isEmpty(goodProfileResponse.getImageUri())) {
                    updateAccountData(mAccount, IMAGEURI, goodProfileResponse.getImageUri());
                }
                if (!Util.isEmpty(goodProfileResponse.getPrimaryEmail())) {
                    updateAccountData(mAccount, PRIMARY_EMAIL, goodProfileResponse.getPrimaryEmail());
                }
                if (!Util.isEmpty(goodProfileResponse.getMemberSince())) {
                    updateAccountData(mAccount, MEMBER_SINCE, goodProfileResponse.getMemberSince());
                }

                // required to check on the general account set listener
                getCallbackManager().notify(0);

            } catch (HttpConnException e) {
                Log.e(TAG, "Error getting profile.", e);
                return success;
            } catch (JSONException e) {
                Log.e(TAG, "Error getting profile.", e);
                return success;
            } finally {
                telemetrySession.endTimedEvent("asdk_get_user_profile_ms");
            }

            // True is returned only when the profile was parsed and stored. The timing event is
            // ended on every path by the finally block.
            return true;
        }

        /**
         * Uploads a new profile image for the account
         *
         * @param bitmap the image
         * @param imageListener listener for the result
         * @return the started upload task
         */
        public UploadProfileImageTask updateProfileImage(
                Bitmap bitmap,
                final IUpdateProfileImageListener imageListener) {
            // store listener in a final object so as to pass it to the callback
            final IUpdateProfileImageListener localListener = new IUpdateProfileImageListener() {
                @Override
                public void onSuccess(String uploadUrl) {
                    updateAccountData(mAccount, IMAGEURI, uploadUrl);
                    if (imageListener != null) {
                        imageListener.onSuccess(uploadUrl);
                    }
                }

                @Override
                public void onFailure(int code, String message) {
                    if (imageListener != null) {
                        imageListener.onFailure(code, message);
                    }
                }
            };

            UploadProfileImageTask task = createUploadProfileImageTask(bitmap);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, localListener);
            return task;
        }

        protected UploadProfileImageTask createUploadProfileImageTask(Bitmap bitmap) {
            return new UploadProfileImageTask(mAppContext,
                    this,
                    bitmap,
                    mAccountNetworkAPI);
        }

        // /////////////////////////////////////////////////////////////////////
        // APIS
        // /////////////////////////////////////////////////////////////////////

        /**
         * Refreshes the Y and T cookies of the account on a background thread.
         */
        @Override
        public void refreshCookies(final IAccountCookieExpiredListener pAccountCookieExpiredListener) {

            final TelemetrySession telemetrySession = TelemetrySession.getInstance(mAppContext);
            telemetrySession.start("asdk_refresh_credentials");
            telemetrySession.beginTimedEvent("asdk_notify_ms");

            new Thread() {
                @Override
                public void run() {
                    telemetrySession.endTimedEvent("asdk_notify_ms");
                    AccountUtils.logEvent("asdk_cookie_refresh", false, null);
                    try {
                        // This reuses login() with the stored token. Nulls for user, password and
                        // task are allowed while mAccount is set.
                        LoginState state = login(null, null, null, null);
                        if (state == LoginState.SUCCESS) {
                            setYTCookiesInCookieJar(1, getAccountName(), Account.this);
                            telemetrySession.finish();
                            if (pAccountCookieExpiredListener != null) {
                                pAccountCookieExpiredListener.onSuccess(getAccountName());
                            }
                        } else {
                            setYTCookiesInCookieJar(2, getYID(), Account.this);
                            int errorCode = 2200;
                            telemetrySession.addCustomParams(
                                    "asdk_error_code",
                                    String.valueOf(errorCode)
                            );
                            telemetrySession.finish();
                            if (pAccountCookieExpiredListener != null) {
                                pAccountCookieExpiredListener.onFailure(errorCode, getAccountName());
                            }
                        }
                    } catch (LoginErrorException e) {
                        int errorCode = e.getErrorCode();
                        setYTCookiesInCookieJar(2, getYID(), Account.this);
                        TelemetrySession.getInstance(mAppContext).addCustomParams(
                                "asdk_error_code",
                                String.valueOf(errorCode)
                        );
                        TelemetrySession.getInstance(mAppContext).finish();
                        // Token expired case.
                        if (errorCode == 200) {
                            handleTokenExpired();
                        }
                        if (pAccountCookieExpiredListener != null) {
                            pAccountCookieExpiredListener.onFailure(errorCode, getAccountName());
                        }
                    } catch (Exception e) {
                        TelemetrySession.getInstance(mAppContext).addCustomParams(
                                "asdk_error_code",
                                String.valueOf(2999)
                        );
                        TelemetrySession.getInstance(mAppContext).finish();
                    }
                }
            }.start();

        }

        /*
         * Handle token expiration case
         *
         * Disable the account and log asdk_token_expiration
         */
        private void handleTokenExpired() {
            // The account is disabled only if it is currently enabled, because toggleEnabled()
            // flips the value rather than setting it.
            if (isEnabled()) {
                toggleEnabled();
            }
            signOut(getYID(), false, 2);
            AccountUtils.logEvent(
                    "asdk_token_expiration",
                    false,
                    null
            );
        }

        @Override
        public boolean refreshCookies() {
            TelemetrySession.getInstance(mAppContext).start("asdk_refresh_credentials");
            boolean success =  refreshCookiesCore(false);
            TelemetrySession.getInstance(mAppContext).finish();
            return success;
        }

        private boolean refreshCookiesCore(boolean needScrumb) {
            // Return whether the cookies are successfully refreshed
            boolean  success = false;

            TelemetrySession telemetrySession = TelemetrySession.getInstance(mAppContext);

            String token = getToken();
            if (Util.isEmpty(token)) {
                telemetrySession.addCustomParams(
                        "asdk_error_code",
                        String.valueOf(2999)
                );
            } else {
                CredentialsResponse response;
                try {
                    CredentialsRequest request = CredentialsRequest.createWithToken(token);
                    if (needScrumb) {
                        request.setFetchScrumb();
                    }
                    response = mAccountLoginMgr.fetchCredentials(request);
                } catch (LoginErrorException e) {
                    if (e.getErrorCode() == 200) {
                        handleTokenExpired();
                    }
                    telemetrySession.addCustomParams(
                            "asdk_error_code",
                            String.valueOf(e.getErrorCode())
                    );
                    return success;
                }

                if (response == null) {
                    telemetrySession.addCustomParams(
                            "asdk_error_code",
                            String.valueOf(100)
                    );
                } else {
                    int ret = response.getResult();
                    // A response whose result is not 0 is a failure and stores nothing. Its result
                    // code goes to telemetry.
                    if (ret != 0) {
                        telemetrySession.addCustomParams(
                                "asdk_error_code",
                                String.valueOf(ret)
                        );
                    } else {
                        updateCookiesAndCrumb(response);

                        String stcScrumb = response.getStcScrumb();
                        // When a scrumb was requested, the result replaces the cached scrumb even
                        // if it is empty. Otherwise only a non-empty scrumb replaces it.
                        if (needScrumb) {
                            this.mSTCscrumb = stcScrumb;
                        } else if (!Util.isEmpty(stcScrumb)) {
                            this.mSTCscrumb = stcScrumb;
                        }

                        setYTCookiesInCookieJar(1, getAccountName(), Account.this);

                        success = true;
                    }
                }
            }
            return success;
        }

        /**
         * Returns the underlying Android account
         *
         * @return the Android account, or null if removed
         */

        public android.accounts.Account getAccount() {
            return this.mAccount;
        }

        /**
         * Displays the authorization page for the account.
         *
         * @param currActivity
         *            The calling activity to start the authorization activity from.
         */
        @Override
        public void displayAuthorizationActivity(Activity currActivity) {
            TelemetrySession telemetrySession = TelemetrySession.getInstance(mAppContext);
            telemetrySession.start("asdk_authorization_screen");

            // launch AuthorizationActivity
            Intent displayAuthActivityIntent = getAuthorizationActivityIntent(this.getYID());
            currActivity.startActivity(displayAuthActivityIntent);
        }

        /**
         * Sets the next time account will check the traps set
         */
        public void setNextCheckTimeForTraps(long nextCheckTimestampInMilliSec) {
            updateAccountData(mAccount, "v2_tr_ts",
                    String.valueOf(nextCheckTimestampInMilliSec));
        }

        /**
         * Gets the Traps for the account
         *
         * @return The set of traps associated with the account.
         */
        public AccountTraps getAccountTraps() {
            AccountTraps traps = null;
            String traps1 = getCachedAccountData("v2_tr");

            if (!Util.isEmpty(traps1)) {
                try {
                    traps = AccountTraps.fromJSONString(traps1);

                } catch (JSONException e) {
                    // clear invalid data so other account operations are not affected
                    clearAccountTraps();
                }
            }
            return traps;
        }

        /**
         * Clears the Traps for the account
         */
        public void clearAccountTraps() {
            updateAccountData(mAccount, "v2_tr", null);
        }
    }

}
