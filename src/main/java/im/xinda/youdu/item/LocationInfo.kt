/*
 * Holds one location fix with its coordinates, accuracy, time, address parts and the way it was
 * obtained, and turns it into a JSON object. The companion maps a numeric source code to a Type.
 * toJson writes that code back together with a Chinese label from describeType, so a known code
 * read in with fromCode comes out unchanged in the type field.
 */
package im.xinda.youdu.item

import com.alibaba.fastjson.JSONObject
import im.xinda.youdu.lib.utils.StringUtils

class LocationInfo {
    companion object LocationFactory {
        /**
         * Unlisted codes such as 0, 3 or 7 all give Fail; for example 5 gives WIFI, whose value is
         * again 5.
         */
        fun fromCode(code: Int) : Type {
            var type = LocationInfo.Type.Fail
            when (code) {
                1 -> type = LocationInfo.Type.GPS
                2 -> type = LocationInfo.Type.LastTime
                4 -> type = LocationInfo.Type.Cache
                5 -> type = LocationInfo.Type.WIFI
                6 -> type = LocationInfo.Type.Station
                8 -> type = LocationInfo.Type.Offline
            }
            return type
        }
    }

    enum class Type(var value: Int) {
        Fail(0),
        GPS(1),
        LastTime(2),
        Cache(4),
        WIFI(5),
        Station(6),
        Offline(8);

    }

    var latitude = 0.0
    var longitude = 0.0
    var timestamp = 0L
    var accuracy = 0.0f
    var country: String? = null
    var province: String? = null
    var city: String? = null
    var district: String? = null
    var street: String? = null
    var streetNum: String? = null
    var cityCode: String? = null
    var adCode: String? = null
    var address: String? = null
    var type : Type = Type.Fail

    /**
     * Coordinates, timestamp, type code, label and accuracy are always written; each address part
     * is written only when StringUtils.isEmpty reports it non-empty, so absent parts leave no key.
     */
    fun toJson() : JSONObject {
        val json = JSONObject()

        json["latitude"] = latitude
        json["longitude"] = longitude
        json["timestamp"] = timestamp
        json["type"] = type.value
        json["typeName"] = describeType(type)
        json["accuracy"] = accuracy

        if (!StringUtils.isEmpty(country)) {json["country"] = country}
        if (!StringUtils.isEmpty(province)) {json["province"] = province}
        if (!StringUtils.isEmpty(city)) {json["city"] = city}
        if (!StringUtils.isEmpty(district)) {json["district"] = district}
        if (!StringUtils.isEmpty(street)) {json["street"] = street}
        if (!StringUtils.isEmpty(streetNum)) {json["streetNum"] = streetNum}
        if (!StringUtils.isEmpty(cityCode)) {json["cityCode"] = cityCode}
        if (!StringUtils.isEmpty(adCode)) {json["adCode"] = adCode}
        if (!StringUtils.isEmpty(address)) {json["address"] = address}

        return json
    }

    /**
     * Fail has no branch of its own and keeps the default label.
     */
    private fun describeType(type: Type) : String {
        var desc = "定位失败"
        when (type) {
            Type.GPS -> desc = "GPS定位"
            Type.LastTime -> desc = "前次定位"
            Type.Cache -> desc = "缓存定位"
            Type.WIFI -> desc = "Wifi定位"
            Type.Station -> desc = "基站定位"
            Type.Offline -> desc = "离线定位"
            else -> {}
        }
        return desc
    }
}
