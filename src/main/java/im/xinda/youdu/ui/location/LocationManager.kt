/*
 * Obtains a single location fix through one shared AMap location client and turns it into a
 * LocationInfo. On Android 6.0 and later, requestLocation first checks the runtime location
 * permission. When permission is granted, or on older versions, startLocating gives the shared
 * client the caller's listener and a one-shot high-accuracy option, then posts StartLocationTask
 * so that startLocation runs on the global executor. Without permission, the listener is called at
 * once with the client's last known location or with a made-up error location. locate adds a
 * first-result-only guard on top of requestLocation and reports a (code, info) pair.
 */
package im.xinda.youdu.ui.location

import android.os.Build
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps.model.LatLng
import im.xinda.youdu.app.AppContext
import im.xinda.youdu.item.LocationInfo
import im.xinda.youdu.lib.concurrent.Task
import im.xinda.youdu.lib.concurrent.TaskExecutors
import im.xinda.youdu.lib.log.LogUtils
import im.xinda.youdu.ui.navigation.PermissionUtils
import im.xinda.youdu.utils.ResultCallback

object LocationManager {

    /**
     * Created once from the application context when the object is first used, and reused by every
     * request.
     */
    private var client:AMapLocationClient = AMapLocationClient(AppContext.instance.getContext())
    /**
     * Starts at 0,0 and changes only when locate receives a result whose error code is 0.
     */
    private var lastLatLng: LatLng = LatLng(0.0, 0.0)

    fun requestLocation(listener: AMapLocationListener?) {
        var client = client

        // Runtime permissions exist only from Android 6.0 (M); below that they are granted at
        // install, so locating starts directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (PermissionUtils.hasPermissions(
                    AppContext.instance.getContext(),
                    PermissionUtils.PHONE_LOCATION_PERMISSIONS
                )
            ) {
                startLocating(listener)
            } else {
                // Without permission, report the last known location or a failure
                var location: AMapLocation? = client.lastKnownLocation

                if (location == null) {
                    // An error code of 1 makes locate report Pair(1, null) instead of a location.
                    location = AMapLocation("Youdu")
                    location.setErrorCode(1)
                    location.errorInfo = "no permissions"
                }

                // Called synchronously on the caller's thread, before requestLocation returns.
                listener?.onLocationChanged(location)
            }
        } else {
            startLocating(listener)
        }
    }

    private fun startLocating(listener: AMapLocationListener?) {
        client.setLocationListener(listener)

        val option = AMapLocationClientOption()
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy)
        option.setHttpTimeOut(20000)
        // With once-location set, the client stops after delivering one result; the HTTP timeout
        // is 20000 ms.
        option.setOnceLocation(true)
        option.setLocationCacheEnable(true)
        this.client.setLocationOption(option)

        // The listener and option are already on the client, so the task only has to call
        // startLocation.
        TaskExecutors.global().post(StartLocationTask())
    }

    fun locate(callback: ResultCallback<Pair<Int, LocationInfo?>>) {
        // Captured by the listener below, so any later call on this same listener is ignored.
        var done = false

        requestLocation(object : AMapLocationListener {
            override fun onLocationChanged(location: AMapLocation) {
                // Only the first result is delivered
                if (done)
                    return

                done = true


                if (location.errorCode == 0) {
                    // This is set before the type check, so a fix whose type maps to Fail still
                    // updates lastLatLng.
                    lastLatLng = LatLng(location.latitude, location.longitude)

                    val info = LocationInfo()
                    info.latitude = location.latitude
                    info.longitude = location.longitude
                    info.accuracy = location.accuracy
                    info.timestamp = location.time
                    info.type = LocationInfo.fromCode(location.locationType)
                    info.address = location.address
                    info.province = location.province
                    info.city = location.city
                    info.district = location.district
                    info.street = location.street
                    info.streetNum = location.streetNum
                    info.cityCode = location.cityCode
                    info.adCode = location.adCode

                    // With error code 0 but type Fail, the code falls through and reports Pair(0,
                    // null).
                    if (info.type != LocationInfo.Type.Fail) {
                        callback.onResult(Pair(0, info))

                        return
                    }
                }

                callback.onResult(Pair(location.errorCode, null))

                // Only failed results reach this line and get logged.
                if (LogUtils.debugEnabled) {
                    LogUtils.debug(location.toString())
                }
            }
        })
    }

    internal class StartLocationTask : Task() {
        override fun run() {
            val client = client
            client.startLocation()
        }
    }
}
