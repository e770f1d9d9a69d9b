/*
 * Models a conversation, with its title, icon, theme, header image, human and bot participant id
 * lists and a numeric type, and moves it between in-memory objects, Android Parcels and database
 * rows. The Parcel writer and the private Parcel constructor must handle the same fields in the
 * same order. The Cursor reader and the ContentValues builder must agree on column names. Both
 * list fields are stored in one column each as a comma-joined string, through flattenStringList
 * and unFlattenStringList. A bot conversation is built with the no-argument constructor followed
 * by initializeConversationWithBot.
 */
package com.yahoo.presto.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.yahoo.presto.R;
import com.yahoo.presto.utils.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * A class to represent Presto conversations
 */
public class PrestoConversation implements Parcelable {
    private static final String TAG = PrestoConversation.class.getSimpleName();
    
    public String title;
    public String description;
    public String conversationId;
    public String iconUrl;
    private String userId;
    public List<String> botParticipants;
    public int iconResourceID;
    public List<String> participants;
    public int type;
    public String themeId;

    public String headerImageUrl;
    /**
     * parameters, isLive and homeMenu are carried by neither the Parcel nor the database methods,
     * so copies made through those paths hold these initial values.
     */
    public List<String> parameters = new ArrayList<String>();
    public boolean isLive;
    public List<String> homeMenu = new ArrayList<String>();

    /**
     * Both lists start as empty ArrayLists so the add methods work at once; type 1 makes
     * isOneOnOneType false.
     */
    public PrestoConversation() {
        this.participants = new ArrayList<String>();
        this.botParticipants = new ArrayList<String>();
        this.iconResourceID = R.drawable.ic_group_default;
        this.title = "Default Conversation";
        this.description = "No Description";
        this.iconUrl = "";
        this.themeId = "default";
        this.type = 1;
    }

    /**
     * Copies the bot's name, images, icon and theme, and uses the bot id as the conversation id. A
     * null bot leaves everything unchanged. Each call appends the bot id again with no duplicate
     * check. Returns this for chaining.
     */
    public PrestoConversation initializeConversationWithBot(PrestoBotInfo bot)  {
        if (bot != null){
            setTitle(bot.getDisplayName());
            setConversationId(bot.getBotId());
            setHeaderImageUrl(bot.getBgHeaderImageUrl());
            setIconResourceID(bot.getIconResourceId());
            setIconUrl(bot.getIconUrl());
            setThemeId(bot.getThemeId());
            addBotParticipant(bot.getBotId());
        }
        return this;
    }

    /**
     * Keeps the given lists themselves rather than copies, so later changes on either side show on
     * the other.
     */
    public PrestoConversation(String conversationId, String title, String description, String iconUrl, List<String> tags,
                              int iconResourceID, List<String> participants, List<String> botParticipant,
                              String userId, int type, String themeId, String headerImageUrl ) {
        this.conversationId = conversationId;
        this.userId = userId;
        this.title = title;
        this.description = description;
        this.iconUrl = iconUrl;
        this.botParticipants = botParticipant;
        this.iconResourceID = iconResourceID;
        this.participants = participants;
        this.type = type;
        this.themeId = themeId;
        this.headerImageUrl = headerImageUrl;
    }

    /**
     * @return conversation title (name)
     */
    public String getTitle() {
        return title;
    }

