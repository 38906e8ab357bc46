/*
 * Records voice from the microphone into an encoder and plays stored voice attachments through an
 * AudioTrack, both as 16 kHz mono 16-bit PCM in 640-byte packets. Recording runs on a new worker
 * thread that loops while the volatile recording flag is set and reports volume and completion to
 * the caller's Handler; stopRecording clears the flag and joins the thread. Playback runs as a
 * task on executor keyed by file ID. It decrypts the attachment, decodes packets and writes them
 * to the track while playing stays true, posting start, progress and finish messages.
 */
package im.xinda.youdu.utils;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import java.io.File;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.app.ClientCallback;
import im.xinda.youdu.ResourceIds;
import im.xinda.youdu.datastructure.tables.Attachment;
import im.xinda.youdu.jgapi.AudioDecoder;
import im.xinda.youdu.jgapi.AudioEncoder;
import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.concurrent.TaskExecutors;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.model.ApiClient2;
import im.xinda.youdu.model.AppModelManager;
import im.xinda.youdu.utils.task.AsyncTask2;
import im.xinda.youdu.utils.task.BackgroundJob;
import im.xinda.youdu.utils.task.SerialTaskRunner;

public class VoiceAudioController implements AudioTrack.OnPlaybackPositionUpdateListener {
    private static final int SAMPLERATE = 16000;
    /**
     * At 16000 samples per second, two bytes each, 640 bytes hold 320 samples, which is 20 ms of
     * audio.
     */
    private static final int PACKAGESIZE = 640;

    private Thread workerThread;
    /**
     * Written from the caller's thread and read by the recording or playback loop, hence volatile.
     */
    private volatile boolean recording = false;
    private volatile boolean playing = false;
    private volatile boolean paused = false;
    private long startTime = 0L;
    private long playedMillis = 0;
    /**
     * onMarkerReached stores the current time minus markerInterval here: with the default 200, a
     * marker at t=10000 stores 9800.
     */
    private long lastMarkerTime = 0;
    private int pendingCount = 0;
    private int markerInterval = 200;
    private String currentPath;
    private AudioTrack audioTrack;
    private PowerManager.WakeLock wakeLock;
    private Object lock;
    /**
     * Playback tasks are submitted to and cancelled on this runner by file ID.
     */
    SerialTaskRunner executor;


    /**
     * One wake lock serves both recording and playback; each acquires it when its work starts and
     * releases it when done.
     */
    public VoiceAudioController(PowerManager.WakeLock wakeLock) {
        this.wakeLock = wakeLock;
        lock = new Object();
        executor = SerialTaskRunner.createNamed("AudioPlayerThread");
        executor.setLogEnabled(false);
    }


    @Override
    public void onMarkerReached(AudioTrack audioTrack) {
        lastMarkerTime = System.currentTimeMillis();
        lastMarkerTime -= markerInterval;
    }

    @Override
    public void onPeriodicNotification(AudioTrack audioTrack) {
        // the computed positions are currently not used
        try {
            long millis = 25L;
            playedMillis += millis;

            long realPlayed = System.currentTimeMillis() - startTime;
            long curPlayed = audioTrack.getPlaybackHeadPosition() / 8L;

        } catch (Exception e) {
            LogUtils.error(e);
        }
    }

