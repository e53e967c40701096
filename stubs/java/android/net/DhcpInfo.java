// Stand-in for Android's android.net.DhcpInfo: the two fields that the desktop code reads.
package android.net;

public class DhcpInfo {
    public int gateway;
    public int ipAddress;
}
