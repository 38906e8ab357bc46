package im.xinda.youdu.loader;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import im.xinda.youdu.utils.VoiceAudioController;

/**
 * Plays one voice attachment through a {@link VoiceAudioController} and reports on the main
 * thread: onPlayFinished when a play starts (the previous one is over), onPlayProgress (0..100)
 * while playing, and the completion listener at the end.
 */
public class AudioPlayer {

    public interface AudioPlayerListener {
        void onPlayFinished();

        void onPlayProgress(int progress);
    }

    public interface OnCompletionListener {
        void onCompletion();
    }

    // Messages sent by VoiceAudioController.play.
    private static final int MSG_FINISHED = 2;
    private static final int MSG_STARTED = 4;
    private static final int MSG_PROGRESS = 5;

    private final Context context;
    private VoiceAudioController controller;
    private AudioPlayerListener listener;
    private OnCompletionListener completionListener;
    private String fileId;
    private boolean prepared;

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_STARTED:
                    if (listener != null) {
                        listener.onPlayFinished();
                    }
                    break;
                case MSG_PROGRESS:
                    if (listener != null) {
                        listener.onPlayProgress(msg.arg1);
                    }
                    break;
                case MSG_FINISHED:
                    if (completionListener != null) {
                        completionListener.onCompletion();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public AudioPlayer(Context context) {
        this.context = context;
    }

    public void setAudioController(VoiceAudioController controller) {
        this.controller = controller;
    }

    public void setListener(AudioPlayerListener listener) {
        this.listener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        this.completionListener = listener;
    }

    /**
     * Remembers the attachment; it counts as prepared only when already downloaded.
     */
    public void prepare(String fileId, String title, boolean downloaded) {
        this.fileId = fileId;
        this.prepared = downloaded;
    }

    public void setSource(String fileId) {
        this.fileId = fileId;
        this.prepared = true;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return controller != null && controller.isPlaying();
    }

    /**
     * Resumes a paused play, otherwise starts playing the attachment.
     */
    public void play() {
        if (controller == null || fileId == null) {
            return;
        }
        if (controller.isActive()) {
            controller.resume();
        } else {
            controller.play(context, AudioManager.STREAM_MUSIC, fileId, handler);
        }
    }

    public void pause() {
        if (controller != null) {
            controller.pause();
        }
    }

    /**
     * Stops playing; with reset the attachment must be prepared again.
     */
    public void stop(boolean reset) {
        if (controller != null) {
            controller.stopPlayback();
        }
        if (reset) {
            prepared = false;
        }
    }
}
