/*
 * Hosts one swappable content view inside a pull-to-refresh frame and turns pull gestures into
 * listener calls. The constructor inflates the layout, registers a PullHeaderController with the
 * frame, and installs a PtrHandler that asks checkCanPullDownListener, or the library default,
 * whether a pull may start. When a refresh begins, the start time is stored and
 * refreshDoneCallback is passed to onRefreshBeginListener; its report makes the header show the
 * result.
 */
package im.xinda.youdu.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

import im.xinda.youdu.fjnx.R
import im.xinda.youdu.ui.adapter.base.PullHeaderController

import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler

class YDRefreshLayout : FrameLayout {


    private lateinit var ptrFrame: PtrFrameLayout

    private lateinit var contentLayout: FrameLayout

    private lateinit var ptrUIHandler: PullHeaderController


    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * Every constructor ends here, and the layout must be inflated before the two lookups can find
     * their views.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        val layoutInflater = LayoutInflater.from(context)
        layoutInflater.inflate(R.layout.layout_ydrefresh, this)
        ptrFrame = findViewById(R.id.yd_refresh_prt_frame)
        contentLayout = findViewById(R.id.yd_refresh_content_fl)
        ptrUIHandler = PullHeaderController()
        ptrFrame.addPtrUIHandler(ptrUIHandler)
        ptrFrame.setPtrHandler(object : PtrHandler {
            override fun checkCanDoRefresh(frame: PtrFrameLayout, content: View, header: View): Boolean {
                // With no listener set, the library's default check on the content view decides.
                return checkCanPullDownListener?.canPullDown() ?: PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header)
            }
            override fun onRefreshBegin(caller: PtrFrameLayout) {
                lastRefreshTime = System.currentTimeMillis()
                // Copied to a local so the nullable property can be smart-cast.
                val onRefreshBegin = onRefreshBeginListener
                if (onRefreshBegin != null) {
                    onRefreshBegin.onRefreshBegin(refreshDoneCallback)
                } else {
                    // Without a listener the refresh counts as an immediate success, so the header
                    // still gets a result.
                    refreshDoneCallback.onRefreshDone(true)
                }
            }
        })
        ptrFrame.setKeepHeaderWhenRefresh(true)
    }

    fun setContentView(view: View) {
        // Earlier content is removed first, so the container holds at most one child.
        contentLayout.removeAllViews()
        contentLayout.addView(view)
    }

    private var lastRefreshTime: Long = 0

    // Shows the result no earlier than 300 ms after the refresh began
    private var refreshDoneCallback = object : RefreshCallback {
        override fun onRefreshDone(success: Boolean) {
            val finishTIme = System.currentTimeMillis()
            // The delay is 300 ms minus the time since the start: a refresh done after 120 ms
            // waits 180 ms, and one done after 500 ms gives -200, which is raised to 0.
            postDelayed(object : Runnable {
                override fun run() {
                    ptrUIHandler.showResult(ptrFrame, success)
                }
            }, (300 - (finishTIme - lastRefreshTime)).coerceAtLeast(0))
        }
    }

    var onRefreshBeginListener: OnRefreshBeginListener? = null

    var checkCanPullDownListener: OnCheckCanPullDownListener? = null

    // Java-style setters, as the screens call them.
    @JvmName("assignOnRefreshBeginListener")
    fun setOnRefreshBeginListener(listener: OnRefreshBeginListener?) {
        this.onRefreshBeginListener = listener
    }

    /**
     * The JVM names differ from the properties' own setters, whose signatures would otherwise
     * clash.
     */
    @JvmName("assignCheckCanPullDownListener")
    fun setCheckCanPullDownListener(listener: OnCheckCanPullDownListener?) {
        this.checkCanPullDownListener = listener
    }

    fun setContentLayout(view: View) = setContentView(view)
}
