package im.xinda.youdu.item

/**
 * id may be null; name and pinyin default to empty for sorting and display.
 */
class SelectionItem {
    var id: String? = null
    var name = ""
    var count = 0
    var pinyin = ""

    // Session row fields as the models name them: the session id is the id, the display text the
    // name, the session type the count and the formatted time the pinyin (its sort key).
    fun setSessionId(sessionId: String?) {
        id = sessionId
    }

    fun setContent(content: String) {
        name = content
    }

    fun setType(type: Int) {
        count = type
    }

    fun setTime(time: String) {
        pinyin = time
    }

    fun getTime(): String {
        return pinyin
    }
}
