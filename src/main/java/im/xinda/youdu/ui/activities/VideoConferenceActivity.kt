/*
 * Runs a voice or video call screen for several members. An incoming call first shows a waiting
 * panel with the inviter and the other members. Once the call is under way, each member gets a
 * square tile in surfaceRl holding a head image, a waiting overlay and, when allowed, a video
 * surface. Tiles are cached per gid in surfaceItems, pruned and re-added by layoutSurfaces, placed
 * on a 2- or 3-column grid by calcMemberPosition, and filled by attachSurfaceView. initViews is
 * the common refresh, run by onRemoteUserLeft and onVoipInfoChanged, while joinCall creates a room
 * and setLocalAudioEnabled joins one behind a connecting notice held for at least 500 ms.
 */
package im.xinda.youdu.ui.activities

import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.util.LongSparseArray
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.lib.concurrent.Task
import im.xinda.youdu.lib.concurrent.TaskExecutors
import im.xinda.youdu.lib.notification.NotificationHandler
import im.xinda.youdu.lib.utils.DeviceUtils
import im.xinda.youdu.model.AgoraModel
import im.xinda.youdu.model.LoginServerSetting
import im.xinda.youdu.model.MessageUtils
import im.xinda.youdu.model.SettingsModel
import im.xinda.youdu.ui.loader.ImageLoader
import im.xinda.youdu.ui.navigation.ActivityLauncher
import im.xinda.youdu.ui.service.NotificationService
import im.xinda.youdu.ui.widget.AsyImageView
import im.xinda.youdu.ui.widget.HeadPortraitView
import im.xinda.youdu.ui.widget.LargeHeadPortraitView
import im.xinda.youdu.utils.AppCommonUtils
import im.xinda.youdu.utils.LanguageUtil
import im.xinda.youdu.utils.ResultCallback

/**
 * The activity is its own click listener for every control, and onClick drops all clicks once
 * isEnded is set.
 */
class VideoConferenceActivity : CallActivity(), View.OnClickListener {

    /** 视频 UI相关 */
    private lateinit var timeTV: TextView

    private lateinit var muteVideoIV: ImageView

    private lateinit var addMemberIV: ImageView

    private lateinit var hangupIV: ImageView

    private lateinit var handFreeIV: ImageView

    private lateinit var suspendIV: ImageView

    lateinit var middleFloatTV: TextView

    private lateinit var muteAudioIV: ImageView

    private lateinit var surfaceRl: RelativeLayout

    private lateinit var hangupTV: TextView

    /**
     * Holds one inflated tile per member gid, so a member's tile with its head image and surface
     * is reused across layout passes; removeStaleSurfaces drops entries whose gid has left
     * members.
     */
    private val surfaceItems = LongSparseArray<FrameLayout>()

    /** 等待 UI相关 */
    private lateinit var memberLl: LinearLayout

    private lateinit var headView: HeadPortraitView

    private lateinit var waitingHangupIV: ImageView

    private lateinit var waitingAcceptIV: ImageView

    private lateinit var headNameTV: TextView

    private lateinit var headTipTV: TextView

    private lateinit var waitingBackgroundIV: AsyImageView

    private lateinit var waitingMainRl: RelativeLayout

    override fun getLayoutId(): Int {
        return R.layout.activity_video_conference
    }

