/*
 * Shows one chat attachment, downloads it on demand and opens it in the best viewer available.
 * handleIntent reads the session, message id and file parcel, initData fills the header and calls
 * selectSessionTab, and loadData may start requestDownload, which passes a mobile-data prompt and
 * a storage-permission request before ActivityLauncher.downloadAttachment runs. Progress and
 * result notifications feed updateProgress and onDownloadResult, which update the UIFileInfo state
 * and call selectSessionTab again. selectSessionTab picks an openType for openFile, which decrypts
 * user files off the main thread before openByType hands the path to the installer, image viewer,
 * TBS video player or QbSdk file reader. Static fields cache browser and X5 status across
 * instances.
 */
package im.xinda.youdu.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsVideo;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.datastructure.tables.Attachment;
import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.item.UIFileInfo;
import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.concurrent.TaskExecutors;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.utils.PackageUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.ui.app.YouduApp;
import im.xinda.youdu.ui.dialog.ListDialog;
import im.xinda.youdu.ui.dialog.OnButtonClickListener;
import im.xinda.youdu.ui.dialog.TextDialog;
import im.xinda.youdu.ui.navigation.ActivityLauncher;
import im.xinda.youdu.ui.navigation.AttachmentActionListener;
import im.xinda.youdu.ui.navigation.PermissionUtils;
import im.xinda.youdu.ui.utils.ViewAnimations;
import im.xinda.youdu.ui.widget.BarChart;
import im.xinda.youdu.utils.AppCommonUtils;
import im.xinda.youdu.utils.FileIconHelper;
import im.xinda.youdu.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 打开客户端支持有限的文件
 */
public class ChatFileActivity extends BaseActivity implements View.OnClickListener {
    private TextView nameView;
    private TextView sizeView;
    private ImageView iconView;
    private TextView actionButton;
    private TextView percentView;
    private TextView tipView;
    private TextView loadingView;
    private LinearLayout downloadLayout;
    private LinearLayout buttonLayout;
    private LinearLayout loadingLayout;
    private BarChart progressChart;
    /**
     * Written on a background thread by openFile for user files and read back on the main thread;
     * repostFile passes this copy, so it holds whatever the latest decryption produced.
     */
    private String decryptedPath;
    /**
     * Holds the fileId of the download in flight so that markDenied, which only receives a request
     * code, can report the failure for the right file.
     */
    private String pendingPath;
    private String sessionId;
    private long msgId;
    private UIFileInfo fileInfo;
    private Context context = this;
    /**
     * Recomputed from the MIME type in every selectSessionTab call. canPlayVideoTbs reads it, so
     * onClick depends on selectSessionTab having run first, which initData ensures.
     */
    private boolean isVideo = false;
    /**
     * Last return value of QbSdk.openFileReader, -1 until the reader is tried. openScanShortcut
     * skips reopening when it is 3, and onPause finishes the activity when it is 1.
     */
    private int openResult = -1;
    /**
     * Set when the reader reports it opened and cleared on close; a close with no open before it
     * finishes this activity.
     */
    private boolean readerOpened = false;

    /**
     * Static cache shared by all instances: -1 until the background check in initData runs, then 1
     * if the package is installed and 0 if not. openWithQbReader adds the repost menu item only
     * when it is 0.
     */
    public static int browserInstalled = -1;
    /**
     * Static X5 progress: 0 untouched, 1 after onCoreInitFinished, 2 after onViewInitFinished
     * reports true. Only 0 starts initialization, so a later instance reuses a finished core, and
     * one that finds 1 just logs.
     */
    public static int x5InitState = 0;
    /**
     * Menu id put into the reader's menu data and compared with the menuId extra in handleIntent.
     */
    public static int repostMenuId = 3;

    @Override
    public boolean handleIntent(Intent intent) {
        // Two kinds of intent arrive here: a menu click relayed from the file reader, which
        // carries only a menuId and leaves the file fields untouched, and the launch intent
        // carrying the session, message and file.
        if ("ReaderSdkMenuClicked".equals(intent.getAction())) {
            if (intent.getIntExtra("menuId", -1) == repostMenuId) {
                repostFile();
            }
        } else {
            sessionId = intent.getStringExtra("sessionId");
            msgId = intent.getLongExtra("msgId", 0);
            fileInfo = (UIFileInfo) intent.getParcelableExtra("file");
            // Returns true only when the launch intent carries no file parcel; the menu-click path
            // always returns false.
            return fileInfo == null;
        }
        return false;
    }


