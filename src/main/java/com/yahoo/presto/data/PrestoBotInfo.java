/*
 * Holds one catalogue bot as a plain bean that maps to a row of the "bots" table: getContentValues
 * writes the row and fromCursor reads it back under the same column names. The lists are stored
 * through PrestoConversation's flatten helpers, and the integer and boolean fields are stored as
 * text. The bot travels between components as a Parcelable, with the constructor reading fields in
 * the order writeToParcel writes them. mergeBotInfos lays newer information over an existing
 * instance.
 */
package com.yahoo.presto.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A bot of the catalogue: what the app server's bot lists say about it, kept in the "bots" table.
 */
public class PrestoBotInfo implements Parcelable {

    private String botId;
    private String displayName;
    private String botDescription;
    private String iconUrl;
    private String animatedIconUrl;
    private String bgImageUrl;
    private String bgHeaderImageUrl;
    private String themeId;
    private int iconResourceId;
    private boolean live;
    /**
     * Starts empty rather than null, as does homeMenu.
     */
    private List<String> galleryScreens = new ArrayList<String>();

    /**
     * The texts of the bot's home menu, in order.
     */
    public List<String> homeMenu = new ArrayList<String>();

    public PrestoBotInfo() {
    }

    public String getBotId() { return botId; }

    public void setBotId(String botId) { this.botId = botId; }

    public String getDisplayName() { return displayName; }

    public void setDisplayName(String displayName) { this.displayName = displayName; }

    public String getBotDescription() { return botDescription; }

    public void setBotDescription(String botDescription) { this.botDescription = botDescription; }

    public String getIconUrl() { return iconUrl; }

    public void setIconUrl(String iconUrl) { this.iconUrl = iconUrl; }

    public String getAnimatedIconUrl() { return animatedIconUrl; }

    public void setAnimatedIconUrl(String animatedIconUrl) { this.animatedIconUrl = animatedIconUrl; }

    public String getBgImageUrl() { return bgImageUrl; }

    public void setBgImageUrl(String bgImageUrl) { this.bgImageUrl = bgImageUrl; }

    public String getBgHeaderImageUrl() { return bgHeaderImageUrl; }

    public void setBgHeaderImageUrl(String bgHeaderImageUrl) { this.bgHeaderImageUrl = bgHeaderImageUrl; }

    public String getThemeId() { return themeId; }

    public void setThemeId(String themeId) { this.themeId = themeId; }

    public int getIconResourceId() { return iconResourceId; }

    public void setIconResourceId(int iconResourceId) { this.iconResourceId = iconResourceId; }

    public boolean isLive() { return live; }

    public void setLive(boolean live) { this.live = live; }

    public List<String> getGalleryScreens() { return galleryScreens; }

    public void setGalleryScreens(List<String> galleryScreens) { this.galleryScreens = galleryScreens; }

    /**
     * Copies what the other (newer) bot info says into this one: every field it has a value for,
     * and its live flag. Returns this.
     */
    public PrestoBotInfo mergeBotInfos(PrestoBotInfo other) {
        // A null argument leaves this bot unchanged.
        if (other == null) {
            return this;
        }
        // A null string, a zero icon id or an empty list in other means "not given", so this bot
        // keeps its own value. The lists are copied into new ArrayLists, so later changes to
        // other's lists do not reach this one.
        if (other.botId != null) botId = other.botId;
        if (other.displayName != null) displayName = other.displayName;
        if (other.botDescription != null) botDescription = other.botDescription;
        if (other.iconUrl != null) iconUrl = other.iconUrl;
        if (other.animatedIconUrl != null) animatedIconUrl = other.animatedIconUrl;
        if (other.bgImageUrl != null) bgImageUrl = other.bgImageUrl;
        if (other.bgHeaderImageUrl != null) bgHeaderImageUrl = other.bgHeaderImageUrl;
        if (other.themeId != null) themeId = other.themeId;
        if (other.iconResourceId != 0) iconResourceId = other.iconResourceId;
        if (other.galleryScreens != null && !other.galleryScreens.isEmpty()) galleryScreens = new ArrayList<String>(other.galleryScreens);
        if (other.homeMenu != null && !other.homeMenu.isEmpty()) homeMenu = new ArrayList<String>(other.homeMenu);
        // A boolean has no "not given" value, so other's false replaces a true here.
        live = other.live;
        return this;
    }

