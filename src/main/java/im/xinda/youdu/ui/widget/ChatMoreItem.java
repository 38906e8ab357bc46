/*
 * Builds one tappable entry in the chat "more" panel: an icon over a title, inflated from a
 * layout. A tap branches on the title's text, compared with localized string resources, so the
 * text given through setTag decides the action. Actions include requesting permissions through the
 * shared ChatMenuCallback, opening album, file or vote screens, picking and sending a local log
 * file, and toggling receipt mode. Several branches cast the hosting Context to a specific
 * activity and act only when it has that type.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import im.xinda.youdu.datastructure.tables.Session;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.ui.activities.AppSessionActivity;
import im.xinda.youdu.ui.activities.BaseActivity;
import im.xinda.youdu.ui.activities.ChatActivity2;
import im.xinda.youdu.ui.dialog.ListDialog;
import im.xinda.youdu.ui.dialog.TextDialog;
import im.xinda.youdu.ui.navigation.ActivityLauncher;
import im.xinda.youdu.ui.navigation.PermissionUtils;
import im.xinda.youdu.ui.service.NotificationService;
import im.xinda.youdu.ui.utils.ChatMenuCallback;
import im.xinda.youdu.utils.CommonUiUtils;
import im.xinda.youdu.utils.ResourceUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChatMoreItem extends FrameLayout {
    private Context context;
    private ImageView imageView;
    private TextView titleView;
    public ChatMenuCallback helper;
    private int type;
    private int position;

    /**
     * Runs the three-argument constructor first, which inflates the layout and wires the click
     * listener, then stores type and position.
     */
    public ChatMoreItem(final Context context, int type, int position) {
        this(context, null, 0);
        this.type = type;
        this.position = position;
    }

    /**
     * Passing a null AttributeSet and style 0 from the other constructor still inflates more_item
     * into this FrameLayout, so imageView and titleView are non-null afterwards.
     */
    public ChatMoreItem(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.more_item, this);
        imageView = (ImageView) findViewById(R.id.more_item_img);
        titleView = (TextView) findViewById(R.id.more_item_title);
        // The title is read at tap time, not at construction, so a later setTag call changes which
        // branch runs.
        imageView.setOnClickListener(v -> {
            String title = titleView.getText().toString();
            // Inside AppSessionActivity the take-picture title asks for camera permissions
            // directly, with request code 3, instead of showing the camera chooser below.
            if (context instanceof AppSessionActivity &&
                    title.equals(ResourceUtils.getString(R.string.take_pic))) {
                PermissionUtils.requestPermissions(helper, PermissionUtils.CAMERA_PERMISSIONS, 3, true);
            } else if (title.equals(ResourceUtils.getString(R.string.camera))) {
                final List<String> list = new ArrayList<>();
                String takePictureStr = ResourceUtils.getString(R.string.take_pic);
                String recordVideoStr = ResourceUtils.getString(R.string.video);
                list.add(takePictureStr);
                list.add(recordVideoStr);
                ListDialog listDialog = new ListDialog(context, list);
                // The chosen label is matched against the list built above: index 0 requests
                // camera permissions with code 3, index 1 requests audio and camera permissions
                // with code 7.
                listDialog.setItemClickListener(item -> {
                    helper.setEnabled(false);
                    if (list.get(0).equals(item)) {
                        PermissionUtils.requestPermissions(helper, PermissionUtils.CAMERA_PERMISSIONS, 3, true);
                    } else if (list.get(1).equals(item)) {
                        PermissionUtils.requestPermissions(helper, PermissionUtils.AUDIO_CAMERA_PERMISSIONS, 7, true);
                    }
                });
                listDialog.show();
            } else if (title.equals(ResourceUtils.getString(R.string.picture))) {
                // The fourth argument is true only when the host is ChatActivity2; the other
                // numbers are passed through unchanged.
                ActivityLauncher.openAlbum(context, false, 9, context instanceof ChatActivity2, 2);
            } else if (title.equals(ResourceUtils.getString(R.string.file))) {
                ActivityLauncher.openSDCard(context, 9, 3);
            } else if (title.equals(ResourceUtils.getString(R.string.log))) {
                List<File> logFileList = new ArrayList<>();
                // The log directory is the external storage root followed by LogUtils.logDir.
                String logPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                        + LogUtils.logDir + "/";
                File dir = new File(logPath);
                File[] files = dir.listFiles();
                // listFiles returns null when the directory is missing or is not a directory, so
                // the list stays empty and the no-log toast is shown.
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        File f = files[i];
                        // Keeps only regular files whose path ends in ".log", skipping any path
                        // that contains the "agora-rtc" marker.
                        if (f.isFile() && f.getPath().endsWith(".log")
                                && !f.getPath().contains("agora-rtc")) {
                            logFileList.add(f);
                        }
                    }
                }
                if (logFileList.size() > 0) {
                    // java.io.File compares by pathname, so the files end up in ascending
                    // lexicographic order, and the trimming below removes entries from the front.
                    Collections.sort(logFileList, (o1, o2) -> o1.compareTo(o2));
                    final List<String> logNames = new ArrayList<>();
                    for (int i = 0; i < logFileList.size(); i++) {
                        String name = logFileList.get(i).getName();
                        // Every kept name ends in ".log", so dropping four characters leaves the
                        // bare name, for example "x.log" becomes "x".
                        name = name.substring(0, name.length() - 4);
                        logNames.add(name);
                    }
                    // With a single log a confirm dialog is shown instead of a list, and the file
                    // is sent only if the host is AppSessionActivity.
                    if (logNames.size() == 1) {
                        new TextDialog(context)
                                .setText(ResourceUtils.getString(R.string.send_log))
                                .setPositiveText(ResourceUtils.getString(R.string.determine))
                                .setNegativeText(ResourceUtils.getString(R.string.cancel))
                                .setListener(s -> {
                                    if (s.equals(ResourceUtils.getString(R.string.determine)) &&
                                            context instanceof AppSessionActivity) {
                                        ((AppSessionActivity) context).sendLogFile(logFileList.get(0).getPath());
                                    }
                                })
                                .show();
                    } else {
                        // keep only the five newest log files
                        while (logNames.size() > 5) {
                            // Both lists are trimmed together so index i still names the same file
                            // in each; with 7 logs, two removals leave the last five.
                            logNames.remove(0);
                            logFileList.remove(0);
                        }
                        long now = System.currentTimeMillis();
                        // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
                        long day = 24 * 60 * 60 * 1000;
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        String today = sdf.format(now);
                        // Yesterday is formatted from now minus one day in the default time zone;
                        // names equal to either string are shown as the localized today or
                        // yesterday label.
                        String yesterday = sdf.format(now - day);
                        for (int i = 0; i < logNames.size(); i++) {
                            if (logNames.get(i).equals(today)) {
                                logNames.set(i, ResourceUtils.getString(R.string.today));
                            } else if (logNames.get(i).equals(yesterday)) {
                                logNames.set(i, ResourceUtils.getString(R.string.yesterday));
                            }
                        }
                        ListDialog dialog = new ListDialog(context, logNames);
                        dialog.setItemClickListener(s -> {
                            // Maps the tapped label back to its file by index; if two labels are
                            // equal, the first match wins.
                            for (int i = 0; i < logNames.size(); i++) {
                                if (logNames.get(i).equals(s)) {
                                    if (context instanceof AppSessionActivity) {
                                        ((AppSessionActivity) context).sendLogFile(logFileList.get(i).getPath());
                                    }
                                    break;
                                }
                            }
                        });
                        dialog.setPositiveText(ResourceUtils.getString(R.string.cancel))
                                .setHeading(ResourceUtils.getString(R.string.select_log_to_send))
                                .show();
                    }
                } else {
                    ((BaseActivity) context).showToast(ResourceUtils.getString(R.string.no_log_available), false);
                }
            } else if (title.equals(ResourceUtils.getString(R.string.location))) {
                PermissionUtils.requestPermissions(helper, PermissionUtils.PHONE_LOCATION_PERMISSIONS, 8, true);
            } else if (title.equals(ResourceUtils.getString(R.string.voice_and_video))) {
                // The voice and video chooser appears only when the callback reports true; a false
                // result does nothing.
                CommonUiUtils.instance.checkVoipConfigured(context, result -> {
                    if (result) {
                        final List<String> voipActionList = new ArrayList<>();
                        voipActionList.add(ResourceUtils.getString(R.string.voice_call));
                        voipActionList.add(ResourceUtils.getString(R.string.video_call));
                        ListDialog voipActionDialog = new ListDialog(context, voipActionList);
                        voipActionDialog.setItemClickListener(item -> {
                            // Taps that return "/out_side", or that come when no current session
                            // id is set, are ignored.
                            if (item.equals("/out_side") || NotificationService.currentSessionId == null) return;
                            helper.setEnabled(true);
                            if (Session.isNormalSession(NotificationService.currentSessionId)) {
                                // In a normal session both actions ask for audio and camera
                                // permissions, with code 5 for voice and 7 for video.
                                int requestCode = voipActionList.get(0).equals(item) ? 5 : 7;
                                PermissionUtils.requestPermissions(helper, PermissionUtils.AUDIO_CAMERA_PERMISSIONS,
                                        requestCode, true);
                            } else {
                                if (voipActionList.get(1).equals(item)) {
                                    PermissionUtils.requestPermissions(helper, PermissionUtils.AUDIO_CAMERA_PERMISSIONS,
                                            7, true);
                                } else if (voipActionList.get(0).equals(item)) {
                                    // Outside normal sessions voice asks only for audio
                                    // permissions with code 5, while video still uses audio and
                                    // camera with code 7.
                                    PermissionUtils.requestPermissions(helper, PermissionUtils.AUDIO_PERMISSIONS,
                                            5, true);
                                }
                            }
                        });
                        voipActionDialog.show();
                    }
                });
            } else if (title.equals(ResourceUtils.getString(R.string.vote))) {
                String sessionId = NotificationService.currentSessionId;
                // The vote screen opens only when a current session id is set and not empty.
                if (!StringUtils.isEmpty(sessionId)) {
                    ActivityLauncher.openVoteBySession((BaseActivity) context, sessionId);
                }
            } else if (title.equals(ResourceUtils.getString(R.string.receipt_msg))
                    || title.equals(ResourceUtils.getString(R.string.cancel_receipt))) {
                // Receipt mode is set to true for the receipt title and false for the
                // cancel-receipt title, and only when the host is ChatActivity2.
                if (context instanceof ChatActivity2) {
                    ((ChatActivity2) context).setReceiptMode(
                            title.equals(ResourceUtils.getString(R.string.receipt_msg)));
                }
            }
        });
        // The callback is only used inside click handlers, so assigning it after the listener is
        // set still happens before any tap can run.
        helper = new ChatMenuCallback(context);
    }

    public void setImageDrawable(Drawable drawable) {
        imageView.setImageDrawable(drawable);
    }

    /**
     * This overload takes a String, so String arguments land here and set the visible title, which
     * drives the click dispatch, rather than the view's tag.
     */
    public void setTag(String tag) {
        titleView.setText(tag);
    }
}
