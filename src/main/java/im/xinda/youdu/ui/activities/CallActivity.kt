/*
 * Base screen for a voice or video call, where subclasses supply the views, channel joining and
 * per-user UI hooks. Intent extras are read first to fill the session, members and starting
 * audio/video flags. initCall then registers this activity with the shared AgoraModel and either
 * restores a call already running for the same session or starts an outgoing or incoming one.
 * Engine callbacks arrive through VoipListener and several are posted to the main thread to update
 * connection state, the timer and remote views. Mute, speaker and camera toggles are mirrored into
 * agoraModel.chatInfo, which initCall reads back when the screen is reopened.
 */
package im.xinda.youdu.ui.activities

import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.PowerManager
import android.support.annotation.CallSuper
import android.view.KeyEvent
import android.view.SurfaceView
import android.view.WindowManager
import android.widget.Toast
import im.xinda.youdu.app.AppContext
import im.xinda.youdu.datastructure.tables.Session
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.item.MediaChatInfo
import im.xinda.youdu.lib.concurrent.Task
import im.xinda.youdu.lib.concurrent.TaskExecutors
import im.xinda.youdu.lib.log.LogUtils
import im.xinda.youdu.lib.notification.NotificationCenter
import im.xinda.youdu.model.AgoraModel
import im.xinda.youdu.model.SettingsModel
import im.xinda.youdu.model.MessageUtils
import im.xinda.youdu.ui.app.YouduApp
import im.xinda.youdu.ui.dialog.OnButtonClickListener
import im.xinda.youdu.ui.dialog.TextDialog
import im.xinda.youdu.ui.service.NotificationService
import im.xinda.youdu.utils.AppCommonUtils
import im.xinda.youdu.utils.LanguageUtil
import im.xinda.youdu.ui.navigation.PermissionUtils
import voip.engine.core.VoipEventCodes
import voip.engine.core.VoipListener
import java.text.DecimalFormat

abstract class CallActivity : BaseActivity(), VoipListener {
    /**
     * Set once the remote side is connected or when an existing conversation is restored.
     */
    var isConnected = false
    /**
     * Set by finishWithMessage; endCallWithReason and several engine callbacks check it so nothing
     * runs twice after the call ends.
     */
    var isEnded = false
    var isMuted = false
        private set
    var isSpeakerOn = false
    var startTime = 0L
    /**
     * Last route reported by engine event 18, read by toggleSpeaker.
     */
    private var audioRoute = 0
    var inviter = 0L
        private set
    var isAccepted = false
        private set
    var conversation: Session? = null
        private set
    var callTimestamp = 0L
    private var sensorManager: SensorManager? = null
    var proximitySensor: Sensor? = null
        private set
    private var wakeLock: PowerManager.WakeLock? = null
    var nearby = false
    var wakeLockSupported = false
        private set
    /**
     * True between onPause and onResume; acquireProximityLock does nothing while it is set, so
     * callbacks arriving in the background cannot take the lock.
     */
    private var paused = false
    var isCalled = false
        private set
    var isDefaultVideo = false
        private set
    var isCameraOff = false
    var sessionId: String? = null
        private set
    lateinit var agoraModel: AgoraModel
    /**
     * Assigned through updateMembers in readIntentExtras, so it must not be read before that call.
     */
    lateinit var members: MutableList<Long>

