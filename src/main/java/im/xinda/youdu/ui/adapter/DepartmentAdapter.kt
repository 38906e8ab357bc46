/*
 * Shows a department tree as a flat RecyclerView list. For each position, rootNode supplies the
 * visible row count and a type code with the node or user at that row: type 1 is an expandable
 * department, 3 is a second-level department link, and 0 and 2 are users, with 2 drawn indented.
 * Tapping a department row flips its expansion and recounts the visible rows. Other taps open
 * screens or go to listeners. Once setSelectionGids has turned on select mode, check icons appear
 * and every click also goes to listener.onDepartmentClick. A long press on a department opens a
 * dialog that starts sessions or toggles common-department status.
 */
package im.xinda.youdu.ui.adapter

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import im.xinda.youdu.app.AppContext
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.item.DepartmentNode
import im.xinda.youdu.item.UiDepartmentInfo
import im.xinda.youdu.item.UiSimpleUserInfo
import im.xinda.youdu.model.UserStateService
import im.xinda.youdu.ui.activities.BaseActivity
import im.xinda.youdu.ui.adapter.holder.DepartmentHolder2
import im.xinda.youdu.ui.adapter.holder.DepartmentSecondHolder
import im.xinda.youdu.ui.adapter.holder.DepartmentUserHolder
import im.xinda.youdu.ui.dialog.ListDialog
import im.xinda.youdu.ui.fragment.OrgTreeFragment
import im.xinda.youdu.ui.loader.ImageLoader
import im.xinda.youdu.ui.navigation.ActivityLauncher
import im.xinda.youdu.utils.ResourceUtils
import im.xinda.youdu.utils.ResultCallback

/**
 * The adapter is the click and long-click listener for its own row views. Handlers tell rows apart
 * by view id and read the bound node or user back from the view tag.
 */
class DepartmentAdapter(val context: Context, rootNode: DepartmentNode) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener, View.OnLongClickListener {
    /**
     * When this listener is set as secondLevelListener, it replaces the default screen launches
     * for second-level and user taps, and isSelectable then turns off long press.
     */
    interface OnUserSelectListener {
        fun onUserClick(gid: Long)
        fun onSecondLevelClick(position: Int, deptId: Long)
    }

    /**
     * The root's position is passed to every listener and launcher call. The root is swapped or
     * refreshed only through updateRootNode.
     */
    var rootNode = rootNode
        private set

    var secondLevelListener: OnUserSelectListener? = null
    //group级别的点击事件，点击group名称
    var listener: OnDepartmentClickListener? = null

    // Java-style setters, as the screens call them.
    @JvmName("assignListener")
    fun setListener(listener: OnDepartmentClickListener?) {
        this.listener = listener
    }
    /**
     * Both lists are read only in select mode or through the public check-state methods. Reading
     * them before setSelectionGids runs throws UninitializedPropertyAccessException.
     */
    private lateinit var selectedGids: List<Long>
    private lateinit var fixedGids: List<Long>
    var hideSubInfo = false //隐藏用户信息详情，比如所在部门，职位等
    private var selectMode = false
    /**
     * In getDepartmentCheckState, a department with more users than this is reported as unchecked.
     * It defaults to 80 and is replaced by setSelectionGids.
     */
    private var maxSubCount = 80

