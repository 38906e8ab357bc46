package im.xinda.youdu.item

/**
 * id may be null; name and pinyin default to empty for sorting and display.
 */
class SelectionItem {
    var id: String? = null
    var name = ""
    var count = 0
    var pinyin = ""
}
