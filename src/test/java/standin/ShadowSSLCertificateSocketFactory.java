package standin;

import android.net.SSLCertificateSocketFactory;
import android.net.SSLSessionCache;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part: Robolectric's SSLCertificateSocketFactory casts its sockets to the platform's
 * OpenSSL socket class, which the JVM's TLS provider doesn't make. The Apache client gets the JVM's
 * own TLS socket factory instead (trusting the stand-in server's certificate, as the device trusts
 * the real hosts).
 */
@Implements(SSLCertificateSocketFactory.class)
public class ShadowSSLCertificateSocketFactory {

    @Implementation
    protected static org.apache.http.conn.ssl.SSLSocketFactory getHttpSocketFactory(int handshakeTimeoutMillis,
            SSLSessionCache cache) {
        // Both arguments are ignored: no handshake timeout or session cache applies, and trust
        // comes from the JVM's default settings.
        return org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory();
    }
}
