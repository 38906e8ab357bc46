/*
 * Writes sessions, messages and org users through one DataManager for an account and reads them
 * back through a second DataManager built for the same account. Each test's databases are cleared
 * afterwards, because Robolectric keeps the app's static paths between tests. Other tests check
 * that a message lookup matches on both the session id and the message id, that an assistant
 * record can be read back, and that opening a version-4 sessions table adds the missing right
 * column and raises the version to 5.
 */
package im.xinda.youdu.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.io.File;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import im.xinda.youdu.BackgroundCrashRule;

import im.xinda.youdu.datastructure.tables.LocalMessage;
import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.datastructure.tables.Session;
import im.xinda.youdu.datastructure.tables.UserInfo;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.xutils.DbManager;

/** Sessions, messages and org users written through the stores come back through the models' queries. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    @Rule
    public final BackgroundCrashRule crashes = new BackgroundCrashRule();

    /**
     * Builds an account with buin 100001 and the given gid. The tests use gids 1001 and 1002, the
     * two pairs dropStores clears.
     */
    private static AccountInfo2 account(long gid) {
        return new AccountInfo2(JSONObject.parseObject(
                "{\"buin\":100001,\"gid\":" + gid + ",\"user\":\"alice\",\"chs\":\"Alice Wang\"}"));
    }

    @After
    public void dropStores() {
        // Robolectric keeps the app's static paths across tests: leave no account databases behind.
        DbManager.clearUserDb(100001, 1001);
        DbManager.clearUserDb(100001, 1002);
        // The per-account clears run before the whole database directory is deleted.
        FileUtils.deleteRecursive(new File(FileUtils.youduDbDir));
    }

    /**
     * Builds a type-0 session with maxMsgId 5 and two members; activeTime is the field the listing
     * order is checked against.
     */
    private static Session chat(String id, long activeTime) {
        Session s = new Session();
        s.setSessionId(id);
        s.setType(0);
        s.setTitle("chat " + id);
        s.setFirstMsgId(0);
        s.setMaxMsgId(5);
        s.setActiveTime(activeTime);
        s.setMemberIds(Arrays.asList(1001L, 1002L));
        return s;
    }

    @Test
    public void savedSessionsMessagesAndUsersComeBackFromANewStore() throws Exception {
        DataManager writer = new DataManager(account(1001));
        // Active times 200 and 300 are saved, so the newest-first check below has an order to
        // verify.
        assertTrue(writer.saveSessions(new ArrayList<>(Arrays.asList(chat("1001-1002", 200), chat("1001-1003", 300)))));

        MessageInfo msg = new MessageInfo();
        msg.setBuin(100001);
        msg.setSessionId("1001-1002");
        msg.setMsgId(5);
        msg.setSender(1002);
        msg.setSendTime(200);
        // The content is stored and compared as the same string; the test does no decoding.
        msg.setContent("aGVsbG8=");
        assertTrue(writer.saveMessageSync(msg));

        UserInfo bob = new UserInfo();
        bob.setGid(1002);
        bob.setAccount("bob");
        bob.setChsName("Bob Li");
        writer.getOrgDao().saveUsers(new ArrayList<>(Arrays.asList(bob)));

        // A second DataManager for the same account, so every read below goes through a separate
        // store object.
        DataManager reader = new DataManager(account(1001));
        Session s = reader.getSessionDao().getSession("1001-1002", true);
        assertNotNull(s);
        assertEquals("chat 1001-1002", s.getTitle());
        assertEquals(5, s.getMaxMsgId());
        List<Session> listed = reader.getSessionDao().getSessions();
        assertEquals(2, listed.size());
        // 1001-1003 has active time 300 against 200, so it leads: sessions are listed newest
        // first.
        assertEquals("1001-1003", listed.get(0).getSessionId());

        // Message id 5 matches the maxMsgId the chat helper sets on the session.
        MessageInfo back = reader.getMessageDao().getMessage("1001-1002", 5);
        assertNotNull(back);
        assertEquals(1002, back.getSender());
        assertEquals("aGVsbG8=", back.getContent());

        List<UserInfo> users = reader.getOrgDao().getUsers(new ArrayList<>(Arrays.asList(1002L)), null);
        assertEquals("Bob Li", users.get(0).getChsName());
    }

    @Test
    public void savedAssistantRecordComesBackFromANewStore() throws Exception {
        MessageInfo msg = new MessageInfo();
        msg.setSessionId("assistant-10000");
        msg.setMsgId(7);
        msg.setSender(10000);
        msg.setSendTime(300);
        msg.setContent("auto reply");
        // saveSessionInfo takes the message wrapped in a LocalMessage and reports success as a
        // boolean.
        assertTrue(new DataManager(account(1001)).getMessageDao().saveSessionInfo(new LocalMessage(msg)));

        // A null here means the stored record could not be read back through the new store.
        List<LocalMessage> back = new DataManager(account(1001)).getMessageDao().getSessionInfos("assistant-10000");
        assertNotNull("the stored record could not be read back", back);
        assertEquals("auto reply", back.get(0).toMessageInfo().getContent());
    }

    @Test
    public void cachedMessageIsNotReturnedForAnotherSession() throws Exception {
        DataManager store = new DataManager(account(1001));
        MessageInfo msg = new MessageInfo();
        msg.setBuin(100001);
        msg.setSessionId("1001-1002");
        msg.setMsgId(15);
        msg.setSender(1002);
        msg.setSendTime(200);
        msg.setContent("aGVsbG8=");
        assertTrue(store.saveMessageSync(msg));

        assertNotNull(store.getMessageDao().getMessage("1001-1002", 15));
        // "1001-1002" + 15 and "1001-10021" + 5 read the same when joined.
        assertNull(store.getMessageDao().getMessage("1001-10021", 5));
    }

    private static List<String> columns(android.database.sqlite.SQLiteDatabase db) {
        List<String> cols = new ArrayList<>();
        Cursor c = db.rawQuery("PRAGMA table_info(sessions)", null);
        while (c.moveToNext()) cols.add(c.getString(c.getColumnIndex("name")));
        c.close();
        return cols;
    }

    @Test
    public void sessionStoreOfVersion4GainsTheRightColumnOnOpen() throws Exception {
        // A separate account, gid 1002, so this file does not overlap the one the other tests
        // write for 1001.
        DataManager first = new DataManager(account(1002));
        assertTrue(first.saveSessions(new ArrayList<>(Arrays.asList(chat("1002-1003", 100)))));
        // The raw Android database under the DAO's wrapper, used to edit the schema directly.
        android.database.sqlite.SQLiteDatabase raw = first.getSessionDao().getDb().getDatabase().getAndroidDatabase();

        // Turn the file back into a version-4 store: the sessions table without its 'right' column.
        List<String> kept = columns(raw);
        kept.remove("right");
        StringBuilder cols = new StringBuilder();
        // Each column name is wrapped in double quotes so names that are SQL keywords, like right,
        // parse as identifiers; for example, columns a and b become "a","b".
        for (String c : kept) cols.append(cols.length() == 0 ? "" : ",").append('"').append(c).append('"');
        // CREATE TABLE AS SELECT copies the rows of the kept columns into a new table, which then
        // replaces the old one under its name.
        raw.execSQL("CREATE TABLE sessions_v4 AS SELECT " + cols + " FROM sessions");
        raw.execSQL("DROP TABLE sessions");
        raw.execSQL("ALTER TABLE sessions_v4 RENAME TO sessions");
        // Setting the version back to 4 makes the next open see an older schema and run the
        // upgrade.
        raw.setVersion(4);
        assertFalse(columns(raw).contains("right"));
        // The database is closed so the next DataManager opens the file again and goes through the
        // open-time upgrade.
        first.getSessionDao().getDb().close();

        DataManager reopened = new DataManager(account(1002));
        Session s = reopened.getSessionDao().getSession("1002-1003", true);
        android.database.sqlite.SQLiteDatabase upgraded = reopened.getSessionDao().getDb().getDatabase().getAndroidDatabase();
        assertTrue(columns(upgraded).contains("right"));
        assertEquals(5, upgraded.getVersion());
        assertNotNull(s);
        // The row saved before the downgrade survives both the table copy and the upgrade.
        assertEquals("chat 1002-1003", s.getTitle());
    }
}