    /**
     * Check if a conversation title is defined
     */
    public boolean hasTitle() {
        return (title!=null && !title.isEmpty());
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public String getUserId() { return userId;}

    public void setUserId(String userId) { this.userId = userId;}

    public int getIconResourceID() { return iconResourceID; }

    public void setIconResourceID(int iconResourceID) { this.iconResourceID = iconResourceID; }

    public String getConversationId(){ return conversationId; }

    /**
     * Returns a fresh copy, so callers can change it without touching this conversation's list.
     */
    public List<String> getParticipants() {
        return new ArrayList<String>(this.participants);
    }

    /**
     * Linear scan with equals; a null list gives false rather than an error.
     */
    public boolean containsParticipant(String yid) {
        boolean found = false;
        if (participants != null) {
            for (String part : this.participants) {
                if (part.equals(yid)) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    public boolean hasParticipants() {
        // Needs more than one entry: a list holding only ["u1"] gives false.
        return (participants!=null) && (participants.size()>1);
    }

    /**
     * Adds only ids not already present and returns this for chaining.
     */
    public PrestoConversation addParticipant(String participant) {
        if (!containsParticipant(participant)) {
            this.participants.add(participant);
        }
        return this;
    }

    public void setParticipants(List<String> participants) {
        // Appends to the current list instead of replacing it, so earlier ids stay and duplicates
        // are kept.
        this.participants.addAll(participants);
    }

    public String getThemeId() {
        return themeId;
    }

    public void setThemeId(String themeId) {
        this.themeId = themeId;
    }

    public boolean hasHeaderImageUrl() {
        return (headerImageUrl!=null && !headerImageUrl.isEmpty());
    }
    public String getHeaderImageUrl() {
        return headerImageUrl;
    }

    public void setHeaderImageUrl(String headerImageUrl) {
        this.headerImageUrl = headerImageUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    /**
     * True only for type 0; the default of 1 and any other value give false.
     */
    public boolean isOneOnOneType() {
        return type ==0;
    }

    public static final Creator<PrestoConversation> CREATOR = new Creator<PrestoConversation>() {
        @Override
        public PrestoConversation createFromParcel(Parcel source) {
            return new PrestoConversation(source);
        }
        @Override
        public PrestoConversation[] newArray(int size) {
            return new PrestoConversation[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads in exactly the order writeToParcel writes; changing one side alone shifts every later
     * value.
     */
    private PrestoConversation(Parcel in) {
        this.title = in.readString();
        this.description = in.readString();
        this.conversationId = in.readString();
        this.iconUrl = in.readString();
        this.userId = in.readString();
        this.botParticipants = new ArrayList<String>();
        in.readStringList(this.botParticipants);
        this.iconResourceID = in.readInt();
        this.participants = new ArrayList<String>();
        in.readStringList(this.participants);
        this.type = in.readInt();
        this.themeId = in.readString();
        this.headerImageUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.conversationId);
        dest.writeString(this.iconUrl);
        dest.writeString(this.userId);
        dest.writeStringList(this.botParticipants);
        dest.writeInt(this.iconResourceID);
        // The reader expects a string list at this position, so a list is written whether
        // participants is null, empty or filled.
        if (this.participants!=null && this.participants.size()>0) {
            dest.writeStringList(new ArrayList<String>(this.participants));
        } else {
            dest.writeStringList(new ArrayList<String>()); // always add an empty array list
        }
        dest.writeInt(this.type);
        dest.writeString(this.themeId);
        dest.writeString(this.headerImageUrl);
    }

    /**
     * Returns the first bot id, or an empty string with an error logged when there is none.
     */
    public String getBotParticipant() {
        Iterator<String> iterator = this.botParticipants.iterator();
        String botParticipant = "";
        if (iterator.hasNext()) {
            botParticipant = iterator.next();
        } else {
            Log.e(TAG,"Missing bot information.");
        }
        return botParticipant;
    }

    public void setConversationId(String bot) {
        this.conversationId = bot;
    }

    /**
     * Starts from the default constructor, so participants is already an empty list to add to.
     * Then overrides fields from the current row. Description is not read and becomes "".
     * iconResourceID is not stored, so it returns to the default drawable. The header image lives
     * in the header_image_url column.
     */
    public static PrestoConversation fromCursor(Cursor cursor) {
        PrestoConversation conversation = new PrestoConversation();
        conversation.title = cursor.getString(cursor.getColumnIndex("title"));
        conversation.botParticipants = unFlattenStringList(cursor.getString(cursor.getColumnIndex("botParticipants")));
        conversation.iconResourceID = R.drawable.ic_group_default;
        conversation.iconUrl = cursor.getString(cursor.getColumnIndex("iconUrl"));
        conversation.conversationId = cursor.getString(cursor.getColumnIndex("conversationId"));
        conversation.participants.addAll(unFlattenStringList(cursor.getString(cursor.getColumnIndex("participants"))));
        conversation.description = "";
        conversation.userId = cursor.getString(cursor.getColumnIndex("userId"));
        conversation.type = cursor.getInt(cursor.getColumnIndex("type"));
        conversation.themeId = cursor.getString(cursor.getColumnIndex("themeId"));
        conversation.headerImageUrl = cursor.getString(cursor.getColumnIndex("header_image_url"));
        return conversation;
    }

    /**
     * Writes description but not iconResourceID, parameters, isLive or homeMenu.
     */
    public static ContentValues getContentValues(PrestoConversation conversation) {
        ContentValues values = new ContentValues();
        values.put("conversationId", conversation.conversationId);
        values.put("title", conversation.title);
        values.put("description", conversation.description);
        values.put("iconUrl", conversation.iconUrl);
        values.put("userId", conversation.userId);
        values.put("botParticipants", flattenStringList(conversation.botParticipants));
        values.put("participants", flattenStringList(conversation.participants));
        values.put("type", conversation.type);
        values.put("themeId", conversation.themeId);
        values.put("header_image_url", conversation.headerImageUrl);
        return values;
    }

    /**
     * Null or empty lists give an empty string; ["a","b"] becomes "a,b".
     */
    public static String flattenStringList(List<String> stringArrayList) {
        String stringListValue;
        if (stringArrayList!=null && stringArrayList.size()>0)
            stringListValue = TextUtils.join(",", stringArrayList);
        else
            stringListValue = new String();
        return stringListValue;
    }
    /**
     * Null or empty input gives an empty mutable list, and "a,b" gives ["a","b"]. An id containing
     * a comma comes back split in two. String.split drops trailing empty parts, so "a,," gives
     * ["a"].
     */
    public static ArrayList<String> unFlattenStringList(String stringListValue) {
        ArrayList<String> values;
        if (stringListValue!=null && !stringListValue.isEmpty()) {
            String[] splitValues = stringListValue.split(",");
            values = new ArrayList<String>(Arrays.asList(splitValues));
        } else {
            values = new ArrayList<String>();
        }
        return values;
    }

    public void addBotParticipant(String bot) {
        this.botParticipants.add(bot);
    }
}
