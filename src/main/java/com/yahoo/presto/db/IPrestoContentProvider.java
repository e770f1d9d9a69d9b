package com.yahoo.presto.db;

import android.net.Uri;

/**
 * All URIs share one authority; each path selects a table in the provider.
 */
public interface IPrestoContentProvider {
    //table 1 = conversation contact list
    Uri CONTENT_CONVERSATIONCONTACTS_URI = Uri.parse("content://com.yahoo.presto/conversationContacts");

    //table 2 = bots list
    Uri CONTENT_BOTLIST_URI = Uri.parse("content://com.yahoo.presto/bots");

    //table 3 = conversation list
    Uri CONTENT_CONVERSATIONS_LIST_URI = Uri.parse("content://com.yahoo.presto/conversations");

    //table 4 = Conversation Messages
    Uri CONTENT_MESSAGES_URI = Uri.parse("content://com.yahoo.presto/messages");

    //last message table
    Uri CONTENT_LAST_MESSAGES_URI = Uri.parse("content://com.yahoo.presto/lastmessage");

    //table 5 = Theme Type
    Uri CONTENT_THEME_URI = Uri.parse("content://com.yahoo.presto/themes");
}
