/*
 * Binds a grouped list of contact-screen rows, where each group either supplies its own items or
 * hands its rows to a nested helper adapter. GroupedRecyclerAdapter asks for a child view type
 * first. getChildViewType returns small positive constants for plain items, and for helper groups
 * a non-positive code that packs the group index with the helper's own view type.
 * onCreateChildViewHolder decodes that code so the helper can build its holder, and
 * onBindChildViewHolder either delegates to the helper or dispatches on holder class to one of the
 * bind methods. All row clicks go to the single OnItemClickListener with group and child
 * positions, and switch rows remember their last checked state per position so that a changed
 * value can animate.
 */
package im.xinda.youdu.ui.adapter

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.lib.utils.StringUtils
import im.xinda.youdu.model.MessageUtils
import im.xinda.youdu.ui.adapter.base.GroupedRecyclerAdapter
import im.xinda.youdu.ui.adapter.base.Item
import im.xinda.youdu.ui.adapter.base.ItemList
import im.xinda.youdu.ui.adapter.base.OnItemClickListener
import im.xinda.youdu.ui.adapter.holder.AnnouncementHolder
import im.xinda.youdu.ui.adapter.holder.DepartmentHolder
import im.xinda.youdu.ui.adapter.holder.GroupHeadHolder
import im.xinda.youdu.ui.adapter.holder.GroupItemHolder
import im.xinda.youdu.ui.adapter.holder.GroupLoginHolder
import im.xinda.youdu.ui.adapter.holder.GroupMiddleHolder
import im.xinda.youdu.ui.adapter.item.AnnouncementItem
import im.xinda.youdu.ui.adapter.item.HeadItem
import im.xinda.youdu.ui.adapter.item.LoginItem
import im.xinda.youdu.ui.adapter.item.SwitchItem
import im.xinda.youdu.ui.adapter.item.TextItem
import im.xinda.youdu.ui.adapter.item.DepartmentItem
import im.xinda.youdu.ui.loader.ImageLoader
import im.xinda.youdu.utils.ResourceUtils
import java.util.HashMap

class ContactsAdapter(context: Context, groups: List<ItemList>) : GroupedRecyclerAdapter(context, groups) {

    /**
     * Receives every row click. While it is null, the safe calls in the click handlers drop clicks
     * silently.
     */
    private var listener: OnItemClickListener? = null

    // Other names the screens use for notifyDataSetChanged.
    fun refresh() = notifyDataSetChanged()

    fun notifyDataChanged() = notifyDataSetChanged()

    /**
     * Last checked value shown for each switch row, keyed "group:child". Because the key is
     * positional, a switch that moves to another position is compared against whatever row used to
     * sit there.
     */
    private val openStates = HashMap<String, Boolean>()

    companion object {
        // 子项视图类型
        private var textType = 1
        // Plain child types are all positive, so they never collide with encodePosition codes,
        // which are zero or below.
        private var headType = 2
        private var loginType = 3
        private var middleTextType = 4
        private var userDepartmentType = 5
        private var announcementType = 6
    }

    fun setListener(listener: OnItemClickListener?) {
        this.listener = listener
    }

    /**
     * Returns the registered listener, and every click handler in the bind methods calls through
     * it.
     */
    fun createTitleView(): OnItemClickListener? {
        return listener
    }

    /**
     * A non-positive type that names a helper group is decoded back to (group, helper type) and
     * created by that group's helper adapter. Button and Text rows both arrive here as textType,
     * and an unknown type yields null.
     */
    override fun onCreateChildViewHolder(parent: RecyclerView, viewType: Int): RecyclerView.ViewHolder? {
        return when {
            computeHeaderHeight(viewType) != null -> {
                return computeHeaderHeight(viewType)?.let {
                    val helper = groupItems[it.first].groupHelper
                    helper?.adapter?.onCreateViewHolder(parent, it.second)
                }
            }
            viewType == textType -> return GroupItemHolder.create(context, parent)
            viewType == middleTextType -> return GroupMiddleHolder.create(context, parent)
            viewType == headType -> return GroupHeadHolder.create(context, parent)
            viewType == loginType -> return GroupLoginHolder.create(context, parent)
            viewType == userDepartmentType -> DepartmentHolder.create(context, parent)
            viewType == announcementType -> AnnouncementHolder.create(context, parent)
            else -> null
        }
    }

