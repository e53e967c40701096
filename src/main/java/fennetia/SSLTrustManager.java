/*
 * Builds TLS socket factories that accept any certificate chain a peer presents. The object
 * installs itself as the context's only trust manager, and both of its check methods return
 * without throwing for every chain.
 */
package fennetia;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class SSLTrustManager implements X509TrustManager {

    public SSLSocketFactory GetSocketFactory() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{this}, null);
            return sslContext.getSocketFactory();
        } catch (GeneralSecurityException e) {
            // If the TLS context cannot be created or set up, the platform default factory is
            // returned instead, and that factory keeps its usual certificate checks.
            e.printStackTrace();
            return (SSLSocketFactory) SSLSocketFactory.getDefault();
        }
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
