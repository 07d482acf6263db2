// Stand-in for Baidu location's LocationClient (com.baidu.location). Baidu's location service is
// not rebuilt: start() takes Android's newest last known fix (LocationManager) and its address
// (Geocoder: province = adminArea, city = locality) on a new thread, and calls the listeners once
// on the main thread, with empty fields when there is no fix.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option;
    private boolean started;
    /** Bumped by start() and stop(), so that the answer of a stopped run is dropped. */
    private int generation;

    public LocationClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        if (started) return;
        started = true;
        final int mine = ++generation;
        new Thread() {
            public void run() {
                final BDLocation location = locate();
                mainHandler.post(new Runnable() {
                    public void run() {
                        if (!started || mine != generation) return;
                        for (BDLocationListener l : new ArrayList<>(listeners)) l.onReceiveLocation(location);
                    }
                });
            }
        }.start();
    }

    public void stop() {
        started = false;
        generation++;
    }

    private BDLocation locate() {
        BDLocation result = new BDLocation();
        Location best = null;
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            for (String provider : lm.getAllProviders()) {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            }
        } catch (Exception e) { // no permission, no provider
            Log.w("LocationClient", "no location: " + e);
        }
        if (best == null) return result;
        result.latitude = best.getLatitude();
        result.longitude = best.getLongitude();
        try {
            if (Geocoder.isPresent()) {
                List<Address> addresses = new Geocoder(context).getFromLocation(best.getLatitude(), best.getLongitude(), 1);
                if (addresses != null && !addresses.isEmpty()) {
                    result.province = addresses.get(0).getAdminArea();
                    result.city = addresses.get(0).getLocality();
                }
            }
        } catch (Exception e) { // no network, no geocoder
            Log.w("LocationClient", "no address: " + e);
        }
        return result;
    }
}
