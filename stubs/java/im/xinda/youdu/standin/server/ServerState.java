/*
 * Stand-in for the IM server's data store (part of the IM server stand-in): the org tree,
 * accounts, work apps and system and broadcast sessions from the seed file, and everything the
 * app changes while it runs: sessions, messages, read marks, files, avatars, signatures,
 * favourites, settings. Kept in memory for the server's lifetime; every method is synchronized on
 * the store.
 */
package im.xinda.youdu.standin.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ServerState {

    final int buin;
    final String entName;
    final String shortName;
    final int orgId;
    /** The server version the seed gives, as the server reports it to clients. */
    final int serverVersion;
    /** The call service settings the seed gives (null: calls are not set up). */
    final JSONObject voipConfig;
    /** The invitation settings the seed gives (null: invitations are off). */
    final JSONObject invite;
    /** The client versions the seed offers for upgrade, and the folder their packages are in. */
    final JSONArray upgrades;
    final File seedDir;
    /** The enterprise's work apps the seed gives, as the app lists them. */
    final JSONArray apps;
    final List<JSONObject> depts = new ArrayList<>();
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final Map<String, StoredFile> files = new HashMap<>();
    /** Per user: named lists/values (favourites, settings, signatures...). */
    private final Map<Long, Map<String, Object>> userData = new HashMap<>();
    private final Map<Long, Integer> userStates = new HashMap<>();
    private int groupCounter;
    private long versionCounter;

    static final class User {
        long gid;
        String account;
        String password;
        String chsName;
        String engName;
        int gender;
        String mobile;
        String email;
        String phone;
        boolean smsRequired;
        JSONArray positions = new JSONArray();
        String avatarFileId;
        String signature = "";
        long signatureVersion;
        String identifyToken;
    }

    static final class Message {
        long msgId;
        long sender;
        String content;
        long sendTime;
        JSONObject receipt;
        boolean revoked;
        /** Per member: whether the member read it (receipt messages). */
        final Map<Long, Boolean> readBy = new HashMap<>();
    }

    static final class Session {
        String sessionId;
        int type;
        boolean group;
        String title = "";
        long initiator;
        int right;
        int version = 1;
        long activeTime;
        final Set<Long> members = new LinkedHashSet<>();
        final List<Long> admins = new ArrayList<>();
        final List<Message> messages = new ArrayList<>();
        final Map<Long, Long> lastRead = new HashMap<>();
        final Map<Long, Long> firstMsg = new HashMap<>();
        /** Per member: 0 while the session shows in the member's list, 1 once removed from it. */
        final Map<Long, Integer> visibility = new HashMap<>();
        /** Per member: message states set by msg.state.set (e.g. marked), by msgId. */
        final Map<Long, Map<Long, Integer>> msgStates = new HashMap<>();
        /** Settings stored with the session's scope (set.common.cfg with sessionId), by key. */
        final Map<String, JSONObject> settings = new HashMap<>();

        long maxMsgId() {
            return messages.isEmpty() ? 0 : messages.get(messages.size() - 1).msgId;
        }
    }

    static final class StoredFile {
        String fileId;
        String name;
        byte[] data;
        long owner;
        long time;
    }

    ServerState(File seedFile) throws IOException {
        JSONObject seed = JSON.parseObject(new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8));
        buin = seed.getIntValue("buin");
        entName = seed.getString("entName");
        shortName = seed.getString("shortName") == null ? "" : seed.getString("shortName");
        orgId = seed.getIntValue("orgId");
        serverVersion = seed.getIntValue("serverVersion");
        voipConfig = seed.getJSONObject("voip");
        invite = seed.getJSONObject("invite");
        upgrades = seed.getJSONArray("upgrades") == null ? new JSONArray() : seed.getJSONArray("upgrades");
        seedDir = seedFile.getAbsoluteFile().getParentFile();
        apps = seed.getJSONArray("apps") == null ? new JSONArray() : seed.getJSONArray("apps");
        JSONArray d = seed.getJSONArray("depts");
        for (int i = 0; d != null && i < d.size(); i++) depts.add(d.getJSONObject(i));
        JSONArray u = seed.getJSONArray("users");
        for (int i = 0; u != null && i < u.size(); i++) {
            JSONObject o = u.getJSONObject(i);
            User user = new User();
            user.gid = o.getLongValue("gid");
            user.account = o.getString("account");
            user.password = md5(o.getString("password"));
            user.chsName = o.getString("chsName");
            user.engName = o.getString("engName");
            user.gender = o.getIntValue("gender");
            user.mobile = o.getString("mobile");
            user.email = o.getString("email");
            user.phone = o.getString("phone");
            user.smsRequired = o.getBooleanValue("smsRequired");
            if (o.getJSONArray("positions") != null) user.positions = o.getJSONArray("positions");
            users.put(user.gid, user);
        }
        // Sessions no user opens: system messages and broadcasts, with the messages they hold
        // (stored as the app sends a message's content: its JSON in Base64).
        JSONArray ss = seed.getJSONArray("sessions");
        for (int i = 0; ss != null && i < ss.size(); i++) {
            JSONObject o = ss.getJSONObject(i);
            Session s = new Session();
            s.sessionId = o.getString("sessionId");
            s.type = o.getIntValue("type");
            s.title = o.getString("title") == null ? "" : o.getString("title");
            s.group = o.getBooleanValue("group");
            s.initiator = o.getLongValue("initiator");
            s.activeTime = System.currentTimeMillis();
            JSONArray members = o.getJSONArray("members");
            for (int j = 0; members != null && j < members.size(); j++) s.members.add(members.getLongValue(j));
            sessions.put(s.sessionId, s);
            JSONArray msgs = o.getJSONArray("messages");
            for (int j = 0; msgs != null && j < msgs.size(); j++) {
                JSONObject m = msgs.getJSONObject(j);
                String content = m.getJSONObject("content").toJSONString();
                addMessage(s, m.getLongValue("sender"), Base64.getEncoder().encodeToString(content.getBytes(StandardCharsets.UTF_8)), null);
            }
        }
    }

    // ---- org ----

    synchronized User user(long gid) {
        return users.get(gid);
    }

    synchronized User userByName(String account) {
        for (User u : users.values()) if (u.account.equalsIgnoreCase(account == null ? "" : account.trim())) return u;
        return null;
    }

    synchronized List<User> usersByMobile(String mobile) {
        List<User> list = new ArrayList<>();
        for (User u : users.values()) if (u.mobile != null && u.mobile.equals(mobile)) list.add(u);
        return list;
    }

    synchronized List<Long> allGids() {
        return new ArrayList<>(users.keySet());
    }

    synchronized JSONObject userJson(User u) {
        JSONObject o = new JSONObject();
        o.put("gid", u.gid);
        o.put("account", u.account);
        o.put("chsName", u.chsName);
        o.put("engName", u.engName);
        o.put("gender", u.gender);
        o.put("mobile", u.mobile);
        o.put("email", u.email);
        o.put("phone", u.phone);
        return o;
    }

    synchronized JSONObject dept(long id) {
        for (JSONObject d : depts) if (d.getLongValue("id") == id) return d;
        return null;
    }

    synchronized List<JSONObject> childDepts(long id) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject d : depts) if (d.getLongValue("pid") == id) list.add(d);
        return list;
    }

    /** (user, position entry) pairs of a department's direct members. */
    synchronized List<Object[]> deptMembers(long deptId) {
        List<Object[]> list = new ArrayList<>();
        for (User u : users.values()) {
            for (int i = 0; i < u.positions.size(); i++) {
                JSONObject p = u.positions.getJSONObject(i);
                if (p.getLongValue("deptId") == deptId) list.add(new Object[]{u, p});
            }
        }
        return list;
    }

    synchronized void setUserState(long gid, int state) {
        userStates.put(gid, state);
    }

    synchronized int userState(long gid) {
        Integer s = userStates.get(gid);
        return s == null ? 0 : s;
    }

    // ---- per-user data ----

    @SuppressWarnings("unchecked")
    synchronized <T> T data(long gid, String key, T initial) {
        Map<String, Object> m = userData.get(gid);
        if (m == null) userData.put(gid, m = new HashMap<>());
        Object v = m.get(key);
        if (v == null) m.put(key, v = initial);
        return (T) v;
    }

    synchronized void putData(long gid, String key, Object value) {
        data(gid, key, value);
        userData.get(gid).put(key, value);
    }

    synchronized long nextVersion() {
        return ++versionCounter;
    }

    // ---- sessions and messages ----

    synchronized Session session(String id) {
        return id == null ? null : sessions.get(id);
    }

    synchronized List<Session> sessionsOf(long gid) {
        List<Session> list = new ArrayList<>();
        for (Session s : sessions.values()) if (s.members.contains(gid)) list.add(s);
        list.sort((a, b) -> Long.compare(b.activeTime, a.activeTime));
        return list;
    }

    /** The one-to-one session of two users (the app names it "smallerGid-largerGid"). */
    synchronized Session singleSession(long me, long other) {
        String id = me < other ? me + "-" + other : other + "-" + me;
        Session s = sessions.get(id);
        if (s == null) {
            s = new Session();
            s.sessionId = id;
            s.type = 0;
            s.group = false;
            s.initiator = me;
            s.members.add(me);
            s.members.add(other);
            s.activeTime = System.currentTimeMillis();
            sessions.put(id, s);
        }
        s.visibility.put(me, 0);
        return s;
    }

    /** A user's session with a work app (the app names it "appId-gid"; type 6 is a service session). */
    synchronized Session appSession(long gid, String appId) {
        String id = appId + "-" + gid;
        Session s = sessions.get(id);
        if (s == null) {
            s = new Session();
            s.sessionId = id;
            s.type = 6;
            s.title = appId;
            s.initiator = gid;
            s.members.add(gid);
            s.activeTime = System.currentTimeMillis();
            sessions.put(id, s);
        }
        return s;
    }

    synchronized Session groupSession(long creator, String title, boolean group, List<Long> members) {
        Session s = new Session();
        // No dash: the app reads "a-b" ids as one-to-one sessions.
        s.sessionId = "grp" + buin + "x" + (++groupCounter) + "x" + System.currentTimeMillis();
        s.type = 1;
        s.group = group;
        s.title = title == null ? "" : title;
        s.initiator = creator;
        s.members.add(creator);
        s.members.addAll(members);
        s.admins.add(creator);
        s.activeTime = System.currentTimeMillis();
        sessions.put(s.sessionId, s);
        return s;
    }

    synchronized Message addMessage(Session s, long sender, String content, JSONObject receipt) {
        Message m = new Message();
        m.msgId = s.maxMsgId() + 1;
        m.sender = sender;
        m.content = content == null ? "" : content;
        m.sendTime = System.currentTimeMillis();
        m.receipt = receipt;
        s.messages.add(m);
        s.activeTime = m.sendTime;
        s.lastRead.put(sender, m.msgId);
        for (Long member : s.members) s.visibility.put(member, 0);
        return m;
    }

    synchronized List<Message> messages(Session s, long from, long to) {
        List<Message> list = new ArrayList<>();
        for (Message m : s.messages) if (m.msgId >= from && m.msgId <= to) list.add(m);
        return list;
    }

    synchronized Message message(Session s, long msgId) {
        for (Message m : s.messages) if (m.msgId == msgId) return m;
        return null;
    }

    // ---- files ----

    synchronized StoredFile storeFile(long owner, String name, byte[] data) {
        StoredFile f = new StoredFile();
        f.fileId = sha1(data);
        f.name = name;
        f.data = data;
        f.owner = owner;
        f.time = System.currentTimeMillis();
        files.put(f.fileId, f);
        return f;
    }

    synchronized StoredFile file(String fileId) {
        return fileId == null ? null : files.get(fileId);
    }

    /** Passwords are kept as the MD5 hex the app sends when it changes one. */
    static String md5(String password) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(password == null ? new byte[0] : password.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String sha1(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
