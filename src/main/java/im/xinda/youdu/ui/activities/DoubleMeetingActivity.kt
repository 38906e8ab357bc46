/*
 * Runs a one-to-one voice or video call screen. bindViews looks up the views and initListeners
 * attaches onClick. initViews then redraws both the in-call layout (updateCallView) and the
 * incoming-call overlay (updateWaitingView) from shared flags such as isConnected, isCalled,
 * isCameraOff, isMuted and isSpeakerOn. A caller goes through joinCall, which invites the other
 * user and then polls checkCallTimeout every 5 seconds; a callee answers through
 * setLocalAudioEnabled, which joins the room and, after a "connecting" tip of at least 500 ms,
 * joins the channel. Video surfaces from agoraModel.sessionManager sit in a big and a small frame
 * and are exchanged by swapVideoViews, while notification handlers end the call, drop to voice or
 * close the screen.
 */
package im.xinda.youdu.ui.activities

import android.graphics.Color
import android.support.v4.content.ContextCompat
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
import im.xinda.youdu.ui.loader.ImageLoader
import im.xinda.youdu.ui.loader.ImageTarget
import im.xinda.youdu.ui.service.NotificationService
import im.xinda.youdu.ui.utils.ViewAnimations
import im.xinda.youdu.ui.widget.AsyImageView
import im.xinda.youdu.ui.widget.HeadPortraitView
import im.xinda.youdu.utils.LanguageUtil
import im.xinda.youdu.utils.ResultCallback

/**
 * The activity is its own View.OnClickListener, so a single onClick dispatches every registered
 * view by its id.
 */
class DoubleMeetingActivity : CallActivity(), View.OnClickListener {
    /**
     * videoLl and audioLl are the video and voice control rows; updateCallView shows at most one
     * of them, chosen by isCameraOff.
     */
    private lateinit var videoLl: LinearLayout
    private lateinit var audioLl: LinearLayout
    private lateinit var suspendIV: View
    /**
     * One tip line is shared by the connecting, waiting, timeout, earpiece and toast messages, so
     * each writer can overwrite or hide another's text.
     */
    private lateinit var middleFloatTipTV: TextView
    /**
     * Each frame is expected to hold at most one SurfaceView at index 0, which is what
     * swapVideoViews reads.
     */
    private lateinit var bigFrameLl: FrameLayout
    private lateinit var smallFrameLl: FrameLayout
    private lateinit var timeTV: TextView

    private lateinit var videoToAudioIV: ImageView
    private lateinit var videoHangUpIV: ImageView
    private lateinit var videoSwitchCameraIV: ImageView
    private lateinit var audioMuteIV: ImageView
    private lateinit var audioHangUpIV: ImageView
    private lateinit var audioSpeakerIV: ImageView
    private lateinit var backgroudIV: AsyImageView

    private lateinit var headView: HeadPortraitView
    private lateinit var headNameTV: TextView
    private lateinit var headLl: LinearLayout
    private lateinit var opLl: LinearLayout

    /**
     * The waiting views form the incoming-call overlay, which is shown only while isWaitingVisible
     * returns true.
     */
    private lateinit var waitingMainRl: RelativeLayout
    private lateinit var waitingHangupIV: ImageView
    private lateinit var waitingAcceptIV: ImageView
    private lateinit var waitingHeadView: HeadPortraitView
    private lateinit var waitingHeadTipTV: TextView
    private lateinit var waitingHeadNameTV: TextView
    private lateinit var waitingBackgroundIV: AsyImageView
    private lateinit var waitingSwitchToAudioLl: LinearLayout
    private lateinit var waitingSwitchToAudioIV: ImageView


    /**
     * Set to true only by onDisableVideo; once it is set, checkCallTimeout stops showing the
     * 10-second "phone may not be around" tip.
     */
    private var videoDisabled: Boolean = false

    /**
     * Flipped by toggleOpControls and reset to true by resetCallUi; updateCallView reads it for
     * both the control row and suspendIV.
     */
    private var opControlsVisible = true


    override fun getLayoutResId(): Int {
        return R.layout.activity_double_meeting
    }

