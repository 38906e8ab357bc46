/*
 * Splash screen shown at startup, once a signature check passes. A signed-in user goes to the main
 * screen after the session, message and org databases report created, or after about a second.
 * Anyone else sees the login screen after 800 ms. The window is full screen during the splash, and
 * the flag is cleared just before navigating. Notification handlers close the splash when
 * FINISH_COMMAND arrives and drop registrations on login success or destroy.
 */
package im.xinda.youdu.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import im.xinda.youdu.common.Navigator;
import im.xinda.youdu.common.SessionSettings;
import im.xinda.youdu.data.DataManager;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.lib.notification.NotificationCenter;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.lib.task.Executors;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.model.LoginManager;
import im.xinda.youdu.model.ModelManager;
import im.xinda.youdu.utils.DensityUtils;

public class LaunchActivity extends Activity {
    
    private Handler handler = new Handler();

    private Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A failed check skips all setup and opens TamperedShowActivity instead.
        if(DensityUtils.checkSignature()){
            if (LoginManager.isAuthed()) {
                SessionSettings.setIsLoadSession(false);
                // Fetches the data manager early, before the polling below reads its databases.
                ModelManager.getModelMgr().getDataManager();

                // Polling runs on the global executor, so its 200 ms sleeps don't block the UI
                // thread.
                Executors.getGlobalExecutor().post(new Task() {
                    @Override
                    public void run() throws InterruptedException {
                        int i;
                        // Polls up to five times, 200 ms apart, until all three databases report
                        // created; i ends as the number of failed polls.
                        for (i = 0; i < 5; ++ i) {
                            DataManager dm = ModelManager.getModelMgr().getDataManager();
                            if (dm.getSessionSqliteManager().isCreated() && dm.getMessageSqliteManager().isCreated() && dm.getOrgDataSqliteManager().isCreated()) {
                                break;
                            }
                            Thread.sleep(200);
                        }
                        // Shortens the splash by the time already waited: i=0 gives 1000-0-200=800
                        // ms, i=2 gives 1000-400-100=500 ms, i=5 gives 1000-1000+50=50 ms; max
                        // keeps it from going negative.
                        long v = 1000 - i * 200 - (4 - i) * 50;
                        v = Math.max(0, v);
                        // Posting through the handler brings the window and navigation calls back
                        // to the UI thread.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

                                // Passes on the launch intent so the main screen gets the data the
                                // app was started with.
                                Navigator.gotoMain(context, getIntent());
                            }
                        }, v);
                    }
                });
            }
            else {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        Navigator.gotoLoginNotFinish(context);
                    }
                }, 800);
            }
            // Registers the annotated handlers below so they receive notifications.
            NotificationCenter.scanHandlers(this);

            // Make App full screen
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // Translucent status bar only on Lollipop and newer, where the flag exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
            setContentView(R.layout.activity_app_show);
            // For custom builds the launch icon block is hidden.
            if(DensityUtils.isCustomType(context)){
                findViewById(R.id.launch_icon_ll).setVisibility(View.GONE);
            }

        }else{
            Intent localIntent = new Intent(this, TamperedShowActivity.class);
            startActivity(localIntent);
        }
    }



    @NotificationHandler(name = "FINISH_COMMAND")
    private void onNextActivityPrepare() {
        // Closes the splash 500 ms after the next screen sends its signal, rather than at once.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 500);

    }

    @NotificationHandler(name = "kLoginSuccNotification")
    private void onLoginSucc(Long pid) {
        NotificationCenter.clearHandlers(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @NotificationHandler(name = "kLoginFailNotification")
    private void onLoginFail(int type, String msg) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        NotificationCenter.clearHandlers(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        // Back closes the splash and consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, msg);
    }
}
