/*
 * Offers a file picker that lists storage locations and opens either a storage picker or a
 * directory browser for the one tapped. The current selection lives in two static lists shared
 * with the browser activity: app File objects in selectedFiles and local paths in selectedPaths.
 * The selected count is the sum of both lists, and it drives the send button label, the browse
 * button colour and the limit check. A list of the selected items can slide in from the bottom and
 * back out. Sending returns both lists in a result intent, and onDestroy empties them so the next
 * picker starts with nothing selected.
 */
package im.xinda.youdu.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.item.LabeledOption;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.ui.adapter.FileSelectorAdapter;
import im.xinda.youdu.ui.adapter.MenuItemAdapter;
import im.xinda.youdu.ui.navigation.ActivityLauncher;
import im.xinda.youdu.ui.utils.IntentBuilder;
import im.xinda.youdu.ui.utils.ViewAnimations;
import im.xinda.youdu.ui.widget.ColorGradButton;
import im.xinda.youdu.utils.File;
import im.xinda.youdu.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

public class SDCardActivity extends BaseActivity implements View.OnClickListener {
    private ListView storageListView;
    private Button browseButton;
    private ListView fileListView;
    private boolean showingSelected;
    /**
     * Static so SDCardFileActivity can add and remove paths directly. addPath keeps it free of
     * duplicates.
     */
    public static ArrayList<String> selectedPaths = new ArrayList<>();
    /**
     * Entries are matched by getMessageAttachmentId, not by reference.
     */
    public static ArrayList<File> selectedFiles = new ArrayList<>();
    private FileSelectorAdapter fileAdapter;
    private ColorGradButton sendButton;
    /**
     * Holds the activity for use as the Context inside the menu lambda.
     */
    private Context context = this;
    /**
     * Static so the static isSelectionFull and SDCardFileActivity can read it. It is set from the
     * intent each time this activity handles one.
     */
    private static int maxSelectedSize;

    @Override
    public boolean handleIntent(Intent intent) {
        // Defaults to 9 when the caller passes no limit.
        maxSelectedSize = intent.getIntExtra("maxSelectedSize", 9);
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_sdcard_sinple;
    }

    @Override
    public void applyOptions(ToolbarConfig config) {
        config.showToolbar = true;
        config.title = ResourceUtils.getString(R.string.all_file);
        config.navigationIcon = NavigationIcon.CLOSE;
    }

    @Override
    public void initViews() {
        storageListView = (ListView) findViewById(R.id.listview);
        browseButton = (Button) findViewById(R.id.file_read_button);
        fileListView = (ListView) findViewById(R.id.file_read_listview);
        sendButton = (ColorGradButton) findViewById(R.id.toolbar_text_button);
    }

    @Override
    public void initData() {
        ArrayList<LabeledOption> listItems = new ArrayList<>();

        listItems.add(new LabeledOption(0, "", false));
        listItems.add(new LabeledOption(R.drawable.list_document_icon, ResourceUtils.formatName(ResourceUtils.getString(R.string.storage)), true));
        listItems.add(new LabeledOption(R.drawable.list_phone_memory_icon, ResourceUtils.getString(R.string.internal_storage), true));
        listItems.add(new LabeledOption(R.drawable.list_sd_card_icon, ResourceUtils.getString(R.string.sd_card), true));
        MenuItemAdapter adapter = new MenuItemAdapter(this, listItems);
        // The listener receives the tapped label and picks a branch by text. The storage label
        // opens the storage picker with request 1. The internal storage label browses from "/",
        // and any other label browses the external storage directory, both with request 2.
        adapter.setListener((item) -> {
            if (item.equals(ResourceUtils.formatName(ResourceUtils.getString(R.string.storage)))) {
                ActivityLauncher.openStoragePicker(context, 1);
            } else {
                String path = "/";
                if (!item.equals(ResourceUtils.getString(R.string.internal_storage))) {
                    path = Environment.getExternalStorageDirectory().getPath();
                }
                ActivityLauncher.openSDCardFile(context, path, 2);
            }
        });
        storageListView.setAdapter(adapter);
        browseButton.setOnClickListener(this);
        // Starts disabled; updateSendButton enables it once anything is selected.
        sendButton.setEnabled(false);
        sendButton.setOnClickListener((v) -> {
            // Finishes this activity, returning the selection.
            selectSessionTab();
        });
        updateSendButton();
    }

