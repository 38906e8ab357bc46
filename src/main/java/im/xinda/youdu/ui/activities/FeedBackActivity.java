/*
 * Builds a feedback screen where the user types a message and attaches up to three screenshots,
 * then sends both with the app log file through RequestModel.submitFeedback. The selectedImagePaths
 * list and the child views of screenshotsContainer are kept in step: thumbnails sit first, in the
 * order they were picked, and the add-image button follows them while fewer than three are chosen.
 * selectSessionTab re-checks that layout after every change. The submit button sits in the toolbar
 * menu. It uses the account's mobile number if one is set, or else asks for a contact through
 * FeedbackDialog. The FEEDBACK_NOTIFICATION handler reports the result and resets the whole form.
 */
package im.xinda.youdu.ui.activities;

import android.app.Activity;
import android.content.Intent;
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

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.model.RequestModel;
import im.xinda.youdu.storage.AccountInfo2;
import im.xinda.youdu.ui.dialog.FeedbackDialog;
import im.xinda.youdu.ui.widget.ColorGradButton;
import im.xinda.youdu.ui.widget.LoadingDialog;
import im.xinda.youdu.utils.ResourceUtils;
import im.xinda.youdu.graphics.ImageUtils;
import im.xinda.youdu.ui.navigation.ActivityLauncher;

import java.util.ArrayList;
import java.util.List;

public class FeedBackActivity extends BaseActivity {

    /**
     * Side length in pixels of each square thumbnail, set to an eighth of the screen width (a
     * 1080-pixel-wide screen gives 135).
     */
    public int imageSize;
    LoadingDialog loadingDialog;
    RequestModel userSession;
    /**
     * The add-image tile, or null when it is not in the container; selectSessionTab uses null to
     * decide whether it must create a new one.
     */
    ImageView addImageButton;
    LinearLayout.LayoutParams imageLayoutParams;

    private LinearLayout screenshotsContainer;
    private ColorGradButton submitButton;
    private EditText contentEdit;
    private FeedbackDialog contactDialog;

    private AccountInfo2 userStorage;
    private List<String> selectedImagePaths;


