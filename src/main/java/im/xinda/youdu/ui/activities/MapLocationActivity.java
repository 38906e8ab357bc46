/*
 * Lets the user pick a location to send into a chat session. It takes one location fix, centres an
 * AMap view on it, and lists points of interest from a reverse geocode of the map centre. On send
 * it posts a map screenshot together with the chosen point. currentCenter holds the camera target
 * and is shared by the location listener, the camera callbacks, the POI search and the send path.
 * autoFollow decides whether a fix moves the camera, and userMoved decides whether a finished
 * camera move starts a new search.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.Projection;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.graphics.ImageUtils;
import im.xinda.youdu.graphics.LocationSearcher;
import im.xinda.youdu.item.MapMarkerInfo;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.notification.NotificationCenter;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.ui.adapter.PoiListAdapter;
import im.xinda.youdu.ui.decoration.DividerItemDecoration;
import im.xinda.youdu.ui.widget.ColorGradButton;
import im.xinda.youdu.ui.widget.YDProgressbar;
import im.xinda.youdu.utils.AppCommonUtils;
import im.xinda.youdu.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

public class MapLocationActivity extends BaseActivity implements View.OnClickListener, AMap.OnMapTouchListener {

    private String sessionId;
    private ColorGradButton sendButton;

    private AMap aMap;
    private MapView mapView;
    private ImageView locateImageView;
    private ImageView centerImageView;
    private RecyclerView recyclerView;

    /**
     * Geographic point the camera is centred on or animating to; set from a fix, a row tap, the
     * locate button or the end of any camera move, and used both as the POI search point and as
     * the location that is sent.
     */
    public LatLng currentCenter;
    public AMapLocationClient locationClient = null;
    public AMapLocationClientOption clientOption;
    /**
     * Handles each fix: a null location is ignored, an error or missing address shows the failure
     * tip, and a good fix is stored, marked, saved and turned into a POI search.
     */
    public AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation aLocation) {
            if (aLocation != null) {
                // A fix counts only with error code 0 and an address, since the title and content
                // stored for it are taken from that address.
                if (aLocation.getErrorCode() == 0 && aLocation.getAddress() != null) {
                    LatLng loc = new LatLng(aLocation.getLatitude(), aLocation.getLongitude());
                    locationInfo.setLocation(loc);
                    Pair<String, String> addressPair = AppCommonUtils.getLocationAddressPair(aLocation);
                    locationInfo.setTitle(addressPair.first);
                    locationInfo.setContent(addressPair.second);

                    if (LogUtils.debugEnabled) {
                        LogUtils.debug("location success:" + locationInfo.getLocation().toString() + "," + addressPair.first + "," + addressPair.second);
                    }

                    // The first good fix creates the marker and centres the camera on it; later
                    // fixes either pull the camera along (autoFollow) or only move the marker, so
                    // a map the user has dragged is not pulled back.
                    if (centerMarker == null) {
                        centerMarker = aMap.addMarker(new MarkerOptions()
                                .position(loc)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.a12300_051))
                                .anchor(0.5f, 0.5f));
                        currentCenter = loc;
                        recenterMap();
                    } else {
                        if (autoFollow) {
                            currentCenter = loc;
                            moveMarkerAndCamera(loc);
                        } else {
                            updateMarkerPosition(loc);
                        }
                    }
                    // Stores currentCenter, not loc: when autoFollow is off this is the map centre
                    // the user chose rather than the new fix. It is the value onCreate reads back
                    // as the starting centre next time.
                    AppContext.instance.getModelManager().getAppModel().saveLocation(currentCenter);

                    // Location is one-shot: the client stops after the first good fix, and
                    // onResume restarts it only while locationInfo still has no location.
                    locationClient.stopLocation();
                    updateSendButton();
                    searchNearbyPois();
                } else {
                    updateFailTip();
                }
            }
        }
    };

    private PoiListAdapter poiAdapter;

    /**
     * Camera zoom, updated on every finished camera move and clamped to 13..17 by moveCenterTo; it
     * is also posted with the chosen point.
     */
    private float zoomLevel = 15;

    /**
     * While true a new fix re-centres the camera; set on resume, cleared by pause, map touches and
     * any explicit move.
     */
    private boolean autoFollow = true;
    /**
     * Set by a map touch or the locate button and consumed by the next onCameraChangeFinish, which
     * then runs a POI search; row taps leave it false so the list is kept.
     */
    private boolean userMoved = false;

    private YDProgressbar progressBar;
    private LinearLayout failLayout;

    private CameraCallback cameraCallback = new CameraCallback();

    private Marker centerMarker;
    /**
     * Holds the device fix and its address text; searchNearbyPois, updateFailTip and onResume test
     * hasLocation on it to tell whether a fix has arrived.
     */
    private MapMarkerInfo locationInfo = new MapMarkerInfo(null, "", "");

    /**
     * Keeps only one screenshot request in flight; cleared when the screenshot callback arrives.
     */
    private boolean sending = false;

    private LocationSearcher geocoder;

    /**
     * Reads the target chat session id; returns true when the intent carries none.
     */
    @Override
    public boolean handleIntent(Intent intent) {
        sessionId = intent.getStringExtra("sessionId");
        return (sessionId == null);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_map_location;
    }

    @Override
    public void applyOptions(ToolbarConfig opt) {
        opt.toolbarEnabled = true;
        opt.title = ResourceUtils.getString(R.string.location);
        opt.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void initViews() {
        mapView = (MapView) findView(R.id.location_map_view);
        recyclerView = (RecyclerView) findView(R.id.location_map_recycler_view);
        locateImageView = (ImageView) findView(R.id.location_imageview);
        centerImageView = (ImageView) findView(R.id.location_center_imageview);
        progressBar = (YDProgressbar) findView(R.id.location_progressbar);
        failLayout = (LinearLayout) findView(R.id.location_fail_ll);
    }

    /**
     * Builds a high-accuracy location client with a 2000 ms HTTP timeout and the location cache
     * disabled, and starts it at once. The POI adapter reports taps as a string position, which is
     * parsed here and passed to selectItem.
     */
    @Override
    public void initData() {
        locationClient = new AMapLocationClient(this);
        locationClient.setLocationListener(locationListener);

        clientOption = new AMapLocationClientOption();
        clientOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        clientOption.setHttpTimeOut(2000);
        clientOption.setLocationCacheEnable(false);
        locationClient.setLocationOption(clientOption);

        locationClient.startLocation();

        poiAdapter = new PoiListAdapter(this, new ArrayList<>());
        poiAdapter.setListener((pos) -> {
            selectItem(Integer.parseInt(pos));
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(new DividerItemDecoration(this));
        recyclerView.setAdapter(poiAdapter);

        locateImageView.setOnClickListener(this);
        centerImageView.setOnClickListener(this);

        geocoder = new LocationSearcher(this);
    }

    @Override
    public void loadData() {

    }

    /**
     * Creates the map view with the saved state before taking its AMap, then centres on a location
     * saved earlier by the app model, if any, so the map shows a sensible area before the first
     * fix.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mapView.onCreate(savedInstanceState);
        if (aMap == null) {
            aMap = mapView.getMap();
        }

        initMapSettings();

        if (currentCenter == null) {
            currentCenter = AppContext.instance.getModelManager().getAppModel().getLocation();
        }
        if (currentCenter != null) {
            recenterMap();
        }
    }

    /**
     * Turns off zoom buttons, rotation, tilt and the built-in locate button;
     * setGestureScaleByMapCenter keeps pinch zoom anchored on the centre, where the chosen point
     * sits.
     */
    public void initMapSettings() {
        UiSettings settings = aMap.getUiSettings();
        settings.setLogoPosition(0);
        settings.setScaleControlsEnabled(false);
        // 放大按钮
        settings.setZoomControlsEnabled(false);
        // 旋转
        settings.setRotateGesturesEnabled(false);
        // 禁用倾斜
        settings.setTiltGesturesEnabled(false);
        // 定位按钮
        settings.setMyLocationButtonEnabled(false);
        settings.setGestureScaleByMapCenter(true);
        settings.setLogoBottomMargin(-50);

        aMap.setOnMapTouchListener(this);
        aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {

            }

            // Every finished camera move, animated or dragged, copies target and zoom back into
            // the fields and refreshes the locate icon; only a move flagged by userMoved starts a
            // new POI search, and the flag is reset either way.
            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                currentCenter = cameraPosition.target;
                zoomLevel = cameraPosition.zoom;
                updateLocateIcon();
                if (userMoved) {
                    searchNearbyPois();
                }
                userMoved = false;
            }
        });
    }

    /**
     * Called by PoiListAdapter when its last row is bound. The reverse geocode answers with every
     * nearby POI at once, so there is no further page to fetch.
     */
    public void loadMorePoi() {
    }

    /**
     * Clears the list and asks the reverse geocoder for POIs around currentCenter. It returns
     * early when the first row lies under 10 m from the centre, so a camera move onto an already
     * listed point keeps the list. Without a fix no request is made and the failure tip is shown
     * instead.
     */
    private void searchNearbyPois() {
        if (poiAdapter.getItemCount() > 0 && AMapUtils.calculateLineDistance(currentCenter, poiAdapter.getItemAt(0).getLocation()) < 10) {
            return;
        }

        // Emptying the list first makes updateSendButton disable sending, so stale rows cannot be
        // sent while the search runs.
        poiAdapter.setItems((List) null);
        poiAdapter.setSelectedPosition(0);
        poiAdapter.notifyDataSetChanged();

        progressBar.setVisibility(View.VISIBLE);
        failLayout.setVisibility(View.GONE);
        updateSendButton();

        if (!locationInfo.hasLocation()) {
            progressBar.setVisibility(View.GONE);
            updateSendButton();
            updateFailTip();
            return;
        }

        LatLonPoint pos = new LatLonPoint(currentCenter.latitude, currentCenter.longitude);
        // pos is captured so the callback can compare the search point with where the map is now;
        // a null POI list skips that comparison and ends with an empty list and the failure tip.
        geocoder.requestRegeocode(pos, poiData -> {
            // ignore a result whose search point is no longer the map center
            if (poiData.getSecond() != null &&
                    AMapUtils.calculateLineDistance(currentCenter,
                            new LatLng(pos.getLatitude(), pos.getLongitude())) > 5f) {
                return;
            }
            progressBar.setVisibility(View.GONE);
            poiAdapter.setItems(poiData.getSecond());
            poiAdapter.setSelectedPosition(0);
            updateSendButton();
            updateFailTip();
        });
    }

    /**
     * Picks the failure text: no fix gives the first tip, a fix with an empty POI list gives the
     * second, otherwise the tip is hidden.
     */
    private void updateFailTip() {
        if (!locationInfo.hasLocation()) {
            failLayout.setVisibility(View.VISIBLE);
            ((TextView) failLayout.findViewById(R.id.location_fail_textview)).setText(ResourceUtils.getString(R.string.location_search_fail_tip1));
            return;
        }
        if (poiAdapter.getItemCount() == 0) {
            failLayout.setVisibility(View.VISIBLE);
            ((TextView) failLayout.findViewById(R.id.location_fail_textview)).setText(ResourceUtils.getString(R.string.location_search_fail_tip));
            return;
        }
        failLayout.setVisibility(View.GONE);
    }

    public void recenterMap() {
        animateToCenter();
    }

    /**
     * True when either point is unknown or the map centre lies within 5 m of the fix; e.g. a
     * centre 3 m from the fix counts as here and gets the a12300_053_002 icon.
     */
    public boolean isAtCurrentLocation() {
        return (currentCenter == null || locationInfo.getLocation() == null
                || AMapUtils.calculateLineDistance(currentCenter, locationInfo.getLocation()) < 5f);
    }

    /**
     * A selection counts only if its index lies in 0..itemCount-1, so an empty list (selection 0,
     * count 0) disables sending.
     */
    public boolean hasSelectedItem() {
        return (poiAdapter.getSelectedPosition() >= 0 && poiAdapter.getSelectedPosition() < poiAdapter.getItemCount());
    }

    public void updateLocateIcon() {
        locateImageView.setImageResource(isAtCurrentLocation() ? R.drawable.a12300_053_002 : R.drawable.a12300_053_001);
    }

    public void updateSendButton() {
        sendButton.setEnabled(hasSelectedItem());
    }

    /**
     * pos -1 means go back to the device fix: userMoved is set so the finished camera move
     * triggers a fresh search there. Any other pos selects that row and moves to its point without
     * the flag, so the list stays.
     */
    public void selectItem(int pos) {
        if (pos != -1) {
            poiAdapter.setSelectedPosition(pos);
            moveCenterTo(poiAdapter.getItemAt(pos).getLocation());
        } else {
            userMoved = true;
            moveCenterTo(locationInfo.getLocation());
        }
    }

    /**
     * Clamps zoom into 13..17 before animating (18 becomes 17, 10 becomes 13, 15 stays) and turns
     * off autoFollow so a late fix won't pull the camera away.
     */
    public void moveCenterTo(LatLng latlng) {
        currentCenter = latlng;
        zoomLevel = Math.max(13, zoomLevel);
        zoomLevel = Math.min(17, zoomLevel);

        autoFollow = false;
        animateToCenter();
    }

    /**
     * Animates to currentCenter at zoomLevel with tilt and bearing both set to 0.
     */
    public void animateToCenter() {
        aMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(currentCenter, zoomLevel, 0, 0)));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (locationClient != null) {
            locationClient.onDestroy();
        }
        mapView.onDestroy();
    }

    /**
     * Restarts the location client only while no fix has been stored, and re-enables autoFollow.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        if (locationClient != null && !locationInfo.hasLocation()) {
            locationClient.startLocation();
        }

        autoFollow = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        // Location updates stop here; onResume starts them again until a fix arrives.
        if (locationClient != null) {
            locationClient.stopLocation();
        }

        autoFollow = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_location, menu);

        MenuItem item = menu.findItem(R.id.location_send);
        View rootView = (View) item.getActionView();
        sendButton = (ColorGradButton) rootView.findViewById(R.id.toolbar_text_button);
        sendButton.setEnabled(false);
        // Send: clears all map overlays, the centre marker included, before taking the screenshot,
        // then saves the shot and posts the chosen point.
        sendButton.setOnClickListener(v -> {
            if (sending) {
                return;
            }
            sending = true;
            aMap.clear();
            aMap.getMapScreenShot(new AMap.OnMapScreenShotListener() {
                @Override
                public void onMapScreenShot(Bitmap bitmap) {

                }

                @Override
                public void onMapScreenShot(Bitmap bitmap, int status) {
                    // sending is reset on every callback, so with a null bitmap the activity stays
                    // open and the user can tap again.
                    sending = false;
                    if (bitmap != null) {
                        String path = FileUtils.getPath(FileUtils.PathType.Tmp);
                        String file = "location" + System.currentTimeMillis();
                        // Saved in the temp directory as "location" plus the current time in
                        // milliseconds, with 80 passed to saveBitmap.
                        ImageUtils.saveBitmap(bitmap, path, file, 80);
                        // Row 0 takes the current map centre as its location before sending; other
                        // rows keep their own point.
                        if (0 == poiAdapter.getSelectedPosition()) {
                            poiAdapter.getItemAt(poiAdapter.getSelectedPosition()).setLocation(currentCenter);
                        }
                        // The notification carries the session id, the selected item, the zoom and
                        // the full image path; the activity closes once it is posted.
                        NotificationCenter.post("ON_SEND_LOCATION_NOTIFICATION", sessionId,
                                poiAdapter.getItemAt(poiAdapter.getSelectedPosition()), zoomLevel, path + "/" + file);
                        finish();
                    }
                }
            });
        });
        return super.onCreateOptionsMenu(menu);
    }

    public void onSearchCleared() {

    }

    /**
     * Nulling the field makes onResume, onPause and onDestroy skip the client afterwards.
     */
    public void stopAndReleaseLocation() {
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
        }
        locationClient = null;
    }

    /**
     * Any map touch stops fixes from re-centring the camera and marks the next finished move as
     * user-made, so it triggers a POI search.
     */
    @Override
    public void onTouch(MotionEvent motionEvent) {
        autoFollow = false;
        userMoved = true;
    }

    /**
     * Callback for moveMarkerAndCamera: whether the animation finishes or is cancelled, the marker
     * is set to the geographic target it was heading for.
     */
    class CameraCallback implements AMap.CancelableCallback {
        LatLng target;

        public void setTarget(LatLng latLng) {
            target = latLng;
        }

        @Override
        public void onFinish() {
            if (null != centerMarker && target != null) {
                centerMarker.setPosition(target);
            }
        }

        @Override
        public void onCancel() {
            if (null != centerMarker && target != null) {
                centerMarker.setPosition(target);
            }
        }
    }

    private Projection projection;

    /**
     * Pins the marker to its current screen pixel so it stays put on screen while the camera pans
     * to the new fix over 1000 ms; cameraCallback then sets it at latLng.
     */
    private void moveMarkerAndCamera(LatLng latLng) {
        if (null == projection) {
            projection = aMap.getProjection();
        }

        if (null != centerMarker && null != projection) {
            LatLng currerntLatLng = centerMarker.getPosition();
            Point point = aMap.getProjection().toScreenLocation(currerntLatLng);
            centerMarker.setPositionByPixels(point.x, point.y);
        }

        cameraCallback.setTarget(latLng);
        aMap.animateCamera(CameraUpdateFactory.changeLatLng(latLng), 1000, cameraCallback);
    }

    /**
     * Moves only the marker, and only when its position is null or differs from the new fix; the
     * camera is left alone.
     */
    private void updateMarkerPosition(LatLng latLng) {
        if (centerMarker != null) {
            LatLng position = centerMarker.getPosition();
            if (position == null || !position.equals(latLng)) {
                centerMarker.setPosition(latLng);
            }
        }
    }

    /**
     * The locate icon returns to the fix only when the centre is not equal to it; this uses
     * equals, not the 5 m tolerance of isAtCurrentLocation.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.location_imageview:
                if (currentCenter != null && !currentCenter.equals(locationInfo.getLocation())) {
                    selectItem(-1);
                }
                break;
        }
    }

}
