package com.yahoo.presto.infinitescroll;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.yahoo.presto.R;
import com.yahoo.presto.utils.Log;

/**
 * A RecyclerView scroll listener to get the current scroll status, and the useful information
 * For the ease of use to the child class, the parent class provides the following information
 * 1.   onLoadMore
 *
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {
    // The minimum amount of items to have below your current scroll position
    // before loading more.
    public static int visibleThreshold = 1;
    // The total number of items in the dataset after the last load
    private int previousTotalItemCount = 0;
    // True if we are still waiting for the last set of data to load.
    private boolean loading = true;
    private LinearLayoutManager mLinearLayoutManager;
    // Sets the starting page index
    private int startingPageIndex = 0;
    private int currentPage = 0;

    private int currentScrollState;

    private int containerTop;
    private int[] containerCoords = new int[2];
    private RecyclerView msgRecyclerView;
    private int[] viewCoords = new int[2];
    private int curX = 0;
    private int curY = 0;

    public EndlessRecyclerViewScrollListener(LinearLayoutManager linearLayoutManager, RecyclerView msgRecyclerView) {
        mLinearLayoutManager = linearLayoutManager;
        this.msgRecyclerView = msgRecyclerView;
        this.msgRecyclerView.getLocationInWindow(containerCoords);
        Context context = msgRecyclerView.getContext();
        int toolBarPx = context.getResources().getDimensionPixelSize(R.dimen.md_action_bar_height);
        containerTop = containerCoords[1] + toolBarPx;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        curX +=dx;
        curY +=dy;

        int firstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();
        int visibleItemCount = view.getChildCount();
        int totalItemCount = mLinearLayoutManager.getItemCount();

        // A shrinking item count means the list was reset, so paging restarts at the starting
        // index. An empty list also re-arms loading, so the first items that arrive clear it.
        if (totalItemCount < previousTotalItemCount) {
            this.currentPage = this.startingPageIndex;
            this.previousTotalItemCount = totalItemCount;
            if (totalItemCount == 0) {
                this.loading = true;
            }
        }

        // Loading ends only once the item count grows past the last recorded total.
        if (loading && (totalItemCount > previousTotalItemCount)) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }

        // Triggers when the items left below the view are within the threshold. For example, with
        // 20 items, 5 visible and the first visible at 14: 20 - 5 = 15 <= 14 + 1, so the next page
        // is requested.
        if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
            currentPage++;
            onLoadMore(currentPage, totalItemCount);
            loading = true;
        }
    }

    // Defines the process for actually loading more data based on page
    public abstract void onLoadMore(int page, int totalItemCount);

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        currentScrollState = newState;
        Log.d("video", currentScrollState + "");
    }

    public int firstVisibleItem() {
        return mLinearLayoutManager.findFirstVisibleItemPosition();
    }

    /**
     * Despite the name, this returns the first visible item's bottom edge minus the layout height.
     * It throws a NullPointerException when no item is visible, because findViewByPosition then
     * returns null.
     */
    public int firstVisbleItemOffset() {
        int firstItem = mLinearLayoutManager.findFirstVisibleItemPosition();
        View firstItemView = mLinearLayoutManager.findViewByPosition(firstItem);
        int lastItemOffset = firstItemView.getBottom() - mLinearLayoutManager.getHeight();
        return lastItemOffset;
    }
}
