package im.xinda.youdu.ui.adapter.base

import android.view.View
import android.widget.RelativeLayout
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.ui.app.YouduApp
import im.xinda.youdu.ui.widget.LoadPreView
import im.xinda.youdu.ui.widget.LoadSuccessView
import im.xinda.youdu.ui.widget.LoadingView
import im.xinda.youdu.utils.AppCommonUtils
import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrUIHandler
import `in`.srain.cube.views.ptr.indicator.PtrIndicator

/**
 * Drives the pull-to-refresh header: a fixed preview, a preview that follows the pull, a loading
 * view and a result view, only one of which is meant to be shown at a time.
 */
class PullHeaderController : PtrUIHandler {

    private var headerFixPreview: LoadPreView? = null
    private var headerPreview: LoadPreView? = null
    private var loadingView: LoadingView? = null
    private var successView: LoadSuccessView? = null

    private var lastOffset = -1f

    // Looks up the header views and puts them into their initial state.
    override fun onUIRefreshPrepare(frame: PtrFrameLayout) {
        // The three views other than headerFixPreview are looked up in the frame's parent, so the
        // parent must be a RelativeLayout; a missing id makes the later `!!` throw.
        headerFixPreview = frame.findViewById<View>(R.id.header_fix_preview) as LoadPreView?
        headerPreview = (frame.parent as RelativeLayout).findViewById<View>(R.id.header_preview) as LoadPreView?
        loadingView = (frame.parent as RelativeLayout).findViewById<View>(R.id.header_loadingview) as LoadingView?
        successView = (frame.parent as RelativeLayout).findViewById<View>(R.id.header_successview) as LoadSuccessView?

        headerFixPreview!!.visibility = View.VISIBLE
        headerPreview!!.visibility = View.INVISIBLE
        successView!!.visibility = View.GONE
        loadingView!!.visibility = View.GONE

        headerPreview!!.setDelay(0f)

        setHeaderMargin(AppCommonUtils.dpToPx(YouduApp.getAppContext(), 14f))
        // -1 marks that no offset has been applied yet, so the first position change is not
        // skipped as unchanged.
        lastOffset = -1f
    }

    // Restores the default visibilities and drops the view references.
    override fun onUIReset(frame: PtrFrameLayout) {
        headerFixPreview?.visibility = View.VISIBLE
        headerPreview?.visibility = View.GONE
        successView?.visibility = View.GONE
        loadingView?.visibility = View.GONE

        headerFixPreview = null
        headerPreview = null
        successView = null
        loadingView = null
    }

    private fun setHeaderMargin(margin: Int) {
        val lp = loadingView!!.layoutParams as RelativeLayout.LayoutParams
        // The layout params are only reassigned when the margin changes, so repeated callbacks
        // with the same value cause no extra layout pass.
        if (lp.topMargin != margin) {
            lp.setMargins(margin, margin, margin, margin)
            loadingView!!.layoutParams = lp
        }
    }

    override fun onUIPositionChange(frame: PtrFrameLayout, isUnderTouch: Boolean, status: Byte, ptrIndicator: PtrIndicator) {
        if (loadingView != null && loadingView!!.visibility == View.VISIBLE) {
            // While loading, the margin follows the pull: header height times percent capped at 1, minus 38dp,
            // truncated to Int.
            setHeaderMargin((ptrIndicator.headerHeight * Math.min(1f, ptrIndicator.currentPercent) - AppCommonUtils.dpToPx(YouduApp.getAppContext(), 38f)).toInt())
            return
        }
        if (headerPreview == null || headerFixPreview == null) {
            return
        }
        if (headerFixPreview!!.visibility != View.VISIBLE && headerPreview!!.visibility != View.VISIBLE) {
            return
        }
        val offsetToKeepHeaderWhileLoading = AppCommonUtils.dpToPx(YouduApp.getAppContext(), 32f)
        // The factor is zero at percent 0.692 and caps at 1.5 from about 1.7. For example, percent
        // = 1.0 gives 0.308 * 1.488 ≈ 0.458, so the offset is about 14.7dp.
        val percent = Math.min(1.5f, (ptrIndicator.currentPercent - 0.692f) * 1.488f)

        val offset = offsetToKeepHeaderWhileLoading * percent
        if (offset != lastOffset) {

            // A positive offset shows the moving preview. Zero or negative puts the fixed preview
            // back, and lastOffset is then left unchanged.
            if (offset > 0) {
                if (headerFixPreview!!.visibility == View.VISIBLE) {
                    headerFixPreview!!.visibility = View.GONE
                    headerPreview!!.visibility = View.VISIBLE
                }

                lastOffset = offset
                // The listener is only registered when the offset equals maxBezierLength exactly.
                // Its callback goes through onUIRefreshBegin(frame) to switch to the loading view.
                if (lastOffset == headerPreview!!.maxBezierLength) {

                    headerPreview!!.setLoadListener(object : LoadPreView.LoadListener {
                        override fun onLoad() {
                            onUIRefreshBegin(frame)
                        }
                    })
                }
                headerPreview!!.setDelay(offset)
            } else {
                if (headerPreview!!.visibility == View.VISIBLE) {
                    headerFixPreview!!.visibility = View.VISIBLE
                    headerPreview!!.visibility = View.GONE
                }
            }
        }
    }

    override fun onUIRefreshComplete(frame: PtrFrameLayout) {

    }

    // Switches from the preview to the loading animation unless a result is being shown.
    override fun onUIRefreshBegin(frame: PtrFrameLayout) {
        // Once a result is showing, a late callback must not bring the loading view back.
        if (successView != null && successView!!.visibility == View.VISIBLE) return
        headerPreview?.visibility = View.GONE
        loadingView?.visibility = View.VISIBLE
    }

    fun showResult(frame: PtrFrameLayout, isSuccess: Boolean) {
        loadingView?.visibility = View.GONE
        successView?.setResult(isSuccess)
        successView?.visibility = View.VISIBLE

        // The result stays visible for 700 ms before the frame's refreshComplete() runs.
        frame.postDelayed(RefreshCompleteTask(frame), 700)
    }

    private class RefreshCompleteTask(private val ptrFrameLayout: PtrFrameLayout) : Runnable {

        override fun run() {
            ptrFrameLayout.refreshComplete()
        }
    }
}
