/*
 * Runs a QR code scanning screen whose decoded text, from the camera or from an image picked in the
 * album, goes through processQrcode. Camera results arrive in onScanResult(Intent) and album picks
 * in onActivityResult; both end in processQrcode. That method either returns the text to the caller
 * or, depending on its form, validates and applies server info, opens a web page or meeting, shows
 * the raw text, or starts a scan-code request. The scan-code request is answered later through the
 * kNotificationScanCode handler. captureManager receives the activity lifecycle calls in order, and
 * the onResume() then decode() pair is repeated wherever scanning must carry on after a rejected
 * result.
 */
package im.xinda.youdu.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.journeyapps.barcodescanner.CaptureManager;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.item.ContactInfo;
import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.concurrent.TaskExecutors;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.model.QrCodeModel;
import im.xinda.youdu.model.SettingsModel;
import im.xinda.youdu.ui.navigation.ActivityLauncher;
import im.xinda.youdu.ui.widget.LoadingDialog;
import im.xinda.youdu.utils.AppCommonUtils;
import im.xinda.youdu.utils.ResourceUtils;

/**
 * The CaptureManager.ResultListener interface contributes onScanResult(Intent), and captureManager
 * is given this activity as its argument in onCreate.
 */
public class CaptureQrcodeActivity extends BaseActivity implements CaptureManager.ResultListener {


    private CaptureManager captureManager;
    private CompoundBarcodeView barcodeView;
    /**
     * Kept so the anonymous Task bodies and launcher calls can reach the activity without writing
     * CaptureQrcodeActivity.this.
     */
    private Context context=this;
    private Bitmap frameBitmap;

