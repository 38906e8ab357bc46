/*
 * Shows a set of apps as a four-column grid inside one holder row, fed from an AppSelectionState
 * through setupAdapter. The first setupAdapter call builds an AppGridAdapter2, supplies per-item
 * unread counts and marker types, and forwards clicks to the holder's listeners. If the state is
 * checked on that first call, it also attaches a drag helper. Later calls only refresh edit mode,
 * notices and the app list. appGridInfo is lateinit and is read at once, so it must be assigned
 * before setupAdapter runs.
 */
package im.xinda.youdu.ui.adapter.holder

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.ViewGroup
import im.xinda.youdu.app.AppContext
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.item.AppInfo
import im.xinda.youdu.item.AppNotice
import im.xinda.youdu.model.MessageUtils
import im.xinda.youdu.ui.adapter.AppGridAdapter2
import im.xinda.youdu.ui.adapter.OnBooleanResultListener
import im.xinda.youdu.ui.adapter.OnStringResultListener
import im.xinda.youdu.ui.adapter.OnStringSelectListener
import im.xinda.youdu.ui.decoration.AppGridDragHelper
import im.xinda.youdu.ui.decoration.DividerDecoration
import im.xinda.youdu.ui.apps.AppSelectionState
import im.xinda.youdu.ui.widget.AppItemView
import im.xinda.youdu.utils.AppCommonUtils

class AppGridHolder(
        private var appGridRV: RecyclerView
) : RecyclerView.ViewHolder(appGridRV) {

    companion object factory {

        /**
         * The RecyclerView itself is the item view, so it gets RecyclerView layout params filling
         * the row's width; parent is not used.
         */
        fun create(context: Context, parent: ViewGroup): AppGridHolder {
            val gridView = RecyclerView(context)
            gridView.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            return AppGridHolder(gridView)
        }

    }

    private var itemWidth: Int

    init {

        appGridRV.layoutManager = GridLayoutManager(appGridRV.context, 4)
        appGridRV.setHasFixedSize(true)
        appGridRV.setBackgroundColor(0xffffffff.toInt())

        // Screen width minus 4 px, split with integer division over the 4 columns; for example, a
        // 1080 px screen gives (1080 - 4) / 4 = 269 px per cell.
        itemWidth = (AppCommonUtils.getScreenWidth(appGridRV.context) - 4) / 4
    }

    /**
     * isSelected switches the grid into edit mode; isChecked picks Remove over Add markers and, on
     * the first setup only, decides drag support.
     */
    lateinit var appGridInfo: AppSelectionState

    var clickListener: OnStringSelectListener? = null

    var longClickListener: OnStringResultListener? = null

    var dragListener: OnBooleanResultListener? = null

    var notices: List<AppNotice>? = null

    var apps: List<AppInfo>? = null

    private var adapter: AppGridAdapter2? = null

    private var dragHelper: AppGridDragHelper? = null

    fun setupAdapter() {

        // Built once per holder, so the drag helper and divider are added only here; changing
        // isChecked later neither adds nor removes them.
        if (adapter == null) {

            val _adapter = AppGridAdapter2(appGridRV.context, null, false)
            _adapter.itemStateProvider = (object : AppGridAdapter2.AppItemStateProvider {

                override fun getUnreadCount(appCode: String?): Int {
                    // Badges are suppressed in edit mode; otherwise counts come from notices as
                    // last loaded.
                    return if (appGridInfo.isSelected) 0 else MessageUtils.getUnreadCountFor(notices, appCode)
                }

                override fun getItemType(appCode: String?): AppItemView.Type {
                    return if (appGridInfo.isSelected) {
                        if (appGridInfo.isChecked) AppItemView.Type.Remove else AppItemView.Type.Add
                    } else {
                        AppItemView.Type.None
                    }
                }
            })
            // These forwarders read the holder's listener properties at click time, so reassigning
            // them later takes effect without a rebuild.
            _adapter.clickListener = (object : OnStringSelectListener {

                override fun onSelected(code: String?) {
                    clickListener?.onSelected(code)
                }

            })
            _adapter.longClickListener = (object : OnStringResultListener {

                override fun onValueSelected(code: String?) {
                    longClickListener?.onValueSelected(code)
                }
            })
            adapter = _adapter

            appGridRV.adapter = adapter

            _adapter.itemWidth = itemWidth

            if (appGridInfo.isChecked) {
                dragHelper = AppGridDragHelper(_adapter)
                ItemTouchHelper(dragHelper!!).attachToRecyclerView(appGridRV)
            }

            // The divider's flag is the inverse of isChecked; the !! throws if the drawable cannot
            // be loaded.
            appGridRV.addItemDecoration(DividerDecoration(appGridRV.context,
                    ContextCompat.getDrawable(appGridRV.context, R.color.spilt_line)!!, !appGridInfo.isChecked))
        }

        // dragHelper stays null unless the first setup was checked, so these calls do nothing
        // then; dragListener reaches the helper only through these calls.
        dragHelper?.setEditMode(appGridInfo.isSelected)
        dragHelper?.setDragListener(dragListener)
        dragHelper?.setContext(appGridRV.context)

        // In edit mode the old notices are kept, which is harmless since getUnreadCount returns 0
        // there.
        if (!appGridInfo.isSelected) {
            notices = AppContext.instance.getModelManager().appModel.notices
        }

        adapter!!.editMode = appGridInfo.isSelected
        adapter!!.appInfos = appGridInfo.appInfos
        adapter?.notifyDataSetChanged()
    }


}
