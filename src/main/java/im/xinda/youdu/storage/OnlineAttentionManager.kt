/*
 * Keeps the list of user gids marked for online notices, cached in the user Preferences under one
 * key, and talks to the watch endpoints through YDCipherHttp. The constructor loads the cached
 * list, so onlineNoticeUserList is set before any caller reads it, and saveOnlineNoticeUserList
 * replaces the list and writes it back. updateWatch posts an add or a remove for a single gid and
 * yields a Boolean. fetchOnlineUserIds sends a version to the UserGet endpoint and parses the gid
 * list it returns.
 */
package im.xinda.youdu.storage

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import im.xinda.youdu.model.ResponseParser
import im.xinda.youdu.model.YDCipherHttp
import im.xinda.youdu.model.YDHttpResponse
import im.xinda.youdu.model.YDURL
import im.xinda.youdu.utils.Preferences

class OnlineAttentionManager(private var dataManager: DataManager)
{
    private var aCache: Preferences = dataManager.userCache
    private val cacheKey = "kOnlineAttentionKey"
    lateinit var onlineNoticeUserList: List<Long>
        private set

    init {
        this.loadFromCache()
    }

    fun saveOnlineNoticeUserList(gidList: List<Long>) {
        this.onlineNoticeUserList = gidList

        // List.toString gives text such as [1, 2], which loadFromCache can parse back as a JSON
        // array of longs.
        aCache.putString(cacheKey, this.onlineNoticeUserList.toString())
    }

    fun loadFromCache() {
        var gids: List<Long>? = null
        try {
            gids = JSON.parseArray(aCache.getString(cacheKey), Long::class.javaPrimitiveType)
        } catch (e: Exception) {
            // Unparseable cached text is overwritten with an empty array so the next load
            // succeeds.
            aCache.putString(cacheKey, "[]")
        }

        // A failed or null parse leaves an empty list, so the lateinit property is always
        // initialized.
        this.onlineNoticeUserList = gids ?: ArrayList(0)
    }

    fun updateWatch(gid: Long, watch: Boolean): Boolean {
        return postWatchChange(listOf(gid), watch)
    }

    private fun postWatchChange(gidList: List<Long>, isWatch: Boolean): Boolean {
        val gidsJson = JSONObject()
        // The request body has the shape {"req":{"gids":[...]}}.
        gidsJson["gids"] = gidList

        val reqJson = JSONObject()
        reqJson["req"] = gidsJson

        // BooleanResponseHandler returns true for any success and false for any error, without
        // reading the body.
        return YDCipherHttp.post(if (isWatch) YDURL.Watch.UserAdd else YDURL.Watch.UserRemove, reqJson.toJSONString(), BooleanResponseHandler()) as Boolean
    }

    fun fetchOnlineUserIds(version: Long): List<Long>? {
        val versionJson = JSONObject()
        versionJson["version"] = version

        val reqJson = JSONObject()
        reqJson["req"] = versionJson

        val responseHandler = object : ResponseParser<Any?>
        {
            override fun parseError(result: YDHttpResponse): Any? {
                // Error responses map to null, the same as a success without a JSON body.
                return emptyResult(result)
            }

            override fun parseSuccess(result: YDHttpResponse): Any? {
                return parseResult(result)
            }

            fun parseResult(result: YDHttpResponse): List<Long>? {
                var gids: List<Long>? = null
                if (result.jsonBody != null) {
                    val json = result.jsonBody
                    gids = parseOnlineUserIds(json)
                }
                return gids
            }

            fun emptyResult(result: YDHttpResponse): List<Long>? {
                return null
            }
        }
        return YDCipherHttp.post(YDURL.Watch.UserGet, reqJson.toJSONString(), responseHandler) as List<Long>?
    }

    fun parseOnlineUserIds(json: JSONObject): List<Long>? {
        // Reads the gids array under rsp and parses it again as a list of longs.
        return JSON.parseArray(json.getJSONObject("rsp").getJSONArray("gids").toJSONString(), Long::class.javaPrimitiveType)
    }

    private class BooleanResponseHandler : ResponseParser<Any?>
    {
        override fun parseError(result: YDHttpResponse): Any? {
            return failureResult(result)
        }

        override fun parseSuccess(result: YDHttpResponse): Any? {
            return successResult(result)
        }

        fun successResult(result: YDHttpResponse?): Boolean {
            return true
        }

        fun failureResult(result: YDHttpResponse?): Boolean {
            return false
        }
    }
}