    override fun bindViews() {
        videoLl = findViewById(R.id.double_meeting_video_op_ll)
        audioLl = findViewById(R.id.double_meeting_audio_op_ll)
        suspendIV = findViewById(R.id.suspend_imageview)
        middleFloatTipTV = findViewById(R.id.double_meeting_middle_tip_textview)
        bigFrameLl = findViewById(R.id.double_meeting_big_surface_frame)
        smallFrameLl = findViewById(R.id.double_meeting_small_surface_frame)
        timeTV = findViewById(R.id.double_meeting_top_op_time_textview)

        videoToAudioIV = findViewById(R.id.double_meeting_video_op_to_audio_imageview)
        videoHangUpIV = findViewById(R.id.double_meeting_video_op_to_hang_up_imageview)
        videoSwitchCameraIV = findViewById(R.id.double_meeting_video_op_to_switch_camera_imageview)
        audioMuteIV = findViewById(R.id.double_meeting_audio_op_to_mute_imageview)
        audioHangUpIV = findViewById(R.id.double_meeting_audio_op_to_hang_up_imageview)
        audioSpeakerIV = findViewById(R.id.double_meeting_audio_op_to_speaker_imageview)
        backgroudIV = findViewById(R.id.audio_call_background_imageview)
        backgroudIV.setColorFilter(Color.argb(243, 43, 51, 63))

        headView = findViewById(R.id.audio_call_head_middle_imageview)
        headNameTV = findViewById(R.id.audio_call_head_middle_name_textview)
        headLl = findViewById(R.id.audio_call_header_middle_ll)
        opLl = findViewById(R.id.double_meeting_op_ll)
        waitingMainRl = findViewById(R.id.video_call_waiting_main_rl)
        waitingHangupIV = findViewById(R.id.video_call_waiting_called_op_to_hang_up_imageview)
        waitingAcceptIV = findViewById(R.id.video_call_waiting_called_op_accept_imageview)
        waitingHeadView = findViewById(R.id.video_call_waiting_head_middle_imageview)
        waitingHeadNameTV = findViewById(R.id.video_call_waiting_head_middle_name_textview)
        waitingHeadTipTV = findViewById(R.id.video_call_waiting_head_middle_tip_textview)
        waitingBackgroundIV = findViewById(R.id.video_call_waiting_background_imageview)
        waitingBackgroundIV.setColorFilter(Color.argb(243, 43, 51, 63))
        waitingSwitchToAudioLl = findViewById(R.id.video_call_waiting_video_op_to_audio_ll)
        waitingSwitchToAudioIV = findViewById(R.id.video_call_waiting_video_op_to_audio_imageview)
        //呼叫中的多人通话子界面
        findViewById<View>(R.id.video_call_waiting_called_member_ll).visibility = View.GONE

    }

    override fun initListeners() {
        //去掉开白色箭头和省略号
        toolbar.setBackgroundColor(Color.argb(0, 0, 0, 0))
        toolbar.visibility = View.GONE


        videoToAudioIV.setOnClickListener(this)
        videoHangUpIV.setOnClickListener(this)
        videoSwitchCameraIV.setOnClickListener(this)
        audioMuteIV.setOnClickListener(this)
        audioHangUpIV.setOnClickListener(this)
        audioSpeakerIV.setOnClickListener(this)
        waitingHangupIV.setOnClickListener(this)
        waitingAcceptIV.setOnClickListener(this)
        suspendIV.setOnClickListener(this)
        smallFrameLl.setOnClickListener(this)
        bigFrameLl.setOnClickListener(this)
        opLl.setOnClickListener(this)
        // The switch-to-audio row is made visible here, but updateWaitingView hides it again when
        // an incoming invitation is for voice.
        waitingSwitchToAudioLl.visibility = View.VISIBLE
        waitingSwitchToAudioIV.setOnClickListener(this)

    }

