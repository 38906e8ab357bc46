/*
 * Shows a location received through the launching intent on an AMap map, tracks the device's own
 * position, and offers re-centering, navigation and reposting. handleIntent stores the target
 * point and zoom, initData wires the views and starts the location client, and onCreate attaches
 * the map and animates to the target. The location listener and the camera listener share the two
 * markers: the first position fix clears the map, so the center marker must be rebuilt through
 * addCenterMarker. The navigation and re-centering buttons read currentZoom, which the camera
 * listener updates.
 */
package im.xinda.youdu.ui.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions

import im.xinda.youdu.app.AppContext
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.lib.log.LogUtils
import im.xinda.youdu.ui.dialog.ListDialog
import im.xinda.youdu.ui.navigation.ActivityLauncher
import im.xinda.youdu.ui.utils.ViewAnimations
import im.xinda.youdu.utils.AppCommonUtils
import im.xinda.youdu.utils.ResourceUtils

class MapViewActivity : BaseActivity(), View.OnClickListener {

    companion object {
        private const val DEFAULT_ZOOM: Float = 15f
        private const val MAX_ZOOM: Float = 17f
        private const val MIN_ZOOM: Float = 13f
    }

    /**
     * Layout views, all assigned in initViews; every later step that touches them assumes
     * initViews has already run.
     */
    private lateinit var backIV: ImageView
    private lateinit var moreIV: ImageView
    private lateinit var titleTV: TextView
    private lateinit var contentTV: TextView
    private lateinit var mapView: MapView
    private lateinit var locationIV: ImageView
    private lateinit var navigationIV: ImageView
    private lateinit var bottomLl: LinearLayout

    private lateinit var menuRl: RelativeLayout
    private lateinit var menuListLl: LinearLayout
    private lateinit var repostTV: TextView

    private var map: AMap? = null
    /**
     * Null until the first successful fix; the locate and navigation actions check it to tell
     * whether the own position is known.
     */
    private var locationMarker: Marker? = null
    /**
     * Marks latlng; null means it must be added again, for example after map.clear().
     */
    private var centerMarker: Marker? = null

    /**
     * Shared by showMenu and hideMenuList, so one 300 ms window covers both opening and closing
     * the menu.
     */
    private var lastClickTime: Long = 0

    private lateinit var context: Context

    private lateinit var mLocationClient: AMapLocationClient

    /**
     * Set only when both intent coordinates are non-zero; onCreate, addCenterMarker and the
     * buttons read it without a check.
     */
    private lateinit var latlng: LatLng

    /**
     * Initial zoom from the intent, used once for the first camera move.
     */
    private var zoom: Float = DEFAULT_ZOOM
    /**
     * Follows the live camera zoom and is clamped to MIN_ZOOM..MAX_ZOOM before each re-centering
     * animation.
     */
    private var currentZoom: Float = DEFAULT_ZOOM

    private var title: String? = null
    private var content: String? = null
    private var sessionId: String? = null
    private var msgId: Long = 0

