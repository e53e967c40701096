/*
 * Logs each hostname it is asked about and accepts every one.
 */
package fennetia;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class NullHostNameVerifier implements HostnameVerifier {

  public boolean verify(String hostname, SSLSession sslSession) {

	System.out.println("HOSTNAME="+hostname);
    return true;

  }

}
