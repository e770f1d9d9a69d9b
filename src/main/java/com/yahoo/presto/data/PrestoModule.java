/*
 * Supplies the SDK's shared objects to the squidi injector through its @Provides methods. Two of
 * its values come from the constructor: the application context and the caller's TelemetryUtil.
 * Both are handed back unchanged on every request. The ID generator and message cache come from
 * their classes' getInstance methods. The other methods construct new objects, and most are marked
 * @Singleton. The Context parameters of the bot manager providers have the same type that
 * providePrestoContext returns.
 */
package com.yahoo.presto.data;

import android.content.Context;

import com.yahoo.presto.bot.BotListParser;
import com.yahoo.presto.bot.LiveBotListManager;
import com.yahoo.presto.bot.PreviewBotListManager;
import com.yahoo.presto.bot.SingleBotFetchManager;
import com.yahoo.presto.contacts.PrestoDeviceContactsManager;
import com.yahoo.presto.deeplink.DeeplinkManager;
import com.yahoo.presto.networking.ConnectivityChangeReceiver;
import com.yahoo.presto.theme.ThemeManager;
import com.yahoo.presto.utils.MessageIDGenerator;
import com.yahoo.presto.utils.SHA256IDGenerator;
import com.yahoo.presto.utils.TelemetryUtil;
import com.yahoo.squidi.AbstractModule;
import com.yahoo.squidi.Provides;

import javax.inject.Singleton;

/**
 * The module which provides all of the required instances for Presto SDK
 */
public final class PrestoModule implements AbstractModule {

    protected final Context mApplicationContext;
    private final TelemetryUtil telemetryUtil;

    public PrestoModule(Context applicationContext, TelemetryUtil telemetryUtil) {
        // Keeps the application-wide context, not the one passed in, so an Activity handed to the
        // constructor is not held for the module's lifetime.
        this.mApplicationContext = applicationContext.getApplicationContext();
        this.telemetryUtil = telemetryUtil;
    }

    @Provides
    protected Context providePrestoContext() {
        return mApplicationContext;
    }

    @Provides
    @Singleton
    protected MessageIDGenerator providesMessageIDGenerator() {
        return SHA256IDGenerator.getInstance();
    }

    @Provides
    @Singleton
    protected ConnectivityChangeReceiver providesConnectivityChangeReceiver() {
        return new ConnectivityChangeReceiver();
    }

    @Provides
    @Singleton
    protected ThemeManager provideThemeManager() {
        return new ThemeManager();
    }

    @Provides
    @Singleton
    protected BotListParser provideBotsParser() {
        return new BotListParser();
    }

    @Provides
    protected TelemetryUtil provideTelemetryUtil() {
        // Returns the object given to the constructor, so every caller gets the same TelemetryUtil
        // even though this method has no @Singleton.
        return telemetryUtil;
    }

    @Provides
    @Singleton
    protected LiveBotListManager provideLiveBotManager(Context context) {
        return new LiveBotListManager(context);
    }

    @Provides
    @Singleton
    protected SingleBotFetchManager provideSingleBotFetchManager(Context context) {
        return new SingleBotFetchManager(context);
    }

    @Provides
    @Singleton
    protected DeeplinkManager provideDeeplinkManager() {
        return new DeeplinkManager();
    }

    @Provides
    @Singleton
    protected PrestoMessageCache providePrestoMessageCache() {
        return PrestoMessageCache.getInstance();
    }

    @Provides
    @Singleton
    protected PreviewBotListManager providePreviewBotsManager(Context context) {
        return new PreviewBotListManager(context);
    }

    @Provides
    @Singleton
    protected PrestoDeviceContactsManager providePrestoContactsManager() {
        return new PrestoDeviceContactsManager();
    }
}
