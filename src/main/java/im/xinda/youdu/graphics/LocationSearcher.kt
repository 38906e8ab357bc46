/*
 * Turns a map point into a list of location markers. requestRegeocode records the callback and the
 * point in lastPoint, then submits a background task that starts an asynchronous reverse-geocode
 * query. Its listener builds a marker for the point, titled from the address or from fixed
 * fallback text. It then runs a POI search around the same point and reports the point with a
 * list: that marker first, then nearby POIs. lastPoint is the shared state that lets late results
 * from superseded requests be dropped.
 */
package im.xinda.youdu.graphics

import android.content.Context
import com.amap.api.maps.AMapUtils
import com.amap.api.maps.model.LatLng
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem
import com.amap.api.services.geocoder.GeocodeResult
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeQuery
import com.amap.api.services.geocoder.RegeocodeResult
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import im.xinda.youdu.item.MapMarkerInfo
import im.xinda.youdu.lib.utils.StringUtils
import im.xinda.youdu.utils.AppCommonUtils
import im.xinda.youdu.utils.ResultCallback
import im.xinda.youdu.utils.task.AsyncTask2
import im.xinda.youdu.utils.task.BackgroundJob
import im.xinda.youdu.utils.task.BackgroundTaskManager

class LocationSearcher(private val context: Context) {

    /**
     * Replaced on every requestRegeocode; results go to whichever callback is current when the POI
     * search finishes.
     */
    var callback: ResultCallback<Pair<LatLonPoint, List<MapMarkerInfo>>>? = null
        private set
    private val geocodeSearch: GeocodeSearch
    /**
     * The most recently requested point; it is the POI search centre and the reference for
     * discarding stale results.
     */
    var lastPoint: LatLonPoint? = null
        private set
    /**
     * The task of the latest request, kept so the next request can cancel it.
     */
    private var regeocodeTask: AsyncTask2<Void>? = null


    init {
        this.geocodeSearch = GeocodeSearch(context)
        geocodeSearch.setOnGeocodeSearchListener(object : GeocodeSearch.OnGeocodeSearchListener {
            override fun onRegeocodeSearched(regeocodeResult: RegeocodeResult?, rCode: Int) {
                // With no request made yet, a geocode result is ignored.
                if (lastPoint != null) {
                    val currentLocation = MapMarkerInfo(LatLng(lastPoint!!.latitude, lastPoint!!.longitude))
                    // 1000 is the AMap success code
                    if (rCode == 1000 && regeocodeResult != null && regeocodeResult.regeocodeAddress != null) {
                        val retPair = AppCommonUtils.getRegeocodeAddressPair(regeocodeResult.regeocodeAddress)
                        currentLocation.title = retPair.first
                        currentLocation.content = retPair.second
                    }

                    // A failed code or missing address leaves title and content empty, so fixed
                    // placeholder text is used.
                    if (StringUtils.isEmpty(currentLocation.title)) currentLocation.title = "[位置]"
                    if (StringUtils.isEmpty(currentLocation.content)) currentLocation.content = "未知位置"
                    // Captured now, so the POI callback can compare it with lastPoint once a newer
                    // request may have changed it.
                    val searchPoint = lastPoint
                    searchPoi(object : PoiSearch.OnPoiSearchListener {
                        override fun onPoiSearched(result: PoiResult?, code: Int) {
                            // A search whose point a newer request has replaced is dropped.
                            if (searchPoint != lastPoint) return
                            var items: List<MapMarkerInfo>? = null
                            // The result's own query location must also equal lastPoint, or its
                            // POIs are not used.
                            if (code == 1000 && result != null && lastPoint == result.query.location) {
                                items = buildLocationItems(currentLocation, result.pois)
                            }
                            // On failure, or when no POIs come back, the list holds only the
                            // current-location marker.
                            if (items == null) items = listOf<MapMarkerInfo>(currentLocation)
                            // Reports lastPoint, which still matches the searched point here,
                            // so the point and items always describe the same query.
                            callback?.onResult(Pair(lastPoint!!, items!!))
                        }

                        override fun onPoiItemSearched(result: PoiItem, code: Int) {

                        }
                    })
                }
            }

            override fun onGeocodeSearched(result: GeocodeResult?, rCode: Int) {
            }
        })
    }

    fun requestRegeocode(latlngPoint: LatLonPoint, callback: ResultCallback<Pair<LatLonPoint, List<MapMarkerInfo>>>?) {
        this.callback = callback
        lastPoint = latlngPoint
        // The previous task is cancelled first; results of queries it already issued are filtered
        // through lastPoint instead.
        if (regeocodeTask != null) {
            BackgroundTaskManager.cancelTask(regeocodeTask!!)
        }
        regeocodeTask = AsyncTask2(object : BackgroundJob<Void> {
            override fun call(): Void? {
                val query = RegeocodeQuery(
                        latlngPoint, 200f, "autonavi")
                // Returns at once; the result arrives in onRegeocodeSearched of the listener set
                // in init.
                geocodeSearch.getFromLocationAsyn(query)
                return null
            }
        })
        BackgroundTaskManager.submitTask(regeocodeTask!!)
    }

    private fun searchPoi(listener: PoiSearch.OnPoiSearchListener?) {
        // A null listener means no search is started.
        if (listener != null) {
            // An empty keyword and city, limited to a pipe-separated list of POI types.
            val query = PoiSearch.Query("",
                    "自然地名|交通地名|住宿服务|风景名胜|商务住宅|火车站|过境口岸|港口码头|飞机场", "")
            // Only the first page, with up to 30 results, is requested.
            query.pageNum = 0
            query.pageSize = 30
            query.location = lastPoint
            val poiSearch = PoiSearch(context, query)
            // lastPoint is read at call time; the bound is a 10000-metre circle around it.
            poiSearch.setBound(PoiSearch.SearchBound(lastPoint, 10000))
            poiSearch.setOnPoiSearchListener(listener)
            poiSearch.searchPOIAsyn()
        }
    }

    /**
     * Returns null when there are no POIs or no current marker, so the caller falls back to the
     * single marker. Example: 3 POIs, one sharing the marker's title 15 m away, give the marker
     * plus at most 2 items.
     */
    private fun buildLocationItems(currentLocation: MapMarkerInfo?, items: List<PoiItem>?): List<MapMarkerInfo>? {
        if (null != items && !items.isEmpty() && currentLocation != null) {
            val resultItems = ArrayList<MapMarkerInfo>()
            resultItems.add(currentLocation)
            for (item in items) {
                // skip POIs that duplicate the current location (same title within 20 m)
                if (!(currentLocation.title == item.title && AMapUtils.calculateLineDistance(currentLocation.location,
                        LatLng(item.latLonPoint.latitude, item.latLonPoint.longitude)) < 20)) {
                    val locationInfo = MapMarkerInfo(
                            LatLng(item.latLonPoint.latitude, item.latLonPoint.longitude),
                            item.title, AppCommonUtils.formatPoiAddress(item))
                    // POIs whose marker fails hasLocation() are left out.
                    if (locationInfo.hasLocation()) {
                        resultItems.add(locationInfo)
                    }
                }
            }
            return resultItems
        }
        return null
    }
}
