/*
 * Stand-in for Google Play Services (not served by any registry): a client that connects at once,
 * reporting onConnected on the main thread as the real one does.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a client whose connect posts one main-thread task that marks it connected and calls each
 * added callback's onConnected with a null hint; disconnect only clears the flag and calls no
 * callback.
 */
public abstract class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public abstract Context getContext();

    public abstract void connect();

    public abstract void disconnect();

    public abstract boolean isConnected();

    public static final class Builder {
        private final Context mContext;
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<ConnectionCallbacks>();

        public Builder(Context context) {
            mContext = context.getApplicationContext();
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            // Connecting never fails here.
            return this;
        }

        /**
         * The API is ignored and build() accepts a builder with none, unlike Play Services, whose
         * build throws when no API was added.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new Client(mContext, new ArrayList<ConnectionCallbacks>(mCallbacks));
        }
    }

    private static final class Client extends GoogleApiClient {
        private final Context mContext;
        private final List<ConnectionCallbacks> mCallbacks;
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        private volatile boolean mConnected;

        Client(Context context, List<ConnectionCallbacks> callbacks) {
            mContext = context;
            mCallbacks = callbacks;
        }

        @Override
        public Context getContext() {
            return mContext;
        }

        @Override
        public void connect() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!mConnected) {
                        mConnected = true;
                        for (ConnectionCallbacks callbacks : mCallbacks) {
                            callbacks.onConnected(null);
                        }
                    }
                }
            });
        }

        @Override
        public void disconnect() {
            mConnected = false;
        }

        @Override
        public boolean isConnected() {
            return mConnected;
        }
    }
}