    /**
     * Sets recording before the worker starts, so a stopRecording that follows at once still ends
     * the loop. The worker encodes each full packet into filename. It sends what=3 with the volume
     * in obj at most every 120 ms, and what=1 once recording ends.
     */
    public void startRecording(String filename, final int samplesource, final Handler handler) {
        recording = true;
        runOnThread(new Runnable() {

            @Override
            public void run() {

                int bufferSize = AudioRecord.getMinBufferSize(SAMPLERATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

                // configure device specific audio source
                AudioRecord audioRecord = new AudioRecord(samplesource, SAMPLERATE, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, bufferSize);

                if (audioRecord != null) {

                    // perform actual recording if created
                    byte[] buffer = new byte[PACKAGESIZE];

                    wakeLock.acquire();

                    // prepare encoder
                    AudioEncoder encoder = ApiClient2.getInstance().createAudioEncoder(filename);

                    try {

                        // A failed start, as when no microphone is available, is swallowed here,
                        // and the loop below stops on read's error codes.
                        audioRecord.startRecording();
                    } catch (IllegalStateException e) {

                        // no mic available, do nothing for now
                        // but cope with it in the result processing
                    }

                    int readSize;
                    long prevUpdate = 0L;
                    // Ends when stopRecording clears recording or when read returns one of the two
                    // error codes checked below; other exceptions are logged and reading goes on.
                    while (recording) {
                        try {
                            // wait for data, stop on read errors
                            readSize = audioRecord.read(buffer, 0, buffer.length);
                            // Other negative results never equal the packet size, so they are
                            // skipped rather than ending the loop.
                            if (readSize == AudioRecord.ERROR_INVALID_OPERATION
                                    || readSize == AudioRecord.ERROR_BAD_VALUE) {
                                break;
                            }

                            // Only full 640-byte reads are measured and encoded; shorter reads are
                            // dropped.
                            if (readSize == buffer.length) {


                                /**
                                 * Sum of the squared 16-bit samples
                                 */
                                long v = 0;
                                // Bytes i-1 and i form one little-endian sample, byte i being the
                                // high byte: 0x10 then 0x02 make 0x0210, or 528, which adds 278784
                                // to v.
                                for (int i = 0; i < buffer.length; i++) {
                                    if (i % 2 == 1) {
                                        short h = (short) (buffer[i - 1] & 0xFF);
                                        short l = (short) ((buffer[i] & 0xFF) << 8);
                                        short result = (short) (h | l);
                                        v += result * result;
                                    }

                                }

                                long curTime = System.currentTimeMillis();
                                if ((curTime - prevUpdate) > 120) {
                                    // The value is ten times log10 of v over readSize. If every
                                    // sample is 100, v is 320 × 10000 = 3200000, and 3200000 / 640
                                    // = 5000, so log10 gives 3.699 and volume is 36. All-zero
                                    // samples give log10(0), negative infinity, which the int cast
                                    // turns into Integer.MIN_VALUE.
                                    int volume = (int) (Math.log10((double) v / (double) readSize) * 10);
                                    Message msg = Message.obtain();
                                    msg.what = 3;
                                    msg.obj = volume;
                                    handler.sendMessage(msg);
                                    prevUpdate = System.currentTimeMillis();

                                }


                                encoder.Encode(buffer, buffer.length);
                            }

                        } catch (final Exception e) {

                            // log and keep reading
                            LogUtils.error(e);
                        }
                    }

                    try {
                        audioRecord.stop();
                    } catch (IllegalStateException e) {

                        // no mic available, do nothing for now
                        // but cope with it in the result processing
                    }
                    audioRecord.release();

                    wakeLock.release();

                } else {

                    return;
                }


                /**
                 * When recording stops,notify UI
                 */
                handler.sendEmptyMessage(1);
            }
        });
    }

    /**
     * Blocks until the worker thread finishes. On return, the last full packet has been encoded,
     * the recorder and wake lock are released, and message 1 has been sent.
     */
    public void stopRecording() {

        recording = false;
        if (workerThread != null) {
            try {
                workerThread.join();
            } catch (final InterruptedException ex) {
                // do nothing
            }
        }
        workerThread = null;
    }


    /**
     * Each call replaces workerThread with a new thread one priority step below the calling
     * thread's.
     */
    private void runOnThread(final Runnable runnable) {

        workerThread = new Thread(runnable);

        // run the worker at a slightly lower priority
        int Priority = workerThread.getPriority();
        workerThread.setPriority(Priority - 1);

        Priority = workerThread.getPriority();


        workerThread.start();
    }


    /**
     * Looks up the attachment by file ID and returns its stored file path.
     */
    public String resolvePath(String fileName) {
        return AppModelManager.getAppModel().getAttachmentModel().findAttachment(fileName).getFilePath();
    }


    public void play(final Context context, final int streamType, final String fileID, final Handler handler) {
        AsyncTask2<Void> play2 = new AsyncTask2<>(new BackgroundJob<Void>() {

            @Override
            public Void call() throws Exception {
                LogUtils.info("play fileID" + fileID);
                // Set inside the task, so currentPath changes only when the runner starts this
                // task; play's cancel uses whatever path was set before.
                setCurrentPath(fileID);

                String srcPath = resolvePath(fileID);

                // Playback goes ahead only for a non-empty path to an existing file. Otherwise the
                // tip depends on whether the attachment is marked as missing on the server.
                if (srcPath != null && srcPath.length() != 0 && new File(srcPath).exists()) {
                    String encryptDir = FileUtils.getPath(FileUtils.PathType.Decryption) + "/audio";
                    // The stored file is decrypted into the audio folder under the decryption
                    // path. Null means it could not be decrypted, and the corrupted-file tip is
                    // posted to the main thread.
                    final String filePath = FileUtils.decryptFile(srcPath, encryptDir, fileID);

                    if (filePath == null) {
                        TaskExecutors.mainThread().post(new Task() {
                            @Override
                            public void run() throws Exception {
                                ClientCallback wipeCallback = AppContext.instance.getCallback();
                                if (wipeCallback != null) {
                                    wipeCallback.showTip(ResourceUtils.getString(ResourceIds.StringRes.file_corrupted));
                                }
                            }
                        });
                        return null;
                    }

                    // prepare decoder
                    AudioDecoder decoder = ApiClient2.getInstance().createAudioDecoder(filePath);
                    // Held from here until after the track is released at the end of playback.
                    wakeLock.acquire();

                    int len = AudioTrack.getMinBufferSize(SAMPLERATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);

                    audioTrack = new AudioTrack(streamType, SAMPLERATE, AudioFormat.CHANNEL_OUT_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, len, AudioTrack.MODE_STREAM);

                    if (audioTrack != null) {
                        playing = true;

                        LogUtils.info("playing" + fileID);
                        long fileSize = FileUtils.getFileLength(filePath);

                        // Derived from the decrypted file's size and used only as the denominator
                        // of the progress percentage.
                        long filePlayMillis = fileSize - 9;

                        int totalPlayed = 0;

                        // what=4 marks the start of playback, what=5 carries progress in arg1, and
                        // what=2 marks the end.
                        handler.sendEmptyMessage(4);


                        // Leaves when playing is cleared by play or stopPlayback, when the decoder
                        // returns nothing, or when the track fails to start.
                        while (playing) {
                            // While paused, sleeps in 300 ms steps without decoding; clearing
                            // playing also ends the wait, so a stop works during a pause.
                            while (paused && playing) {
                                try {
                                    Thread.sleep(300);
                                } catch (Exception e) {

                                }
                            }

                            byte[] buffer = decoder.Decode(PACKAGESIZE);
                            if (buffer != null && buffer.length > 0) {
                                // The track is started once, before the first write.
                                if (totalPlayed == 0) {
                                    try {
                                        // play the data in buffer
                                        audioTrack.play();
                                    } catch (final IllegalStateException e) {
                                        LogUtils.error(e);
                                        break;
                                    }
                                }

                                audioTrack.write(buffer, 0, buffer.length);

                                totalPlayed += buffer.length;
                                // With 640-byte packets, each packet adds 41 to totalMillis, so
                                // item runs 1, 2, 3, 0 over the first four packets: a progress
                                // message goes out on every fourth packet.
                                int totalMillis = (int) (totalPlayed * 0.0640625);
                                int item = (totalMillis / 41 % 4);
                                if (item == 0) {
                                    Message statusMsg = Message.obtain();
                                    statusMsg.what = 5;

                                    // Example: totalMillis 164 against a filePlayMillis of 1640
                                    // gives 10.
                                    int progress = (int) (totalMillis * 100 / filePlayMillis);
                                    statusMsg.arg1 = progress;
                                    handler.sendMessage(statusMsg);
                                }

                            } else {
                                break;
                            }
                        }

                        // On API 21 and later the track is paused and flushed; on earlier versions
                        // it is stopped. It is released either way.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            audioTrack.pause();
                            audioTrack.flush();
                        } else {
                            audioTrack.stop();
                        }
                        audioTrack.release();

                        wakeLock.release();

                        // Cleared so isActive reports false before the finish message is sent.
                        playing = false;

                        // playback finished
                        handler.sendEmptyMessage(2);

                        return null;
                    }
                } else {
                    // srcPath does not exist
                    final String errorMessage;
                    if (AppModelManager.getAppModel().getAttachmentModel().findAttachment(fileID).getFileState() == Attachment.AttachmentState.NOT_EXIST_IN_SVR.getValue()) {
                        errorMessage = ResourceUtils.getString(ResourceIds.StringRes.voice_file_not_exist);
                    } else {
                        errorMessage = ResourceUtils.getString(ResourceIds.StringRes.video_download_failed);
                    }

                    TaskExecutors.mainThread().post(new Task() {
                        @Override
                        public void run() throws Exception {
                            ClientCallback wipeCallback = AppContext.instance.getCallback();
                            if (wipeCallback != null) {
                                wipeCallback.showTip(errorMessage);
                            }
                        }
                    });

                }
                return null;
            }
        });

        // Clearing playing and paused first makes a running loop leave at its next check, even one
        // waiting in the pause poll. The previous task is then cancelled by its key, and the new
        // one is queued under fileID.
        playing = false;
        paused = false;
        if (getCurrentPath() != null)
            executor.cancelKeyed(getCurrentPath(), true);

        executor.submitKeyed(fileID, play2);
    }

    /**
     * Does nothing until some file has started playing. Otherwise it clears playing so the loop
     * ends and the task releases the track, then cancels the task keyed by that path.
     */
    public void stopPlayback() {
        if (getCurrentPath() != null) {
            playing = false;
            executor.cancelKeyed(getCurrentPath(), true);
        }
    }


    /**
     * The flag stops the loop from decoding more packets, and the track is paused only if it is
     * playing. Calling pause before the first write just sets the flag.
     */
    public void pause() {

        paused = true;
        if (audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            audioTrack.pause();
        }
    }

    public void resume() {
        paused = false;
        if (audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
            audioTrack.play();
        }
    }


    /**
     * Follows the track's state, so it is false while paused, whereas isActive reports the loop
     * flag, which stays true during a pause.
     */
    public boolean isPlaying() {
        return audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
    }

    public boolean isActive() {
        return this.playing;
    }

    public String getCurrentPath() {
        return currentPath;
    }

    public void setCurrentPath(String currentPath) {
        this.currentPath = currentPath;
    }

}
