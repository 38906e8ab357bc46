/*
 * Runs the main screen: a non-swipeable pager of four tabs driven by a bottom indicator, with the
 * action bar title recomputed from the current tab, the session-title text and the earphone mode.
 * Incoming intents are routed here as well, and each route applies only when the user is
 * authenticated: notification taps, mentions, share and view actions, and APK download prompts.
 * Notifications from elsewhere update the session title during loading, switch to the sessions tab
 * and toggle the earphone title. The session fragment drives the multi-select bar through
 * showMoreBar, setShowMoreBar and the read and remove buttons.
 */
package im.xinda.youdu.activities;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import im.xinda.youdu.adapter.SessionPagerAdapter;
import im.xinda.youdu.fragment.ContactFragment;
import im.xinda.youdu.fragment.SessionFragment;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.helper.Navigator;
import im.xinda.youdu.helper.PermissionHelper;
import im.xinda.youdu.helper.UpgradeChecker;
import im.xinda.youdu.lib.executor.Executors;
import im.xinda.youdu.lib.executor.Task;
import im.xinda.youdu.lib.notification.NotificationCenter;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.model.AccountManager;
import im.xinda.youdu.model.LoginManager;
import im.xinda.youdu.model.ModelManager;
import im.xinda.youdu.model.OrgUtils;
import im.xinda.youdu.utils.AnimUtils;
import im.xinda.youdu.utils.BaseActivity;
import im.xinda.youdu.utils.StringUtils;
import im.xinda.youdu.widget.CustomIndicator;
import im.xinda.youdu.widget.IndicatorItem;
import im.xinda.youdu.widget.NonSwipeableViewPager;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity implements View.OnClickListener {

    private NonSwipeableViewPager pager;
    private CustomIndicator indicator;
    private SessionPagerAdapter pagerAdapter;
    /**
     * Static, so every instance shares it; it is overwritten from the "isLogin" extra on each
     * routed intent.
     */
    public static boolean isLogin = false;
    /**
     * Earphone mode; when true, the sessions tab title goes through StringUtils.getListenString.
     */
    private boolean speakerMode;
    private View dividerView;
    private LinearLayout contentLayout;
    private Button removeButton;
    private Button readButton;

    private Context context = this;
    private LinearLayout moreLayout;

    /**
     * Last selected page index, written by the page-change listener.
     */
    private int currentPage = 0;

    private int[] ids = {0, 1, 2, 3};
    private int[] icons = {R.drawable.tab_session, R.drawable.tab_group, R.drawable.tab_work, R.drawable.tab_more};
    /**
     * Index 0 is rewritten by setSessionTitle, so the sessions title follows connection and
     * loading state.
     */
    private String[] titles = {"会话", "组织架构", "工作", "我"};
    /**
     * The second tab's indicator item is created with visible set to false.
     */
    private boolean[] visible = {true, false, true, true};

    @Override
    public boolean handleIntent(final Intent intent) {
        // Read before routing the intent, so the title logic starts with the saved mode.
        speakerMode = ModelManager.getModelMgr().getSettingModel().isEarphoneMode();

        handleActionIntent(intent);
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_main;
    }

    @Override
    public void initSetting(ActionBarSettings setting) {
        setting.notificationEnabled = true;
    }

    public void handleActionIntent(Intent intent) {
        // Defaults to false whenever the extra is absent.
        isLogin = intent.getBooleanExtra("isLogin", false);
        if (intent.getAction() != null) {
            String action = intent.getAction();

            // While not authenticated, any action is forwarded to login together with the original
            // intent.
            if (!LoginManager.isAuthed()) {
                Navigator.gotoLogin(context, intent);
            } else {
                //如果即将要打开的session不属于当前用户,不打开直接显示,只定位到session列表
                if (action.equals("NotificationService")) {
                    String sessionId = intent.getExtras().getString(
                            "sessionId");
                    setToSessionFragment();
                    // Requires a non-empty id and a matching buin; the buin extra defaults to 0,
                    // so e.g. a notification buin of 5 against an account buin of 7 opens nothing.
                    if (!"".equals(sessionId) && intent.getExtras().getInt("buin", 0) == AccountManager.getInstance().getLastAccountInfo().GetBuin()) {
                        Navigator.gotoSession(context, sessionId);
                    }
                } else if (action.equals("AT_NOTIFICATION")) {//推送@信
                    String sessionId = intent.getExtras().getString("sessionId");
                    long msgId = intent.getExtras().getLong("msgId");
                    setToSessionFragment();
                    // Unlike the plain notification, this opens the chat without comparing buin.
                    Navigator.gotoChat(context, sessionId);
                } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)
                        || Intent.ACTION_SEND.equals(action)
                        || (Intent.ACTION_VIEW.equals(action))) {

                    // View links with the youdu scheme stop here without sharing; everything else
                    // goes to the share screen under request code 6, and onActivityResult turns
                    // its result into a chat.
                    if (Intent.ACTION_VIEW.equals(action) && intent.getData() != null && "youdu".equals(intent.getData().getScheme())) {
                        String str = intent.getData().toString();
                        return;
                    }

                    Navigator.gotoShare(context, intent, 6);
                } else if ("DOWNLOAD_APK_NOTIFICATION".equals(action)) {
                    String appUrl = intent.getExtras().getString("url");
                    String appName = intent.getExtras().getString("name");

                    UpgradeChecker.getInstance().showRedownloadDialog(context, appUrl, appName);
                }
            }
        }
    }

    public void setToSessionFragment() {
        // Does nothing until bindDataAndSetListeners has attached an adapter with pages.
        if (pager != null && pagerAdapter != null && pagerAdapter.getCount() > 0) {
            pager.setCurrentItem(0, false);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press is handled here; repeats from a held key go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            // Back first leaves multi-select on the sessions tab; otherwise startHome's return
            // value decides whether the press is consumed.
            if (pager.getCurrentItem() == 0 && ((SessionFragment) pagerAdapter.getItem(0)).isMultiSelectedMode()) {
                ((SessionFragment) pagerAdapter.getItem(0)).cancelMultiSelected();
                return true;
            } else if (Navigator.startHome(this)) {
                return true;
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void findViewIds() {
        pager = (NonSwipeableViewPager) this.findViewById(R.id.pager);
        indicator = (CustomIndicator) this.findViewById(R.id.indicator);
        dividerView = this.findViewById(R.id.dividerIndicator);
        contentLayout = (LinearLayout) this.findViewById(R.id.contentLL);
        removeButton = (Button) this.findViewById(R.id.session_remove_button);
        readButton = (Button) this.findViewById(R.id.session_read_button);
        moreLayout = (LinearLayout) this.findViewById(R.id.main_more_ll);
    }

    @Override
    public void bindDataAndSetListeners() {
        pagerAdapter = new SessionPagerAdapter(this.getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);

        List<IndicatorItem> items = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // Builds the indicator from the four parallel arrays, which must each hold at least as
            // many entries as the loop bound of 4.
            items.add(new IndicatorItem(ids[i], icons[i], titles[i], visible[i]));
        }
        indicator.init(items);
        indicator.setOnSelectedListener(new CustomIndicator.SelectedListener() {
            @Override
            public void onSelected(int index) {
                // Tapping another tab switches without animation; tapping the sessions tab while
                // it is open and shows unread posts location_unread instead.
                if (index != pager.getCurrentItem()) {
                    pager.setCurrentItem(index, false);
                } else {
                    if (index == 0 && indicator.getUnread(index) != 0) {
                        NotificationCenter.post("location_unread");
                    }
                }
            }
        });
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Runs for every page change, including programmatic ones from setCurrentItem, and
                // keeps indicator, title and session selection in step.
                currentPage = position;

                indicator.update(position);
                markSessionRead();
                ((SessionFragment) pagerAdapter.getItem(0)).closeSelected();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // A limit of 4 keeps the other pages alive while another tab is shown.
        pager.setOffscreenPageLimit(4);

        readButton.setOnClickListener(this);
        removeButton.setOnClickListener(this);
    }

    @Override
    public void setPart() {
        setSessionTitle(OrgUtils.getSessionTitleForConnectStateChanged());
        // When the launch-setting page is due, it opens 1 s later with request code 8; its return
        // triggers the delayed upgrade check in onActivityResult.
        if (ModelManager.getModelMgr().getDataManager().getCollectionDataManager().canShowLaunchSettingPage()) {
            Executors.getMainExecutor().postDelayed(new Task() {
                @Override
                public void run() {
                    Navigator.gotoLaunchPermission(context, 8);
                }
            }, 1000);
        }

        // Two permission groups are checked through the same callback, told apart by request codes
        // 1 and 2.
        PermissionHelper.checkPermission(permissionsCallback, PermissionHelper.PRIMARY_PERMISSIONS, 1, true);
        PermissionHelper.checkPermission(permissionsCallback, PermissionHelper.SECONDARY_PERMISSIONS, 2, true);

    }

    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onPause()

    {
        super.onPause();

    }

    @NotificationHandler(name = "kLoadSessionStart")
    private void onLoad() {
        setSessionTitle("拉取中...");
        // Fallback: after 5 s the title is restored even if kLoadSessionEnd never arrives; if it
        // does arrive, the title is just recomputed twice.
        Executors.getMainExecutor().postDelayed(new Task() {
            @Override
            public void run() {
                onLoadEnd();
            }
        }, 5 * 1000);
    }

    @NotificationHandler(name = "kLoadSessionEnd")
    private void onLoadEnd() {
        setSessionTitle(OrgUtils.getSessionTitleForConnectStateChanged());
    }

    @NotificationHandler(name = "ON_CHAT")
    public void onChat() {
        setToSessionFragment();
    }

    @NotificationHandler(name = "kSessionSpeakerModeChange")
    private void setSpeaker(boolean speaker) {
        this.speakerMode = speaker;

        markSessionRead();
    }

    public void setSessionTitle(String title) {
        titles[0] = title;
        markSessionRead();
    }

    private void markSessionRead() {
        // Title by tab: sessions in earphone mode wraps titles[0] with getListenString, and
        // organization shows the enterprise name. Every other case, including sessions without
        // earphone mode, uses titles at the current index, e.g. tab 2 shows titles[2].
        if (pager.getCurrentItem() == 0 && speakerMode) {
            this.getSupportActionBar().setTitle(StringUtils.getListenString(titles[0]));
        } else if (pager.getCurrentItem() == 1) {
            this.getSupportActionBar().setTitle(ModelManager.getModelMgr().getOrgModel().getEnterpriseName());
        } else {
            this.getSupportActionBar().setTitle(titles[pager.getCurrentItem()]);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posted on every resume, so FINISH_COMMAND listeners react each time this screen returns
        // to the front.
        NotificationCenter.post("FINISH_COMMAND");

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 3 notifies the contact fragment, 5 and 6 return a sessionId to open, and 8 follows the
        // launch-setting page opened in setPart.
        switch (requestCode) {
            case 3:
                ((ContactFragment) pagerAdapter.getItem(1)).onUserBack();

                break;
            case 5:
            case 6:
                // Cancelled results are ignored; on RESULT_OK the returned sessionId opens the
                // chat.
                if (resultCode == RESULT_OK) {
                    String sessionId = data.getExtras().getString("sessionId");
                    Navigator.gotoChat(context, sessionId);
                }
                break;
            case 8:
                // The upgrade check waits 5 s after the launch-setting page returns.
                Executors.getMainExecutor().postDelayed(new Task() {
                    @Override
                    public void run() {
                        UpgradeChecker.getInstance().checkUpgrade(false);
                    }
                }, 5000);
                break;

        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    public void setUnread(int tabIndex, int unread) {
        indicator.setUnread(tabIndex, unread);
    }

    public int getUnread(int tabIndex) {
        return indicator.getUnread(tabIndex);
    }

    /**
     * Shortcut for the sessions tab, index 0.
     */
    public void setUnread(int unread) {
        setUnread(0, unread);
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {


        return super.onPrepareOptionsMenu(menu);
    }

    public void showMoreBar(boolean isShow) {
        // The bar is shown only on the sessions tab, where it replaces the indicator with 200 ms
        // slides; hiding runs whatever the tab.
        if (isShow) {
            if (this.pager.getCurrentItem() == 0) {
                moreLayout.setVisibility(View.VISIBLE);
                AnimUtils.setBottomOut(indicator, 200);
                AnimUtils.setBottomIn(moreLayout, 200);
            }
        } else {
            AnimUtils.setBottomOut(moreLayout, 200);
            indicator.setVisibility(View.VISIBLE);
            AnimUtils.setBottomIn(indicator, 200);
        }
    }

    public void hideIndicator(Boolean isHide) {
        // Hiding likewise applies only on the sessions tab, while showing restores the indicator
        // and divider from any tab.
        if (isHide) {
            if (this.pager.getCurrentItem() == 0) {
                dividerView.setVisibility(View.GONE);
                indicator.setVisibility(View.GONE);
            }
        } else {
            indicator.setVisibility(View.VISIBLE);
            dividerView.setVisibility(View.VISIBLE);
        }
    }

    public void gotoSearch() {
        Navigator.gotoSearch(MainActivity.this);
    }

    public void setShowMoreBar(boolean enable) {
        // One flag drives both buttons' color and enabled state; false gives the gray color and
        // ignores taps.
        int resColor = getResources().getColor(enable ? R.color.logo_blue : R.color.disable_gray);
        readButton.setTextColor(resColor);
        removeButton.setTextColor(resColor);
        readButton.setEnabled(enable);
        removeButton.setEnabled(enable);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.session_remove_button:
                // If page 0 is not a SessionFragment, the action is skipped.
                if (pagerAdapter.getItem(0) instanceof SessionFragment) {
                    ((SessionFragment) pagerAdapter.getItem(0)).onMultiSessionDeleted();
                }
                break;
            case R.id.session_read_button:
                if (pagerAdapter.getItem(0) instanceof SessionFragment) {
                    ((SessionFragment) pagerAdapter.getItem(0)).onMultiSessionRead();
                }
                break;
        }
    }

    public int getCurrentTabId() {
        // Returns 0 before views are bound, which is the sessions tab.
        return pager == null ? 0 : pager.getCurrentItem();
    }
}
