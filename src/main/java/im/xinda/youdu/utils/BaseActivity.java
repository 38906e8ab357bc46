/*
 * Base screen that every subclass builds on: onCreate starts YouduService, records the screen's
 * tag in ActivityStack, then asks handleIntent whether to stop early; if not, it runs a fixed
 * setup order: initSetting fills ActionBarSettings, notification handlers are scanned, the layout
 * is set, the toolbar is found and configured, then findViewIds, bindDataAndSetListeners and
 * setPart. The lifecycle callbacks keep shared state in step: the tag is popped in onDestroy, and
 * the current activity is set on resume and cleared on pause. The class also provides a counted
 * toolbar progress bar, a timed hint overlay, a timed @-message banner and routing of permission
 * results.
 */
package im.xinda.youdu.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import im.xinda.youdu.activities.ChatActivity;
import im.xinda.youdu.activities.MainActivity;
import im.xinda.youdu.app.YouduApp;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.helper.Navigator;
import im.xinda.youdu.helper.PermissionHelper;
import im.xinda.youdu.helper.PermissionHelper.PermissionCallback;
import im.xinda.youdu.lib.task.Executors;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.log.Logger;
import im.xinda.youdu.lib.notification.NotificationCenter;
import im.xinda.youdu.model.ModelManager;
import im.xinda.youdu.model.OrgUtils;
import im.xinda.youdu.service.MessageNotifyService;
import im.xinda.youdu.service.YouduService;
import im.xinda.youdu.widget.ToolbarProgressbar;
import permissions.dispatcher.PermissionRequest;

public abstract class BaseActivity extends AppCompatActivity {

    public Toolbar toolbar;
    public ToolbarProgressbar toolbarProgressbar;
    View hintView;
    TextView hintText;
    ImageView hintIcon;
    private String tag;
    /**
     * Number of showProgressbar calls not yet matched by stopProgressbar; the bar is stopped only
     * when this returns to zero.
     */
    private int progressCount;
    @SuppressWarnings("CanBeFinal")
    private ActionBarSettings config = new ActionBarSettings();
    /**
     * Receives permission results routed through PermissionHelper; only request code 3 is acted on
     * when granted, and denials fall through to the parent callback's behaviour.
     */
    public PermissionCallback permissionsCallback = new PermissionCallback() {
        @Override
        public Activity getActivity() {
            return BaseActivity.this;
        }

        @Override
        public void onPermissionsGranted(int requestCode) {
            switch (requestCode) {
                case 3:
                    Navigator.gotoCaptureActivity(BaseActivity.this);
                    break;
            }
        }

        @Override
        public void onPermissionDenied(int requestCode) {
            super.onPermissionDenied(requestCode);
        }

        @Override
        public void onPermissionsDeniedNeverAskAgain(int requestCode) {
            super.onPermissionsDeniedNeverAskAgain(requestCode);
        }

        @Override
        public void showRationaleForPermission(PermissionRequest request, int requestCode) {
            // The pending request is handed to showRationaleDialog together with its code.
            showRationaleDialog(requestCode, request);
        }
    };

    public PermissionCallback getPermissionsCallback() {
        return permissionsCallback;
    }