    /**
     * Tapping a thumbnail removes it. The view's tag holds the path that addImageView stored, so
     * the matching entry leaves selectedImagePaths and the add tile can reappear.
     */
    View.OnClickListener removeImageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            screenshotsContainer.removeView(v);
            String imagePath = (String) v.getTag();
            removeImage(imagePath);
            selectSessionTab();
        }
    };

    View.OnClickListener addImageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tells the album how many more images may be picked, for example 3 - 1 = 2 when one
            // is already attached; 4098 is the request code onActivityResult checks.
            int selectedCount = 3 - selectedImagePaths.size();
            ActivityLauncher.openAlbumWithText(FeedBackActivity.this, false, selectedCount, false,
                    ResourceUtils.getString(R.string.determine), 4098);
        }
    };


    @Override
    public boolean handleIntent(Intent intent) {
        // The list must exist before initData calls selectSessionTab, which reads its size.
        selectedImagePaths = new ArrayList<>();
        userSession = RequestModel.create();
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.feedback;
    }

    @Override
    public void applyOptions(ToolbarConfig config) {
        config.showToolbar = true;
        config.title = ResourceUtils.getString(R.string.suggestions);
        config.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void initViews() {
        contentEdit = (EditText) findViewById(R.id.feedbackContent);
        screenshotsContainer = (LinearLayout) findViewById(R.id.llScreenShotsContainer);

    }

    @Override
    public void initData() {

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        userStorage = AppContext.instance.getModelManager().getAccountInfo();
        imageSize = dm.widthPixels / 8;
        imageLayoutParams = new LinearLayout.LayoutParams(imageSize, imageSize);
        // The left margin is in raw pixels and is shared by every thumbnail and the add tile.
        imageLayoutParams.leftMargin = 10;
        // Puts the add tile into the still-empty container at index 0.
        selectSessionTab();


        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                boolean isEmpty = StringUtils.isEmpty(editable.toString());
                // Keeps submit enabled only while the message is non-empty.
                submitButton.setEnabled(!isEmpty);
            }
        });

    }

    @Override
    public void loadData() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 4098 && data!= null && resultCode == Activity.RESULT_OK) {
            // The album returns a count plus keys path0 to path(size-1); a missing count defaults
            // to 0, so nothing is added.
            int size = data.getIntExtra("size", 0);
            ArrayList<String> activityPaths = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                activityPaths.add(data.getStringExtra("path" + i));
            }
            addImages(activityPaths);
        }
    }

    private void addImages(List<String> paths) {
        for (String imagePath : paths) {
            // Skips paths that are already attached, so picking the same image twice does not
            // create a second thumbnail.
            if (!selectedImagePaths.contains(imagePath)) {
                addImageView(imagePath);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_feedback, menu);
        submitButton = (ColorGradButton) MenuItemCompat.getActionView(menu.findItem(R.id.actionSubmit)).findViewById(R.id.submitBtn);
        // Both ids fall back to "0" when no account info is available.
        String buin = "0";
        String gid = "0";
        if (userStorage != null) {
            buin = String.valueOf(userStorage.getBuin());
            gid = String.valueOf(userStorage.getGid());
        }

        submitButton.setEnabled(false);
        // Copied into new locals because the click lambdas below can capture only effectively
        // final variables.
        String bpin = buin;
        String uid = gid;
        submitButton.setOnClickListener(v -> {
            String contact = contentEdit.getText().toString();

            if (StringUtils.isEmpty(contact)) {
                showHintView(ResourceUtils.getString(R.string.say_sth), false);
            } else {
                // Disabled while sending so the same feedback is not submitted twice; the
                // notification handler or dismissing the dialog turns it back on.
                submitButton.setEnabled(false);
                if (userStorage != null && !StringUtils.isEmpty(userStorage.getMobile())) {
                    submitFeedback(bpin, uid, contact, userStorage.getMobile());
                } else {
                    // The dialog and its listener are built only on the first use and then reused
                    // on later clicks.
                    if (contactDialog == null) {
                        contactDialog = new FeedbackDialog(this);
                        contactDialog.setListener(mobile -> {
                            submitFeedback(bpin, uid, contentEdit.getText().toString(), mobile);
                        });
                    }
                    contactDialog.setNumericInput(true);
                    contactDialog.setIconRes(R.drawable.a18401_001);
                    contactDialog.setTitleText(ResourceUtils.getString(R.string.leave_contact_to_us));
                    contactDialog.setHintText(ResourceUtils.getString(R.string.phonenum_or_qq_num));
                    contactDialog.setOnDismissListener(dialog -> submitButton.setEnabled(true));
                    contactDialog.show();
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
    void onFeedBackNotification(boolean success) {
        // loadingDialog was created and shown by submitFeedback before this result arrives.
        loadingDialog.dismissIfShowing();
        if (success) {
            showHintView(ResourceUtils.getString(R.string.feedback_sent_successfully), true);
        } else {
            showHintView(getString(R.string.failed_to_send_feedback), false);
        }
        contentEdit.setText("");
        selectedImagePaths.clear();
        screenshotsContainer.removeAllViews();
        // Cleared after removeAllViews so selectSessionTab builds and inserts a fresh add tile at
        // index 0.
        addImageButton = null;
        selectSessionTab();
        submitButton.setEnabled(true);
    }


    private void addImageView(String imagePath) {

        selectedImagePaths.add(imagePath);


        // 截图
        ImageView image = new ImageView(this);
        image.setImageBitmap(ImageUtils.loadChatBitmap(imagePath));
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setTag(imagePath);
        // Inserted at childCount - 1, which places it just before the add tile that is last. For
        // example, with one thumbnail and the add tile present, the new image goes to index 1.
        screenshotsContainer.addView(image, screenshotsContainer.getChildCount() - 1, imageLayoutParams);
        image.setOnClickListener(removeImageListener);
        selectSessionTab();
    }

    private void removeImage(String imagePath) {

        selectedImagePaths.remove(imagePath);

        // 添加图片
        selectSessionTab();
    }


    /**
     * Keeps the add tile's presence in line with the count. Below three images it is created only
     * if none exists, at index size, which is right after the thumbnails. At three it is removed
     * and set to null.
     */
    private void selectSessionTab() {
        if (selectedImagePaths.size() < 3 && addImageButton == null) {
            addImageButton = new ImageView(this);
            addImageButton.setImageResource(R.drawable.a18400_001);
            addImageButton.setOnClickListener(addImageListener);


            screenshotsContainer.addView(addImageButton, selectedImagePaths.size(), imageLayoutParams);
        } else if (selectedImagePaths.size() >= 3) {
            screenshotsContainer.removeView(addImageButton);
            addImageButton = null;
        }
    }

    private void submitFeedback(String bpin, String uid, String contact, String mobile) {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.show(ResourceUtils.getString(R.string.submiting_dots));
        // Sends the log file path and all selected image paths with the message; the result comes
        // back through onFeedBackNotification.
        userSession.submitFeedback(bpin, uid, LogUtils.getLogFilePath(), selectedImagePaths, contact, mobile);
    }
}
