package com.yahoo.presto.contacts;

import android.content.Context;
import android.database.Cursor;

import com.yahoo.presto.data.PrestoContact;
import com.yahoo.presto.db.PrestoContentProvider;

/**
 * This class manages Presto contacts
 */
public class PrestoContactsManager {

    /**
     * Returns the stored contact with the given user id, or null if there is none
     */
    public static PrestoContact getContactByUserId(Context context, String userId) {
        // The userId is passed as a selection argument rather than spliced into the where clause,
        // so any characters in it are bound as a value.
        Cursor cursor = context.getContentResolver().query(PrestoContentProvider.CONTENT_CONVERSATIONCONTACTS_URI,
                PrestoContact.CONVERSATION_CONTACT_COLUMNS, "userId=?", new String[]{userId}, null);
        PrestoContact prestoContact = null;
        // Only the first matching row is read; the cursor is closed on both paths so it does not
        // leak when no row matches.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            prestoContact = PrestoContact.fromCursor(cursor);
            cursor.close();
        } else {
            if (cursor != null) {
                cursor.close();
            }
        }
        return prestoContact;
    }

}
