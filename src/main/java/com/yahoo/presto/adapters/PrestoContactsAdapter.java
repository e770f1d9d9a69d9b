/*
 * Feeds a RecyclerView of PrestoContact rows. Each row shows the contact's combined name in a
 * bundled font and the user id. The avatar is the contact's bitmap, else their initials, else a
 * default group icon. A click listener is attached once per inflated row; it reads the contact
 * from the item view's tag, which onBindViewHolder sets, and passes it through onContactAdded to
 * the PrestoGroupParticipantInterface. The list is changed through addContact, removeContact,
 * setContactList and removeContactByYid; the first three trigger a full refresh.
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
import com.yahoo.presto.viewholders.PrestoContactsViewHolder;

import java.util.ArrayList;
import java.util.List;

public class PrestoContactsAdapter extends RecyclerView.Adapter<PrestoContactsViewHolder> {

    /**
     * Overwritten on every onCreateViewHolder, so it refers only to the most recently inflated
     * row.
     */
    private View mContextView;
    private Context mContext;
    private PrestoGroupParticipantInterface mGroupParticipantInterface;
    private List<PrestoContact> mContactList = new ArrayList<>();

    public PrestoContactsAdapter(Context context, PrestoGroupParticipantInterface groupParticipantInterface) {
        this.mContext = context;

        this.mGroupParticipantInterface = groupParticipantInterface;
    }

    @Override
    public PrestoContactsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        mContextView = LayoutInflater.from(parent.getContext()).inflate(R.layout.presto_contact, parent, false);
        // Set once per inflated row; because the contact comes from the tag, a recycled row
        // reports whichever contact was bound to it last.
        mContextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrestoContact contact = (PrestoContact) v.getTag();

                //Delegate the action to the observer
                onContactAdded(contact);
            }
        });
        return new PrestoContactsViewHolder(mContextView);

    }

    @Override
    public void onBindViewHolder(PrestoContactsViewHolder holder, int position) {

        PrestoContact prestoContact = mContactList.get(position);

        String firstName = prestoContact.getFirstName();
        String lastName = prestoContact.getLastName();
        // PrestoContactUtils builds the displayed name from the first and last names.
        holder.nameTextView.setText(PrestoContactUtils.contactName(firstName, lastName));

        // set the font
        Typeface tf = Typeface.createFromAsset(holder.nameTextView.getContext().getAssets(),
                "fonts/dosisBold.ttf");

        holder.nameTextView.setTypeface(tf);

        holder.userIdTextView.setText(prestoContact.getUserId());

        // Set the appropriate Bitmap for the Contact:
        Bitmap avatarBitmap = prestoContact.getAvatarBitmap();

        // Do we have an Avatar?
        if (avatarBitmap != null) {
            holder.avatarImageView.setImageBitmap(avatarBitmap);
            holder.avatarImageView.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the hidden view's space, so both avatar forms
            // occupy the same slot.
            holder.prestoInitialsAvatarLayout.setVisibility(View.INVISIBLE);
        }
        // No avatar
        else {
            // Does the contact have initials?
            String contactInitials = PrestoContactUtils.contactInitials(firstName, lastName);
            // Empty initials, as the utility returns them, select the default group icon instead
            // of the initials badge.
            if (contactInitials.length() == 0) {
                // No initials. Set the default Avatar
                holder.avatarImageView.setImageResource(R.drawable.ic_group_default);

                holder.avatarImageView.setVisibility(View.VISIBLE);
            } else {
                // Display their initials:
                holder.initialsTextView.setText(contactInitials);

                holder.prestoInitialsAvatarLayout.setVisibility(View.VISIBLE);
                // Initials replace the image view in the same slot.
                holder.avatarImageView.setVisibility(View.INVISIBLE);
            }
        }
        // Only the last row hides its dotted line.
        holder.dottedLineImageView.setVisibility(position == mContactList.size() - 1 ? View.INVISIBLE : View.VISIBLE);

        // Set the contact as the view's tag for the click listener.
        holder.itemView.setTag(prestoContact);
    }

    @Override
    public int getItemCount() {
        return mContactList.size();
    }

    /**
     * Row clicks pass through here, so this is the single point where a selection leaves the
     * adapter.
     */
    public void onContactAdded(PrestoContact contact) {

        mGroupParticipantInterface.onContactAdded(contact);
    }

    public void addContact(PrestoContact prestoContact) {
        // Appends without a duplicate check and refreshes the whole list.
        mContactList.add(prestoContact);

        notifyDataSetChanged();
    }

    public void removeContact(PrestoContact prestoContact) {

        // Ensure the contact is in the list being removed from
        if (mContactList.contains(prestoContact)) {

            // Removes the first equal element; the contains check skips the refresh when there is
            // nothing to remove.
            mContactList.remove(prestoContact);

            notifyDataSetChanged();
        }
    }

    // Removes a contact for the passed in YID.
    public void removeContactByYid(String yid) {
        // Iteration stops right after the removal, so the loop does not continue over a modified
        // list; this method does not notify the view itself.
        if (mContactList.size() > 0) {
            for (PrestoContact contact : mContactList) {
                if (contact.getUserId().equals(yid)) {
                    mContactList.remove(contact);
                    break;
                }
            }
        }
    }

    public void setContactList(List<PrestoContact> contactList) {
        mContactList.clear();
        // Copies the elements into the adapter's own list and refreshes.
        mContactList.addAll(contactList);
        notifyDataSetChanged();
    }
}
