// Stand-in for the Baidu location SDK (not served by any registry): one location fix. Only the address
// is used by the app; a test makes one (new BDLocation(), setAddrStr) for LocationClient.setLocation.
package com.baidu.location;

public class BDLocation {
    private String addrStr;

    public String getAddrStr() {
        return addrStr;
    }

    public void setAddrStr(String addrStr) {
        this.addrStr = addrStr;
    }
}
