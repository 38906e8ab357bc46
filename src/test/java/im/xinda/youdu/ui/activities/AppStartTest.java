package im.xinda.youdu.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.Intent;
import android.os.Looper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import im.xinda.youdu.BackgroundCrashRule;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import im.xinda.youdu.ui.app.YouduApp;

/** App start as the launcher runs it: DefaultActivity -> LaunchActivity -> TamperedShowActivity. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Rule
    public final BackgroundCrashRule crashes = new BackgroundCrashRule();

    @Test
    public void launcherStartEndsOnTamperScreenWhenSignatureCheckFails() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof YouduApp);

        // An installed app always carries its signing certificate; Robolectric's package has none.
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        installed.signatures = new Signature[] {new Signature("0102030405")};

        ActivityController<DefaultActivity> router = Robolectric.buildActivity(DefaultActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Intent toLaunch = shadowOf(app).getNextStartedActivity();
        assertNotNull("DefaultActivity started nothing", toLaunch);
        assertEquals(LaunchActivity.class.getName(), toLaunch.getComponent().getClassName());
        assertTrue(router.get().isFinishing());

        ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class, toLaunch).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Intent toTampered = shadowOf(app).getNextStartedActivity();
        assertNotNull("LaunchActivity started nothing", toTampered);
        assertEquals(TamperedShowActivity.class.getName(), toTampered.getComponent().getClassName());

        TamperedShowActivity tampered = Robolectric.buildActivity(TamperedShowActivity.class, toTampered).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.TextView download = tampered.findViewById(im.xinda.youdu.fjnx.R.id.tampered_text_3);
        assertTrue(download.hasOnClickListeners());
        assertTrue(!launch.get().isFinishing());
    }
}