    /**
     * Lists are kept comma separated, as PrestoConversation keeps its participants.
     */
    public static ContentValues getContentValues(PrestoBotInfo bot) {
        ContentValues values = new ContentValues();
        values.put("botId", bot.botId);
        values.put("name", bot.displayName);
        values.put("description", bot.botDescription);
        values.put("iconUrl", bot.iconUrl);
        values.put("animatedIconUrl", bot.animatedIconUrl);
        values.put("bgImageUrl", bot.bgImageUrl);
        values.put("headerImgUrl", bot.bgHeaderImageUrl);
        values.put("themeId", bot.themeId);
        // The icon id and the live flag are stored as text; fromCursor parses them back.
        values.put("iconResourceID", String.valueOf(bot.iconResourceId));
        values.put("home_menu", PrestoConversation.flattenStringList(bot.homeMenu));
        values.put("live", String.valueOf(bot.live));
        values.put("galleryScreenShots", PrestoConversation.flattenStringList(bot.galleryScreens));
        return values;
    }

    public static PrestoBotInfo fromCursor(Cursor cursor) {
        PrestoBotInfo bot = new PrestoBotInfo();
        bot.botId = cursor.getString(cursor.getColumnIndex("botId"));
        bot.displayName = cursor.getString(cursor.getColumnIndex("name"));
        bot.botDescription = cursor.getString(cursor.getColumnIndex("description"));
        bot.iconUrl = cursor.getString(cursor.getColumnIndex("iconUrl"));
        bot.animatedIconUrl = cursor.getString(cursor.getColumnIndex("animatedIconUrl"));
        bot.bgImageUrl = cursor.getString(cursor.getColumnIndex("bgImageUrl"));
        bot.bgHeaderImageUrl = cursor.getString(cursor.getColumnIndex("headerImgUrl"));
        bot.themeId = cursor.getString(cursor.getColumnIndex("themeId"));
        String iconResourceId = cursor.getString(cursor.getColumnIndex("iconResourceID"));
        // A null column gives 0, the same value mergeBotInfos treats as no icon.
        bot.iconResourceId = iconResourceId == null ? 0 : Integer.parseInt(iconResourceId);
        bot.homeMenu = PrestoConversation.unFlattenStringList(cursor.getString(cursor.getColumnIndex("home_menu")));
        // Boolean.parseBoolean returns false for null and for any text other than "true", ignoring
        // case.
        bot.live = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("live")));
        bot.galleryScreens = PrestoConversation.unFlattenStringList(cursor.getString(cursor.getColumnIndex("galleryScreenShots")));
        return bot;
    }

    public static final Creator<PrestoBotInfo> CREATOR = new Creator<PrestoBotInfo>() {
        @Override
        public PrestoBotInfo createFromParcel(Parcel source) {
            return new PrestoBotInfo(source);
        }

        @Override
        public PrestoBotInfo[] newArray(int size) {
            return new PrestoBotInfo[size];
        }
    };

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    private PrestoBotInfo(Parcel in) {
        botId = in.readString();
        displayName = in.readString();
        botDescription = in.readString();
        iconUrl = in.readString();
        animatedIconUrl = in.readString();
        bgImageUrl = in.readString();
        bgHeaderImageUrl = in.readString();
        themeId = in.readString();
        iconResourceId = in.readInt();
        // Read back as an int, because writeToParcel writes 1 or 0.
        live = in.readInt() != 0;
        // Field initialisers run before the constructor body, so these lists already exist for
        // readStringList to fill.
        in.readStringList(galleryScreens);
        in.readStringList(homeMenu);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(botId);
        dest.writeString(displayName);
        dest.writeString(botDescription);
        dest.writeString(iconUrl);
        dest.writeString(animatedIconUrl);
        dest.writeString(bgImageUrl);
        dest.writeString(bgHeaderImageUrl);
        dest.writeString(themeId);
        dest.writeInt(iconResourceId);
        dest.writeInt(live ? 1 : 0);
        dest.writeStringList(galleryScreens);
        dest.writeStringList(homeMenu);
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors.
        return 0;
    }

    @Override
    public String toString() {
        // Gives, for example, "PrestoBotInfo{b1, Name, live}" for a live bot, with no suffix
        // otherwise.
        return "PrestoBotInfo{" + botId + ", " + displayName + (live ? ", live" : "") + "}";
    }
}
