/*
 * Makes the push socket use TLS and trust only one certificate packaged as a raw resource. The
 * constructor loads trust managers from that certificate once per process and caches them in a
 * static field. createSocket builds a TLSv1 context from them for each new connection. connect
 * wraps the inherited connect in the SSLLock class lock that SSLHttpClient also uses.
 */
package com.yahoo.platform.mobile.push.net;

import android.content.Context;

import com.yahoo.platform.mobile.crt.service.push.R;
import com.yahoo.platform.mobile.push.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SSLSNPSocket extends DefaultSNPSocket {

    final TrustManager[] trustManagers;

    /**
     * Set only after a successful load, so a failed load is tried again the next time an instance
     * is constructed.
     */
    private static TrustManager[] defaultTrustManager = null;

    public SSLSNPSocket(Context context) {
        trustManagers = loadDefaultTrustManagers(context);
    }

    /**
     * Takes the SSLLock class lock first and then the instance lock inside super.connect. close
     * takes only the instance lock.
     */
    public boolean connect(String ip, int port) {
        boolean ret;
        if (Log.sLevel <= 3)
            Log.d("SSLSNPSocket", "connect(): enter, ip=" + ip + ", port=" + port);
        synchronized (SSLLock.class) {
            ret = super.connect(ip, port);
        }
        if (Log.sLevel <= 3)
            Log.d("SSLSNPSocket", "connect(): exit, ip=" + ip + ", port=" + port);
        return ret;
    }

    @Override
    protected Socket createSocket(String ip, int port) throws UnknownHostException, IOException {
        if (Log.sLevel <= 4) {
            Log.i("SSLSNPSocket", "create ssl Socket : ip = " + ip + ", port = " + port);
        }

        mIsSSL = true;

        try {
            SSLContext sslContext = SSLContext.getInstance("TLSv1");
            // If loading the certificate failed, trustManagers is null, and SSLContext.init then
            // falls back to the platform's installed trust managers.
            sslContext.init(null, trustManagers, null);

            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            Socket sslSocket = sslSocketFactory.createSocket();
            // Connects with a 30000 ms timeout instead of blocking indefinitely. The TLS handshake
            // itself begins on the first read or write.
            sslSocket.connect(new InetSocketAddress(ip, port), 30000);

            return sslSocket;
        } catch (NoSuchAlgorithmException e) {
            // Wrapping these checked exceptions as IOException lets initSocket's IOException
            // branch handle them.
            throw new IOException("NoSuchAlgorithmException : " + e.toString());
        } catch (KeyManagementException e) {
            throw new IOException("KeyManagementException : " + e.toString());
        }
    }

    /**
     * Returns the cached trust managers when they are already loaded. Otherwise it returns the
     * newly built array, or null if any step throws.
     */
    private static TrustManager[] loadDefaultTrustManagers(Context context) {
        if (defaultTrustManager != null) {
            return defaultTrustManager;
        }
        InputStream inStream = null;
        try {
            inStream = context.getResources().openRawResource(R.raw.cert);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) cf.generateCertificate(inStream);

            // keyStore
            KeyStore trustStore = KeyStore.getInstance("BKS");
            // Loading with null creates an empty in-memory keystore, so the single certificate
            // entry below becomes the only trust anchor.
            trustStore.load(null, null);
            trustStore.setCertificateEntry("ysnpcs", cert);

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // The resulting trust managers accept only certificate chains that lead to that one
            // packaged certificate.
            tmf.init(trustStore);

            if (Log.sLevel <= 3) {
                Log.d("SSLSNPSocket", "loadTrustManagersFromCert OK");
            }
            defaultTrustManager = tmf.getTrustManagers();
        } catch (Exception e) {
            if (Log.sLevel <= 6) {
                Log.e("SSLSNPSocket", "loadTrustManagersFromCert exception : " + e);
            }
        } finally {
            if (inStream != null)
                try {
                    inStream.close();
                } catch (IOException e2) {
                }
        }
        return defaultTrustManager;
    }
}