    override fun bindViews() {
        this.muteVideoIV = findViewById(R.id.video_conference_open_camera_imageview) as ImageView
        this.timeTV = findViewById(R.id.video_conference_time_textview) as TextView
        this.surfaceRl = findViewById(R.id.video_conference_surface_rl) as RelativeLayout
        this.addMemberIV = findViewById(R.id.video_conference_add_member_imageview) as ImageView
        this.hangupTV = findViewById(R.id.video_conference_hand_up_textview) as TextView
        this.middleFloatTV = findViewById(R.id.video_conference_middle_tip_textview) as TextView
        this.suspendIV = findViewById(R.id.video_conference_suspend_imageview) as ImageView
        this.hangupIV = findViewById(R.id.video_conference_hang_up_imageview) as ImageView
        this.handFreeIV = findViewById(R.id.video_conference_hand_free_imageview) as ImageView
        this.muteAudioIV = findViewById(R.id.video_conference_audio_op_to_mute_imageview) as ImageView
        this.waitingMainRl = findViewById(R.id.video_call_waiting_main_rl) as RelativeLayout
        this.waitingHangupIV = findViewById(R.id.video_call_waiting_called_op_to_hang_up_imageview) as ImageView
        this.waitingAcceptIV = findViewById(R.id.video_call_waiting_called_op_accept_imageview) as ImageView
        this.headView = findViewById(R.id.video_call_waiting_head_middle_imageview) as HeadPortraitView
        this.headNameTV = findViewById(R.id.video_call_waiting_head_middle_name_textview) as TextView
        this.headTipTV = findViewById(R.id.video_call_waiting_head_middle_tip_textview) as TextView
        this.waitingBackgroundIV = findViewById(R.id.video_call_waiting_background_imageview) as AsyImageView
        // 243.2.toInt() truncates to an alpha of 243, so this dark tint almost fully covers the
        // inviter head that refreshWaitingView loads into the view.
        this.waitingBackgroundIV.setColorFilter(Color.argb(243.2.toInt(), 43, 51, 63))
        this.memberLl = findViewById(R.id.video_call_waiting_member_ll) as LinearLayout
    }

    override fun setupClickListeners() {
        // The toolbar is made transparent and then hidden.
        this.toolbar.setBackgroundColor(Color.argb(0, 0, 0, 0))
        this.toolbar.visibility = View.GONE
        // Controls of both the waiting panel and the in-call bar all route to onClick below.
        this.suspendIV.setOnClickListener(this)
        this.muteAudioIV.setOnClickListener(this)
        this.muteVideoIV.setOnClickListener(this)
        this.handFreeIV.setOnClickListener(this)
        this.hangupIV.setOnClickListener(this)
        this.addMemberIV.setOnClickListener(this)
        this.waitingHangupIV.setOnClickListener(this)
        this.waitingAcceptIV.setOnClickListener(this)
    }

    /**
     * Acts only when isCameraOff is set, calling updateVideoMuteState(true), which enables video
     * in the model and re-attaches the local surface; when isCameraOff is false nothing changes.
     */
    override fun showVideoUi() {
        if (this.isCameraOff) {
            this.updateVideoMuteState(true)
        }
    }

    /**
     * Counterpart of showVideoUi: updateVideoMuteState(false) runs only while isCameraOff is
     * false.
     */
    override fun showVoiceUi() {
        if (!this.isCameraOff) {
            this.updateVideoMuteState(false)
        }
    }

    /**
     * Remote uids arrive as Int while tiles are keyed by Long gid; attachSurfaceView ignores any
     * uid not found in members.
     */
    override fun setRemoteView(uid: Int, surfaceView: SurfaceView) {
        this.attachSurfaceView(surfaceView, uid.toLong())
    }

    /**
     * A departure rebuilds the waiting panel, controls and whole tile grid through initViews
     * rather than removing a single tile.
     */
    override fun onRemoteUserLeft(uid: Int) {
        this.initViews()
    }

    override fun onUserOnline(uid: Int) {

    }

    override fun onUserOffline(uid: Int) {
        // Only the tile's waiting overlay is re-evaluated here; the surface inside the tile is not
        // touched.
        this.updateWaitingView(uid.toLong())
    }

    override fun showStatus(timeString: String) {
        this.timeTV.text = timeString
    }

    /**
     * The enabled flag is not read: for a member gid the head and surface are rebound, and
     * attachSurfaceView re-reads mute state from agoraModel; gids outside members are ignored.
     */
    override fun setRemoteAudio(gid: Long, enabled: Boolean) {
        val index = this.members.indexOf(gid)
        if (index != -1) {
            val holder = this.getSurfaceLayout(gid)
            this.bindMemberHead(holder, index)
        }
    }

    /**
     * The message goes to the middle text view and stays visible until something hides it, such as
     * runAfterDelay.
     */
    override fun showToast(msg: String) {
        this.middleFloatTV.visibility = View.VISIBLE
        this.middleFloatTV.text = msg
    }

    /**
     * Waiting panel and control icons are always refreshed, but tiles are laid out again only
     * while the call has not ended.
     */
    override fun initViews() {
        this.refreshWaitingView()
        this.refreshControls()
        if (!this.isEnded) {
            this.layoutSurfaces()
        }
    }