    override fun onBindChildViewHolder(holder: RecyclerView.ViewHolder, groupPosition: Int, childPosition: Int) {
        // Helper groups are bound by their helper adapter, with the child position used as that
        // adapter's position. The first bind also attaches dataObserver, so a whole-set change in
        // the helper refreshes this adapter. The hasObservers check keeps it from being registered
        // again on later binds, but it also skips registration when the helper already has some
        // other observer.
        if (groupItems[groupPosition].hasGroupHelper()) {
            val helper = groupItems[groupPosition].groupHelper
            val adapter = helper?.adapter
            adapter?.onBindViewHolder(holder, childPosition)
            if (adapter?.hasObservers() == false) {
                adapter.registerAdapterDataObserver(dataObserver)
            }
        } else {
            val item = groupItems[groupPosition].getItem(childPosition)
            when (holder) {
                is GroupItemHolder -> {
                    bindMainItem(holder, item, groupPosition, childPosition)
                }
                is GroupMiddleHolder -> {
                    // Middle text rows show only the tag and report clicks on the text view
                    // itself.
                    holder.textView.text = item.tag
                    holder.textView.setOnClickListener {
                        createTitleView()?.onItemClick(it, groupPosition, childPosition)
                    }
                }
                is GroupHeadHolder -> {
                    bindListHeader(holder, item, groupPosition, childPosition)
                }
                is GroupLoginHolder -> {
                    bindLoginItem(holder, item, groupPosition, childPosition)
                }
                is DepartmentHolder -> {
                    bindDepartmentItem(holder, item, groupPosition, childPosition)
                }
                is AnnouncementHolder -> {
                    bindAnnouncementItem(holder, item, groupPosition, childPosition)
                }
            }
        }
    }

    /**
     * Example: group 3 whose helper reports type 5 becomes -(3*1000 + 5 + 1) = -3006. A helper
     * group without an adapter uses -1, which gives -(g*1000), so group 0 in that case encodes to
     * 0.
     */
    override fun getChildViewType(groupPosition: Int, childPosition: Int): Int {
        return when {
            groupItems[groupPosition].hasGroupHelper() -> {
                val helper = groupItems[groupPosition].groupHelper
                val adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>? = helper?.adapter
                val groupViewType = when {
                    helper != null && adapter != null -> adapter.getItemViewType(childPosition)
                    else -> -1
                }
                encodePosition(groupPosition, groupViewType)
            }
            else -> {
                // Button and Text share textType, so bindMainItem binds both.
                when (groupItems[groupPosition].getItem(childPosition).type) {
                    Item.Type.Head -> headType
                    Item.Type.Login -> loginType
                    Item.Type.Button -> textType
                    Item.Type.Text -> textType
                    Item.Type.MiddleText -> middleTextType
                    Item.Type.UserDepartment -> userDepartmentType
                    Item.Type.Announcement -> announcementType
                }
            }
        }
    }

    private fun computeHeaderHeight(viewType: Int): Pair<Int, Int>? {

        // Decodes the value made by encodePosition. For -3006, 3006 / 1000 = 3 is the group and
        // 3006 % 1000 - 1 = 5 is the helper type. The round trip only holds for helper types from
        // -1 to 998, because larger ones spill into the group digits.
        val position = -viewType / 1000
        val mPosition = -viewType % 1000 - 1
        return when {
            // The viewType <= 0 test runs first, so positive plain types never index groupItems. A
            // non-positive code whose group has no helper also returns null.
            viewType <= 0 && groupItems[position].hasGroupHelper() -> Pair(position, mPosition)
            else -> null
        }
    }

    /**
     * The +1 shifts the -1 no-adapter value up to 0, so every helper type from -1 to 998 fits in
     * the last three digits.
     */
    private fun encodePosition(groupPosition: Int, positionInHelper: Int): Int {
        return -(groupPosition * 1000 + positionInHelper + 1)
    }

