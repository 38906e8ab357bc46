/*
 * Collects feedback text and up to three screenshots and submits them through a ServiceModel.
 * Typing enables the submit button, which lives in the toolbar menu's action view. On submit, an
 * account with a mobile number sends at once; otherwise an optional numeric contact is asked for
 * first. sendFeedback shows a loading dialog and passes the account buin and gid, the current log
 * file, the selected paths, the text and the contact to sendFeedBackInfo. The
 * FEEDBACK_NOTIFICATION handler then resets the form. selectedPaths and the children of
 * screenshotsContainer are kept in step, with thumbnails first and the add button last.
 */
package im.xinda.youdu.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.MenuItemCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import im.xinda.youdu.dialog.InputDialog;
import im.xinda.youdu.entity.YDAccountInfo;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.helper.ImageHelper;
import im.xinda.youdu.helper.Navigator;
import im.xinda.youdu.lib.log.LogUtil;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.model.ModelProvider;
import im.xinda.youdu.model.ServiceModel;
import im.xinda.youdu.model.ServiceModelImpl;
import im.xinda.youdu.utils.BaseActivity;
import im.xinda.youdu.widget.ColorGradButton;
import im.xinda.youdu.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

public class FeedBackActivity extends BaseActivity {

    private EditText contentEdit;
    private ColorGradButton submitButton;
    private LinearLayout screenshotsContainer;
    /**
     * Side length in pixels of each square thumbnail and of the add button, set to one eighth of
     * the screen width.
     */
    public int iconSize;
    LinearLayout.LayoutParams thumbLayoutParams;
    /**
     * File paths of attached screenshots, in insertion order, at most three; the list itself is
     * passed to the feedback service.
     */
    private List<String> selectedPaths;
    /**
     * Add button view, or null while it is not in the container; markSessionRead uses null to
     * decide whether to create it.
     */
    ImageView addButton;
    private InputDialog contactDialog;
    ServiceModel feedbackService;
    private YDAccountInfo accountInfo;
    LoadingDialog loadingDialog;

    @Override
    public boolean handleIntent(Intent intent) {
        // The path list and the service are created here, so the other methods rely on
        // handleIntent having run first.
        selectedPaths = new ArrayList<>();
        feedbackService = new ServiceModelImpl();
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.feedback;
    }

