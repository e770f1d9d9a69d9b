/*
 * Runs a content-provider query off the main thread to read a user name and passes it to a
 * listener on the main thread. doInBackground calls queryProvider, which returns the name or null,
 * and onPostExecute delivers it.
 */
package com.yahoo.mobile.client.android.libs.feedback;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.yahoo.mobile.client.share.logging.Log;

public class BackgroundQueryProvider extends AsyncTask<Void, Void, String> {
    private Context mContext;
    private String mBackyardUsername;
    private OnQueryCompletedListener mListener;

    public BackgroundQueryProvider(Context context, OnQueryCompletedListener listener) {
        mContext = context;
        mListener = listener;
    }

    /**
     * Walks every row and overwrites mBackyardUsername with column 2 each time, so the last row
     * wins: rows "a" then "b" give "b", and a null last row gives null even if earlier rows had
     * names.
     */
    private String queryProvider() {
        Uri byuserid = Uri
                .parse("content://com.yahoo.mobile.client.android.yappstore.data.provider/byinfo");
        Cursor c = null;
        try {
            if (mContext != null) {
                c = mContext.getContentResolver().query(byuserid, null, null, null, null);
                if (c.moveToFirst()) {
                    do {
                        if (c.getString(2) != null) {
                            mBackyardUsername = c.getString(2);
                        } else {
                            mBackyardUsername = null;
                        }
                    } while (c.moveToNext());
                } else {
                    mBackyardUsername = null;
                }
            }
            return mBackyardUsername;

        } catch (SecurityException e) {
            // Missing permission to read the provider yields null instead of an exception.
            return null;
        } finally {
            if (c != null)
                c.close();
        }

    }

    @Override
    protected String doInBackground(Void... params) {
        String username = null;
        try {
            // Any other exception is logged here and the listener receives null.
            username = queryProvider();
        } catch (Exception e) {
            Log.i("BackgroundQueryProvider", "Could not obtain username from the query provider: "
                    + e);
        }
        return username;
    }

    @Override
    protected void onPostExecute(String username) {
        super.onPostExecute(username);
        if (mListener != null) {
            mListener.onQueryTaskCompleted(username);
        }
    }



}