    private fun bindMainItem(holder: GroupItemHolder, item: Item, groupPosition: Int, childPosition: Int) {
        when {
            // SwitchItem rows take the non-clickable background even when clickable, since their
            // clicks are handled by the switch listener set further down.
            item.isClickable && item !is SwitchItem -> {
                // 可点击状态
                val bg = if (item.isVisible) R.drawable.selector_white else R.drawable.selector_none_white
                holder.mainLayout.setBackgroundResource(bg)
                holder.mainLayout.isClickable = true
                holder.mainLayout.setOnClickListener { createTitleView()?.onItemClick(it, groupPosition, childPosition) }
            }
            else -> {
                // 不可点击状态
                val bg = if (item.isVisible) R.color.white else R.color.none
                holder.mainLayout.setBackgroundResource(bg)
                holder.goView.visibility = View.GONE
                holder.mainLayout.isClickable = false
            }
        }

        // 可以操作/不可操作 的状态
        for (i in 0 until holder.mainLayout.childCount) {
            val view = holder.mainLayout.getChildAt(i)
            val alpha = if (item.isEnabled) 1f else 0.4f
            view.alpha = alpha
        }
        // 设置icon
        if (item.level > 0) {
            holder.iconView.visibility = View.VISIBLE
            holder.iconView.setImageDrawable(ContextCompat.getDrawable(context, item.level))
        } else {
            holder.iconView.visibility = View.GONE
        }

        holder.tagView.text = item.tag
        // 设置是否显示未读提示
        holder.unreadView.visibility = if (item.isShowDivider) View.VISIBLE else View.GONE
        // 设置是否显示红点
        holder.newView.visibility = if (item.isRequired) View.VISIBLE else View.GONE
        if (item is TextItem) {
            // 设置指针显示
            holder.goView.visibility = if (item.hintColor >= 0 && item.isClickable) View.VISIBLE else View.GONE
            // For text rows, hintColor is read as the arrow drawable id. A negative value hides
            // the arrow, 0 picks the default a100_002 drawable, and a positive value is used as
            // the id. The arrow also needs the row to be clickable.
            if (holder.goView.visibility == View.VISIBLE) holder.goView.setImageDrawable(ContextCompat.getDrawable(context, if (item.hintColor == 0) R.drawable.a100_002 else item.hintColor))
            // 设置名称 隐藏属性
            holder.textView.visibility = if (item.text == "" && StringUtils.isEmpty(item.hintText)) View.GONE else View.VISIBLE
            // An empty text falls back to hintText in the gray colour, and the view is hidden only
            // when both are empty.
            if (item.text == "") {
                holder.textView.setTextColor(ContextCompat.getColor(context, R.color.text_gary))
                holder.textView.text = item.hintText
            } else {
                holder.textView.setTextColor(item.textColor)
                holder.textView.text = item.text
            }
            holder.textView.gravity = if (item.isRight) Gravity.END else Gravity.START
            // 设置switch 状态
            holder.switchView.visibility = View.GONE
        } else if (item is SwitchItem) {
            holder.textView.visibility = View.GONE
            holder.switchView.visibility = View.VISIBLE
            // Trace: the stored value is false, the item is now checked and the switch still shows
            // off, so both xor tests are true and the switch animates on. If the stored value
            // already equals item.isChecked, or the switch already shows the new value, it is set
            // without animation.
            val key = "$groupPosition:$childPosition"
            val open = openStates[key]
            if (open != null) {
                if (open xor item.isChecked) {
                    if (holder.switchView.isOpened xor item.isChecked) {
                        holder.switchView.setOpenedWithAnimation(item.isChecked)
                    } else {
                        holder.switchView.isOpened = item.isChecked
                    }
                } else {
                    holder.switchView.isOpened = item.isChecked
                }
            } else {
                holder.switchView.isOpened = item.isChecked
            }
            // Recorded after every bind so the next bind compares against what was just shown.
            openStates[key] = item.isChecked
            holder.switchView.isClickable = item.isClickable
            if (item.isClickable) {
                holder.switchView.setOnClickListener {
                    // Stores what the switch shows at click time, so a rebind with the matching
                    // checked value does not animate again.
                    openStates[key] = holder.switchView.isOpened
                    createTitleView()?.onItemClick(it, groupPosition, childPosition)
                }
            }
        }
    }

    private fun bindListHeader(holder: GroupHeadHolder, item: Item?, groupPosition: Int, childPosition: Int) {
        // Throws ClassCastException if a Head-typed item is not a HeadItem. The same applies
        // to the other bind methods and their item classes.
        val headItem = item as HeadItem
        // Head rows show the arrow only when clickable. The avatar always reports clicks with the
        // row's positions, whatever isClickable says.
        if (item.isClickable) {
            val bg = R.drawable.selector_white
            holder.mainLayout.setBackgroundResource(bg)
            holder.goImage.visibility = View.VISIBLE
            holder.mainLayout.isClickable = true
            holder.mainLayout.setOnClickListener { createTitleView()?.onItemClick(it, groupPosition, childPosition) }
        } else {
            // 不可点击状态
            val bg = R.color.white
            holder.mainLayout.setBackgroundResource(bg)
            holder.goImage.visibility = View.GONE
            holder.mainLayout.isClickable = false
        }
        holder.tagText.text = headItem.tag
        ImageLoader.getInstance().load(holder.headView, headItem.gid)
        holder.headView.setOnClickListener { createTitleView()?.onItemClick(it, groupPosition, childPosition) }
    }