    override fun joinCall() {
        if (this.isEnded) {
            return
        }
        // Creates a room for the session with all current members, passing isCameraOff.
        this.agoraModel.createRoom(this.sessionId, this.members, this.isCameraOff, object : ResultCallback<Int> {

            override fun onResult(integer: Int?) {
                // Result 0 accepts the call locally, sets startTime as the anchor for the 60 s
                // timeout in checkNoResponse, labels the button Cancel and starts the polling
                // loop.
                if (integer != null && integer == 0) {
                    acceptCall()
                    startTime = System.currentTimeMillis()
                    hangupTV.text = LanguageUtil.getString(R.string.cancel)
                    checkNoResponse()
                } else if (integer != null && integer == 1104) {
                    finishWithMessage(LanguageUtil.getString(R.string.video_chating_please_try_again))
                } else {
                    finishWithMessage(LanguageUtil.getString((if (isCameraOff)
                        R.string.start_video_call_failed
                    else
                        R.string.start_voice_call_failed)))
                }
            }
        })
    }

    /**
     * Joins an existing room. Only one attempt runs at a time: startConnectingIfNeeded returns
     * false while callTimestamp is still set, so repeated taps on accept are dropped until
     * runAfterDelay resets it.
     */
    public override fun setLocalAudioEnabled(enabled: Boolean) {
        if (this.isEnded) {
            return
        }
        val needDelay = this.startConnectingIfNeeded()
        if (!needDelay) return
        this.agoraModel.joinRoom(this.sessionId, object : ResultCallback<Boolean> {
            override fun onResult(result: Boolean) {
                this@VideoConferenceActivity.runAfterDelay(object : ResultCallback<Boolean> {
                    override fun onResult(bool: Boolean?) {
                        if (result) {
                            this@VideoConferenceActivity.acceptCall()
                            this@VideoConferenceActivity.joinChannel()
                        } else {
                            val tip = LanguageUtil
                                    .getString((if (this@VideoConferenceActivity.isCameraOff)
                                        R.string.join_video_call_failed
                                    else
                                        R.string.join_voice_call_failed))
                            // With enabled set, a failed join closes the screen; otherwise the tip
                            // is only shown and, since callTimestamp was reset, accept can be
                            // tried again.
                            if (enabled) {
                                this@VideoConferenceActivity.finishWithMessage(tip)
                            } else {
                                this@VideoConferenceActivity.showMessage(tip)
                            }
                        }
                    }
                })
            }
        })
    }

    /**
     * Returns true and stamps callTimestamp only when no attempt is running (timestamp 0 or less);
     * the connecting notice it shows is hidden again by runAfterDelay.
     */
    private fun startConnectingIfNeeded(): Boolean {
        if (this.callTimestamp <= 0L) {
            callTimestamp = System.currentTimeMillis()
            this.middleFloatTV.visibility = View.VISIBLE
            this.middleFloatTV.text = LanguageUtil.getString(R.string.connecting)
            return true
        }
        return false
    }

    /**
     * Keeps the connecting notice up for at least 500 ms from callTimestamp before running
     * callback on the main thread. Example: if joinRoom answers 200 ms after the tap, the delay is
     * 500 - 200 = 300 ms; after 700 ms it is max(0, -200) = 0. Resetting callTimestamp to 0
     * re-arms startConnectingIfNeeded.
     */
    private fun runAfterDelay(callback: ResultCallback<Boolean>) {
        TaskExecutors.mainThread().postDelayed(object : Task() {
            override fun run() {
                callTimestamp = 0L
                this@VideoConferenceActivity.middleFloatTV.visibility = View.GONE
                callback.onResult(true)
            }
        }, Math.max(0L, 500 - (System.currentTimeMillis() - callTimestamp)))
    }

    override fun startCallUi() {

    }

    /**
     * Calls createRoom on the current session with the picked gids, using isDefaultVideo rather
     * than isCameraOff. Only failure (null or non-zero) is handled, and it ends the activity with
     * add_members_failed.
     */
    private fun addMembers(list: ArrayList<Long>) {
        if (this.isEnded) {
            return
        }
        this.agoraModel.createRoom(this.sessionId, list, this.isDefaultVideo,
                object : ResultCallback<Int> {

                    override fun onResult(integer: Int?) {
                        if (integer == null || integer != 0) {
                            this@VideoConferenceActivity.finishWithMessage(LanguageUtil.getString(R.string.add_members_failed))
                        }
                    }
                })
    }

