/*
 * Lays out a horizontal row of ViewPagerIndicator dots, keeps one of them selected, and colours
 * their borders from a theme looked up by id. showIndicators builds the row,
 * showIndicatorAtPosition moves the selection and can re-theme it, and both apply colours through
 * setTheme.
 */
package com.yahoo.presto.customwidgets;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.yahoo.presto.R;
import com.yahoo.presto.theme.Theme;
import com.yahoo.presto.theme.ThemeManager;
import com.yahoo.squidi.DependencyInjectionService;

import java.util.ArrayList;

public class ViewPagerIndicatorGroup extends LinearLayout {

    private ArrayList<ViewPagerIndicator> mIndicators = new ArrayList<>();
    /**
     * Index of the selected dot. It is not reset when the row is rebuilt, so the new row selects
     * the same index.
     */
    private int mActiveIndicator = 0;
    private final int mDefaultColor;
    private ThemeManager mThemeManager;

    public ViewPagerIndicatorGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mDefaultColor = ContextCompat.getColor(context, R.color.presto_blue);
        this.mThemeManager = DependencyInjectionService.getInstance(ThemeManager.class);
        setOrientation(HORIZONTAL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void showIndicators(int nIndicators, String defaultThemeId) {
        // A different count replaces the indicators with that many new ones.
        if (mIndicators.size() != nIndicators) {
            removeAllViews();
            mIndicators.clear();
            for (int i = 0; i < nIndicators; i++) {
                ViewPagerIndicator pagerIndicator = new ViewPagerIndicator(getContext(), null);
                LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                // Margins are in pixels: every dot, the first included, gets 5 on its left.
                lp.setMargins(5, 0, 0, 0);
                addView(pagerIndicator, lp);
                mIndicators.add(pagerIndicator);
            }
            setTheme(defaultThemeId);
            // Throws IndexOutOfBoundsException when nIndicators is zero or not greater than
            // mActiveIndicator.
            mIndicators.get(mActiveIndicator).setSelected(true);
        }
    }

    public void showIndicatorAtPosition(int pos, String presentationId) {
        if (presentationId != null) {
            setTheme(presentationId);
        }
        // pos must be a valid index. The theme is applied even when the selection does not move.
        if  (pos != mActiveIndicator) {
            mIndicators.get(mActiveIndicator).setSelected(false);
            mIndicators.get(pos).setSelected(true);
            mActiveIndicator = pos;
        }
    }

    private void setTheme(String presentationId) {
        if (presentationId != null) {
            Theme theme = mThemeManager.get(presentationId);
            if (theme != null) {
                for (ViewPagerIndicator indicator : mIndicators) {
                    // A theme without a bot foreground colour falls back to the default blue. An
                    // unknown id leaves every border colour as it was.
                    Integer themeColor = theme.getMessageScreen().botForegroundColor;
                    if (themeColor != null) {
                        indicator.setBorderColor(themeColor);
                    } else {
                        indicator.setBorderColor(mDefaultColor);
                    }
                    indicator.invalidate();
                }
            }
        }
    }
}
