/*
 * Keeps the list of users whose online status is watched, stored through the DataManager's
 * onlineAttentionManager, and dispatches server push events to other models. setUserOnline and
 * setUserOffline run on the global task executor: updateWatch reports whether anything changed,
 * the saved list is rewritten only then, and kUserOnlineListChanged is posted either way with the
 * gid and the changed flag. handleEvent parses a JSON payload on the same executor and, by its
 * integer type, raises an online notice, starts an org sync, starts or stops state sync, sets
 * AgoraModel credentials, saves a signature or saves a read receipt.
 */
package im.xinda.youdu.model

import com.alibaba.fastjson.JSONObject
import im.xinda.youdu.R
import im.xinda.youdu.app.AppContext
import im.xinda.youdu.item.AppCredential
import im.xinda.youdu.item.ImmediateEventInfo
import im.xinda.youdu.lib.concurrent.Task
import im.xinda.youdu.lib.concurrent.TaskExecutors
import im.xinda.youdu.lib.log.LogUtils
import im.xinda.youdu.lib.notification.NotificationCenter
import im.xinda.youdu.lib.utils.DeviceUtils
import im.xinda.youdu.utils.LanguageUtil

class OnlineModelImpl(val modelManager: ModelManagerImpl) : OnlineModel() {

    companion object {}

    /**
     * Scans the saved list; true only when gid appears in it.
     */
    override fun isUserOnline(gid: Long): Boolean {
        return modelManager.getDataManager().onlineAttentionManager.onlineNoticeUserList.any { id ->
            id == gid
        }
    }

    override fun setUserOnline(gid: Long) {
        updateOnlineStatus(gid, true)
    }

    override fun setUserOffline(gid: Long) {
        updateOnlineStatus(gid, false)
    }

    private fun updateOnlineStatus(gid: Long, online: Boolean) {
        TaskExecutors.global().execute(object : Task() {
            override fun run() {
                val bChanged = modelManager.getDataManager().onlineAttentionManager.updateWatch(gid, online)
                if (bChanged) {
                    // toMutableList gives a separate list to edit, which then replaces the stored
                    // one through saveOnlineNoticeUserList.
                    val ids = modelManager.getDataManager().onlineAttentionManager.onlineNoticeUserList.toMutableList()
                    if (online) {
                        ids.add(gid)
                    } else {
                        ids.remove(gid)
                    }

                    modelManager.getDataManager().onlineAttentionManager.saveOnlineNoticeUserList(ids)
                }

                NotificationCenter.post(
                    "kUserOnlineListChanged",
                    *arrayOf(gid, bChanged)
                )
            }
        })
    }

    fun syncOnlineList() {
        // The fetch always starts from time 0; a null or empty result returns early, so the stored
        // list is kept rather than cleared.
        val lastSyncTime = 0L
        modelManager.getDataManager().onlineAttentionManager.fetchOnlineUserIds(lastSyncTime).also {

            if (it == null || it.isEmpty()) return

            modelManager.getDataManager().onlineAttentionManager.saveOnlineNoticeUserList(it)
        }

    }

    fun handleEvent(content: ByteArray) {
        TaskExecutors.global().execute(object : Task() {
            @Throws(Exception::class)
            override fun run() {
                // String(content) decodes the bytes as UTF-8; malformed JSON makes parseObject
                // throw out of run.
                val data = JSONObject.parseObject(String(content))
                // This local shadows the byte-array parameter from here on.
                val content = data?.getJSONObject("content")

                // fastjson's getIntValue yields 0 for a missing key, so -1 applies only when
                // parsing returned null; a payload with no type lands in branch 0, where a missing
                // gid also reads as 0 and returns at the check below.
                val type = data?.getIntValue("type") ?: -1
                when (type) {
                    0 -> {
                        // 上线提醒
                        val gid = content?.getLongValue("gid") ?: 0L
                        if (gid <= 0) return

                        val user = modelManager.orgModel.getUser(gid, null)
                        val session = modelManager.sessionModel.fetchSession(gid)
                        val username = MessageUtils.getDisplayName(user)

                        // No notice is raised without an existing session for the user or with an
                        // empty display name.
                        if (session == null) return

                        if (username!!.isEmpty()) return

                        val eventInfo = ImmediateEventInfo()
                        eventInfo.expireTime = user.gid

                        val message = LanguageUtil.getString(R.string.fs_is_online, username)
                        eventInfo.content = message

                        eventInfo.type = ImmediateEventInfo.Type.Online
                        eventInfo.sessionId = session.sessionId

                        // The event goes to the app-wide notifier and is dropped when there is
                        // none.
                        AppContext.instance.getEventNotifier()?.onImmediateEvent(eventInfo)
                    }
                    1 -> {
                        // 组织结构更新
                        LogUtils.info("org update")
                        val devId = content?.getString("devId")
                        val fileId = content?.getString("fileId")
                        // getLongValue gives 0 for a missing version, so the -1 check only catches
                        // a missing content object.
                        val version = content?.getLongValue("version") ?: -1L

                        if (version == -1L) return

                        val deviceId = DeviceUtils.getDeviceId(AppContext.instance.getContext())
                        // The org sync runs only when the payload's devId equals this device's id;
                        // events for other devices are ignored.
                        if (deviceId == devId) {
                            modelManager.orgModel.syncOrg(fileId, version)
                        }
                    }
                    2 -> {
                        modelManager.syncModel.startStateSync()
                    }
                    3 -> {
                        modelManager.syncModel.stopStateSync()
                    }
                    4 -> {
                        val appId = content?.getString("appId")
                        val cert = content?.getString("cert")

                        // appId and cert are passed on as read, null included when a key is
                        // absent.
                        modelManager.agoraModel.setConfig(AppCredential(appId, cert))
                    }
                    5 -> {
                        val sign = content?.getString("sign")
                        val version = content?.getLongValue("version") ?: 0L
                        modelManager.orgModel.saveSignature(sign, version)
                    }
                    6 -> {
                        val sessionId = content?.getString("sessionId")
                        val msgId = content?.getLongValue("msgId") ?: 0L
                        val gid = content?.getLongValue("gid") ?: 0L
                        val version = content?.getLongValue("version") ?: 0L

                        // Missing fields read as 0 and fail this check, so a receipt is saved only
                        // with a session id and non-zero msgId, gid and version; unknown type
                        // values fall through the when and do nothing.
                        if (sessionId != null && msgId != 0L && gid != 0L && version != 0L)
                            modelManager.chatModel.saveReadReceipt(version, sessionId, msgId, gid)

                    }
                }
            }
        })
    }
}
