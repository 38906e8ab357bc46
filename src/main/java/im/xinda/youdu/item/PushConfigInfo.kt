/*
 * Immutable app id, secret and key, compared by value.
 */
package im.xinda.youdu.item

data class PushConfigInfo(
  val appId: String,
  val appSecret: String,
  val appKey: String
)