    /**
     * Handles only fixes with error code 0 and a non-null address, and publishes each one to the
     * shared location model.
     */
    private val locationListener :AMapLocationListener = AMapLocationListener {
        if (it?.errorCode == 0 && it?.address != null){
            val cLatLng =  LatLng(it.latitude,it.longitude)
            AppContext.instance.modelManager.appModel.saveLocation(cLatLng)
            if (locationMarker == null){
                // Runs once, on the first fix: clearing removes every marker, so the target marker
                // is recreated just below.
                map!!.clear()
                locationMarker =  map!!.addMarker(MarkerOptions().position(cLatLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.a12300_051)).anchor(0.5f, 0.5f))
                // the map was cleared, so the center marker must be added again
                centerMarker = null
                addCenterMarker()
            }
            if (LogUtils.debugEnabled){
                LogUtils.debug("location success:${cLatLng.toString()}")
            }
            // Later fixes only move the existing marker, and only when the position actually
            // changed.
            if (locationMarker!!.position == null || locationMarker!!.position != cLatLng){
                locationMarker!!.position = cLatLng
            }
        }
    }

    /**
     * Reads the target point, texts and message ids. It returns false only when both lat and lng
     * are non-zero. A missing extra defaults to 0.0, so a missing or zero coordinate returns true
     * and leaves latlng unset.
     */
    override fun handleIntent(intent: Intent?) : Boolean {
        intent?.let {
            zoom = it.getFloatExtra("zoom", DEFAULT_ZOOM)
            val lat = it.getDoubleExtra("lat", 0.0)
            val lng = it.getDoubleExtra("lng", 0.0)
            title = it.getStringExtra("title")
            content = it.getStringExtra("content")
            sessionId = it.getStringExtra("sessionId")
            msgId = it.getLongExtra("msgId", 0)
            if (lat != 0.0 && lng != 0.0) {
                latlng = LatLng(lat, lng)
                // The translucent status bar is requested here; initData removes the top margins
                // on older versions, where this flag is not set.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                }
                return false
            }
        }
        return true
    }

    override fun getLayoutId(): Int = R.layout.activity_map_view

    override fun applyOptions(setting: BaseActivity.ToolbarConfig) {
        // Kept as a field because the repost action passes it to shareMessage.
        context = this
        setting.showToolbar = true
        setting.title = ResourceUtils.getString(R.string.location_msg)
        setting.navigationIcon = BaseActivity.NavigationIcon.NONE
    }

    override fun initViews() {
        backIV = findViewById(R.id.location_view_back_imageview)
        moreIV = findViewById(R.id.location_view_more_imageview)
        titleTV = findViewById(R.id.location_view_title_textview)
        contentTV = findViewById(R.id.location_view_content_textview)
        mapView = findViewById(R.id.location_view_mapview)
        locationIV = findViewById(R.id.location_view_location_imageview)
        navigationIV = findViewById(R.id.location_view_navigation_imageview)
        bottomLl = findViewById(R.id.location_view_bottom_ll)
        menuRl = findViewById(R.id.location_view_menu_rl)
        repostTV = findViewById(R.id.location_view_repost_textview)
        menuListLl = findViewById(R.id.location_view_menu_list_ll)
    }

    override fun initData() {
        // Below KitKat the status bar is not translucent, so the top margins that leave room for
        // it are removed and the menu is placed 48 dp down.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            (backIV.layoutParams as RelativeLayout.LayoutParams).topMargin = 0
            (moreIV.layoutParams as RelativeLayout.LayoutParams).topMargin = 0
            (menuRl.layoutParams as RelativeLayout.LayoutParams).topMargin = AppCommonUtils.dpToPx(this, 48f)
        }
        // The toolbar configured in applyOptions is hidden, and the layout's own back and title
        // views are used instead.
        toolbar.visibility = View.GONE
        backIV.setOnClickListener(this)
        moreIV.setOnClickListener(this)
        locationIV.setOnClickListener(this)
        navigationIV.setOnClickListener(this)
        bottomLl.setOnClickListener(this)
        repostTV.setOnClickListener(this)
        // The menu overlay consumes every touch and starts hiding the list, so taps never reach
        // the map behind it.
        menuRl.setOnTouchListener(View.OnTouchListener { v, event ->
            hideMenuList()
            true
        })
        // Reposting needs a session, so the more button is hidden when none was given.
        if (sessionId == null) {
            moreIV.visibility = View.GONE
        }
        titleTV.text = title
        contentTV.text = content
        mLocationClient = AMapLocationClient(this)
        mLocationClient.setLocationListener(locationListener)
        val mLocationOption = AMapLocationClientOption()
        // High accuracy, a 2000 ms network timeout and no cached fixes; results arrive in
        // locationListener after startLocation.
        mLocationOption.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
        mLocationOption.httpTimeOut = 2000L
        mLocationOption.isLocationCacheEnable = false
        mLocationClient.setLocationOption(mLocationOption)
        mLocationClient.startLocation()
    }

    override fun loadData() {
    }

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// mapView is read right after super.onCreate, so initViews must already have assigned it,
		// and latlng must be set for the camera move below.
		// Without latlng the base class has already finished the screen and skipped initViews.
		if (!::latlng.isInitialized) return
		mapView.onCreate(savedInstanceState)
		if (map == null) {
			this@MapViewActivity.map = mapView.map
		}
		setupMap()
        map!!.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition(latlng, zoom, 0f, 0f)))
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.location_view_back_imageview -> { // 返回
                finish()
            }
            R.id.location_view_more_imageview -> { // 更多按钮
                showMenu()
            }
            R.id.location_view_location_imageview -> { // 定位按钮
                if (locationMarker != null) {
                    // Clamps before animating: a zoom of 19 gives max(13, 19) = 19, then min(17,
                    // 19) = 17; a zoom of 10 gives 13.
                    currentZoom = Math.max(MIN_ZOOM, currentZoom)
                    currentZoom = Math.min(MAX_ZOOM, currentZoom)
                    map!!.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition(locationMarker!!.position, currentZoom, 0f, 0f)))
                } else {
                    showAlert(ResourceUtils.getString(R.string.locate_my_location_fail))
                }
            }
            R.id.location_view_navigation_imageview -> { // 导航
                val data = ArrayList<String>()
                data.add(ResourceUtils.getString(R.string.gaode_map))
                data.add(ResourceUtils.getString(R.string.baidu_map))
                val listDialog = ListDialog(this@MapViewActivity, data)
                listDialog.setItemClickListener(object: ListDialog.ItemClickListener{
                    override fun onItemClick(selectString: String?) {

                        // For this value the dialog is left open and nothing happens.
                        if (selectString == "/out_side")
                            return

                        listDialog.dismiss()
                        // The check is made after the user picks an entry, because a fix may
                        // arrive while the dialog is open.
                        if (locationMarker == null) {
                            showAlert(ResourceUtils.getString(R.string.navigation_for_get_my_location_fail))
                            return
                        }

                        when (selectString) {
                            // Both entries pass the own position as the start and latlng as the
                            // destination; the first entry goes to openMapFallback and the second
                            // to openMap.
                            ResourceUtils.getString(R.string.gaode_map) -> {
                                ActivityLauncher.openMapFallback(this@MapViewActivity,
                                        locationMarker!!.position.latitude, locationMarker!!.position.longitude, ResourceUtils.getString(R.string.starting_point),
                                        latlng.latitude, latlng.longitude, ResourceUtils.getString(R.string.destination))
                            }
                            ResourceUtils.getString(R.string.baidu_map) -> {
                                ActivityLauncher.openMap(this@MapViewActivity,
                                        locationMarker!!.position.latitude, locationMarker!!.position.longitude, ResourceUtils.getString(R.string.starting_point),
                                        latlng.latitude, latlng.longitude, ResourceUtils.getString(R.string.destination))
                            }
                        }
                    }

                })
                listDialog.show()
            }
            R.id.location_view_repost_textview -> { //转发
                menuRl.visibility = View.GONE
                // The menu is hidden at once, without the close animation and without the click
                // interval check.
                ActivityLauncher.shareMessage(context, sessionId, msgId, 1)
            }
            // Tapping the bottom info bar flies back to the target point at the clamped current
            // zoom.
            R.id.location_view_bottom_ll -> {
                currentZoom = Math.max(MIN_ZOOM, currentZoom)
                currentZoom = Math.min(MAX_ZOOM, currentZoom)
                map!!.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition(latlng, currentZoom, 0f, 0f)))
            }
        }
    }

    private fun setupMap() {
        val uiSettings = this.map!!.uiSettings
        // Rotation and tilt gestures are turned off, so the 0f bearing and tilt used in every
        // camera move are never changed by the user.
        uiSettings.logoPosition = 1
        uiSettings.isScaleControlsEnabled = false
        uiSettings.isZoomControlsEnabled = false
        uiSettings.isRotateGesturesEnabled = false
        uiSettings.isTiltGesturesEnabled = false
        uiSettings.isMyLocationButtonEnabled = false
        uiSettings.setGestureScaleByMapCenter(true)
        uiSettings.setLogoBottomMargin(-50)

        // Each camera change tries to add the center marker, which does nothing once it exists,
        // and records the zoom for the re-centering buttons.
        map!!.setOnCameraChangeListener(object : AMap.OnCameraChangeListener {
            override fun onCameraChange(cameraPosition: CameraPosition) {
                addCenterMarker()
                currentZoom = cameraPosition.zoom
            }

            override fun onCameraChangeFinish(cameraPosition: CameraPosition?) {

            }
        })
    }

    /**
     * Returns true and records the time only when at least 300 ms have passed. Example: the menu
     * opens at t=1000 and a touch comes at t=1200; 200 < 300, so that close request is ignored.
     */
    private fun checkClickInterval(): Boolean {
        val currentTime = System.currentTimeMillis()
        if (currentTime - lastClickTime < 300) {
            return false
        }
        lastClickTime = currentTime
        return true
    }

    private fun showMenu() {
        if (checkClickInterval()) {
            menuRl.visibility = View.VISIBLE
            ViewAnimations.animateIn(menuListLl, 150L)
        }
    }

    /**
     * The overlay is hidden only when the slide-out animation ends, so the list stays visible
     * while it animates.
     */
    private fun hideMenuList() {
        if (checkClickInterval()) {
            ViewAnimations.animateOut(menuListLl, 150L, object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {

                }

                override fun onAnimationEnd(animation: Animation) {
                    menuRl.visibility = View.GONE
                }

                override fun onAnimationRepeat(animation: Animation) {

                }

            })
        }
    }

    private fun addCenterMarker() {
        if (centerMarker == null) {
            // The anchor is centered horizontally and set at 0.86 of the icon height, so that
            // point of the icon sits on latlng.
            centerMarker = map!!.addMarker(MarkerOptions().position(latlng).icon(BitmapDescriptorFactory.fromResource(R.drawable.a12300_052)).anchor(0.5f, 0.86f))
        }
    }

    /**
     * Only RESULT_OK with request code 1 shows the sent hint; every result is still passed to
     * super. The repost call also passes 1 as its last argument.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                1 -> {
                    showHintView(ResourceUtils.getString(R.string.sent), true)
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Releases the location client created in initData and the map view, which stops further
     * location callbacks.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (!::latlng.isInitialized) return
        mLocationClient.onDestroy()
        mapView.onDestroy()
    }
}