    // Without a proximity wake lock, the screen is dimmed manually while something is near the sensor
    private val proximityListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            // When the proximity wake lock is available, it blanks the screen itself, so this
            // listener leaves the window alone.
            if (!wakeLockSupported) {
                val distance = event.values[0]
                // For example, with a maximumRange of 5 a reading of 0 marks the user as nearby
                // and sets brightness 0, while a reading of 5 restores -1, the value for no
                // brightness override.
                nearby = distance < proximitySensor!!.maximumRange
                val brightness = if (nearby) 0F else -1F
                val window = this@CallActivity.window
                // Window attributes are only reassigned when the brightness actually changes,
                // because sensor events can repeat the same reading.
                if (brightness != window.attributes.screenBrightness) {
                    val lp = window.attributes
                    lp.screenBrightness = brightness
                    window.attributes = lp
                }
            }
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        }
    }

    final override fun readIntentExtras(intent: Intent): Boolean {
        sessionId = intent.getStringExtra("sessionId")
        isCalled = intent.getBooleanExtra("called", false)
        // The unchecked cast assumes the sender put a serializable list of Long ids under
        // "members".
        updateMembers(intent.getSerializableExtra("members") as MutableList<Long>)
        isDefaultVideo = intent.getBooleanExtra("defaultVideo", false)
        inviter = intent.getLongExtra("inviter", 0)
        agoraModel = AppContext.instance.getModelManager().agoraModel
        // Both flags start from defaultVideo; initCall may overwrite them from chatInfo when a
        // call is already running.
        isSpeakerOn = isDefaultVideo
        isCameraOff = isDefaultVideo
        conversation = AppContext.instance.getModelManager().sessionStore.getSession(sessionId, false)
        // Only a non-empty member list with a found session that has no company type leads to the
        // system message and the false result; every other case returns true.
        if (members.size != 0 && conversation != null && !conversation!!.hasCompanyType()) {
            if (LogUtils.debugEnabled) {
                LogUtils.debug("member size: " + members.size + "," + sessionId + "," + agoraModel.chatInfo.sessionId)
            }
            // Sends the first entry of the encryption mode array together with an empty message
            // text.
            sendSystemMessage(!this.conversation!!.isSingleChat,
                    "",
                    resources.getStringArray(R.array.encryption_mode_values)[0])
            agoraModel.chatInfo.meetingType =
                    if (conversation!!.isSingleChat) MediaChatInfo.Type.DoubleMeeting else MediaChatInfo.Type.VideoConference
            return false
        }
        return true
    }

    private fun resetVideoStreams() {
        agoraModel.rtcEngine.muteLocalVideoStream(false)
        agoraModel.rtcEngine.muteAllRemoteVideoStreams(false)
        // flipCamera also toggles chatInfo's minimized flag, so this call clears a minimized state
        // while switching the camera.
        if (agoraModel.chatInfo.minimized) {
            flipCamera()
        }
    }

    final override fun applyCallSettings(setting: BaseActivity.ToolbarConfig) {
        setting.isEnabled = true
    }

    @CallSuper
    override fun initCall() {
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        proximitySensor = sensorManager?.getDefaultSensor(Sensor.TYPE_PROXIMITY)
        // Matched by removeListener in onDestroy.
        agoraModel.addListener(this)
        resetVideoStreams()
        if (agoraModel.chatInfo.isConversational) {
            // A call is already running; only the same session may be reopened
            if (sessionId != agoraModel.chatInfo.sessionId) {
                Toast.makeText(YouduApp.getAppContext(), LanguageUtil.getString(R.string.video_chating_please_try_again), Toast.LENGTH_LONG).show()
                finish()
                return
            }
            isConnected = true
            // chatInfo.mutedVideo holds the inverse of isCameraOff (see toggleCamera), so this
            // restores the value that was stored.
            isCameraOff = !agoraModel.chatInfo.mutedVideo
            isMuted = agoraModel.chatInfo.mutedAudio
            isSpeakerOn = agoraModel.chatInfo.recording
            startCallUi()
            updateCallTimer()
        } else {
            // Not called: this side starts the call, alerting and, on a mobile network, asking for
            // confirmation before joinCall.
            if (!isCalled) {
                NotificationService.getInstance().startAlert()
                if (AppCommonUtils.isMobileNetworkConnected()) {
                    val dialog = TextDialog(this)
                            .setText(LanguageUtil.getString(R.string.video_call_quality_prompt))
                            .setPositiveText(LanguageUtil.getString(R.string.proceed))
                            .setNegativeText(LanguageUtil.getString(R.string.cancel))
                            .setListener(object : OnButtonClickListener {
                                override fun onClick(buttonName: String) {
                                    if (LanguageUtil.getString(R.string.cancel) == buttonName) {
                                        finishWithMessage(LanguageUtil.getString(R.string.conversation_end))
                                    } else if (LanguageUtil.getString(R.string.proceed) == buttonName) {
                                        joinCall()
                                    }
                                }
                            })
                    dialog.setCancelable(false)
                    dialog.show()
                } else {
                    joinCall()
                }
                // Runs right after the dialog is shown, without waiting for the user's answer.
                agoraModel.chatInfo.beginOutgoingCall(this.sessionId, !isCameraOff)
            } else {
                agoraModel.chatInfo.beginIncomingCall(this.sessionId, !isCameraOff)
                // An inviter of -1 skips the ringtone and invitation notification and turns local
                // audio on at once; any other inviter rings and shows the invitation.
                if (inviter == -1L) {
                    isCameraOff = !agoraModel.chatInfo.mutedVideo
                    setLocalAudioEnabled(true)
                } else {
                    NotificationService.getInstance().startRingtone()
                    NotificationService.getInstance().showCallInvitation(sessionId, inviter, isCameraOff)
                }
                // On a locked device the call screen is allowed to turn the screen on and appear
                // above the lock screen.
                if (AppCommonUtils.isKeyguardLocked()) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
                }
            }
        }
        initViews()
        NotificationService.getInstance().hideFloatWindow()
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        overridePendingTransition(R.anim.in_from_top, R.anim.none_animation)
        LogUtils.info("on voip:" + sessionId)
    }

    abstract override fun initViews()

    abstract fun joinCall()

    abstract fun showStatus(status: String)

    abstract override fun showToast(msg: String)

    abstract fun startCallUi()

    override fun onStart() {
        super.onStart()
        // Missing permissions end the call with the Refuse reason each time the activity starts.
        if (!checkCallPermissions()) {
            endCallWithReason(AgoraModel.Reason.Refuse, R.string.rejected_call_end)
        }
    }

    override fun onResume() {
        super.onResume()
        // Clears the proximity state so the screen does not stay blanked from before the pause.
        nearby = false
        paused = false
        acquireProximityLock()
    }

    override fun onPause() {
        super.onPause()
        releaseProximityLock()
        paused = true
    }

    fun acquireProximityLock() {
        if (!paused) {
            // The lock is only taken for a DoubleMeetingActivity with isCameraOff false, and the
            // null check prevents a second wake lock while one is held.
            if (!isCameraOff && this is DoubleMeetingActivity && wakeLock == null) {
                sensorManager?.registerListener(proximityListener, proximitySensor, SensorManager.SENSOR_DELAY_UI)
                val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
                // If the device lacks the proximity wake lock level, the sensor listener
                // registered above dims the window manually instead.
                wakeLockSupported = powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)
                if (wakeLockSupported) {
                    wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "VoipAT")
                    wakeLock?.acquire()
                }
            }
        }
    }

    fun releaseProximityLock() {
        sensorManager?.unregisterListener(proximityListener)
        if (wakeLock != null) {
            wakeLock?.release()
            // Clearing the reference lets the next acquireProximityLock create a fresh lock.
            wakeLock = null
        }
    }

    abstract fun onRemoteUserLeft(uid: Int)

    override fun onRemoteVideoReady(uid: Int, width: Int, height: Int, elapsed: Int) {
        TaskExecutors.mainThread().execute(object : Task() {
            override fun run() {
                renderRemoteVideo(uid)
            }
        })
    }

    override fun onCallStateChanged(channel: String?, uid: Int, elapsed: Int) {
        // Engine callbacks may come from another thread, so the state changes are posted to the
        // main thread.
        TaskExecutors.mainThread().execute(object : Task() {
            override fun run() {
                // Ignored once the call has ended or the activity is closing, so a late callback
                // cannot restart the timer.
                if (!isEnded && !isFinishing) {
                    acquireProximityLock()
                    isConnected = true
                    agoraModel.chatInfo.startConversation()
                    onRemoteUserLeft(uid)
                    NotificationService.getInstance().cancelCallNotification()
                    NotificationService.getInstance().stopRingtone()
                    updateCallTimer()
                    NotificationCenter.post("kVoipInfoChanged", sessionId)
                }
            }
        })
    }

    override fun onAudioVolumeChanged(uid: Int, volume: Int) {
        // Called directly on the engine's thread, not posted like the other callbacks.
        onUserOnline(uid)
    }

    override fun onUserJoinedChannel(uid: Int, elapsed: Int) {
        TaskExecutors.mainThread().execute(object : Task() {
            override fun run() {
                if (!isEnded) {
                    onUserOffline(uid)
                }
            }
        })
    }

    override fun onAgoraEvent(code: Int, vararg data: Any?) {
        when (code) {
            // carries a uid and its audio mute state
            6 -> {
                var uid = data[0] as Int
                var muted = data[1] as Boolean
                TaskExecutors.mainThread().execute(object : Task() {
                    override fun run() {
                        setRemoteAudio(uid.toLong(), muted)
                    }
                })
            }
            // carries an error code and message; error 101 ends the call
            9 -> {
                // This branch runs on the caller's thread; only error 101 hangs up with the Leave
                // reason and closes the screen.
                var error = data[0] as Int
                var msg = data[1] as String
                LogUtils.error("$msg:$error")
                if (error == 101) {
                    agoraModel.hangUp(AgoraModel.Reason.Leave)
                    finish()
                }
            }
            18 -> {
                // Stored for toggleSpeaker, which compares it against route 3.
                audioRoute = data[0] as Int
            }
        }
    }

    abstract fun setRemoteAudio(uid: Long, muted: Boolean)

    abstract fun onUserOnline(uid: Int)

    abstract fun onUserOffline(uid: Int)

    fun renderRemoteVideo(uid: Int) {
        if (!isFinishing) {
            // Skipped while finishing so no view is attached to a closing activity.
            var remoteView = agoraModel.sessionManager.getRemoteView(uid)
            setRemoteView(uid, remoteView)
        }
    }

    abstract fun setRemoteView(uid: Int, remoteView: SurfaceView)

    abstract fun setLocalAudioEnabled(enabled: Boolean = false)

    abstract fun showVideoUi()

    abstract fun showVoiceUi()

    // Sorts the members and moves the current user to the end
    fun updateMembers(newMembers: MutableList<Long>) {
        members = newMembers
        // Sorting and then removing and re-adding the user id changes the caller's list in place.
        // For example, [5, 2, 9] with user 5 becomes [2, 5, 9], then [2, 9], then [2, 9, 5].
        members.sort()
        val currentUserId = AppContext.instance.getModelManager().accountInfo.userId
        members.remove(currentUserId)
        members.add(currentUserId)
    }

    private fun sendSystemMessage(single: Boolean, msg: String?, encryptMode: String?) {
        // Selects index 3 of the event code table for a single chat and index 5 otherwise.
        val messageType = VoipEventCodes.codes[if (single) 3 else 5]
        AppContext.instance.getModelManager().agoraModel.sendEvent(messageType, msg, encryptMode)
    }

    // Shows the elapsed call time as mm:ss and refreshes it every second
    fun updateCallTimer() {
        if (!isFinishing) {
            if (agoraModel.chatInfo.isConversational) {
                // For example, 125 seconds gives minute 2 and second 5, shown as "02:05".
                val timeInterval = agoraModel.chatInfo.durationSeconds
                val timeFormat = DecimalFormat("00")
                val minute = timeInterval / 60
                val second = timeInterval % 60
                showStatus("${timeFormat.format(minute)}:${timeFormat.format(second)}")
                // The method reschedules itself every second and stops once the activity is
                // finishing or chatInfo no longer reports a conversation.
                TaskExecutors.mainThread().postDelayed(object : Task() {
                    override fun run() {
                        updateCallTimer()
                    }
                }, 1000)
            }
        }
    }

    fun finishWithMessage(msg: String) {
        showToast(msg)
        // Marked ended before hanging up, so callbacks fired during the hang-up skip their work.
        isEnded = true
        AppContext.instance.getModelManager().agoraModel.hangUp(null)
        // The activity closes one second after the toast is shown.
        TaskExecutors.mainThread().postDelayed(object : Task() {
            override fun run() {
                finish()
            }
        }, 1000)
    }

    fun checkCallPermissions(): Boolean {
        // Audio permission is always required. Camera permission is skipped only for a
        // DoubleMeetingActivity whose isCameraOff is false.
        if (!PermissionUtils.hasSelfPermissions(this, *PermissionUtils.AUDIO_PERMISSIONS)) {
            Toast.makeText(this, LanguageUtil.getString(R.string.no_access_to_recorder), Toast.LENGTH_LONG).show()
            return false
        }
        if (this is DoubleMeetingActivity && !isCameraOff) {
            return true
        }
        if (!PermissionUtils.hasSelfPermissions(this, *PermissionUtils.CAMERA_PERMISSIONS)) {
            Toast.makeText(this, LanguageUtil.getString(R.string.no_access_to_cammer), Toast.LENGTH_LONG).show()
            return false
        }
        return true
    }

    fun endCallWithReason(reason: AgoraModel.Reason, id: Int) {
        // The isEnded guard keeps repeated calls from hanging up twice. finishWithMessage then
        // calls hangUp(null) as well.
        if (!isEnded) {
            agoraModel.hangUp(reason)
            if (!isFinishing) {
                finishWithMessage(LanguageUtil.getString(id))
            }
        }
    }

    fun toggleMute() {
        isMuted = !isMuted
        agoraModel.rtcEngine.muteLocalAudioStream(isMuted)
        // Stored in chatInfo so initCall can restore the mute state when the screen is reopened.
        agoraModel.chatInfo.mutedAudio = isMuted
    }

    fun toggleSpeaker() {
        // route 3 is the speakerphone
        isSpeakerOn = audioRoute != 3
        // chatInfo.recording carries the speaker state, and initCall copies it back into
        // isSpeakerOn.
        agoraModel.rtcEngine.setEnableSpeakerphone(isSpeakerOn)
        agoraModel.chatInfo.recording = isSpeakerOn
    }

    fun flipCamera() {
        agoraModel.rtcEngine.switchCamera()
        agoraModel.chatInfo.toggleMinimized()
    }

    fun toggleCamera() {
        isCameraOff = !isCameraOff
        // The stored value is the inverse of isCameraOff; initCall inverts it again on restore.
        agoraModel.chatInfo.mutedVideo = !isCameraOff
        if (isCameraOff) {
            agoraModel.rtcEngine.muteLocalVideoStream(false)
        } else {
            agoraModel.rtcEngine.muteLocalVideoStream(true)
        }
        // Reports the new state through setRemoteAudio using this user's gid, the same hook that
        // engine event 6 uses for remote users.
        setRemoteAudio(SettingsModel.getGid(), agoraModel.chatInfo.mutedVideo)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed, so it cannot close the call screen.
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    fun acceptCall() {
        isAccepted = true
        // isCameraOff true leads to the video UI and false to the voice UI.
        if (isCameraOff) {
            showVideoUi()
        } else {
            showVoiceUi()
        }
    }

    fun joinChannel() {
        // The channel name joins the account's buin and the session id with a hyphen, for example
        // buin 7 and session "abc" give "7-abc".
        agoraModel.sessionManager.joinChannel("${AppContext.instance.getModelManager().accountInfo.buin}-${sessionId}", agoraModel.chatInfo.requestCode)
    }

    override fun finish() {
        super.finish()
        // Posts a close request for SessionMemberSelectorActivity so it does not stay open after
        // the call screen.
        NotificationCenter.post("BaseActivity.CLOSE_ACTIVITY", MessageUtils.getSimpleClassName(SessionMemberSelectorActivity::class.java))
        overridePendingTransition(R.anim.none_animation, R.anim.out_to_top)
    }

    override fun onDestroy() {
        super.onDestroy()
        AppContext.instance.getModelManager().agoraModel.removeListener(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only results for requestCode 1000 start the floating call window, half a second later.
        if (requestCode == this.requestCode) {
            TaskExecutors.mainThread().postDelayed(object : Task() {
                override fun run() {
                    NotificationService.getInstance().startFloatingCall(this@CallActivity, this@CallActivity.requestCode)
                }
            }, 500)
        }
    }

    val requestCode = 1000

}
