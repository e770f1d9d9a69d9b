/*
 * Builds an HttpClient for a URL based on its scheme. http gets a stock DefaultHttpClient. https
 * gets an SSLHttpClient that sits on a thread-safe connection manager, uses strict hostname
 * checking and listens on the URL's port. Any other scheme throws IOException.
 */
package com.yahoo.platform.mobile.push.net;

import java.io.IOException;
import java.net.URL;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;

public class SNPHttpClientFactory {
    public static HttpClient getHttpClient(String url) throws Exception {
        HttpClient client = null;
        URL u = new URL(url);
        String protocol = u.getProtocol();
        // URL.getPort returns -1 when the URL names no port, which is what the <= 0 check below
        // catches.
        int port = u.getPort();
        if (protocol.equals("https")) {
            try {
                SSLSocketFactory mySSLSocketFactory = SSLSocketFactory.getSocketFactory();
                mySSLSocketFactory.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
                // Takes the default parameters from a throwaway DefaultHttpClient so the
                // connection manager and the client share the same settings.
                HttpParams params = new DefaultHttpClient().getParams();
                SchemeRegistry registry = new SchemeRegistry();
                registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                if (port <= 0) {
                    port = 443;
                }
                registry.register(new Scheme("https", mySSLSocketFactory, port));
                ClientConnectionManager cm = new ThreadSafeClientConnManager(params, registry);
                client = new SSLHttpClient(cm, params);
            } catch (Exception e) {
                throw e;
            }
        } else if (protocol.equals("http")) {
            client = new DefaultHttpClient();
        } else {
            throw new IOException("invalid url : " + url);
        }
        
        return client;
    }

}
