package com.yahoo.presto;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.yahoo.presto.adapters.BotComingSoonAdapter;
import com.yahoo.presto.adapters.BotMarketplaceAdapter;
import com.yahoo.presto.bot.BotListManager;
import com.yahoo.presto.bot.BotListManagerStatusListener;
import com.yahoo.presto.bot.LiveBotListManager;
import com.yahoo.presto.bot.PreviewBotListManager;
import com.yahoo.presto.customwidgets.ExtraSpaceFirstAndLastItemWithFlatBottomDecoration;
import com.yahoo.presto.customwidgets.ViewPagerIndicatorGroup;
import com.yahoo.presto.data.PrestoBotInfo;
import com.yahoo.presto.interfaces.PrestoConversationSelectedListener;
import com.yahoo.presto.utils.DisplayUtils;
import com.yahoo.squidi.DependencyInjectionService;

import java.util.List;

/**
 * The bot store page of the main screen (root of layout bot_marketplace): a card per live bot in a
 * pager with page dots, and the preview bots in a "coming soon" row. Choosing a bot goes to the
 * listener.
 */
public class BotMarketplaceView extends RelativeLayout implements BotListManagerStatusListener {

    private BotMarketplaceAdapter mLiveAdapter;
    private BotComingSoonAdapter mPreviewAdapter;
    private ViewPagerIndicatorGroup mIndicators;
    private LiveBotListManager mLiveBotListManager;
    private PreviewBotListManager mPreviewBotListManager;

    public BotMarketplaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must be called once after the layout is inflated. The context must be the activity: the
     * adapters start the shared-element transition from it.
     */
    public void initialize(PrestoConversationSelectedListener listener) {
        mLiveAdapter = new BotMarketplaceAdapter(getContext(), listener);
        ViewPager pager = (ViewPager) findViewById(R.id.botMarketplaceViewPager);
        pager.setAdapter(mLiveAdapter);
        mIndicators = (ViewPagerIndicatorGroup) findViewById(R.id.botMarketplaceIndicators);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The dots take the selected bot's theme, so the live adapter must hold a bot for
                // every page the pager shows.
                mIndicators.showIndicatorAtPosition(position, mLiveAdapter.getBotInfo(position).getThemeId());
            }
        });

        mPreviewAdapter = new BotComingSoonAdapter(getContext(), listener);
        RecyclerView comingSoon = (RecyclerView) findViewById(R.id.botComingSoonRecyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        comingSoon.setLayoutManager(layoutManager);
        comingSoon.addItemDecoration(new ExtraSpaceFirstAndLastItemWithFlatBottomDecoration(
                DisplayUtils.toPixels(getContext(), 8), DisplayUtils.toPixels(getContext(), 16)));
        comingSoon.setAdapter(mPreviewAdapter);

        // Shared instances. Either may already be loaded when this view starts (the app loads the
        // live list at start), which show() handles.
        mLiveBotListManager = DependencyInjectionService.getInstance(LiveBotListManager.class);
        mPreviewBotListManager = DependencyInjectionService.getInstance(PreviewBotListManager.class);
        show(mLiveBotListManager);
        show(mPreviewBotListManager);
    }

    /**
     * Shows the list if it is there, else loads it. The listener goes in before load(), which
     * tells its listeners at once when the bots come from the database.
     */
    private void show(BotListManager manager) {
        if (manager.isReady()) {
            botListReady(manager);
        } else {
            manager.addBotListManagerStatusListener(this);
            manager.load();
        }
    }

    @Override
    public void botListReady(BotListManager sender) {
        List<PrestoBotInfo> bots = sender.getOrderedBotList();
        // One listener serves both managers, and the sender tells which list arrived. A call from
        // any other manager is ignored.
        if (sender == mLiveBotListManager) {
            mLiveAdapter.setBotList(bots);
            mLiveAdapter.notifyDataSetChanged();
            // An empty list shows no dots; bots.get(0) needs at least one bot.
            if (!bots.isEmpty()) {
                mIndicators.showIndicators(bots.size(), bots.get(0).getThemeId());
            }
        } else if (sender == mPreviewBotListManager) {
            mPreviewAdapter.setBotList(bots);
            mPreviewAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void botListLoadFail(BotListManager sender) {
        // The page keeps what it shows; the next initialize loads again.
    }
}
