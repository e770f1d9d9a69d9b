package com.yahoo.android.yconfig.internal;

import com.yahoo.android.yconfig.ConfigManagerError;

/**
 * Told by the fetch states how one fetch goes.
 */
public interface FetchListener {

    void onSuccess();

    void onFinished();

    void onError(ConfigManagerError error);
}
