/*
 * Shows a full-screen hint while app data is wiped according to the WipeInfo list from the intent,
 * then returns to login. initData shows the hint and calls startWipe, which signs out, records the
 * start time and starts AppContext.wipeData. The wipe's callback, whatever its result, goes to
 * finishWhenDone, which posts finishTask to the main thread no earlier than minDisplayMillis after
 * the start. finishTask resets stored settings and opens the login screen as a logout.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.widget.TextView;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.item.WipeInfo;
import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.concurrent.TaskExecutors;
import im.xinda.youdu.model.SettingsModel;
import im.xinda.youdu.ui.navigation.ActivityLauncher;
import im.xinda.youdu.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

public class WipeDataActivity extends BaseActivity {

    private TextView hintText;
    private long startTime = 0;
    /**
     * Two seconds; the hint stays on screen at least this long even when the wipe is faster.
     */
    private long minDisplayMillis = 2 * 1000;
    List<WipeInfo> wipeInfos = new ArrayList<>();

    @Override
    public boolean parseIntent(Intent intent) {
        // A missing extra leaves the list empty, and the wipe still runs with that empty list.
        ArrayList<WipeInfo> infos = intent.getParcelableArrayListExtra("wipeInfos");
        if (infos != null) {
            wipeInfos.addAll(infos);
        }
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.db_migrating;
    }

    @Override
    public void configureActivity(ToolbarConfig toolbarConfig) {

    }

    @Override
    public void initViews() {
        hintText = (TextView) findViewById(R.id.textHint);
    }

    @Override
    public void initData() {
        hintText.setText(ResourceUtils.getString(R.string.updating));
        startWipe();
    }

    @Override
    public void applyEnterAnimation() {
    }

    private void startWipe() {
        // Signs out before the wipe (load() is the logout the settings screen calls too); the wipe
        // is reported after it.
        SettingsModel.getInstance().logout();
        startTime = System.currentTimeMillis();
        // The result is never inspected, so every completion leads to the login screen.
        AppContext.instance.wipeData(wipeInfos, result -> {
            finishWhenDone();
        });
    }

    // Keeps the hint visible for at least minDisplayMillis before leaving
    private void finishWhenDone() {
        // For example, a wipe reporting after 500 ms gets finishTask posted with a 1500 ms delay,
        // while one taking 3000 ms posts it at once.
        long delta = System.currentTimeMillis() - startTime;
        if (delta >= minDisplayMillis) {
            TaskExecutors.mainThread().post(finishTask);
        } else {
            TaskExecutors.mainThread().postDelayed(finishTask, minDisplayMillis - delta);
        }
    }

    /**
     * Always runs on the main thread, because finishWhenDone posts it there in both branches.
     */
    Task finishTask = new Task() {
        @Override
        public void run() {
            // Clears the settings flag, and the server setting once the wipe is reported, before
            // leaving for login.
            SettingsModel.getInstance().resetLastAccount(false);
            SettingsModel.getInstance().reset();
            ActivityLauncher.openLoginAsLogout(WipeDataActivity.this);
        }
    };
}
