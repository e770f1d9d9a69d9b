/*
 * Scales each ViewPager page and fades its indicator according to the page's position, so the page
 * at position 1 is full size with an opaque indicator. Pages further from 1 shrink toward 0.68 and
 * their indicators fade out. The indicator view is looked up once per page and then cached in that
 * page's tag.
 */
package com.yahoo.mobile.client.share.activity;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.yahoo.mobile.client.android.libs.account.R;

public class AvatarPageTransformer implements ViewPager.PageTransformer {

    private static final float ACCOUNT_CHANGE_AVATAR_MIN_SCALE = 0.68f;

    @Override
    public void transformPage(View view, float position) {

        View indicator;
        // Any non-null tag is taken to be the cached indicator view.
        if (view.getTag() == null) {
            indicator = view.findViewById(R.id.account_change_avatar_indicator);
            view.setTag(indicator);
        } else {
            indicator = (View) view.getTag();
        }

        if (position < 0 || position > 2) { // off-screen to the left || off-screen to the right
            view.setScaleX(ACCOUNT_CHANGE_AVATAR_MIN_SCALE);
            view.setScaleY(ACCOUNT_CHANGE_AVATAR_MIN_SCALE);

            indicator.setAlpha(0.0f);

            view.invalidate();

        } else {
            // Example: at position 1.5 the scale is 1 - 0.5 * 0.32 = 0.84 and alpha is 0.5; at 0
            // or 2 the scale reaches the 0.68 minimum and alpha reaches 0, matching the off-screen
            // branch.
            float scale = 1 - Math.abs(position - 1) * 0.32f;
            float alpha = 1 - Math.abs(position - 1) * 1.f;
            view.setScaleX(scale);
            view.setScaleY(scale);
            indicator.setAlpha(alpha);

            view.invalidate();
        }
    }
}
