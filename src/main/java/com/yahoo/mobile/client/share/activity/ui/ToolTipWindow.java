package com.yahoo.mobile.client.share.activity.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Tooltips shown next to a view, each under a key so it can be dismissed by that key.
 */
public class ToolTipWindow {

    private final Context mContext;
    private final Map<String, PopupWindow> mShown = new HashMap<String, PopupWindow>();
    /** Tooltips waiting for their anchor to be in the window, by key */
    private final Map<String, Runnable> mPending = new HashMap<String, Runnable>();
    private final Map<String, View> mPendingAnchors = new HashMap<String, View>();

    public ToolTipWindow(Context context) {
        mContext = context;
    }

    /**
     * Shows the text below the anchor, replacing a tooltip shown under the same key; an anchor not
     * in the window yet (a list row being bound) gets it once it is attached.
     */
    public void showToolTip(final View anchor, final String key, final CharSequence text) {
        // The earlier tooltip is dismissed first, so a key has at most one tooltip shown or
        // pending.
        dismiss(key);
        // A popup needs the anchor's window token, so an unattached anchor is retried later.
        if (anchor.getWindowToken() == null) {
            Runnable show = new Runnable() {
                @Override
                public void run() {
                    // There is a single retry: if the anchor is still not attached, the tooltip is
                    // dropped.
                    mPending.remove(key);
                    mPendingAnchors.remove(key);
                    if (anchor.getWindowToken() != null) {
                        showToolTip(anchor, key, text);
                    }
                }
            };
            // Both maps always gain and lose a key together, and dismiss relies on this.
            mPending.put(key, show);
            mPendingAnchors.put(key, anchor);
            anchor.post(show);
            return;
        }
        TextView bubble = new TextView(mContext);
        bubble.setText(text);
        bubble.setTextColor(Color.WHITE);
        bubble.setBackgroundColor(0xee26282a);
        // The padding is 8dp; at density 2 that is 16 px.
        int padding = (int) (8 * mContext.getResources().getDisplayMetrics().density);
        bubble.setPadding(padding, padding, padding, padding);
        final PopupWindow popup = new PopupWindow(bubble, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // A touch outside the tooltip closes it.
        popup.setOutsideTouchable(true);
        bubble.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });
        popup.showAsDropDown(anchor);
        // The popup is kept under its key even after a tap closes it; dismiss checks isShowing.
        mShown.put(key, popup);
    }

    public void dismiss(String key) {
        Runnable pending = mPending.remove(key);
        if (pending != null) {
            // The anchor's queued show is cancelled so that a dismissed tooltip never appears
            // later.
            mPendingAnchors.remove(key).removeCallbacks(pending);
        }
        PopupWindow popup = mShown.remove(key);
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }
}
