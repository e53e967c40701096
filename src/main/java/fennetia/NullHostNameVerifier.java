package fennetia;

import javax.net.ssl.SSLSession;

public class NullHostNameVerifier {

  public boolean verify(String hostname, SSLSession sslSession) {

	System.out.println("HOSTNAME="+hostname);
    return true;

  }

}
