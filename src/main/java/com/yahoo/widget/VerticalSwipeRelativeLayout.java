package com.yahoo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The draggable top layer of a {@link VerticalSwipeLayout}, declared in XML as its one child. Its
 * first child must be the WebView whose scroll position decides when the layer may be dragged.
 */
public class VerticalSwipeRelativeLayout extends RelativeLayout {

    public VerticalSwipeRelativeLayout(Context context) {
        super(context);
    }

    /**
     * The layout inflater uses this two-argument constructor when the layout is declared in XML.
     */
    public VerticalSwipeRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