    override fun onClick(v: View) {
        if (this.isEnded) {
            return
        }

        when (v.id) {
            R.id.video_call_waiting_called_op_accept_imageview -> {
                this.setLocalAudioEnabled()
            }
            R.id.video_call_waiting_called_op_to_hang_up_imageview -> {
                this.endCallWithReason(AgoraModel.Reason.Refuse, R.string.rejected_call_end)
            }
            R.id.video_conference_add_member_imageview -> {
                // A copy of the current members is passed as the preselected list; the picker's
                // answer comes back in onActivityResult under requestCodeValue.
                val early = ArrayList<Long>()
                early.addAll(this@VideoConferenceActivity.members)
                ActivityLauncher.openSessionMemberSelectorWithSize(this@VideoConferenceActivity, this@VideoConferenceActivity.sessionId, LanguageUtil.getString(R.string.add_members),
                        LanguageUtil.getString(R.string.determine), early, 7, requestCodeValue)
            }
            R.id.video_conference_audio_op_to_mute_imageview -> {
                // refreshControls runs right after each toggle because it redraws the icons from
                // isMuted and isCameraOff.
                this.toggleMute()
                this.refreshControls()
            }
            R.id.video_conference_hand_free_imageview -> this.flipCamera()
            R.id.video_conference_hang_up_imageview -> {
                val chatInfo = this.agoraModel.chatInfo
                // Leave is sent once chatInfo reports the call as conversational, Cancel before
                // that.
                val reason = if (chatInfo.isConversational) AgoraModel.Reason.Leave else AgoraModel.Reason.Cancel
                val resId = if (chatInfo.isConversational) R.string.conversation_end else R.string.conversation_end
                this.endCallWithReason(reason, resId)
            }
            R.id.video_conference_open_camera_imageview -> {
                this.toggleCamera()
                this.refreshControls()
            }
            R.id.video_conference_suspend_imageview -> {
                // Hands the call to a floating notification tied to this activity's requestCode,
                // then refreshes the waiting panel.
                val notifyService = NotificationService.getInstance()
                val builder = notifyService.startFloatingCall(this, this.requestCode)
                this.refreshWaitingView()
            }
        }
    }

    /**
     * Passes enableVideo, plus true as the second argument, to setVideoEnabled and swaps the
     * camera icon. It then re-attaches the local surface to the user's own tile, where
     * attachSurfaceView adds it only if isUserVideoMuted reports video on.
     */
    private fun updateVideoMuteState(enableVideo: Boolean) {
        this.agoraModel.setVideoEnabled(enableVideo, true)
        this.muteVideoIV.setImageDrawable(this@VideoConferenceActivity.resources.getDrawable(
                if (enableVideo) R.drawable.a12300_038_002 else R.drawable.a12300_038))
        val selfSurfaceView = agoraModel.sessionManager.getLocalSurfaceView()
        this.attachSurfaceView(selfSurfaceView, SettingsModel.getGid())
    }

    /**
     * Tiles are inflated with no parent, so a new tile has no layout params until layoutSurfaces
     * adds it to surfaceRl. The same instance is returned for a gid until removeStaleSurfaces
     * drops it.
     */
    private fun getSurfaceLayout(gid: Long): FrameLayout {
        var layout = this.surfaceItems.get(gid)
        if (layout == null) {
            val view = View.inflate(this, R.layout.video_conference_surface_item, null)
            layout = view as FrameLayout
            this.surfaceItems.put(gid, layout)
        }
        return layout
    }

