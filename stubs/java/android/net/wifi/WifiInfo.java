// Stand-in for Android's android.net.wifi.WifiInfo: the SSID of the connected network.
package android.net.wifi;

public class WifiInfo {
    private String ssid = "<unknown ssid>";

    public String getSSID() {
        return ssid;
    }
}
