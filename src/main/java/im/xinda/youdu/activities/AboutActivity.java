/*
 * Shows the About screen as a list whose only content is an inflated header with the app name and
 * version, a new-version tag, and invite, feedback and legal links. bindDataAndSetListeners wires
 * the clicks, fills the version text, sets the tag from the upgrade model and applies the
 * invitation config. Notification handlers for upgrade fetches, APK download results and
 * invitation config re-run the same refreshes, so the header follows the model while the screen is
 * open. onClick sends each tapped view to a Navigator destination.
 */
package im.xinda.youdu.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.adapter.MenuAdapter;
import im.xinda.youdu.datastructure.tables.UpgradeInfo;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.navigation.Navigator;
import im.xinda.youdu.item.MenuItem2;
import im.xinda.youdu.lib.log.Logger;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.model.ModelManager;
import im.xinda.youdu.utils.BaseActivity;
import im.xinda.youdu.utils.DensityUtils;
import im.xinda.youdu.widget.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

public class AboutActivity extends BaseActivity implements View.OnClickListener {
    private ListView listView;
    private TextView codeTips;
    private RoundedImageView codeImage;
    private View headerView;
    private TextView headerCodeTips;
    private TextView newVersionTag;
    private LinearLayout newVersionLayout;
    private LinearLayout inviteLayout;
    private LinearLayout feedbackLayout;
    private View inviteLine;
    private TextView copyrightText;
    private TextView openSourceText;
    /**
     * Package-visible; refreshNewVersionTag replaces it from the upgrade model, and a tap on the
     * new-version row passes it to the update screen.
     */
    UpgradeInfo upgradeInfo;
    private MenuAdapter menuAdapter;
    /**
     * Only indices 2 and 3 are read, as menu item titles.
     */
    private String[] titles = new String[]{"扫一扫", "检查新版本", "服务协议", "版权信息"};
    private Context context = this;

    @Override
    public boolean handleIntent(Intent intent) {
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_about;
    }


    public void initSetting(BaseActivity.ActionBarSettings settings) {
        settings.showNavigation = true;
        settings.title = "关于";
        settings.navigationIcon = BaseActivity.NavigationIcon.BACK;
    }

    public void findViewIds() {
        listView = (ListView) findViewById(R.id.about_listview);
        codeTips = (TextView) findViewById(R.id.code_tips);
        // The header is inflated without a parent and is not in the content view, so its children
        // must be looked up on headerView rather than through the activity.
        headerView = LayoutInflater.from(this).inflate(R.layout.about_header, null);
        codeImage = (RoundedImageView) headerView.findViewById(R.id.code_imageview);
        headerCodeTips = (TextView) headerView.findViewById(R.id.code_tips);
        newVersionTag = (TextView) headerView.findViewById(R.id.tvNewTag);
        newVersionLayout = (LinearLayout)headerView.findViewById(R.id.llNewVersion);
        inviteLayout = (LinearLayout)headerView.findViewById(R.id.ll_invite);
        inviteLine = headerView.findViewById(R.id.ll_invite_line);
        feedbackLayout = (LinearLayout)headerView.findViewById(R.id.ll_feedback);
        copyrightText = (TextView) findViewById(R.id.about_copyright_textview);
        openSourceText = (TextView) findViewById(R.id.about_open_source_textview);
    }

    public void bindDataAndSetListeners() {
        List<MenuItem2> menuItems = new ArrayList<>();

        if (!getResources().getBoolean(R.bool.hide_terms)) {
            menuItems.add(new MenuItem2(0, titles[2], true));
            menuItems.add(new MenuItem2(0, titles[3], true));

        }else {
            copyrightText.setVisibility(View.GONE);
        }

        // The adapter must exist before refreshNewVersionTag runs, because that method calls
        // notifyDataSetChanged on it.
        menuAdapter = new MenuAdapter(context, menuItems);
        listView.addHeaderView(headerView);
        // With a null adapter the list shows only the header added just above.
        listView.setAdapter(null);
        newVersionLayout.setOnClickListener(this);
        inviteLayout.setOnClickListener(this);
        feedbackLayout.setOnClickListener(this);
        copyrightText.setOnClickListener(this);
        openSourceText.setOnClickListener(this);
        showVersion();
        refreshNewVersionTag();
        menuAdapter.notifyDataSetChanged();

        // Applies the config the model already holds; later changes arrive through the
        // kNotificationInvitationGet handler.
        didFetchInvitationGet(ModelManager.getModelMgr().getOtherModel().getInvitationConfig());
    }

    private void showVersion() {
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(e);
        }
        String versionName = packageInfo.versionName;
        // For example, versionName 2.5 gives the app name followed by " V2.5".
        headerCodeTips.setText(getResources().getText(R.string.app_name) + " V" + versionName);
    }

    private void refreshNewVersionTag(){
        // The upgrade info is re-read from the model on every call, replacing whatever the field
        // held.
        upgradeInfo = ModelManager.getModelMgr().getUpgradeModel().getUpgradeInfo();
        // The tag shows only when upgrade info exists and isLatesVersion reports that the
        // installed build is not the latest. Having no info hides it.
        if(upgradeInfo!=null&&!DensityUtils.isLatesVersion(this,upgradeInfo)){
            newVersionTag.setVisibility(View.VISIBLE);
            menuAdapter.notifyDataSetChanged();
        }else {
            newVersionTag.setVisibility(View.GONE);
        }
    }


    public void setPart() {

    }

    @NotificationHandler(name = "FetchUpgradeInfoComplted")
    private void didFetchUpgradeInfo(UpgradeInfo upgradeInfo,boolean isBackGround) {
        // Only background fetches refresh the tag.
        if (isBackGround){
            this.upgradeInfo = upgradeInfo;
            refreshNewVersionTag();
        }
    }
    void onUpgradeClick(){
        Navigator.gotoUpdate(this, upgradeInfo);
    }

    @NotificationHandler(name = "kDownloadApkResult")
    void onDownloadApkResult(UpgradeInfo upgradeInfo){
        this.upgradeInfo = upgradeInfo ;
        refreshNewVersionTag();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Each case matches a view that is given this listener in bindDataAndSetListeners. Any
            // other id does nothing.
            case R.id.llNewVersion:
                onUpgradeClick();
                break;
            case R.id.ll_invite:
                Navigator.gotoInvitationShow(this);
                break;
            case R.id.ll_feedback:
                // Feedback opens the assistant conversation with the fixed id assistant-10000.
                Navigator.gotoAssistant(this, "assistant-10000");
                break;
            case R.id.about_open_source_textview:
                Navigator.gotoCopyRight(context);
                break;
            case R.id.about_copyright_textview:
                Navigator.gotoServiceAgreement(context);
                break;
        }
    }

    @NotificationHandler(name = "kNotificationInvitationGet")
    private void didFetchInvitationGet(JSONObject object){
        // This guard covers a notification that arrives before findViewIds has set the views.
        if (inviteLayout != null){
            // The invite entry and its divider are shown together only for a non-null config whose
            // enable flag is true. Otherwise both are hidden.
            if (object != null && object.getBooleanValue("enable")) {
                inviteLayout.setVisibility(View.VISIBLE);
                inviteLine.setVisibility(View.VISIBLE);
            } else {
                inviteLayout.setVisibility(View.GONE);
                inviteLine.setVisibility(View.GONE);
            }
        }
    }
}
