/*
 * Records a short video from the camera that CameraPreview2 has open, into the app's cache
 * folder. stopRecording(true) keeps the clip (a clip under one second counts as cancelled and is
 * deleted), stopRecording(false) discards it; reaching the length limit stops it and a recorder
 * error interrupts it. Each outcome is reported to the RecordCallback.
 */
package im.xinda.youdu.ui.widget;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;

import java.io.File;

import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.ui.app.YouduApp;

/**
 * The camera is unlocked for the recorder when recording starts and locked back in release,
 * whatever way the recording ends.
 */
public class VideoRecorder {

    public interface RecordCallback {
        void onRecordFinished(String videoPath);

        void onRecordCanceled();

        void onRecordStopped(String videoPath);

        void onRecordInterrupted(String videoPath);

        void onRecordDiscarded(String videoPath);
    }

    /**
     * Handed to setMaxDuration; when the limit is reached, the info listener ends the recording.
     */
    private static final int MAX_DURATION_MS = 10 * 1000;
    private static final long MIN_DURATION_MS = 1000;

    private final CameraPreview2 cameraPreview;
    private RecordCallback recordCallback;
    private MediaRecorder mediaRecorder;
    private String videoPath;
    private long startTime;
    /**
     * True only between a successful start and the next release; the listeners check it so that
     * each recording reports at most one ending.
     */
    private boolean recording;

    public VideoRecorder(CameraPreview2 cameraPreview) {
        this.cameraPreview = cameraPreview;
    }

    public void setRecordCallback(RecordCallback callback) {
        this.recordCallback = callback;
    }

    public boolean isRecording() {
        return recording;
    }

    public void startRecording() {
        // A second start while recording is ignored.
        if (recording) {
            return;
        }
        Camera camera = cameraPreview.getCamera();
        // The external cache directory can be null when storage is unavailable, so the internal
        // cache is used instead.
        File dir = YouduApp.getAppContext().getExternalCacheDir();
        if (dir == null) {
            dir = YouduApp.getAppContext().getCacheDir();
        }
        videoPath = new File(dir, "video_" + System.currentTimeMillis() + ".mp4").getAbsolutePath();
        mediaRecorder = new MediaRecorder();
        try {
            if (camera != null) {
                // The camera must be unlocked before MediaRecorder can take it; release locks it
                // again.
                camera.unlock();
                mediaRecorder.setCamera(camera);
            }
            // MediaRecorder requires this order: sources before setProfile (which sets format and
            // encoders), then the output file, then prepare and start.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_480P));
            mediaRecorder.setMaxDuration(MAX_DURATION_MS);
            mediaRecorder.setOutputFile(videoPath);
            if (cameraPreview.getSurfaceHolder() != null) {
                mediaRecorder.setPreviewDisplay(cameraPreview.getSurfaceHolder().getSurface());
            }
            mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    // After release, recording is false, so a late event after stopRecording or an
                    // error does not report twice.
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED && recording) {
                        release();
                        if (recordCallback != null) {
                            recordCallback.onRecordStopped(videoPath);
                        }
                    }
                }
            });
            mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mr, int what, int extra) {
                    if (recording) {
                        release();
                        if (recordCallback != null) {
                            recordCallback.onRecordInterrupted(videoPath);
                        }
                    }
                }
            });
            mediaRecorder.prepare();
            mediaRecorder.start();
            // startTime and the flag are set only once start has succeeded, so a failed start
            // never counts as recording.
            startTime = System.currentTimeMillis();
            recording = true;
        } catch (Exception e) {
            // Any setup failure releases the recorder and relocks the camera, then reports an
            // interruption with a path whose file may not exist.
            LogUtils.error("video record failed to start: " + e);
            release();
            if (recordCallback != null) {
                recordCallback.onRecordInterrupted(videoPath);
            }
        }
    }

    /**
     * keep true keeps the clip, false throws it away.
     */
    public void stopRecording(boolean keep) {
        if (!recording) {
            return;
        }
        // Duration is measured before stop so the time stop takes is not counted.
        long duration = System.currentTimeMillis() - startTime;
        boolean stopped = true;
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            // stop() right after start() has no data and throws; the clip is empty.
            stopped = false;
        }
        // Released before any callback runs, so the camera is locked again when the caller reacts.
        release();
        // Without a callback the file stays on disk, whatever keep says.
        if (recordCallback == null) {
            return;
        }
        if (!keep) {
            // The discarded file is not deleted here; the callback gets its path.
            recordCallback.onRecordDiscarded(videoPath);
        } else if (!stopped || duration < MIN_DURATION_MS) {
            new File(videoPath).delete();
            recordCallback.onRecordCanceled();
        } else {
            recordCallback.onRecordFinished(videoPath);
        }
    }

    private void release() {
        recording = false;
        if (mediaRecorder != null) {
            // reset comes before release, and the field is nulled so that a second release skips
            // the recorder.
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
        }
        Camera camera = cameraPreview.getCamera();
        if (camera != null) {
            try {
                // A lock failure is only logged, so release still finishes and the flag stays
                // false.
                camera.lock();
            } catch (RuntimeException e) {
                LogUtils.error("camera lock failed: " + e);
            }
        }
    }
}