    @Override
    public void initSetting(ActivitySetting settings) {
        settings.showToolbar = true;
        settings.title = "意见反馈";
        settings.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void findViewIds() {
        contentEdit = (EditText) findViewById(R.id.feedbackContent);
        screenshotsContainer = (LinearLayout) findViewById(R.id.llScreenShotsContainer);
    }

    @Override
    public void bindDataAndSetListeners() {
        //获取宽度,以得到图片的大小
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        accountInfo = ModelProvider.getModelMgr().getYdAccountInfo();

        // Example: a 1080 px wide screen gives 135 px square thumbnails, each with a 10 px left
        // margin.
        iconSize = dm.widthPixels / 8;
        thumbLayoutParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        thumbLayoutParams.leftMargin = 10;
        //实例化后手动出现添加按钮
        markSessionRead();
        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The button is enabled only while the text is non-empty.
                boolean enable = true;
                if (im.xinda.youdu.lib.utils.StringUtils.isEmptyOrNull(s.toString())) {
                    enable = false;
                }
                submitButton.setEnabled(enable);
                submitButton.setFocus(enable);
            }
        });
    }

    @Override
    public void setPart() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 4098 is the same request code the add button uses to open the album; the result carries
        // a "size" count and extras "path0" to "path{size-1}".
        if(requestCode == 4098 && data != null &&
                resultCode == RESULT_OK) {//选择图片
            int size = data.getIntExtra("size", 0);
            List<String> list = new ArrayList<String>();
            for(int i = 0; i < size; i++) {
                list.add(data.getStringExtra("path" + i));
            }
            addPaths(list);
        }
    }

    private void addPaths(List<String> paths) {
        for (String path : paths) {
            // Paths already attached are skipped; because addImage appends to selectedPaths, a
            // path repeated within one result is also attached only once.
            if (selectedPaths.contains(path)) {
                continue;
            }
            addImage(path);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_feedback, menu);

        MenuItem item = menu.findItem(R.id.actionSubmit);
        View actionView = MenuItemCompat.getActionView(item);
        // submitButton is only assigned here, once the menu exists, and starts disabled until text
        // is typed.
        submitButton = (ColorGradButton) actionView.findViewById(R.id.submitBtn);

        // Without account info, buin and gid are sent as "0".
        String temp1 = "0";
        String temp2 = "0";
        if (accountInfo!=null) {
            temp1 = String.valueOf(accountInfo.getBuin());
            temp2 = String.valueOf(accountInfo.getGid());
        }
        submitButton.setEnabled(false);
        final String buin = temp1;
        final String gid = temp2;
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String content = contentEdit.getText().toString();
                if (im.xinda.youdu.lib.utils.StringUtils.isEmptyOrNull(content)) {
                    showHint(getResources().getString(R.string.write_some_thing), false);
                } else {
                    // The button is disabled while a submission is in progress and is turned back
                    // on by the contact dialog's dismiss listener or by the feedback notification.
                    submitButton.setEnabled(false);
                    submitButton.setFocus(false);
                    //展示弹框的逻辑是 : 如果系统没有 手机号 则要求填写 如果有则直接发送反馈，不在捞这个联系方式
                    if (null != accountInfo && !im.xinda.youdu.lib.utils.StringUtils.isEmptyOrNull(accountInfo.getMobile())) {
                        sendFeedback(buin, gid, content, accountInfo.getMobile());
                    } else {
                        if (null == contactDialog) {
                            contactDialog = new InputDialog(FeedBackActivity.this);
                            contactDialog.setDialogButtonClick(new InputDialog.OnDialogButtonClick() {
                                @Override
                                public boolean onConfirm(String text) {
                                    sendFeedback(buin, gid, contentEdit.getText().toString(), text);
                                    return true;
                                }
                            });
                        }
                        contactDialog.setIsNumeric(true);
                        contactDialog.setIcon(R.drawable.a18401_001);
                        contactDialog.setTitle("请输入您的联系方式(可选)\n(如有必要，我们将联系您定位问题)");
                        contactDialog.setHint(getResources().getString(R.string.
                                feedback_contact_info));
                        // Whenever the contact dialog closes, the submit button is turned back on.
                        contactDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                submitButton.setEnabled(true);
                                submitButton.setFocus(true);
                            }
                        });
                        contactDialog.show();
                    }

                }
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }





    @NotificationHandler(name = "FEEDBACK_NOTIFICATION")
    void onFeedBackNotification(boolean result) {
        // The form is reset after both success and failure: text cleared, attachments dropped and
        // all thumbnails removed.
        loadingDialog.dismiss();
        if (result) {
            showHint("您的反馈已经成功发送，感谢您的关注与支持", true);
        } else {
            showHint(getString(R.string.faile_to_feedback), false);
        }
        contentEdit.setText("");
        selectedPaths.clear();
        screenshotsContainer.removeAllViews();
        // Clearing addButton after removeAllViews lets markSessionRead add a fresh add button at
        // index 0.
        addButton = null;
        markSessionRead();
        submitButton.setEnabled(true);
        submitButton.setFocus(true);
    }

    View.OnClickListener removeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
                    // The thumbnail's tag holds its path, so the view and its list entry are
                    // removed together; markSessionRead then restores the add button if it was
                    // hidden.
                    screenshotsContainer.removeView(v);
                    String path = (String) v.getTag();
                    removeImage(path);
                    markSessionRead();


        }
    };

    View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // The album limit is the number of free slots. Example: with two images attached, at
            // most one more can be picked.
            int size = 3 - selectedPaths.size();
            Navigator.gotoAlbum(FeedBackActivity.this, false, size, false, "确定", 4098);

        }
    };

    private void addImage(String filePath) {
        selectedPaths.add(filePath);

        final ImageView imageView = new ImageView(this);

        Bitmap bitmap = ImageHelper.getChatThumbnail(filePath);
        imageView.setImageBitmap(bitmap);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setTag(filePath);

        // The thumbnail goes just before the last child, which is the add button at this point.
        // Example: with one thumbnail and the add button, the childCount is 2, so the new image
        // lands at index 1 and the button moves to index 2.
        screenshotsContainer.addView(imageView, screenshotsContainer.getChildCount() - 1, thumbLayoutParams);
        imageView.setOnClickListener(removeClickListener);

        // After the third image this call removes the add button.
        markSessionRead();
    }

    private void removeImage(String filePath) {
        selectedPaths.remove(filePath);
        markSessionRead();
    }

    // shows the add button while fewer than 3 images are selected, hides it otherwise
    private void markSessionRead() {
        // The button is inserted at index selectedPaths.size(), right after the thumbnails.
        // Example: removing one of three images leaves two, so the button returns at index 2.
        if (selectedPaths.size() < 3 && addButton == null) {
            addButton = new ImageView(this);
            addButton.setImageResource(R.drawable.a18400_001);
            addButton.setOnClickListener(addClickListener);
            screenshotsContainer.addView(addButton, selectedPaths.size(), thumbLayoutParams);
        } else if (selectedPaths.size() >= 3) {
            screenshotsContainer.removeView(addButton);
            addButton = null;
        }

    }

    /**
     * The loading dialog is created on first use and is dismissed by the FEEDBACK_NOTIFICATION
     * handler once the service reports a result.
     */
    private void sendFeedback(String buin, String gid, String content, String contact) {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.show("正在提交..");
        feedbackService.sendFeedBackInfo(buin, gid, LogUtil.getCurrentLogFile(), selectedPaths,
                content, contact);
    }








}
