/*
 * Runs under Robolectric with a plain Application and checks that the about id in ResourceIds
 * resolves to the text "About" in the app's resources.
 */
package im.xinda.youdu;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourceIdsTest {
    @Test
    public void pinnedStringIdGivesItsText() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("About", app.getString(ResourceIds.StringRes.about));
    }
}
