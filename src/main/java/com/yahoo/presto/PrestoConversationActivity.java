/*
 * Shows one conversation's messages, read from the content provider by a CursorLoader into a
 * reversed RecyclerView. The query's LIMIT grows by a page each time the user scrolls toward older
 * messages, and the loader reruns on every NewMessageEvent. Typed text or a chosen suggestion
 * becomes a PrestoMessage handed to DatabaseUtil, and the suggestion chips are then hidden. On
 * creation the once-per-conversation new-user message starts, after a location fix when location
 * is allowed, and any deep link meant for this bot is forwarded. Between onResume and onPause the
 * screen listens on the EventBus and is stored as the current conversation; onPause records the
 * newest stored message as read.
 */
package com.yahoo.presto;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidadvance.topsnackbar.TSnackbar;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.yahoo.presto.adapters.PrestoMessagesCursorAdapter;
import com.yahoo.presto.data.PrestoConversation;
import com.yahoo.presto.data.PrestoMessage;
import com.yahoo.presto.data.SuggestedResponse;
import com.yahoo.presto.db.DatabaseUtil;
import com.yahoo.presto.db.PrestoContentProvider;
import com.yahoo.presto.deeplink.DeepLinkInformation;
import com.yahoo.presto.deeplink.DeeplinkManager;
import com.yahoo.presto.event.NewMessageEvent;
import com.yahoo.presto.event.NoPrestoServerEvent;
import com.yahoo.presto.event.ShowTypingEvent;
import com.yahoo.presto.infinitescroll.EndlessRecyclerViewScrollListener;
import com.yahoo.presto.location.GoogleApiConnectionListener;
import com.yahoo.presto.networking.NetworkUtil;
import com.yahoo.presto.permission.PermissionManager;
import com.yahoo.presto.suggestedresponses.SuggestedResponsesView;
import com.yahoo.presto.theme.Theme;
import com.yahoo.presto.theme.ThemeManager;
import com.yahoo.presto.utils.AccountUtils;
import com.yahoo.presto.utils.ConversationHelper;
import com.yahoo.presto.utils.I13nUtils;
import com.yahoo.presto.utils.Log;
import com.yahoo.presto.utils.MessageIDGenerator;
import com.yahoo.presto.viewholders.MessageSuggestedResponseListener;
import com.yahoo.presto.viewholders.SuggestedResponseSelectedListener;
import com.yahoo.presto.viewholders.renderer.ImagePrestoMessageRenderer;
import com.yahoo.squidi.DependencyInjectionService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.UUID;

/**
 * A conversation (extra "conversation"): its messages, newest at the bottom, loaded a page at a
 * time as the user scrolls up; sending text or a suggested response; the bot's typing indicator.
 * The first time the user opens a bot chat the bot is told about the new user, and a deep link's
 * message for this bot is sent. While the screen shows, the conversation's notifications stay off.
 */
