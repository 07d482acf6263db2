// Stand-in for Baidu location's BDLocation (com.baidu.location): a fix from Android's
// LocationManager and Geocoder; Baidu's location service is not rebuilt. Without a fix the fields
// stay empty (0 and null).
package com.baidu.location;

public class BDLocation {

    double latitude;
    double longitude;
    String province;
    String city;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }
}
