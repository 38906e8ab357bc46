/*
 * Runs the main four-tab screen (sessions, contacts, work, me) on a non-swiping pager with a
 * custom bottom indicator, and sends incoming intents to the right tab or screen. handleIntent
 * refreshes speaker mode and passes the intent to routeIntent, which branches on the action
 * string; launches that are not signed in go to the login screen with the original intent.
 * initViews must run before initData, which builds the fragments, adapter and indicator and wires
 * the indicator and pager so each keeps the other in step. The action-bar title comes from
 * tabTitles for the current page, and notifications rewrite its first entry. Notification-center
 * handlers update badges, the title and the edit modes of the session and work fragments, which
 * are looked up by pager position through the adapter.
 */
package im.xinda.youdu.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.broadcastreceiver.ScreenStateReceiver;
import im.xinda.youdu.datastructure.tables.Session;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.item.AppInfo;
import im.xinda.youdu.item.AppNotice;
import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.concurrent.TaskExecutors;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.notification.NotificationCenter;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.model.MessageUtils;
import im.xinda.youdu.model.SettingsModel;
import im.xinda.youdu.storage.AccountInfo2;
import im.xinda.youdu.ui.adapter.TabFragmentAdapter;
import im.xinda.youdu.ui.fragment.ContactFragment;
import im.xinda.youdu.ui.fragment.MineFragment;
import im.xinda.youdu.ui.fragment.NotifyMode;
import im.xinda.youdu.ui.fragment.WorkAppFragment;
import im.xinda.youdu.ui.navigation.ActivityLauncher;
import im.xinda.youdu.ui.navigation.PermissionUtils;
import im.xinda.youdu.ui.navigation.UpgradeManager;
import im.xinda.youdu.ui.service.NotificationService;
import im.xinda.youdu.ui.utils.ViewAnimations;
import im.xinda.youdu.ui.widget.CustomIndicator;
import im.xinda.youdu.ui.widget.NonSlideViewPager;
import im.xinda.youdu.ui.widget.TabItem;
import im.xinda.youdu.utils.AppCommonUtils;
import im.xinda.youdu.utils.EmojiTable;
import im.xinda.youdu.utils.ResourceUtils;
import im.xinda.youdu.utils.ResultCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Static and overwritten by every routed intent from its "isLogin" extra, so an intent without
     * that extra resets it to false.
     */
    public static boolean loggedIn = false;
    /**
     * When true and the session tab is current, updateTitle prefixes the title with a speaker
     * icon; it is set in handleIntent and by kSessionSpeakerModeChange.
     */
    private boolean speakerMode;
    /**
     * Assigned in onResume and unregistered and cleared in onPause, so it is non-null only while
     * the activity is resumed.
     */
    private ScreenStateReceiver shortcutReceiver;
    private Context activity = this;
    private int currentPage = 0;

    private NonSlideViewPager pager;
    private TabFragmentAdapter pagerAdapter;
    private CustomIndicator indicator;
    private LinearLayout contentLayout;
    private Button removeButton;
    private Button readButton;
    private LinearLayout moreLayout;
    private FrameLayout bottomFrame;
    private View dividerView;

    /**
     * tabIds, tabs, tabTitles and tabEnabled are parallel arrays indexed by tab position 0 to 3;
     * initData reads four entries of each, so they must keep the same length and order as the
     * fragment list.
     */
    private int[] tabIds = new int[]{R.drawable.tab_session, R.drawable.tab_group, R.drawable.tab_work,
            R.drawable.tab_more};
    private int tabs[] = new int[]{0, 1, 2, 3};

    /**
     * Stays null until initData fills it; setTitleText writes index 0, so it must not run before
     * initData.
     */
    private String[] tabTitles = null;
    /**
     * The contact tab at index 1 is built with enabled set to false.
     */
    private boolean[] tabEnabled = new boolean[]{true, false,
            true, true};


    @Override
    public boolean handleIntent(Intent intent) {

        // Speaker mode is re-read on every handled intent, so the title icon follows the current
        // session setting.
        speakerMode = AppContext.instance.getModelManager().getSettingModel().isSpeakerEnabled();
        routeIntent(intent);

        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    public void applyOptions(BaseActivity.ToolbarConfig config) {
        config.showToolbar = true;
    }

    public void routeIntent(Intent intent) {
        loggedIn = intent.getBooleanExtra("isLogin", false);

        // Intents without an action only update loggedIn and route nowhere.
        if (intent.getAction() != null) {
            String action = intent.getAction();
            // must loggedIn operation
            if (!SettingsModel.isAuthed()) {
                // The whole intent is forwarded to login and nothing else in this method runs, so
                // every action below can assume an authenticated account.
                ActivityLauncher.openLoginWithIntent(activity, intent);
                return;
            }

            // A notification tap always switches to the session tab, but it opens the session only
            // when the notification's buin matches the current account; a missing buin defaults to
            // 0 and opens nothing.
            if (action.equals("NotificationService")) {
                selectSessionTab();
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    String sessionId = bundle.getString("sessionId");
                    if (!"".equals(sessionId)) {
                        int buin = bundle.getInt("buin", 0);
                        if (buin == AppContext.instance.getModelManager().getAccountInfo().getBuin()) {
                            ActivityLauncher.gotoSession(activity, sessionId);
                        }
                    }
                }

                // Notice Messages
            } else if (action.equals("NOTICE_NOTIFICATION")) {
                String sessionId = intent.getExtras().getString("sessionId");
                long msgId = intent.getExtras().getLong("msgId");
                selectSessionTab();
                ActivityLauncher.openChatSession(activity, sessionId);

            } else if (Intent.ACTION_VIEW.equals(action)) { // Intent.ACTION_VIEW
                if ((intent.getData() != null) && "youdu".equals(intent.getData().getScheme())) {
                    String data = intent.getData().toString();
                    if (data.startsWith("youdu://")) {
                        try {
                            handlePushPayload(AppCommonUtils.parseQueryParams(data.substring("youdu://".length(),
                                    data.length())));
                        } catch (Exception e) {
                            LogUtils.error(e);
                        }
                    }

                    if (LogUtils.debugEnabled) {
                        LogUtils.debug("data:" + data);
                    }
                } else {
                    // Other VIEW intents carry the same three fields as string extras; buin is
                    // read as a string because handlePushPayload compares it as text.
                    Map<String, String> parms = new HashMap<String, String>();
                    parms.put("type", intent.getStringExtra("type"));
                    parms.put("sessionId", intent.getStringExtra("sessionId"));
                    parms.put("buin", intent.getStringExtra("buin"));
                    handlePushPayload(parms);
                }

            } else if ("DOWNLOAD_APK_NOTIFICATION".equals(action)) {
                String fileUrl = intent.getStringExtra("url");

                String downloadFileName = intent.getStringExtra("name");

                // The download starts only when the url extra is present; the name extra is passed
                // on even when it is null.
                if (fileUrl != null) {
                    UpgradeManager.getInstance().downloadApk(MainActivity.this, fileUrl, downloadFileName);
                }


            } else if ("VOIP_NOTIFICATION".equals(action)) {
                String sessionId = intent.getStringExtra("sessionId");
                long inviter = intent.getLongExtra("inviter", 0);

                // An absent inviter extra defaults to 0, and in that case no conference is joined.
                if (inviter != 0) {
                    ActivityLauncher.gotoConference(sessionId, inviter);
                }

            }

            // ShortcutInfo received
            else if ("SHORTCUT_SCAN_NOTIFICATION".equals(action)) {
                openScanShortcut();
            }

            // ShortcutInfo received
            else if ("SHORTCUT_SEARCH_NOTIFICATION".equals(action)) {
                ActivityLauncher.openSearch(this);
            }

            // ShortcutInfo received
            else if ("SHORTCUT_USER_NOTIFICATION".equals(action)) {
                selectSessionTab();
                // The target session id is built from the account's own gid and the target gid;
                // with gid 0 or a buin from another account, only the tab switch happens.
                final long gid = intent.getLongExtra("gid", 0);
                int buin = intent.getIntExtra("buin", 0);

                final AccountInfo2 accountInfo = AppContext.instance.getModelManager().getAccountInfo();
                if (gid != 0 && buin == accountInfo.getBuin()) {
                    String sessionId = Session.buildSessionId(accountInfo.getGid(), gid);

                    AppContext.instance.getModelManager().getSessionModel().querySession(sessionId, true, new ResultCallback<Session>() {
                        @Override
                        public void onResult(Session session) {
                            // Navigation is posted to the main thread because the load callback
                            // opens a screen.
                            TaskExecutors.mainThread().post(new Task() {
                                @Override
                                protected void run() throws Exception {
                                    ActivityLauncher.gotoSession(activity, sessionId);
                                }
                            });
                        }
                    });
                }
            }

            // 工作
            else if ("SHORTCUT_WORKER_NOTIFICATION".equals(action)) {
                // Passing true lets selectWorkTab retry once if the pager is not ready yet.
                selectWorkTab(true);
            }
        }
    }


    /**
     * Returns true only for the two accepted push types, a non-empty sessionId, and a buin string
     * equal to the account buin written in decimal; for example, account buin 1001 matches "1001"
     * but not null or " 1001".
     */
    private boolean handlePushPayload(Map<String, String> payload) {
        boolean handled = false;
        if (payload == null) {
            return false;
        }
        String type = payload.get("type");
        if ("hwpush".equals(type) || "mzpush".equals(type)) {
            String sessionId = payload.get("sessionId");
            String buin = payload.get("buin");
            String currentBuin = "" + AppContext.instance.getModelManager().getAccountInfo().getBuin();
            if (!StringUtils.isEmpty(sessionId) && currentBuin.equals(buin)) {
                ActivityLauncher.gotoSession(activity, sessionId);
                handled = true;
            }
        }
        return handled;
    }

    public void selectSessionTab() {

        // Does nothing while the pager or adapter is not set up or holds no pages.
        if (pager != null && pagerAdapter != null && pagerAdapter.getCount() > 0) {
            pager.setCurrentItem(0, false);
        }
    }

    /**
     * If the work page is not reachable yet, a call with delay true retries once after 300 ms with
     * delay false, so there is at most one retry and then the request is dropped.
     */
    public void selectWorkTab(boolean delay) {
        if (pager != null && pagerAdapter != null && pagerAdapter.getCount() > 2) {
            pager.setCurrentItem(2, false);
        } else if (delay) {
            TaskExecutors.mainThread().postDelayed(new Task() {
                @Override
                protected void run() throws Exception {
                    selectWorkTab(false);
                }
            }, 300);
        }
    }

    public void openScanShortcut() {
        // Request code 3 is the one navListener acts on, by starting the QR scan.
        PermissionUtils.requestPermissions(navListener, PermissionUtils.CAMERA_PERMISSIONS,
                3);
    }

    // ----------------------------------------------------------------------------------
    // UI
    // ----------------------------------------------------------------------------------

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first, non-repeated back press is handled, in this order: leave session edit
        // mode, then leave work edit mode, then goHome; if none consumes it, the default handling
        // runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            // The cast assumes the fragment at position 0 is NotifyMode, which initData guarantees
            // by the order of the fragment list.
            if (pager.getCurrentItem() == 0 && ((NotifyMode) pagerAdapter.findFragment(pager, 0)).isInEditMode()) {
                ((NotifyMode) pagerAdapter.findFragment(pager, 0)).exitEditMode();
                return true;
            } else if (consumeSessionBack()) {
                return true;
            } else if (ActivityLauncher.goHome(this)) {
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void initViews() {

        pager = (NonSlideViewPager) findViewById(R.id.pager);
        indicator = (CustomIndicator) findViewById(R.id.indicator);
        dividerView = findViewById(R.id.dividerIndicator);
        contentLayout = (LinearLayout) findViewById(R.id.contentLL);
        removeButton = (Button) findViewById(R.id.session_remove_button);
        readButton = (Button) findViewById(R.id.session_read_button);
        moreLayout = (LinearLayout) findViewById(R.id.main_more_ll);
        bottomFrame = (FrameLayout) findViewById(R.id.main_bottom_fl);

    }

    @Override
    public void initData() {


        {
            // Uses pager and indicator, so initViews must have run first.
            this.tabTitles = new String[]{
                    ResourceUtils.getString(R.string.conversation),
                    ResourceUtils.getString(R.string.org_contact),
                    ResourceUtils.getString(R.string.work),
                    ResourceUtils.getString(R.string.me)
            };
            List<Fragment> list = new ArrayList<Fragment>();
            NotifyMode notifyMode = new NotifyMode();
            ContactFragment contactFragment = new ContactFragment();
            WorkAppFragment workFragment = new WorkAppFragment();
            MineFragment mineFragment = new MineFragment();

            list.add(notifyMode);
            list.add(contactFragment);
            list.add(workFragment);
            list.add(mineFragment);

            // 适配器
            pagerAdapter = new TabFragmentAdapter(getSupportFragmentManager(), list);
            // 设置适配器
            pager.setAdapter(pagerAdapter);
        }

        {
            List<TabItem> listTabs = new ArrayList<TabItem>();
            // The bound of 4 must match the four parallel tab arrays and the four fragments.
            for (int i = 0; i < 4; i++) {
                listTabs.add(new TabItem(tabs[i], tabIds[i], tabTitles[i], tabEnabled[i]));
            }
            indicator.setItems(listTabs);
            indicator.setOnSelectedListener(selectedId -> {

                // Picking a different tab switches pages, and picking tab 3 marks the account's
                // own profile, keyed by its gid as a string, as viewed; picking the session tab
                // again while it is shown posts "location_unread" instead.
                if(selectedId != pager.getCurrentItem()){
                    pager.setCurrentItem(selectedId, false);
                    if(selectedId == 3) {
                        String userId = "" + AppContext.instance.getModelManager().getAccountInfo().getGid();
                        AppContext.instance.getModelManager().getAvatarModel().downloadImage(userId, true);
                    }
                }else {
                    if(selectedId == 0){
                        NotificationCenter.post("location_unread");
                    }
                }
            });

            // 设置ViewPager的事件监听
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrollStateChanged(int state) {

                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                // Keeps currentPage, the indicator highlight and the title in step with the page,
                // tells the session fragment about the switch, and leaves work edit mode on any
                // page change.
                @Override
                public void onPageSelected(int position) {
                    currentPage = position;
                    indicator.selectItem(position);
                    updateTitle();
                    ((NotifyMode) pagerAdapter.findFragment(pager, 0)).onTabSwitched();
                    consumeSessionBack();
                }
            });

            // 设置缓存的页面数
            pager.setOffscreenPageLimit(4);
        }

        readButton.setOnClickListener(this);
        removeButton.setOnClickListener(this);
    }

    @Override
    public void loadData() {

        // The title starts as the connecting hint; the upgrade check runs 1 s later on the main
        // thread.
        setTitleText(MessageUtils.getConnectingHint());
        // Upgrade
        AppContext.instance.getModelManager().getUpgradeModel().fetchUpgradeInfo(false);
        TaskExecutors.mainThread().postDelayed(new Task() {
            @Override
            public void run() {
                UpgradeManager.getInstance().checkUpdate(MainActivity.this);
            }
        }, 1000);

        // Request codes 1 and 2 have no case in navListener, so their results trigger nothing
        // here.
        PermissionUtils.requestPermissionsInternal(navListener, PermissionUtils.STORAGE_PERMISSIONS, 1, true);

        PermissionUtils.requestPermissionsInternal(navListener, PermissionUtils.PHONE_STATE_PERMISSIONS, 2, true);
    }

    // -------------------------------------------------------------------------------------------------
    // Notifications

    @NotificationHandler(name = "kLoadSessionStart")
    private void onLoad() {
        // The "pulling in" title is reset to the connecting hint after 5 s as a fallback even if
        // kLoadSessionEnd never arrives; an earlier end sets the same text, so the late reset
        // changes nothing.
        setTitleText(ResourceUtils.getString(R.string.pulling_in));
        TaskExecutors.mainThread().postDelayed(new Task() {
            @Override
            public void run() {
                onLoadEnd();
            }
        }, 5000);
    }

    @NotificationHandler(name = "kLoadSessionEnd")
    private void onLoadEnd() {
        setTitleText(MessageUtils.getConnectingHint());
    }

    @NotificationHandler(name = "ON_CHAT")
    public void onChat() {
        selectSessionTab();
    }

    @NotificationHandler(name = "kSessionSpeakerModeChange")
    private void setSpeaker(boolean mode) {
        speakerMode = mode;
        updateTitle();
    }

    public void setTitleText(String title) {

        // Only index 0 is rewritten, so connection and loading text appear only while the session
        // tab is current.
        tabTitles[0] = title;
        updateTitle();
    }

    private void updateTitle() {

        final ActionBar actionbar = getSupportActionBar();
        // getSupportActionBar can return null, in which case the title is left unchanged.
        if (actionbar != null) {
            if (pager.getCurrentItem() == 0 && speakerMode) {
                actionbar.setTitle(EmojiTable.addSpeakerIcon(tabTitles[0]));
            } else {
                actionbar.setTitle(tabTitles[pager.getCurrentItem()]);
            }
        }
    }

    /**
     * Shared permission callback for every request in this activity; it resolves the activity
     * through the activity field.
     */
    private PermissionUtils.PermissionCallback navListener = new PermissionUtils.PermissionCallback() {
        @Override
        public BaseActivity getActivity() {
            return (BaseActivity) activity;
        }

        @Override
        public void onRequestResult(int requestCode, boolean succ) {
            // Only request code 3, the scan shortcut, has an action here.
            switch (requestCode) {
                case 3:
                    ActivityLauncher.startQrScan((BaseActivity) activity);
                    break;
            }
        }
    };

    /*
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request code 8 resumes the pending install 500 ms later, whatever the result code;
            // every result also reaches the base class afterwards.
            case 8:
                TaskExecutors.mainThread().postDelayed(new Task() {
                    @Override
                    public void run() {
                        UpgradeManager.getInstance().continueInstall(MainActivity.this);
                    }
                }, 500);
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * The badge on tab 2 also drives the app icon badge, so updating it refreshes that badge too.
     */
    public void updateIndicatorBadge(int selectedId, int badge) {
        indicator.updateUnread(selectedId, badge);
        if (selectedId == 2) {
            // notify App Icon
            NotificationService.getInstance().refreshBadge();
        }
    }

    public void selectTabAndRefresh(int tab) {
        // The argument is an unread count for the session tab: it becomes the tab-0 badge and
        // NotifyMode.unreadCount before the app badge is refreshed.
        updateIndicatorBadge(0, tab);
        NotifyMode.unreadCount = tab;
        NotificationService.getInstance().refreshBadge();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new receiver is registered on every resume and unregistered in onPause, so the two
        // calls must stay paired.
        shortcutReceiver = ScreenStateReceiver.Companion.register(this);

        // FINISH_COMMAND is posted on every resume.
        NotificationCenter.post("FINISH_COMMAND");
        // Notifications are reset only on devices whose manufacturer string matches this one,
        // ignoring case.
        if ("xiaomi".equalsIgnoreCase(android.os.Build.MANUFACTURER)) {
            NotificationService.getInstance().resetNotifications();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters the receiver from onResume; calling this without a matching registration
        // would fail, so the pairing must hold.
        unregisterReceiver(shortcutReceiver);
        shortcutReceiver = null;
    }


    /**
     * Showing works only on the session tab, where the read/remove bar replaces the indicator;
     * hiding always brings the indicator back, whatever tab is current.
     */
    public void animateBottomBar(boolean show) {
        if (show) {
            if (pager.getCurrentItem() == 0) {
                moreLayout.setVisibility(View.VISIBLE);
                ViewAnimations.slideOutToBottom(indicator, 200);
                ViewAnimations.slideInFromBottom(moreLayout, 200);
            }
        } else {
            ViewAnimations.slideOutToBottom(moreLayout, 200);
            indicator.setVisibility(View.VISIBLE);
            ViewAnimations.slideInFromBottom(indicator, 200);
        }
    }


    public void openSearch() {
        ActivityLauncher.openSearch(this);
    }

    public void setReadRemoveEnabled(boolean enabled) {
        // Both buttons always share one enabled state and the matching color, blue when enabled
        // and gray when disabled.
        int color = ContextCompat.getColor(this, enabled ? R.color.logo_blue : R.color.disable_gray);

        readButton.setTextColor(color);
        removeButton.setTextColor(color);
        readButton.setEnabled(enabled);
        removeButton.setEnabled(enabled);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.session_remove_button:
                // The instanceof check makes the click a no-op if the session fragment is not
                // found.
                if (pagerAdapter.findFragment(pager, 0) instanceof NotifyMode) {
                    ((NotifyMode) pagerAdapter.findFragment(pager, 0)).deleteSelected();
                }
                break;
            case R.id.session_read_button:
                if (pagerAdapter.findFragment(pager, 0) instanceof NotifyMode) {
                    ((NotifyMode) pagerAdapter.findFragment(pager, 0)).markSelectedRead();
                }
                break;
        }
    }

    @NotificationHandler(name = "SHORTCUT_CHANGED")
    private void onFetchShortcutInfos(List<AppInfo> shortcutInfoList, boolean isCache) {

        // The shortcut list and cache flag are not read; the work-tab badge is recomputed from the
        // total unread count and the menu is rebuilt.
        updateIndicatorBadge(2, MessageUtils.getTotalUnread());
        invalidateOptionsMenu();
    }

    @NotificationHandler(name = "APP_NOTICES_CHANGES")
    private void onNoticeChange(List<AppNotice> notices) {

        // The null check skips notices that arrive before initViews has set up the indicator.
        if (indicator != null) {
            updateIndicatorBadge(2, MessageUtils.getTotalUnread());
            if (pagerAdapter.findFragment(pager, 2) instanceof WorkAppFragment) {
                ((WorkAppFragment) pagerAdapter.findFragment(pager, 2)).onNoticesUpdated(notices);
            }
        }
    }

    /** Leaves the work tab's edit mode; returns whether it was active. */
    public boolean consumeSessionBack() {

        // Only when the work fragment is found and editing does this leave edit mode and report
        // the back press as consumed.
        if (pagerAdapter.findFragment(pager, 2) instanceof WorkAppFragment && ((WorkAppFragment) pagerAdapter.findFragment(pager, 2)).isEditing()) {
            setSessionEditMode(false);
            return true;
        }
        return false;
    }

    public void setSessionEditMode(boolean edit) {
        // The menu is rebuilt even when the work fragment is not found.
        if (pagerAdapter.findFragment(pager, 2) instanceof WorkAppFragment) {
            ((WorkAppFragment) pagerAdapter.findFragment(pager, 2)).setEditing(edit);
        }
        invalidateOptionsMenu();
    }
}
