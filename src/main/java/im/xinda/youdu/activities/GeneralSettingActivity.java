/*
 * A settings screen with two rows. One row marks a collection flag as finished and then opens the
 * launch-permission screen. The other opens a picker for automatic package download and saves the
 * choice. The stored upgrade option is read in bindDataAndSetListeners and used as the picker's
 * checked position, so the values 0 and 1 must line up with the order of downloadOptions.
 */
package im.xinda.youdu.activities;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.xinda.youdu.dialog.OptionPickerDialog;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.navigation.Navigator;
import im.xinda.youdu.model.ModelManager;
import im.xinda.youdu.utils.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * 通用设置
 *
 */
public class GeneralSettingActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout autoLaunchLayout;
    private TextView autoLaunchText;

    /**
     * Holds 0 for the first entry of downloadOptions and 1 otherwise. It is the checked position
     * of the picker and the value saved to the upgrade store.
     */
    int upgradeOption = 0;
    /**
     * Order matters: entry 0 maps to option 0, and the other entry maps to 1.
     */
    List<String> downloadOptions = new ArrayList<>();

    @Override
    public boolean handleIntent(Intent intent) {
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.general_setting;
    }

    @Override
    public void initSetting(BaseActivity.ActionBarSettings settings) {
        settings.defaultStyle = true;
        settings.title = "通用";
        settings.navigationIcon = BaseActivity.NavigationIcon.BACK;
    }

    @Override
    public void findViewIds() {
        LinearLayout autoDownload = (LinearLayout) securityFindViewById(R.id.ll_auto_download);
        autoLaunchLayout = (LinearLayout) securityFindViewById(R.id.ll_auto_launch);
        autoLaunchLayout.setOnClickListener(this);
        autoLaunchText = (TextView) securityFindViewById(R.id.auto_launch_textview);
        autoDownload.setOnClickListener(this);
    }

    @Override
    public void bindDataAndSetListeners() {

        // Read before the picker can open, so the dialog shows the saved choice.
        upgradeOption = ModelManager.getModelMgr().getDataManager().getUpgradeSqliteManager().getUpgradeOption();
        downloadOptions.add("仅WIFI");
        downloadOptions.add("从不");
    }

    @Override
    public void setPart() {
        autoLaunchText.setText(getString(R.string.app_name) + getString(R.string.autoLaunch));   //设置文本
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_auto_launch:
                // The flag is set before the navigation, so it is already true when the permission
                // screen opens.
                ModelManager.getModelMgr().getDataManager().getCollectionDataManager().setIsFinished(true);
                Navigator.gotoLaunchPermission(this);
                break;

            case R.id.ll_auto_download: {
                OptionPickerDialog dialog = new OptionPickerDialog(this, downloadOptions);
                dialog.setTitle("自动下载安装包").setOneButton("取消");
                dialog.setCheckedPos(upgradeOption);
                dialog.setOnItemClickListener(new OptionPickerDialog.OnItemClickListener() {
                    @Override
                    public void onItemClick(String str) {
                        // A "/out_side" result is ignored, so the option and the store stay
                        // unchanged.
                        if (!str.equals("/out_side")) {
                            // Any text other than entry 0, including one not in the list, maps to
                            // option 1, which is then saved to the store.
                            if (str.equals(downloadOptions.get(0))) {
                                upgradeOption = 0;
                            } else {
                                upgradeOption = 1;
                            }
                            ModelManager.getModelMgr().getDataManager().getUpgradeSqliteManager().setUpgradeOption(upgradeOption);
                        }
                    }
                });
                dialog.show();
            }
            break;
            default:
                break;
        }
    }

}
