package com.yahoo.mobile.client.share.account;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.yahoo.mobile.client.share.account.model.UserProfile;
import com.yahoo.mobile.client.share.accountmanager.AccountErrors;
import com.yahoo.mobile.client.share.accountmanager.AccountNetworkAPI;
import com.yahoo.mobile.client.share.network.HttpConnException;
import com.yahoo.mobile.client.share.util.Util;

import java.io.IOException;

/**
 *  Uploads the given Profileinfo values to the server.
 */
public class ProfileInfoUploadTask extends AsyncTask<Void, String, String> {

    private final AccountNetworkAPI mAccountNetworkAPI;
    private final IAccount mAccount;
    private final UserProfile mUserProfileInfo;
    private final Listener mUpdateProfileListener;
    private final Context mContext;
    private int mErrorCode;
    private String mErrorMessage;

    /*
     * Interface for passing results back
     */
    public static interface Listener {
        public void onSuccess(UserProfile profileInfo);
        public void onFailure(int errorCode, String errorMessage);
    }

    /**
     * Constructs a {@link ProfileInfoUploadTask} object that will upload the profile info supplied to the supplied account
     *
     * @param context Context under which the task should be executed
     * @param networkApi The {@link AccountNetworkAPI} instance to run the network API execution
     * @param account A non-null account against which the profile info should be saved
     * @param userProfileInfo A non-null profile info to be updated
     * @param updateProfileListener a {@link Listener} instance that will be notified once the upload is complete. Can be null.
     */
    public ProfileInfoUploadTask(Context context, AccountNetworkAPI networkApi, IAccount account, UserProfile userProfileInfo, Listener updateProfileListener) {
        mContext = context;
        mAccountNetworkAPI = networkApi;
        mAccount = account;

        // A missing GUID fails here in the constructor, because the GUID forms the request path. A
        // null account throws NullPointerException at this line.
        if (Util.isEmpty(mAccount.getGUID())) {
            throw new IllegalArgumentException("Guid cannot be null or empty");
        }

        mUserProfileInfo = userProfileInfo;
        mUpdateProfileListener = updateProfileListener;
    }

    private String buildRequestUrl() {
        final Uri.Builder urlBuilder = new Uri.Builder()
                .scheme("https")
                .encodedAuthority("ws.progrss.yahoo.com")
                .appendEncodedPath(String.format("progrss/v1/user/%1s/profile", mAccount.getGUID()))
                .appendQueryParameter("format", "json");

        return urlBuilder.toString();
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            String url = buildRequestUrl();

            String cookies = mAccount.buildCookiesHeader(Uri.parse(url));

            String[] lHeaders = new String[]{"Cookie", cookies};

            // A non-null return means success. The server's response body is discarded, and the
            // listener receives the profile that was sent.
            return mAccountNetworkAPI.executeJSONPost(url, lHeaders, mUserProfileInfo.toJson());

        } catch(HttpConnException ex) {
            // Server errors are mapped to a code and a localized message. Other IO failures use
            // 2200 with the raw exception message.
            mErrorCode = AccountErrors.codeForServerError(ex.getRespCode(), ex.getErrorType());
            mErrorMessage = AccountErrors.getMessage(mContext, mErrorCode);
        } catch (IOException ex) {
            mErrorCode = 2200;
            mErrorMessage = ex.getMessage();
            Log.e("ProfileInfoUploadTask", "Unable to add cookies header" + ex.toString());
        }

        // Null signals failure to onPostExecute, and the error fields were set in whichever catch
        // ran.
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        if (mUpdateProfileListener != null) {
            if (result == null) {
                mUpdateProfileListener.onFailure(mErrorCode, mErrorMessage);
            } else {
                mUpdateProfileListener.onSuccess(mUserProfileInfo);
            }
        }
    }
}
