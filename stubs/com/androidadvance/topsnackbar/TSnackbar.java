/*
 * Stand-in for TSnackbar (not served by any registry): the design library's Snackbar, whose view
 * holds the snackbar_text TextView, as the real one's does.
 */
package com.androidadvance.topsnackbar;

import android.support.design.widget.Snackbar;
import android.view.View;

public final class TSnackbar {

    public static final int LENGTH_INDEFINITE = Snackbar.LENGTH_INDEFINITE;
    public static final int LENGTH_SHORT = Snackbar.LENGTH_SHORT;
    public static final int LENGTH_LONG = Snackbar.LENGTH_LONG;

    private final Snackbar mSnackbar;

    private TSnackbar(Snackbar snackbar) {
        mSnackbar = snackbar;
    }

    public static TSnackbar make(View view, CharSequence text, int duration) {
        // Placed as a Snackbar, not at the screen's top like TSnackbar.
        return new TSnackbar(Snackbar.make(view, text, duration));
    }

    public static TSnackbar make(View view, int resId, int duration) {
        return new TSnackbar(Snackbar.make(view, resId, duration));
    }

    public View getView() {
        return mSnackbar.getView();
    }

    public void show() {
        mSnackbar.show();
    }

    public void dismiss() {
        mSnackbar.dismiss();
    }

    public boolean isShown() {
        return mSnackbar.isShown();
    }
}
