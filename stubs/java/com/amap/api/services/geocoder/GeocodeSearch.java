// Stand-in for the AMap search SDK (com.amap.api.services.geocoder): geocoding and reverse geocoding.
// There is no AMap server here: answers are computed from the stand-in place data (StandinPlaces) and
// reach the listener on the main thread with code 1000 (success) or 1901 (invalid query).
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.StandinPlaces;

import java.util.ArrayList;
import java.util.List;

public class GeocodeSearch {
    public static final String AMAP = "autonavi";
    public static final String GPS = "gps";
    static final int CODE_SUCCESS = 1000;
    static final int CODE_INVALID_PARAMS = 1901;

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public RegeocodeAddress getFromLocation(RegeocodeQuery query) {
        LatLonPoint point = query.getPoint();
        RegeocodeAddress address = new RegeocodeAddress();
        StandinPlaces.Place admin = StandinPlaces.nearest(point.getLatitude(), point.getLongitude(), StandinPlaces.ADMIN_RANGE_METERS);
        if (admin != null) {
            address.setProvince(admin.province);
            address.setCity(admin.city);
            address.setDistrict(admin.district);
            address.setTownship(admin.township);
        }
        List<PoiItem> pois = new ArrayList<>();
        for (StandinPlaces.Place p : StandinPlaces.within(point.getLatitude(), point.getLongitude(), query.getRadius())) {
            pois.add(p.toPoiItem(point.getLatitude(), point.getLongitude()));
        }
        if (!pois.isEmpty()) {
            StandinPlaces.Place nearest = StandinPlaces.nearest(point.getLatitude(), point.getLongitude(), query.getRadius());
            address.setNeighborhood(nearest.street);
            address.setBuilding(nearest.name);
        }
        address.setPois(pois);
        address.setFormatAddress(address.getProvince() + (address.getCity().equals(address.getProvince()) ? "" : address.getCity())
                + address.getDistrict() + address.getTownship() + address.getNeighborhood() + address.getBuilding());
        return address;
    }

    public List<GeocodeAddress> getFromLocationName(GeocodeQuery query) {
        List<GeocodeAddress> list = new ArrayList<>();
        String name = query.getLocationName();
        for (StandinPlaces.Place p : StandinPlaces.all()) {
            if (p.inCity(query.getCity()) && (p.name.contains(name) || (p.street + p.streetNum).contains(name))) {
                list.add(new GeocodeAddress(p.province + (p.city.equals(p.province) ? "" : p.city) + p.district + p.street + p.streetNum, p.point()));
            }
        }
        return list;
    }

    public void getFromLocationAsyn(final RegeocodeQuery query) {
        final boolean valid = query != null && query.getPoint() != null;
        final RegeocodeResult result = valid ? new RegeocodeResult(query, getFromLocation(query)) : null;
        // By this point the search has already run on the calling thread, so the caller waits for
        // it and only the listener call is deferred to the main thread. The SDK runs the search
        // away from the caller's thread.
        handler.post(() -> {
            if (listener != null) {
                listener.onRegeocodeSearched(result, valid ? CODE_SUCCESS : CODE_INVALID_PARAMS);
            }
        });
    }

    public void getFromLocationNameAsyn(final GeocodeQuery query) {
        final boolean valid = query != null && query.getLocationName() != null && !query.getLocationName().isEmpty();
        final GeocodeResult result = valid ? new GeocodeResult(query, getFromLocationName(query)) : null;
        handler.post(() -> {
            if (listener != null) {
                listener.onGeocodeSearched(result, valid ? CODE_SUCCESS : CODE_INVALID_PARAMS);
            }
        });
    }
}
