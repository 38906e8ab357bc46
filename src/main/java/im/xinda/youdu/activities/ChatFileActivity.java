/*
 * Shows one chat file attachment and lets the user download it, open it, forward it, or add its
 * message to favourites. The intent supplies the file info together with the session and message
 * ids. bindDataAndSetListeners fills the view, and initButton picks the action label from whether
 * the file is on disk. A download first passes a storage permission check and then goes to
 * Navigator.openFile. Every outcome, plus the progress and completion notifications, funnels into
 * updateForDownload and updateForDownloadFile, which swap between the progress layout and the
 * button layout. Encrypted files are decrypted to a temporary copy before opening, and onDestroy
 * deletes that copy.
 */
package im.xinda.youdu.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.xinda.youdu.b.ListDialog;
import im.xinda.youdu.datastructure.tables.Attachment;
import im.xinda.youdu.datastructure.tables.SessionInfo;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.g.DownloadListener2;
import im.xinda.youdu.g.Navigator;
import im.xinda.youdu.g.PermissionHelper;
import im.xinda.youdu.item.UIFileInfo;
import im.xinda.youdu.lib.b.Executors;
import im.xinda.youdu.lib.b.Task;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.model.AttachmentPathChecker;
import im.xinda.youdu.model.ModelManager;
import im.xinda.youdu.utils.AnimUtils;
import im.xinda.youdu.utils.BaseActivity;
import im.xinda.youdu.utils.DensityUtils;
import im.xinda.youdu.utils.FileIconUtils;
import im.xinda.youdu.widget.BarChart;
import permissions.dispatcher.PermissionRequest;

import java.util.ArrayList;
import java.util.List;

