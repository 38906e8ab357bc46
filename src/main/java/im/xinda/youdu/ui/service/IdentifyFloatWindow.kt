/*
 * Shows a floating overlay window with the organization users matched to a phone number, and lets
 * the user drag it around the screen. onPhoneMatch checks the overlay permission, has addWindow
 * inflate a single or multi layout, then fills it through showMatchedUser or showMultipleMatch;
 * both post a system notice. Those two take names and departments from buildDisplayPairs, which
 * orders users with UserPairComparator. The touch listener moves the window while dragging and, on
 * release, slides it step by step to the nearest horizontal edge, saving its y for the next
 * window. hide and releaseResources remove the view and clear PhoneReceiver's flags; windowManager
 * and floatMainView are null whenever no window is shown.
 */
package im.xinda.youdu.ui.service

import android.content.Context
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.PointF
import android.os.Build
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import im.xinda.youdu.app.AppContext
import im.xinda.youdu.datastructure.tables.UserInfo
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.item.SortableEntry
import im.xinda.youdu.lib.concurrent.Task
import im.xinda.youdu.lib.concurrent.TaskExecutors
import im.xinda.youdu.lib.concurrent.TimedTask
import im.xinda.youdu.lib.log.LogUtils
import im.xinda.youdu.model.MessageUtils
import im.xinda.youdu.ui.adapter.PairListAdapter
import im.xinda.youdu.ui.app.YouduApp
import im.xinda.youdu.ui.decoration.DividerItemDecoration
import im.xinda.youdu.ui.broadcastreceiver.PhoneReceiver
import im.xinda.youdu.ui.loader.ImageLoader
import im.xinda.youdu.ui.navigation.PermissionUtils
import im.xinda.youdu.ui.widget.HeadPortraitView
import im.xinda.youdu.utils.AppCommonUtils
import im.xinda.youdu.utils.ResourceUtils

/**
 * Single shared instance (the constructor is private), so window state and layoutParams live
 * across calls to onPhoneMatch and hide.
 */
class IdentifyFloatWindow private constructor() {
    private var windowManager: WindowManager? = null
    private var floatMainView: LinearLayout? = null

    /**
     * One params object is reused for every window; addWindow resets it, and dragging and snapping
     * change its x and y in place.
     */
    private val layoutParams = WindowManager.LayoutParams()

    /**
     * Wraps releaseResources so hide can post it with a delay; because it is always the same
     * object, removeCallbacks in hide can cancel a pending run.
     */
    private val snapHandler = TimedTask(object : Task() {
        override fun run() {
            releaseResources()
        }
    })

    private val touchListener = FloatWindowTouchListener()

    companion object {

        private var instance: IdentifyFloatWindow? = null

        // Creates the instance on the first call and returns that same object on every later call.
        fun getInstance(): IdentifyFloatWindow {
            if (instance == null) {
                instance = IdentifyFloatWindow()
            }
            return instance!!
        }
    }

    /**
     * A null or empty list only logs. One user uses the single layout and two or more use the
     * multi layout; without overlay permission nothing happens.
     */
    fun onPhoneMatch(phone: String, userInfoList: List<UserInfo>?) {

        if (!PermissionUtils.canDrawOverlays()) {

            return
        }

        val count = userInfoList?.size ?: 0

        if (count == 0) {
            // Only the length of the number goes to the log, not its digits.
            LogUtils.info("phone match fail:" + phone.length)
        } else {
            // If a window is already on screen, addWindow keeps it and its layout, and the show
            // methods refill that view in place.
            addWindow(count > 1)
            if (count > 1) {
                showMultipleMatch(phone, userInfoList!!)
            } else if (count == 1) {
                showMatchedUser(phone, userInfoList!![0])
            }
        }
    }

