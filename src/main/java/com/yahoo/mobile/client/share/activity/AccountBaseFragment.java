package com.yahoo.mobile.client.share.activity;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * Base of the account screens' fragments: keeps the application context once attached.
 */
public class AccountBaseFragment extends Fragment {

    protected Context mAppContext;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The application context does not keep the activity alive after detach. It is null until
        // onAttach.
        mAppContext = activity.getApplicationContext();
    }
}