    /**
     * Uses 2 columns for up to 4 members and 3 beyond, each tile a square of screenWidth /
     * itemCount. A partial last row is shifted right to centre it. Example with 5 members on a
     * 1080 px screen: itemWidth is 360 and rowCount is 1. Index 4 is row 1, column 1, and the last
     * row holds 2, so the shift is (3-2)*360/2 = 180. That gives x = 180 + 360 = 540 and y = 360 +
     * 180 = 540.
     */
    private fun calcMemberPosition(index: Int): Point {
        var modY = 0
        val screenWidth = AppCommonUtils.getScreenWidth(this)
        // 一行显示个数
        val itemCount = if (this.members.size > 4) 3 else 2
        // 显示多少行
        val rowCount = this.members.size / itemCount
        // 显示项的边长
        val itemWidth = screenWidth / itemCount
        // 当前显示项的行号
        val posRowIdx = index / itemCount
        // 当前显示项的列号
        val posColIdx = index % itemCount
        // 最后一行显示在横向居中显示
        val waterTopY = if (posRowIdx == rowCount)
            (itemCount - this.getLastRowCount(itemCount)) * itemWidth / 2
        else
            0

        // Fewer than 3 members, or 5 to 6, move every tile down by half a tile. With one member,
        // rowCount is 0, so index 0 counts as the partial last row and is centred: on 1080 px, x =
        // (2-1)*540/2 = 270 and y = 270.
        if (this.members.size >= 3 && this.members.size in 5..6) {
            modY = itemWidth / 2
        } else if (this.members.size < 3) {
            modY = itemWidth / 2
        }
        return Point(waterTopY + screenWidth * posColIdx / itemCount,
                screenWidth * posRowIdx / itemCount + modY)
    }

    /**
     * Size of the last row: the remainder, or a full row when members divide evenly. For example,
     * 3 members in 2 columns give 1.
     */
    private fun getLastRowCount(itemCount: Int): Int {
        return if (this.members.size % itemCount != 0)
            this.members.size % itemCount
        else
            itemCount
    }

    /**
     * True only when session info exists for this session and its isExcluded(gid) returns true; a
     * missing session counts as not ready.
     */
    private fun isMemberReady(gid: Long): Boolean {
        val sessionInfo = this.agoraModel.getMember(this.sessionId)
        return sessionInfo != null && sessionInfo.isExcluded(gid)
    }

    /**
     * The overlay shows for other members that are not ready and is hidden for the local user;
     * gids outside members are ignored.
     */
    private fun updateWaitingView(gid: Long) {
        if (this.members.indexOf(gid) != -1) {
            val frame = this.getSurfaceLayout(gid)
            val waitingLi = frame.findViewById(R.id.video_conference_head_waiting_ll) as LinearLayout
            waitingLi.visibility = if (SettingsModel.getGid() != gid && !this.isMemberReady(gid)) View.VISIBLE else View.GONE
        }
    }

    /**
     * Sizes and places a member's tile and may put a surface in it. The layoutParams cast relies
     * on the tile already being a child of surfaceRl, as layoutSurfaces arranges, which gives it
     * RelativeLayout params. A null surfaceView still clears any old surface, updates the overlay
     * and repositions the tile.
     */
    private fun attachSurfaceView(surfaceView: SurfaceView?, gid: Long) {
        val index = this.members.indexOf(gid)
        if (index != -1) {
            val width = AppCommonUtils.getScreenWidth(this)
            val rowHeight = if (this.members.size > 4) width / 3 else width / 2
            val point = this.calcMemberPosition(index)
            val layout = this.getSurfaceLayout(gid)
            // A surface appended by this method lands at index 2 when the tile holds two other
            // children, so that child is removed first and surfaces do not pile up across calls.
            if (layout.childCount > 2) {
                layout.removeViews(2, 1)
            }
            if (surfaceView != null) {
                // A view can have only one parent and addView throws otherwise, so the surface is
                // detached from any previous tile first.
                val parent = surfaceView.parent as ViewGroup?
                parent?.removeView(surfaceView)
                val selfMemberId = SettingsModel.getGid()
                // The surface is added only if that user's video is not muted and the user is
                // either local or ready per isMemberReady; otherwise the tile shows its head
                // image.
                if (!this.isUserVideoMuted(gid) && (selfMemberId == gid || this.isMemberReady(gid))) {
                    layout.addView(surfaceView)
                }
            }
            this.updateWaitingView(gid)
            // Each tile is a square of rowHeight positioned purely by margins inside the
            // RelativeLayout.
            val params = layout.layoutParams as RelativeLayout.LayoutParams
            params.width = rowHeight
            params.height = rowHeight
            params.topMargin = point.y
            params.leftMargin = point.x
            layout.layoutParams = params
        }
    }

    private fun isUserVideoMuted(gid: Long): Boolean {
        return this.agoraModel.isMuted(gid, this.isDefaultVideo)
    }