    /**
     * Read from the "type" extra. A value of 2 lets finishWithResult return content, and 1
     * requires the code to carry server info.
     */
    private int scanType;
    private Intent launchIntent;
    /**
     * When true, processQrcode only hands the text back to the caller and skips all other
     * handling.
     */
    private boolean needResult=false;
    private LoadingDialog loadingDialog;
    /**
     * Set when logout starts, so onLogout can keep the loading dialog visible for at least one
     * second.
     */
    private long logoutStartTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // barcodeView and launchIntent are assigned only in initViews and handleIntent, so both
        // must have run before this line or null is passed here.
        captureManager = new CaptureManager(this, barcodeView);
        captureManager.setResultListener(this);
        captureManager.initializeFromIntent(launchIntent, savedInstanceState);
        frameBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.a12400_001);
        barcodeView.getViewFinder().setFrameBitmap(frameBitmap);

        // The two decoded drawables are handed to the view finder through its frame and laser setters.
        barcodeView.getViewFinder().setLaserBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.a12400_002));
    }

    @Override
    public boolean handleIntent(Intent intent) {
        this.launchIntent = intent;
        this.scanType = intent.getIntExtra("type", -1);
        needResult=intent.getBooleanExtra("needResult",false);

        // Returns true only when the "type" extra is absent or is literally -1.
        return this.scanType == -1;
    }

    @Override
    public int getLayoutId() {
        return R.layout.qrcode_scan;
    }


    @Override
    public void applyOptions(ToolbarConfig toolbar) {
        toolbar.showToolbar = true;
        toolbar.title = ResourceUtils.getString(R.string.scan_it);
        toolbar.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void initViews() {
        barcodeView = (CompoundBarcodeView) findViewById(R.id.barcodeView);


    }

    @Override
    public void initData() {
    }

    @Override
    public void loadData() {

    }


    @Override
    protected void onResume() {
        super.onResume();

        // The same onResume() then decode() pair is used after a rejected scan to resume capture.
        captureManager.onResume();
        captureManager.decode();
    }

    @Override
    protected void onPause() {
        super.onPause();

        captureManager.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        captureManager.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        captureManager.onSaveInstanceState(outState);
    }


    @Override
    public boolean onNavigationClick() {
        onBackPressed();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_chat_preview, menu);
        MenuItem item = menu.findItem(R.id.perview_selected);
        item.setTitle(ResourceUtils.getString(R.string.gallery));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.perview_selected:
                // The final argument 2 is the request code matched in onActivityResult.
                ActivityLauncher.openAlbumWithText(this, true, 1, false, ResourceUtils.getString(R.string.determine), 2);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The barcode view gets the key first, and the activity sees it only if the view does not
        // consume it.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }


    @Override
    public void onScanResult(Intent intent) {
        // The Intent is parsed as if it were an activity result with REQUEST_CODE and RESULT_OK.
        // Null results and results with null contents are ignored, so nothing happens for them.
        IntentResult intentResult = IntentIntegrator.parseActivityResult(IntentIntegrator.REQUEST_CODE, RESULT_OK, intent);
        if (intentResult != null) {
            if (intentResult.getContents() != null) {
                processQrcode(intentResult.getContents());
            }
        }
    }

    private void finishWithResult(String result){
        // Makes repeat calls harmless: once finish() has run, later calls neither set a result nor
        // finish again.
        if(isFinishing()){
            return;
        }
        // Only the type-2 flow returns data. Every other type simply finishes with no result
        // Intent.
        if(this.scanType==2&&result!=null) {
            Intent intent = new Intent();
            intent.putExtra("content",result);

            setResult(RESULT_OK,intent);
        }
        finish();
    }

    protected void processQrcode(String content) {

        AppCommonUtils.vibrate(200L);

        if(needResult){
            // Empty content under needResult does nothing, so the screen stays open with capture
            // paused by whatever state captureManager is in.
            if(!StringUtils.isEmpty(content)) {
                Pair<Integer, Integer> positions = AppCommonUtils.findTokenPlaceholder(content);
                if (positions != null) {
                    // Put the token placeholder in place and resolve it off the main thread
                    TaskExecutors.global().post(new Task() {
                        @Override
                        protected void run() throws Exception {
                            // The span between the two positions is replaced by the URL-encoded
                            // "$token$". For example, content "a?t=XYZ&b" with positions (4,7)
                            // becomes "a?t=" + encoded placeholder + "&b" before resolveToken runs
                            // on the background thread.
                            String token = QrCodeModel.resolveToken(content.substring(0, positions.first) + AppCommonUtils.urlEncodeUtf8("$token$") + content.substring(positions.second, content.length()));
                            // finishWithResult touches activity state, so it is posted back to the
                            // main thread.
                            TaskExecutors.mainThread().post(new Task() {
                                @Override
                                protected void run() throws Exception {
                                    finishWithResult(token);
                                }
                            });
                        }
                    });
                } else {
                	finishWithResult(content);
                }

            }
        }else {
            Pair<Integer, ContactInfo> result = null;
            String hintMessage = null;
            if (StringUtils.isServerUrl(content)) {
                result = AppContext.instance.getModelManager().getServerModel().checkServer(content, true);
                // Only codes 0, 1 and 2 produce a hint. Any other code leaves hintMessage null,
                // and with scanType other than 1 the text then falls through to the generic
                // handling below.
                switch (result.first) {
                    case 0:
                        hintMessage = buildServerInfoText(result.second);
                        break;
                    case 1:
                        hintMessage = ResourceUtils.getString(R.string.invalid_server_info);
                        break;
                    case 2:
                        hintMessage = ResourceUtils.getString(R.string.same_server_info);
                        break;
                }
            } else if (scanType == 1) {
                hintMessage = ResourceUtils.getString(R.string.no_server_info_in_this_qrcode);
            }
            // With scanType 1, content that is not a valid server URL never reaches the web,
            // meeting or display branches, even when no hint was built.
            if (scanType == 1 || hintMessage != null) {
                if (hintMessage != null) {
                    if (result != null && result.first == 0) {
                    	final ContactInfo cinfo=result.second;
                        showConfirm(hintMessage, choice -> {
                            // The cancel choice is recognised by comparing its label text, so both
                            // labels must come from the same string resources passed in the array
                            // below.
                            if (choice.equals(ResourceUtils.getString(R.string.cancel))) {
                                captureManager.onResume();
                                captureManager.decode();
                            } else {
                                AppContext.instance.getModelManager().getServerModel().saveServer(content, cinfo);
                                selectSessionTab();
                            }
                        }, new String[]{ResourceUtils.getString(R.string.determine), ResourceUtils.getString(R.string.cancel)});
                    } else {
                        showConfirm(hintMessage, choice -> {
                            captureManager.onResume();
                            captureManager.decode();
                        }, new String[]{ResourceUtils.getString(R.string.confirm)});
                    }
                }
            } else {
                // Order matters here: anything with an http scheme opens as a web page before the
                // scan-code and meeting checks are tried.
                if (AppCommonUtils.hasHttpScheme(content)) {
                    ActivityLauncher.openWebUrl(context, content);
                    finishWithResult("");
                } else if (StringUtils.isQrCodeUrl(content)) {
                    if (loadingDialog == null) {
                        loadingDialog = new LoadingDialog(this);
                    }
                    loadingDialog.show(ResourceUtils.getString(R.string.analyzing_qrcode));
                    // The activity stays open here. The outcome arrives in onScan, which dismisses
                    // this dialog.
                    AppContext.instance.getModelManager().getServerModel().scanQrCode(content);
                } else if (StringUtils.isMeetingUrl(content)) {
                    ActivityLauncher.openMeeting(context, AppCommonUtils.decodeBase64Suffix(content, "youdu_meeting://"), 1, null, false);
                    finishWithResult("");
                } else if (!StringUtils
                        .isEmpty(content)) {
                    ActivityLauncher.openQrcodeDisplay(this, content);
                    finishWithResult("");
                } else {
                    // This is reached for empty content, including an album image where
                    // decodeQrCode returned null.
                    showAlert(ResourceUtils.getString(R.string.no_qrcode_found_in_picture));
                }
            }

        }
    }

    /**
     * Joins the non-empty fields, each as "label: value", and inserts a newline only when
     * something is already written. For example, title "A" and email "80" with the rest empty give
     * "<enterprise_name>: A\n<port_str>: 80".
     */
    private String buildServerInfoText(ContactInfo info) {

        StringBuilder result = new StringBuilder();

        if (!StringUtils.isEmpty(info.title)) {
            result.append(ResourceUtils.getString(R.string.enterprise_name)).append(": ").append(info.title);
        }
        if (!StringUtils.isEmpty(info.name)) {
            if (result.length() > 0) {
                result.append("\n");
            }
            result.append(ResourceUtils.getString(R.string.external_address)).append(": ").append(info.name);
        }
        if (!StringUtils.isEmpty(info.phone)) {
            if (result.length() > 0) {
                result.append("\n");
            }
            result.append(ResourceUtils.getString(R.string.internal_address)).append(": ").append(info.phone);
        }
        if (!StringUtils.isEmpty(info.email)) {
            if (result.length() > 0) {
                result.append("\n");
            }
            result.append(ResourceUtils.getString(R.string.port_str)).append(": ").append(info.email);
        }
        return result.toString();
    }

    private void selectSessionTab() {
        if (!SettingsModel.isAuthed()) {
            ActivityLauncher.openLoginAsLogout(this);
            finishWithResult("");
        } else {
            // disableCancel runs only when the dialog is created here. A dialog already created by
            // the scan-code path keeps its original cancel setting.
            if (loadingDialog == null) {
                loadingDialog = new LoadingDialog(this);
                loadingDialog.disableCancel();
            }
            loadingDialog.show(ResourceUtils.getString(R.string.logining_out));
            logoutStartTime = System.currentTimeMillis();
            // This branch runs only when isAuthed() was true, so the flag is set to true.
            LoginActivity.needLoginAgain =SettingsModel.isAuthed();
            SettingsModel.getInstance().logout();
        }
    }

    @NotificationHandler(name = "onLogoutResult")
    private void onLogout(int type) {
        if (loadingDialog != null) {
            // Pads the wait to one second from logoutStartTime. A logout that took 300 ms is
            // delayed 700 ms, and one that took 1500 ms gives -500, which Math.max clamps to 0.
            long duration = System.currentTimeMillis() - logoutStartTime;
            final long delayMillis = 1000 - duration;

            TaskExecutors.mainThread().postDelayed(new Task() {
                @Override
                public void run() {
                    loadingDialog.dismissIfShowing();
                    ActivityLauncher.openLoginAsLogout(context);
                }
            }, Math.max(0L, delayMillis));
        }
    }

    @NotificationHandler(name = "kNotificationScanCode")
    void onScan(boolean result, int type, String uid) {
        // Assumes loadingDialog is non-null, which holds when this follows requestScanCode in
        // processQrcode, since the dialog is created just before that call.
        loadingDialog.dismissIfShowing();
        // A type of -1 is checked first, then an empty uid, and only after both is the result flag
        // consulted. Every failure resumes capture and shows a hint instead of finishing.
        if (type == -1) {
            captureManager.onResume();
            captureManager.decode();
            showHintView(ResourceUtils.getString(R.string.unrecognized_qr_code), false);
        } else if (StringUtils.isEmpty(uid)) {
            captureManager.onResume();
            captureManager.decode();
            showHintView(ResourceUtils.getString(R.string.require_login_info_failed_please_retry), false);
        } else {
            if (result) {
                ActivityLauncher.openConfirmLogin(this, type, uid);
                finishWithResult("");
            } else {
                captureManager.onResume();
                captureManager.decode();
                showHintView(ResourceUtils.getString(R.string.server_error_please_retry), false);
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 2: {
                    // The album returns its pick count in "size" and the first file path in
                    // "path0". A count of 0 means nothing was chosen, and the method does nothing.
                    int count = data.getIntExtra("size", 0);
                    if (count != 0) {
                        String filePath = data.getStringExtra("path0");
                        String qrcodeContent = QrCodeModel.decodeQrCode(filePath);
                        if (qrcodeContent == null) {
                            // Mapping null to "" sends undecodable images into processQrcode's
                            // empty-content handling instead of passing null into its string
                            // checks.
                            qrcodeContent = "";
                        }
                        processQrcode(qrcodeContent);
                    }
                    break;
                }
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
