package com.belmevio.enabel_wifi.ExploreDevices;

/**
 * One host found on the LAN. Until the caller names it, its hostname is its address.
 */
public class DeviceInfo {

    public String ip;
    public String hostname;
    public String mac;

    public DeviceInfo(String ip) {
        this.ip = ip;
        this.hostname = ip;
    }

    public String getHostname() {
        return hostname;
    }
}
