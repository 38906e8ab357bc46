/*
 * Holds one group of list rows with its title, tips and top and bottom gaps, and can hand its rows
 * to a GroupHelper's adapter. Setters return the list itself so a group can be built in one
 * chained expression, and the add helpers build typed items before appending or inserting them.
 */
package im.xinda.youdu.ui.adapter.base

import im.xinda.youdu.fjnx.R
import im.xinda.youdu.ui.adapter.item.HeadItem
import im.xinda.youdu.ui.adapter.item.MiddleTextItem
import im.xinda.youdu.ui.adapter.item.SwitchItem
import im.xinda.youdu.ui.adapter.item.TextItem
import im.xinda.youdu.utils.ResourceUtils

class ItemList(val items: MutableList<Item> = ArrayList<Item>()){


    var title = ""
        private set
    private var tips = ""
    /**
     * Gap above the group, in pixels; minus one means the adapter's default.
     */
    private var topHeight = -1
    /**
     * Gap below the group, in pixels; minus one means the adapter's default.
     */
    private var bottomHeight = -1
    private var helper:GroupHelper? = null

    val groupHelper: GroupHelper? get() = helper

    /**
     * True only when a helper is set and it supplies an adapter; a helper with only header or
     * footer views gives false.
     */
    fun hasGroupHelper() = groupHelper != null && groupHelper?.adapter != null

    /**
     * Prefers the helper adapter's count: with an adapter of 5 rows and 2 items, count is 5;
     * without an adapter it is the item count.
     */
    val count get() = groupHelper?.adapter?.itemCount ?: items.count()

    fun setGroupHelper(gh:GroupHelper):ItemList{
        helper = gh
        return this
    }

    fun setTips(tips:String):ItemList{
        this.tips = tips
        return this
    }

    fun getTips():String{
        return tips
    }

    fun setTopHeight(topHeight:Int):ItemList{
        this.topHeight = topHeight
        return this
    }

    fun getTopHeight():Int{
        return topHeight
    }

    fun setBottomHeight(bottomHeight:Int):ItemList{
        this.bottomHeight = bottomHeight
        return this
    }

    fun getBottomHeight():Int{
        return bottomHeight
    }

    fun getItem(i:Int):Item{
        return items.get(i)
    }

    fun removeItem(i:Int){
        items.removeAt(i)
    }

    /**
     * Returns the first item whose tag matches, or null; a later item with the same tag is never
     * found.
     */
    fun findItem(tag:String):Item?{
        return items.firstOrNull {
            it.tag == tag
        }
    }

    /**
     * Casts without a check, so anything other than a SwitchItem at i throws ClassCastException.
     */
    fun getButtonItem(i:Int): SwitchItem {
        return items[i] as SwitchItem
    }

    fun getTextItem(i:Int): TextItem {
        return items[i] as TextItem
    }

    fun addItem(item:Item):ItemList{
        return addItem(item,-1)
    }

    /**
     * Minus one appends; any other index inserts there and shifts later items, throwing if it is
     * negative or past the end.
     */
    fun addItem(item:Item,i:Int):ItemList{
        if(i != -1){
            items.add(i,item)
        }else{
            items.add(item)
        }
        return this
    }

    fun addTextItem(tag:String, index:Int = -1):ItemList{
        val item = TextItem.TextItemBuilder(tag).build()
        return addItem(item,index)
    }

    fun addTagItem(tag:String):ItemList{
        items.add(MiddleTextItem(tag))
        return this
    }

    fun addButtonItem(tag:String, selected:Boolean = false):ItemList{
        return addItem(SwitchItem.SwitchItemBuilder(tag).setChecked(selected).build())
    }

    /**
     * Always appends; index goes to the builder's setResId rather than choosing a position.
     */
    fun addButtonItem(tag:String,index:Int, selected:Boolean):ItemList{
        return addItem(SwitchItem.SwitchItemBuilder(tag).setChecked(selected).setResId(index).build())
    }

    /**
     * The tag is the head string resource, so findItem must be given that same text.
     */
    fun addHeadItem(hid:Long):ItemList{
        val tag = ResourceUtils.getString(R.string.head)
        items.add(HeadItem(tag,hid))
        return this
    }
}
