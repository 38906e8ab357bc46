/*
 * Describes one search hit: which field matched, the text and the matched span, plus a pinyin key,
 * and orders hits for display. Sorting first groups hits by Type declaration order, so Time hits
 * come first and Member hits last.
 */
package im.xinda.youdu.item

class MatchResultInfo(var matchType: Type, var content: String, var matchIndex: Int, var matchLen: Int, var pinyin: String) : Comparable<MatchResultInfo> {
    enum class Type {
        Time,
        Mobile,
        Phone,
        Account,
        Content,
        ShortPinyin,
        Pinyin,
        Member,
    }

    var timestamp: Long = 0
    var selected = false

    val matchedText: String
    get() {
        // matchIndex + matchLen must lie within content, or substring throws.
        return content.substring(matchIndex, matchIndex+matchLen)
    }

    override operator fun compareTo(other: MatchResultInfo) = compareMatch(other)

    /**
     * Within one type, newer timestamps go first for Time hits, then longer matches, then earlier
     * index, then pinyin; for example, length 4 sorts before length 2.
     */
    fun compareMatch(other: MatchResultInfo): Int {
        var cmp = matchType.compareTo(other.matchType)
        if (cmp == 0) {
            if (matchType === Type.Time && timestamp != other.timestamp) {
                cmp = other.timestamp.compareTo(timestamp)
            } else if (matchLen != other.matchLen) {
                cmp = other.matchLen - matchLen
            } else if (matchIndex != other.matchIndex) {
                cmp = matchIndex - other.matchIndex
            } else {
                cmp = pinyin.compareTo(other.pinyin)
            }
        }
        return cmp
    }

    // Names the highlighter uses: the matched content is found in the text, then matchLen
    // characters from matchIndex are highlighted.
    fun getKeyword(): String = content

    fun getOffset(): Int = matchIndex

    fun getLength(): Int = matchLen

    fun isSelected(): Boolean = selected
}
