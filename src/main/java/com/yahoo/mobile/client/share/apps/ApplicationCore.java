package com.yahoo.mobile.client.share.apps;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.yahoo.mobile.client.share.logging.ExternalConfigBase;
import com.yahoo.mobile.client.share.logging.Log;

/**
 * Base application for Yahoo Android Lib projects.
 */
public class ApplicationCore extends Application {

    //for versioning stuff
    public static String makeVersionString(Context context) {
        // Returns null when the context is null or the package cannot be found.
        String versionName = null;

        if(context != null) {
            PackageInfo pi;
            try {
                pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                // Example: versionName "2.1" with versionCode 42 gives "2.1.42". A null
                // versionName gives "null.42".
                versionName = pi.versionName + "." + pi.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("ApplicationCore", "Incoming context is null in makeVersionString");
        }
        return versionName;
    }

    // UserAgent Container instance
    private UserAgentContainer mUAC;
    /**
     * @return the UserAgent Container created in onCreate()
     */
    public UserAgentContainer getUAC() {
        // Null until onCreate has run.
        return mUAC;
    }
    /**
     * UserAgent Container, holds a UserAgent provider and the Context it was built from.
     * The provider is rebuilt when a different Context is passed in.
     */
    public static class UserAgentContainer {
        //private
        private Context mContext;
        /**
         * Cached provider; it is rebuilt only when a different Context is passed in.
         */
        private DefaultUserAgentProvider mUserAgentProvider;
        /**
         * constructor
         * @param context
         */
        public UserAgentContainer(Context context) {
            mUserAgentProvider = new DefaultUserAgentProvider(context);
            mContext = context;
        }
        /**
         * Get user agent - deprecated, kept alongside the Context-only variant
         *
         * @param forUAPhone - ignored
         * @return the user agent, or null if caller is null
         */
        @Deprecated
        public String getUserAgent(boolean forUAPhone, Context caller) {
            // The flag has no effect.
            return getUserAgent(caller);
        }
        /**
         * Get user agent
         * @return the user agent, or null if caller is null
         */
        public String getUserAgent(Context caller) {
            String result = null;
            if(caller!=null) {
                // Contexts are compared by identity, so any other Context object, even from the
                // same app, rebuilds the provider.
                if(mContext != caller) {
                    mContext = caller; //use passed-in instead
                    mUserAgentProvider = null;
                }
                if (mUserAgentProvider == null) { //lazy
                    mUserAgentProvider = new DefaultUserAgentProvider(caller);
                }
                result = mUserAgentProvider.getUserAgent();
            }
            return result;
        }
    }//UserAgentContainer

//--------------------------------------------
// override
//--------------------------------------------

    @Override
    public void onCreate() {
        // Order matters here: the Log must exist before the external config, and both before the
        // user agent, so that their output is logged.
        super.onCreate();

        // initialize Log first thing, so anything else that happens here gets logged
        Log.Initialize(this);

        // Create ExternalConfig right after the Log
        ExternalConfigBase.getInitializedInstance(this);

        mUAC = new UserAgentContainer(this);
        // This call builds the user agent string up front, at start-up.
        mUAC.getUserAgent(false, this);

        // This task is constructed but never executed.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                Log.v("ApplicationCore", "Init AsyncTask");
                return null;
            }
        };
    }
}//ApplicationCore
