/*
 * Shows a vertical list whose sections are app grids: a shortcut grid always, plus enterprise and
 * system grids in edit mode when they have items. The caller hands in the three app lists and the
 * edit flag through the setters, then calls refresh. Refresh wraps each list with a title in an
 * AppSelectionState, pushes it into its AppGridAdapter and rebuilds the section list of the outer
 * ContactsAdapter. The holder also registers itself as listener on the grids and forwards each
 * callback unchanged to whichever external listener has been set.
 */
package im.xinda.youdu.ui.adapter.holder

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

import im.xinda.youdu.fjnx.R
import im.xinda.youdu.item.AppInfo
import im.xinda.youdu.ui.adapter.AppGridAdapter
import im.xinda.youdu.ui.adapter.ContactsAdapter
import im.xinda.youdu.ui.adapter.OnBooleanResultListener
import im.xinda.youdu.ui.adapter.OnStringResultListener
import im.xinda.youdu.ui.adapter.OnStringSelectListener
import im.xinda.youdu.ui.adapter.base.GroupHelper
import im.xinda.youdu.ui.adapter.base.ItemList
import im.xinda.youdu.ui.apps.AppSelectionState
import im.xinda.youdu.utils.AppCommonUtils
import im.xinda.youdu.utils.ResourceUtils

/**
 * The passed RecyclerView is both this holder's item view and the list that hosts the sections;
 * edit defaults to false.
 */
class AppListHolder(listAppGridRV: RecyclerView, edit: Boolean = false) : RecyclerView.ViewHolder(listAppGridRV), OnStringSelectListener, OnBooleanResultListener, OnStringResultListener {

    /**
     * 快捷应用+全部应用
     */
    private var recyclerView: RecyclerView
    /** 快捷应用  */
    private var shortcutAdapter: AppGridAdapter? = null
    /** 企业应用  */
    private var entAdapter: AppGridAdapter? = null
    /** 系统应用  */
    private var systemAdapter: AppGridAdapter? = null
    /**
     * Outer adapter set on recyclerView; it starts with an empty list and gets its sections from
     * buildSections on each refresh.
     */
    private var sectionAdapter: ContactsAdapter? = null

    private val context: Context
    /**
     * Raw app lists stored by the setters and read only by refresh, so a new list shows up only
     * after refresh is called; null is passed on to the adapters as is.
     */
    private var systemApps: ArrayList<AppInfo>? = null
    private var entApps: ArrayList<AppInfo>? = null
    private var shortcutApps: ArrayList<AppInfo>? = null
    /**
     * -----------------------------
     * @see #setTitleListener()
     */
    private var titleListener: OnStringResultListener? = null
    /**
     * -----------------------------
     * @see #setToggleListener()
     */
    private var toggleListener: OnBooleanResultListener? = null
    /**
     * -----------------------------
     * @see #setTextListener()
     */
    private var textListener: OnStringSelectListener? = null

    /**
     * Read by refresh for each section's selected flag and by buildSections to decide which
     * sections appear, so a change takes effect only on the next refresh.
     */
    private var editMode: Boolean = false

    init {
        recyclerView = listAppGridRV

        this.editMode = edit

        context = recyclerView.context!!

        shortcutAdapter = AppGridAdapter(context, null)
        systemAdapter = AppGridAdapter(context, null)
        entAdapter = AppGridAdapter(context, null)

        // All three grids report item clicks and text changes to this holder, but only the
        // shortcut grid also gets checkedListener.
        shortcutAdapter!!.itemClickListener = this
        shortcutAdapter!!.textChangeListener = this
        shortcutAdapter!!.checkedListener = this
        systemAdapter!!.itemClickListener = this
        systemAdapter!!.textChangeListener = this
        entAdapter!!.itemClickListener = this
        entAdapter!!.textChangeListener = this

        recyclerView.layoutManager = LinearLayoutManager(context)
        // Lets the grid children draw outside their parent's bounds instead of being clipped.
        recyclerView.setClipChildren(false)

        sectionAdapter = ContactsAdapter(context, ArrayList())
        recyclerView.adapter = sectionAdapter

    }

    fun setEditMode(edit: Boolean) {
        this.editMode = edit
    }

    fun getEntAdapter(): AppGridAdapter? {
        return entAdapter
    }

    fun getShortcutAdapter(): AppGridAdapter? {
        return shortcutAdapter
    }

    fun getSystemAdapter(): AppGridAdapter? {
        return systemAdapter
    }

    fun setSystemApps(systemApps: ArrayList<AppInfo>?) {
        this.systemApps = systemApps
    }

    fun setEntApps(entApps: ArrayList<AppInfo>?) {
        this.entApps = entApps
    }