    @Override
    public void loadData() {

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a default branch exists, so every request code refreshes the buttons.
        switch (requestCode) {

            default:
                updateSendButton();
                updateBrowseButtonColor();
                // SDCardFileActivity returns RESULT_OK only from its send button, so this activity
                // then finishes too and forwards the selection.
                if (resultCode == Activity.RESULT_OK) {
                    selectSessionTab();
                }
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @NotificationHandler(name = "BaseActivity.CLOSE_ACTIVITY")
    private void close(String activityName) {
        // Closes only when the broadcast name matches this activity's class tag.
        if (activityName.equals(getClassTag())) {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with the selected list showing hides the list instead of leaving. A repeat count of
        // 0 ignores auto-repeats from a held key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0 && showingSelected) {
            showAllFiles();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }

    public void selectSessionTab() {
        // Both lists go into the result intent as they stand at this moment.
        Intent intent = IntentBuilder.buildPathIdIntent(selectedPaths, selectedFiles);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Builds a combined list with the File objects first, then each path wrapped in a File marked
     * nativeFile. This is a copy, so rebuilding it on each open picks up changes made while it was
     * hidden. The adapter listener refreshes only the send label and the list itself.
     */
    public void openScanShortcut() {
        if (!showingSelected) {
            showingSelected = true;
            browseButton.setText(ResourceUtils.getString(R.string.back_to_all_files));
            List<File> selected = new ArrayList<>();
            for (int i = 0; i < selectedFiles.size(); i++) {
                selected.add(selectedFiles.get(i));
            }
            for (int i = 0; i < selectedPaths.size(); i++) {
                File file = new File(new java.io.File(selectedPaths.get(i)), true);
                file.nativeFile = true;
                selected.add(file);
            }
            fileAdapter = new FileSelectorAdapter(this, selected);
            fileAdapter.setListener((file) -> {
                updateSendButton();
                fileAdapter.notifyDataSetChanged();
            });
            fileListView.setAdapter(fileAdapter);
            fileListView.setVisibility(View.VISIBLE);
            ViewAnimations.slideInFromBottom(fileListView, 300);
        }

    }


    /**
     * Reverts the button label and refreshes both buttons, since selections may have changed in
     * the list, then slides the list out.
     */
    public void showAllFiles() {
        if (showingSelected) {
            showingSelected = false;
            browseButton.setText(ResourceUtils.getString(R.string.view_selected_files));
            updateSendButton();
            updateBrowseButtonColor();
            fileListView.setAdapter(fileAdapter);
            ViewAnimations.slideOutToBottom(fileListView, 300);
        }
    }


    /**
     * The list opens only if at least one item is selected.
     */
    public void toggleSelectedView() {
        if (showingSelected) {
            showAllFiles();
        } else {
            if (getSelectedCount() > 0) {
                openScanShortcut();
            }
        }
    }

    /**
     * Blue when anything is selected, gray when nothing is.
     */
    public void updateBrowseButtonColor() {
        if (getSelectedCount() > 0) {
            browseButton.setTextColor(ContextCompat.getColor(this, R.color.logo_blue));
        } else {
            browseButton.setTextColor(Color.GRAY);
        }
    }

    public void updateSendButton() {
        String text = ResourceUtils.getString(R.string.send);
        if (getSelectedCount() > 0) {
            // For example, 3 selected with a limit of 9 gives the send text followed by "(3/9)".
            text += "(" + getSelectedCount() + "/" + maxSelectedSize + ")";
            sendButton.setEnabled(true);
        } else {
            sendButton.setEnabled(false);
        }
        sendButton.setText(text);
    }

    public static int getMaxSelectedSize() {
        return maxSelectedSize;
    }

    /**
     * A linear search that returns the first index whose attachment id matches, or -1 when none
     * does.
     */
    public static int indexOfFile(File file) {
        int index = -1;
        for (int i = 0; i < selectedFiles.size(); i++) {
            if (selectedFiles.get(i).getMessageAttachmentId() == file.getMessageAttachmentId()) {
                index = i;
                break;
            }
        }
        return index;
    }

    public static boolean isSelectionFull() {
        // Uses >=, so with a limit of 9, the ninth selection makes this true and blocks a tenth.
        return getSelectedCount() >= getMaxSelectedSize();
    }

    public static int getSelectedCount() {
        return selectedFiles.size() + selectedPaths.size();
    }

    public static boolean containsFile(File file) {
        return indexOfFile(file) != -1;
    }

    public static int indexOfPath(String path) {
        int index = -1;
        for (int i = 0; i < selectedPaths.size(); i++) {
            if (selectedPaths.get(i).equals(path)) {
                index = i;
                break;
            }
        }
        return index;
    }

    public static boolean containsPath(String path) {
        return indexOfPath(path) != -1;
    }

    public static void addFile(File file) {
        // Duplicate adds are ignored, so each attachment id appears at most once.
        if (!containsFile(file)) {
            selectedFiles.add(file);
        }
    }

    public static void removeFile(File file) {
        // Removes only the first match; a file not in the list is a no-op.
        int index = indexOfFile(file);
        if (index != -1) {
            selectedFiles.remove(index);
        }
    }

    public static void addPath(String path) {
        // Exact string equality decides duplicates, so two spellings of one path count as two
        // entries.
        if (!containsPath(path)) {
            selectedPaths.add(path);
        }
    }

    public static void removePath(String path) {
        int index = indexOfPath(path);
        if (index != -1) {
            selectedPaths.remove(index);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing after destruction keeps a later picker from inheriting this selection.
        selectedFiles.clear();
        selectedPaths.clear();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.file_read_button:
                toggleSelectedView();
                break;
        }
    }
}
