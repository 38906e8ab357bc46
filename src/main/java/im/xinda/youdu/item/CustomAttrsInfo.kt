/*
 * Immutable value pairing a key with an optional name and an on flag.
 */
package im.xinda.youdu.item

data class CustomAttrsInfo(
  val key: String,
  val name: String?,
  val on: Boolean
)
