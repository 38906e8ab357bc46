/*
 * Shows users as department-style rows with an avatar, a name, an optional bracketed status and a
 * job line. When enableCheck has been called, it also shows a three-state checkbox. The bound item
 * is stored in each row container's tag, and onClick reads it back from there. The click goes to
 * the string listener if one is set, and otherwise opens the user picker.
 */
package im.xinda.youdu.ui.adapter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import im.xinda.youdu.app.AppContext
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.item.UiSimpleUserInfo
import im.xinda.youdu.ui.adapter.holder.DepartmentUserHolder
import im.xinda.youdu.ui.loader.ImageLoader
import im.xinda.youdu.ui.navigation.ActivityLauncher

class SelectableUserAdapter(private val context: Context, var items: List<UiSimpleUserInfo>?)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {

    var highlighted = false
    var isHighlighted: Boolean
        get() = highlighted
        /**
         * Java callers see this setter as setIsHighlighted; it writes the same flag that
         * onBindViewHolder uses to choose the row background.
         */
        @JvmName("setIsHighlighted") set(value) {
            highlighted = value
        }
    var hideDetail = false
    var listener: OnStringSelectListener? = null

    // Java-style setters, as the screens call them.
    @JvmName("assignItems")
    fun setItems(items: List<UiSimpleUserInfo>?) {
        this.items = items
    }

    @JvmName("assignListener")
    fun setListener(listener: OnStringSelectListener?) {
        this.listener = listener
    }

    /**
     * These casts throw when the drawable is not a BitmapDrawable, so all three resources must be
     * plain bitmaps for the adapter to be constructed.
     */
    private val uncheckedIcon: Bitmap = (ContextCompat.getDrawable(context, R.drawable.checkbox) as BitmapDrawable).bitmap
    private val pressedIcon: Bitmap = (ContextCompat.getDrawable(context, R.drawable.checkbox_click) as BitmapDrawable).bitmap
    private val bannedIcon: Bitmap = (ContextCompat.getDrawable(context, R.drawable.checkbox_ban) as BitmapDrawable).bitmap

    fun findItem(userId: Long): UiSimpleUserInfo? {
        return (items?.firstOrNull { it.userId == userId })
    }

    private var fixedGids: List<Long>? = null
    var selectedGids: List<Long>? = null
        @JvmName("assignSelectedGids") set

    fun setSelectedGids(selectedGids: List<Long>?) {
        this.selectedGids = selectedGids
    }
    private var checkable = false

    /**
     * A fixed id wins over a selected one: an id in both lists returns 2, which is shown as the
     * banned icon. This must only be called after enableCheck, because fixedGids is dereferenced
     * without a null check.
     */
    fun getCheckState(gid: Long): Int {
        return if (fixedGids!!.contains(gid)) 2
        else if (selectedGids!!.contains(gid)) 1
        else 0
    }

    /**
     * This is the only place that turns on checkbox mode, and it sets both lists together so that
     * getCheckState has what it needs.
     */
    fun enableCheck(fixedGids: List<Long>, selectedGids: List<Long>) {
        checkable = true
        this.fixedGids = fixedGids
        this.selectedGids = selectedGids
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is DepartmentUserHolder) {
            holder.container.setBackgroundResource(if (highlighted) R.drawable.selector_white else R.drawable.selector_none_white)
            val item = items!![position]
            ImageLoader.getInstance().displayGid(holder.avatarView, item.userId)
            holder.nameView.text = item.displayName
            val state = AppContext.instance.getModelManager().syncModel.getUserStateText(item.userId)
            // A non-empty status such as "busy" is shown as "[busy]", and an empty status hides
            // the view entirely.
            holder.stateView.text = if (state.isEmpty()) state else "[$state]"
            holder.stateView.visibility = if (state.isEmpty()) View.GONE else View.VISIBLE
            holder.jobView.text = if (hideDetail) "" else item.displayPosition
            holder.container.setOnClickListener(this)
            // onClick depends on this tag being the current item, so it has to be reset on every
            // bind of a recycled holder.
            holder.container.tag = item

            // Hidden whenever checkbox mode is off, so recycled rows never show a stale icon.
            holder.checkView.visibility = if (!checkable) View.GONE else View.VISIBLE
            if (checkable) {
                val state = getCheckState(item.userId)
                val bitmap = when (state) {
                    0 -> uncheckedIcon
                    1 -> pressedIcon
                    else -> bannedIcon
                }
                holder.checkView.setImageBitmap(bitmap)
            }
        }

    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return DepartmentUserHolder.create(context, parent)
    }

    override fun onClick(v: View) {
        val info = v.tag as UiSimpleUserInfo
        if (listener != null) {
            // The listener receives the user id as its decimal string, for example 42 becomes
            // "42".
            listener!!.onSelected(info.userId.toString() + "")
        } else {
            // With no listener, a tap opens the user picker for this user, passing 3 in place of a
            // request code.
            ActivityLauncher.openUserPicker(context, info.userId, 3, 0)
        }
    }

}