    /**
     * The icons are decoded once per adapter and reused on every bind.
     */
    private val deptOnBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.list_department_on)
    private val deptOffBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.list_department_off)
    /**
     * These drawables must be BitmapDrawables, or the cast throws ClassCastException while the
     * adapter is being built.
     */
    private val checkBitmap = (context.resources.getDrawable(R.drawable.checkbox) as BitmapDrawable).bitmap
    private val checkClickBitmap = (context.resources.getDrawable(R.drawable.checkbox_click) as BitmapDrawable).bitmap
    private val checkBanBitmap = (context.resources.getDrawable(R.drawable.checkbox_ban) as BitmapDrawable).bitmap

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var holder: RecyclerView.ViewHolder? = null
        // The type codes come from rootNode.getItemAt through getItemViewType.
        when (viewType) {
            1 -> {
                holder = DepartmentHolder2.factory.create(context, parent)
            }
            3 -> {
                holder = DepartmentSecondHolder.factory.create(context, parent)
            }
            0, 2 -> {
                holder = DepartmentUserHolder.factory.create(context, parent)
                // Types 0 and 2 share a holder class; only type 2 is indented.
                holder.applyIndent(viewType == 2)
            }
        }

        // A view type outside 0 to 3 leaves holder null, and this throws NullPointerException.
        return holder!!
    }

    /**
     * visibleCount is cached on the root, so toggleExpand and updateRootNode recompute it whenever
     * expansion or the tree changes.
     */
    override fun getItemCount(): Int = rootNode.visibleCount

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The bind path follows the holder class, which onCreateViewHolder picked from the same
        // type code, so each cast matches the item.
        val (type, obj) = rootNode.getItemAt(position)
        if (holder is DepartmentHolder2) {
            bindDepartmentHolder(holder, obj as DepartmentNode)
        } else if (holder is DepartmentSecondHolder) {
            bindDepartmentSecondHolder(holder, obj as DepartmentNode)
        } else if (holder is DepartmentUserHolder) {
            bindUserHolder(holder, obj as UiSimpleUserInfo)
        }
    }

    override fun getItemViewType(position: Int): Int {
        val (type, obj) = rootNode.getItemAt(position)
        return type
    }

    private fun bindDepartmentHolder(vh: DepartmentHolder2, node: DepartmentNode) {

        // The check view is shown and clickable only in select mode. Its tag lets onClick recover
        // the node.
        vh.checkView.setVisibility(if (selectMode) View.VISIBLE else View.GONE)
        vh.checkView.setTag(node)
        vh.checkView.setOnClickListener(if (selectMode) this else null)

        if (selectMode) setCheckIcon(vh.checkView, getDepartmentCheckState(node))

        vh.nameView.text = node.name
        // An expanded department shows deptOffBitmap and a collapsed one shows deptOnBitmap.
        vh.iconView.setImageBitmap(if (node.expanded) deptOffBitmap else deptOnBitmap)
        vh.container.setTag(node)
        vh.container.setOnClickListener(this)
        // Long press is attached only where isSelectable allows it.
        vh.container.setOnLongClickListener(if (isSelectable(node.deptId)) this else null)
    }

    private fun bindDepartmentSecondHolder(holder: DepartmentSecondHolder, node: DepartmentNode) {
        holder.checkView.visibility = if (selectMode) View.VISIBLE else View.GONE
        holder.checkView.tag = node
        holder.checkView.setOnClickListener(if (selectMode) this else null)

        if (selectMode) setCheckIcon(holder.checkView, getDepartmentCheckState(node))

        holder.nameView.text = node.name
        holder.container.setTag(node)
        holder.container.setOnClickListener(this)
        holder.container.setOnLongClickListener(if (isSelectable(node.deptId)) this else null)
    }

    private fun bindUserHolder(holder: DepartmentUserHolder, info: UiSimpleUserInfo) {
        holder.checkView.visibility = if (selectMode) View.VISIBLE else View.GONE
        holder.checkView.tag = info

        // A user's check state comes from their userId against the fixed and selected lists.
        if (selectMode) setCheckIcon(holder.checkView, getGidCheckState(info.userId))

        ImageLoader.getInstance().loadAvatar(holder.avatarView, info.userId)
        holder.nameView.text = info.displayName

        var text = AppContext.instance.getModelManager().syncModel.getUserStateText(info.gid)
        // A non-empty state such as "Busy" becomes "[Busy]". Empty text stays empty and hides the
        // view below.
        text = if (text.isEmpty()) text else "[${text}]"
        holder.stateView.text = text
        holder.stateView.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE

        holder.jobView.text = info.displayPosition
        // hideSubInfo hides only the position line; name, avatar and state stay visible.
        holder.jobView.visibility = if (!hideSubInfo) View.VISIBLE else View.GONE

        holder.container.setOnClickListener(this)
        // The user info in the tag is what onClick reads back for user rows.
        holder.container.tag = info
    }

    /**
     * Long press is allowed only with no secondLevelListener, a root at position 0 and select mode
     * off, and never for department id -1000.
     */
    private fun isSelectable(deptId: Long) =
            secondLevelListener == null && rootNode.position == 0 && !selectMode && deptId != -1000L

    /**
     * Handling runs in two stages. A department_ll tap always toggles expansion and calls
     * onDepartmentChildClick, in any mode. After that, normal mode sends second-level and user
     * taps to their handlers, while select mode sends every click to onDepartmentClick, including
     * department_ll taps and check view taps.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.department_ll -> {
                val treeNode = view.tag as DepartmentNode
                toggleExpand(treeNode)
                listener?.onDepartmentChildClick(view, rootNode.position, treeNode)
            }
        }

        if (!selectMode) {
            when (view.id) {
                R.id.department_second_ll -> {
                    val deptId = (view.tag as DepartmentNode).deptId
                    // If secondLevelListener is null, the safe call yields null and the elvis
                    // falls back to ActivityLauncher. The callback returns Unit, which is
                    // non-null, so the launcher does not also run when a listener is set.
                    secondLevelListener?.onSecondLevelClick(rootNode.position, deptId) ?: ActivityLauncher.openDept(context, rootNode.position, deptId)
                }
                R.id.department_user_ll -> {
                    val userInfo = view.tag as UiSimpleUserInfo
                    // The tapped user is stored in OrgTreeFragment's shared field before dispatch.
                    OrgTreeFragment.selectedUser = userInfo
                    secondLevelListener?.onUserClick(userInfo.userId) ?: ActivityLauncher.openUserPicker(context, userInfo.userId, 3, userInfo.deptId)
                }
            }
        } else {
            listener?.onDepartmentClick(view, rootNode.position)
        }
    }

    /**
     * Builds a three-option dialog whose third label depends on whether the department is already
     * a frequent department. It returns true for every view, so the long press is always consumed.
     */
    override fun onLongClick(view: View): Boolean {
        when (view.id) {
            R.id.department_ll, R.id.department_second_ll -> {
                val department = view.tag as DepartmentNode
                val isCommon = AppContext.instance.getModelManager().appModel.isFreqDept(department.deptId)
                //弹框控件
                var message: String
                if (isCommon) {
                    message = ResourceUtils.getString(R.string.remove_from_common_department)
                } else {
                    message = ResourceUtils.getString(R.string.add_to_common_department)
                }
                val arrayList = ArrayList<String>()
                arrayList.add(ResourceUtils.getString(R.string.start_up_direct_members_conversation))
                arrayList.add(ResourceUtils.getString(R.string.start_up_all_member_conversation))
                arrayList.add(message)

                val dialog = ListDialog(context, arrayList)
                dialog.setItemClickListener(object : ListDialog.ItemClickListener {
                    override fun onItemClick(content: String) {
                        // Content equal to "/out_side" returns early and leaves the dialog open.
                        if ("/out_side" == content) {
                            return
                        }
                        dialog.dismiss()

                        // Options are matched by comparing the tapped text with the list entries,
                        // in list order.
                        if (content == arrayList[0]) {
                            // The first option passes department.info and the second passes
                            // department.deptId. On failure, context is cast to BaseActivity to
                            // show a hint, which throws ClassCastException if the adapter was
                            // built with another kind of context.
                            AppContext.instance.getModelManager().sessionModel.createDeptSession(department.info, object : ResultCallback<Boolean> {

                                override fun onResult(success: Boolean) {
                                    if (!success) {
                                        (context as BaseActivity).showHint(ResourceUtils.getString(R.string.failed_to_start_up_conversation), false)
                                    }
                                }
                            })
                        } else if (content == arrayList[1]) {
                            AppContext.instance.getModelManager().sessionModel.createDeptSession(department.deptId, object : ResultCallback<Boolean> {
                                override fun onResult(success: Boolean) {
                                    if (!success) {
                                        (context as BaseActivity).showHint(ResourceUtils.getString(R.string.failed_to_start_up_conversation), false)
                                    }
                                }
                            })
                        } else if (content == arrayList[2]) {
                            // Department id 0 is never added or removed, although the dialog has
                            // already been dismissed.
                            if (department.deptId == 0L) {
                                return
                            } else if (!isCommon) {
                                // isCommon was read when the dialog was built, so the toggle
                                // direction reflects the state at the time of the long press.
                                AppContext.instance.getModelManager().appModel.addFreqDept(department.deptId)
                            } else {
                                AppContext.instance.getModelManager().appModel.removeFreqDept(department.deptId)
                            }
                        }
                    }
                })
                dialog.show()
            }
        }
        return true
    }

    /**
     * Flips the node's flag, recounts the root's visible rows, and rebinds all rows. The
     * department icon follows because binding reads expanded.
     */
    fun toggleExpand(uiDepartmentNode: DepartmentNode) {
        uiDepartmentNode.expanded = !uiDepartmentNode.expanded
        rootNode.visibleCount = rootNode.countVisible(0, 2)
        notifyDataSetChanged()
    }

    //初始化群成员选择
    fun setSelectionGids(selectedGids: List<Long>, fixedGids: List<Long>, maxSubCount: Int) {
        // Select mode is only ever switched on; nothing in this adapter sets it back to false. The
        // lists are kept by reference.
        selectMode = true
        this.maxSubCount = maxSubCount
        this.selectedGids = selectedGids
        this.fixedGids = fixedGids
        notifyDataSetChanged()
    }

    private fun setCheckIcon(checkView: ImageView, state: Int) {
        // 0 draws an empty box, 1 a checked box, and any other value the banned box.
        checkView.setImageBitmap(when (state) {
            0 -> checkBitmap
            1 -> checkClickBitmap
            else -> checkBanBitmap
        })
    }

    private fun isFixedGid(gid: Long) = fixedGids.contains(gid)

    private fun isSelectedGid(gid: Long) = selectedGids.contains(gid)

    /**
     * Fixed wins over selected, so a gid in both lists gives 2. One in neither list gives 0.
     */
    fun getGidCheckState(gid: Long) = if (isFixedGid(gid)) 2 else if (isSelectedGid(gid)) 1 else 0

    fun getDepartmentCheckState(uiDepartmentNode: DepartmentNode): Int {
        // An empty department, or one over the limit (say 81 users with maxSubCount 80), always
        // reports 0.
        if (uiDepartmentNode.userCount == 0 || (uiDepartmentNode.userCount > maxSubCount)) {
            return 0
        }

        var fixedOnly = true
        // users must be non-null when userCount is between 1 and maxSubCount, or the non-null
        // assertion throws.
        for (userInfo in uiDepartmentNode.users!!) {
            // Fixed users are skipped, and any non-fixed user who is not selected makes the
            // department unchecked. For example, fixed A with selected B gives 1, fixed A and B
            // give 2, and fixed A with unselected B gives 0.
            if (isFixedGid(userInfo.userId)) continue
            if (!isSelectedGid(userInfo.userId)) return 0
            fixedOnly = false
        }

        return if (fixedOnly) 2 else 1
    }

    //刷新数据 rootNode
    fun updateRootNode(uiDepartmentInfo: UiDepartmentInfo) {
        // If position and deptId match, the existing node is updated in place; otherwise a new
        // node is built from the info. The root is then forced open and its count recomputed. This
        // method does not notify the RecyclerView, so the rows change only after a later notify.
        if (this.rootNode.position == uiDepartmentInfo.position && this.rootNode.deptId == uiDepartmentInfo.deptId)
            rootNode.updateInfo(uiDepartmentInfo)
        else rootNode = DepartmentNode.fromInfo(uiDepartmentInfo)
        rootNode.expanded = true
        rootNode.updateVisibleCount()
    }

    //group级别的点击事件
    interface OnDepartmentClickListener {
        /**
         * onDepartmentClick receives every click in select mode. onDepartmentChildClick receives
         * every department_ll tap, in any mode.
         */
        fun onDepartmentClick(v: View, position: Int)
        fun onDepartmentChildClick(v: View, position: Int, child: DepartmentNode)
    }
}
