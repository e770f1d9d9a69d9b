/*
 * Backs a RecyclerView list of group participants that callers fill through addContact,
 * removeContact and removeAllContacts. Each bound row shows the contact's name in a bundled bold
 * font and an avatar. The avatar is the contact's bitmap, or its initials, or a default icon when
 * it has neither. Binding tags the row view with its contact. A tap on the row reads that tag and
 * hands the contact to the participant interface, which decides whether removeContact is then
 * called.
 */
package com.yahoo.presto.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.yahoo.presto.R;
import com.yahoo.presto.data.PrestoContact;
import com.yahoo.presto.interfaces.PrestoGroupParticipantInterface;
import com.yahoo.presto.utils.PrestoContactUtils;
import com.yahoo.presto.viewholders.GroupParticipantViewHolder;

import java.util.ArrayList;
import java.util.List;

public class PrestoGroupParticipantAdapter extends RecyclerView.Adapter<GroupParticipantViewHolder> {

    /**
     * Rows map one to one onto this list by position; filling it through addContact keeps
     * duplicates out.
     */
    protected List<PrestoContact> mParticipantList = new ArrayList<>();
    protected Context mContext;
    /**
     * Holds the last row view inflated; each row still gets its own click listener below.
     */
    protected View mContextView;
    private PrestoGroupParticipantInterface mGroupParticipantInterface;

    public PrestoGroupParticipantAdapter(Context context, PrestoGroupParticipantInterface participantInterface) {
        mContext = context;
        mGroupParticipantInterface = participantInterface;
    }

    @Override
    public GroupParticipantViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        mContextView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.group_participant, parent, false);

        mContextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is set in onBindViewHolder, so it is the contact currently shown in this
                // row, even after the row has been recycled.
                PrestoContact contact = (PrestoContact)v.getTag();
                onContactRemoved(contact);
            }
        });

        return new GroupParticipantViewHolder(mContextView);
    }

    @Override
    public void onBindViewHolder(GroupParticipantViewHolder holder, int position) {
        final PrestoContact prestoContact = mParticipantList.get(position);
        String firstName = prestoContact.getFirstName();
        String lastName = prestoContact.getLastName();
        holder.contactNameTextView.setText(PrestoContactUtils.contactName(
                firstName,
                lastName
        ));

        Context c = holder.contactNameTextView.getContext();
        Typeface tf = Typeface.createFromAsset(c.getAssets(), "fonts/dosisBold.ttf");
        holder.contactNameTextView.setTypeface(tf);

        Bitmap avatarBitmap = prestoContact.getAvatarBitmap();
        // The avatar falls back from bitmap, to initials, to the default icon; in the first two
        // cases only one of the image view and the initials layout is left visible.
        if (avatarBitmap != null) {
            holder.avatarImageView.setImageBitmap(avatarBitmap);
            holder.avatarImageView.setVisibility(View.VISIBLE);
            holder.prestoInitialsAvatarLayout.setVisibility(View.INVISIBLE);
        } else {
            String initials = PrestoContactUtils.contactInitials(firstName, lastName);
            if (initials.length() == 0) { // Contact doesn't have avatar or name, use default avatar icon.
                holder.avatarImageView.setImageResource(R.drawable.ic_group_default);
                holder.avatarImageView.setVisibility(View.VISIBLE);
            } else {
                holder.initialsTextView.setText(initials);
                holder.prestoInitialsAvatarLayout.setVisibility(View.VISIBLE);
                holder.avatarImageView.setVisibility(View.INVISIBLE);
            }
        }
        holder.itemView.setTag(prestoContact);
    }

    /**
     * Only forwards to the interface; the list is unchanged until removeContact is called.
     */
    public void onContactRemoved(PrestoContact prestoContact) {
        mGroupParticipantInterface.onContactRemoved(prestoContact);
    }

    public void addContact(PrestoContact prestoContact) {
        // Duplicates are found with the contact's equals, so adding a contact already present does
        // nothing and triggers no refresh.
        if (!mParticipantList.contains(prestoContact)) {
            mParticipantList.add(prestoContact);
            notifyDataSetChanged();
        }
    }

    public void removeContact(PrestoContact prestoContact) {
        // Removes the first equal contact, if there is one; the full refresh runs either way.
        mParticipantList.remove(prestoContact);
        notifyDataSetChanged();
    }

    public void removeAllContacts() {
        mParticipantList.clear();
    }

    @Override
    public int getItemCount() {
        return mParticipantList.size();
    }
}
