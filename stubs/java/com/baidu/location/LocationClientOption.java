// Stand-in for Baidu location's LocationClientOption (com.baidu.location); Baidu's location service
// is not rebuilt. The options are kept but change nothing: coordinates are Android's own.
package com.baidu.location;

public class LocationClientOption {

    String coorType;
    String addrType;

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setAddrType(String addrType) {
        this.addrType = addrType;
    }
}
