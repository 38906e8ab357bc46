package im.xinda.youdu.item

/**
 * 提供一个类型, 既支持 long 类型的ID, 又支持 string 类型的ID
 */
class MixedId {
    var kind = 0
    var numericValue = 0L
    var textValue: String? = null

    var tag = ""

    /**
     * kind 0 means the numeric value; any other kind means the text, with null shown as "".
     */
    fun asString() : String {
        return if (kind == 0) {
            numericValue.toString()
        } else {
            textValue ?: ""
        }
    }
}
