/*
 * Supplies the two pages of the main view pager. Page 0 is the conversation chooser, wired to the
 * shared chooser adapter and the selected and deleted listeners. Page 1 is the bot marketplace,
 * wired to the selected listener. Each page's key object is the inflated view itself. The
 * empty-chats warning can be requested before or after page 0 exists: the flag is stored, applied
 * at once to a built chooser view, and applied again when page 0 is inflated later.
 */
package com.yahoo.presto.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.yahoo.presto.BotMarketplaceView;
import com.yahoo.presto.PrestoConversationChooserView;
import com.yahoo.presto.R;
import com.yahoo.presto.interfaces.PrestoConversationDeletedListener;
import com.yahoo.presto.interfaces.PrestoConversationSelectedListener;

public class PrestoMainPagerAdapter extends PagerAdapter {

    private Context mContext;
    private PrestoConversationChooserAdapter mPrestoConversationChooserAdapter;
    private PrestoConversationSelectedListener mPrestoConversationSelectedListener;
    private PrestoConversationDeletedListener prestoConversationDeletedListener;
    /**
     * Set only when page 0 is inflated with a chooser view as its root; it is null before that, so
     * the warning methods must check it.
     */
    private PrestoConversationChooserView prestoConversationChooserView;
    /** Whether the chats page should show the empty warning, kept for when page 0 is built. */
    private boolean emptyWarning;

    public PrestoMainPagerAdapter(
            Context context,
            PrestoConversationChooserAdapter prestoConversationChooserAdapter,
            PrestoConversationSelectedListener prestoConversationSelectedListener,
            PrestoConversationDeletedListener prestoConversationDeletedListener) {
        mContext = context;
        mPrestoConversationChooserAdapter = prestoConversationChooserAdapter;
        mPrestoConversationSelectedListener = prestoConversationSelectedListener;
        this.prestoConversationDeletedListener = prestoConversationDeletedListener;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // An identity check is enough because instantiateItem returns the page view itself as the
        // key object.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        View view = null;
        // Positions other than 0 and 1 add nothing and return null; getCount keeps the pager to
        // those two.
        switch (position) {
            case 0:
                view = instantiateChatDirectoryView(inflater, container);
                container.addView(view);
                break;
            case 1:
                view = instantiateMarketPlaceView(inflater, container);
                container.addView(view);
                break;
        }
        return view;
    }

    public void showEmptyWarning() {
        // The chooser view exists only after page 0 has been instantiated; a warning asked for
        // earlier is shown when it is built.
        emptyWarning = true;
        if (this.prestoConversationChooserView != null) {
            this.prestoConversationChooserView.showEmptyWarning();
        }
    }

    public void hideEmptyWarning() {
        // Clearing the flag keeps a later rebuild of page 0 from showing a warning that was
        // withdrawn.
        emptyWarning = false;
        if (this.prestoConversationChooserView != null) {
            this.prestoConversationChooserView.hideEmptyWarning();
        }
    }

    @Override
    public int getCount() {
        return 2;
    }

    public View instantiateChatDirectoryView(LayoutInflater inflater, ViewGroup container) {

        View view = inflater.inflate(R.layout.chat_chooser, container, false);
        // The cast and wiring happen only if the layout root is a chooser view; otherwise the view
        // is returned untouched and the warning calls have no target.
        if (view instanceof PrestoConversationChooserView) {
            prestoConversationChooserView = (PrestoConversationChooserView) view;
            prestoConversationChooserView.initialize(
                    mPrestoConversationChooserAdapter,
                    mPrestoConversationSelectedListener,
                    prestoConversationDeletedListener);
            // Applies a warning that was requested before this page existed.
            if (emptyWarning) {
                prestoConversationChooserView.showEmptyWarning();
            }
        }
        return view;
    }

    public View instantiateMarketPlaceView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.bot_marketplace, container, false);
        if (view instanceof BotMarketplaceView) {
            BotMarketplaceView prestoBotMarketplaceView = (BotMarketplaceView)view;
            prestoBotMarketplaceView.initialize(mPrestoConversationSelectedListener);
        }
        return view;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title;
        switch (position) {
            case 0:
                title = mContext.getString(R.string.chat);
                break;
            case 1:
            // Any position other than 0 gets the bots title.
            default:
                title = mContext.getString(R.string.bots);
                break;
        }
        return title;
    }
}
