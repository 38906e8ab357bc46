package im.xinda.youdu.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.amap.api.services.core.LatLonPoint;
import java.util.ArrayList;
import java.util.List;
import kotlin.Pair;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import im.xinda.youdu.BackgroundCrashRule;
import im.xinda.youdu.item.MapMarkerInfo;

/** The nearby list of the location screen: a POI that repeats the current place is left out within 20 m. */
@RunWith(RobolectricTestRunner.class)
public class LocationSearcherTest {

    @Rule
    public final BackgroundCrashRule crashes = new BackgroundCrashRule();

    private List<String> titlesNear(LocationSearcher searcher, double lat, double lng) {
        List<Pair<LatLonPoint, List<MapMarkerInfo>>> got = new ArrayList<>();
        searcher.requestRegeocode(new LatLonPoint(lat, lng), got::add);
        long end = System.currentTimeMillis() + 10000;
        while (got.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, got.size());
        List<String> titles = new ArrayList<>();
        for (MapMarkerInfo item : got.get(0).getSecond()) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    @Test
    public void poiRepeatingTheCurrentPlaceIsDroppedOnlyWithin20Metres() {
        LocationSearcher searcher = new LocationSearcher(RuntimeEnvironment.getApplication());
        // About 11 m north of 三坊七巷 (26.0838, 119.2965): the current place takes its name and the POI is dropped.
        List<String> near = titlesNear(searcher, 26.0839, 119.2965);
        assertEquals("三坊七巷", near.get(0));
        assertEquals(near.toString(), 1, near.stream().filter("三坊七巷"::equals).count());
        assertTrue(near.toString(), near.contains("西湖公园"));
        // About 33 m north: same name, but far enough to be listed again.
        List<String> far = titlesNear(searcher, 26.0841, 119.2965);
        assertEquals("三坊七巷", far.get(0));
        assertEquals(far.toString(), 2, far.stream().filter("三坊七巷"::equals).count());
    }
}
