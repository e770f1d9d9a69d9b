/*
 * Shows a list picker in one of three modes chosen from the arguments. In single-choice mode, a
 * radio list is reported only when OK is pressed. In enabled-flags mode, taps on disabled entries
 * close the dialog without a report. Otherwise a plain list reports the tapped index right away.
 * The title is the "argsTitle" string, or failing that a custom header inflated from
 * "argsHeaderLayoutResId". Cancel comes either from the single-choice Cancel button or from a back
 * press or outside tap, which reaches the listener through onCancel.
 */
package com.yahoo.widget.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.yahoo.mobile.client.android.fuji.R;
import com.yahoo.mobile.client.share.util.Util;

public class GenericItemsPickerDialogFragment extends BaseDialogFragment {
    public static String TAG = "GenericItemsChoiceDialogFragments";

    private ItemsPickedListener mListener;

    public interface ItemsPickedListener {
        void onItemPicked(int which);
        void onCancel();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Can return null, so every callback below is null-guarded.
        mListener = hostListener(ItemsPickedListener.class);
        final Bundle arguments = getArguments();
        final String[] items = arguments.getStringArray("argsChoiceItems");
        final boolean[] itemsEnabledState = arguments.getBooleanArray("argsChoiceItemsState");
        // Bundle.getBoolean gives false for a missing key, so single-choice mode must be requested
        // explicitly.
        final boolean isSingleChoice = arguments.getBoolean("argsIsSingleChoice");
        // A cancelable dialog lets back and outside taps cancel it, which routes through the
        // onCancel override below.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.fuji_AlertDialogStyle).setCancelable(true);
        String title = arguments.getString("argsTitle");
        if (!Util.isEmpty(title)) {
            builder.setTitle(title);
        } else if (arguments.containsKey("argsHeaderLayoutResId")) {
            builder.setCustomTitle(LayoutInflater.from(mAppContext)
                    .inflate(arguments.getInt("argsHeaderLayoutResId"), null));
        }

        if (isSingleChoice && !Util.isEmpty(items)) {
            // Bundle.getInt gives 0 for a missing key, so the first item starts checked by
            // default.
            int checkedItem = arguments.getInt("argsCheckedItem");
            // A null item listener means a tap only moves the radio check, and the choice is read
            // when OK is pressed.
            builder.setSingleChoiceItems(items, checkedItem, null);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mListener != null) {
                        // Reports the row checked at press time; for example, with argsCheckedItem
                        // 2 and a later tap on row 0, onItemPicked receives 0.
                        mListener.onItemPicked(((AlertDialog) dialog).getListView().getCheckedItemPosition());
                    }
                    dismissAllowingStateLoss();
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mListener != null) {
                        mListener.onCancel();
                    }
                    dismissAllowingStateLoss();
                }
            });
        } else if (!Util.isEmpty(items) && !Util.isEmpty(itemsEnabledState)) {
            builder.setAdapter(new EnableDisableStateItemAdapter(getActivity(), items, itemsEnabledState),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The adapter leaves isEnabled at its default of true, so the list
                            // still reports taps on disabled rows, and this flag check drops them;
                            // the dialog closes either way.
                            if (itemsEnabledState[which]) {
                                if (mListener != null) {
                                    mListener.onItemPicked(which);
                                }
                            }
                            dismissAllowingStateLoss();
                        }
                    });

        } else {
            // Also covers single-choice requests with empty items and item lists that lack enabled
            // flags; any tap reports its index immediately.
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (mListener != null) {
                        mListener.onItemPicked(which);
                    }
                    dismissAllowingStateLoss();
                }
            });
        }

        return builder.create();
    }

    /**
     * With a listener the cancel is forwarded to it in place of the superclass handling; without
     * one the default cancel behaviour runs.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (mListener != null) {
            mListener.onCancel();
        } else {
            super.onCancel(dialog);
        }
    }

    /**
     * Draws each row with its enabled look taken from the parallel flags array. Because the count
     * comes from the flags while rows index both arrays, items must have at least as many entries
     * as flags.
     */
    private static class EnableDisableStateItemAdapter extends BaseAdapter {
        private final Context mContext;
        private final String[] mItems;
        private final boolean[] mItemsEnabledState;

        public EnableDisableStateItemAdapter(Context context, String[] items, boolean[] itemsEnabledState) {
            mContext = context;
            mItems = items;
            mItemsEnabledState = itemsEnabledState;
        }

        @Override
        public int getCount() {
            // The row count comes from the flags array rather than the items array.
            return mItemsEnabledState.length;
        }

        @Override
        public String getItem(int position) {
            return mItems[position];
        }

        @Override
        public long getItemId(int position) {
            //an item ID is not needed at this time
            return (long) 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when the list passes one; the cast relies on the inflated
            // layout's root being a TextView.
            TextView v = (TextView) convertView;

            if (v == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                v = (TextView) inflater.inflate(R.layout.fuji_generic_item_picker_dialog, parent, false);
            }
            v.setText(mItems[position]);
            // This only greys out the row; the list still delivers taps, which onCreateDialog
            // filters.
            v.setEnabled(mItemsEnabledState[position]);
            if (!mItemsEnabledState[position]) {
                v.setOnClickListener(null);
                // setOnClickListener marks a view clickable even for a null listener, so clearing
                // clickable has to come after it.
                v.setClickable(false);
            }
            return v;
        }
    }

}
