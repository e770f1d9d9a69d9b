package com.yahoo.presto.firebase;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.yahoo.presto.utils.AccountUtils;
import com.yahoo.presto.utils.Log;

public class PrestoInstanceIDListenerService extends FirebaseInstanceIdService {

    private static final String TAG = PrestoInstanceIDListenerService.class.getSimpleName();

    /**
     * Called if FCM registration token is updated.
     */
    @Override
    public void onTokenRefresh() {
        // Get new FCM registration token
        String token = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "FCM registration token refresh: " + token);

        // The registration service registers only with a "yid": the signed-in user's.
        Intent intent = new Intent(this, PrestoFCMRegistrationService.class);
        intent.setAction("com.yahoo.presto.firebase.action.REGISTER");
        intent.putExtra("token_refresh", true);
        intent.putExtra("yid", AccountUtils.getuserId(this));
        startService(intent);
    }
}