    private fun bindLoginItem(holder: GroupLoginHolder, item: Item?, groupPosition: Int, childPosition: Int) {
        val loginItem = item as LoginItem
        // Clickable login rows take clicks on the whole row and make the avatar unclickable.
        // Otherwise only the avatar reacts, and the state text is hidden.
        if (item.isClickable) {
            // 可点击状态
            holder.mainLayout.setBackgroundResource(R.drawable.selector_white)
            holder.stateText.visibility = View.VISIBLE
            holder.mainLayout.isClickable = true
            holder.headView.isClickable = false
            holder.mainLayout.setOnClickListener { createTitleView()?.onItemClick(it, groupPosition, childPosition) }
        } else {
            // 不可点击状态
            holder.mainLayout.setBackgroundResource(R.color.white)
            holder.stateText.visibility = View.GONE
            holder.mainLayout.isClickable = false
            holder.headView.isClickable = true
            holder.headView.setOnClickListener { createTitleView()?.onItemClick(it, groupPosition, childPosition) }
        }
        holder.nameText.text = MessageUtils.getUserName(loginItem.gid)
        // A connected item shows the connection status text. Otherwise the text comes from
        // the enterprise name of the same gid.
        holder.stateText.text = when {
            loginItem.connect -> MessageUtils.getConnectionStatusText()
            else -> MessageUtils.getEntName(loginItem.gid)
        }
        ImageLoader.getInstance().load(holder.headView, loginItem.gid)
    }

    private fun bindDepartmentItem(holder: DepartmentHolder, item: Item?, groupPosition: Int, childPosition: Int) {
        val departmentItem = item as DepartmentItem

        holder.tagView.text = ResourceUtils.getString(R.string.departments)
        // Selected items align department and job to the start, and others align them to the end.
        holder.departmentView.gravity = if (departmentItem.isSelected) Gravity.START else Gravity.END
        holder.departmentView.text = departmentItem.departmentFullName

        holder.jobView.gravity = if (!departmentItem.isSelected) Gravity.END else Gravity.START
        holder.jobView.text = departmentItem.job
        holder.jobView.visibility = if (departmentItem.job?.isNotEmpty() == true) View.VISIBLE else View.GONE

        // INVISIBLE, unlike GONE, keeps the tag's space in the layout.
        val vi = if (departmentItem.isShowTag) View.VISIBLE else View.INVISIBLE
        holder.tagView.visibility = vi

        val goV = if (item.isClickable) View.VISIBLE else View.GONE
        holder.goView.visibility = goV
        if (item.isClickable) {
            val bg = if (item.isVisible) R.drawable.selector_white else R.drawable.selector_none_white
            holder.mainLayout.setBackgroundResource(bg)
            holder.mainLayout.isClickable = true
            holder.mainLayout.setOnClickListener { createTitleView()?.onItemClick(it, groupPosition, childPosition) }
        } else {
            val bg = if (item.isVisible) R.color.white else R.color.none
            holder.mainLayout.setBackgroundResource(bg)
            holder.mainLayout.isClickable = false
        }
    }

    private fun bindAnnouncementItem(holder: AnnouncementHolder, item: Item?, groupPosition: Int, childPosition: Int) {
        val announcementItem = item as AnnouncementItem
        holder.tagView.text = announcementItem.tag
        // Title and content are each hidden when empty, so a row may show only its tag.
        holder.titleView.visibility = if (StringUtils.isEmpty(announcementItem.title)) View.GONE else View.VISIBLE
        holder.titleView.text = announcementItem.title
        holder.contentView.visibility = if (StringUtils.isEmpty(announcementItem.content)) View.GONE else View.VISIBLE
        holder.contentView.text = announcementItem.content
        holder.goView.visibility = if (item.isClickable) View.VISIBLE else View.GONE
        holder.mainLayout.isClickable = item.isClickable
        if (item.isClickable) {
            holder.mainLayout.setBackgroundResource(R.drawable.selector_white)
            holder.mainLayout.setOnClickListener { createTitleView()?.onItemClick(it, groupPosition, childPosition) }
        } else {
            holder.mainLayout.setBackgroundResource(R.color.white)
        }
    }


    /**
     * Only onChanged is overridden, so range notifications from a helper fall to
     * AdapterDataObserver's empty defaults and do not refresh this list. Every change that is
     * forwarded rebinds the whole grouped list.
     */
    private val dataObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            notifyDataSetChanged()
        }
    }

}