public class ChatFileActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Alias of this activity, so anonymous listeners and tasks can pass it wherever a Context or
     * Activity is needed.
     */
    private Context context = this;
    private String sessionId;
    private long msgId;
    private UIFileInfo fileInfo;

    private TextView nameTextView;
    private TextView sizeTextView;
    private TextView actionTextView;


    private LinearLayout downloadLayout;
    private LinearLayout buttonLayout;

    private TextView percentTextView;
    private BarChart progressChart;

    private ImageView iconImageView;

    private TextView tipTextView;

    /**
     * Reads the session id, the message id (0 when the extra is absent) and the parcelable file
     * info. Returns true only when the file extra is missing, because the rest of the screen
     * dereferences fileInfo without checks.
     */
    @Override
    public boolean handleIntent(Intent intent) {
        sessionId = intent.getStringExtra("sessionId");
        msgId = intent.getLongExtra("msgId", 0);
        fileInfo = intent.getParcelableExtra("file");
        return fileInfo == null;
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_chat_file;
    }

    @Override
    public void initSetting(ActionBarSettings settings) {
        settings.notificationEnabled = true;
        settings.title = fileInfo.getName();
        settings.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void findViewIds() {
        nameTextView = (TextView) securityFindViewById(R.id.chat_file_name_text_view);
        sizeTextView = (TextView) securityFindViewById(R.id.chat_file_size_text_view);
        iconImageView = (ImageView) securityFindViewById(R.id.chat_file_icon_image_view);
        actionTextView = (TextView) securityFindViewById(R.id.chat_file_button_text_view);
        downloadLayout = (LinearLayout) securityFindViewById(R.id.chat_file_download_ll);
        progressChart = (BarChart) securityFindViewById(R.id.chat_file_barchart);
        percentTextView = (TextView) securityFindViewById(R.id.chat_file_download_percent_textview);
        buttonLayout = (LinearLayout) securityFindViewById(R.id.chat_file_button_ll);
        tipTextView = (TextView) securityFindViewById(R.id.chat_file_tip_text_view);
    }

    @Override
    public void bindDataAndSetListeners() {
        // Seeds the progress chart with a blue entry weighted 1 and a white entry weighted 0;
        // setPercent later drives the shown progress.
        List<Pair<Integer, Long>> colors = new ArrayList<>();

        colors.add(new Pair<>(getResources().getColor(R.color.logo_blue), 1L));
        colors.add(new Pair<>(getResources().getColor(R.color.white), 0L));
        progressChart.setData(colors);
        nameTextView.setText(fileInfo.getName());
        sizeTextView.setText(DensityUtils.toMbOrKb(fileInfo.getSize()));
        Drawable drawable = getResources().getDrawable(FileIconUtils.getFileDrawable(FileUtils.getSuffix(fileInfo.getName())));
        iconImageView.setImageDrawable(drawable);

        actionTextView.setOnClickListener(this);
        initButton();
    }

    /**
     * Shows exactly one of the two layouts, progress or action button, and fades the shown one in
     * over 100 ms.
     */
    public void updateUI(boolean isDownLoad) {
        if (isDownLoad) {
            downloadLayout.setVisibility(View.VISIBLE);
            buttonLayout.setVisibility(View.GONE);
            AnimUtils.setAlphaIn(downloadLayout, 100);
        } else {
            downloadLayout.setVisibility(View.GONE);
            buttonLayout.setVisibility(View.VISIBLE);
            AnimUtils.setAlphaIn(buttonLayout, 100);
        }
    }

    /**
     * The first call of a download reveals the progress layout; later calls only move the bar and
     * the label. Percent is expected in 0..100.
     */
    public void updateForDownload(int percent) {
        if (downloadLayout.getVisibility() == View.GONE)
            updateUI(true);
        progressChart.setPercent(percent);
        percentTextView.setText("已下载" + percent + "%");
    }

    @Override
    public void setPart() {
        // A download starts by itself only when the file is not on disk and Wi-Fi is active;
        // otherwise the user must tap the button. The start is posted on the main executor with a
        // 100 ms delay.
        if (!fileInfo.isFileExist() && DensityUtils.isWiFiActive(context)) {
            Executors.getMainExecutor().postDelayed(new Task() {
                @Override
                public void run() {
                    downloadFile();
                }
            },100);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.chat_file_button_text_view:
                // One button does both jobs: it opens the file when it exists locally and
                // downloads it otherwise. initButton keeps the label in step with this choice.
                if (fileInfo.isFileExist()) {
                    openFile(fileInfo.getPath());
                } else {
                    downloadFile();
                }
                break;
        }
    }

    /**
     * Id of the file being downloaded, kept so the permission-denied path can report a failure for
     * it.
     */
    private String downloadingFileId;
    private void startDownload(final String fileId, final String fileName, final boolean isQiniuFile) {
        // Ignores a second start while a download is running, and never retries a file the server
        // reported missing.
        if (fileInfo.isDownloading() || fileInfo.getState() == UIFileInfo.State.NOT_IN_SERVER) {
            return;
        } else {
            // Setting DOWNLOADING before the permission check makes repeated taps return early at
            // the guard above.
            fileInfo.setState(UIFileInfo.State.DOWNLOADING);
            updateUI(true);
            updateForDownload(0);
        }
        this.downloadingFileId = fileId;

        PermissionHelper.PermissionCallback callback = new PermissionHelper.PermissionCallback() {
            @Override
            public Activity getActivity() {
                return (Activity) context;
            }

            // The download is handed to Navigator only after permission is granted. All four
            // outcomes, including a hit in local storage, end in updateForDownloadFile, which
            // resets the state and the button.
            @Override
            public void onPermissionsGranted(int requestCode) {
                super.onPermissionsGranted(requestCode);
                Navigator.openFile(fileId, fileName, isQiniuFile, new DownloadListener2() {
                    @Override
                    public void onRetrievedByLocal(Attachment attachment) {
                        updateForDownloadFile(fileId, attachment);
                    }

                    @Override
                    public void onSuccess(Attachment attachment) {
                        updateForDownloadFile(fileId, attachment);
                    }

                    @Override
                    public void onFailure(Attachment attachment) {
                        showHint("文件下载失败", false);
                        updateForDownloadFile(fileId, attachment);
                    }

                    @Override
                    public void onNotInServer(Attachment attachment) {
                        showHint(context.getString(R.string.file_not_found), false);
                        updateForDownloadFile(fileId, attachment);
                    }
                });
            }

            @Override
            public void onPermissionsDeniedNeverAskAgain(int requestCode) {
                super.onPermissionsDeniedNeverAskAgain(requestCode);
                onPermissionDenied(requestCode);
            }

            // Request code 9 matches the one passed to checkPermission below. A denial is reported
            // as a synthetic FAILED attachment, so the screen leaves DOWNLOADING and the user can
            // try again.
            @Override
            public void onPermissionDenied(int requestCode) {
                super.onPermissionDenied(requestCode);
                switch (requestCode) {
                    case 9:
                        Attachment attachment = new Attachment();
                        attachment.setFileId(downloadingFileId);
                        attachment.setFileState(Attachment.AttachmentState.FAILED.getValue());
                        updateForDownloadFile(downloadingFileId, attachment);
                        break;
                }
            }

            // The rationale step is skipped by proceeding with the request at once.
            @Override
            public void showRationaleForPermission(PermissionRequest request, int requestCode) {
                proceed(requestCode, request);
            }
        };
        PermissionHelper.checkPermission(callback, PermissionHelper.PERMISSIONS, 9, true);
    }

    /**
     * Progress notification for any attachment; only this screen's file id is handled.
     */
    @NotificationHandler(name = "DOWNLOAD_ATTACHMENT_PROGRESS")
    public void updateForDownload(String fileId, int percent) {
        if (fileId.equals(fileInfo.getId())) {
            // A 0 is ignored because startDownload already showed 0%.
            if (percent == 0) {
                return;
            }
            // Throttles updates to one per 20 ms, except 100, which always passes. For example,
            // 40% at t=1000 ms is shown, 41% at 1010 is dropped, and 42% at 1025 is shown.
            if (System.currentTimeMillis() - lastProgressTime < 20 && percent != 100) {
                return;
            }
            lastProgressTime = System.currentTimeMillis();
            updateForDownload(percent);
        }
    }

    /**
     * Completion notification, handled the same way as the direct download callbacks.
     */
    @NotificationHandler(name = "ON_FILE_DOWNLOADED")
    private void onFileDownload(String fileId, Attachment attachment){
        updateForDownloadFile(fileId, attachment);
    }


    public void updateForDownloadFile(String fileId, Attachment attachment) {
        // The view returns to the button layout for any file id, but the state only changes when
        // the id is this screen's file.
        updateUI(false);
        if (fileId.equals(fileInfo.getId())) {
            fileInfo.setPercent(0);
            // NOT_IN_SERVER is final, because startDownload refuses that state afterwards.
            if (attachment.getFileState() == Attachment.AttachmentState.NOT_EXIST_IN_SVR.getValue()) {
                fileInfo.setState(UIFileInfo.State.NOT_IN_SERVER);
            } else {
                // READY counts as present only when AttachmentPathChecker accepts the path; any
                // other result becomes FAILED, which still allows another attempt.
                if (attachment.getFileState() == Attachment.AttachmentState.READY.getValue() && AttachmentPathChecker.pathIsOK(attachment.getFilePath())) {
                    fileInfo.setState(UIFileInfo.State.EXITS);
                    fileInfo.setPath(attachment.getFilePath());
                } else {
                    fileInfo.setState(UIFileInfo.State.FAILED);
                }
            }
            initButton();
        }
    }

    public void initButton() {
        boolean isExist = fileInfo.isFileExist();
        // A present file gets an install label for .apk names and an open-with-another-app label
        // otherwise; a missing file gets a download label with its size, e.g. "下载文件(2.5M)".
        actionTextView.setText(isExist ? (fileInfo.getName().endsWith(".apk") ? "安装" : "其他应用打开") : "下载文件" + "(" + DensityUtils.toMbOrKb(fileInfo.getSize()) + ")");
        tipTextView.setVisibility(isExist ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE, so the size row keeps its space while the file is missing.
        sizeTextView.setVisibility(!isExist ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Time of the last progress update shown, used for the 20 ms throttle.
     */
    private long lastProgressTime = 0L;
    /**
     * Decrypted temporary copy made by openFile, deleted in onDestroy.
     */
    private String decryptedFilePath;


    public void openFile(final String filePath) {
        // A null or empty path does nothing.
        if (!StringUtils.isEmptyOrNull(filePath)) {
            if (FileUtils.isEncryptionFile(filePath)) {
                // Decryption runs on the global executor into the current account's decryption
                // directory, keeping the file's name. The result is then opened back on the main
                // executor.
                Executors.getGlobalExecutor().post(new Task() {
                    @Override
                    public void run() {
                        String name = FileUtils.getName(filePath);
                        String decryption = FileUtils.getCurrentAccountDirectory(FileUtils.PathType.Decryption);
                        decryptedFilePath = FileUtils.decryptFile(filePath, decryption, name);
                        Executors.getMainExecutor().post(new Task() {
                                                             @Override
                                                             public void run() {
                                                                 // A null result from decryptFile means decryption
                                                                 // failed, so a damaged-file hint is shown instead of
                                                                 // opening.
                                                                 if (decryptedFilePath != null) {
                                                                     Navigator.openFile(context, decryptedFilePath);
                                                                 } else {
                                                                     showHint("文件已损坏", false);
                                                                 }
                                                             }
                                                         }
                        );
                    }
                });
            } else {
                Navigator.openFile(context, filePath);
            }
        }
    }

    public void downloadFile() {
        startDownload(fileInfo.getId(), fileInfo.getName(), fileInfo.isQiniuFile());
    }

    /**
     * The more-actions menu appears only when the screen was opened for a specific message: a
     * non-empty session id and a msgId above 0.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!StringUtils.isEmptyOrNull(sessionId) && msgId > 0) {
            getMenuInflater().inflate(R.menu.menu_more, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.system_more:
                List<String> items = new ArrayList<>();
                SessionInfo sessionInfo = ModelManager.getModelMgr().getSessionModel().findSessionInfo(sessionId);
                // Favouriting is offered only when the session is found and is a user or session
                // type; forwarding is always listed.
                if (sessionInfo != null && (sessionInfo.isUser() || sessionInfo.isSession())) {
                    items.add("收藏");
                }
                items.add("转发");
                final ListDialog dialog = new ListDialog(this, items);
                dialog.setOnItemClickListener(new ListDialog.ItemClickListener() {
                    @Override
                    public void onItemClick(String action) {
                        if (action.equals("/out_side")) {
                        } else {
                            dialog.dismiss();
                            if ("收藏".equals(action)) {
                                ModelManager.getModelMgr().getCollectionModel().addCollectForMsg(sessionId, msgId);
                            } else if ("转发".equals(action)) {
                                // Forwarding requires the file to be downloaded first.
                                if (fileInfo != null && fileInfo.isFileExist()) {
                                    Navigator.gotoShare(context, sessionId, msgId, 7);
                                } else {
                                    showHint("未下载的文件，不能转发", false);
                                }
                            }
                        }
                    }
                });
                dialog.show();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @NotificationHandler(name = "NOTIFICATION_REPOST_FINISH")
    void onRepostFinish() {
        showHint("已转发",true);
    }

    /**
     * Maps the favourite result code to a hint. Codes 1 and 4 show a success hint, 0, 2 and 3 show
     * failure hints, and any other code shows nothing.
     */
    @NotificationHandler(name = "ADD_FAV_MSG_RESULT")
    private void onAddFavMsgResult(int resultCode) {
        switch (resultCode) {
            case 0:
                showHint("收藏失败", false);
                break;
            case 1:
                showHint("收藏成功",true);
                break;
            case 2:
                showHint("收藏失败,会话不存在", false);
                break;
            case 3:
                showHint("收藏失败，消息不存在", false);
                break;
            case 4:
                showHint("您已收藏",true);
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the decrypted copy so plaintext does not stay in the decryption directory after
        // the screen closes.
        if (decryptedFilePath != null)
            FileUtils.deleteFile(decryptedFilePath);
    }

}
