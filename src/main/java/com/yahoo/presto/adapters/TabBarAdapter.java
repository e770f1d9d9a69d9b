/*
 * Builds the two tab views, CHATS and BOTS, from three parallel arrays indexed by tab position:
 * titles, normal icons and greyed icons. getView inflates a fresh tab on every call and remembers
 * it per position. setPositionDisabled and setPositionEnabled restyle that remembered view, so
 * they work only after getView has run for that position.
 */
package com.yahoo.presto.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.yahoo.presto.R;

public class TabBarAdapter extends BaseAdapter {
    private Context mContext;
    private String[] tabTitles = {"CHATS", "BOTS" };
    private int[] imageResId = {R.drawable.ic_chat, R.drawable.ic_bots};
    private int[] disabledImageResId = {R.drawable.ic_chat_deselect, R.drawable.ic_bots_deselect};
    /**
     * Sized for the two tabs; each slot holds the view most recently returned by getView for that
     * position.
     */
    private View[] tabViews = new View[2];

    public TabBarAdapter(Context context) {
        mContext = context;
    }

    public int getCount() {
        return tabTitles.length;
    }

    public Object getItem(int position) {
        return tabTitles[position];
    }

    public long getItemId(int position) {
        // Every tab reports the same id.
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v =  LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_tab, null);
        TextView tv = (TextView) v.findViewById(R.id.tabTextView);
        tv.setText(tabTitles[position]);
        Typeface tf = Typeface.createFromAsset(mContext.getAssets(), "fonts/dosisBold.ttf");
        tv.setTypeface(tf);
        ImageView img = (ImageView) v.findViewById(R.id.tabImageView);
        img.setImageResource(imageResId[position]);
        this.tabViews[position] = v;
        return v;
    }


    public void setPositionDisabled(int position) {
        View v = this.tabViews[position];
        TextView tv = (TextView) v.findViewById(R.id.tabTextView);
        // The disabled look is a half-transparent title plus the greyed icon; setPositionEnabled
        // restores full opacity and the normal icon.
        tv.setAlpha(0.5f);
        ImageView img = (ImageView) v.findViewById(R.id.tabImageView);
        img.setImageResource(disabledImageResId[position]);
    }

    public void setPositionEnabled(int position) {
        View v = this.tabViews[position];
        TextView tv = (TextView) v.findViewById(R.id.tabTextView);
        tv.setAlpha(1);
        ImageView img = (ImageView) v.findViewById(R.id.tabImageView);
        img.setImageResource(imageResId[position]);
    }
}