    /**
     * Creates and attaches the overlay only when none exists, so repeated calls do not stack
     * windows.
     */
    private fun addWindow(mult: Boolean) {
        if (floatMainView == null) {
            val c = YouduApp.getAppContext()
            windowManager = c.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            // Window type by SDK level: O and later use the application overlay type, 7.1 and
            // below KitKat use TYPE_PHONE, and KitKat through 7.0 use TYPE_TOAST.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
                layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST
            } else {
                layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE
            }
            layoutParams.format = PixelFormat.RGBA_8888
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            layoutParams.gravity = Gravity.START or Gravity.TOP
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
            layoutParams.x = 0
            // Restores the height saved by animateToX on the last snap; negative stored values are
            // clamped to 0, and x always starts at the left edge.
            layoutParams.y = Math.max(0, AppContext.instance.getDataManager().storage.getPhoneIdentifyFloatY())
            val screenWidth = AppCommonUtils.getScreenWidth(c)
            // For example, on a 1080 px screen at density 3 the content width is 1080 - 36 = 1044
            // px.
            val width = screenWidth - AppCommonUtils.dpToPx(c, 12f)
            val mainView = LayoutInflater.from(c).inflate(if (mult) R.layout.float_window_identify_multi else R.layout.float_window_identify_single, null)
            floatMainView = mainView as LinearLayout
            // The window itself is WRAP_CONTENT, so it takes its width from this inner layout.
            mainView.findViewById<View>(R.id.float_window_main_ll).layoutParams = LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT)
            windowManager!!.addView(floatMainView, layoutParams)
            // Measuring right away gives measuredWidth a value, which the touch listener needs to
            // pick the snap edge.
            mainView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY))
            mainView.setOnTouchListener(touchListener)
        }
    }

    /**
     * Does nothing when no window exists; it clears both references so the next addWindow inflates
     * a new view.
     */
    private fun removeWindow() {
        if (floatMainView != null) {
            if (windowManager != null) {
                windowManager!!.removeView(floatMainView)
            }
            windowManager = null
            floatMainView = null
        }
    }

    /**
     * Any pending delayed hide is cancelled first, so only the latest call decides when the window
     * goes. A delay of 0 removes it at once; any other value removes it after that many ms on the
     * main thread.
     */
    fun hide(delay: Long = 0) {

        TaskExecutors.mainThread().removeCallbacks(snapHandler)

        if (delay == 0L) {
            releaseResources()
        } else {
            TaskExecutors.mainThread().postDelayed(snapHandler, delay)
        }
    }

    private fun releaseResources() {

        // These flags are reset before the view is removed, so PhoneReceiver sees no window even
        // if removal fails.
        PhoneReceiver.isIdentifyWindowShown = false
        PhoneReceiver.isPendingLookup = false

        removeWindow()
    }

    /**
     * Shared by the main view and, in the multi layout, the list. onTouch always returns false, so
     * the view's own touch handling still runs.
     */
    private inner class FloatWindowTouchListener : View.OnTouchListener {

        private var isDragging: Boolean = false
        /**
         * True while a snap animation runs; touches are ignored until it reaches its target.
         */
        private var isSnapping: Boolean = false

        override fun onTouch(v: View, event: MotionEvent): Boolean {

            if (isSnapping) {
                return false
            }

            when (event.action and MotionEvent.ACTION_MASK) {
                MotionEvent.ACTION_DOWN -> {
                    // Raw screen coordinates are used, so moving the window under the finger does
                    // not shift the reference point.
                    touchDownPoint.set(event.rawX, event.rawY)
                    windowStartPosition.set(layoutParams.x, layoutParams.y)
                    isDragging = false
                }
                MotionEvent.ACTION_UP -> {
                    if (isDragging) {
                        val screenWidth = AppCommonUtils.getScreenWidth(YouduApp.getAppContext())
                        val width = floatMainView!!.measuredWidth
                        val margin = AppCommonUtils.dpToPx(YouduApp.getAppContext(), 0f)
                        // The edge is chosen by comparing the window's center with the screen's
                        // center. With screen 1080, width 1044, x 100: center 622 >= 540, so the
                        // target is 1080 - 0 - 1044 = 36; with x -100 the center is 422 and the
                        // target is 0.
                        val to = if (layoutParams.x + width / 2 >= screenWidth / 2) screenWidth - margin - width else margin
                        animateToX(to)
                    }
                }
                MotionEvent.ACTION_CANCEL -> {
                    if (isDragging) {
                        val screenWidth = AppCommonUtils.getScreenWidth(YouduApp.getAppContext())
                        val width = floatMainView!!.measuredWidth
                        // Same edge choice as ACTION_UP, but it leaves an 8 dp gap where ACTION_UP
                        // leaves none.
                        val margin = AppCommonUtils.dpToPx(YouduApp.getAppContext(), 8f)
                        val to = if (layoutParams.x + width / 2 >= screenWidth / 2) screenWidth - margin - width else margin
                        animateToX(to)
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    // dragging only starts once the finger has moved more than 10 px
                    if ((event.rawX - touchDownPoint.x) * (event.rawX - touchDownPoint.x) + (event.rawY - touchDownPoint.y) * (event.rawY - touchDownPoint.y) > 100) {
                        isDragging = true
                        layoutParams.x = windowStartPosition.x + (event.rawX - touchDownPoint.x).toInt()
                        layoutParams.y = windowStartPosition.y + (event.rawY - touchDownPoint.y).toInt()
                        // The safe call skips the update if the window was removed mid-drag.
                        windowManager?.updateViewLayout(floatMainView, layoutParams)
                    }
                }
            }
            return false
        }

        private val touchDownPoint = PointF()
        private val windowStartPosition = Point()

        // moves the window one step toward the target x and schedules the next step until it arrives
        private fun animateToX(to: Int) {
            // The animation stops, and touches work again, once the window is gone or has reached
            // the target.
            if (windowManager == null) {
                isSnapping = false
                return
            }
            if (to == layoutParams.x) {
                isSnapping = false
                return
            }
            // Only y is saved, once per step, so the next addWindow opens at the same height.
            AppContext.instance.getDataManager().storage.setPhoneIdentifyFloatY(layoutParams.y)
            isSnapping = true
            // Each step is a fifth of the remaining distance, rounded toward zero, at most 10 dp
            // and at least min(remaining, 2 dp). At density 3, moving from 100 to 0 gives x = 80,
            // 64, 52, 42, 34, 28, 22, 16, 10, 4, 0.
            var dx = (to - layoutParams.x) / 5
            val threshold = AppCommonUtils.dpToPx(YouduApp.getAppContext(), 2f)
            val minground = AppCommonUtils.dpToPx(YouduApp.getAppContext(), 10f)
            val minMove = Math.min(Math.abs(to - layoutParams.x), threshold)
            if (Math.abs(dx) > minground) {
                dx = if (to - layoutParams.x < 0) -minground else minground
            }
            if (Math.abs(dx) < minMove) {
                dx = if (to - layoutParams.x < 0) -minMove else minMove
            }
            layoutParams.x = if (dx == 0) to else layoutParams.x + dx
            windowManager!!.updateViewLayout(floatMainView, layoutParams)
            // Each step is posted as a new message, so the main thread is free between steps and
            // the layout update is drawn before the next move.
            val task = SnapToEdgeTask(to)
            TaskExecutors.mainThread().post(task)
        }

        /**
         * Carries the target x from one animation step to the next.
         */
        private inner class SnapToEdgeTask(private val targetX: Int) : Task() {

            override fun run() {
                animateToX(targetX)
            }
        }
    }

    /**
     * With a user, the name and department come from buildDisplayPairs and the title is the
     * enterprise name. With null, it shows a not-found text, the default image and the app name,
     * and hides the department row.
     */
    private fun showMatchedUser(phone: String, userInfo: UserInfo?) {
        if (floatMainView != null) {
            val nameAndDept: Pair<String, String?> = if (userInfo != null) buildDisplayPairs(listOf(userInfo))[0]
            else Pair(ResourceUtils.getString(R.string.not_found_in_organization), null)

            val name = nameAndDept.first
            val department = nameAndDept.second

            val departmentLayout = floatMainView!!.findViewById<LinearLayout>(R.id.float_window_department_ll)
            val departmentTextview = floatMainView!!.findViewById<TextView>(R.id.float_window_department_textview)
            val headView = floatMainView!!.findViewById<HeadPortraitView>(R.id.float_window_head)
            val titleTextview = floatMainView!!.findViewById<TextView>(R.id.float_window_title_textview)
            val nameTextview = floatMainView!!.findViewById<TextView>(R.id.float_window_name_textview)
            val phoneTextview = floatMainView!!.findViewById<TextView>(R.id.float_window_phone_textview)

            val closeView = floatMainView!!.findViewById<ImageView>(R.id.float_window_close_imageview)

            if (userInfo != null) {
                ImageLoader.getInstance().loadHead(headView, userInfo.gid)
            } else {
                headView.setImageResource(R.drawable.default_phone_identify)
            }

            titleTextview.text = if (userInfo == null) ResourceUtils.getAppName() else AppContext.instance.getDataManager().orgInfoCache.enterpriseName
            nameTextview.text = name
            phoneTextview.text = phone
            departmentLayout.visibility = if (department == null) View.GONE else View.VISIBLE
            departmentTextview.text = department

            // The close button hides at once, with no delay.
            closeView.setOnClickListener { hide() }

            // The notice reuses the title just set, so it shows either the enterprise name or the
            // app name.
            NotificationService.getInstance().showSystemNotice(titleTextview.text.toString(), ResourceUtils.getString(R.string.fs2_identified_colleagues_ticker, phone, name))
        }
    }

    /**
     * Builds (display name, department text) pairs for at most the first two users after sorting.
     * Each user's department entries become SortableEntry values holding path and sort ids. No
     * entries gives null, one gives the full path, and several give the last path segment of each,
     * joined by "；"; for example "A/B/Sales" and "A/Ops" give "Sales；Ops".
     */
    private fun buildDisplayPairs(userInfoList: List<UserInfo>): List<Pair<String, String?>> {
        val userInfoSortedList = ArrayList<Pair<UserInfo, List<SortableEntry>>>(userInfoList.size)
        for (user in userInfoList) {
            val entries = AppContext.instance.getModelManager().orgModel.getUserDeptItems(user.gid).map { SortableEntry().apply { name = it.deptPath; sortLists = it.sortIds } }
            userInfoSortedList.add(Pair(user, entries))
        }
        userInfoSortedList.sortWith(UserPairComparator)
        // At most two rows are shown; showMultipleMatch counts the rest as "more".
        val size = Math.min(2, userInfoSortedList.size)
        val simpleList = ArrayList<Pair<String, String?>>(size)
        for (userInfo in userInfoSortedList.subList(0, size)) {
            var departmentString: String? = null
            if (userInfo.second.isNotEmpty()) {
                if (userInfo.second.size == 1) {
                    departmentString = userInfo.second.get(0).name
                } else {
                    val sb = StringBuilder()
                    for (a in userInfo.second) {
                        if (sb.isNotEmpty()) sb.append("；")
                        val last = a.name.lastIndexOf('/')
                        // A path with no '/' is used whole.
                        val shortName = if (last != -1) a.name.substring(last + 1) else a.name
                        sb.append(shortName)
                    }
                    departmentString = sb.toString()
                }
            }
            simpleList.add(Pair(MessageUtils.getDisplayName(userInfo.first), departmentString))
        }
        return simpleList
    }

    private fun showMultipleMatch(phone: String, userInfoList: List<UserInfo>) {
        if (floatMainView != null) {
            val res = AppContext.instance.getModelManager().orgModel

            // Users beyond the two shown rows; for example, 5 matches give 3, and 2 matches give
            // 0, which hides the text.
            val moreCount = userInfoList.size - 2
            val nameDepartmentSimpleList = buildDisplayPairs(userInfoList)

            val closeView = floatMainView!!.findViewById<ImageView>(R.id.float_window_close_imageview)
            val titleTextview = floatMainView!!.findViewById<TextView>(R.id.float_window_title_textview)
            val workgroupMainTitle = AppContext.instance.getDataManager().orgInfoCache.enterpriseName
            titleTextview.text = workgroupMainTitle

            closeView.setOnClickListener { hide() }

            val moreTextView = floatMainView!!.findViewById<TextView>(R.id.float_window_more_textview)
            moreTextView.visibility = if (moreCount > 0) View.VISIBLE else View.GONE
            moreTextView.text = ResourceUtils.getString(R.string.fs_has_identified_colleagues, moreCount)

            val listView = floatMainView!!.findViewById<RecyclerView>(R.id.float_window_recyclerview)
            listView.setAdapter(PairListAdapter(floatMainView!!.context, nameDepartmentSimpleList))
            // Vertical scrolling is off, so a drag on the list goes to the shared touchListener
            // and moves the window instead of scrolling it.
            listView.layoutManager = object : LinearLayoutManager(floatMainView!!.context) {
                override fun canScrollVertically(): Boolean {
                    return false
                }
            }
            listView.setOnTouchListener(touchListener)

            val itemDecoration = DividerItemDecoration(floatMainView!!.context, 0)
            val drawable = ContextCompat.getDrawable(floatMainView!!.context, R.color.spilt_line_light_blue)
            itemDecoration.setDrawable(drawable)
            listView.addItemDecoration(itemDecoration)

            // Joins only the names shown (at most two) with "、", while the notice's count is the
            // full list size.
            val stringBuilder = StringBuilder()
            for (nameDepartmentSimple in nameDepartmentSimpleList) {
                if (stringBuilder.isNotEmpty()) {
                    stringBuilder.append("、")
                }
                stringBuilder.append(nameDepartmentSimple.first)
            }
            NotificationService.getInstance().showSystemNotice(workgroupMainTitle, ResourceUtils.getString(R.string.fs3_identified_colleagues_ticker_multi, phone, userInfoList.size, stringBuilder.toString()))
        }
    }

    /**
     * Puts users with no department last and orders the rest by their first department entry using
     * SortableEntry.compareWith. Two users with no department compare equal.
     */
    private object UserPairComparator : Comparator<Pair<UserInfo, List<SortableEntry>>> {
        override fun compare(pair1: Pair<UserInfo, List<SortableEntry>>, pair2: Pair<UserInfo, List<SortableEntry>>): Int {
            return UserPairComparator.compareFirstColleague(pair1, pair2)
        }

        private fun compareFirstColleague(pair1: Pair<UserInfo, List<SortableEntry>>, pair2: Pair<UserInfo, List<SortableEntry>>): Int {
            if (pair1.second.isEmpty() && pair2.second.isEmpty()) {
                return 0
            }
            if (pair1.second.isEmpty()) {
                return 1
            }
            return if (pair2.second.isEmpty()) {
                -1
            } else pair1.second[0].compareWith(pair2.second[0])
        }
    }
}
