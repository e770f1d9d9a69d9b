/*
 * Converts a chat contact between three forms: a JSON object from the app server, a row of the
 * conversation contacts table (written through ContentValues, read back from a Cursor), and plain
 * fields set by the device-contact constructor or the setters. getContentValues and fromCursor
 * mirror each other: they use the same column names, and the avatar bitmap becomes PNG bytes in
 * Base64 text on the way in and is decoded back on the way out. equals and hashCode take identity
 * from userId when it is non-empty and from the phone number otherwise, so a contact without a
 * user id only matches another contact that also lacks one and has the same phone number.
 */
package com.yahoo.presto.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A person to chat with: a device contact (name, number, photo) and/or an app server user
 * (user id, avatar url). Kept in the "conversationContacts" table.
 */
public class PrestoContact {

    /**
     * This class never writes or reads "_id" and "type"; the other seven names are the keys used
     * by getContentValues and fromCursor.
     */
    public static final String[] CONVERSATION_CONTACT_COLUMNS = {
            "_id", "type", "addressBookId", "userId", "avatar", "first", "last", "phoneNumber", "avatarUrl"
    };

    private String firstName;
    private String lastName;
    private String phoneNumber;
    private String userId;
    private String avatarUrl;
    /**
     * The JSON constructor never sets this field; it is persisted only through the "avatar"
     * column.
     */
    private Bitmap avatarBitmap;
    /**
     * Stays 0 for contacts built from JSON or by the no-argument constructor.
     */
    private long addressBookId;

    public PrestoContact() {
    }

    /**
     * A contact as the app server sends it (/api/v1/contacts/onboarded): "user_id" is required.
     */
    public PrestoContact(JSONObject json) throws JSONException {
        // getString throws JSONException when "user_id" is absent, so construction fails instead
        // of yielding a contact with no id; the optional fields fall back to null when absent.
        userId = json.getString("user_id");
        phoneNumber = json.optString("phone_number", null);
        firstName = json.optString("first_name", null);
        lastName = json.optString("last_name", null);
        avatarUrl = json.optString("avatar_url", null);
    }

    /**
     * A device contact; userId is "" until the app server knows the number.
     */
    public PrestoContact(String firstName, String phoneNumber, Bitmap photo, long addressBookId, String lastName, String userId) {
        this.firstName = firstName;
        this.phoneNumber = phoneNumber;
        this.avatarBitmap = photo;
        this.addressBookId = addressBookId;
        // lastName comes fifth in the parameter list, after the photo and addressBookId, so
        // callers must not pass it second.
        this.lastName = lastName;
        this.userId = userId;
    }

    public String getFirstName() { return firstName; }

    public void setFirstName(String firstName) { this.firstName = firstName; }

    public String getLastName() { return lastName; }

    public void setLastName(String lastName) { this.lastName = lastName; }

    public String getUserId() { return userId; }

    public void setUserId(String userId) { this.userId = userId; }

    public String getAvatarUrl() { return avatarUrl; }

    public void setAvatarUrl(String avatarUrl) { this.avatarUrl = avatarUrl; }

    public Bitmap getAvatarBitmap() { return avatarBitmap; }

    public void setAvatarBitmap(Bitmap avatarBitmap) { this.avatarBitmap = avatarBitmap; }

    public String getPhoneNumber() { return phoneNumber; }

    /**
     * The avatar bitmap is kept as Base64 PNG text.
     */
    public static ContentValues getContentValues(PrestoContact contact) {
        ContentValues values = new ContentValues();
        values.put("addressBookId", contact.addressBookId);
        values.put("userId", contact.userId);
        values.put("first", contact.firstName);
        values.put("last", contact.lastName);
        values.put("phoneNumber", contact.phoneNumber);
        values.put("avatarUrl", contact.avatarUrl);
        // Without a bitmap the "avatar" key is left out entirely, so an update with these values
        // does not touch a stored avatar.
        if (contact.avatarBitmap != null) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            contact.avatarBitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            // NO_WRAP keeps the text on one line, and fromCursor decodes it with the same flag.
            values.put("avatar", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
        }
        return values;
    }

    public static PrestoContact fromCursor(Cursor cursor) {
        PrestoContact contact = new PrestoContact();
        // getColumnIndex returns -1 for a name missing from the cursor, so the query must project
        // every column read here.
        contact.addressBookId = cursor.getLong(cursor.getColumnIndex("addressBookId"));
        contact.userId = cursor.getString(cursor.getColumnIndex("userId"));
        contact.firstName = cursor.getString(cursor.getColumnIndex("first"));
        contact.lastName = cursor.getString(cursor.getColumnIndex("last"));
        contact.phoneNumber = cursor.getString(cursor.getColumnIndex("phoneNumber"));
        contact.avatarUrl = cursor.getString(cursor.getColumnIndex("avatarUrl"));
        String avatar = cursor.getString(cursor.getColumnIndex("avatar"));
        // A null column leaves the bitmap null; decodeByteArray returns null when the bytes are
        // not an image.
        if (avatar != null) {
            byte[] png = Base64.decode(avatar, Base64.NO_WRAP);
            contact.avatarBitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        }
        return contact;
    }

    /**
     * The same person: the same user id, or without user ids, the same phone number.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PrestoContact)) {
            return false;
        }
        PrestoContact other = (PrestoContact) o;
        // Example: userId "u1" equals any contact with userId "u1", whatever the phone numbers.
        if (userId != null && !userId.isEmpty()) {
            return userId.equals(other.userId);
        }
        // Example: ("", "555") equals (null, "555"), but ("", "555") does not equal ("u1", "555")
        // in either direction, so the relation stays symmetric.
        return (other.userId == null || other.userId.isEmpty())
                && (phoneNumber == null ? other.phoneNumber == null : phoneNumber.equals(other.phoneNumber));
    }

    @Override
    public int hashCode() {
        // Picks its key the same way equals does, so equal contacts hash alike; a contact with no
        // user id and no phone number hashes to 0.
        return userId != null && !userId.isEmpty() ? userId.hashCode() : (phoneNumber == null ? 0 : phoneNumber.hashCode());
    }
}
