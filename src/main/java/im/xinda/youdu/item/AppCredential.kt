/*
 * Holds an app id and cert; hasAppId is false for null or empty ids.
 */
package im.xinda.youdu.item

class AppCredential(var appId: String?, var cert: String?) {
    fun hasAppId(): Boolean {
        return appId?.isNotEmpty() ?: false
    }
}
