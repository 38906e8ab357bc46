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

    // Fields as the message sender names them: the text is the content, the message id is kept
    // in createTime.
    fun setText(text: String) {
        content = text
    }

    fun setMsgId(msgId: Long) {
        createTime = msgId
    }
}