public class PrestoConversationActivity extends PrestoLoggedInActivity implements
        SuggestedResponseSelectedListener, MessageSuggestedResponseListener,
        ImagePrestoMessageRenderer.PrestoMessageRendererInterface, LoaderManager.LoaderCallbacks<Cursor>,
        GoogleApiConnectionListener.LocationAvailableCallback {

    private static final String TAG = PrestoConversationActivity.class.getSimpleName();
    private static final int MESSAGES_LOADER = 2000;
    /**
     * The first LIMIT of the messages query, and how many rows each scroll toward older messages
     * adds to it.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * Request code for the group settings screen, matched again in onActivityResult.
     */
    private static final int REQUEST_GROUP_SETTINGS = 30;

    /**
     * Comes from the intent extra, and is replaced by the stored copy when the group settings
     * screen returns.
     */
    private PrestoConversation mConversation;
    private String mYid;
    private PrestoMessagesCursorAdapter mAdapter;
    private SuggestedResponsesView mSuggestedResponsesView;
    private TextView mTypingIndicator;
    private EditText mMessageEditText;
    private TSnackbar mErrorSnackBar;
    private GoogleApiClient mApiClient;
    /**
     * Stays null until updateLocation runs; each message takes whatever value this holds when it
     * is built.
     */
    private Location mLocation;
    /**
     * Set only on the run that first stores the first-run flag, and cleared as the new-user
     * message goes out, so that message is sent at most once per activity even if a location
     * arrives twice.
     */
    private boolean mFirstRunPending;
    /**
     * How many of the newest rows the loader asks for; onCreateLoader appends it to the sort order
     * as the LIMIT.
     */
    private int mLimit = PAGE_SIZE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mConversation = getIntent().getParcelableExtra("conversation");
        mYid = AccountUtils.getuserId(this);
        // Every query and message below needs both values, so without either the screen closes
        // before a layout is inflated; the return stops the rest of onCreate, which reads
        // mConversation.
        if (mConversation == null || mYid == null) {
            Log.e(TAG, "No conversation to show.");
            finish();
            return;
        }
        setContentView(R.layout.activity_presto_conversation);
        // setUpToolbar reads mConversation, so it must come after the null check.
        setUpToolbar();

        mTypingIndicator = (TextView) findViewById(R.id.typingIndicator);
        mSuggestedResponsesView = (SuggestedResponsesView) findViewById(R.id.suggestedResponsesView);
        mSuggestedResponsesView.setSuggestedResponseSelectedListener(this);
        mSuggestedResponsesView.setResponseTheme(mConversation.getThemeId());

        // Position 0 is the newest message, drawn at the bottom.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // With a reversed layout the adapter's first row sits at the bottom, which matches the
        // newest-first order of the query.
        layoutManager.setReverseLayout(true);
        RecyclerView messages = (RecyclerView) findViewById(R.id.messagesRecyclerView);
        messages.setLayoutManager(layoutManager);
        mAdapter = new PrestoMessagesCursorAdapter(this, mConversation.getConversationId(), this, this, this, mYid);
        messages.setAdapter(mAdapter);
        messages.addOnScrollListener(new EndlessRecyclerViewScrollListener(layoutManager, messages) {
            @Override
            public void onLoadMore(int page, int totalItemCount) {
                // The list is reloaded whole rather than appended to. For example, with 20 rows
                // shown totalItemCount is 20, so mLimit becomes 40 and the restarted loader asks
                // for the newest 40 rows.
                mLimit = totalItemCount + PAGE_SIZE;
                getSupportLoaderManager().restartLoader(MESSAGES_LOADER, null, PrestoConversationActivity.this);
            }
        });
        // initLoader reuses a loader that already exists for this id, so the query is built from
        // mLimit only when no such loader exists yet.
        getSupportLoaderManager().initLoader(MESSAGES_LOADER, null, this);

        mMessageEditText = (EditText) findViewById(R.id.messageEditText);
        findViewById(R.id.sendButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = mMessageEditText.getText().toString().trim();
                // Text that is blank after trimming sends nothing, and the field keeps what was
                // typed.
                if (!text.isEmpty()) {
                    sendMessage(text, null);
                    mMessageEditText.setText("");
                }
            }
        });

        // The location client connects in the background, so the deep link message built next
        // takes whatever mLocation holds at this moment.
        startFirstRunWhenLocated();
        sendDeepLinkMessage();
        I13nUtils.logScreen(this, I13nUtils.YI13N_CONVERSATION_SCREEN);
    }

    private void setUpToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.conversation_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        TextView title = (TextView) toolbar.findViewById(R.id.titleTextView);
        title.setText(mConversation.getTitle());
        // The font is read from the app's assets each time the toolbar is set up.
        title.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/dosisBold.ttf"));
        // The header is loaded only when the URL exists and matches the web URL pattern; otherwise
        // the layout's own background stays. DiskCacheStrategy.SOURCE caches the downloaded
        // original.
        if (mConversation.hasHeaderImageUrl() && Patterns.WEB_URL.matcher(mConversation.getHeaderImageUrl()).matches()) {
            ImageView header = (ImageView) toolbar.findViewById(R.id.backgroundImageView);
            Glide.with(this).load(mConversation.getHeaderImageUrl()).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(header);
        }
        toolbar.findViewById(R.id.groupSettingsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PrestoConversationActivity.this, PrestoGroupSettingsActivity.class);
                intent.putExtra("conversation", mConversation);
                startActivityForResult(intent, REQUEST_GROUP_SETTINGS);
            }
        });
        toolbar.findViewById(R.id.addPeopleButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When this returns false, the screen opens later from onRequestPermissionsResult,
                // which matches request code 1.
                if (PermissionManager.checkIfGrantedAndTakeAction(PrestoConversationActivity.this,
                        Manifest.permission.READ_CONTACTS, 1)) {
                    openAddPeople();
                }
            }
        });

        Theme theme = DependencyInjectionService.getInstance(ThemeManager.class).get(mConversation.getThemeId());
        // The theme names its gradient as a string, which is resolved to a drawable id at run
        // time; getIdentifier returns 0 when no drawable has that name, and then the background is
        // left as it is.
        if (theme != null && theme.getMessageScreen().botGradientImage != null) {
            int gradient = getResources().getIdentifier(theme.getMessageScreen().botGradientImage, "drawable", getPackageName());
            if (gradient != 0) {
                findViewById(R.id.snackbarlocation).setBackgroundResource(gradient);
            }
        }
    }

    /**
     * A group gets new members straight away; a chat with the bot alone first asks for the
     * user's phone number, which the app server matches with the user's contacts.
     */
    private void openAddPeople() {
        Intent intent = new Intent(this, mConversation.hasParticipants()
                ? PrestoAddContactsActivity.class : PrestoPhoneNumRequestActivity.class);
        intent.putExtra("conversation", mConversation);
        if (mConversation.hasParticipants()) {
            // The extra is added only for a group; the phone number screen gets just the
            // conversation.
            intent.putExtra("load_participants", false);
        }
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults can be empty when the permission request is interrupted, and then nothing
        // is stored. Otherwise the contact status is saved whether or not the permission was
        // granted.
        if (requestCode == 1 && grantResults.length > 0) {
            boolean granted = grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED;
            AccountUtils.setContactStatus(granted, this);
            if (granted) {
                openAddPeople();
            }
        }
    }

    /**
     * The bot hears of a new user once per conversation, with the user's location when the user
     * shares it; the location comes first then.
     */
    private void startFirstRunWhenLocated() {
        // The key joins the user id and the conversation id, so each account gets its own first
        // run for each conversation.
        String firstRunKey = "first_run_" + mYid + mConversation.getConversationId();
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(firstRunKey, false)) {
            return;
        }
        // The flag is stored before anything is sent, so later openings never send the new-user
        // message again, whatever happens on this run.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(firstRunKey, true).apply();
        mFirstRunPending = true;
        // The location path runs only when the user has turned location on in the app and coarse
        // location is granted; otherwise the message goes out at once without a location.
        if (AccountUtils.getLocationStatus(this)
                && PermissionManager.checkIfGranted(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            GoogleApiConnectionListener listener = new GoogleApiConnectionListener(this, true, this);
            mApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(listener)
                    .addOnConnectionFailedListener(listener)
                    .addApi(LocationServices.API)
                    .build();
            // The listener is given the client only after building it, because the builder needs
            // the listener first.
            listener.setApiClient(mApiClient);
            mApiClient.connect();
        } else {
            sendNewUserMessage();
        }
    }

    @Override
    public void updateLocation(Location location) {
        // The location is kept, so messages sent later from this screen carry it too.
        mLocation = location;
        sendNewUserMessage();
    }

    private void sendNewUserMessage() {
        if (mFirstRunPending) {
            mFirstRunPending = false;
            NetworkUtil.sendNewUserMsg(mYid, mConversation.getBotParticipant(), mLocation,
                    mConversation.getConversationId(), getApplicationContext());
        }
    }

    /**
     * Sends the message or payload of the deep link that led to this bot, once.
     */
    private void sendDeepLinkMessage() {
        DeeplinkManager deeplinkManager = DependencyInjectionService.getInstance(DeeplinkManager.class);
        DeepLinkInformation deepLink = deeplinkManager.getLastDeepLinkInformation();
        // The link is used only when it names this conversation's bot and carries a message or a
        // payload; otherwise it stays stored for whatever screen reads it next.
        if (deepLink == null || deepLink.getBotId() == null
                || !deepLink.getBotId().equals(mConversation.getBotParticipant())
                || (deepLink.getMsg() == null && deepLink.getPayload() == null)) {
            return;
        }
        // It is cleared before sending, so reopening this conversation does not send it again.
        deeplinkManager.setLastDeepLinkInformation(null);
        // The link's text goes in unchanged, and is null when the link carries only a payload; the
        // timestamp is the current time in milliseconds.
        PrestoMessage message = new PrestoMessage(deepLink.getMsg(), String.valueOf(System.currentTimeMillis()),
                mYid, mLocation, mConversation.getConversationId(), null, null, false);
        message.mBotOriginName = deepLink.getBotId();
        message.setPayload(deepLink.getPayload());
        NetworkUtil.sendConversationDeepLinkMessage(message);
    }

    /**
     * Stores the user's message as a draft; DatabaseUtil sends it and stores the server's ids.
     */
    private void sendMessage(String text, String payload) {
        // The same random id is put into the message body and onto the PrestoMessage, tying the
        // two together.
        String messageId = UUID.randomUUID().toString();
        PrestoMessage message = new PrestoMessage(PrestoMessage.buildTextMessage(text, mYid, messageId).toString(),
                String.valueOf(System.currentTimeMillis()), mYid, mLocation, mConversation.getConversationId(),
                null, messageId, true);
        message.setPayload(payload);
        DatabaseUtil.addConversationMessages(this, message, DependencyInjectionService.getInstance(MessageIDGenerator.class));
        // Once the user answers, the suggestions shown for the previous bot message are hidden.
        onHideSuggestedResponses();
    }

    @Override
    public void onSuggestedResponseSelected(PrestoMessage message, SuggestedResponse response) {
        // A suggestion with a URL opens it in a viewer and sends nothing. Any other suggestion
        // sends its text, and an empty payload is sent as null.
        if (response.url != null && !response.url.isEmpty()) {
            onTargetURLClicked();
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(response.url)));
        } else {
            sendMessage(response.text, response.payload == null || response.payload.isEmpty() ? null : response.payload);
        }
    }

    /**
     * Called while the message list binds its newest row, inside a layout pass; the suggestions
     * change after it, or they would keep the size they had and show no chips.
     */
    @Override
    public void onShowSuggestedResponses(final PrestoMessage message) {
        mSuggestedResponsesView.post(new Runnable() {
            @Override
            public void run() {
                mSuggestedResponsesView.setMessage(message);
                mSuggestedResponsesView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onHideSuggestedResponses() {
        // Posted like the show, so a hide queued after a show runs after it on the main thread.
        mSuggestedResponsesView.post(new Runnable() {
            @Override
            public void run() {
                mSuggestedResponsesView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onTargetURLClicked() {
        Log.d(TAG, "Link opened from conversation " + mConversation.getConversationId());
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The limit rides on the sort order string, so with mLimit at 40 the order is
        // "creationDate DESC, _id DESC LIMIT 40". The _id tie-break keeps messages with the same
        // creationDate in a fixed order.
        return new CursorLoader(getApplicationContext(), PrestoContentProvider.CONTENT_MESSAGES_URI, null,
                "conversationId=?", new String[]{mConversation.getConversationId()},
                "creationDate DESC, _id DESC LIMIT " + mLimit);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Each load replaces the whole list, the older pages included.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter lets go of the loader's cursor before the loader closes it.
        mAdapter.swapCursor(null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(NewMessageEvent event) {
        // Any new message restarts the loader, even one for another conversation; the query's
        // conversation filter and the current mLimit stay as they are.
        getSupportLoaderManager().restartLoader(MESSAGES_LOADER, null, this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ShowTypingEvent event) {
        // The event's botOriginName is compared with the conversation id, and typing events for
        // other conversations are ignored.
        if (mConversation.getConversationId().equals(event.botOriginName)) {
            mTypingIndicator.setVisibility(event.showShowTyping ? View.VISIBLE : View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(NoPrestoServerEvent event) {
        CoordinatorLayout snackBarLayout = (CoordinatorLayout) findViewById(R.id.snackbarlocation);
        // A new snackbar is made for every event, and mErrorSnackBar points at the latest one.
        mErrorSnackBar = TSnackbar.make(snackBarLayout, R.string.err_cant_reach, TSnackbar.LENGTH_LONG);
        mErrorSnackBar.getView().setBackgroundColor(getResources().getColor(R.color.presto_red));
        mErrorSnackBar.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AccountUtils.setCurrentConversationId(this, mConversation.getConversationId());
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(mConversation.getConversationId(), 9009);
        // Registered here and unregistered in onPause, so events posted while the screen is hidden
        // are never delivered to it.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
        AccountUtils.setCurrentConversationId(this, null);
        markRead();
    }

    /**
     * The newest message is the last one read (the conversation list's unread dot).
     */
    private void markRead() {
        String newest = null;
        // Uses the same ordering as the loader, so the message marked read is the one in the
        // list's bottom row.
        Cursor cursor = getContentResolver().query(PrestoContentProvider.CONTENT_MESSAGES_URI, new String[]{"messageId"},
                "conversationId=?", new String[]{mConversation.getConversationId()}, "creationDate DESC, _id DESC LIMIT 1");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                newest = cursor.getString(0);
            }
            cursor.close();
        }
        // newest stays null when the conversation has no messages, and is passed on as it is.
        DatabaseUtil.updateLastReadMsgId(this, mConversation.getConversationId(), newest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The client exists only when the first run took the location path.
        if (mApiClient != null) {
            mApiClient.disconnect();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_GROUP_SETTINGS) {
            if (data != null && data.getIntExtra("result", 0) == 11) {
                // The user left the group, and its conversation is deleted: the messages loader,
                // restarted with this screen, lets go so that the list binds none of them (a
                // message can still come in for it while the leave goes to the server).
                getSupportLoaderManager().destroyLoader(MESSAGES_LOADER);
                finish();
                return;
            }
            // When the conversation is found in storage, the stored copy replaces the in-memory
            // one; otherwise the old copy stays.
            PrestoConversation stored = ConversationHelper.getConversationByYid(this, mConversation.getConversationId(), mYid);
            if (stored != null) {
                mConversation = stored;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Opened from sign-in or a deep link, there is no main screen below this one.
        if ("signing".equals(getIntent().getStringExtra("presto:source"))) {
            Intent main = new Intent(this, PrestoMainActivity.class);
            main.putExtra("presto:source", "chat");
            startActivity(main);
            finish();
        } else {
            super.onBackPressed();
        }
    }
}
