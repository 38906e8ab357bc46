/*
 * Shows the detail page of an app session whose id comes in the "sessionId" extra; the app itself
 * is looked up in the collection model from that id and may be absent. Tapping the icon grows an
 * AppDetailFragment from the icon's bounds to the fragment container, and the back key shrinks it
 * again before leaving. The clear-message text opens a one-item dialog that clears this session's
 * local messages. The message button toggles do-not-disturb at once, then reconciles with the
 * setting model's answer. Annotated handlers react to delete results, close requests and app info
 * updates for this session.
 */
package im.xinda.youdu.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.support.v4.app.FragmentActivity;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import im.xinda.youdu.dialog.ListDialog;
import im.xinda.youdu.fragment.AppDetailFragment;
import im.xinda.youdu.datastructure.tables.SessionInfo;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.item.AppInfo;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.loader.ImageLoader;
import im.xinda.youdu.model.ModelManager;
import im.xinda.youdu.model.ResultCallback;
import im.xinda.youdu.model.OrgUtils;
import im.xinda.youdu.utils.BaseActivity;
import im.xinda.youdu.utils.StringUtils;
import im.xinda.youdu.utils.DensityUtils;
import im.xinda.youdu.widget.AppHeadImageView;

import java.util.ArrayList;
import java.util.List;