    @Override
    public Intent getIntent() {

        return super.getIntent();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, YouduService.class));
        ModelManager.checkAndUpdateCurrentAccountInfo();
        markSessionRead();
        // A true result from handleIntent skips the whole setup, so no content view is set,
        // toolbar stays null and config keeps its defaults, which means onDestroy also skips
        // clearing handlers.
        if (!handleIntent(super.getIntent())) {
            initSetting(config);
            if (config.notificationEnabled) {
                NotificationCenter.scanHandlers(this);
            }
            // The order matters: the layout must exist before findToolbarViews looks up its views,
            // and the toolbar must be the support action bar before initToolbar calls
            // getSupportActionBar.
            setContentView(getContentViewId());
            findToolbarViews();
            initToolbar();
            findViewIds();
            bindDataAndSetListeners();
            setPart();
        }
    }

    /**
     * 判断是否需要显示toolbar
     */
    public void initToolbar() {
        // The toolbar is set up only when the subclass supplied both a title and an icon;
        // otherwise it is left as the layout defines it.
        if (toolbar != null && config.title != null && config.navigationIcon != null) {
            setToolbar(config.title, config.navigationIcon);
        }
    }

    private void markSessionRead() {
        // The tag comes from the concrete class and is pushed here, then popped with the same
        // value in onDestroy.
        tag = OrgUtils.getTagByActivityClass(getClass());
        ActivityStack.getInstance().put(tag);
    }

    public String getTag() {
        return tag;
    }

    @Override
    protected void onStart() {
        super.onStart();
        MessageNotifyService.getInstance().clear();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Storing the new intent makes later getIntent calls return it; the result of handleIntent
        // is ignored here, so a new intent never repeats the setup.
        setIntent(intent);
        handleIntent(intent);
    }

    private void findToolbarViews() {
        // Either view may be missing from a layout; with no toolbar, no support action bar is set
        // and setToolbar must not be called.
        toolbar = (Toolbar) findViewById(R.id.toolbar1);
        toolbarProgressbar = (ToolbarProgressbar) findViewById(R.id.toolbar_progressbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
    }

    public void setToolbar(String title) {
        setToolbar(title, NavigationIcon.NONE);
    }

    public void setToolbar(String title, NavigationIcon icon) {
        getSupportActionBar().setTitle(title);
        // Type 0 clears the navigation icon, while 1 and 2 pick one of two drawables, matching the
        // values in NavigationIcon.
        switch (icon.getType()) {
            case 0:
                toolbar.setNavigationIcon(null);
                break;
            case 1:
                toolbar.setNavigationIcon(R.drawable.a200_025);
                break;
            case 2:
                toolbar.setNavigationIcon(R.drawable.a200_009);
                break;
        }
    }

    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    public void showProgressbar() {
        if (toolbarProgressbar != null) {
            // The counter only grows when a bar exists, but stopProgressbar always decrements and
            // clamps at zero. Example: two shows and one stop leave 1 and the bar keeps running; a
            // second stop reaches 0 and stops it; a third stop stays at 0.
            progressCount++;
            toolbarProgressbar.show();
        }
    }

    public void stopProgressbar() {
        progressCount--;
        if (progressCount < 0)
            progressCount = 0;
        if (toolbarProgressbar != null && progressCount == 0) {
            toolbarProgressbar.stop();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button closes the screen, and the item is still passed on to the
                // superclass afterwards.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public abstract void initSetting(ActionBarSettings settings);

    @LayoutRes
    public abstract int getContentViewId();

    public abstract void findViewIds();

    public abstract void bindDataAndSetListeners();

    public abstract void setPart();

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStack.getInstance().pop(tag);
        if (config.notificationEnabled) {
            NotificationCenter.clearHandlers(this);
        }
    }

    /**
     * 友盟的会话追踪
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        if (Logger.debugEnabled) {
            Logger.debug(getTag() + "onResume()");
        }
        // showAtString reads this value, and onPause clears it, so it names only the activity
        // currently in the foreground.
        YouduApp.setCurrentActivity(this);
        ModelManager.getAppModel().restore();
    }

    public <T> T securityFindViewById(@IdRes int resId) {
        return DensityUtils.forceTransform(findViewById(resId));
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        if (Logger.debugEnabled) {
            Logger.debug(getTag() + "------------onPause()");
        }
        YouduApp.setCurrentActivity(null);
        // A banner still on screen is faded out on pause rather than left for the next resume.
        if (atMessageShowing && atMessageView != null)
            hideAtMessage(atMessageView);
    }

    /**
     * 判断程序是否在前台
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (!DensityUtils.isAppOnForeground()) {
            // The app is flagged as in the background only when DensityUtils reports it is no
            // longer in the foreground.
            ModelManager.getAppModel().setIsInBackground(this, true);
        }
    }

    /**
     * True means the next showHint fades the view in; it becomes false once shown and true again
     * when hiding starts.
     */
    private boolean hintAnimateIn = true;

    public void showHint(String title, boolean ifWebApp) {
        if (hintView == null) {
            // The hint view is inflated once and reused; only its text and icon change per call,
            // the icon chosen by ifWebApp.
            hintView = View.inflate(this, R.layout.hintview, null);
        }
        hintText = (TextView) hintView.findViewById(R.id.tvHint);
        hintText.setText(title);
        hintIcon = (ImageView) hintView.findViewById(R.id.ivIconWeb);
        hintIcon.setImageDrawable(getResources().getDrawable(ifWebApp ? R.drawable.a1000_009 : R.drawable.a1000_010));
        showHint(hintView);
    }

    private long hintShowTime;

    public void showHint(final View view) {
        // Every call restamps the time, and a delayed check hides the view only if 1500 ms have
        // passed since the latest stamp. Example: shows at t=0 and t=1000; the check at 1500 sees
        // 500 and skips, and the one at 2500 sees 1500 and hides.
        hintShowTime = System.currentTimeMillis();
        // The view is added only when it has no parent, so repeated calls do not attach it twice.
        if (view.getParent() == null)
            addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (hintAnimateIn) {
            AnimUtils.setAlphaIn(view, 300L);
            hintAnimateIn = false;
        }
        Executors.getMainExecutor().postDelayed(new Task() {
            @Override
            public void run() {
                long currentTime = System.currentTimeMillis();
                if (currentTime - hintShowTime >= 1500L) {
                    hideHint(view);
                }
            }
        }, 1500L);
    }

    /**
     * 淡出视图，并从父布局中移除
     */
    private void hideHint(final View view) {
        hintAnimateIn = true;
        AnimUtils.setAlphaOut(view, 300L, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // If showHint ran during the fade, hintAnimateIn is false again and the view stays
                // attached.
                if (hintAnimateIn && view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    View atMessageView;
    TextView atMessageText;
    ImageView atMessageCancel;
    private long atMessageShowTime;
    private boolean atMessageShowing = false;
    private String atSessionId;
    private long atMessageId;

    public void showAtString(final String sessionId, final long msgId, final String string) {
        final Context activity = YouduApp.currentActivity();
        // Nothing is shown when the foreground screen is a ChatActivity for the same session;
        // sessionId must be non-null because equals is called on it.
        if ((activity instanceof ChatActivity) && MessageNotifyService.currentSessionId != null && sessionId.equals(MessageNotifyService.currentSessionId)) {

        } else {
            // The banner and its cancel listener are created once and reused.
            if (atMessageView == null) {
                atMessageView = View.inflate(this, R.layout.at_msg_view, null);
                atMessageText = (TextView) atMessageView.findViewById(R.id.tvHint);
                atMessageCancel = (ImageView) atMessageView.findViewById(R.id.ivCancel);
                atMessageCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideAtMessage(atMessageView);
                    }
                });
            }
            // While a banner is showing, a new @-message is dropped: its text and target do not
            // replace the current ones.
            if (!atMessageShowing) {
                atSessionId = sessionId;
                atMessageId = msgId;
                atMessageText.setText(string);
                // Tapping the text opens MainActivity with action AT_NOTIFICATION and the stored
                // msgId and sessionId, launched from the activity captured when the banner was set
                // up.
                atMessageText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BaseActivity.this.getWindow().setWindowAnimations(R.anim.none);
                        Intent intent = new Intent(activity, MainActivity.class);
                        intent.setAction("AT_NOTIFICATION");
                        intent.putExtra("msgId", atMessageId);
                        intent.putExtra("sessionId", atSessionId);
                        activity.startActivity(intent);
                        hideAtMessage(atMessageView);
                    }
                });
                showAtMessage(atMessageView);
            }
        }
    }

    private void showAtMessage(final View view) {
        // Same restamp-and-check scheme as showHint, with a 3000 ms window.
        atMessageShowTime = System.currentTimeMillis();
        if (view.getParent() == null)
            addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (!atMessageShowing) {
            AnimUtils.setAlphaIn(view, 300L);
            atMessageShowing = true;
        }
        Executors.getMainExecutor().postDelayed(new Task() {
            @Override
            public void run() {
                long currentTime = System.currentTimeMillis();
                if (currentTime - atMessageShowTime >= 3000L) {
                    hideAtMessage(view);
                }
            }
        }, 3000L);
    }

    /**
     * 淡出视图，并从父布局中移除
     */
    private void hideAtMessage(final View view) {
        // Clearing the flag first lets a new showAtString during the fade mark it shown again,
        // which keeps onAnimationEnd from removing the view.
        atMessageShowing = false;
        AnimUtils.setAlphaOut(view, 300L, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!atMessageShowing && view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // All permission results are delegated to PermissionHelper, which reports back through the
        // callback.
        PermissionHelper.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Called with the launching intent from onCreate, where true skips the setup, and with each
     * new intent from onNewIntent, where the result is ignored.
     */
    public abstract boolean handleIntent(Intent intent);

    public enum NavigationIcon {
        NONE(0), BACK(1), CLOSE(2);
        private int type;

        NavigationIcon(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }

    /**
     * Defaults are false, null and null, meaning no notification handlers and no toolbar setup
     * unless initSetting sets them.
     */
    public static class ActionBarSettings {
        public boolean notificationEnabled;
        public String title;
        public NavigationIcon navigationIcon;
    }
}
