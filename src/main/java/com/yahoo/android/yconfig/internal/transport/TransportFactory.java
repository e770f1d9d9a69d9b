package com.yahoo.android.yconfig.internal.transport;

import android.content.Context;

import com.yahoo.android.yconfig.internal.transport.cookie.CookieJar;
import com.yahoo.android.yconfig.internal.transport.cookie.SharedPreferencesCookieJar;

/**
 * Chooses the transport from the form of the endpoint string.
 */
public class TransportFactory {
    private final Context mContext;

    public TransportFactory(Context context) {
        mContext = context;
    }

    public Transport createTransport(String endPoint, ParameterProvider provider) {
        Transport transport;

        // A null endpoint uses the default asset file.
        if (endPoint == null) {
            transport = new LocalAssetsTransport(mContext);
        } else if (endPoint.startsWith("http://") || endPoint.startsWith("https://")) {
            CookieJar cookieProvider = new SharedPreferencesCookieJar(mContext);
            transport = new HttpTransport(endPoint, cookieProvider,
                    provider, mContext);
        } else {
            transport = new LocalAssetsTransport(mContext, endPoint);
        }

        return transport;
    }
}
