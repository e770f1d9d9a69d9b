package com.yahoo.mobile.client.share.network;

import android.content.Context;
import android.os.Build;

import com.yahoo.mobile.client.share.logging.Log;

import java.io.File;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * This is a set of static utilities used for the network component.
 * <p>
 * On Thunder Bold the {@link DefaultHttpClient} will be set to use an 8K socket buffer size.
 * 
 * See getThunderBoldParams()
 *
 */
public class NetworkUtilities {
    
    private static final String TAG = "NetworkUtilities";
    
    private static final String SSL_CACHE_DIRECTORY = "sslcache";
    
    private static boolean sIsThunderbold = false;
      
    // Check if we are running on Thunder Bold
    static {
        // Computed once at class load from the build's manufacturer and device.
        sIsThunderbold = (
            "htc".equalsIgnoreCase(Build.MANUFACTURER) && 
            "mecha".equalsIgnoreCase(Build.DEVICE)
       );
    }
    
    public static void clearSSLSessionCache(final Context context) {
        
        // getDir creates the directory if it is missing. listFiles returns null on an I/O error,
        // which would throw here. Failed deletes are only logged and do not stop the loop.
        final File ssl_cache_directory         = context.getApplicationContext().getDir(
            SSL_CACHE_DIRECTORY, 
            Context.MODE_PRIVATE
        );

        for (final File file : ssl_cache_directory.listFiles()) {
          final boolean fileWasDeleted         = file.delete();
          if (!fileWasDeleted && Log.sLogLevel <= 6) {
            Log.e(TAG, "Unable to delete file [" + file.getName() + "]");
          }
        }
    }

    public static boolean isThunderbold() {
        
        return sIsThunderbold;
    }
    
    /**
     * Get the {@link HttpParams} used on Thunder Bold.
     * @return A new {@link HttpParams} with an 8K socket buffer size.
     */
    public static HttpParams getThunderBoldParams() {

        final HttpParams lParams     = new BasicHttpParams();
        
        // Use an 8K socket buffer
        HttpConnectionParams.setSocketBufferSize(
            lParams, 
            8192
        );
        
        return lParams;
    }
    
    /**
     * Create a new {@link DefaultHttpClient}.
     * @return A new {@link DefaultHttpClient}.
     */
    public static DefaultHttpClient getDefaultHTTPClient() {
        
        return (isThunderbold()) ? new DefaultHttpClient(getThunderBoldParams()) : new DefaultHttpClient();
    }
    
    /**
     * Create a new {@link DefaultHttpClient}. 
     * @param pParams The {@link HttpParams} to construct the {@link DefaultHttpClient}.
     * @return A new {@link DefaultHttpClient}.
     */
    public static DefaultHttpClient getDefaultHTTPClient(HttpParams pParams) {
        
        // This modifies the caller's params object in place before it is used.
        if (isThunderbold()) {
            
            // Use an 8K socket buffer
            HttpConnectionParams.setSocketBufferSize(
                pParams, 
                8192
           );
        }
        
        return new DefaultHttpClient(pParams);
    }
}
