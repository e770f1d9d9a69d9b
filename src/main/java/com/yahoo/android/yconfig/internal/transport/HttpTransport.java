/*
 * Fetches configuration by POSTing a JSON body from ParameterProvider to an HTTPS endpoint.
 * openStream makes sure a B cookie is available, opens and configures the connection, writes the
 * body, checks the status and returns the response stream. Transport.run reads that stream and
 * then calls close, which disconnects the connection kept in mConnection.
 */
package com.yahoo.android.yconfig.internal.transport;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.yahoo.android.yconfig.R;
import com.yahoo.android.yconfig.internal.transport.cookie.CookieJar;
import com.yahoo.mobile.client.android.snoopy.YIDCookie;
import com.yahoo.mobile.client.android.snoopy.YSNSnoopyError;
import com.yahoo.mobile.client.share.logging.Log;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class HttpTransport extends Transport {

    /**
     * Static, so each construction with a non-null context overwrites the value shared by every
     * instance.
     */
    private static String USER_AGENT;

    private String endpoint;

    private ParameterProvider mParameterProvider;
    private HttpsURLConnection mConnection;

    private Context mContext;

    HttpTransport(String endpoint, CookieJar cookieProvider,
                  ParameterProvider parameterProvider, Context ctx) {
        mContext = ctx;
        // With a null context no field is set, so endpoint stays null and new URL in openStream
        // throws MalformedURLException, which Transport.run records as an OTHER error.
        if (mContext != null) {
            if (endpoint != null) {
                this.endpoint = endpoint;
            }

            mParameterProvider = parameterProvider;
            // For example, SDK name X, version 1.2, Android release 13 and build ID ABC give
            // "X/1.2 (Android 13/ABC)".
            USER_AGENT = ctx.getString(R.string.YCONFIG_SDK_NAME)
                    + "/" + ctx.getString(R.string.YCONFIG_SDK_VERSION)
                    + " (Android " + Build.VERSION.RELEASE + "/" + Build.ID + ")";
        }
    }

    private void trustHostsForDevelopment(final HttpsURLConnection connection) {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            if (context != null) {
                context.init(null, new X509TrustManager[]{new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(X509Certificate[] chain,
                                                   String authType) throws CertificateException {
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] chain,
                                                   String authType) throws CertificateException {
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                }}, new SecureRandom());
                connection.setSSLSocketFactory(context.getSocketFactory());
            }
        } catch (NoSuchAlgorithmException e) {
            Log.w("YCONFIG", "NoSuchAlgorithmException");
        } catch (KeyManagementException e) {
            Log.w("YCONFIG", "KeyManagementException");
        }

        connection.setHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return hostname != null && (hostname.equals("qa-server-a.example") ||
                        hostname.equals("qa-server-b.example")) ||
                        SSLSocketFactory.STRICT_HOSTNAME_VERIFIER.verify(hostname, session);
            }
        });
    }

    protected InputStream openStream() throws IOException {
        // Ensure B Cookie is not null
        String bcookie = YIDCookie.getCachedBcookie();
        if (TextUtils.isEmpty(bcookie)) {
            // Relies on the callback completing before getBcookie returns
            final String[] cookie = new String[1];
            YIDCookie.getBcookie(new YIDCookie.SnoopyGetBcookieCallBack() {
                @Override
                public void onCompleted(final String bcookie, final YSNSnoopyError ysnSnoopyError) {
                    cookie[0] = bcookie;
                }
            });
            bcookie = cookie[0];
        }

        URL url = new URL(endpoint);
        mConnection = (HttpsURLConnection) url.openConnection();
        mConnection.setReadTimeout(10000);
        mConnection.setConnectTimeout(15000);
        mConnection.setRequestMethod("POST");
        mConnection.setRequestProperty("User-Agent", USER_AGENT);
        mConnection.setRequestProperty("Content-Type", "application/json");
        mConnection.setDoInput(true);
        mConnection.setDoOutput(true);

        // The environment comes from a string resource; STAGING or DEV, in any letter case, passes
        // the connection through trustHostsForDevelopment before any request data is sent.
        if (mContext != null) {
            final String env = mContext.getString(R.string.TRAFFIC_SPLITTER_ENV);
            if (env != null && (env.equalsIgnoreCase("STAGING")
                    || env.equalsIgnoreCase("DEV"))) {
                Log.v("YCONFIG", "Apply the workaround for hitting Dev and Staging hosts");
                trustHostsForDevelopment(mConnection);
            }
        }

        if (bcookie != null) {
            // The header needs the B= prefix: "abc" becomes "B=abc", while "B=abc" is sent
            // unchanged.
            String cookie = bcookie.startsWith("B=") ? bcookie : "B=" + bcookie;
            mConnection.setRequestProperty("Cookie", cookie);
        }

        // The writer and stream are closed before the response code is read, so the whole body is
        // flushed and sent first.
        OutputStream outputStream = mConnection.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
        writer.write(mParameterProvider.getBody());
        writer.close();
        outputStream.close();

        int code = mConnection.getResponseCode();
        // Any 4xx or 5xx status becomes an IOException, which Transport.run records as an IO error
        // and Fetching answers with a retry.
        if (code >= 400) {
            // Error
            throw new IOException("Server response code is " + code);
        }

        return mConnection.getInputStream();
    }

    /**
     * Called from Transport.run's finally block after the input stream is closed; it does nothing
     * if no connection was ever opened.
     */
    protected void close() {
        if (mConnection != null) {
            mConnection.disconnect();
        }
    }
}
