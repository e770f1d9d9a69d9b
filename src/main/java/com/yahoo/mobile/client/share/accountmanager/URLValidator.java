package com.yahoo.mobile.client.share.accountmanager;

import android.webkit.URLUtil;

import com.yahoo.mobile.client.share.util.Util;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * URL Validator to verify API endpoints.
 */
public class URLValidator {
    /**
     * Verify API endpoint domain.
     * 
     * @param url The URL to validate.
     * @return True if URL endpoint host is allowed (matches whitelisted domain)
     */
    private static boolean validateDomain(final String url) {
        if (Util.isEmpty(url)) {
            return false;
        }
        
        try {
            final URI validateUri = new URI(url);
            final String host = validateUri.getHost();
            
            // Host suffix check. A bare "yahoo.com" host is rejected because the leading dot is
            // required. A URI without a host, such as a relative one, also fails.
            return !Util.isEmpty(host) &&
                    (
                        host.toLowerCase().endsWith(".yahoo.com") ||
                        host.toLowerCase().endsWith(".facebook.com") ||
                        host.toLowerCase().endsWith(".google.com")
                    );
        } catch (URISyntaxException uriException) {
            return false;
        }
    }
    
    /**
     * Verify CA endpoint security
     * 
     * @param url   The URL to validate.
     * @return True if URL is valid HTTPS
     */
    private static boolean validateHttps(final String url) {
        if (Util.isEmpty(url)) {
            return false;
        }
        
        return URLUtil.isHttpsUrl(url);
    }
    
    /**
     * Validates URL by checking for an HTTPS URL and verifying the endpoint's domain.
     * 
     * @param url  The URL to be validated.
     * 
     * @return True if the URL's scheme & domain are valid
     */
    public static boolean validateUrl(final String url) {
        // HTTPS is checked first, so a non-HTTPS string is never parsed as a URI.
        return validateHttps(url) && validateDomain(url);
    }
}
