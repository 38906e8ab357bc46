// Stand-in for the AMap search SDK (com.amap.api.services.poisearch): POI search by keyword, type list
// ("a|b|c"), city and an optional circular bound. There is no AMap server here: the search runs over the
// stand-in place data (StandinPlaces), nearest first when a bound or query location is set, one page of
// pageSize items (page numbers from 0), and reaches the listener on the main thread with code 1000.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.StandinPlaces;
import com.amap.api.services.core.SuggestionCity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PoiSearch {
    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemSearched(PoiItem item, int rCode);
    }

    public static class Query {
        private final String query;
        private final String category;
        private final String city;
        private int pageNum = 0;
        private int pageSize = 20;
        private boolean cityLimit;
        private LatLonPoint location;

        public Query(String query, String category, String city) {
            this.query = query;
            this.category = category;
            this.city = city;
        }

        public String getQueryString() { return query; }
        public String getCategory() { return category; }
        public String getCity() { return city; }
        public int getPageNum() { return pageNum; }
        public void setPageNum(int pageNum) { this.pageNum = pageNum; }
        public int getPageSize() { return pageSize; }
        public void setPageSize(int pageSize) { this.pageSize = pageSize; }
        public boolean getCityLimit() { return cityLimit; }
        public void setCityLimit(boolean cityLimit) { this.cityLimit = cityLimit; }
        public LatLonPoint getLocation() { return location; }
        public void setLocation(LatLonPoint location) { this.location = location; }
    }

    public static class SearchBound {
        private final LatLonPoint center;
        private final int radiusInMeters;

        public SearchBound(LatLonPoint center, int radiusInMeters) {
            this.center = center;
            this.radiusInMeters = radiusInMeters;
        }

        public LatLonPoint getCenter() { return center; }
        public int getRange() { return radiusInMeters; }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Query query;
    private SearchBound bound;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setQuery(Query query) { this.query = query; }
    public void setBound(SearchBound bound) { this.bound = bound; }
    public SearchBound getBound() { return bound; }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public PoiResult searchPOI() {
        final Query q = query;
        LatLonPoint from = bound != null ? bound.getCenter() : q.getLocation();
        List<String> types = q.getCategory() == null || q.getCategory().isEmpty()
                ? Collections.<String>emptyList() : Arrays.asList(q.getCategory().split("\\|"));
        String keyword = q.getQueryString() == null ? "" : q.getQueryString();
        List<StandinPlaces.Place> matches = new ArrayList<>();
        Map<String, int[]> elsewhere = new LinkedHashMap<>();
        Map<String, StandinPlaces.Place> cityOf = new LinkedHashMap<>();
        for (StandinPlaces.Place p : StandinPlaces.all()) {
            if (!types.isEmpty() && !types.contains(p.type)) continue;
            if (!keyword.isEmpty() && !p.name.contains(keyword) && !p.address().contains(keyword)) continue;
            if (bound != null && StandinPlaces.distance(bound.getCenter().getLatitude(), bound.getCenter().getLongitude(), p.latitude, p.longitude) > bound.getRange()) continue;
            if (bound == null && !p.inCity(q.getCity())) {
                int[] n = elsewhere.get(p.city);
                if (n == null) elsewhere.put(p.city, n = new int[1]);
                n[0]++;
                cityOf.put(p.city, p);
                continue;
            }
            matches.add(p);
        }
        if (from != null) {
            final double lat = from.getLatitude(), lng = from.getLongitude();
            Collections.sort(matches, (a, b) -> Double.compare(StandinPlaces.distance(lat, lng, a.latitude, a.longitude),
                    StandinPlaces.distance(lat, lng, b.latitude, b.longitude)));
        }
        int size = Math.max(1, q.getPageSize());
        int start = Math.max(0, q.getPageNum()) * size;
        List<PoiItem> page = new ArrayList<>();
        for (int i = start; i < matches.size() && i < start + size; i++) {
            StandinPlaces.Place p = matches.get(i);
            page.add(from != null ? p.toPoiItem(from.getLatitude(), from.getLongitude()) : p.toPoiItem(p.latitude, p.longitude));
        }
        List<SuggestionCity> suggestions = new ArrayList<>();
        if (matches.isEmpty()) {
            for (Map.Entry<String, int[]> e : elsewhere.entrySet()) {
                StandinPlaces.Place p = cityOf.get(e.getKey());
                suggestions.add(new SuggestionCity(e.getKey(), p.cityCode, p.adCode, e.getValue()[0]));
            }
        }
        return new PoiResult(q, bound, page, suggestions, (matches.size() + size - 1) / size);
    }

    public void searchPOIAsyn() {
        final boolean valid = query != null;
        // searchPOI() runs here on the calling thread, so this call blocks until the page is built
        // and only the callback is posted. The SDK runs the search off the caller's thread.
        final PoiResult result = valid ? searchPOI() : null;
        handler.post(() -> {
            if (listener != null) {
                listener.onPoiSearched(result, valid ? 1000 : 1901);
            }
        });
    }
}
