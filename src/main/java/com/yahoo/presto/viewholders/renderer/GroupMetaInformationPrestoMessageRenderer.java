/*
 * Turns a group event message into one line of text in a GroupMetaInformationViewHolder. Type 9
 * gets a fixed sentence. Any other type builds the line from three parts: the user ids
 * MessageFilter extracts from the raw message, an action word chosen by type, and a format string
 * chosen by how many users there are. Holders of any other class are left untouched.
 */
package com.yahoo.presto.viewholders.renderer;

import android.content.Context;
import android.content.res.Resources;

import com.yahoo.presto.R;
import com.yahoo.presto.bot.MessageFilter;
import com.yahoo.presto.data.PrestoConversation;
import com.yahoo.presto.data.PrestoMessage;
import com.yahoo.presto.utils.Log;
import com.yahoo.presto.viewholders.GroupMetaInformationViewHolder;
import com.yahoo.presto.viewholders.PrestoMessageViewHolder;

import java.util.List;

public class GroupMetaInformationPrestoMessageRenderer implements IPrestoMessageRenderer {
    private static final String TAG = GroupMetaInformationPrestoMessageRenderer.class.getSimpleName();
    public void render(Context context, PrestoMessage message, PrestoConversation prestoConversation, PrestoMessageViewHolder viewHolder) {
        if(!(viewHolder instanceof GroupMetaInformationViewHolder)) {
            return;
        }
        GroupMetaInformationViewHolder groupMetaInformationViewHolder = (GroupMetaInformationViewHolder) viewHolder;

        // 9: group information updated; 7: user joined; 8 and 10: user left
        if (message.getMessageType() == 9) {
            groupMetaInformationViewHolder.metaMessageTextView.setText("Group information updated");
        } else {
            // Stays empty when the raw message is null or the user list is empty, so the view is
            // cleared rather than left showing a recycled row's text.
            String messageToUser = "";
            if(message.getRawMessage() != null) {
                List<String> users = MessageFilter.getAffectedYid(message.getRawMessage());
                String action = null;
                // Strings are taken from the text view's resources, not from the context passed to
                // render.
                Resources resources = groupMetaInformationViewHolder.metaMessageTextView.getResources();
                if (message.getMessageType() == 7) {
                    action = resources.getString(R.string.action_joined);
                } else if (message.getMessageType() == 8 || message.getMessageType() == 10) {
                    action = resources.getString(R.string.action_left);
                } else {
                    // Types other than 7, 8 and 10 reach here and get a literal action word that
                    // is not localized.
                    action = "unknown";
                }
                if (users.size() == 1) {
                    messageToUser = resources.getString(R.string.format_1_user_action, users.get(0), action);
                } else if (users.size() == 2) {
                    messageToUser = resources.getString(R.string.format_2_users_action, users.get(0), users.get(1), action);
                } else if (users.size() == 3) {
                    messageToUser = resources.getString(R.string.format_3_users_action, users.get(0), users.get(1), users.get(2), action);
                } else if (users.size() == 4) {
                    messageToUser = resources.getString(R.string.format_4_users_action, users.get(0), users.get(1), users.get(2), action);
                } else if (users.size() > 4) {
                    // Example: five users a, b, c, d and e produce a, b, c, the count 2 (5 minus
                    // 3) and the action.
                    messageToUser = resources.getString(R.string.format_5_and_above_users_action, users.get(0), users.get(1), users.get(2),users.size() - 3,action);
                }
            }
            groupMetaInformationViewHolder.metaMessageTextView.setText(messageToUser);
            Log.i(TAG, "render: " + messageToUser + " " + message.getMessageType());
        }
    }
}
