/*
 * Plays bundled raw sounds through one reused MediaPlayer and drives the vibrator alongside.
 * playRingtone and startRingtone loop the ring sound, optionally with a repeating vibration.
 * playWithCompletion plays the hang-up sound once, cancels vibration and then forwards the
 * completion. resId remembers the loaded source so startRaw skips reloading the same sound.
 */
package im.xinda.youdu.loader

import android.content.Context
import android.media.MediaPlayer
import android.os.Vibrator
import android.support.annotation.RawRes
import im.xinda.youdu.R
import im.xinda.youdu.app.AppContext

class RingtonePlayer : MediaPlayer.OnErrorListener {
	private var player: MediaPlayer?
	private var vibrator: Vibrator?
	private var resId = 0x0

	/**
	 * On any failure the stack trace is printed and resId stays unchanged, so the next startRaw
	 * tries to load again; the descriptor is closed either way.
	 */
	private fun loadRaw(@RawRes rawResId: Int): RingtonePlayer {
		val fileDescriptor = AppContext.instance.getContext().resources.openRawResourceFd(rawResId)
		try {
			player?.setDataSource(fileDescriptor.fileDescriptor, fileDescriptor.startOffset, fileDescriptor.length)
			resId = rawResId
		} catch (e: Exception) {
			e.printStackTrace()
			return this
		} finally {
			fileDescriptor.close()
		}
		return this
	}

	private fun vibratePattern(pattern: LongArray, repeat: Int) {
		if (vibrator?.hasVibrator() == true) {
			vibrator?.vibrate(pattern, repeat)
		}
	}

	private fun prepare() {
		player?.prepare()
	}

	private fun startRaw(@RawRes rawResId: Int, looping: Boolean) {
		// the player is playing, or holds the same source (possibly completed)?
		if (player?.isPlaying == true || resId == rawResId) {
			player?.stop()
		}

		if (resId != rawResId) {
			player?.reset()
			loadRaw(rawResId)
		}

		// A stopped MediaPlayer cannot start until it is prepared again, so this runs on every
		// call, even when the source is unchanged.
		prepare()

		player?.isLooping = looping
		player?.start()
		player?.seekTo(0)
	}

	fun playRingtone(vibrate: Boolean) {
		if (player?.isPlaying != true || resId != R.raw.phonering) {
			startRingtone(vibrate)
		}
	}

	fun startRingtone(vibrate: Boolean) {
		startRaw(R.raw.phonering, true)
		if (vibrate) {
			// A repeat index of 0 repeats the whole pattern, a 1000 ms pause then 1000 ms of
			// vibration, until stop cancels it.
			vibratePattern(longArrayOf(1000, 1000), 0)
		}

		// Clears any completion listener left by playWithCompletion so a looping ringtone does not
		// run it.
		player?.setOnCompletionListener(null)
	}

	fun stop() {
		if (player?.isPlaying == true) {
			player?.stop()
		}

		if (vibrator?.hasVibrator() == true) {
			vibrator?.cancel()
		}
	}

	fun playWithCompletion(listener: MediaPlayer.OnCompletionListener?) {
		startRaw(R.raw.phone_ringclose, false)
		// 挂断通知
		player?.setOnCompletionListener { mp ->
			if (vibrator?.hasVibrator() == true) {
				vibrator?.cancel()
			}
			listener?.onCompletion(mp)
		}
	}

	init {
		player = MediaPlayer()
		vibrator = AppContext.instance.getContext().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
	}

	override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
		return true
	}
}
