// Stand-in for Baidu location's BDLocationListener (com.baidu.location); Baidu's location service
// is not rebuilt (LocationClient hands on to Android's LocationManager and Geocoder).
package com.baidu.location;

public interface BDLocationListener {

    void onReceiveLocation(BDLocation location);
}
