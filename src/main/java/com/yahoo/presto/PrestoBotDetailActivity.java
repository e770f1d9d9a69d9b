/*
 * onCreate turns the intent extra into a bot through botFrom and closes at once when none results;
 * otherwise it fills the icon, name, description and screenshot row and colors the header from the
 * bot's theme. The chat button runs openConversation, which reuses the user's one-on-one
 * conversation with the bot or has the server assign an ID to a new one, saves it, and opens it.
 * Every path that opens a conversation finishes this page, so it leaves the back stack.
 */
package com.yahoo.presto;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.yahoo.presto.adapters.PrestoDetailedScreenAdapter;
import com.yahoo.presto.bot.BotListManager;
import com.yahoo.presto.data.PrestoBotInfo;
import com.yahoo.presto.data.PrestoConversation;
import com.yahoo.presto.db.DatabaseUtil;
import com.yahoo.presto.theme.Theme;
import com.yahoo.presto.theme.ThemeManager;
import com.yahoo.presto.utils.AccountUtils;
import com.yahoo.presto.utils.ConversationHelper;
import com.yahoo.presto.utils.GlideCircleTransform;
import com.yahoo.presto.utils.I13nUtils;
import com.yahoo.presto.utils.Log;
import com.yahoo.squidi.DependencyInjectionService;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * A bot's page: icon, name, description, screenshots, and for a live bot a button that opens the
 * user's chat with it (made on the app server the first time). Extra "bot_info" is the bot
 * (PrestoBotInfo), or a conversation with it (PrestoConversation) when a deep link leads here.
 */
public class PrestoBotDetailActivity extends PrestoLoggedInActivity {

    private static final String TAG = PrestoBotDetailActivity.class.getSimpleName();

    private PrestoBotInfo mBotInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any extra other than a bot or a conversation yields null, so the page closes before any
        // layout is set.
        mBotInfo = botFrom(getIntent().getParcelableExtra("bot_info"));
        if (mBotInfo == null) {
            Log.e(TAG, "No bot to show.");
            finish();
            return;
        }
        setContentView(R.layout.activity_presto_bot_detail);

        ImageView icon = (ImageView) findViewById(R.id.botDetailIcon);
        String iconUrl = mBotInfo.getIconUrl();
        // Only a string matching Patterns.WEB_URL goes to Glide; null or anything else shows the
        // default bot head.
        if (iconUrl != null && Patterns.WEB_URL.matcher(iconUrl).matches()) {
            // SOURCE keeps the original download in the disk cache, so the circle crop can be
            // applied again without fetching.
            Glide.with(this).load(iconUrl).diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .transform(new GlideCircleTransform(this)).into(icon);
        } else {
            icon.setImageResource(R.drawable.ic_bot_head);
        }
        ((TextView) findViewById(R.id.botDetailName)).setText(mBotInfo.getDisplayName());
        ((TextView) findViewById(R.id.botDetailDescription)).setText(mBotInfo.getBotDescription());

        RecyclerView screenshots = (RecyclerView) findViewById(R.id.botDetailScreenshots);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        screenshots.setLayoutManager(layoutManager);
        screenshots.setAdapter(new PrestoDetailedScreenAdapter(mBotInfo.getGalleryScreens()));

        Button chat = (Button) findViewById(R.id.botDetailChatButton);
        // Preview bots cannot be chatted with yet.
        chat.setVisibility(mBotInfo.isLive() ? View.VISIBLE : View.GONE);
        chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap is logged before the conversation opens.
                I13nUtils.logClick(PrestoBotDetailActivity.this, v, mBotInfo, -1);
                openConversation();
            }
        });

        applyTheme(mBotInfo.getThemeId());
        I13nUtils.logScreen(this, I13nUtils.YI13N_BOTDETAILS_SCREEN);
    }

    private PrestoBotInfo botFrom(Parcelable extra) {
        if (extra instanceof PrestoBotInfo) {
            return (PrestoBotInfo) extra;
        }
        if (extra instanceof PrestoConversation) {
            PrestoConversation conversation = (PrestoConversation) extra;
            // The bot is looked up by the conversation's bot participant ID.
            PrestoBotInfo bot = BotListManager.getBotInfo(this, conversation.getBotParticipant());
            if (bot == null) {
                // When the bot is not in the local list, it is built from the conversation's own
                // title, icon and theme, so the page can still show something.
                bot = new PrestoBotInfo();
                bot.setBotId(conversation.getBotParticipant());
                bot.setDisplayName(conversation.getTitle());
                bot.setIconUrl(conversation.getIconUrl());
                bot.setThemeId(conversation.getThemeId());
            }
            return bot;
        }
        return null;
    }

    private void applyTheme(String themeId) {
        // A null theme ID skips the lookup; a missing theme or one with no bot background color
        // leaves the layout's own header color.
        Theme theme = themeId == null ? null : DependencyInjectionService.getInstance(ThemeManager.class).get(themeId);
        if (theme != null && theme.getMessageScreen().botBackgroundColor != null) {
            findViewById(R.id.botDetailHeader).setBackgroundColor(theme.getMessageScreen().botBackgroundColor);
        }
    }

    /**
     * Opens the user's own chat with the bot, making it first when there is none.
     */
    private void openConversation() {
        String yid = AccountUtils.getuserId(this);
        // Reusing the existing conversation keeps a second tap from making another one.
        PrestoConversation existing = ConversationHelper.getOneOnOneConversation(this, mBotInfo.getBotId(), yid);
        if (existing != null) {
            startConversationActivity(existing);
            return;
        }
        final PrestoConversation conversation = ConversationHelper.createNewConversation(this, mBotInfo.getBotId());
        // On failure it logs and stays on this page.
        if (conversation == null) {
            Log.e(TAG, "Could not create a conversation with the bot.");
            return;
        }
        conversation.initializeConversationWithBot(mBotInfo);
        conversation.setUserId(yid);
        // onNext sets the server's ID before onCompleted saves and opens the conversation, so the
        // stored copy carries that ID.
        ConversationHelper.getConversationIdFromServer(conversation)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {
                        DatabaseUtil.silentAddConversation(PrestoBotDetailActivity.this, conversation);
                        startConversationActivity(conversation);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "No conversation from the server: " + e.getMessage());
                        // The page stays open, so the button can be tapped again.
                        Toast.makeText(PrestoBotDetailActivity.this, R.string.err_cant_reach, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onNext(String conversationId) {
                        conversation.setConversationId(conversationId);
                    }
                });
    }

    private void startConversationActivity(PrestoConversation conversation) {
        Intent intent = new Intent(this, PrestoConversationActivity.class);
        intent.putExtra("conversation", conversation);
        startActivity(intent);
        // This page leaves the back stack once the conversation opens.
        finish();
    }
}
