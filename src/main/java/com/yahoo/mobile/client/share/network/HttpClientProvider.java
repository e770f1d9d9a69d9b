package com.yahoo.mobile.client.share.network;

import android.content.Context;
import android.net.SSLCertificateSocketFactory;
import android.net.SSLSessionCache;

import com.yahoo.mobile.client.share.logging.Log;

import org.apache.http.HttpVersion;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.AbstractHttpParams;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * The HttpClientProvider component implements the {@link IHttpClientProvider} interface and
 * provides an {@link AbstractHttpClient} implementation that implements SSL caching. If the SSL caching factory is
 * not available then a standard SSL socket factory will be used instead.
 * <p>
 * The default {@link org.apache.http.params.HttpParams} object uses HTTP 1.1 instead of HTTP 1.0.
 * <p>
 * To set default values on the stale connection checker, connection timeout, or socket read timeout then supply
 * an {@link org.apache.http.params.HttpParams} object to the {@link HttpClientProvider#setHttpParams(AbstractHttpParams)} method. Otherwise, all default values will
 * be used. Then call the {@link #getHttpClient()} to get a {@link AbstractHttpClient} object.
 * <p>
 * SSL caching will improve performance since it 
 * will not have to renegotiate a session.
 */
public class HttpClientProvider implements IHttpClientProvider {

    private static final String TAG = "HttpClientProvider";
    
    /** The default timeout for the connection. Can be overriden. */
    private static final int CONNECTION_TIMEOUT = 60000;
    /** The default timeout to read from a socket. Can be overriden. */
    private static final int SO_TIMEOUT = (5 * 60 * 1000);
    /** Socket buffer size for a socket. Can be overriden. */
    private static final int SOCKET_BUFFER_SIZE = 8192;
    /** Stale connection checking. Can be overriden. */
    private static final boolean STALE_CHECKING_ENABLED = true;
    /** Default port for a HTTP socket. Can be overriden. */
    public static final int HTTP_PORT = 80;
    /** Default port for a HTTPS socket. Can be overriden. */
    public static final int HTTPS_PORT = 443;
    /** Default name for the HTTP scheme. */
    public static final String HTTP_SCHEME      = "http";
    /** Default name for the HTTPS scheme. */
    public static final String HTTPS_SCHEME     = "https";
    
    private Context context                     = null;
    private AbstractHttpParams _HttpParams       = null;
    private SchemeRegistry _SchemeRegistry       = null;

    
    public HttpClientProvider(Context context) {
             
        // Only the application context is kept, so holding this provider does not retain an
        // Activity.
        if (context == null) {
            throw new IllegalArgumentException(
                "The context object can not be null."
            );
        }
        this.context = context.getApplicationContext();
    }
    
    public void setHttpParams(final AbstractHttpParams params) {
        
        this._HttpParams = params;
    }
    
    public AbstractHttpParams getHttpParams() {
        
        return _HttpParams;
    }
        
    public void setSchemeRegistry(final  SchemeRegistry schemeRegistry) {
        
        this._SchemeRegistry = schemeRegistry;
    }
    
    public SchemeRegistry getSchemeRegistry() {
        
        return this._SchemeRegistry;
    }
    
    public AbstractHttpClient getHttpClient() {
        
        // Defaults are filled in only when nothing was set. Params set after the first call affect
        // only clients built after that point, and a caller's own params object is used as given,
        // without the default timeouts.
        if (_HttpParams == null) {
            setDefaultHttpParams();
        }        
        
        if (_SchemeRegistry == null) {
            setDefaultSchemeRegistry();
        }
        
        // The thread-safe manager lets the returned client be shared by threads issuing requests
        // concurrently.
        final ClientConnectionManager connManager = new ThreadSafeClientConnManager(
            _HttpParams, 
            _SchemeRegistry
        );

        return new DefaultHttpClient(
            connManager, 
            _HttpParams
        );
    }

    private SocketFactory getHttpsSocketFactory(final Context context) { 
        
        SocketFactory socketFactory = null;
        
        try {
            
            final SSLSessionCache sessionCache     = new SSLSessionCache(context);
            // The socket factory's handshake timeout reuses CONNECTION_TIMEOUT (60000 ms). The
            // session cache lets later HTTPS connections resume sessions instead of renegotiating.
            socketFactory                          = SSLCertificateSocketFactory.getHttpSocketFactory(
                CONNECTION_TIMEOUT, 
                sessionCache
           );
        } catch (Exception e) {
            
            if (Log.sLogLevel <= 6) {
                Log.e(TAG, 
                    "The SSLCertificateSocketFactory is unavailable to " + 
                    "get an SSL session caching socket factory: falling back " +
                    "to a non-caching SSL socket factory.",
                    e
               );
            }
            
            // The fallback does not cache SSL sessions. Either way a non-null factory is returned
            // for the https scheme.
            socketFactory                      = SSLSocketFactory.getSocketFactory();
        } 
        
        return socketFactory;
    }    
 
    private void setDefaultHttpParams() {
    
        // The warning fires only when this is called with params already set; getHttpClient never
        // does that.
        if (_HttpParams != null) {
            if (Log.sLogLevel <= 5) {
                Log.w(TAG,
                    "The HttpParams object is already defined and will be overwritten with the default parameters."
                );
            }
        }
        
        _HttpParams = new BasicHttpParams();
        
        // Use HTTP 1.1 instead of 1.0 per RFC 2616.
        HttpProtocolParams.setVersion(_HttpParams, HttpVersion.HTTP_1_1);
        // SO_TIMEOUT is 5 * 60 * 1000 = 300000 ms, five minutes between reads.
        HttpProtocolParams.setContentCharset(_HttpParams, "UTF-8");
        
        // Check stale connections
        HttpConnectionParams.setStaleCheckingEnabled(_HttpParams, STALE_CHECKING_ENABLED);

        // Connection timeout
        HttpConnectionParams.setConnectionTimeout(_HttpParams, CONNECTION_TIMEOUT);
        
        // Socket read timeout. Throws a java.io.InterruptedIOException.
        HttpConnectionParams.setSoTimeout(_HttpParams, SO_TIMEOUT);
        
        // Socket buffer size.
        HttpConnectionParams.setSocketBufferSize(_HttpParams, SOCKET_BUFFER_SIZE);        
    }
    
    
    private void setDefaultSchemeRegistry() {

        if (_SchemeRegistry != null) {
            if (Log.sLogLevel <= 5) {
                Log.w(TAG,
                    "The SchemeRegistry object is already defined and will be overwritten with the default socket factories for HTTP and HTTPS."
                );
            }
        }
        // Builds a fresh registry with http on 80 and https on 443, replacing any existing one.
        _SchemeRegistry = new SchemeRegistry();
        
        // Register the default HTTP socket factory.
        _SchemeRegistry.register(
            new Scheme(
                HTTP_SCHEME, 
                PlainSocketFactory.getSocketFactory(),
                HTTP_PORT
            )
       );
        
        // Register the default HTTPS socket factory.
        _SchemeRegistry.register(
            new Scheme(
                HTTPS_SCHEME, 
                getHttpsSocketFactory(context),
                HTTPS_PORT
            )
        );
    }
    
}