    fun setShortcutApps(shortcutApps: ArrayList<AppInfo>?) {
        this.shortcutApps = shortcutApps
    }

    fun setTextListener(textListener: OnStringSelectListener?) {
        this.textListener = textListener
    }

    fun setTitleListener(titleListener: OnStringResultListener?) {
        this.titleListener = titleListener
    }

    fun setToggleListener(toggleListener: OnBooleanResultListener?) {
        this.toggleListener = toggleListener
    }

    /**
     * Each section wraps a GroupHelper whose adapter getter fetches the grid adapter on every read
     * rather than capturing it once. The shortcut section is always first with no spacing.
     * Enterprise and then system follow only in edit mode and only when their adapter's total
     * count is above zero, a null adapter counting as zero, each with 16dp top spacing. Outside
     * edit mode the result holds just the shortcut section.
     */
    private fun buildSections(): MutableList<ItemList> {
        val groupItems: MutableList<ItemList> = java.util.ArrayList<ItemList>()

        groupItems.add(ItemList()
                .setGroupHelper(object : GroupHelper() {
                    override val adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>? get() {
                        return this@AppListHolder.getShortcutAdapter() as RecyclerView.Adapter<RecyclerView.ViewHolder>?
                    }
                })
                .setTopHeight(0)
                .setBottomHeight(0))

        if (editMode) {
            if (entAdapter?.getTotalCount() ?: 0 > 0) {
                groupItems.add(ItemList()
                        .setGroupHelper(object : GroupHelper() {
                            override val adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>? get() {
                                return this@AppListHolder.getEntAdapter() as RecyclerView.Adapter<RecyclerView.ViewHolder>?
                            }
                        })
                        .setTopHeight(AppCommonUtils.dpToPx(context, 16f))
                        .setBottomHeight(0))
            }
        }
        if (editMode) {
            if (systemAdapter?.getTotalCount() ?: 0 > 0) {
                groupItems.add(ItemList()
                        .setGroupHelper(object : GroupHelper() {
                            override val adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>? get() {
                                return this@AppListHolder.getSystemAdapter() as RecyclerView.Adapter<RecyclerView.ViewHolder>?
                            }
                        })
                        .setTopHeight(AppCommonUtils.dpToPx(context, 16f))
                        .setBottomHeight(0))
            }
        }
        return groupItems
    }

    /**
     * Order matters: every grid gets its new data before buildSections runs, so the counts it
     * checks come from this refresh. For example, in edit mode, if the enterprise adapter then
     * reports zero, the sections end up shortcut followed by system. Only the shortcut state is
     * marked isChecked.
     */
    fun refresh() {
        run {


            val appList = AppSelectionState()

            appList.query = (ResourceUtils.getString(R.string.system_application))
            appList.appInfos = (systemApps)
            appList.selected = editMode
            systemAdapter?.appGridInfos = listOf(appList)
        }
        run {


            val appList = AppSelectionState()

            appList.query = (ResourceUtils.getString(R.string.ent_application))
            appList.appInfos = (entApps)
            appList.selected = editMode
            entAdapter?.appGridInfos = listOf(appList)
        }
        run {


            val appList = AppSelectionState()

            appList.query = (ResourceUtils.getString(R.string.short_cut_added))
            appList.appInfos = (shortcutApps)
            appList.selected = editMode
            appList.isChecked = (true)
            shortcutAdapter?.appGridInfos = listOf(appList)
        }

        // The enterprise and system grids are given the shortcut list as appInfos, next to their
        // own apps in appGridInfos.
        entAdapter?.appInfos = shortcutApps
        systemAdapter?.appInfos = shortcutApps

        sectionAdapter?.groupItems = buildSections()
        // The whole outer list is redrawn because the number of sections may have changed.
        sectionAdapter?.notifyDataSetChanged()
    }

    /**
     * Passes a grid's string selection on to textListener; if none is set, the call does nothing.
     */
    override fun onSelected(text: String?) {
        textListener?.onSelected(text)

    }

    /**
     * Passes the value on to titleListener when one is set.
     */
    override fun onValueSelected(keyword: String?) {
        titleListener?.onValueSelected(keyword)
    }

    /**
     * Passes the flag on to toggleListener when one is set.
     */
    override fun onResult(booleanResult: Boolean) {
        toggleListener?.onResult(booleanResult)

    }

    companion object factory {

        /**
         * The new list gets match-parent width and wrap-content height, and the holder starts
         * outside edit mode.
         */
        fun create(context: Context, parent: ViewGroup): AppListHolder {
            val view = RecyclerView(context)
            view.setLayoutParams(RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            return AppListHolder(view)
        }
    }
}
