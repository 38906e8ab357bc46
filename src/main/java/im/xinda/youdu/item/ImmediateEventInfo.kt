package im.xinda.youdu.item

/**
 * Plain holder; content and sessionId are lateinit, so reading either before it is assigned
 * throws.
 */
class ImmediateEventInfo {
    enum class Type {
        At,
        Reference,
        Online
    }

    lateinit var content: String
    lateinit var sessionId: String
    var type: Type = Type.At
    var createTime = 0L
    var expireTime = 0L
}
