/*
 * Displays one welcome page, choosing the layout from its page index: index 1 shows
 * welcome_screen_two and every other index shows welcome_screen_one. newInstance stores the index
 * both in the field and in the arguments, and onCreate reads it back from the arguments, so it
 * survives recreation by the system.
 */
package com.yahoo.presto;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class PrestoSigninFragment extends Fragment {

    private int mPage;

    public static PrestoSigninFragment newInstance(final int page) {

        PrestoSigninFragment prestoSigninFragment = new PrestoSigninFragment();
        // The page index is also kept in fragment arguments, so it is restored if the system
        // recreates the fragment.
        Bundle args = new Bundle();
        args.putInt("page", page);
        prestoSigninFragment.setArguments(args);
        prestoSigninFragment.setmPage(page);
        return prestoSigninFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The current field value is the default, so an index set with setmPage is kept when
            // the key is absent.
            mPage = getArguments().getInt("page", mPage);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Any index other than 1, for example 0 or 2, falls back to the first welcome layout.
        int layout = R.layout.welcome_screen_one;
        if (mPage == 0) {
            layout = R.layout.welcome_screen_one;
        } else if (mPage == 1) {
            layout = R.layout.welcome_screen_two;
        } else {
            layout = R.layout.welcome_screen_one;
        }

        ViewGroup view = (ViewGroup) inflater.inflate(layout, container, false);

        // Add a scroller to the big text down a ways
        TextView welcomeDescription = (TextView) view.findViewById(R.id.welcomeDescription);
        // ScrollingMovementMethod lets the description scroll inside its TextView when the text is
        // longer than the view.
        welcomeDescription.setMovementMethod(new ScrollingMovementMethod());

        return view;

    }

    /**
     * Called by newInstance; onCreate later overwrites the field from the arguments when they are
     * present.
     */
    public void setmPage(int mPage) {
        this.mPage = mPage;
    }
}