public class ApplicationDetailsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Base title; updateTitle shows it wrapped by StringUtils.getBotherString while the session is
     * silent.
     */
    private String title = "应用详情";
    private TextView nameTextView;
    private TextView clearMessageTextView;
    private TextView introductionTextView;
    private ImageButton messageButton;
    private AppHeadImageView iconView;
    private FrameLayout fragmentContainer;
    private AppDetailFragment detailFragment;
    /**
     * Held as this activity and cast to FragmentActivity in showFragment to reach the fragment
     * manager.
     */
    private Context context = this;
    private String sessionId;
    private AppInfo appInfo;
    /**
     * Mirrors the session's do-not-disturb setting; flipped locally before the setting model
     * answers, then overwritten by the answer.
     */
    private boolean silentSession;


    @Override
    public boolean handleIntent(Intent intent) {
        sessionId = intent.getStringExtra("sessionId");
        // appInfo may be null; refreshAppInfoViews and showFragment check for that.
        appInfo = ModelManager.getModelMgr().getCollectionModel().findAppInfo(SessionInfo.getAppId(sessionId), false);
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_application_detail;
    }

    @Override
    public void initSetting(ActionBarSettings actionBarSettings) {
        actionBarSettings.enabled = true;
        actionBarSettings.title = title;
        actionBarSettings.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void findViewIds() {
        nameTextView = (TextView) securityFindViewById(R.id.app_name_textview);
        clearMessageTextView = (TextView) securityFindViewById(R.id.app_clear_message_textview);
        messageButton = (ImageButton) securityFindViewById(R.id.app_message_button);
        iconView = (AppHeadImageView) securityFindViewById(R.id.app_session_icon_imageview);
        introductionTextView = (TextView) securityFindViewById(R.id.app_introduction_textview);
        fragmentContainer = (FrameLayout) securityFindViewById(R.id.app_detail_fragment_fl);
    }

    @Override
    public void bindDataAndSetListeners() {
        refreshAppInfoViews();
        clearMessageTextView.setOnClickListener(this);
        messageButton.setOnClickListener(this);
        iconView.setOnClickListener(this);
        silentSession = ModelManager.getModelMgr().getSettingModel().isSlientSession(sessionId);
        // Also sets the title, so the silent state shows in both the button and the action bar.
        setMessageImageButton();
    }

    private void refreshAppInfoViews() {
        nameTextView.setText(OrgUtils.getTitleName(sessionId));
        // Without app info only the name is shown; icon and introduction keep their layout
        // defaults.
        if(appInfo != null) {
            ImageLoader.getInstance().loadAppSessionIcon(iconView, appInfo.getAppId());
            introductionTextView.setText(appInfo.getIntroduction());
        }
    }

    @Override
    public void setPart() {
    }

    public void showFragment(View view){
        if (appInfo == null) {
            return;
        }
        // The fragment is created and added to the container once; later taps reuse it.
        if(detailFragment == null ) {
            detailFragment = new AppDetailFragment();
            ((FragmentActivity) context).getSupportFragmentManager().beginTransaction().add(R.id.app_detail_fragment_fl,detailFragment).commitAllowingStateLoss();
        }
        // A tap while the fragment is already shown does nothing.
        if(detailFragment.getIsShow()){
            return;
        }
        // appInfo was checked for null at the start, as in refreshAppInfoViews.
        detailFragment.setAppId(appInfo.getAppId());
        // Start rect is the view's screen bounds shifted up by the status bar height, e.g. a 80x80
        // view at screen (40,300) with a 60 px status bar gives Rect(40,240,120,320); the end rect
        // fills the container.
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int startX = location[0];
        int startY = location[1] - DensityUtils.getStatusBarHeight(context);
        Rect startRect = new Rect(startX, startY, startX + view.getWidth(), startY + view.getHeight());
        Rect endRect = new Rect(0, 0, fragmentContainer.getWidth(), fragmentContainer.getHeight());
        detailFragment.show(startRect, endRect);
    }

    public void close(){
        // onKeyDown calls this only after checking that the fragment exists and is shown.
        detailFragment.close(false);
    }

    public void setMessageImageButton() {
        // The switch_on image means do-not-disturb is on.
        if (silentSession) {
            messageButton.setImageDrawable(getResources().getDrawable(R.drawable.switch_on));
        } else {
            messageButton.setImageDrawable(getResources().getDrawable(R.drawable.switch_off));
        }
        updateTitle();
    }

    private void updateTitle() {
        if (silentSession) {
            getSupportActionBar().setTitle(StringUtils.getBotherString(title));
        } else {
            getSupportActionBar().setTitle(title);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_session_icon_imageview:
                showFragment(v);
                break;
            case R.id.app_clear_message_textview:
                final List<String> list = new ArrayList<String>();
                list.add("清空本机此会话所有消息记录");
                final ListDialog dialog = new ListDialog(this, list);
                dialog.setOnItemClickListener(new ListDialog.ItemClickListener() {
                    @Override
                    public void onItemClick(String item) {
                        // Any item except "/out_side" dismisses the dialog; only the clear entry
                        // then clears this session's messages.
                        if (!item.equals("/out_side")) {
                            dialog.dismiss();
                            if ("清空本机此会话所有消息记录".equals(item)) {
                              ModelManager.getModelMgr().getMsgModel().clearMessageInfo(sessionId);
                            }
                        }
                    }
                });
                dialog.show();
                break;
            case R.id.app_message_button:
                // Flips and redraws at once, before the setting model replies.
                silentSession = !silentSession;
                setMessageImageButton();
                ModelManager.getModelMgr().getSettingModel().setSlientSession(sessionId, silentSession, new ResultCallback<Pair<Boolean, Boolean>>() {
                    @Override
                    public void onFinished(Pair<Boolean, Boolean> result) {
                        // result.first tells success; on success result.second becomes the state.
                        if (result.first) {
                            silentSession = result.second;
                        } else {
                            // The hint is chosen from the value set before the call, so turning
                            // silence on and failing shows "打开消息免打扰失败", after which the state
                            // becomes the inverse of result.second.
                            showHint((silentSession ? "打开消息免打扰失败" : "关闭消息免打扰失败") + "，请检查网络", false);
                            silentSession = !result.second;
                        }
                        setMessageImageButton();
                    }
                });
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back closes a shown detail fragment and is consumed; otherwise the normal back
            // handling runs.
            if (detailFragment != null && detailFragment.getIsShow()) {
                close();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @NotificationHandler(name = "DELETE_MESSAGE")
    private void onDeleteMessageInfo(boolean succeed, String sessionId) {
        // Notifications for other sessions are ignored; succeed picks which hint is shown.
        if (this.sessionId.equals(sessionId)) {
            if (succeed) {
                showHint("此会话所有消息记录已经在本机删除", true);
            } else {
                showHint("此会话没有可删除的会话记录", true);
            }
        }
    }

    @NotificationHandler(name = "BaseActivity.CLOSE_ACTIVITY")
    private void close(String closeName) {
        // Finishes only when the broadcast name equals this activity's tag.
        if (closeName.equals(getTag())) {
            finish();
        }
    }

    @NotificationHandler(name = "UPDATE_NOTIFICATION_APPINFO")
    private void onAppInfoUpdated(AppInfo info){
        // Only info for this session's app replaces the old.
        if (info == null || !String.valueOf(SessionInfo.getAppId(sessionId)).equals(String.valueOf(info.getAppId()))) {
            return;
        }
        // The new info replaces the old and redraws icon and introduction; the name comes from the
        // session id and is set again as well.
        appInfo = info;
        refreshAppInfoViews();
    }
}
