// Stand-in for the AMap location SDK (com.amap.api.location): the location client. There is no AMap
// location service here; a fix is the newest one this machine's android.location.LocationManager
// holds (GPS, network, passive providers), and its address parts come from the stand-in place data
// of the search stand-in (com.amap.api.services.core.StandinPlaces). Results arrive on the main
// thread, once per startLocation, and then on each provider update unless the option asks for one fix.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.StandinPlaces;

public class AMapLocationClient {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private AMapLocation lastKnown;
    private LocationListener updates;

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option != null ? option : new AMapLocationClientOption();
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public AMapLocation getLastKnownLocation() {
        return lastKnown;
    }

    public void startLocation() {
        handler.post(() -> deliver(locate()));
        if (!option.isOnceLocation() && updates == null) {
            LocationManager manager = locationManager();
            if (manager == null) {
                return;
            }
            updates = new LocationListener() {
                @Override public void onLocationChanged(Location location) { deliver(toAMapLocation(location)); }
                @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
                @Override public void onProviderEnabled(String provider) { }
                @Override public void onProviderDisabled(String provider) { }
            };
            for (String provider : PROVIDERS) {
                try {
                    // Every provider is asked for updates every 2000 ms, whatever interval the
                    // option holds; the AMap client takes its interval from
                    // AMapLocationClientOption.setInterval.
                    manager.requestLocationUpdates(provider, 2000L, 0f, updates, Looper.getMainLooper());
                } catch (RuntimeException e) {
                    // provider missing or permission denied: that provider gives no updates
                }
            }
        }
    }

    public void stopLocation() {
        LocationManager manager = locationManager();
        if (updates != null && manager != null) {
            manager.removeUpdates(updates);
        }
        updates = null;
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private void deliver(AMapLocation location) {
        if (location.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
            lastKnown = location;
        }
        AMapLocationListener l = listener;
        if (l != null) {
            l.onLocationChanged(location);
        }
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private AMapLocation locate() {
        LocationManager manager = locationManager();
        Location best = null;
        boolean denied = false;
        if (manager != null) {
            for (String provider : PROVIDERS) {
                try {
                    Location l = manager.getLastKnownLocation(provider);
                    if (l != null && (best == null || l.getTime() > best.getTime())) {
                        best = l;
                    }
                } catch (SecurityException e) {
                    denied = true;
                } catch (RuntimeException e) {
                    // unknown provider
                }
            }
        }
        if (best == null) {
            AMapLocation failed = new AMapLocation("lbs");
            failed.setErrorCode(denied ? AMapLocation.ERROR_CODE_FAILURE_LOCATION : 13);
            failed.setErrorInfo(denied ? "no location permission" : "no location fix on this device");
            return failed;
        }
        return toAMapLocation(best);
    }

    private AMapLocation toAMapLocation(Location fix) {
        AMapLocation location = new AMapLocation(fix);
        location.setLocationType(LocationManager.GPS_PROVIDER.equals(fix.getProvider())
                ? AMapLocation.LOCATION_TYPE_GPS : AMapLocation.LOCATION_TYPE_WIFI);
        StandinPlaces.Place place = StandinPlaces.nearest(fix.getLatitude(), fix.getLongitude(), StandinPlaces.ADMIN_RANGE_METERS);
        if (place != null) {
            location.setProvince(place.province);
            location.setCity(place.city);
            location.setDistrict(place.district);
            location.setStreet(place.street);
            location.setStreetNum(place.streetNum);
            location.setCityCode(place.cityCode);
            location.setAdCode(place.adCode);
            location.setAddress(place.province + (place.city.equals(place.province) ? "" : place.city)
                    + place.district + place.street + place.streetNum);
        }
        return location;
    }
}