    /**
     * Loads the member's head into the tile without a border, then fetches the remote surface by
     * the gid narrowed to Int, matching the Int uids of setRemoteView, and attaches it. index must
     * be valid in members.
     */
    private fun bindMemberHead(view: View, index: Int) {
        val headImage = view.findViewById(R.id.video_conference_head_imageview) as LargeHeadPortraitView
        headImage.isShowBorder = false
        ImageLoader.getInstance().loadHead(headImage, members[index])
        val surfaceView = agoraModel.sessionManager.getRemoteSurfaceView(this.members[index].toInt())
        this.attachSurfaceView(surfaceView, this.members[index])
    }

    /**
     * The panel is visible only for an unanswered incoming call. Once connected nothing else
     * changes. For a call this side placed, the time text shows the waiting string. For an
     * incoming call, the inviter's name, head, background and a tip chosen by isCameraOff are
     * filled in.
     */
    private fun refreshWaitingView() {
        this.waitingMainRl.visibility = if (this.shouldShowWaiting()) View.VISIBLE else View.GONE
        if (this.isConnected) {
            return
        }
        if (!this.isCalled) {
            this.timeTV.text = LanguageUtil.getString(R.string.waiting_for_call)
        } else if (this.shouldShowWaiting()) {
            this.headNameTV.text = MessageUtils.getUserName(this.inviter)
            ImageLoader.getInstance().loadHead(this.headView, this.inviter)
            ImageLoader.getInstance().loadHead(this.waitingBackgroundIV, this.inviter)
            this.headTipTV.text = LanguageUtil.getString((if (this.isCameraOff)
                R.string.invite_you_to_video_call
            else
                R.string.invite_you_to_voice_call))
            this.refreshMemberList()
        }
    }

    private fun shouldShowWaiting(): Boolean {
        // Requires an incoming call, no connection yet and an inviter other than -1.
        return this.isCalled && !this.isConnected && this.inviter != -1L
    }

    /**
     * Rebuilds a row of 32 dp heads with 4 dp margins for every member except the inviter;
     * removeAllViews runs first so repeated calls don't duplicate heads.
     */
    private fun refreshMemberList() {
        if (this.isConnected || !this.isCalled || this.isEnded) {
            return
        }
        this.memberLl.removeAllViews()
        for (memberView in this.members) {
            if (memberView != this.inviter) {
                val headSize = AppCommonUtils.dpToPx(this, 32.0f)
                val marginSize = AppCommonUtils.dpToPx(this, 4f)
                val headView = HeadPortraitView(this)
                val layoutParams = LinearLayout.LayoutParams(headSize, headSize)
                layoutParams.setMargins(marginSize, marginSize, marginSize, marginSize)
                headView.layoutParams = layoutParams
                this.memberLl.addView(headView)
                ImageLoader.getInstance().loadHead(headView, memberView)
            }
        }
    }

    private fun refreshControls() {
        this.muteAudioIV.setImageDrawable(this.resources.getDrawable(
                if (this.isMuted) R.drawable.a12300_036_002 else R.drawable.a12300_036))
        this.muteVideoIV.setImageDrawable(this.resources.getDrawable(
                if (this.isCameraOff) R.drawable.a12300_038_002 else R.drawable.a12300_038))
        // The button reads hang up once connected or for an incoming call, and Cancel otherwise.
        this.hangupTV.text = LanguageUtil.getString((if (this.isConnected || this.isCalled)
            R.string.hang_up
        else
            R.string.cancel))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a confirmed result from the member picker, matched by requestCodeValue, is passed
        // on; the chosen gids travel in the select extra.
        if (resultCode == RESULT_OK) {
            if (requestCode == requestCodeValue) {
                val gidList = data?.getSerializableExtra("select") as ArrayList<Long>
                this.addMembers(gidList)
            }
        }
    }