    @Override
    public int getLayoutId() {
        return R.layout.activity_chat_file;
    }

    @Override
    public void applyOptions(ToolbarConfig config) {
        config.showToolbar = true;
        // fileInfo must already be set by handleIntent, or this call throws.
        config.title = fileInfo.getFileName();
        config.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void initViews() {
        nameView = findViewById(R.id.chat_file_name_text_view);
        sizeView = findViewById(R.id.chat_file_size_text_view);
        iconView = findViewById(R.id.chat_file_icon_image_view);
        actionButton = findViewById(R.id.chat_file_button_text_view);
        downloadLayout = findViewById(R.id.chat_file_download_ll);
        progressChart = findViewById(R.id.chat_file_barchart);
        percentView = findViewById(R.id.chat_file_download_percent_textview);
        buttonLayout = findViewById(R.id.chat_file_button_ll);
        tipView = findViewById(R.id.chat_file_tip_text_view);
        loadingLayout = findViewById(R.id.chat_file_loading_ll);
        loadingView = findViewById(R.id.chat_file_loading_text_view);
    }

    @Override
    public void initData() {
        // Two slices for the bar chart, blue with weight 1 and white with weight 0, set before any
        // progress is drawn.
        List<Pair<Integer, Long>> list = new ArrayList<>();
        list.add(new Pair<>(ContextCompat.getColor(this, R.color.logo_blue), 1L));
        list.add(new Pair<>(ContextCompat.getColor(this, R.color.white), 0L));
        progressChart.setData(list);

        nameView.setText(fileInfo.getFileName());
        // The size text is formatted from getSourceType; requestDownload compares the same value
        // against 1024 * 1024.
        sizeView.setText(AppCommonUtils.formatFileSize(fileInfo.getSourceType()));

        Integer drawableId = FileIconHelper.getIconId(FileUtils.getExtension(fileInfo.getFileName()));
        Drawable drawable = getResources().getDrawable(drawableId);
        iconView.setImageDrawable(drawable);
        actionButton.setOnClickListener(this);

        // The package check runs on a background task only while the static field is still -1, so
        // it happens once per process. Until it finishes, an early openWithQbReader call sees -1
        // and adds no repost item.
        if(browserInstalled == -1){
            TaskExecutors.global().post(new Task() {
                @Override
                protected void run() throws Exception {
                    browserInstalled = AppCommonUtils.hasInstalledPackage(context, "com.tencent.mtt") ? 1 : 0;
                }
            });
        }

        loadingLayout.setOnClickListener(this);
        // Sets the button text and may open an already downloaded file at once.
        selectSessionTab();
    }

    /**
     * 下载进度区域显示或隐藏
     *
     * @param visible
     */
    public void setDownloadingVisible(boolean visible) {
        // The progress area and the button area exclude each other; whichever is shown fades in
        // over 100 ms.
        if (visible) {
            downloadLayout.setVisibility(View.VISIBLE);
            buttonLayout.setVisibility(View.GONE);
            ViewAnimations.fadeIn(downloadLayout, 100);
        } else {
            downloadLayout.setVisibility(View.GONE);
            buttonLayout.setVisibility(View.VISIBLE);
            ViewAnimations.fadeIn(buttonLayout, 100);
        }
    }

    /**
     * 更新进度条
     */
    public void updateProgress(int progress) {
        // The first progress value shows the progress area if it is hidden, so callers need not
        // call setDownloadingVisible first.
        if (downloadLayout.getVisibility() == View.GONE) {
            setDownloadingVisible(true);
        }

        progressChart.setPercent(progress);
        // For example, progress 42 shows the downloaded label followed by 42%.
        percentView.setText(ResourceUtils.getString(R.string.downloaded) + progress + "%");
    }

    @Override
    public void loadData() {
        // Auto-download happens only on Wi-Fi and only when no local copy exists; otherwise the
        // user must tap the button. It is posted 100 ms later on the main thread, so
        // requestDownload, which may show a dialog, runs on the UI thread.
        if (!fileInfo.existsLocally() && AppCommonUtils.isWifiConnected(context)) {
            TaskExecutors.mainThread().postDelayed(new Task() {
                @Override
                public void run() {
                    requestDownload();
                }
            }, 100);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.chat_file_button_text_view:
                if (fileInfo.existsLocally()) {
                    // A local file opens with openType 2 when it is a video the TBS player can
                    // take, otherwise with the default launcher; a missing file starts a download
                    // instead.
                    openFile(fileInfo.getDisplayPath(), canPlayVideoTbs() ? 2 : 0);
                } else {
                    requestDownload();
                }
                break;
        }
    }

    /**
     * 下载
     *
     * @param fileId
     * @param fileName
     * @param selected
     */
    private void startDownload(final String fileId, final String fileName, final boolean selected) {
        // A second tap while a download is running does nothing, and a file the server reported
        // missing only shows a hint.
        if (fileInfo.isDownloading()) {
            return;
        }

        if (fileInfo.getState() == UIFileInfo.State.NOT_IN_SERVER) {
            showHintView(context.getString(R.string.file_not_exist), false);
            return;
        }

        // The state becomes DOWNLOADING before the permission request, so the guard above already
        // blocks repeats while the user is still answering.
        fileInfo.setState(UIFileInfo.State.DOWNLOADING);
        setDownloadingVisible(true);
        updateProgress(0);

        pendingPath = fileId;

        // Request code 1 is the storage request that markDenied matches on.
        PermissionUtils.requestPermissions(
                new PermissionUtils.PermissionCallback() {

                    @Override
                    public BaseActivity getActivity() {
                        return (BaseActivity) context;
                    }

                    @Override
                    public void onRequestResult(int reqId, boolean success) {
                        // The download starts whatever success reports. Every listener callback
                        // funnels into onDownloadResult, which sets the state from the
                        // attachment's file state; the share and delete callbacks first show a
                        // failure or a file-missing hint.
                        ActivityLauncher.downloadAttachment(fileId, fileName, selected, new AttachmentActionListener() {
                            @Override
                            public void onOpenAttachment(Attachment attach) {
                                onDownloadResult(fileId, attach);
                            }

                            @Override
                            public void onSaveAttachment(Attachment attach) {
                                onDownloadResult(fileId, attach);
                            }

                            @Override
                            public void onShareAttachment(Attachment attach) {
                                showHintView(ResourceUtils.getString(R.string.file_download_failed), false);
                                onDownloadResult(fileId, attach);
                            }

                            @Override
                            public void onDeleteAttachment(Attachment attach) {
                                showHintView(context.getString(R.string.file_not_exist), false);
                                onDownloadResult(fileId, attach);
                            }
                        });
                    }

                    @Override
                    public void showPermissionDialog(BaseActivity activity, int requestCode, String[] permissions) {
                        // Showing the permission explanation dialog also marks the request denied
                        // at once, so the download is reported as failed right away.
                        super.showPermissionDialog(activity, requestCode, permissions);
                        this.markDenied(requestCode);
                    }

                    @Override
                    public void markDenied(int reqId) {
                        super.markDenied(reqId);

                        switch (reqId) {
                            case 1: // 文件下载权限
                                // A bare attachment with only the file id and the FAILED state
                                // makes onDownloadResult set FAILED and bring the button back.
                                Attachment attach = new Attachment();
                                attach.setFileId(pendingPath);
                                attach.setFileState(Attachment.AttachmentState.FAILED.getValue());
                                onDownloadResult(pendingPath, attach);
                                break;
                        }
                    }
                },
                PermissionUtils.STORAGE_PERMISSIONS, 1, true);
    }

    /**
     * Time of the last accepted progress update, used to throttle redraws.
     */
    long lastProgressTime = 0;

    /**
     * 下载进度
     *
     * @param fileId
     * @param progress
     */
    @NotificationHandler(name = "DOWNLOAD_ATTACHMENT_PROGRESS")
    public void updateForDownload(String fileId, int progress) {
        // Drops updates for other files, zero progress, and updates under 20 ms after the last
        // accepted one, except 100, which always passes. E.g. 30 at t=0 is drawn, 31 at t=10 ms is
        // dropped, 100 at t=12 ms is drawn.
        if (fileId.equals(fileInfo.getFileId()) && progress != 0 && (System.currentTimeMillis() - lastProgressTime >= 20 || progress == 100)) {
            lastProgressTime = System.currentTimeMillis();
            updateProgress(progress);
        }
    }

    /**
     * 文件下载结果回调
     *
     * @param fileId
     * @param attachment
     */
    @NotificationHandler(name = "ON_FILE_DOWNLOADED")
    private void onFileDownload(String fileId, Attachment attachment) {
        onDownloadResult(fileId, attachment);
    }


    public void onDownloadResult(String fileId, Attachment attachment) {
        // The progress area is hidden before the file id check, so a result for another file also
        // hides it.
        setDownloadingVisible(false);
        if (!fileId.equals(fileInfo.getFileId())) {
            return;
        }
        // State mapping: NOT_EXIST_IN_SVR becomes NOT_IN_SERVER, READY with an existing file
        // becomes EXITS with the new local path, and anything else, including READY with the file
        // gone, becomes FAILED.
        fileInfo.setProgress(0);
        if (attachment.getFileState() == Attachment.AttachmentState.NOT_EXIST_IN_SVR.getValue()) {
            fileInfo.setState(UIFileInfo.State.NOT_IN_SERVER);
        } else if ((attachment.getFileState() == Attachment.AttachmentState.READY.getValue()) && FileUtils.fileExists(attachment.getFilePath())) {
            fileInfo.setState(UIFileInfo.State.EXITS);
            fileInfo.setLocalPath(attachment.getFilePath());
        } else {
            fileInfo.setState(UIFileInfo.State.FAILED);
        }

        // Refreshing here opens the file right away when it now exists locally.
        selectSessionTab();
    }

    public void selectSessionTab() {
        // The button label and the automatic open action follow from three facts: local presence,
        // an .apk name, and the MIME type of the display path.
        boolean isExists = fileInfo.existsLocally();
        boolean isApk = fileInfo.getFileName().endsWith(".apk");
        String type = FileUtils.getMimeType(fileInfo.getDisplayPath());
        isVideo = type.contains("video");
        // A local .apk shows install, a local video shows play, other local files show the
        // open-with-other-app text, and a missing file shows the download text with its formatted
        // size.
        actionButton.setText(isExists ?
                (isApk ? ResourceUtils.getString(R.string.install) :
                        ResourceUtils.getString(isVideo ? R.string.play : R.string.open_with_other_app)) :
                ResourceUtils.getString(R.string.fs_download_file, AppCommonUtils.formatFileSize(fileInfo.getSourceType())));
        // The tip is shown only for local files that are neither an installer nor a video.
        tipView.setVisibility(isExists && !isApk && !isVideo ? View.VISIBLE : View.GONE);
        sizeView.setVisibility(isExists ? View.VISIBLE : View.INVISIBLE);
        loadingLayout.setVisibility(View.GONE);

        if (isExists) {
            if (isApk) {
                // A local .apk goes straight to the default launcher.
                openFile(fileInfo.getDisplayPath(), 0);
            } else {
                if (type.contains("image")) {
                    // Images open in the single-photo viewer, after which openByType finishes this
                    // activity.
                    openFile(fileInfo.getDisplayPath(), 3);
                } else {
                    String ext = FileUtils.getExtension(fileInfo.getDisplayPath());
                    // The first character of the extension is dropped before asking QbSdk whether
                    // mode 1 or mode 2 supports it; an empty extension counts as unsupported and
                    // never reaches the substring.
                    boolean support = !ext.isEmpty() && (QbSdk.isSuportOpenFile(ext.substring(1, ext.length()), 1) || QbSdk.isSuportOpenFile(ext.substring(1, ext.length()), 2));
                    // Reader-supported files, unless they are videos the TBS player can take, show
                    // the loading area and go to the reader once X5 is ready; unsupported files
                    // just keep the button.
                    if (support && !canPlayVideoTbs()) {
                        loadingLayout.setVisibility(View.VISIBLE);
                        if (x5InitState == 0) {
                            loadingView.setText(ResourceUtils.getString(R.string.loading_file));
                            // The callback calls openScanShortcut only when view initialization
                            // reports true; otherwise the loading text stays and x5InitState remains
                            // 1.
                            QbSdk.initX5Environment(this, new QbSdk.PreInitCallback() {
                                @Override
                                public void onCoreInitFinished() {
                                    x5InitState = 1;
                                }

                                @Override
                                public void onViewInitFinished(boolean isX5Core) {
                                    if (isX5Core) {
                                        x5InitState = 2;
                                        openScanShortcut();
                                    }
                                    LogUtils.info("QB is X5 core:" + isX5Core);
                                }
                            });
                        } else if (x5InitState == 2) {
                            openScanShortcut();
                        } else {
                            LogUtils.info("QB status:" + x5InitState);
                        }
                    }
                }
            }
        }
    }

    public void openScanShortcut() {
        // A playable video only hides the loading area; otherwise the reader is opened unless the
        // last attempt returned 3, so a file the reader already refused is not retried.
        if (canPlayVideoTbs()) {
            loadingLayout.setVisibility(View.GONE);
        } else if (openResult != 3) {
            openFile(fileInfo.getDisplayPath(), 1);
        }
    }

    public boolean canPlayVideoTbs() {
        // Depends on isVideo from the latest selectSessionTab call.
        return isVideo && TbsVideo.canUseTbsPlayer(this);
    }

    /**
     * 打开文件
     *
     * @param path
     * @param openType
     */
    public void openFile(final String path, int openType) {
        // Empty paths are ignored without any hint.
        if (StringUtils.isEmpty(path)) {
            return;
        }

        // User files are decrypted on a background task into the file folder under the decryption
        // path, keeping their name; opening resumes on the main thread, and a null result shows
        // the corrupted-file hint instead.
        if (FileUtils.isUserFile(path)) {
            TaskExecutors.global().post(new Task() {
                @Override
                public void run() {
                    String fileName = FileUtils.getFileName(path);
                    String localRoot = FileUtils.getPath(FileUtils.PathType.Decryption) + "/file";
                    decryptedPath = FileUtils.decryptFile(path, localRoot, fileName);

                    TaskExecutors.mainThread().post(new Task() {
                        @Override
                        public void run() {
                            if (decryptedPath != null) {
                                openByType(decryptedPath, openType);
                            } else {
                                showHintView(ResourceUtils.getString(R.string.file_corrupted), false);
                            }
                        }
                    });
                }
            });
        } else {
            openByType(path, openType);
        }
    }

    public void openWithQbReader(String path) {
        JSONArray array = new JSONArray();

        // The repost item is offered only when the background check found the package absent;
        // while the check is pending (-1) or the package exists, the menu list stays empty.
        if(browserInstalled == 0) {
            JSONObject repostMenu = new JSONObject();
            repostMenu.put("id", repostMenuId);
            repostMenu.put("iconResId", R.drawable.a40_001);
            repostMenu.put("text", ResourceUtils.getString(R.string.repost_to_workmate));
            array.add(repostMenu);
        }

        // This activity's package and class name go into the menu data together with the items,
        // whose id handleIntent later matches.
        JSONObject menuData = new JSONObject();
        menuData.put("pkgName", PackageUtils.getPackageName(this));
        menuData.put("className", ChatFileActivity.class.getName());
        menuData.put("menuItems", array);

        HashMap<String, String> params = new HashMap<>();
        params.put("style", "1");
        params.put("local", "true");
        params.put("menuData", menuData.toJSONString());
        params.put("topBarBgColor", "#384046");

        // The callback tracks the reader's lifecycle: a close not preceded by an open finishes
        // this activity, and every close resets the flag for the next open.
        openResult = QbSdk.openFileReader(this, path, params, s -> {
            if("fileReaderOpened".equals(s)){
                readerOpened = true;
            }else if("fileReaderClosed".equals(s)){
                if(!readerOpened){
                    finish();
                }
                readerOpened = false;
            }
        });

        // The return code drives the placeholder: 2 clears the toolbar title and empties the
        // loading area, 3 removes the first child when more than one exists and shows the
        // unable-to-view text, and other values show the launch text for 1 or the loading text.
        if (openResult == 2) {
            toolbar.setTitle("");
            loadingLayout.removeAllViews();
        } else if (openResult == 3) {
            if(loadingLayout.getChildCount() > 1){
                loadingLayout.removeViewAt(0);
            }

            loadingView.setText(ResourceUtils.getString(R.string.unable_to_view_file_please_try_other_app));
        } else {
            loadingView.setText(ResourceUtils.getString(openResult == 1 ? R.string.launch_qq_browser : R.string.loading_file));
        }
    }

    public void openByType(String path, int openType){
        // Callers choose the mode: 1 from openScanShortcut, 2 from onClick for playable videos, 3
        // from selectSessionTab for images, and 0 for installers, the button and the menu.
        switch (openType) {
            case 1: // 使用QB浏览文件
                openWithQbReader(path);
                break;
            case 2: // 任意TBS视频
                TbsVideo.openVideo(this, path);
                break;
            case 3: // 浏览图片
                ActivityLauncher.openSinglePhotoWithType(this, path, "", 1, null, 0);
                finish();
                break;
            default: // 其它
                ActivityLauncher.openFile(this, path);
                break;
        }
    }
    /**
     * 请求下载
     */
    public void requestDownload() {
        // Sizes above 1024 * 1024 on a mobile connection need confirmation first: 2,000,000 asks,
        // while 1,048,576 downloads at once because the comparison is strict. The dialog attaches
        // to the current foreground activity.
        if (fileInfo.getSourceType() > 1024 * 1024 && AppCommonUtils.isMobileNetworkConnected()) {
            new TextDialog(YouduApp.getCurrentActivity())
                    .setText(ResourceUtils.getString(R.string.download_file_tip_in_3g))
                    .setPositiveText(ResourceUtils.getString(R.string.continue_download))
                    .setNegativeText(ResourceUtils.getString(R.string.cancel))
                    .setListener(new OnButtonClickListener() {
                        @Override
                        public void onClick(String text) {
                            // Only the continue label starts the download; cancel or any other
                            // text does nothing.
                            if (text.equals(ResourceUtils.getString(R.string.continue_download))) {
                                startDownload(fileInfo.getFileId(), fileInfo.getFileName(), fileInfo.getSelected());
                            }
                        }
                    })
                    .show();
        } else {
            startDownload(fileInfo.getFileId(), fileInfo.getFileName(), fileInfo.getSelected());
        }
    }

    private void repostFile() {
        // Reposting needs a local copy; once the attachment model has prepared the file,
        // shareMessage opens for the original session and message id.
        if (fileInfo != null && fileInfo.existsLocally()) {
            AppContext.instance.getModelManager().getAttachmentModel().removeFile(decryptedPath,
                    result -> ActivityLauncher.shareMessage(context, sessionId, msgId, 7));
        } else {
            showHintView(ResourceUtils.getString(R.string.unable_to_repost_undownloaded_file), false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The more menu appears only when the activity was launched with a session id and a
        // positive message id.
        if (!StringUtils.isEmpty(sessionId) && msgId > 0) {
            getMenuInflater().inflate(R.menu.menu_more, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home finishes without further checks, and both branches still reach the superclass
            // handler.
            case android.R.id.home:
                finish();
                break;
            case R.id.system_more:
                List<String> items = new ArrayList<>();
                items.add(ResourceUtils.getString(R.string.repost_to_workmate));
                // The open-with-other-app item exists only for local files, and the click handler
                // checks again before using the default launcher.
                if (fileInfo.existsLocally()) {
                    items.add(ResourceUtils.getString(R.string.open_with_other_app));
                }
                ListDialog dialog = new ListDialog(this, items);
                dialog.setItemClickListener(text -> {
                    // The /out_side value is skipped, so it triggers neither action.
                    if (!text.equals("/out_side")) {
                        if (ResourceUtils.getString(R.string.repost_to_workmate).equals(text)) {
                            repostFile();
                        } else if (ResourceUtils.getString(R.string.open_with_other_app).equals(text)) {
                            if (fileInfo.existsLocally()) {
                                openFile(fileInfo.getDisplayPath(), 0);
                            }
                        }
                    }
                });
                dialog.show();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    @NotificationHandler(name = "NOTIFICATION_REPOST_FINISH")
    void onRepostFinish(){
        showHintView(ResourceUtils.getString(R.string.sent), true);
    }

    @NotificationHandler(name = "ADD_FAV_MSG_RESULT")
    private void onAddFavMsgResult(int result) {
        // Each known result code shows its own hint; codes outside 0 to 4 show nothing.
        switch (result) {
            case 0:
                showHintView(ResourceUtils.getString(R.string.add_to_favourites_failed), false);
                break;
            case 1:
                showHintView(ResourceUtils.getString(R.string.add_to_favourites_success), true);
                break;
            case 2:
                showHintView(ResourceUtils.getString(R.string.add_favourite_failed_session_not_exists), false);
                break;
            case 3:
                showHintView(ResourceUtils.getString(R.string.add_favourite_failed_msg_not_exists), false);
                break;
            case 4:
                showHintView(ResourceUtils.getString(R.string.already_in_favorites), true);
                break;
        }
    }

    @NotificationHandler(name = "NONOTIFICATION_REVOCATION_MESSAGE")
    private void onRevocationMessage(Integer status, MessageInfo message) {
        // Reacts only to status 0 for exactly this message in this session; confirming the dialog
        // closes the viewer.
        if (status == 0 && message != null && !StringUtils.isEmpty(sessionId) && msgId > 0 && message.getSessionId().equals(sessionId) && message.getMsgId() == msgId) {
            showConfirm(ResourceUtils.getString(R.string.msg_recalled), btn -> {
                if (btn.equals(ResourceUtils.getString(R.string.determine))) {
                    finish();
                }
            }, ResourceUtils.getString(R.string.determine));
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        // After the reader returned 1, leaving the foreground ends this activity as well.
        if(openResult == 1){
            finish();
        }
    }
}