    /**
     * After the base setup, when chatInfo reports a conversation already running for this same
     * session, the call is accepted at once and the remote video is re-attached 200 ms later on
     * the main thread.
     */
    override fun initCall() {
        super.initCall()
        if (agoraModel.chatInfo.isConversational) {
            if (sessionId == agoraModel.chatInfo.sessionId) {
                acceptCall()

                TaskExecutors.mainThread().postDelayed(object : Task() {
                    override fun run() {
                        // otherUserId is narrowed with toInt() because getRemoteView and
                        // setRemoteView take an Int uid.
                        val uid = conversation!!.otherUserId.toInt()
                        val surfaceView = agoraModel.sessionManager.getRemoteView(uid)
                        if (surfaceView != null) {
                            // A View can have only one parent, so the surface is detached from any
                            // previous container before setRemoteView adds it again; addView would
                            // throw otherwise.
                            if (surfaceView.parent != null) {
                                (surfaceView.parent as ViewGroup).removeView(surfaceView)
                            }
                            surfaceView.layoutParams = FrameLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT)
                            // setRemoteView only attaches the surface when isCameraOff is true, so
                            // in a voice call this step has no visible effect.
                            setRemoteView(uid,agoraModel.sessionManager.getRemoteView(uid))
                        }
                    }
                }, 200)
            }
        }
    }

    /**
     * Acts only when isCameraOff is true: it passes true to setVideoEnabled and puts the local
     * preview into the big frame. A later setRemoteView adds the remote view to the small frame
     * and swaps the two, so the remote view ends up full size and the local one inset.
     */
    override fun showVideoUi() {
        if (isCameraOff) {
            bigFrameLl.visibility = View.VISIBLE
            agoraModel.setVideoEnabled(isCameraOff, false)
            val surfaceView = agoraModel.sessionManager.getLocalSurfaceView()
            bigFrameLl.addView(surfaceView)
        }
    }


    /**
     * Acts only when isCameraOff is false: it keeps the proximity lock, passes false to
     * setVideoEnabled, brings the mute icon in line with isMuted and hides the big frame.
     */
    override fun showVoiceUi() {
        if (!isCameraOff) {
            acquireProximityLock()
            agoraModel.setVideoEnabled(isCameraOff, false)
            audioMuteIV.setImageDrawable(
                    resources.getDrawable(if (isMuted) R.drawable.a12300_036_002 else R.drawable.a12300_036))
            bigFrameLl.visibility = View.GONE
        }
    }

    /**
     * The remote surface is ignored in a voice call. In video it goes into the small frame and is
     * then swapped, so it becomes the big view once the local preview is in place.
     */
    override fun setRemoteView(uid: Int, surfaceView: SurfaceView) {
        if (isCameraOff) {
            smallFrameLl.visibility = View.VISIBLE
            smallFrameLl.addView(surfaceView)
            swapVideoViews()
        }
    }

    /**
     * The call is not ended here; the tip is cleared and both layouts are redrawn from the current
     * flags.
     */
    override fun onRemoteUserLeft(uid: Int) {
        middleFloatTipTV.visibility = View.GONE
        initViews()
    }

    override fun onUserOnline(uid: Int) {
    }

    override fun onUserOffline(uid: Int) {
        agoraModel.chatInfo.setConnectCount(uid)
    }

    override fun showStatus(timeString: String) {
        timeTV.text = timeString
    }

    /**
     * Changes to remote audio leave this screen unchanged.
     */
    override fun setRemoteAudio(uid: Long, enable: Boolean) {
        return
    }

    /**
     * The message goes into the shared tip line instead of a system toast and stays there until
     * some other code hides it.
     */
    override fun showToast(msg: String) {
        middleFloatTipTV.visibility = View.VISIBLE
        middleFloatTipTV.text = msg
    }

    /**
     * updateCallView runs first and updateWaitingView second, so the waiting state gets the last
     * word on timeTV while the call is not connected.
     */
    override fun initViews() {
        updateCallView()
        updateWaitingView()
    }

    /**
     * Outgoing path. inviteMember returns a code: 0 accepts, stamps startTime and starts timeout
     * polling; 1102 and 1104 finish with their own messages; any other code, null included,
     * finishes with a start-failed message chosen by isCameraOff.
     */
    override fun joinCall() {
        if (!isEnded) {
            var otherUserId = conversation!!.otherUserId
            agoraModel.inviteMember(sessionId, otherUserId, isCameraOff, object : ResultCallback<Int> {
                override fun onResult(code: Int?) {
                    when (code) {
                        0 -> {
                            acceptCall()
                            startTime = System.currentTimeMillis()
                            // startTime must be set before this call because checkCallTimeout
                            // measures every step from it.
                            checkCallTimeout()
                        }
                        1102 -> {
                            finishWithMessage(LanguageUtil.getString(R.string.subscriber_busy))
                        }
                        1104 -> {
                            finishWithMessage(LanguageUtil.getString(R.string.video_chating_please_try_again))
                        }
                        else -> {
                            finishWithMessage(
                                    LanguageUtil.getString(
                                            if (isCameraOff)
                                                R.string.start_video_call_failed
                                            else R.string.start_voice_call_failed))
                        }
                    }
                }
            })
        }
    }

    /**
     * Answering path. applyInitialMuteState works as a gate: while callTimestamp is above 0 from
     * an attempt still in progress, another call does nothing, so repeated taps do not join the
     * room twice.
     */
    override fun setLocalAudioEnabled(enable: Boolean) {
        if (!isEnded && applyInitialMuteState()) {
            agoraModel.joinRoom(sessionId, object : ResultCallback<Boolean> {
                // The joinRoom result goes through delayedHideTip so that the connecting tip stays
                // up for at least 500 ms before acceptCall or the failure message.
                override fun onResult(idle: Boolean?) {
                    delayedHideTip(object : ResultCallback<Boolean> {
                        override fun onResult(t: Boolean?) {
                            // idle is force-unwrapped, so a null result from joinRoom throws here.
                            if (idle!!) {
                                acceptCall()
                                joinChannel()
                            } else {
                                val message = LanguageUtil.getString(
                                        if (isCameraOff)
                                            R.string.join_video_call_failed
                                        else R.string.join_voice_call_failed)
                                // With enable true a failed join closes the screen; with false the
                                // screen stays open and only shows the failure tip.
                                if (enable) {
                                    finishWithMessage(message)
                                } else {
                                    showTip(message)
                                }
                            }
                        }
                    })
                }
            })
        }
    }

    override fun startCallUi() {
    }

    /**
     * When callTimestamp is 0 or below, it stamps the current time, shows the connecting tip and
     * returns true; otherwise it returns false and leaves the tip unchanged.
     */
    private fun applyInitialMuteState(): Boolean {
        if (callTimestamp <= 0) {
            callTimestamp = System.currentTimeMillis()
            middleFloatTipTV.visibility = View.VISIBLE
            middleFloatTipTV.text = LanguageUtil.getString(R.string.connecting)
            return true
        }
        return false
    }

    /**
     * Waits for whatever remains of 500 ms since callTimestamp. For example, a result 120 ms after
     * the stamp waits 380 ms, and one after 700 ms gives max(0, -200) = 0. It then resets
     * callTimestamp to 0, which reopens the gate, hides the tip and reports true.
     */
    private fun delayedHideTip(callback: ResultCallback<Boolean>) {
        TaskExecutors.mainThread().postDelayed(object : Task() {
            override fun run() {
                callTimestamp = 0
                middleFloatTipTV.visibility = View.GONE
                callback.onResult(true)
            }
        }, Math.max(0, 500 - (System.currentTimeMillis() - callTimestamp)))
    }

    /**
     * Every click is ignored once the call has ended or while nearby is set.
     */
    override fun onClick(v: View) {
        if (isEnded || nearby) {
            return
        }
        when (v.id) {
            R.id.double_meeting_video_op_to_audio_imageview, R.id.video_call_waiting_video_op_to_audio_imageview -> switchToAudio()
            // Hang-up sends Leave only when the call is connected and the button is not the
            // calling-screen one; otherwise it sends Cancel. For example, the video hang-up before
            // connection sends Cancel and after connection sends Leave.
            R.id.double_meeting_video_op_to_hang_up_imageview, R.id.double_meeting_audio_op_to_hang_up_imageview, R.id.double_meeting_calling_op_to_hang_up_imageview -> {
                endCallWithReason(
                        if (v.id != R.id.double_meeting_calling_op_to_hang_up_imageview && isConnected)
                            AgoraModel.Reason.Leave
                        else AgoraModel.Reason.Cancel, R.string.conversation_end)
            }
            R.id.video_call_waiting_called_op_accept_imageview -> setLocalAudioEnabled()
            // Declining from the incoming overlay always ends with Refuse and the rejected-call
            // message.
            R.id.video_call_waiting_called_op_to_hang_up_imageview -> endCallWithReason(AgoraModel.Reason.Refuse, R.string.rejected_call_end)
            // Mute and speaker work only when connected; after the toggle the icon is picked again
            // from the new isMuted or isSpeakerOn.
            R.id.double_meeting_audio_op_to_mute_imageview -> if (isConnected) {
                toggleMute()
                audioMuteIV.setImageDrawable(
                        resources.getDrawable(if (isMuted) R.drawable.a12300_036_002 else R.drawable.a12300_036))
            }
            R.id.double_meeting_audio_op_to_speaker_imageview -> if (isConnected) {
                toggleSpeaker()
                audioSpeakerIV.setImageDrawable(resources.getDrawable(
                        if (isSpeakerOn) R.drawable.a12300_037_002 else R.drawable.a12300_037))
                // The tip line is shown while the speaker is off and hidden while it is on,
                // matching the earpiece prompt that updateCallView writes.
                middleFloatTipTV.visibility =
                        (if (isSpeakerOn) View.GONE else View.VISIBLE)
            }
            R.id.double_meeting_video_op_to_switch_camera_imageview -> flipCamera()
            // Tapping the video area or the control row shows or hides the controls, but only
            // during a connected video call.
            R.id.double_meeting_big_surface_frame, R.id.double_meeting_op_ll -> {
                if (isConnected && isCameraOff) {
                    toggleOpControls()
                }
            }
            // This does nothing unless both frames already hold a surface.
            R.id.double_meeting_small_surface_frame -> {
                swapVideoViews()
            }
            R.id.suspend_imageview->{
                // The call is handed to the floating call window under requestCode, and then the
                // overlay is redrawn.
                var id = NotificationService.getInstance().startFloatingCall(this,requestCode)
                updateWaitingView()
            }
            else -> {
            }
        }
    }

    /**
     * When showing, the views are made visible before the 150 ms slide-in so the animation can be
     * seen; when hiding, the slide-out helpers do the hiding.
     */
    private fun toggleOpControls() {
        opControlsVisible = !opControlsVisible
        if (opControlsVisible) {
            opLl.visibility = View.VISIBLE
            suspendIV.visibility = View.VISIBLE
            ViewAnimations.slideInFromBottom(opLl, 150)
            ViewAnimations.slideInFromTop(suspendIV, 150)
        } else {
            ViewAnimations.slideOutToBottomAndHide(opLl, 150)
            ViewAnimations.slideOutToTopAndHide(suspendIV, 150)
        }
    }

    /**
     * Both frames must hold a child, and child 0 of each is cast to SurfaceView. Both frames are
     * emptied before the views are re-added because a view cannot be added while it still has a
     * parent.
     */
    private fun swapVideoViews() {
        if (smallFrameLl.childCount > 0 && bigFrameLl.childCount > 0) {
            val smallViews = smallFrameLl.getChildAt(0) as SurfaceView
            val bigViews = bigFrameLl.getChildAt(0) as SurfaceView
            // The surface moving into the small frame is layered above the one moving into the
            // big frame, so the small view stays visible after the swap.
            smallViews.setZOrderOnTop(false)
            smallViews.setZOrderMediaOverlay(false)
            bigViews.setZOrderOnTop(true)
            bigViews.setZOrderMediaOverlay(true)

            smallFrameLl.removeAllViews()
            bigFrameLl.removeAllViews()
            bigFrameLl.addView(smallViews)
            smallFrameLl.addView(bigViews)
        }
    }

    /**
     * Shown only to the callee before connection, and only when inviter is not -1; updateCallView
     * uses exactly the opposite condition to show a control row.
     */
    private fun isWaitingVisible(): Boolean {
        return isCalled && !isConnected && inviter != (-1).toLong()
    }

    /**
     * Before connection, the caller sees the waiting-for-call text, while the callee's overlay is
     * filled from inviter with name, head image, background and an invitation text picked by
     * isCameraOff.
     */
    private fun updateWaitingView() {
        val isVisible = isWaitingVisible()
        waitingMainRl.visibility = (if (isVisible) View.VISIBLE else View.GONE)
        if (!isConnected) {
            if (!isCalled) {
                timeTV.text= (LanguageUtil.getString(R.string.waiting_for_call))
            } else if (isVisible) {
                //被呼叫，更新 头像，头像背景，姓名，邀请你进行视频聊天/语音通话
                val inviterName = MessageUtils.getUserName(inviter)
                waitingHeadNameTV.text = inviterName
                ImageLoader.instance.load(waitingHeadView as ImageTarget, inviter)
                ImageLoader.instance.load(waitingBackgroundIV as ImageTarget, inviter)
                waitingHeadTipTV.text =
                        (LanguageUtil.getString(
                                if (isCameraOff)
                                    R.string.invite_you_to_video_call
                                else R.string.invite_you_to_voice_call))
                // The switch-to-audio row appears only on video invitations.
                waitingSwitchToAudioLl.visibility= (if (isCameraOff != true) View.GONE else View.VISIBLE)
            }
        }
    }


    /**
     * Redraws the in-call layout from the flags alone, so it can be called again at any time. A
     * voice call shows the other user's head, name and background; a video call shows the frames.
     */
    private fun updateCallView() {
        headLl.visibility = if (isCameraOff != true) View.VISIBLE else View.GONE
        backgroudIV.visibility = if (isCameraOff != true) View.VISIBLE else View.GONE
        if (isCameraOff != true ) {
            var otheruserId=conversation!!.otherUserId
            val otherUserName = MessageUtils.getUserName(otheruserId)
            headNameTV.text = otherUserName
            ImageLoader.instance.load(headView as ImageTarget, conversation!!.otherUserId)
            ImageLoader.instance.load(backgroudIV as ImageTarget, conversation!!.otherUserId)
        }
        // isConnected || !isCalled || inviter == -1 is the negation of isWaitingVisible, so a
        // control row shows exactly when the incoming overlay is hidden.
        videoLl.visibility=  (if (isCameraOff && (isConnected || !isCalled || inviter == (-1).toLong())) View.VISIBLE else View.GONE)
        audioLl.visibility=  (if (!isCameraOff && (isConnected || !isCalled || inviter == (-1).toLong())) View.VISIBLE else View.GONE)
        // INVISIBLE rather than GONE keeps the timer's space in the layout before the call
        // connects.
        timeTV.visibility= (if (isConnected) View.VISIBLE else View.INVISIBLE)
        opLl.visibility= (if (opControlsVisible) View.VISIBLE else View.GONE)
        // The suspend button needs both a connected call and visible controls.
        suspendIV.visibility=if (!opControlsVisible || !isConnected ) View.GONE else View.VISIBLE
        // The small frame appears only in a connected video call, while the big frame appears in
        // any video call, including the local preview before connection.
        smallFrameLl.visibility=if (isConnected && isCameraOff) View.VISIBLE else View.GONE
        bigFrameLl.visibility=if (isCameraOff) View.VISIBLE else View.GONE

        audioMuteIV.setImageDrawable(
                ContextCompat.getDrawable(this, if (isMuted) R.drawable.a12300_036_002 else R.drawable.a12300_036))
        audioSpeakerIV.setImageDrawable(
                ContextCompat.getDrawable(this,
                        if (isSpeakerOn) R.drawable.a12300_037_002 else R.drawable.a12300_037))

        // The mute and speaker icons are drawn at full opacity only when connected and at 0.5
        // otherwise, matching onClick, which ignores them until isConnected.
        val activeAlpha = 1f
        val galoalpe = 0.5f
        audioMuteIV.alpha= if (isConnected)  activeAlpha else   galoalpe


        audioSpeakerIV.alpha= if (!isConnected)  galoalpe else activeAlpha

        // In a connected voice call with the speaker off, the tip line asks the user to use the
        // earpiece.
        if (!isCameraOff && isConnected  && !isEnded) {
            middleFloatTipTV.visibility= (if (!isSpeakerOn) View.VISIBLE else View.GONE)
            middleFloatTipTV.text=(LanguageUtil.getString(R.string.please_use_earpiece))
        }
    }

    //检查通话连接是否发生超时，连接时长超过1分钟及以上则结束会话
    private fun checkCallTimeout() {
        // Polling stops once the activity is finishing or the call has connected.
        if (isFinishing || isConnected) {
            return
        }
        val now = System.currentTimeMillis()
        // Stages by elapsed time: below 10 s the waiting prompt, 10 s to below 20 s the "phone may
        // not be around" tip unless videoDisabled, 20 s to 60 s the tip hidden, and over 60 s the
        // screen closes. Polls at 0, 5, 10 and so on show the prompt at 0 and 5 s, the second tip
        // at 10 and 15 s, and close at 65 s, because 60000 > 60000 is false.
        if (now - startTime > 60 * 1000) {
            finishWithMessage(LanguageUtil.getString(R.string.no_response))
        } else {
            if (now - startTime >= 20 * 1000) {
                middleFloatTipTV.visibility= View.GONE
            } else if (now - startTime >= 10 * 1000 && !videoDisabled) {
                middleFloatTipTV.visibility= View.VISIBLE
                middleFloatTipTV.text=(LanguageUtil.getString(R.string.phone_may_not_be_arount_try_again_later))
            } else {
                // The waiting prompt is written only while the tip line is empty, so an existing
                // message is kept. This branch is also taken from 10 s to 20 s when videoDisabled
                // is set.
                if (middleFloatTipTV.text.toString().length == 0) {
                    middleFloatTipTV.visibility= View.VISIBLE
                    middleFloatTipTV.text=(LanguageUtil.getString(R.string.waiting_prompt))
                }
            }
            // The check reschedules itself every 5 seconds until one of the early returns or the
            // 60-second close stops it.
            TaskExecutors.mainThread().postDelayed(object : Task() {
                override fun run() {
                    checkCallTimeout()
                }
            }, 5000)
        }
    }

    //重置视频通话界面，关闭摄像头，切换扬声器，设置操作控件可见，校准界面，设置声音UI
    private fun resetCallUi() {
        // The flags are cleared before initViews and showVoiceUi, because showVoiceUi acts only
        // when isCameraOff is already false.
        isCameraOff = false
        isSpeakerOn = false
        opControlsVisible = true
        initViews()
        showVoiceUi()
    }

    /**
     * On success the screen is redrawn as voice. If it is still ringing on the callee side, the
     * accept button is clicked in code, which goes through onClick and is therefore skipped while
     * nearby is set. On failure a message is shown unless the activity is finishing.
     */
    private fun switchToAudio() {
        if (!isEnded) {
            agoraModel.switchToVoice(sessionId, object : ResultCallback<Boolean> {
                override fun onResult(idle: Boolean?) {
                    if (idle!!) {
                        resetCallUi()
                        if (isCalled && !isConnected) {
                            waitingAcceptIV.performClick()
                        }
                    } else if (!isFinishing) {
                        showMessage(
                                LanguageUtil.getString(R.string.switch_to_voice_call_failed),
                                false)
                    }
                }
            })
        }
    }

    @NotificationHandler(name = "kVoipInfoChanged")
    private fun onVoipInfoChanged(sessionId: String) {
        // The call ends with Leave for this session when getMember reports isConsistent; the
        // message depends on whether this side was called.
        if (sessionId == this.sessionId && agoraModel.getMember(sessionId).isConsistent()) {
            endCallWithReason(AgoraModel.Reason.Leave,
                    if (!isCalled) R.string.conversation_end else R.string.hand_up_conversation_end)
        }
    }



    @NotificationHandler(name = "kVoipTypeChanged")
    private fun onDisableVideo(sessionId: String) {
        // Only this session is handled: video is marked disabled and the screen is reset to a
        // voice call.
        if (this.sessionId == sessionId) {
            videoDisabled = true
            resetCallUi()
        }
    }

    @NotificationHandler(name = "kVoipUserReuse")
    private fun onRefuse(sessionId: String, gid: Long, deviceId: String) {
        // A rejection by the other user closes the screen, and so does one from this account's gid
        // when the device id differs from the stored one. Any other gid, or this gid on this same
        // device, is ignored.
        if (this.sessionId == sessionId) {
            if (gid == this.conversation!!.otherUserId) {
                finishWithMessage(LanguageUtil.getString(R.string.video_call_rejected))
                return
            }
            if (gid == LoginServerSetting.getGid() && DeviceUtils.getStoredDeviceId(this) != deviceId) {
                finishWithMessage(
                        LanguageUtil.getString(R.string.reject_by_other_device))
                return
            }
        }

    }

    @NotificationHandler(name = "kVoipUserJoin")
    private fun onUserJoin(sessionId: String, gid: Long) {
        // Like the other handlers, only the session shown here is handled: a join by the gid equal
        // to requestCode before this side has accepted means another device answered; any other
        // join calls joinChannel.
        if (this.sessionId != sessionId) {
            return
        }
        // requestCode is an Int, so gid is narrowed with toInt() before the comparison.
        if (gid.toInt() == this.agoraModel.chatInfo.requestCode && !isAccepted) {
            finishWithMessage(
                    LanguageUtil.getString(R.string.answered_by_other_device))
        } else {
            joinChannel()
        }
    }

}