    /**
     * Polls every 5 s on the main thread, measured from the startTime set in joinCall, and stops
     * once connected or finishing. The screen ends with no_response on the first poll more than 60
     * s after startTime. With on-time polls at 0, 5, and so on up to 60 s, that is the poll at
     * about 65 s.
     */
    fun checkNoResponse() {
        if (this@VideoConferenceActivity.isFinishing || this@VideoConferenceActivity.isConnected) {
            return
        }
        val t = System.currentTimeMillis()
        if ((t - this.startTime) > 60 * 1000) {
            this@VideoConferenceActivity.finishWithMessage(LanguageUtil.getString(R.string.no_response))
        } else {
            if ((t - this.startTime) < 20 * 1000 && (t - this.startTime) >= 10 * 1000) {
                // 10s-20s 未响应时暂不处理
            }
            // Re-posting itself keeps the loop going, and each run repeats the finishing and
            // connected checks.
            TaskExecutors.mainThread().postDelayed(object : Task() {
                override fun run() {
                    this@VideoConferenceActivity.checkNoResponse()
                }
            }, 5000)
        }
    }

    /**
     * Keys are gathered first and removed afterwards, because removing inside the keyAt loop would
     * shift indices and skip entries. A tile is then ensured for every current member.
     */
    private fun removeStaleSurfaces() {
        val removeItems = ArrayList<Long>(0)
        val num = this.surfaceItems.size()
        for (i in 0 until num) {
            val key = this.surfaceItems.keyAt(i)
            if (this.members.indexOf(key) == -1) {
                removeItems.add(key)
            }
        }

        for (item in removeItems) {
            this.surfaceItems.remove(item)
        }

        for (member in this.members) {
            this.getSurfaceLayout(member)
        }
    }

    /**
     * Order matters: stale tiles are pruned, then the container is emptied. Each tile is detached
     * from any old parent and added to surfaceRl before bindMemberHead, because attachSurfaceView
     * casts the layout params that this addView supplies.
     */
    private fun layoutSurfaces() {
        this.removeStaleSurfaces()
        this.surfaceRl.removeAllViews()
        for (i in this.members.indices) {
            val layout = this.getSurfaceLayout(this.members[i])
            val lp = layout.parent as ViewGroup?
            lp?.removeView(layout)
            this.surfaceRl.addView(layout)
            this.bindMemberHead(layout, i)
        }
    }

    /**
     * Reacts only to this session, and missing session info is ignored. When isConsistent is false
     * and the local user is still a member, members is replaced (empty if memberIds is null) and
     * the views are rebuilt. Any other case ends the call with Leave.
     */
    @NotificationHandler(name = "kVoipInfoChanged")
    private fun onVoipInfoChanged(sessionId: String) {
        if (sessionId == this.sessionId) {
            val sessionInfo = this.agoraModel.getMember(sessionId) ?: return
            if (!sessionInfo.isConsistent() && sessionInfo.isMember(SettingsModel.getGid())) {
                this.members = sessionInfo.memberIds?.toMutableList() ?: ArrayList(0)
                this.initViews()
            } else
                this.endCallWithReason(AgoraModel.Reason.Leave, R.string.conversation_end)
        }
    }

    /**
     * For this session only: a join whose gid, narrowed to Int, equals chatInfo.requestCode before
     * this device has accepted ends the screen as answered elsewhere. Every other join runs
     * joinChannel.
     */
    @NotificationHandler(name = "kVoipUserJoin")
    private fun onUserJoin(sessionId: String, gid: Long) {
        if (sessionId != this.sessionId) {
            return
        }
        val chatInfo = this.agoraModel.chatInfo
        if (gid.toInt() == chatInfo.requestCode && !this.isAccepted) {
            finishWithMessage(LanguageUtil.getString(R.string.answered_by_other_device))
        } else {
            joinChannel()
        }
    }

    /**
     * A refusal by the local user from a different stored device id closes this screen, and one
     * from this same device is ignored. A refusal by anyone else re-runs onVoipInfoChanged, which
     * may rebuild the grid or end the call.
     */
    @NotificationHandler(name = "kVoipUserReuse")
    private fun onUserRefuse(sessionId: String, gid: Long, deviceId: String) {
        if (sessionId == this.sessionId) {
            if (gid == SettingsModel.getGid()) {
                if (DeviceUtils.getStoredDeviceId(this) != deviceId) {
                    this.finishWithMessage(LanguageUtil.getString(R.string.reject_by_other_device))
                }
            } else {
                this.onVoipInfoChanged(sessionId)
            }
        }
    }

    /**
     * requestCodeValue is the request code for the member picker; requestCode2 is never reassigned
     * here, so it stays 1.
     */
    companion object {
        private var requestCode2 = 1

        val requestCodeValue: Int
            get() = requestCode2
    }

}
