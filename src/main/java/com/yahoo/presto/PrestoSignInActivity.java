/*
 * Runs the sign-in and welcome screen. It shows two swipeable welcome pages and a Get Started
 * button that opens Yahoo account sign-in, and it routes a deep link to a bot conversation or a
 * bot detail page. A link can come from the launch intent, from onNewIntent, or on first startup
 * from a link stored on the server. handleInitialDeeplink sets deepLinkInformation and
 * handleDeepLink; the login listener reads the flag to pick handleDeeplinkLogin or
 * handleNonDeeplinkLogin. The live bot list, then the preview list, decides the destination. A
 * progress dialog is shown at start and dismissed on each exit path, on pause and on destroy.
 */
package com.yahoo.presto;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.yahoo.mobile.client.share.account.AccountManager;
import com.yahoo.mobile.client.share.account.IAccountLoginListener;
import com.yahoo.mobile.client.share.account.IAccountManager;
import com.yahoo.presto.bot.BotListManager;
import com.yahoo.presto.bot.BotListManagerStatusListener;
import com.yahoo.presto.bot.LiveBotListManager;
import com.yahoo.presto.bot.PreviewBotListManager;
import com.yahoo.presto.data.PrestoBotInfo;
import com.yahoo.presto.data.PrestoConversation;
import com.yahoo.presto.db.DatabaseUtil;
import com.yahoo.presto.deeplink.DeepLinkInformation;
import com.yahoo.presto.deeplink.DeeplinkManager;
import com.yahoo.presto.firebase.PrestoFCMRegistrationService;
import com.yahoo.presto.networking.NetworkUtil;
import com.yahoo.presto.utils.AccountUtils;
import com.yahoo.presto.utils.ConversationHelper;
import com.yahoo.presto.utils.I13nUtils;
import com.yahoo.presto.utils.Log;
import com.yahoo.presto.utils.TelemetryUtil;
import com.yahoo.squidi.DependencyInjectionService;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PrestoSignInActivity extends AppCompatActivity implements View.OnClickListener,
        BotListManagerStatusListener {

    private static final String TAG = PrestoSignInActivity.class.getName();
    /**
     * Created once and passed to every signIn call here, so each sign-in path, whether from the
     * button, an account switch or a deep link, ends in the same callbacks.
     */
    private final IAccountLoginListener mYahooLoginListener = new YahooLoginListener();
    /**
     * Set only by handleInitialDeeplink. The bot-list callbacks and handleDeeplinkLogin read it
     * without a null check, and they are reached only after that method has run.
     */
    DeepLinkInformation deepLinkInformation;
    FragmentPagerAdapter fragmentPagerAdapter;
    private IAccountManager mYahooAccountManager;
    private ViewPager viewPager;
    private RadioGroup radioGroup;
    private Button getStartedButton;
    private ProgressDialog progress;
    /**
     * True from handleInitialDeeplink until the link proves invalid or login fails. It chooses
     * which login handler runs, and it stops onCreate from jumping straight to the main screen.
     */
    private boolean handleDeepLink = false;
    private LiveBotListManager liveBotListManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.presto_sign_in);

        // Shown before any loading starts; each outcome below dismisses it, either directly or
        // through startMainActivity.
        showProgressSpinner();

        mYahooAccountManager = AccountManager.getInstance(getApplicationContext());

        // Get the incoming link -> is there a user already signed in?  Then funnel this into the normal
        // Sign In process below.
        Uri incomingLink = getIntent().getData();
        // The isHierarchical check is needed because Uri.getQueryParameter throws
        // UnsupportedOperationException on opaque URIs such as mailto links.
        if (incomingLink != null && incomingLink.isHierarchical()) {
            I13nUtils.logDeeplink(getApplicationContext(), incomingLink.toString(), false);
            // Runs before the active account is checked, so handleDeepLink is already set when the
            // skip test further down reads it. This call may also start sign-in or a bot list load
            // at once.
            handleInitialDeeplink(incomingLink);
        }

        String yid = mYahooAccountManager.getCurrentActiveAccount();
        radioGroup = (RadioGroup) findViewById(R.id.signinRadioGroup);
        viewPager = (ViewPager) findViewById(R.id.signinViewPager);

        fragmentPagerAdapter = new WelcomePagerAdapter(getSupportFragmentManager());

        viewPager.setAdapter(fragmentPagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Page 0 checks the first radio button and page 1 the second. The adapter has only
                // two pages, so clearCheck applies only to any other position.
                if (position == 0) {
                    radioGroup.check(R.id.radioBtnOne);
                } else if (position == 1) {
                    radioGroup.check(R.id.radioBtnTwo);
                } else {
                    radioGroup.clearCheck();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        getStartedButton = (Button) findViewById(R.id.signinGetStartedButton);
        getStartedButton.setOnClickListener(this);

        I13nUtils.logScreen(getApplicationContext(), I13nUtils.YI13N_WELCOME_SCREEN);

        // Without Play Services the activity shows a toast and finishes, and none of the sign-in
        // or deep-link steps below run.
        if (!checkPlayServices()) {
            Toast.makeText(this, "This device is not supported.  Please install " +
                    "the latest version of Google Play Services.", Toast.LENGTH_LONG).show();
            finish();
        } else {

            // Set by callers that want the account picker even when a user is already signed in.
            boolean isReLogin = getIntent().getBooleanExtra("account_switch", false);

            // A user who is already signed in skips the welcome pages, unless a deep link is
            // pending and will decide the destination itself, or an account switch was asked for.
            if (yid != null && !yid.isEmpty() && handleDeepLink == false && !isReLogin) {
                startMainActivity();
            }

            // Opens sign-in with no preselected account; the result arrives in YahooLoginListener.
            if (isReLogin) {
                mYahooAccountManager.signIn(this, null, null, mYahooLoginListener);
            }

            // Get the deep link if this is the first startup
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            // The key defaults to true, so only the first launch asks the server for a stored
            // link. The flag is written false right after subscribing, not when the result
            // arrives, so a failed fetch is not retried on a later launch.
            if (sharedPreferences.getBoolean("first_startup", true)) {

                // The request runs on a new thread and results are delivered on the main thread,
                // because handleInitialDeeplink may show dialogs and start activities.
                NetworkUtil.getStoredDeepLink(this).
                        subscribeOn(Schedulers.newThread()).
                        observeOn(AndroidSchedulers.mainThread()).
                        subscribe(
                                new Subscriber<String>() {

                                    @Override
                                    public void onCompleted() {
                                    }

                                    @Override
                                    public void onError(Throwable e) {

                                        // Error
                                        Log.w(TAG, "onError loading stored deep link from server: " + e.getMessage());
                                        // On error only the spinner is dismissed, and the welcome
                                        // pages stay on screen.
                                        dismissProgressSpinner();
                                    }

                                    @Override
                                    public void onNext(String s) {

                                        // Logged with true to mark a server-stored link; links
                                        // from an intent in onCreate are logged with false.
                                        I13nUtils.logDeeplink(getApplicationContext(), s, true);
                                        handleInitialDeeplink(Uri.parse(s));
                                    }
                                }
                        );

                sharedPreferences.edit().putBoolean("first_startup", false).apply();
            } else {
                // No server fetch is pending, so nothing else would dismiss the spinner on this
                // path.
                dismissProgressSpinner();
            }
        }
    }


    /**
     * Only ConnectionResult.SUCCESS counts as available; every other code, such as missing or
     * needing an update, returns false.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            return false;
        }
        return true;
    }

    // Allow "Back" to exit the entire activity stack if on the sign in screen
    @Override
    public void onBackPressed() {

        // finishAffinity closes this activity and every activity below it in the same task, rather
        // than returning to a previous screen.
        finishAffinity();
    }

    // Handle a deep link delivered to the already running activity
    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        Uri incomingLink = intent.getData();
        if (incomingLink != null && incomingLink.isHierarchical()) {
            // Unlike onCreate, this path does not log the link. It replaces any earlier
            // deepLinkInformation.
            handleInitialDeeplink(incomingLink);
        }
    }

    /**
     * Reads botId, yid, msg and payload from the query. For example, ?botId=b1&yid=u1 with active
     * account u1 goes straight to the live bot check. With active account u2, or with nobody
     * signed in, sign-in starts with u1 preselected.
     */
    private void handleInitialDeeplink(Uri incomingLink) {

        String yid = mYahooAccountManager.getCurrentActiveAccount();
        handleDeepLink = true;
        String botId = incomingLink.getQueryParameter("botId");
        String incomingYid = incomingLink.getQueryParameter("yid");
        String msg = incomingLink.getQueryParameter("msg");
        String payload = incomingLink.getQueryParameter("payload");

        // msg and payload are kept only when a botId is present; a link without one carries only
        // the yid.
        if (botId == null || botId.isEmpty()) {
            msg = null;
            payload = null;
        }

        deepLinkInformation = new DeepLinkInformation(botId, incomingYid, msg, payload);
        if (deepLinkInformation.isValid()) {
            if (yid != null && !yid.isEmpty() && yid.equals(deepLinkInformation.getIncomingYid())) {
                startLiveBotCheck();
            } else {
                mYahooAccountManager.signIn(this, deepLinkInformation.getIncomingYid(), null, mYahooLoginListener);
            }
        } else {
            // An invalid link clears the flag, so a later login takes the non-deep-link path and
            // the welcome pages stay usable.
            handleDeepLink = false;
            dismissProgressSpinner();
        }
    }

    /**
     * The server call reports the new id through onNext before onCompleted. That order means the
     * id is set before the conversation is saved and opened. Callbacks arrive on the main thread.
     */
    private void startNewConversation(final Context context, final PrestoConversation newPrestoConversation) {

        ConversationHelper.getConversationIdFromServer(newPrestoConversation).
                observeOn(AndroidSchedulers.mainThread()).
                subscribeOn(Schedulers.newThread()).
                subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                        DatabaseUtil.silentAddConversation(context, newPrestoConversation);
                        startConversationActivity(newPrestoConversation);
                    }

                    @Override
                    public void onError(Throwable e) {

                        // A conversation failure is a hard fail
                        Log.e(TAG, "error while requesting new conversation id");
                        // On failure nothing is saved, and the user lands on the main screen
                        // instead.
                        startMainActivity();
                    }

                    @Override
                    public void onNext(String s) {

                        newPrestoConversation.setConversationId(s);
                    }
                });
    }

    /**
     * The activity finishes after launching, so Back from the main screen does not return here.
     */
    private void startMainActivity() {

        dismissProgressSpinner();
        Intent mainIntent = new Intent(this, PrestoMainActivity.class);
        mainIntent.putExtra("presto:source", "signing");
        startActivity(mainIntent);
        finish();
    }

    @Override
    public void onClick(View v) {

        // Only the Get Started button starts sign-in, but the cold-start abort below runs for any
        // view routed to this listener.
        if (v.getId() == R.id.signinGetStartedButton) {

            I13nUtils.logClick(this, v);
            mYahooAccountManager.signIn(this, null, null, mYahooLoginListener);

        }

        // This abandons the coldstart phase.
        TelemetryUtil telemetryUtil = DependencyInjectionService.getInstance(TelemetryUtil.class);
        telemetryUtil.abortColdStart();
    }

    /**
     * The live list is checked first. A known bot opens its existing one-on-one conversation for
     * the link's yid, or otherwise a newly created one. An unknown bot falls through to the
     * preview list.
     */
    public void liveBotsIsReady(BotListManager liveBotListManager) {

        // A bot that is not in the live list is looked up among the preview bots.
        if (liveBotListManager.hasBotById(deepLinkInformation.getBotId())) {
            PrestoConversation prestoConversation = ConversationHelper.getOneOnOneConversation(
                    this, deepLinkInformation.getBotId(), deepLinkInformation.getIncomingYid());
            // Null means no one-on-one conversation exists yet for this bot and the link's yid.
            if (prestoConversation == null) {

                // If none set up, create a new conversation
                PrestoBotInfo botInfo = BotListManager.getBotInfo(PrestoSignInActivity.this, deepLinkInformation.getBotId());
                PrestoConversation conversation = ConversationHelper.createNewConversation(this, deepLinkInformation.getBotId());
                // Only a non-null conversation is set up and sent to the server.
                if (conversation != null) {

                    conversation.initializeConversationWithBot(botInfo);
                    conversation.setUserId(mYahooAccountManager.getCurrentActiveAccount());
                    startNewConversation(this, conversation);
                }

            } else {
                // Otherwise, switch to the existing conversation activity
                dismissProgressSpinner();
                Intent conversationIntent = new Intent(this, PrestoConversationActivity.class).
                        putExtra("conversation", prestoConversation);

                startConversationActivity(prestoConversation);
            }
        } else {
            // When the preview list is not ready, this activity registers as its listener and
            // starts a load; botListReady then calls previewBotsIsReady.
            PreviewBotListManager previewBotListManager = DependencyInjectionService.getInstance(PreviewBotListManager.class);
            if (previewBotListManager.isReady()) {
                previewBotsIsReady(previewBotListManager);
            } else {
                previewBotListManager.addBotListManagerStatusListener(this);
                previewBotListManager.load();
            }
        }
    }

    /**
     * Stores the deep link in the shared DeeplinkManager before launching the conversation, then
     * finishes this screen.
     */
    private void startConversationActivity(PrestoConversation prestoConversation) {

        Intent chatIntent = new Intent(this, PrestoConversationActivity.class);
        chatIntent.putExtra("conversation", prestoConversation);
        DeeplinkManager deeplinkManager = DependencyInjectionService.getInstance(DeeplinkManager.class);
        deeplinkManager.setLastDeepLinkInformation(deepLinkInformation);
        chatIntent.putExtra("presto:source", "signing");
        startActivity(chatIntent);
        finish();
    }

    /**
     * A null yid does nothing. Otherwise the previous user is unregistered from push, this yid is
     * registered and stored as last active, and the main screen opens. The swap runs even when
     * both yids are the same.
     */
    private void handleNonDeeplinkLogin(String yid) {

        if (yid != null) {

            if (AccountUtils.getLastActiveUserYID(this) != null) {

                unregisterYidWithAppServer(AccountUtils.getLastActiveUserYID(this));
                registerYidWithAppServer(yid);
                AccountUtils.setLastActiveUserYID(this, yid);
            } else {
                registerYidWithAppServer(yid);
                AccountUtils.setLastActiveUserYID(this, yid);
            }

            startMainActivity();
        }
    }

    private void registerYidWithAppServer(String yid) {

        // commit writes the flag synchronously, so it is stored before the registration service
        // starts.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("registering_user", true).commit();

        // Updating cookies one last time.
        mYahooAccountManager.getAccountSynchronized(mYahooAccountManager.getCurrentActiveAccount())
                .setCookiesInCookieManager(CookieManager.getInstance());

        // Store the current cookies.
        AccountUtils.setCookies(CookieManager.getInstance().getCookie("yahoo.com"));

        // The REGISTER request also asks for a token refresh and carries the yid to register.
        Intent intent = new Intent(this, PrestoFCMRegistrationService.class);
        intent.setAction("com.yahoo.presto.firebase.action.REGISTER");
        intent.putExtra("token_refresh", true);
        intent.putExtra("yid", yid);
        startService(intent);
    }

    private void unregisterYidWithAppServer(String pYid) {

        Intent intent = new Intent(this, PrestoFCMRegistrationService.class);
        intent.setAction("com.yahoo.presto.firebase.action.UNREGISTER");
        intent.putExtra("yid", pYid);
        startService(intent);
    }

    /**
     * Performs the same push-registration swap as the non-deep-link path. It then continues to the
     * bot check only when the link named a bot, and otherwise opens the main screen.
     */
    private void handleDeeplinkLogin(String yid) {

        // Unregister the old user and register the new user for fcm
        if (AccountUtils.getLastActiveUserYID(this) != null) {
            unregisterYidWithAppServer(AccountUtils.getLastActiveUserYID(this));
            registerYidWithAppServer(yid);
            AccountUtils.setLastActiveUserYID(this, yid);
        } else {

            registerYidWithAppServer(yid);
            AccountUtils.setLastActiveUserYID(this, yid);
        }

        // This abandons the coldstart phase
        TelemetryUtil telemetryUtil = DependencyInjectionService.getInstance(TelemetryUtil.class);
        telemetryUtil.abortColdStart();

        // Determine if there is a deeplink
        if (deepLinkInformation.getBotId() != null && !deepLinkInformation.getBotId().isEmpty()) {
            startLiveBotCheck();
        } else {
            // If botId is missing, then just load the main activity
            startMainActivity();
        }
    }

    /**
     * Does nothing while the activity is finishing. One dialog is reused between calls. If show
     * throws, the reference is dropped, so the next call creates a new dialog.
     */
    private void showProgressSpinner() {

        if (!isFinishing()) {

            if (progress == null) {
                progress = new ProgressDialog(this);

            }

            if (!progress.isShowing()) {

                progress.setTitle("Loading Bots");
                progress.setMessage("Please wait while loading...");

                try {
                    progress.show();
                } catch (Exception e) {
                    progress = null;
                }
            }
        }
    }

    /**
     * Works when no dialog exists, so every exit path, onPause and onDestroy can call it.
     */
    private void dismissProgressSpinner() {

        if (progress != null) {
            progress.dismiss();
        }
    }

    /**
     * If the live list is already loaded, liveBotsIsReady runs synchronously. Otherwise a load
     * starts, the spinner is shown again, and botListReady continues the flow later.
     */
    private void startLiveBotCheck() {

        liveBotListManager = DependencyInjectionService.getInstance(LiveBotListManager.class);
        if (!liveBotListManager.isReady()) {
            liveBotListManager.load();
            showProgressSpinner();
            liveBotListManager.addBotListManagerStatusListener(this);
        } else {
            liveBotsIsReady(liveBotListManager);
        }
    }

    /**
     * A bot found in the preview list opens its detail page, tagged with the active account.
     * Otherwise a signed-in user goes to the main screen, and anyone else stays on the welcome
     * pages.
     */
    public void previewBotsIsReady(BotListManager previewBotListManager) {

        dismissProgressSpinner();
        if (previewBotListManager.hasBotById(deepLinkInformation.getBotId())) {

            PrestoConversation conversationInfo = ConversationHelper.getConversationId(
                    PrestoSignInActivity.this, deepLinkInformation.getBotId());

            Intent intent = new Intent(this, PrestoBotDetailActivity.class);
            conversationInfo.setUserId(mYahooAccountManager.getCurrentActiveAccount());
            intent.putExtra("bot_info", conversationInfo);
            startActivity(intent);
            finish();
        } else {
            // No deeplink information.  Just load the regular signin process.
            checkUserAndLogin();
        }
    }

    @Override
    protected void onPause() {

        super.onPause();

        // The spinner is not shown again on resume.
        dismissProgressSpinner();
    }

    /**
     * Navigates only when an account is active; with no account the welcome pages remain for the
     * user to sign in.
     */
    private void checkUserAndLogin() {

        String yid = mYahooAccountManager.getCurrentActiveAccount();
        if (yid != null && !yid.isEmpty()) {
            startMainActivity();
        }
    }

    /**
     * This activity can register with both managers, so the concrete type decides which handler
     * continues the flow.
     */
    @Override
    public void botListReady(BotListManager botListManager) {

        if (botListManager instanceof LiveBotListManager) {
            liveBotsIsReady(botListManager);
        } else if (botListManager instanceof PreviewBotListManager) {
            previewBotsIsReady(botListManager);
        }
    }

    @Override
    public void botListLoadFail(BotListManager botListManager) {

        // A failed load of either list gives up on the deep link and falls back to the signed-in
        // check.
        dismissProgressSpinner();
        checkUserAndLogin();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        dismissProgressSpinner();
    }

    /**
     * Supplies a fixed two welcome pages. Each fragment is built from its position, which selects
     * its layout.
     */
    public static class WelcomePagerAdapter extends FragmentPagerAdapter {

        public WelcomePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            return PrestoSigninFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    /**
     * Both success callbacks route the same way, using handleDeepLink to choose the deep-link or
     * the plain login handler.
     */
    private class YahooLoginListener implements IAccountLoginListener {

        @Override
        public void onAutoLoginSuccess(String yid) {
            // Here you log in your user/account.
            Log.d(TAG, "onAutoLoginSuccess: " + yid + " " + mYahooAccountManager.getCurrentActiveAccount() + " " + mYahooAccountManager.getFirstAccountUserName());
            if (handleDeepLink) {
                handleDeeplinkLogin(yid);
            } else {
                handleNonDeeplinkLogin(yid);
            }
        }

        @Override
        public void onLoginSuccess(String yid) {
            // Here you log in your user.
            Log.d(TAG, "onLoginSuccess: " + yid + " " + mYahooAccountManager.getCurrentActiveAccount() + " " + mYahooAccountManager.getFirstAccountUserName());

            if (handleDeepLink) {
                handleDeeplinkLogin(yid);
            } else {
                handleNonDeeplinkLogin(yid);
            }
        }

        @Override
        public void onLoginFailure(int error, final String msg) {
            // A failed sign-in still opens the main screen if some account is already active. The
            // flag is then cleared so that later logins take the plain path.
            checkUserAndLogin();
            handleDeepLink = false;

            Log.e(TAG, "onLoginFailure: " + msg + " " + error);

            if (com.yahoo.mobile.client.share.logging.Log.sLogLevel <= 4) {
                com.yahoo.mobile.client.share.logging.Log.i(TAG, String.format("Error (%s) logging in: %s", error, msg));
            }
        }
    }
}
