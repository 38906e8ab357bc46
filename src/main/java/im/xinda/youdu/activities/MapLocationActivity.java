/*
 * Shows a map and a nearby places list centred on the device's current position. A single AMap
 * location fix feeds two async searches: a geocode of the fix's address, whose first hit becomes
 * the target, and a category search for nearby places, whose results fill the list. Tapping a list
 * row also replaces the target. location() moves the camera and the single marker to the target.
 * MapView needs the activity's onCreate, onResume, onPause, onSaveInstanceState and onDestroy
 * forwarded to it, which the overrides at the end do.
 */
package im.xinda.youdu.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.WindowManager;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.SuggestionCity;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;

import im.xinda.youdu.adapter.ItemClickListener;
import im.xinda.youdu.adapter.PoiListAdapter;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.lib.task.Executors;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.log.Logger;
import im.xinda.youdu.utils.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class MapLocationActivity extends BaseActivity {

    private MapView mapView;
    private AMap aMap;
    /**
     * Created in bindDataAndSetListeners and released in onDestroy; the listener field below is
     * attached to it before it starts.
     */
    public AMapLocationClient locationClient = null;
    public AMapLocationClientOption locationOption;
    private GeocodeSearch geocodeSearch; //地理位置转换
    /**
     * Static, so one value is shared by every instance and outlives this screen; onCreate
     * re-centres on a value left by an earlier instance.
     */
    public static LatLng targetLatLng;
    /**
     * Kept so the anonymous task and search objects can reach the activity without qualifying
     * this.
     */
    private Context context = this;
    private RecyclerView recyclerView;
    private PoiListAdapter adapter;

    @Override
    public boolean handleIntent(Intent intent) {
        return false;
    }

    @Override
    public int getContentViewId() {
        // The window flag is set here because this runs before the layout is inflated; the map
        // view is drawn with hardware acceleration.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        return R.layout.activity_map_location;
    }

    @Override
    public void initSetting(ActionBarSettings settings) {
        settings.enabled = true;
        settings.title = "位置";
        settings.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void findViewIds() {
        this.mapView = (MapView) this.securityFindViewById(R.id.location_map_view);
        recyclerView = (RecyclerView) this.securityFindViewById(R.id.location_map_recycler_view);
    }

    @Override
    public void bindDataAndSetListeners() {
        //定位
        this.locationClient = new AMapLocationClient(getApplicationContext());
        this.locationClient.setLocationListener(locationListener);
        this.locationOption = new AMapLocationClientOption();
        this.locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        this.locationOption.setOnceLocationLatest(true);
        // The network timeout is in milliseconds, so 10000 gives each locating request 10 seconds.
        this.locationOption.setHttpTimeOut(10000);
        this.locationOption.setLocationCacheEnable(true);
        locationClient.setLocationOption(locationOption);

        // startLocation is posted to the global executor rather than run inline; results come back
        // through locationListener.
        Executors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() {
                locationClient.startLocation();
            }
        });
        //地理位置转换
        this.geocodeSearch = new GeocodeSearch(this);
        geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {

            @Override
            public void onRegeocodeSearched(RegeocodeResult result, int code) {

            }

            @Override
            public void onGeocodeSearched(GeocodeResult result, int code) {
                // Any other code, a null result or an empty address list returns early, leaving
                // the map and targetLatLng unchanged.
                if (code != 1000 || result == null || result.getGeocodeAddressList() == null || result.getGeocodeAddressList().size() <= 0) {
                    return;
                }
                // Only the first candidate is used as the target; the rest are only written to the
                // debug log.
                GeocodeAddress firstAddress = (GeocodeAddress) result.getGeocodeAddressList().get(0);
                targetLatLng = new LatLng(firstAddress.getLatLonPoint().getLatitude(), firstAddress.getLatLonPoint().getLongitude());
                // location() dereferences aMap, so it relies on onCreate having fetched the map
                // before this callback fires.
                location();
                if (Logger.enabled) {
                    for (GeocodeAddress address : result.getGeocodeAddressList()) {
                        Logger.debug("address:" + address.getFormatAddress());
                    }
                }
            }
        });

        // The list starts empty and is filled only by a successful place search in
        // onLocationChanged.
        adapter = new PoiListAdapter(this, new ArrayList<PoiItem>());
        adapter.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(String position) {
                // The row position arrives as a string; a non-numeric value would throw
                // NumberFormatException here.
                int index = Integer.parseInt(position);
                LatLonPoint point = adapter.getItem(index).getLatLonPoint();
                targetLatLng = new LatLng(point.getLatitude(), point.getLongitude());
                location();
            }
        });

        recyclerView.setItemAnimator(new DefaultItemAnimator()); // Set animator
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)); // Set layout manager
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void setPart() {

    }

    /**
     * mapView must already be assigned by the time super.onCreate returns, because it is used on
     * the next line.
     */
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.mapView.onCreate(bundle);
        // The map is fetched once; if a target survives from an earlier visit, the camera jumps
        // there at once instead of waiting for a new fix.
        if (this.aMap == null) {
            this.aMap = this.mapView.getMap();
            if (targetLatLng != null) {
                location();
            }
        }
        // Must follow the aMap assignment above, since it reads the map's UI settings.
        initUiSetting();
    }

    public void initUiSetting() {
        UiSettings uiSettings = this.aMap.getUiSettings();
        uiSettings.setScaleControlsEnabled(true);
        uiSettings.setLogoPosition(2);
        uiSettings.setZoomControlsEnabled(false);
    }

    /**
     * targetLatLng must be non-null. The camera animates to zoom 18 with tilt and bearing 0.
     * clear() removes every overlay first, so repeated calls leave exactly one marker.
     */
    public void location() {
        this.aMap.animateCamera(CameraUpdateFactory.newCameraPosition(
                new CameraPosition(targetLatLng, 18, 0.0F, 0.0F))
        );
        this.aMap.clear();
        this.aMap.addMarker(new MarkerOptions().position(targetLatLng));
    }

    public AMapLocationListener locationListener = new AMapLocationListener() {

        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            if (aMapLocation != null) {
                // Continues only with error code 0 and a non-null address; a non-zero code is
                // logged with its info, and a null location is ignored.
                if (aMapLocation.getErrorCode() == 0 && aMapLocation.getAddress() != null) {
                    Executors.getGlobalExecutor().post(new Task() {
                        @Override
                        public void run() {
                            // The fix's address is geocoded within its area code, and the answer
                            // arrives in onGeocodeSearched above.
                            final GeocodeQuery geocodeQuery = new GeocodeQuery(aMapLocation.getAddress(), aMapLocation.getAdCode());
                            geocodeSearch.getFromLocationNameAsyn(geocodeQuery);

                            // Empty keyword, so matches come only from the three categories joined
                            // by '|' in the city of the fix; page 0 with size 10 gives at most ten
                            // places.
                            final PoiSearch.Query query = new PoiSearch.Query("", "住宿服务|风景名胜|商务住宅", aMapLocation.getCityCode());
                            query.setPageNum(0);
                            query.setPageSize(10);

                            PoiSearch mPoiSearch = new PoiSearch(context, query);
                            // The search bound is a circle of 100000 metres, that is 100 km,
                            // around the fix.
                            mPoiSearch.setBound(new PoiSearch.SearchBound(new LatLonPoint(aMapLocation.getLatitude(), aMapLocation.getLongitude()), 100000));
                            mPoiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
                                @Override
                                public void onPoiSearched(PoiResult poiResult, int i) {
                                    if (i == 1000) {
                                        if (poiResult != null && poiResult.getQuery() != null) {
                                            // Results whose query differs from the one built here
                                            // are discarded.
                                            if (poiResult.getQuery().equals(query)) {
                                                List<PoiItem> poiItems = poiResult.getPois();
                                                List<SuggestionCity> poiSuggestedCities = poiResult.getSearchSuggestionCitys();

                                                // A non-empty list replaces the adapter's rows; with
                                                // no places, suggested cities are only logged and
                                                // the list keeps its old content.
                                                if (poiItems != null && poiItems.size() > 0) {
                                                    adapter.setList(poiItems);
                                                    adapter.notifyDataSetChanged();
                                                } else if (poiSuggestedCities != null && poiSuggestedCities.size() > 0) {
                                                    for (SuggestionCity city : poiSuggestedCities) {
                                                        if (Logger.enabled) {
                                                            Logger.debug("on search city:" + city.getCityName());
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void onPoiItemSearched(PoiItem poiItem, int i) {

                                }
                            });
                            mPoiSearch.searchPOIAsyn();
                        }
                    });
                } else {
                    if (Logger.enabled) {
                        Logger.debug("location: AmapError location Error, ErrCode:" + aMapLocation.getErrorCode() + ", errInfo:" + aMapLocation.getErrorInfo());
                    }
                }
            }
        }
    };

    public void onDestroy() {
        super.onDestroy();
        // The location client is released as well as the map, so no fix is delivered after the
        // screen is gone.
        this.locationClient.onDestroy();
        this.mapView.onDestroy();
    }

    protected void onResume() {
        super.onResume();
        this.mapView.onResume();
    }

    protected void onPause() {
        super.onPause();
        this.mapView.onPause();
    }

    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // MapView keeps its own state in the same bundle that is later passed to mapView.onCreate.
        this.mapView.onSaveInstanceState(bundle);
    }
}
