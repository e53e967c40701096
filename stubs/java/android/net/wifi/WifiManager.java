// Stand-in for Android's android.net.wifi.WifiManager: the desktop code only names it, and asks the
// gateway of Windows' route table instead (SharedPreferenceUtils.getGateway).
package android.net.wifi;

import android.net.DhcpInfo;

public class WifiManager {
    public WifiInfo getConnectionInfo() {
        return new WifiInfo();
    }

    public DhcpInfo getDhcpInfo() {
        return new DhcpInfo();
    }
}
