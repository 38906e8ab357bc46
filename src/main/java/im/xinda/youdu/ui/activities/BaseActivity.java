/*
 * Base screen of the main version. onCreate records the screen in ActivityStack, asks the intent
 * hook whether to stop (true finishes the screen), sets the layout, fills a ToolbarConfig through
 * the toolbar hook and applies it, then runs the view, data and after-start hooks in that order.
 * Subclasses name the same hook in several ways (getLayoutId / getLayoutResId / getContentViewId,
 * handleIntent / parseIntent / readIntent ...); every name is declared here with an empty default
 * and the phase that owns the hook calls each of its names, so whichever one a subclass overrides
 * runs at the same point. The class also registers the subclass's notification handlers, closes
 * itself on "BaseActivity.CLOSE_ACTIVITY" with its tag, routes permission results to
 * PermissionUtils and offers the hint, toast and dialog helpers the screens call.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.ActionMenuItem;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.item.ImmediateEventInfo;
import im.xinda.youdu.lib.notification.NotificationCenter;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.model.MessageUtils;
import im.xinda.youdu.ui.app.YouduApp;
import im.xinda.youdu.ui.dialog.OnButtonClickListener;
import im.xinda.youdu.ui.dialog.TextDialog;
import im.xinda.youdu.ui.navigation.PermissionUtils;
import im.xinda.youdu.ui.widget.ToolbarProgressbar;
import im.xinda.youdu.utils.ActivityStack;
import im.xinda.youdu.utils.ResourceUtils;

public abstract class BaseActivity extends AppCompatActivity {

    public static final String CLOSE_ACTIVITY = "BaseActivity.CLOSE_ACTIVITY";

    public Toolbar toolbar;
    public ToolbarProgressbar toolbarProgressbar;
    private String activityTag;
    private boolean popped;
    private ToolbarConfig config = new ToolbarConfig();
    private PermissionUtils.PermissionRequest permissionRequest;

    /**
     * Held here because NotificationCenter keeps receivers weakly and only scans the methods a
     * class declares itself, so the close handler lives in its own object.
     */
    private final Object closeReceiver = new Object() {
        @NotificationHandler(name = CLOSE_ACTIVITY)
        public void onCloseActivity(String tag) {
            if (tag != null && tag.equals(getActivityTag())) {
                finish();
                // closed for another screen to take its place: no longer open for the launcher
                if (!popped) {
                    popped = true;
                    ActivityStack.getInstance().pop(activityTag);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityTag = MessageUtils.getSimpleClassName(getClass());
        ActivityStack.getInstance().put(activityTag);
        NotificationCenter.register(closeReceiver);
        NotificationCenter.register(this);
        if (callIntentHooks(getIntent())) {
            finish();
            return;
        }
        loadConfig();
        loadState();
        int layoutId = getLayoutId();
        if (layoutId != 0) {
            setContentView(layoutId);
        }
        toolbar = (Toolbar) findViewById(R.id.toolbar1);
        toolbarProgressbar = (ToolbarProgressbar) findViewById(R.id.toolbar_progressbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        applyToolbarConfig();
        // views: lookups first, then the set-up of what was found
        findViews();
        bindViews();
        initView();
        initViews();
        setupViews();
        setupContent();
        styleProgressbar();
        setupRecycler();
        setupRecyclerView();
        initRecyclerAndListeners();
        initListeners();
        setupListeners();
        setupClickListeners();
        // data
        initData();
        initCall();
        // after start
        loadData();
        loadContent();
        afterViews();
        onPostInit();
        onViewsReady();
        onReady();
        onPostLoad();
        onAfterCreate();
        onInitFinished();
        onActivityEntered();
        refreshData();
        applyEnterAnimation();
        playEnterAnimation();
        applyEnterTransition();
    }

    private boolean callIntentHooks(Intent intent) {
        return handleIntent(intent) || parseIntent(intent) || readIntent(intent) || consumeIntent(intent)
                || readExtras(intent) || readIntentExtras(intent) || loadSessionFromIntent(intent)
                || loadArguments(intent);
    }

    /**
     * Runs the toolbar hooks on a fresh config and applies it to the toolbar; screens call it again
     * when the values their hook reads have changed.
     */
    public void applyToolbarConfig() {
        ToolbarConfig c = new ToolbarConfig();
        configureToolbar(c);
        applyOptions(c);
        applyConfig(c);
        applySetting(c);
        applySettings(c);
        applyCallSettings(c);
        configure(c);
        configureActionBar(c);
        configureActivity(c);
        configureSetting(c);
        configureTitleBar(c);
        setupSettings(c);
        setupToolbar(c);
        config = c;
        applyToolbarConfig(c);
    }

    public void applyToolbarConfig(ToolbarConfig c) {
        if (Boolean.TRUE.equals(c.fullScreen)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (Boolean.TRUE.equals(c.darkMode) && Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(Color.BLACK);
        }
        if (toolbar == null) {
            return;
        }
        if (!c.isToolbarShown()) {
            toolbar.setVisibility(View.GONE);
            return;
        }
        toolbar.setVisibility(View.VISIBLE);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(!Boolean.FALSE.equals(c.showTitle));
            actionBar.setTitle(c.title == null ? "" : c.title);
        } else {
            toolbar.setTitle(c.title == null ? "" : c.title);
        }
        NavigationIcon icon = c.navigationIcon == null ? NavigationIcon.NONE : c.navigationIcon;
        if (Boolean.FALSE.equals(c.showNavigation) || Boolean.FALSE.equals(c.showBack)
                || Boolean.FALSE.equals(c.homeEnabled)) {
            icon = NavigationIcon.NONE;
        }
        switch (icon) {
            case BACK:
                toolbar.setNavigationIcon(R.drawable.a200_025);
                break;
            case CLOSE:
                toolbar.setNavigationIcon(R.drawable.a200_009);
                break;
            default:
                toolbar.setNavigationIcon(null);
                break;
        }
        if (c.clickListener != null) {
            toolbar.setNavigationOnClickListener(c.clickListener);
        } else {
            // The arrow reaches onOptionsItemSelected(home), as the action bar delivers it.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL,
                            new ActionMenuItem(BaseActivity.this, 0, android.R.id.home, 0, 0, toolbar.getTitle()));
                }
            });
        }
    }

    public ToolbarConfig getToolbarConfig() {
        return config;
    }

    public Toolbar getToolbarMain() {
        return toolbar;
    }

    public ToolbarProgressbar getProgressbar() {
        return toolbarProgressbar;
    }

    public Toolbar getTitleView() {
        return toolbar;
    }

    public Toolbar getTitleBar() {
        return toolbar;
    }

    // ---- layout hook -------------------------------------------------------------------------

    public int getLayoutId() {
        int id = getLayoutResId();
        return id != 0 ? id : getContentViewId();
    }

    public int getLayoutResId() {
        return 0;
    }

    public int getContentViewId() {
        return 0;
    }

    // ---- intent hook: true means the intent can't be used and the screen finishes ------------

    public boolean handleIntent(Intent intent) {
        return false;
    }

    public boolean parseIntent(Intent intent) {
        return false;
    }

    public boolean readIntent(Intent intent) {
        return false;
    }

    public boolean consumeIntent(Intent intent) {
        return false;
    }

    public boolean readExtras(Intent intent) {
        return false;
    }

    public boolean readIntentExtras(Intent intent) {
        return false;
    }

    public boolean loadSessionFromIntent(Intent intent) {
        return false;
    }

    public boolean loadArguments(Intent intent) {
        return false;
    }

    // ---- toolbar hook --------------------------------------------------------------------------

    public void configureToolbar(ToolbarConfig config) {
    }

    public void applyOptions(ToolbarConfig config) {
    }

    public void applyConfig(ToolbarConfig config) {
    }

    public void applySetting(ToolbarConfig config) {
    }

    public void applySettings(ToolbarConfig config) {
    }

    public void applyCallSettings(ToolbarConfig config) {
    }

    public void configure(ToolbarConfig config) {
    }

    public void configureActionBar(ToolbarConfig config) {
    }

    public void configureActivity(ToolbarConfig config) {
    }

    public void configureSetting(ToolbarConfig config) {
    }

    public void configureTitleBar(ToolbarConfig config) {
    }

    public void setupSettings(ToolbarConfig config) {
    }

    public void setupToolbar(ToolbarConfig config) {
    }

    // ---- before the layout ---------------------------------------------------------------------

    public void loadConfig() {
    }

    public void loadState() {
    }

    // ---- views -----------------------------------------------------------------------------------

    public void findViews() {
    }

    public void bindViews() {
    }

    public void initView() {
    }

    public void initViews() {
    }

    public void setupViews() {
    }

    public void setupContent() {
    }

    public void styleProgressbar() {
    }

    public void setupRecycler() {
    }

    public void setupRecyclerView() {
    }

    public void initRecyclerAndListeners() {
    }

    public void initListeners() {
    }

    public void setupListeners() {
    }

    public void setupClickListeners() {
    }

    // ---- data ------------------------------------------------------------------------------------

    public void initData() {
    }

    public void initCall() {
    }

    // ---- after start -------------------------------------------------------------------------

    public void loadData() {
    }

    public void loadContent() {
    }

    public void afterViews() {
    }

    public void onPostInit() {
    }

    public void onViewsReady() {
    }

    public void onReady() {
    }

    public void onPostLoad() {
    }

    public void onAfterCreate() {
    }

    public void onInitFinished() {
    }

    public void onActivityEntered() {
    }

    public void refreshData() {
    }

    public void refreshTitle() {
    }

    public void applyEnterAnimation() {
    }

    public void playEnterAnimation() {
    }

    public void applyEnterTransition() {
    }

    public void showProgressBar() {
    }

    public void hideProgressBar() {
    }

    /**
     * The toolbar's navigation button; true when the screen handled it, otherwise it finishes.
     */
    public boolean onNavigationClick() {
        return false;
    }

    public void onPauseHook() {
    }

    // (screens) runs when the screen is destroyed.
    public void onLeave() {
    }

    // ---- lifecycle -----------------------------------------------------------------------------

    @Override
    protected void onResume() {
        // Current before super.onResume, whose resumed callback replays a kick-out or login
        // failure that arrived in the background onto the current screen.
        YouduApp.setCurrentActivity(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        onPauseHook();
        if (YouduApp.getCurrentActivity() == this) {
            YouduApp.setCurrentActivity(null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        NotificationCenter.unregister(this);
        NotificationCenter.unregister(closeReceiver);
        if (!popped) {
            ActivityStack.getInstance().pop(activityTag);
        }
        onLeave();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (!onNavigationClick()) {
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public String getActivityTag() {
        return activityTag;
    }

    /**
     * An @-mention, quote or online notice that arrived while this screen is in front: its text
     * is shown as a hint.
     */
    public void onImmediateEvent(ImmediateEventInfo event) {
        if (event != null) {
            showHintView(event.getContent(), true);
        }
    }

    public String getTag() {
        return activityTag;
    }

    public String getClassTag() {
        return MessageUtils.getSimpleClassName(getClass());
    }

    public BaseActivity getActivity() {
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T findView(int id) {
        return (T) findViewById(id);
    }

    // ---- permissions ---------------------------------------------------------------------------

    public void setPermissionListener(PermissionUtils.PermissionRequest request) {
        this.permissionRequest = request;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtils.PermissionRequest request = permissionRequest;
        if (request != null && request.getRequestCode() == requestCode) {
            permissionRequest = null;
            PermissionUtils.onRequestPermissionsResult(this, request, grantResults);
        }
    }

    // ---- hints, toasts and dialogs ---------------------------------------------------------------

    /**
     * A short hint; success tells a done-hint from a failure hint.
     */
    public void showHintView(String message, boolean success) {
        if (isFinishing() || message == null) {
            return;
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void showHint(String message, boolean success) {
        showHintView(message, success);
    }

    public void showWithText(String message, boolean success) {
        showHintView(message, success);
    }

    public void showToast(String message) {
        showToast(message, false);
    }

    public void showToast(String message, boolean success) {
        showHintView(message, success);
    }

    public void showMessage(String message) {
        showMessage(message, false);
    }

    public void showMessage(String message, boolean success) {
        showHintView(message, success);
    }

    public void showTip(String message) {
        showHintView(message, false);
    }

    public void showTip(String message, boolean success) {
        showHintView(message, success);
    }

    public void showError(String message) {
        showHintView(message, false);
    }

    /**
     * "action failed (code)" as a failure hint.
     */
    public void showFailedMessage(String action, int code) {
        showHintView(action + "(" + code + ")", false);
    }

    public void showAlert(String message) {
        showAlertDialog(message, null);
    }

    // (screens) the one-argument hint, a failed action with the server's message, and an alert
    // with named buttons, as ChatDetailActivity, ProfileActivity and PhoneIdentifyActivity call
    // them.
    public void showHint(String message) {
        showHintView(message, false);
    }

    public void showAlert(String action, String message) {
        if (isFinishing()) {
            return;
        }
        new TextDialog(this).setText(message).setHeading(action)
                .setPositiveText(ResourceUtils.getString(R.string.determine))
                .show();
    }

    public void showAlertDialog(String message, OnButtonClickListener listener, String... buttons) {
        showConfirm(message, listener, buttons);
    }

    public void showDialog(String message, OnButtonClickListener listener, String... buttons) {
        showConfirm(message, listener, buttons);
    }

    public void showFailedMessage(String action, String message) {
        showAlert(action, message);
    }

    public void showAlertDialog(String message, OnButtonClickListener listener) {
        if (isFinishing()) {
            return;
        }
        new TextDialog(this).setText(message)
                .setPositiveText(ResourceUtils.getString(R.string.determine))
                .setListener(listener)
                .show();
    }

    /**
     * Confirm dialog; with no button names given it shows cancel and determine.
     */
    public void showConfirm(String message, OnButtonClickListener listener, String... buttons) {
        if (buttons == null || buttons.length == 0) {
            showConfirmDialog(message, listener, ResourceUtils.getString(R.string.determine),
                    ResourceUtils.getString(R.string.cancel));
        } else {
            showConfirmDialog(message, listener, buttons[0], buttons.length > 1 ? buttons[1] : null);
        }
    }

    public void showChoiceDialog(String message, OnButtonClickListener listener, String... buttons) {
        showConfirm(message, listener, buttons);
    }

    public void showConfirmDialog(String message, OnButtonClickListener listener, String positive, String negative) {
        if (isFinishing()) {
            return;
        }
        new TextDialog(this).setText(message)
                .setPositiveText(positive)
                .setNegativeText(negative)
                .setListener(listener)
                .show();
    }

    /**
     * Dialog with a heading; buttons[0] is the positive button, buttons[1] (if any) the negative.
     */
    public void showDialog(String title, String message, OnButtonClickListener listener, String... buttons) {
        if (isFinishing()) {
            return;
        }
        new TextDialog(this).setText(message)
                .setHeading(title)
                .setPositiveText(buttons != null && buttons.length > 0 ? buttons[0] : ResourceUtils.getString(R.string.determine))
                .setNegativeText(buttons != null && buttons.length > 1 ? buttons[1] : null)
                .setListener(listener)
                .show();
    }

    public void showConfirmDialog(String message, OnButtonClickListener listener) {
        showConfirm(message, listener);
    }

    public enum NavigationIcon {
        NONE, BACK, CLOSE
    }

    /**
     * Toolbar settings filled by the toolbar hook. The show flags are nullable: unset leaves the
     * toolbar shown, an explicit false hides it (or its title or navigation button).
     */
    public static class ToolbarConfig {
        public String title;
        public NavigationIcon navigationIcon;
        public Boolean showToolbar;
        public Boolean visible;
        public Boolean hasToolbar;
        public Boolean toolbarEnabled;
        public Boolean enabled;
        public Boolean enableToolbar;
        public Boolean isEnabled;
        public Boolean showTitle;
        public Boolean showNavigation;
        public Boolean showBack;
        public Boolean homeEnabled;
        public Boolean darkMode;
        public Boolean fullScreen;
        public View.OnClickListener clickListener;

        public boolean isToolbarShown() {
            return !Boolean.FALSE.equals(showToolbar) && !Boolean.FALSE.equals(visible)
                    && !Boolean.FALSE.equals(hasToolbar) && !Boolean.FALSE.equals(toolbarEnabled)
                    && !Boolean.FALSE.equals(enabled) && !Boolean.FALSE.equals(enableToolbar)
                    && !Boolean.FALSE.equals(isEnabled) && !Boolean.TRUE.equals(fullScreen);
        }
    }
}
