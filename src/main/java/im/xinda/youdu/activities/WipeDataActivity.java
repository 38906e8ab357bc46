/*
 * Keeps the wipe screen visible for at least minDisplayMillis. startWipe logs out, records the
 * start time and passes wipeInfos to the app model. The wipe callback calls finishWithDelay, which
 * posts finishTask to the main executor either at once or after the remaining time.
 */
package im.xinda.youdu.activities;

import android.content.Intent;
import android.widget.TextView;

import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.helper.NavigationHelper;
import im.xinda.youdu.item.WipeInfo;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.task.TaskManager;
import im.xinda.youdu.model.AccountStore;
import im.xinda.youdu.model.ModelProvider;
import im.xinda.youdu.model.TaskCallback;
import im.xinda.youdu.utils.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Logs out and wipes account data through the app model while showing a progress hint,
 * then returns to the login screen. The activity is launched with a list of
 * {@link im.xinda.youdu.item.WipeInfo} as the "wipeInfos" intent extra.
 */
public class WipeDataActivity extends BaseActivity {
    private TextView hintText;

    /**
     * Set in startWipe just before wipeData is called; finishWithDelay measures the elapsed time
     * from it.
     */
    private long startTime = 0;
    private long minDisplayMillis = 2000;

    List<WipeInfo> wipeInfos = new ArrayList<WipeInfo>();

    @Override
    public boolean handleIntent(Intent intent) {
        //从intent中获得wipeInfos的复制
        ArrayList<WipeInfo> wipeInfoParcels = intent.getParcelableArrayListExtra("wipeInfos");
        // A missing extra leaves the list empty, and wipeData is still called with it.
        if (null != wipeInfoParcels) {
            wipeInfos.addAll(wipeInfoParcels);
        }

        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.db_migrating;
    }

    @Override
    public void initSetting (BaseActivity.ActionBarSettings actionBar) {

    }

    @Override
    public void findViewIds() {
        hintText = (TextView) findViewById(R.id.textHint);
    }

    @Override
    public void setPart () {

    }

    @Override
    public void bindDataAndSetListeners() {
        hintText.setText("升级中...");
        startWipe();
    }

    private void startWipe() {
        ModelProvider.getAppModel().logOut();
        startTime = System.currentTimeMillis();
        ModelProvider.getAppModel().wipeData(wipeInfos, new TaskCallback<Boolean>() {
            @Override
            public void onFinished(Boolean object) {
                // The Boolean result is ignored, so the login screen follows whether or not the
                // wipe succeeded.
                finishWithDelay();
            }
        });
    }

    private void finishWithDelay () {
        // If the wipe finishes after 500 ms, finishTask is delayed 1500 ms. If it takes 3000 ms,
        // finishTask is posted at once.
        long elapsed = System.currentTimeMillis() - startTime;
        if (elapsed >= minDisplayMillis) {
            TaskManager.getMainExecutor().post(finishTask);
        } else {
            TaskManager.getMainExecutor().postDelayed(finishTask, minDisplayMillis - elapsed);
        }
    }

    Task finishTask = new Task() {
        @Override
        public void run() {
            // The last account is reset with false before navigating to the login screen.
            AccountStore.getInstance().resetLastAccount(false);

            NavigationHelper.gotoLogin(WipeDataActivity.this);
        }
    };
}
