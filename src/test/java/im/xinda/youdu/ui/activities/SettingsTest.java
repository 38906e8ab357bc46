package im.xinda.youdu.ui.activities;

import static org.junit.Assert.assertEquals;
import static im.xinda.youdu.StandinAccounts.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static im.xinda.youdu.StandinAccounts.findText;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import im.xinda.youdu.BackgroundCrashRule;
import im.xinda.youdu.StandinAccounts;
import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.item.ContactInfo;
import im.xinda.youdu.lib.notification.NotificationCenter;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.model.LoginServerSetting;
import im.xinda.youdu.model.PreferenceModel;
import im.xinda.youdu.model.AppModelManager;
import im.xinda.youdu.standin.server.StandinServer;
import im.xinda.youdu.utils.ResourceUtils;
import im.xinda.youdu.ui.widget.SwitchView;

/** Settings screens as alice uses them, signed in against the stand-in IM server. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule
    public final BackgroundCrashRule crashes = new BackgroundCrashRule();

    private StandinServer server;
    private final TimeZone zone = TimeZone.getDefault();
    private final Locale locale = Locale.getDefault();
    private final List<ActivityController<?>> screens = new ArrayList<>();

    /** Signs alice in against a fresh stand-in server, as the login screen would. */
    static StandinServer aliceSignsIn() throws Exception {
        StandinServer server = StandinAccounts.startForApp();
        StandinAccounts.signIn("alice", "alice123");
        return server;
    }

    @Before
    public void signIn() throws Exception {
        server = aliceSignsIn();
    }

    @After
    public void signOut() throws Exception {
        TimeZone.setDefault(zone);
        ResourceUtils.applyLocale(RuntimeEnvironment.getApplication(), locale);
        // The setting model outlives the test (the app's models are static): leave silent mode off
        // and let it read its store afresh.
        AppContext.instance.getDataManager().getSettingCache().setSilentModeEnabled(false);
        settings().clearCache();
        StandinAccounts.signOutAndClear(server, screens.toArray(new ActivityController<?>[0]));
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    private static PreferenceModel settings() {
        return AppContext.instance.getModelManager().getSettingModel();
    }

    @Test
    public void fontSizePickedOnTheFontScreenIsTheSizeChatsAreDrawnIn() throws Exception {
        assertEquals("default size", 1, settings().getFontSize());
        FontSettingActivity screen = open(FontSettingActivity.class, null);
        SeekBar slider = screen.findViewById(R.id.seekBar);
        assertEquals(1, slider.getProgress());

        slider.setProgress(3);
        // The chat adapters size their text from this same value.
        assertTrue("font size not stored", waitFor(() -> settings().getFontSize() == 3));
    }

    /** Silent mode set on the message alert screen mutes alerts from 0:00 to 6:59 only. */
    @Test
    public void silentModeSwitchMutesAlertsOnlyInTheNightHours() throws Exception {
        MessageAlertSettingActivity screen = open(MessageAlertSettingActivity.class, null);
        shadowOf(Looper.getMainLooper()).idle();
        List<SwitchView> switches = new ArrayList<>();
        RecyclerView list = screen.findViewById(R.id.setting_recyclerview);
        for (int i = 0; i < list.getChildCount(); i++) {
            View s = list.getChildAt(i).findViewById(R.id.list_group_item_switch_imagebutton);
            if (s != null) switches.add((SwitchView) s);
        }
        assertEquals("sound, vibration, content, silent", 4, switches.size());
        assertFalse(settings().isSilentModeEnabled());

        // The sign-in's own fetch of the alert settings lands before the switch is set.
        StandinAccounts.waitForSignInWork();
        switches.get(3).performClick();
        assertTrue("silent mode not stored", waitFor(() ->
                AppContext.instance.getDataManager().getSettingCache().isSilentModeEnabled()));
        assertTrue(settings().isSilentModeEnabled());
        // Signed in afresh, the app takes silent mode back from the server.
        AppContext.instance.getDataManager().getSettingCache().setSilentModeEnabled(false);
        StandinAccounts.signIn("alice", "alice123");
        assertTrue("silent mode not kept by the server", waitFor(() ->
                AppContext.instance.getDataManager().getSettingCache().isSilentModeEnabled()));

        atHour(3);
        assertTrue(settings().isInSilentHours());
        atHour(7);
        assertFalse(settings().isInSilentHours());
    }

    /** The language saved on the list the settings screen opens is the one the restarted home screen shows. */
    @Test
    public void languageSavedOnTheLanguageListIsTheOneTheRestartedHomeScreenShows() throws Exception {
        assertTrue(ResourceUtils.isEnglish());
        MainActivity home = chooseLanguage("Language", 0);
        assertFalse("language not switched", ResourceUtils.isEnglish());
        assertNotNull("home tabs not in Chinese", findText(home.getWindow().getDecorView(), "会话"));
        assertEquals("标为已读", ((TextView) home.findViewById(R.id.session_read_button)).getText().toString());
        assertEquals("toolbar menu not in Chinese", "搜索", home.toolbar.getMenu().findItem(R.id.actionSearch).getTitle().toString());

        // The settings screen now names its language row in Chinese; English brings English back.
        home = chooseLanguage("语言", 1);
        assertTrue(ResourceUtils.isEnglish());
        assertNotNull("home tabs not in English", findText(home.getWindow().getDecorView(), "Conversation"));
        assertEquals("Mark as read", ((TextView) home.findViewById(R.id.session_read_button)).getText().toString());
        assertEquals("Search", home.toolbar.getMenu().findItem(R.id.actionSearch).getTitle().toString());
    }

    /** Taps the settings screen's row that shows rowText, the language list's given row and Save; returns the home screen the app restarts. */
    private MainActivity chooseLanguage(String rowText, int row) throws Exception {
        SettingActivity settingScreen = open(SettingActivity.class, null);
        shadowOf(Looper.getMainLooper()).idle();
        View languageRow = findText(settingScreen.findViewById(R.id.setting_recyclerview), rowText);
        assertNotNull("no settings row shows " + rowText, languageRow);
        while (!languageRow.hasOnClickListeners()) languageRow = (View) languageRow.getParent();
        languageRow.performClick();
        Intent open = shadowOf(settingScreen).getNextStartedActivity();
        RadioListActivity languages = open(RadioListActivity.class, open);
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = languages.findViewById(R.id.listView);
        rows.getChildAt(row).findViewById(R.id.radio_ll).performClick();

        Toolbar toolbar = languages.findViewById(R.id.toolbar1);
        View save = toolbar.getMenu().findItem(R.id.album_send).getActionView().findViewById(R.id.toolbar_text_button);
        assertTrue("no Save button to tap", save.isShown());
        save.performClick();
        assertTrue(waitFor(languages::isFinishing));
        // The home screen opened before may have started screens (the upgrade) since.
        Intent home;
        do home = shadowOf(languages).getNextStartedActivity();
        while (home != null && !MainActivity.class.getName().equals(home.getComponent().getClassName()));
        assertNotNull("home screen not restarted", home);
        // The home screen starts with CLEAR_TASK: the screens under it close.
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
        screens.clear();
        return open(MainActivity.class, home);
    }

    /** Moves the default time zone so that the local hour now is the given one. */
    private static void atHour(int hour) {
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        int offset = ((hour - utcHour) % 24 + 24) % 24;
        if (offset > 12) offset -= 24;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset)));
    }
}
