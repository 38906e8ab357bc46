/*
 * Reads build-specific switches and settings from app resources. These cover boolean flags that
 * hide features or restrict login, server connection details, and push credentials for three push
 * vendors. Each getter resolves its resource through the application context on every call, so
 * nothing is cached and results follow the current resource configuration.
 */
package im.xinda.youdu.ui.config

import android.support.annotation.BoolRes
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.item.ContactInfo
import im.xinda.youdu.item.PushConfigInfo
import im.xinda.youdu.ui.app.YouduApp

object ClientConfig {
    /** The object itself, as Java callers reach it. */
    @JvmField
    val instance: ClientConfig = this

    /** 小助手屏蔽 */
    fun isAssistantHidden(): Boolean {
        return getBoolResource(R.bool.hide_assistant)
    }

    /** 常见问题屏蔽 */
    fun isFaqHidden(): Boolean {
        return getBoolResource(R.bool.hide_faq)
    }

    /** 顶部广告条屏蔽 */
    fun isBannerHidden(): Boolean {
        return getBoolResource(R.bool.hide_banner)
    }

    /** 邀请同事屏蔽 */
    fun isInviteHidden(): Boolean {
        return getBoolResource(R.bool.hide_invite)
    }

    /** 条款与协议屏蔽 */
    fun isTermsHidden(): Boolean {
        return getBoolResource(R.bool.hide_terms)
    }

    /** 关闭手动登录 */
    fun isLoginAccountOnly(): Boolean {
        return getBoolResource(R.bool.login_account_only)
    }

    /** 服务器配置 */
    fun getServerSettings(): ContactInfo {
        // Fields are reused under other names: title holds the name, avatarUrl the buin, name the
        // server, email the port and phone the intranet value. Readers must unpack them using this
        // mapping.
        val info = ContactInfo()
        info.title = getStringResource(R.string.name)
        info.avatarUrl = getStringResource(R.string.buin)
        info.name = getStringResource(R.string.server)
        info.email = getStringResource(R.string.port)
        info.phone = getStringResource(R.string.intranet)
        return info
    }

    /** 小米推送配置 */
    fun getXiaomiCredentials(): PushConfigInfo {
        val appId = getStringResource(R.string.xiaomi_app_id)
        val appSecret = getStringResource(R.string.xiaomi_app_secret)
        val appKey = getStringResource(R.string.xiaomi_app_key)
        return PushConfigInfo(appId, appSecret, appKey)
    }

    /** 华为推送配置 */
    fun getHuaweiCredentials(): PushConfigInfo {
        val appId = getStringResource(R.string.huawei_app_id)
        val appSecret = getStringResource(R.string.huawei_app_secret)
        // This vendor has no app key resource, so the third value is an empty string.
        return PushConfigInfo(appId, appSecret, "")
    }

    /** 魅族推送配置 */
    fun getMeizuCredentials(): PushConfigInfo {
        val appId = getStringResource(R.string.meizu_app_id)
        val appSecret = getStringResource(R.string.meizu_app_secret)
        val appKey = getStringResource(R.string.meizu_app_key)
        return PushConfigInfo(appId, appSecret, appKey)
    }


    fun getStringResource(resId: Int): String {
        return YouduApp.getContext().getString(resId)
    }

    fun getBoolResource(@BoolRes resId: Int): Boolean {
        // As with Resources.getBoolean, a resId that is not a boolean resource throws
        // Resources.NotFoundException.
        return YouduApp.getContext().resources.getBoolean(resId)
    }


}
