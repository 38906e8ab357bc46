/*
 * Checks MessageUtils.getSummary on Base64-encoded message JSON, and the natural ordering of
 * Session, without any server. Summaries join text parts in order and replace pictures and
 * stickers with their bracketed string resources. They also take a link's title, drop the @mention
 * of a reply's sender, and fall back to the unable-to-display string when the JSON does not parse.
 * Sorting puts pinned sessions first by latest pin time, then the rest by latest activity.
 */
package im.xinda.youdu.model;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.util.Base64;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import im.xinda.youdu.BackgroundCrashRule;
import org.robolectric.RuntimeEnvironment;

import im.xinda.youdu.datastructure.tables.Session;
import im.xinda.youdu.fjnx.R;

/** Rules the message and session lists rest on: message summaries and session order. */
@RunWith(RobolectricTestRunner.class)
public class MessageRulesTest {

    @Rule
    public final BackgroundCrashRule crashes = new BackgroundCrashRule();

    private static String b64(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    @Test
    public void summaryJoinsTextPartsAndNamesPicturesStickersAndLinks() {
        Context ctx = RuntimeEnvironment.getApplication();
        String msg = "{\"msgType\":0,\"text\":["
                + "{\"txt\":\"hello \"},"
                + "{\"img\":{\"isSticker\":0}},"
                + "{\"img\":{\"isSticker\":1}},"
                + "{\"link\":{\"title\":\" docs\",\"url\":\"http://127.0.0.1/\"}}]}";
        // isSticker 0 yields the picture string and 1 the sticker string; the link adds its title
        // " docs" with its leading space, and its url does not appear.
        assertEquals("hello " + ctx.getString(R.string.pic_with_bracket)
                + ctx.getString(R.string.sticker_with_bracket) + " docs", MessageUtils.getSummary(b64(msg), true));

        String reply = "{\"msgType\":0,\"reference\":{\"senderName\":\"Bob\"},\"text\":[{\"txt\":\"@Bob ok\"}]}";
        // The reply drops the "@Bob" mention of the referenced sender, leaving " ok" with its
        // leading space.
        assertEquals(" ok", MessageUtils.getSummary(b64(reply), true));

        // The Base64 decodes, but the JSON inside is malformed; the summary is the resource string
        // rather than an exception.
        assertEquals(ctx.getString(R.string.unable_to_display_msg), MessageUtils.getSummary(b64("not json {"), true));
    }

    private static Session session(String id, long pinTime, long activeTime) {
        Session s = new Session();
        s.setSessionId(id);
        s.setPinTime(pinTime);
        s.setActiveTime(activeTime);
        return s;
    }

    @Test
    public void pinnedSessionsComeFirstThenNewestActivity() {
        List<Session> sessions = new ArrayList<>(Arrays.asList(
                session("old", 0, 100),
                session("pinnedEarly", 50, 60),
                session("new", 0, 300),
                session("pinnedLate", 200, 10)));
        Collections.sort(sessions);
        List<String> order = new ArrayList<>();
        for (Session s : sessions) order.add(s.getSessionId());
        // pinnedLate (pin 200) precedes pinnedEarly (pin 50) despite less activity; the unpinned
        // sessions follow, new (300) before old (100).
        assertEquals(Arrays.asList("pinnedLate", "pinnedEarly", "new", "old"), order);
    }
}
