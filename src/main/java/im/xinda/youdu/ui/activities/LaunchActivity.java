/*
 * Splash screen shown at start-up. If the signature check fails, it opens the tamper screen
 * instead. An authenticated user waits on a background task for the model data and then goes to
 * main or to the password screen; anyone else goes to login after 800 ms. It also sets a
 * full-screen splash, picks a taller background for tall screens, and registers for notifications
 * so FINISH_COMMAND can close it.
 */
package im.xinda.youdu.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.graphics.SessionPrefs;
import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.concurrent.TaskExecutors;
import im.xinda.youdu.lib.notification.NotificationCenter;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.model.SettingsModel;
import im.xinda.youdu.ui.navigation.ActivityLauncher;
import im.xinda.youdu.utils.AppCommonUtils;

public class LaunchActivity extends Activity {

    private Handler handler = new Handler();
    private Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On a failed check, the splash layout and the notification registration are skipped.
        if (!AppCommonUtils.isSignatureValid()) {
            startActivity(new Intent(this, TamperedShowActivity.class));
        } else {
            if (SettingsModel.isAuthed()) {
                SessionPrefs.setSessionFlag(false);
                AppContext.instance.getModelManager();
                // The polling runs on the global executor so the main thread keeps drawing the
                // splash.
                TaskExecutors.global().execute(new Task() {
                    @Override
                    public void run() {
                        // wait up to about one second for the environment to initialize
                        int milliseconds = 0;
                        // Counts 100 ms sleeps, at most 10, and stops early once the data is
                        // ready.
                        while (milliseconds < 10 && !AppContext.instance.getModelManager().isDataReady()) {
                            milliseconds++;
                            try {
                                Thread.sleep(100);
                            } catch (Exception e) {
                            }
                        }
                        // The delay shrinks with the time already waited: ready at once gives
                        // (1000 - 0) * 0.1 = 100 ms, after 3 checks gives 70 ms, and after all 10
                        // gives 0.
                        long delayTime = Math.max(0, (int) ((1000 - milliseconds * 100) * 0.1));
                        // The Handler was created with the activity on the main thread, so this
                        // runs on the UI thread.
                        handler.postDelayed(() -> {
                            // Full-screen mode is cleared before the next screen so the status bar
                            // comes back.
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                            // With an offline password set, the lock screen comes first and opens
                            // main once it is entered.
                            if (StringUtils.isEmpty(AppContext.instance.getModelManager().getDataManager().getStorage().getOfflinePassword())) {
                                ActivityLauncher.startMainWithIntent(context, getIntent());
                            } else {
                                AppContext.instance.getCallback().onEnterPassword();
                            }
                        }, delayTime);
                    }
                });
            } else {
                handler.postDelayed(() -> {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    ActivityLauncher.openLogin(context);
                }, 800);
            }

            NotificationCenter.register(this);
            // Window features must be requested before setContentView; the platform rejects them
            // afterwards.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // From M on, a white status bar with the full-screen UI flag; on Lollipop, a
            // translucent status bar instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getWindow().setStatusBarColor(Color.WHITE);
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }

            setContentView(R.layout.activity_app_show);

            // Custom builds hide the icon block on the splash.
            if (AppCommonUtils.isCustomBuild(context)) {
                findViewById(R.id.launch_icon_ll).setVisibility(View.GONE);
            }

            ImageView imageView = (ImageView) findViewById(R.id.imageView);
            // Height over width chooses the image: 2160 / 1080 = 2.0 exceeds 1.86 and gets the
            // tall variant, while 1920 / 1080 is about 1.78 and keeps the default.
            float ratio = AppCommonUtils.getScreenHeight(this) * 1.0f / AppCommonUtils.getScreenWidth(this);
            int bgresId = R.drawable.a20_001;
            if (ratio > 1.86) {
                bgresId = R.drawable.a20_001_xxhs;
            }
            imageView.setImageResource(bgresId);
        }
    }

    @NotificationHandler(name = "FINISH_COMMAND")
    private void onNextActivityPrepare() {
        // The splash closes half a second after another screen sends FINISH_COMMAND.
        handler.postDelayed(() -> {
            finish();
        }, 500);
    }

    @NotificationHandler(name = "kLoginSuccNotification")
    private void onLoginSucc(Long notUse) {
        // After a successful login this screen stops listening, so a later FINISH_COMMAND no
        // longer reaches it.
        NotificationCenter.unregister(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @NotificationHandler(name = "kLoginFailNotification")
    private void onLoginFail(int errorCode, String errorMessage) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        NotificationCenter.unregister(this);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back closes the splash at once rather than passing the key on.
            finish();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
}
