/*
 * Runs the main screen, a two-tab pager that cannot be swiped, with the user's conversations on
 * tab 0 and the bot store on tab 1. A CursorLoader with id 1000 queries the content provider for
 * the signed-in user's conversation rows. Each cursor it delivers goes to the chooser adapter,
 * which the pager adapter shares. An empty result selects tab 1 and shows an empty warning.
 * Connectivity broadcasts and EventBus events show or clear a red top snackbar, and new-message
 * events refresh the list while the activity is visible. Swiping a conversation asks for
 * confirmation, deletes it for the user and restarts the loader.
 */
package com.yahoo.presto;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.androidadvance.topsnackbar.TSnackbar;
import com.yahoo.mobile.client.share.account.AccountManager;
import com.yahoo.mobile.client.share.account.IAccountManager;
import com.yahoo.presto.adapters.ChatChooserModule;
import com.yahoo.presto.adapters.PrestoConversationChooserAdapter;
import com.yahoo.presto.adapters.PrestoMainPagerAdapter;
import com.yahoo.presto.adapters.TabBarAdapter;
import com.yahoo.presto.customwidgets.NonSwipeableViewPager;
import com.yahoo.presto.data.PrestoBotInfo;
import com.yahoo.presto.data.PrestoConversation;
import com.yahoo.presto.db.PrestoContentProvider;
import com.yahoo.presto.event.InternetConnectedEvent;
import com.yahoo.presto.event.InternetNotConnectedEvent;
import com.yahoo.presto.event.NewMessageEvent;
import com.yahoo.presto.firebase.PrestoFCMRegistrationService;
import com.yahoo.presto.interfaces.PrestoConversationDeletedListener;
import com.yahoo.presto.interfaces.PrestoConversationSelectedListener;
import com.yahoo.presto.networking.ConnectionManager;
import com.yahoo.presto.networking.ConnectivityChangeReceiver;
import com.yahoo.presto.utils.AccountUtils;
import com.yahoo.presto.utils.ConversationHelper;
import com.yahoo.presto.utils.FeatureControlUtils;
import com.yahoo.presto.utils.I13nUtils;
import com.yahoo.presto.utils.Log;
import com.yahoo.presto.utils.TelemetryUtil;
import com.yahoo.squidi.DependencyInjectionService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PrestoMainActivity extends PrestoLoggedInActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        PrestoConversationDeletedListener, PrestoConversationSelectedListener {

    /**
     * Static field that onCreate points at the most recently created instance. The listeners built
     * here use it as their context, and getContext returns it to other code.
     */
    private static Context mContext;
    private PrestoConversationChooserAdapter mPrestoGroupChooserAdapter;
    private ChatChooserModule mChatChooserModule;
    private IAccountManager mYahooAccountManager;
    private static final String TAG = PrestoMainActivity.class.getName();

    /**
     * Obtained from DependencyInjectionService and registered for CONNECTIVITY_ACTION in onCreate
     * and onResume. It is unregistered in onPause.
     */
    ConnectivityChangeReceiver mConnectionReceiver;

    // Snackbar for network error.
    TSnackbar notificationSnackBar;
    CoordinatorLayout snackBarLayout;

    /**
     * True between onResume and onPause. A NewMessageEvent refreshes the list only while this is
     * set.
     */
    private boolean isActivityVisible;
    private PrestoMainPagerAdapter prestoMainPagerAdapter;
    private TabLayout tabLayout;
    private TelemetryUtil telemetryUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The same two cold-start calls are made again in onLoadFinished. There, only one of them
        // runs, chosen by whether any conversation rows came back, and then the cold start is
        // aborted.
        telemetryUtil = DependencyInjectionService.getInstance(TelemetryUtil.class);
        telemetryUtil.logColdStartNoContentTime();
        telemetryUtil.logColdStartStaleContentTime();
        setContentView(R.layout.presto_main);
        snackBarLayout = (CoordinatorLayout) findViewById(R.id.snackbarlocation);

        // Registering lets the three @Subscribe onEvent methods receive events, and onDestroy
        // undoes it. Events can therefore still arrive while paused, which is why the new-message
        // handler checks isActivityVisible.
        EventBus.getDefault().register(this);

        // Setup connectivity handling
        mConnectionReceiver = DependencyInjectionService.getInstance(ConnectivityChangeReceiver.class);
        registerReceiver(mConnectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        mContext = this;

        Toolbar mToolbar = (Toolbar) findViewById(R.id.tool_bar);
        if (mToolbar != null) {
            // Tapping the toolbar's navigation icon opens the settings screen.
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent settings = new Intent(mContext, PrestoSettingsActivity.class);
                    startActivity(settings);
                }
            });
        }
        TextView title = (TextView) mToolbar.findViewById(R.id.tool_bar_title);
        Typeface tf=Typeface.createFromAsset(getAssets(), "fonts/dosisBold.ttf");
        title.setTypeface(tf);

        mYahooAccountManager = AccountManager.getInstance(this);
        // Initialize the adapter
        initializeGroupAdapter();
        // Read before registerYidWithAppServer, which copies mYid into the service intent, so
        // these two lines must stay in this order.
        mYid = AccountUtils.getuserId(this);
        registerYidWithAppServer(false);
        NonSwipeableViewPager nonSwipeableViewPager = (NonSwipeableViewPager) findViewById(R.id.viewPager);

        if (nonSwipeableViewPager == null) {
            Log.e(TAG, "viewPager container not found.");
        } else {
            // The chooser adapter was created by initializeGroupAdapter a few lines up, so that
            // call has to come first. The activity is passed twice because it implements both the
            // conversation-selected and the conversation-deleted listener interfaces.
            prestoMainPagerAdapter = new PrestoMainPagerAdapter(this, mPrestoGroupChooserAdapter, this, this);
            nonSwipeableViewPager.setAdapter(prestoMainPagerAdapter);

            // With paging off, the pages change only through tab selection.
            nonSwipeableViewPager.setPagingEnabled(false);

            tabLayout = (TabLayout)findViewById(R.id.tabs);

            if(tabLayout != null) {
                tabLayout.setupWithViewPager(nonSwipeableViewPager);
            }
            // Builds the custom tab views. Each position is marked enabled or disabled to show
            // which tab is selected.
            final TabBarAdapter adapter = new TabBarAdapter(mContext);
            tabLayout.getTabAt(1).setCustomView(adapter.getView(1,null,tabLayout));
            tabLayout.getTabAt(0).setCustomView(adapter.getView(0,null,tabLayout));

            // Calling super.onTabSelected keeps the pager page in step with the chosen tab. The
            // override adds click logging, the tab view states and screen logging.
            tabLayout.setOnTabSelectedListener(new android.support.design.widget.TabLayout.ViewPagerOnTabSelectedListener(nonSwipeableViewPager){
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    I13nUtils.logClick(mContext, PrestoMainActivity.this.findViewById(R.id.tabs));
                    super.onTabSelected(tab);
                    // Position 0 enables tab 0 and disables tab 1. Every other position, in
                    // practice 1, does the reverse.
                    if (tab.getPosition() == 0) {
                        adapter.setPositionDisabled(1);
                        adapter.setPositionEnabled(0);
                    } else {
                        adapter.setPositionDisabled(0);
                        adapter.setPositionEnabled(1);
                    }
                    switch(tab.getPosition()){
                        case 0:
                            I13nUtils.logScreen(mContext, I13nUtils.YI13N_CHAT_SCREEN);
                            break;
                        case 1:
                            I13nUtils.logScreen(mContext,I13nUtils.YI13N_BOTSTORE_SCREEN);
                            break;
                    }

                }
            });

            // The listener is not called for the tab already selected at creation. This block
            // applies the same view state and screen logging for it by hand.
            if(tabLayout.getSelectedTabPosition() == 0){
                adapter.setPositionDisabled(1);
                adapter.setPositionEnabled(0);
                I13nUtils.logScreen(mContext, I13nUtils.YI13N_CHAT_SCREEN);
            }
            else if(tabLayout.getSelectedTabPosition() == 1){
                adapter.setPositionDisabled(0);
                adapter.setPositionEnabled(1);
                I13nUtils.logScreen(mContext,I13nUtils.YI13N_BOTSTORE_SCREEN);
            }
        }
    }

    private static int REQUEST_CODE_MANAGE_ACCOUNTS = 9416;

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the conversation loader on every resume, so the list reflects deletions or
        // changes made on other screens.
        resetGroupAdapter();

        isActivityVisible = true;

        // The update check takes precedence. The kill switch is checked only when the update check
        // is disabled.
        if (FeatureControlUtils.isEnableUpdateCheck(this)) {
            FeatureControlUtils.handleAppUpdate(this);
        } else if (FeatureControlUtils.isEnableKillswitch(this)) {
            FeatureControlUtils.handleAppKillSwitch(this);
        }

        registerReceiver(mConnectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Check if there is network connectivity.
        if (ConnectionManager.isConnected(this)) {
            handleInternetConnected();
        } else {
            handleNoInternet();
        }
    }

    /**
     * Delivered on the main thread because the handlers touch views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(InternetConnectedEvent event) {
        handleInternetConnected();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(InternetNotConnectedEvent event) {
        handleNoInternet();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(NewMessageEvent fcmNewMessageEvent) {
        // Events that arrive while paused are dropped. This is harmless because onResume reloads
        // the list anyway.
        if(isActivityVisible)
        {
            mPrestoGroupChooserAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Update UI when internet connectivity changes.
     */
    private void handleNoInternet() {
        // This builds a new indefinite snackbar on every call. Any earlier one is dismissed first,
        // so only the stored one is left to dismiss when the connection returns.
        if (notificationSnackBar != null) {
            notificationSnackBar.dismiss();
        }
        notificationSnackBar = TSnackbar.make(snackBarLayout, R.string.err_cant_reach, TSnackbar.LENGTH_INDEFINITE);
        notificationSnackBar.getView().setBackgroundColor(getResources().getColor(R.color.presto_red));
        notificationSnackBar.show();
    }

    private void handleInternetConnected() {
        // Clearing the field makes a repeated connected event a no-op.
        if (notificationSnackBar != null) {
            notificationSnackBar.dismiss();
            notificationSnackBar = null;
        }
    }

    private void handleDeleteAction(final PrestoConversation conversationToBeDeleted, final PrestoConversationChooserAdapter adapter, final View view,
                                    final int position) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle("Do you really want to delete this conversation?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        String yid = AccountUtils.getuserId(mContext);
                        // The user id is read fresh at click time, not taken from mYid.
                        ConversationHelper.deleteConversationFromUser(mContext, yid, conversationToBeDeleted.getConversationId());
                        Log.i(TAG,"Deleting conversationId: " +conversationToBeDeleted +" from yid: " + yid);
                        // The row leaves the list when the loader reloads and the new cursor is
                        // swapped in.
                        resetGroupAdapter();
                        I13nUtils.logSwipeToDelete(mContext,view,conversationToBeDeleted,position);
                    }})
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        adapter.notifyItemChanged(position);
                        dialog.cancel();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registerReceiver call in onResume.
        unregisterReceiver(mConnectionReceiver);
        isActivityVisible = false;
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Finishes this activity and those below it in the task with the same affinity, so back
        // leaves the app instead of returning to earlier screens.
        finishAffinity();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Once super has handled the new intent, the conversation list is reloaded.
        super.onNewIntent(intent);
        // Reload the conversation cursor
        resetGroupAdapter();
    }

    /**
     * Reset the group adapter
     */
    private void resetGroupAdapter() {

        // Destroy the loader
        Loader loader = getSupportLoaderManager().getLoader(1000);
        // Loader 1000 is the conversation loader. restartLoader then builds a fresh one through
        // onCreateLoader, which reads the user id again, so a changed account gets its own rows.
        if (loader != null && loader.isStarted()) {
            getSupportLoaderManager().destroyLoader(1000);
        }
        getSupportLoaderManager().restartLoader(1000, null, this);
    }

    /**
     * Initialize a PrestoGroupChooserAdapter to display the current groups
     */
    private void initializeGroupAdapter() {

        // The module is added to DependencyInjectionService before the adapter is requested from
        // it.
        mChatChooserModule = new ChatChooserModule(this);
        DependencyInjectionService.addModule(mChatChooserModule);
        mPrestoGroupChooserAdapter = DependencyInjectionService.getInstance(PrestoConversationChooserAdapter.class);
        LoaderManager lm = getSupportLoaderManager();
        // initLoader reuses an existing loader with id 1000 if there is one. Its callbacks come
        // back to this activity.
        lm.initLoader(1000, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Without an account (the logged-in guard is sending the user to sign in) no user's rows
        // are asked for: a null argument would throw in the loader's thread.
        String yid = AccountUtils.getuserId(this);
        String[] selectionArgs = {yid == null ? "" : yid};

        // retrieve the conversations of the current user
        return new CursorLoader(getApplicationContext(),            // Application context
                PrestoContentProvider.CONTENT_CONVERSATIONS_LIST_URI, // URI of conversations table
                null,                                               // Projection to return (i.e. null = *)
                "userId=?",
                selectionArgs,                                      // Return rows matching these parameters
                null);                                              // Default sort order
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The adapter takes the new cursor; the loader keeps ownership of the cursor's lifecycle.
        mPrestoGroupChooserAdapter.swapCursor(data);

        // Zero rows, as for a new user with no conversations, selects the bot store tab at index 1
        // and shows the empty warning. One or more rows hides the warning.
        if (mPrestoGroupChooserAdapter.getItemCount() == 0) {
            TabLayout.Tab botStoreTab = tabLayout.getTabAt(1);
            botStoreTab.select();
            prestoMainPagerAdapter.showEmptyWarning();
            telemetryUtil.logColdStartNoContentTime();
        } else {
            telemetryUtil.logColdStartStaleContentTime();
            prestoMainPagerAdapter.hideEmptyWarning();
        }
        telemetryUtil.abortColdStart();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to a cursor the loader is about to release.
        mPrestoGroupChooserAdapter.swapCursor(null);
    }

    @Override
    public void onBotSelected(PrestoBotInfo botInfo, ActivityOptionsCompat botIconOptions) {

        // The NullPointerException catch covers a null botIconOptions, where toBundle throws. In
        // that case only the message is logged.
        try {
            final Intent intent = new Intent(this, PrestoBotDetailActivity.class);
            intent.putExtra("bot_info", botInfo);
            startActivity(intent, botIconOptions.toBundle());
        }
        catch (NullPointerException ex)
        {
            Log.e(TAG,ex.getMessage());
        }
    }

    /**
     * Refreshes the conversation list when request 10 comes back canceled.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 0 is RESULT_CANCELED. notifyDataSetChanged rebinds rows from the current
        // cursor but does not rerun the query, unlike resetGroupAdapter.
        if(requestCode == 10 && resultCode == 0) {
            mPrestoGroupChooserAdapter.notifyDataSetChanged();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private String mYid;

    private void registerYidWithAppServer(boolean forceRegistration) {
        // new registration - register with appserver
        Intent intent = new Intent(this, PrestoFCMRegistrationService.class);
        // The service receives the REGISTER action, the forceRegistration flag as token_refresh,
        // and mYid. onCreate passes false.
        intent.setAction("com.yahoo.presto.firebase.action.REGISTER");
        intent.putExtra("token_refresh", forceRegistration);
        intent.putExtra("yid", mYid);
        startService(intent);
    }


    public void appShutdown()
    {
        // finish closes the screen, then System.exit(0) ends the whole process.
        finish();
        System.exit(0);
    }

    /**
     * Returns the last created instance, or null if onCreate has not run yet.
     */
    public static Context getContext()
    {
        return mContext;
    }

    @Override
    public void onConversationSwiped(PrestoConversation conversationToBeDeleted, PrestoConversationChooserAdapter adapter, View viewItem, int position)
    {
        // A swipe only opens the confirmation dialog. The conversation is deleted only on the
        // positive button.
        handleDeleteAction(conversationToBeDeleted,adapter,viewItem,position);

    }
}
