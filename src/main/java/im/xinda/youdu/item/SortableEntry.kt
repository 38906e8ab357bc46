/*
 * Sort key for list entries: enabled entries come first, then those with fewer sortLists, then
 * sortLists compared item by item, then name. Weight, timestamp and group take no part in the
 * order.
 */
package im.xinda.youdu.item

class SortableEntry : Comparable<SortableEntry> {
    /**
     * 排序用的下标列表, 逐项比较, 小的在前
     */
    lateinit var sortLists: ArrayList<Int>

    var weight = 0

    var timestamp = 0L

    var group: String? = null

    /**
     * 用于对比的名字
     */
    var name = ""

    var enabled = true

    override operator fun compareTo(other: SortableEntry): Int {
        return compareWith(other)
    }

    fun compareWith(other: SortableEntry): Int {
        // 分组不同哪个在前
        if (enabled xor other.enabled) {
            return if (enabled) -1 else 1
        }

        // 段落不一致, 少的在前
        if (sortLists.size != other.sortLists.size) {
            // For example, sizes 2 and 3 give -1, so the shorter list sorts first; sortLists must
            // be set on both entries, or lateinit access throws.
            return sortLists.size - other.sortLists.size
        }

        for (i in 0 until sortLists.size) {
            // 首字母不一致，下标低的在前
            if (sortLists[i] != other.sortLists[i]) {
                return sortLists[i] - other.sortLists[i]
            }
        }

        // 首字母一致, 按人名显示顺序排列
        return name.compareTo(other.name)
    }
}
