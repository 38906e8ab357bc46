/*
 * Stand-in for the IM server's /v3/api endpoints (part of the IM server stand-in): each endpoint
 * the app calls (model/YDURL) answers from ServerState in the JSON form its caller parses
 * ({"status":{"code":..,"message":..}, ...data}); file downloads answer with the bytes. Also the
 * server's app interface, by which an enterprise's app sends a user a message (/app/msg.send).
 * Changes that other users must see are pushed through StandinServer.pushTo.
 */
package im.xinda.youdu.standin.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.standin.server.ServerState.Message;
import im.xinda.youdu.standin.server.ServerState.Session;
import im.xinda.youdu.standin.server.ServerState.StoredFile;
import im.xinda.youdu.standin.server.ServerState.User;
import im.xinda.youdu.standin.server.StandinServer.Reply;
import im.xinda.youdu.standin.server.StandinServer.Request;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class ImEndpoints {

    private static final String API = "/v3/api/";

    private final StandinServer server;
    private final ServerState st;

    ImEndpoints(StandinServer server) {
        this.server = server;
        this.st = server.state;
    }

    /** null for a path this server does not know (the app then sees HTTP 404). */
    Reply handle(Request r) {
        // The app interface, through which an enterprise's app (not a signed-in device) sends a user a message.
        if (r.path.equals("/app/msg.send")) return appSend(r.json());
        if (!r.path.startsWith(API)) return null;
        String p = r.path.substring(API.length());
        // The endpoints the app calls without being signed in (CipherHttp "ignore authed"): the wipe
        // list, and the report of a wipe, which the wiped phone makes after signing out.
        if (p.equals("jginfo/device.wipelist")) return wipeList(r);
        if (p.equals("jginfo/device.loginwiped")) return loginWiped(r);
        // The upgrade page and package, fetched by the web view and the download, which sign nothing.
        if (p.startsWith("jgupgrade/page/") || p.startsWith("jgupgrade/package/")) return upgradeFile(p, r);
        if (r.device == null) return Reply.error(StandinServer.ERR_NOT_AUTHED, "not signed in");
        if (p.startsWith("jgfile/")) return files(p.substring("jgfile/".length()), r);
        switch (p) {
            // ---- sessions ----
            case "jgmsg/client.session.info.list":
            case "jgmsg/client.session.get.info":
                return sessionList(r);
            case "jgmsg/client.session.open.single":
                return openSingle(r);
            case "jgmsg/client.session.open.multiple":
                return openMulti(r);
            case "jgmsg/appsession.open":
            case "jgapp/ent.app.open": {
                String appId = r.req().getString("appId");
                if (appId == null || appId.isEmpty()) return Reply.error(StandinServer.ERR_NOT_FOUND, "no app id");
                return Reply.ok(with("sessInfo", commJson(st.appSession(r.gid(), appId), r.gid())));
            }
            case "jgmsg/client.session.history.snippet":
            case "jgmsg/client.session.history":
                return snippets(r, false);
            case "jgmsg/client.session.unread.list.snippet":
            case "jgmsg/client.session.unread.list":
                return snippets(r, true);
            case "jgmsg/client.session.update.info":
            case "jgmsg/client.session.update.member":
            case "jgmsg/session.updateright":
            case "jgmsg/session.updateadmin":
                return updateSession(p, r);
            case "jgmsg/session.exit":
            case "jgmsg/session.destroy":
                return leaveSession(p.endsWith("destroy"), r);
            case "jgmsg/client.session.remove":
                return removeSessions(r);
            // ---- messages ----
            case "jgmsg/client.message.send":
            case "jgmsg/client.message.at.send":
            case "jgmsg/appsession.send":
                return send(r);
            case "jgmsg/client.message.list":
                return messageList(r);
            case "jgmsg/client.message.list.lasts":
                return lastMessages(r);
            case "jgmsg/client.message.set.has.read":
                return setRead(r);
            case "jgmsg/client.message.revoke":
                return revoke(r);
            case "jgmsg/client.message.send.sms":
                return sendSms(r);
            case "jgmsg/receipt.status":
                return receiptStatus(r);
            case "jgmsg/receipt.mset":
                return receiptSet(r);
            case "jgmsg/receipt.new":
                return receiptNew(r);
            case "jginfo/msg.state.set":
                return msgStateSet(r);
            case "jginfo/msg.state.get.single":
            case "jginfo/msg.state.get.multi":
            case "jginfo/msg.state.get.session":
                return msgStateGet(p, r);
            case "jginfo/message.at.list":
                return Reply.ok(with("list", atList(r.gid())));
            case "jginfo/message.at.delete":
                atList(r.gid()).clear();
                return Reply.ok();
            case "jginfo/event.list":
                return Reply.ok(with("events", st.data(r.gid(), "events", new JSONArray())));
            case "jginfo/event.read": {
                // The app marks the highest id it has handled: every event up to it is read.
                JSONArray events = st.data(r.gid(), "events", new JSONArray());
                long id = r.req().getLongValue("id");
                synchronized (st) {
                    events.removeIf(e -> ((JSONObject) e).getLongValue("id") <= id);
                }
                return Reply.ok();
            }
            case "jginfo/tips.lowver":
                return Reply.ok();
            // ---- org ----
            case "jgorg/userinfo.list":
                return userList(r);
            case "jgorg/user.detail":
                return userDetail(r);
            case "jginfo/get.ent.shortname":
                return Reply.ok(with("name", st.shortName));
            case "jgorg/org.db": {
                // The org database as it stands now, served by its file id through jgfile/download.org.
                JSONObject b = with("fileId", st.storeFile(0, "org.db", OrgDatabase.build(st)).fileId);
                b.put("wait", false);
                return Reply.ok(b);
            }
            case "jgorg/dept.expand":
                return deptExpand(r);
            case "jgorg/userinfo.update":
                return userUpdate(r);
            case "jgorg/authinfo.update":
                return authUpdate(r);
            case "jginfo/sign":
                return signatureSet(r);
            case "jginfo/sign.list":
                return signatureList(r);
            // ---- favourites ----
            case "jginfo/freqcontact.list":
                return versionedList(r, "freqcontact", "gids", null);
            case "jginfo/freqcontact.add":
                return versionedList(r, "freqcontact", "gids", true);
            case "jginfo/freqcontact.rem":
                return versionedList(r, "freqcontact", "gids", false);
            case "jginfo/freqdept.list":
                return versionedList(r, "freqdept", "depts", null);
            case "jginfo/freqdept.add":
                return versionedList(r, "freqdept", "depts", true);
            case "jginfo/freqdept.rem":
                return versionedList(r, "freqdept", "depts", false);
            case "jginfo/freqsession.list":
                return versionedList(r, "freqsession", "ssnes", null);
            case "jginfo/freqsession.add":
                return versionedList(r, "freqsession", "ssnes", true);
            case "jginfo/freqsession.rem":
                return versionedList(r, "freqsession", "ssnes", false);
            case "jginfo/hotcontacts/add":
                st.putData(r.gid(), "hotcontacts", r.req().get("info"));
                return Reply.ok();
            case "jginfo/hotcontacts/get":
                return Reply.ok(with("info", st.data(r.gid(), "hotcontacts", new JSONObject())));
            case "jginfo/collect.msg.list":
                return collections(r, null);
            case "jginfo/collect.msg.add":
                return collections(r, true);
            case "jginfo/collect.msg.rem":
                return collections(r, false);
            // ---- settings ----
            case "jgpush/pushmode/set.android": {
                JSONObject req = r.req();
                st.data(r.gid(), "pushmode", new JSONObject()).put(req.getString("sessionId"), req.getBooleanValue("on"));
                return Reply.ok();
            }
            case "jgpush/pushmode/get.android": {
                // As the app reads them: content shown, silent mode, and the muted sessions.
                JSONObject modes = st.data(r.gid(), "pushmode", new JSONObject());
                JSONObject ack = new JSONObject();
                JSONArray muted = new JSONArray();
                synchronized (st) {
                    ack.put("detail", modes.getBooleanValue("global_detail"));
                    ack.put("sleep", modes.getBooleanValue("global_sleep"));
                    for (Map.Entry<String, Object> e : modes.entrySet()) {
                        if (!e.getKey().startsWith("global_") && Boolean.TRUE.equals(e.getValue())) muted.add(e.getKey());
                    }
                }
                ack.put("ssnList", muted);
                return Reply.ok(with("ack", ack));
            }
            case "jgpush/pushmode/msgalways.set":
            case "jgpush/pushmode/login.set":
                return switchSet(p, r);
            case "jgpush/pushmode/msgalways.get":
            case "jgpush/pushmode/login.get":
                return Reply.ok(with("on", st.data(r.gid(), p.replace(".get", ""), Boolean.TRUE)));
            case "jginfo/ent.common.cfg.get":
                return Reply.ok(with("cfg", st.data(0, "entcfg", new JSONObject())));
            case "jginfo/get.download.ori.size":
                return Reply.ok(with("oriSize", st.data(0, "oriSize", 2 * 1024)));
            case "jginfo/get.common.cfg":
                return commonConfigGet(r);
            case "jginfo/set.common.cfg":
                return commonConfigSet(r);
            case "jginfo/usercfg.set":
                st.data(r.gid(), "usercfg", new JSONObject()).putAll(r.req());
                return Reply.ok();
            case "jginfo/usercfg.get":
                return Reply.ok((JSONObject) st.data(r.gid(), "usercfg", new JSONObject()).clone());
            case "jgpush/apntoken.set":
                st.putData(r.gid(), "pushToken", r.json());
                return Reply.ok();
            case "jginfo/get.avatar.switch":
                return Reply.ok(with("switch", 1));
            case "jginfo/serverinfo": {
                JSONObject ack = new JSONObject();
                ack.put("type", "standin");
                ack.put("version", st.serverVersion);
                return Reply.ok(with("ack", ack));
            }
            case "jgupgrade/get.upgrade.info":
                return upgradeInfo(r);
            case "jgstatisc/version.check":
            case "jgstatisc/client.feedback":
            case "jgstatisc/crash.feedback": {
                // Reports are kept as sent: the form's text fields, or the JSON body.
                JSONArray kept = st.data(r.gid(), "reports:" + p, new JSONArray());
                JSONObject report = new JSONObject();
                for (Map.Entry<String, String> e : multipart(r).entrySet()) {
                    if (!e.getKey().startsWith("@file:")) report.put(e.getKey(), e.getValue());
                }
                if (report.isEmpty()) report.putAll(r.json());
                synchronized (st) {
                    kept.add(report);
                }
                return Reply.ok();
            }
            // ---- the help desk (assistant) ----
            case "jghelper/sign.in":
            case "jghelper/session.info":
            case "jghelper/message.list":
            case "jghelper/message.send":
            case "jghelper/message.send.extend":
            case "jghelper/set.has.read":
            case "jghelper/upload.log":
            case "jghelper/upload.photo":
            case "jghelper/download":
                return helper(p.substring("jghelper/".length()), r);
            // ---- calls ----
            case "jgmsg/client.voip.session.invite":
            case "jgmsg/client.voip.session.join":
            case "jgmsg/client.voip.session.close":
            case "jgmsg/client.voip.session.change":
            case "jgmsg/client.voip.session.info":
            case "jgmsg/client.voip.session.myinfo":
            case "jgmsg/client.voip.session.related":
                return voip(p.substring(p.lastIndexOf('.') + 1), r);
            case "jginfo/client.voip.cfg": {
                JSONObject cfg = st.voipConfig;
                return cfg == null ? Reply.error(StandinServer.ERR_NOT_FOUND, "calls are not set up on this server")
                        : Reply.ok(with("rsp", cfg.clone()));
            }
            // ---- work apps ----
            case "jgapp/ent.app.notice":
                return Reply.ok(with("notices", st.data(r.gid(), "appNotices", new JSONArray()).toJSONString()));
            case "jgapp/chatext/get":
                return Reply.error(4, "no chat extensions");
            case "jgapp/app.url.get": {
                JSONObject app = app(r.req().getString("appId"));
                String url = app == null || app.getJSONObject("param") == null ? null : app.getJSONObject("param").getString("url");
                return url == null ? Reply.error(StandinServer.ERR_NOT_FOUND, "no such app") : Reply.ok(with("url", url));
            }
            // ---- special attention ----
            case "jginfo/watch.user.add":
                return versionedList(r, "watch", "gids", true);
            case "jginfo/watch.user.rem":
                return versionedList(r, "watch", "gids", false);
            case "jginfo/watch.user.get": {
                Reply list = versionedList(r, "watch", "gids", null);
                JSONObject rsp = new JSONObject();
                rsp.put("gids", list.json.get("gids"));
                rsp.put("version", list.json.get("version"));
                return Reply.ok(with("rsp", rsp));
            }
            // ---- QR codes, invitations ----
            case "jginfo/qrcode.scan":
            case "jginfo/qrcode.confirm":
                return qrCode(p.endsWith("confirm"), r);
            case "jginfo/invite.get": {
                // The seed's invitation settings; without them invitations are off.
                JSONObject b = new JSONObject();
                b.put("enable", false);
                b.put("enableSms", false);
                b.put("template", "");
                b.put("url", "");
                if (st.invite != null) b.putAll(st.invite);
                return Reply.ok(b);
            }
            case "jginfo/invite.smssend": {
                JSONObject req = r.json();
                JSONArray gids = req.getJSONArray("gids");
                for (int i = 0; gids != null && i < gids.size(); i++) {
                    User u = st.user(gids.getLongValue(i));
                    if (u != null && u.mobile != null && !u.mobile.isEmpty()) sms(u.mobile, req.getString("content"));
                }
                return Reply.ok();
            }
            // ---- security: device history, remote wipe ----
            case "jginfo/login.devicelist":
                return Reply.ok(with("items", st.data(r.gid(), "loginDevices", new JSONArray())));
            case "jginfo/device.setwipe":
                return setWipe(r);
            // ---- devices ----
            case "jgpush/logindevices.list":
                return devices(r);
            case "jginfo/kickout.mine":
                return server.kickDevice(r.gid(), r.req().getString("deviceId")) ? Reply.ok()
                        : Reply.error(StandinServer.ERR_NOT_FOUND, "no such device");
            case "jginfo/identify.gen": {
                String secret = UUID.randomUUID().toString();
                st.putData(r.gid(), "qrSecret", secret);
                return Reply.ok(with("secret", secret));
            }
            default:
                return null;
        }
    }

    private static JSONObject with(String key, Object value) {
        JSONObject o = new JSONObject();
        o.put(key, value);
        return o;
    }

    // ---- sessions ----

    /** The session as the app's parseCommSession reads it. */
    private JSONObject commJson(Session s, long gid) {
        synchronized (st) {
            JSONObject c = new JSONObject();
            c.put("sessionId", s.sessionId);
            c.put("type", s.type);
            c.put("isGroup", s.group);
            c.put("maxMsgId", s.maxMsgId());
            c.put("activeTime", s.activeTime);
            c.put("version", s.version);
            c.put("title", s.title);
            c.put("initiator", s.initiator);
            c.put("right", s.right);
            c.put("member", new JSONArray(new ArrayList<Object>(s.members)));
            c.put("admins", new JSONArray(new ArrayList<Object>(s.admins)));
            JSONObject o = flatJson(s, gid);
            o.put("commSession", c);
            return o;
        }
    }

    /** The per-user view the app's parseSession reads (snippets, sessInfo). */
    private JSONObject flatJson(Session s, long gid) {
        synchronized (st) {
            JSONObject o = new JSONObject();
            o.put("sessionId", s.sessionId);
            o.put("maxMsgId", s.maxMsgId());
            o.put("activeTime", s.activeTime);
            o.put("version", s.version);
            o.put("lastReadMsgId", s.lastRead.containsKey(gid) ? s.lastRead.get(gid) : 0L);
            o.put("firstMsgId", s.firstMsg.containsKey(gid) ? s.firstMsg.get(gid) : 0L);
            o.put("visibility", s.visibility.containsKey(gid) ? s.visibility.get(gid) : 0);
            o.put("sessionRight", s.admins.contains(gid) ? 1 : 0);
            o.put("remMsgId", 0);
            return o;
        }
    }

    private Session memberSession(Request r, String id) {
        Session s = st.session(id);
        synchronized (st) {
            return s != null && s.members.contains(r.gid()) ? s : null;
        }
    }

    private Reply noSession() {
        return Reply.error(StandinServer.ERR_NO_SESSION, "session does not exist");
    }

    private Reply sessionList(Request r) {
        JSONObject req = r.req();
        List<String> ids = new ArrayList<>();
        JSONArray a = req.getJSONArray("sessionIds");
        for (int i = 0; a != null && i < a.size(); i++) ids.add(a.getString(i));
        if (req.getString("sessionId") != null) ids.add(req.getString("sessionId"));
        JSONArray list = new JSONArray();
        for (String id : ids) {
            Session s = memberSession(r, id);
            if (s != null) list.add(commJson(s, r.gid()));
        }
        if (req.getString("sessionId") != null) {
            return list.isEmpty() ? noSession() : Reply.ok((JSONObject) list.get(0));
        }
        return Reply.ok(with("sessList", list));
    }

    private Reply openSingle(Request r) {
        JSONArray member = r.req().getJSONArray("member");
        if (member == null || member.isEmpty() || st.user(member.getLongValue(0)) == null) {
            return Reply.error(StandinServer.ERR_NOT_FOUND, "no such user");
        }
        Session s = st.singleSession(r.gid(), member.getLongValue(0));
        return Reply.ok(with("sessInfo", commJson(s, r.gid())));
    }

    private Reply openMulti(Request r) {
        JSONObject req = r.req();
        List<Long> members = new ArrayList<>();
        JSONArray a = req.getJSONArray("member");
        for (int i = 0; a != null && i < a.size(); i++) {
            if (st.user(a.getLongValue(i)) != null) members.add(a.getLongValue(i));
        }
        if (members.isEmpty()) return Reply.error(StandinServer.ERR_NOT_FOUND, "no members");
        Session s = st.groupSession(r.gid(), req.getString("title"), req.getBooleanValue("isGroup"), members);
        sessionChanged(s, r);
        return Reply.ok(with("sessInfo", commJson(s, r.gid())));
    }

    private Reply snippets(Request r, boolean unreadOnly) {
        JSONObject req = r.req();
        int count = req.containsKey("count") ? req.getIntValue("count") : Integer.MAX_VALUE;
        JSONArray list = new JSONArray();
        for (Session s : st.sessionsOf(r.gid())) {
            if (list.size() >= count) break;
            JSONObject o = flatJson(s, r.gid());
            if (unreadOnly && o.getLongValue("lastReadMsgId") >= s.maxMsgId()) continue;
            list.add(o);
        }
        return Reply.ok(with("sessList", list));
    }

    /** Tells every member's devices (but the requesting one) that the session changed. */
    private void sessionChanged(Session s, Request r) {
        JSONObject e = new JSONObject();
        e.put("type", "sessionChanged");
        synchronized (st) {
            e.put("sessionId", s.sessionId);
            e.put("sessionVer", s.version);
        }
        server.pushTo(membersOf(s), e, r.device);
    }

    private List<Long> membersOf(Session s) {
        synchronized (st) {
            return new ArrayList<>(s.members);
        }
    }

    private Reply updateSession(String p, Request r) {
        JSONObject req = r.req();
        Session s = memberSession(r, req.getString("sessionId"));
        if (s == null) return noSession();
        Set<Long> before;
        synchronized (st) {
            before = new LinkedHashSet<>(s.members);
            if (p.endsWith("update.info")) {
                s.title = req.getString("title") == null ? "" : req.getString("title");
            } else if (p.endsWith("update.member")) {
                JSONArray add = req.getJSONArray("add");
                JSONArray rem = req.getJSONArray("rem");
                for (int i = 0; add != null && i < add.size(); i++) {
                    if (st.user(add.getLongValue(i)) != null) s.members.add(add.getLongValue(i));
                }
                for (int i = 0; rem != null && i < rem.size(); i++) s.members.remove(rem.getLongValue(i));
            } else if (p.endsWith("updateright")) {
                if (!s.admins.contains(r.gid())) return Reply.error(StandinServer.ERR_NOT_AUTHED, "only an admin may do this");
                s.right = req.getIntValue("right");
            } else {
                if (s.initiator != r.gid()) return Reply.error(StandinServer.ERR_NOT_AUTHED, "only the owner may do this");
                long to = req.containsKey("owner") ? req.getLongValue("owner") : req.getLongValue("initiator");
                if (!s.members.contains(to)) return Reply.error(StandinServer.ERR_NOT_FOUND, "not a member");
                s.initiator = to;
                if (!s.admins.contains(to)) s.admins.add(to);
            }
            s.version++;
            before.addAll(s.members);
        }
        JSONObject e = new JSONObject();
        e.put("type", "sessionChanged");
        e.put("sessionId", s.sessionId);
        e.put("sessionVer", s.version);
        server.pushTo(before, e, r.device);
        return Reply.ok(commJson(s, r.gid()));
    }

    private Reply leaveSession(boolean destroy, Request r) {
        Session s = memberSession(r, r.req().getString("sessionId"));
        if (s == null) return noSession();
        List<Long> members = membersOf(s);
        synchronized (st) {
            if (destroy) {
                if (s.initiator != r.gid()) return Reply.error(StandinServer.ERR_NOT_AUTHED, "only the owner may do this");
                s.members.clear();
            } else {
                s.members.remove(r.gid());
                s.admins.remove(r.gid());
            }
            s.version++;
        }
        JSONObject e = new JSONObject();
        e.put("type", "sessionChanged");
        e.put("sessionId", s.sessionId);
        e.put("sessionVer", s.version);
        server.pushTo(members, e, r.device);
        return Reply.ok();
    }

    private Reply removeSessions(Request r) {
        JSONArray list = r.req().getJSONArray("session");
        for (int i = 0; list != null && i < list.size(); i++) {
            JSONObject o = list.getJSONObject(i);
            Session s = memberSession(r, o.getString("id"));
            if (s == null) continue;
            synchronized (st) {
                s.visibility.put(r.gid(), 1);
                s.firstMsg.put(r.gid(), o.getLongValue("msgId") + 1);
            }
        }
        return Reply.ok();
    }

    // ---- messages ----

    private JSONObject messageJson(Session s, Message m) {
        JSONObject o = new JSONObject();
        o.put("buin", st.buin);
        o.put("sessionId", s.sessionId);
        o.put("sender", m.sender);
        o.put("content", Base64.getEncoder().encodeToString(m.content.getBytes(StandardCharsets.UTF_8)));
        o.put("msgId", m.msgId);
        o.put("sendTime", m.sendTime);
        if (m.receipt != null) o.put("receipt", m.receipt);
        if (m.revoked) o.put("revoked", true);
        return o;
    }

    private Reply send(Request r) {
        JSONObject req = r.req();
        Session s = memberSession(r, req.getString("sessionId"));
        if (s == null) return noSession();
        Message m;
        int version;
        synchronized (st) {
            m = st.addMessage(s, r.gid(), req.getString("content"), req.getJSONObject("receipt"));
            if (m.receipt != null) {
                for (String k : m.receipt.keySet()) m.readBy.put(Long.parseLong(k), false);
            }
            // Each member an @ message mentions ("atUser") finds it in the at-list, in the form
            // the app reads an at: the session, the message, and no reply (a mention).
            JSONArray at = r.path.endsWith("at.send") ? JSONObject.parseObject(m.content).getJSONArray("atUser") : null;
            for (int i = 0; at != null && i < at.size(); i++) {
                JSONObject a = with("sessionId", s.sessionId);
                a.put("msgId", m.msgId);
                a.put("reply", false);
                atList(at.getLongValue(i)).add(a);
            }
            version = s.version;
        }
        JSONObject e = new JSONObject();
        e.put("type", "newMessage");
        e.put("sessionId", s.sessionId);
        e.put("sessionVer", version);
        e.put("msgId", m.msgId);
        server.pushTo(membersOf(s), e, r.device);
        JSONObject result = new JSONObject();
        result.put("timex", m.sendTime);
        result.put("msgId", m.msgId);
        result.put("version", version);
        return Reply.ok(with("result", result));
    }

    private Reply messageList(Request r) {
        JSONObject req = r.req();
        Session s = memberSession(r, req.getString("sessionId"));
        if (s == null) return noSession();
        JSONArray list = new JSONArray();
        synchronized (st) {
            long first = s.firstMsg.containsKey(r.gid()) ? s.firstMsg.get(r.gid()) : 0L;
            for (Message m : st.messages(s, Math.max(first, req.getLongValue("from")), req.getLongValue("to"))) {
                list.add(messageJson(s, m));
            }
        }
        return Reply.ok(with("msgList", list));
    }

    private Reply lastMessages(Request r) {
        JSONArray ids = r.req().getJSONArray("sessions");
        JSONArray msgs = new JSONArray();
        for (int i = 0; ids != null && i < ids.size(); i++) {
            Session s = memberSession(r, ids.getString(i));
            if (s == null) continue;
            synchronized (st) {
                if (!s.messages.isEmpty()) msgs.add(messageJson(s, s.messages.get(s.messages.size() - 1)));
            }
        }
        return Reply.ok(with("ack", with("msgs", msgs)));
    }

    private Reply setRead(Request r) {
        JSONObject req = r.req();
        Session s = memberSession(r, req.getString("sessionId"));
        if (s == null) return noSession();
        long msgId = Math.min(req.getLongValue("msgId"), s.maxMsgId());
        long now = System.currentTimeMillis();
        List<Message> receipts = new ArrayList<>();
        synchronized (st) {
            Long old = s.lastRead.get(r.gid());
            if (old == null || old < msgId) s.lastRead.put(r.gid(), msgId);
            for (Message m : s.messages) {
                if (m.msgId <= msgId && Boolean.FALSE.equals(m.readBy.get(r.gid()))) {
                    m.readBy.put(r.gid(), true);
                    receipts.add(m);
                }
            }
        }
        // Each receipt message the reader has now read, for its sender's devices: a notice of
        // data type 5 holding an event of type 6 (the session, the message, the reader, a version).
        for (Message m : receipts) {
            JSONObject record = with("sessionId", s.sessionId);
            record.put("msgId", m.msgId);
            record.put("gid", r.gid());
            record.put("version", st.nextVersion());
            JSONObject event = with("type", 6);
            event.put("content", record);
            JSONObject notice = with("type", "notice");
            notice.put("dataType", 5);
            notice.put("content", Base64.getEncoder().encodeToString(event.toJSONString().getBytes(StandardCharsets.UTF_8)));
            server.pushTo(Arrays.asList(m.sender), notice, null);
        }
        JSONObject e = new JSONObject();
        e.put("type", "msgRead");
        e.put("sessionId", s.sessionId);
        e.put("msgId", msgId);
        e.put("timex", now);
        // The reader's own read mark, for the reader's other devices.
        server.pushTo(Arrays.asList(r.gid()), e, r.device);
        return Reply.ok();
    }

    private Reply revoke(Request r) {
        JSONObject req = r.req();
        Session s = memberSession(r, req.getString("sessionId"));
        if (s == null) return noSession();
        synchronized (st) {
            Message m = st.message(s, req.getLongValue("msgId"));
            if (m == null) return Reply.error(StandinServer.ERR_NOT_FOUND, "no such message");
            if (m.sender != r.gid()) return Reply.error(StandinServer.ERR_NOT_AUTHED, "only the sender may revoke");
            m.revoked = true;
            s.version++;
        }
        sessionChanged(s, r);
        return Reply.ok();
    }

    private Reply receiptStatus(Request r) {
        JSONObject req = r.req();
        Session s = memberSession(r, req.getString("sessionId"));
        if (s == null) return noSession();
        JSONArray read = new JSONArray();
        JSONArray unread = new JSONArray();
        synchronized (st) {
            Message m = st.message(s, req.getLongValue("msgId"));
            if (m == null) return Reply.error(StandinServer.ERR_NOT_FOUND, "no such message");
            for (Map.Entry<Long, Boolean> e : m.readBy.entrySet()) (e.getValue() ? read : unread).add(e.getKey());
        }
        JSONObject b = with("read", read);
        b.put("unread", unread);
        return Reply.ok(b);
    }

    /** Marks receipt messages read; accepts {"list":[{sessionId,msgId}]} or one {sessionId,msgId}. */
    private Reply receiptSet(Request r) {
        JSONObject req = r.req();
        JSONArray list = req.getJSONArray("list");
        if (list == null) {
            list = new JSONArray();
            list.add(req);
        }
        for (int i = 0; i < list.size(); i++) {
            JSONObject o = list.getJSONObject(i);
            Session s = memberSession(r, o.getString("sessionId"));
            if (s == null) continue;
            synchronized (st) {
                Message m = st.message(s, o.getLongValue("msgId"));
                if (m != null && m.readBy.containsKey(r.gid())) m.readBy.put(r.gid(), true);
            }
        }
        return Reply.ok();
    }

    /** Who has read each message this user sent with a receipt: the ids in "read". */
    private Reply receiptNew(Request r) {
        JSONArray list = new JSONArray();
        synchronized (st) {
            for (Session s : st.sessionsOf(r.gid())) {
                for (Message m : s.messages) {
                    if (m.sender != r.gid() || m.receipt == null) continue;
                    JSONArray read = new JSONArray();
                    for (Map.Entry<Long, Boolean> e : m.readBy.entrySet()) if (e.getValue()) read.add(e.getKey());
                    JSONObject o = new JSONObject();
                    o.put("sessionId", s.sessionId);
                    o.put("msgId", m.msgId);
                    o.put("read", read);
                    list.add(o);
                }
            }
        }
        JSONObject b = with("list", list);
        b.put("version", st.nextVersion());
        return Reply.ok(b);
    }

    private Reply msgStateSet(Request r) {
        JSONObject req = r.json().getJSONObject("msgState");
        if (req == null) req = r.req();
        Session s = memberSession(r, req.getString("sessionId"));
        if (s == null) return noSession();
        JSONArray ids = req.getJSONArray("msgId");
        synchronized (st) {
            Map<Long, Integer> states = s.msgStates.get(r.gid());
            if (states == null) s.msgStates.put(r.gid(), states = new HashMap<>());
            for (int i = 0; ids != null && i < ids.size(); i++) states.put(ids.getLongValue(i), req.getIntValue("state"));
        }
        return Reply.ok();
    }

    private Reply msgStateGet(String p, Request r) {
        JSONObject req = r.json().getJSONObject("msg");
        if (req == null) req = r.req();
        Session s = memberSession(r, req.getString("sessionId"));
        if (s == null) return noSession();
        synchronized (st) {
            Map<Long, Integer> states = s.msgStates.containsKey(r.gid()) ? s.msgStates.get(r.gid()) : new HashMap<Long, Integer>();
            if (p.endsWith("single")) {
                Integer v = states.get(req.getLongValue("msgId"));
                return Reply.ok(with("state", v == null ? 0 : v));
            }
            List<Long> ids = new ArrayList<>();
            JSONArray a = req.getJSONArray("msgId");
            if (a != null) for (int i = 0; i < a.size(); i++) ids.add(a.getLongValue(i));
            else ids.addAll(states.keySet());
            JSONArray out = new JSONArray();
            for (Long id : ids) {
                JSONObject o = new JSONObject();
                o.put("msgId", id);
                o.put("state", states.containsKey(id) ? states.get(id) : 0);
                out.add(o);
            }
            return Reply.ok(with("state", out));
        }
    }

    private JSONArray atList(long gid) {
        return st.data(gid, "atList", new JSONArray());
    }

    // ---- org ----

    private Reply userList(Request r) {
        JSONArray gids = r.req().getJSONArray("gids");
        JSONArray users = new JSONArray();
        JSONArray absence = new JSONArray();
        for (int i = 0; gids != null && i < gids.size(); i++) {
            User u = st.user(gids.getLongValue(i));
            if (u != null) users.add(st.userJson(u));
            else absence.add(gids.getLongValue(i));
        }
        JSONObject ack = with("user", users);
        ack.put("deleteList", new JSONArray());
        ack.put("absence", absence);
        return Reply.ok(with("userInfoListAck", ack));
    }

    private Reply userDetail(Request r) {
        User u = st.user(r.req().getLongValue("gid"));
        if (u == null) return Reply.error(StandinServer.ERR_NOT_FOUND, "no such user");
        JSONArray positions = new JSONArray();
        synchronized (st) {
            for (int i = 0; i < u.positions.size(); i++) {
                JSONObject p = u.positions.getJSONObject(i);
                JSONObject o = new JSONObject();
                o.put("deptId", p.getLongValue("deptId"));
                o.put("position", p.getString("position"));
                o.put("weight", p.getIntValue("weight"));
                JSONObject d = st.dept(p.getLongValue("deptId"));
                o.put("deptName", d == null ? "" : d.getString("name"));
                positions.add(o);
            }
        }
        JSONObject detail = with("userInfo", st.userJson(u));
        detail.put("deleted", false);
        detail.put("positions", positions);
        return Reply.ok(with("userDetail", detail));
    }

    private Reply deptExpand(Request r) {
        long deptId = r.req().getLongValue("deptId");
        JSONArray depts = new JSONArray();
        for (JSONObject d : st.childDepts(deptId)) {
            JSONObject o = new JSONObject();
            o.put("id", d.getLongValue("id"));
            o.put("pid", d.getLongValue("pid"));
            o.put("name", d.getString("name"));
            o.put("sortId", d.getIntValue("sortId"));
            depts.add(o);
        }
        JSONArray users = new JSONArray();
        JSONArray relation = new JSONArray();
        for (Object[] m : st.deptMembers(deptId)) {
            User u = (User) m[0];
            JSONObject p = (JSONObject) m[1];
            users.add(st.userJson(u));
            JSONObject rel = new JSONObject();
            rel.put("gid", u.gid);
            rel.put("position", p.getString("position"));
            rel.put("weight", p.getIntValue("weight"));
            rel.put("sortId", p.getIntValue("sortId"));
            relation.add(rel);
        }
        JSONObject ack = with("dept", depts);
        ack.put("user", users);
        ack.put("relation", relation);
        return Reply.ok(with("deptExpandAck", ack));
    }

    private Reply userUpdate(Request r) {
        JSONObject req = r.req();
        User u = st.user(r.gid());
        synchronized (st) {
            if (req.containsKey("name")) u.chsName = req.getString("name");
            if (req.containsKey("engName")) u.engName = req.getString("engName");
            if (req.containsKey("gender")) u.gender = req.getIntValue("gender");
            if (req.containsKey("mobile")) u.mobile = req.getString("mobile");
            if (req.containsKey("email")) u.email = req.getString("email");
            if (req.containsKey("phone")) u.phone = req.getString("phone");
        }
        return Reply.ok(with("version", st.nextVersion()));
    }

    /** Password change: the old password must match; both come as MD5 hex (oldStdPwd, newStdPwd). */
    private Reply authUpdate(Request r) {
        JSONObject req = r.req();
        User u = st.user(r.gid());
        String old = req.getString("oldStdPwd");
        String nw = req.getString("newStdPwd");
        synchronized (st) {
            if (old == null || nw == null || !u.password.equals(old)) {
                return Reply.error(StandinServer.ERR_OLD_PASSWORD, "wrong password");
            }
            u.password = nw;
        }
        return Reply.ok();
    }

    private Reply signatureSet(Request r) {
        JSONObject req = r.req();
        User u = st.user(r.gid());
        synchronized (st) {
            u.signature = req.getString("sign") == null ? "" : req.getString("sign");
            u.signatureVersion = st.nextVersion();
            return Reply.ok(with("version", u.signatureVersion));
        }
    }

    private Reply signatureList(Request r) {
        JSONArray asked = r.req().getJSONArray("gidList");
        JSONArray items = new JSONArray();
        for (int i = 0; asked != null && i < asked.size(); i++) {
            JSONObject a = asked.getJSONObject(i);
            User u = st.user(a.getLongValue("gid"));
            if (u == null) continue;
            synchronized (st) {
                if (u.signatureVersion <= a.getLongValue("version")) continue;
                JSONObject o = new JSONObject();
                o.put("gid", u.gid);
                o.put("version", u.signatureVersion);
                o.put("value", u.signature);
                items.add(o);
            }
        }
        return Reply.ok(with("itemList", items));
    }

    // ---- favourites ----

    /** A list kept per user with a version: list (add == null), add (true) or remove (false). */
    private Reply versionedList(Request r, String name, String key, Boolean add) {
        JSONObject req = r.req();
        JSONArray list = st.data(r.gid(), name, new JSONArray());
        synchronized (st) {
            if (add != null) {
                JSONArray items = req.getJSONArray(add ? "add" : "rem");
                for (int i = 0; items != null && i < items.size(); i++) {
                    Object v = items.get(i);
                    list.remove(v);
                    if (add) list.add(v);
                }
                st.putData(r.gid(), name + ":version", st.nextVersion());
            }
            JSONObject b = new JSONObject();
            b.put("version", st.data(r.gid(), name + ":version", 0L));
            if (add == null) b.put(key, new JSONArray(new ArrayList<Object>(list)));
            return Reply.ok(b);
        }
    }

    private Reply collections(Request r, Boolean add) {
        JSONObject req = r.req();
        JSONArray list = st.data(r.gid(), "collect", new JSONArray());
        synchronized (st) {
            if (add != null) {
                JSONArray items = req.getJSONArray(add ? "add" : "rem");
                for (int i = 0; items != null && i < items.size(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    list.removeIf(o -> ((JSONObject) o).getString("sessionId").equals(item.getString("sessionId"))
                            && ((JSONObject) o).getLongValue("msgId") == item.getLongValue("msgId"));
                    if (add) {
                        JSONObject kept = (JSONObject) item.clone();
                        kept.put("collectTime", System.currentTimeMillis());
                        list.add(kept);
                    }
                }
                st.putData(r.gid(), "collect:version", st.nextVersion());
            }
            JSONObject b = new JSONObject();
            b.put("version", st.data(r.gid(), "collect:version", 0L));
            if (add == null) b.put("list", new JSONArray(new ArrayList<Object>(list)));
            return Reply.ok(b);
        }
    }

    // ---- settings ----

    private Reply switchSet(String p, Request r) {
        boolean on = r.req().getBooleanValue("on");
        st.putData(r.gid(), p.replace(".set", ""), on);
        if (p.contains("msgalways")) {
            JSONObject e = new JSONObject();
            e.put("type", "remindSwitch");
            e.put("status", on ? 1 : 0);
            server.pushTo(Arrays.asList(r.gid()), e, r.device);
        }
        return Reply.ok(with("on", on));
    }

    private String configScope(Request r, JSONObject req) {
        if (req.getString("sessionId") != null) return "session:" + req.getString("sessionId");
        if (req.containsKey("gid")) return "gid:" + req.getLongValue("gid");
        return "user";
    }

    private Reply commonConfigGet(Request r) {
        JSONObject req = r.req();
        Map<String, JSONObject> cfg = st.data(r.gid(), "commoncfg", new LinkedHashMap<String, JSONObject>());
        synchronized (st) {
            JSONObject v = cfg.get(configScope(r, req) + "/" + req.getString("key"));
            // A session's setting (the group announcement) is read by its members without a scope.
            for (Session s : st.sessionsOf(r.gid())) if (v == null) v = s.settings.get(req.getString("key"));
            if (v == null && ("entAppList:" + st.buin).equals(req.getString("key"))) v = entAppList();
            if (v == null) return Reply.error(6002, "not set");
            if (v.getLongValue("version") <= req.getLongValue("version")) return Reply.error(6001, "not changed");
            return Reply.ok((JSONObject) v.clone());
        }
    }

    private JSONObject app(String appId) {
        for (int i = 0; i < st.apps.size(); i++) {
            if (st.apps.getJSONObject(i).getString("appId").equals(appId)) return st.apps.getJSONObject(i);
        }
        return null;
    }

    /**
     * An app of the seed sends a user ("toUser", an account) a message ("msg", its JSON as the app
     * reads a message's content): stored in the user's session with the app and pushed as new.
     */
    private Reply appSend(JSONObject req) {
        User to = st.userByName(req.getString("toUser"));
        if (app(req.getString("appId")) == null || to == null || req.getJSONObject("msg") == null) {
            return Reply.error(StandinServer.ERR_NOT_FOUND, "no such app or user, or no msg");
        }
        Session s = st.appSession(to.gid, req.getString("appId"));
        Message m;
        JSONObject e = new JSONObject();
        synchronized (st) {
            m = st.addMessage(s, 0, Base64.getEncoder().encodeToString(req.getJSONObject("msg").toJSONString().getBytes(StandardCharsets.UTF_8)), null);
            e.put("sessionVer", s.version);
        }
        e.put("type", "newMessage");
        e.put("sessionId", s.sessionId);
        e.put("msgId", m.msgId);
        server.pushTo(membersOf(s), e, null);
        return Reply.ok(with("msgId", m.msgId));
    }

    /** The enterprise's app list, the seed's apps as the app reads them (each app's param as Base64 JSON). */
    private JSONObject entAppList() {
        JSONArray list = new JSONArray();
        for (int i = 0; i < st.apps.size(); i++) {
            JSONObject app = (JSONObject) st.apps.getJSONObject(i).clone();
            if (app.get("param") != null) {
                app.put("param", Base64.getEncoder().encodeToString(app.getJSONObject("param").toJSONString().getBytes(StandardCharsets.UTF_8)));
            }
            list.add(app);
        }
        JSONObject v = new JSONObject();
        v.put("key", "entAppList:" + st.buin);
        v.put("value", list.toJSONString());
        // The seed's apps do not change while the server runs.
        v.put("version", 1);
        return v;
    }

    private Reply commonConfigSet(Request r) {
        JSONObject req = r.req();
        Map<String, JSONObject> cfg = st.data(r.gid(), "commoncfg", new LinkedHashMap<String, JSONObject>());
        JSONObject v = new JSONObject();
        v.put("key", req.getString("key"));
        v.put("value", req.get("value"));
        v.put("version", st.nextVersion());
        Session s = req.getString("sessionId") == null ? null : memberSession(r, req.getString("sessionId"));
        synchronized (st) {
            if (s != null) s.settings.put(req.getString("key"), v);
            else cfg.put(configScope(r, req) + "/" + req.getString("key"), v);
        }
        if (s != null) {
            // The other members' apps learn of it by a transmit naming the key, and fetch it again.
            JSONObject e = new JSONObject();
            e.put("type", "transmit");
            e.put("dataType", 0);
            e.put("content", Base64.getEncoder().encodeToString(with("key", req.getString("key")).toJSONString().getBytes(StandardCharsets.UTF_8)));
            server.pushTo(membersOf(s), e, r.device);
        }
        return Reply.ok(with("version", v.getLongValue("version")));
    }

    private Reply devices(Request r) {
        JSONArray list = new JSONArray();
        for (StandinServer.Device d : server.devicesOf(r.gid())) {
            JSONObject o = new JSONObject();
            o.put("devId", d.deviceId);
            o.put("state", 1);
            o.put("type", d.deviceType);
            o.put("version", d.version);
            o.put("ontime", d.loginTime);
            o.put("name", d.deviceName);
            list.add(o);
        }
        return Reply.ok(with("devices", list));
    }

    /**
     * The help desk: one conversation per user (the app names it by a token it sends as sessId).
     * Messages are kept with the sender's account name and times in seconds, as the app reads
     * them; files the user sends (logs, photos) are kept by the file id the app gives.
     */
    private Reply helper(String op, Request r) {
        Map<String, String> form = op.startsWith("upload.") ? multipart(r) : null;
        JSONObject req = r.req();
        User me = st.user(r.gid());
        JSONArray msgs = st.data(r.gid(), "helperMessages", new JSONArray());
        synchronized (st) {
            long max = msgs.isEmpty() ? 0 : msgs.getJSONObject(msgs.size() - 1).getLongValue("msgId");
            switch (op) {
                case "sign.in":
                case "session.info": {
                    JSONObject rsp = new JSONObject();
                    rsp.put("sessId", req.getString("sessId"));
                    rsp.put("maxMsgId", max);
                    rsp.put("firstMsgId", msgs.isEmpty() ? 0 : 1);
                    rsp.put("lastReadMsgId", st.data(r.gid(), "helperRead", 0L));
                    rsp.put("activeTime", msgs.isEmpty() ? 0 : msgs.getJSONObject(msgs.size() - 1).getLongValue("time"));
                    return Reply.ok(with("rsp", rsp));
                }
                case "message.list": {
                    long from = req.getLongValue("from");
                    int count = req.containsKey("count") ? req.getIntValue("count") : Integer.MAX_VALUE;
                    JSONArray out = new JSONArray();
                    for (int i = 0; i < msgs.size() && out.size() < count; i++) {
                        if (msgs.getJSONObject(i).getLongValue("msgId") >= from) out.add(msgs.getJSONObject(i).clone());
                    }
                    return Reply.ok(with("rsp", out));
                }
                case "message.send": {
                    JSONObject m = new JSONObject();
                    m.put("msgId", max + 1);
                    m.put("sender", me.account);
                    m.put("content", req.getString("content"));
                    m.put("time", System.currentTimeMillis() / 1000);
                    msgs.add(m);
                    st.putData(r.gid(), "helperRead", max + 1);
                    JSONObject rsp = new JSONObject();
                    rsp.put("msgId", max + 1);
                    rsp.put("time", m.getLongValue("time"));
                    return Reply.ok(with("rsp", rsp));
                }
                case "message.send.extend":
                    for (int i = 0; i < msgs.size(); i++) {
                        JSONObject m = msgs.getJSONObject(i);
                        if (m.getLongValue("msgId") == req.getLongValue("msgId")) m.put("extend", req.get("content"));
                    }
                    return Reply.ok();
                case "set.has.read":
                    st.putData(r.gid(), "helperRead", Math.min(max, req.getLongValue("msgId")));
                    return Reply.ok();
                case "download": {
                    StoredFile f = st.file(req.getString("fileId"));
                    return f == null ? Reply.error(StandinServer.ERR_NOT_FOUND, "file does not exist") : Reply.file(f.data);
                }
                default: {
                    byte[] data = form.containsKey("@file:file") ? form.get("@file:file").getBytes(StandardCharsets.ISO_8859_1) : new byte[0];
                    StoredFile f = st.storeFile(r.gid(), form.get("fileId"), data);
                    return Reply.ok(with("fileId", f.fileId));
                }
            }
        }
    }

    /**
     * The parts of a multipart/form-data body: text parts by name; file parts under "@file:" + name,
     * their bytes carried as ISO-8859-1 text so they come back unchanged.
     */
    static Map<String, String> multipart(Request r) {
        Map<String, String> parts = new HashMap<>();
        String type = r.headers.get("content-type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) return parts;
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + type.substring(b + "boundary=".length()).trim();
        for (String part : body.split(java.util.regex.Pattern.quote(delimiter))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            String value = part.substring(split + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (!name.find()) continue;
            boolean isFile = head.contains("filename=");
            parts.put(isFile ? "@file:" + name.group(1) : name.group(1),
                    isFile ? value : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        return parts;
    }

    /**
     * Call rooms, one per session: who was asked, who joined, each member's device, the call type.
     * A room ends when its last member leaves.
     */
    private Reply voip(String op, Request r) {
        JSONObject req = r.req();
        Map<String, JSONObject> rooms = st.data(0, "voipRooms", new LinkedHashMap<String, JSONObject>());
        synchronized (st) {
            if (op.equals("related") || op.equals("myinfo")) {
                JSONObject mine = null;
                JSONArray ids = new JSONArray();
                for (JSONObject room : rooms.values()) {
                    if (!room.getJSONArray("members").contains(r.gid())) continue;
                    ids.add(room.getString("sessionId"));
                    if (room.getJSONArray("joined").contains(r.gid())) mine = room;
                }
                if (op.equals("related")) return Reply.ok(with("sessList", ids));
                return mine == null ? Reply.error(StandinServer.ERR_NOT_FOUND, "not in a call") : Reply.ok(with("rsp", roomJson(mine)));
            }
            String sessionId = req.getString("sessionId");
            JSONObject room = rooms.get(sessionId);
            if (op.equals("invite")) {
                if (room == null) {
                    room = new JSONObject();
                    room.put("sessionId", sessionId);
                    room.put("initiator", r.gid());
                    room.put("joined", new JSONArray());
                    room.put("members", new JSONArray());
                    room.put("memberDeviceIds", new JSONObject());
                    rooms.put(sessionId, room);
                }
                JSONArray members = room.getJSONArray("members");
                if (!members.contains(r.gid())) members.add(r.gid());
                JSONArray asked = req.getJSONArray("members");
                for (int i = 0; asked != null && i < asked.size(); i++) {
                    if (!members.contains(asked.getLongValue(i))) members.add(asked.getLongValue(i));
                }
                room.put("voipType", req.getIntValue("voipType"));
                join(room, r);
                callEvent(room, 0, r, members);
                return Reply.ok();
            }
            if (room == null) return Reply.error(StandinServer.ERR_NOT_FOUND, "no call in this session");
            switch (op) {
                case "join":
                    if (!room.getJSONArray("members").contains(r.gid())) return Reply.error(StandinServer.ERR_NOT_AUTHED, "not invited");
                    join(room, r);
                    callEvent(room, 2, r, room.getJSONArray("members"));
                    return Reply.ok();
                case "close":
                    JSONArray told = (JSONArray) room.getJSONArray("members").clone();
                    room.getJSONArray("joined").remove(r.gid());
                    room.getJSONArray("members").remove(r.gid());
                    room.getJSONObject("memberDeviceIds").remove(String.valueOf(r.gid()));
                    if (room.getJSONArray("joined").isEmpty()) rooms.remove(sessionId);
                    // Reason 2 is a refusal; leaving and cancelling are both a leave.
                    callEvent(room, req.getIntValue("reason") == 2 ? 1 : 3, r, told);
                    return Reply.ok();
                case "change":
                    room.put("voipType", req.getIntValue("voipType"));
                    callEvent(room, 4, r, room.getJSONArray("members"));
                    return Reply.ok();
                default:
                    return Reply.ok(with("rsp", roomJson(room)));
            }
        }
    }

    private static void join(JSONObject room, Request r) {
        JSONArray joined = room.getJSONArray("joined");
        if (!joined.contains(r.gid())) joined.add(r.gid());
        room.getJSONObject("memberDeviceIds").put(String.valueOf(r.gid()), r.device.deviceId);
    }

    /**
     * Tells the call's members (the sender's own devices too) what one of them did: an event of
     * type 15 (the room, the sender, the action: 0 invite, 1 refuse, 2 join, 3 leave, 4 type
     * change, the sender's device) in each member's event list, and a notice of data type 4 that
     * has their apps fetch it.
     */
    private void callEvent(JSONObject room, int action, Request r, JSONArray members) {
        JSONObject content = roomJson(room);
        content.put("sender", r.gid());
        content.put("action", action);
        content.put("devId", r.device.deviceId);
        List<Long> gids = new ArrayList<>();
        for (int i = 0; i < members.size(); i++) {
            gids.add(members.getLongValue(i));
            JSONObject e = new JSONObject();
            e.put("id", st.nextVersion());
            e.put("eventType", 15);
            e.put("content", content);
            st.data(members.getLongValue(i), "events", new JSONArray()).add(e);
        }
        JSONObject notice = new JSONObject();
        notice.put("type", "notice");
        notice.put("dataType", 4);
        server.pushTo(gids, notice, null);
    }

    /** The room as the app's parseGroupInfo reads it (the id lists as JSON text). */
    private static JSONObject roomJson(JSONObject room) {
        JSONObject o = new JSONObject();
        o.put("sessionId", room.getString("sessionId"));
        o.put("voipType", room.getIntValue("voipType"));
        o.put("initiator", room.getLongValue("initiator"));
        o.put("joined", room.getJSONArray("joined").toJSONString());
        o.put("members", room.getJSONArray("members").toJSONString());
        o.put("memberDeviceIds", room.getJSONObject("memberDeviceIds").clone());
        return o;
    }

    /** Scanning / confirming a QR code this server issued (identify.gen) to one of its users. */
    private Reply qrCode(boolean confirm, Request r) {
        String uuid = r.req().getString("uuid");
        boolean known = false;
        for (Long gid : st.allGids()) {
            if (uuid != null && uuid.equals(st.data(gid, "qrSecret", ""))) known = true;
        }
        if (!known) return Reply.error(StandinServer.ERR_NOT_FOUND, "unknown QR code");
        JSONObject record = new JSONObject();
        record.put("by", r.gid());
        record.put("action", r.req().getIntValue("action"));
        record.put("time", System.currentTimeMillis());
        st.putData(0, (confirm ? "qrConfirmed:" : "qrScanned:") + uuid, record);
        return Reply.ok();
    }

    /** The server has no SMS gateway: each SMS is kept and written to its log, as the login codes are; answers how many it kept. */
    private int sms(String mobile, String content) {
        JSONObject m = new JSONObject();
        m.put("mobile", mobile);
        m.put("content", content);
        m.put("time", System.currentTimeMillis());
        JSONArray kept = st.data(0, "sms", new JSONArray());
        int count;
        synchronized (st) {
            kept.add(m);
            count = kept.size();
        }
        StandinServer.log("SMS to " + mobile + ": " + content);
        return count;
    }

    /** A message sent as SMS to the given mobiles; every mobile counts as reached. */
    private Reply sendSms(Request r) {
        JSONObject req = r.req();
        JSONArray mobiles = req.getJSONArray("mobiles");
        if (mobiles == null || mobiles.isEmpty()) return Reply.error(StandinServer.ERR_BAD_REQUEST, "no mobiles");
        int id = 0;
        for (int i = 0; i < mobiles.size(); i++) id = sms(mobiles.getString(i), req.getString("content"));
        JSONObject result = new JSONObject();
        result.put("msgId", id);
        result.put("timex", System.currentTimeMillis());
        result.put("success", with("mobiles", mobiles));
        result.put("fail", with("mobiles", new JSONArray()));
        return Reply.ok(with("result", result));
    }

    /** The seed's newest client version (highest "code"), if any. */
    private JSONObject newestVersion() {
        JSONObject newest = null;
        for (int i = 0; i < st.upgrades.size(); i++) {
            JSONObject v = st.upgrades.getJSONObject(i);
            if (newest == null || v.getIntValue("code") > newest.getIntValue("code")) newest = v;
        }
        return newest;
    }

    /** Whether the seed's newest version is newer than the client's version code, with its page and package. */
    private Reply upgradeInfo(Request r) {
        JSONObject info = r.json().getJSONObject("info");
        int clientCode = info == null ? 0 : info.getIntValue("cVer");
        JSONObject newest = newestVersion();
        JSONObject rsp = new JSONObject();
        rsp.put("hasNewVersion", newest != null && newest.getIntValue("code") > clientCode);
        rsp.put("verStr", newest == null ? "" : newest.getString("version"));
        rsp.put("upDesc", newest == null || newest.getString("desc") == null ? "" : newest.getString("desc"));
        rsp.put("isForce", newest != null && newest.getBooleanValue("force"));
        if (newest != null) {
            String base = "http://" + r.host + API + "jgupgrade/";
            rsp.put("hisUrl", base + "page/" + newest.getString("version"));
            rsp.put("descUrl", base + "page/" + newest.getString("version"));
            rsp.put("url", base + "package/" + newest.getString("version"));
        }
        return Reply.ok(with("rsp", rsp));
    }

    /** A version's page (its description and a download link the upgrade screen reads) or its package file. */
    private Reply upgradeFile(String p, Request r) {
        boolean page = p.startsWith("jgupgrade/page/");
        String version = p.substring(p.lastIndexOf('/') + 1);
        JSONObject v = null;
        for (int i = 0; i < st.upgrades.size(); i++) {
            if (version.equals(st.upgrades.getJSONObject(i).getString("version"))) v = st.upgrades.getJSONObject(i);
        }
        if (v == null) return null;
        if (page) {
            String link = "http://" + r.host + API + "jgupgrade/package/" + version
                    + "?verName=" + version + "&verCode=" + v.getIntValue("code");
            return Reply.html("<html><body><p>" + v.getString("desc") + "</p><a href=\"" + link + "\">" + version + "</a></body></html>");
        }
        try {
            return Reply.file(Files.readAllBytes(new File(st.seedDir, v.getString("package")).toPath()));
        } catch (IOException e) {
            return null;
        }
    }

    private Reply wipeList(Request r) {
        String deviceId = r.req().getString("deviceId");
        JSONArray wipes = st.data(0, "wipe:" + deviceId, new JSONArray());
        synchronized (st) {
            return Reply.ok(with("items", wipes.clone()));
        }
    }

    /** The wiped phone's report: its device id and the wiped user's gid come in the body. */
    private Reply loginWiped(Request r) {
        String deviceId = r.req().getString("deviceId");
        long gid = r.req().getLongValue("gid");
        JSONArray wipes = st.data(0, "wipe:" + deviceId, new JSONArray());
        synchronized (st) {
            wipes.removeIf(o -> ((JSONObject) o).getLongValue("gid") == gid);
        }
        markLoginDevice(gid, deviceId, 2);
        return Reply.ok();
    }

    /** Asks for one of the user's devices to be wiped: it is signed out and told at its next start. */
    private Reply setWipe(Request r) {
        String deviceId = r.req().getString("deviceId");
        if (deviceId == null) return Reply.error(StandinServer.ERR_BAD_REQUEST, "no device");
        JSONArray wipes = st.data(0, "wipe:" + deviceId, new JSONArray());
        JSONObject w = new JSONObject();
        w.put("buin", st.buin);
        w.put("gid", r.gid());
        synchronized (st) {
            wipes.add(w);
        }
        markLoginDevice(r.gid(), deviceId, 1);
        server.kickDevice(r.gid(), deviceId);
        return Reply.ok();
    }

    /** Marks the device in the user's device history: 1 a wipe was asked for, 2 it was wiped. */
    private void markLoginDevice(long gid, String deviceId, int flag) {
        JSONArray history = st.data(gid, "loginDevices", new JSONArray());
        synchronized (st) {
            for (Object o : history) if (deviceId.equals(((JSONObject) o).getString("deviceId"))) ((JSONObject) o).put("flag", flag);
        }
    }

    // ---- files ----

    private Reply files(String name, Request r) {
        if (name.contains("search.")) {
            String id = r.req().getString("fileId");
            JSONObject b = with("exist", st.file(id) != null);
            b.put("exceed", false);
            return Reply.ok(b);
        }
        if (name.contains("upload")) return upload(name, r);
        if (name.contains("download") || name.equals("logo.download")) {
            StoredFile f = st.file(r.json().getString("fileId"));
            if (f == null) return Reply.error(StandinServer.ERR_NOT_FOUND, "file does not exist");
            return Reply.file(f.data);
        }
        switch (name) {
            case "avatar.fileid.list": {
                JSONArray gids = r.req().getJSONArray("gids");
                JSONArray list = new JSONArray();
                for (int i = 0; gids != null && i < gids.size(); i++) {
                    User u = st.user(gids.getLongValue(i));
                    if (u == null || u.avatarFileId == null) continue;
                    JSONObject o = new JSONObject();
                    o.put("gid", u.gid);
                    o.put("fileId", u.avatarFileId);
                    list.add(o);
                }
                return Reply.ok(with("list", list));
            }
            case "get.session.avatar": {
                String id = st.data(0, "sessionAvatars", new HashMap<String, String>()).get(r.req().getString("sessionId"));
                return id == null ? Reply.error(StandinServer.ERR_NOT_FOUND, "no avatar") : Reply.ok(with("fileId", id));
            }
            case "get.upload.api.type":
                // Uploads go to this server (not to a cloud store).
                return Reply.ok(with("type", "server"));
            default:
                return null;
        }
    }

    private Reply upload(String name, Request r) {
        String lengths = r.headers.get("x-part-lengths");
        String fileName = StandinServer.decodeHeader(r.headers.get("x-file-name"));
        List<byte[]> parts = new ArrayList<>();
        if (lengths == null) {
            parts.add(r.body);
        } else {
            int off = 0;
            for (String l : lengths.split(",")) {
                int n = Integer.parseInt(l.trim());
                parts.add(Arrays.copyOfRange(r.body, off, off + n));
                off += n;
            }
        }
        StoredFile f = st.storeFile(r.gid(), fileName, parts.get(0));
        JSONObject b = with("fileId", f.fileId);
        if (parts.size() > 1) b.put("previewId", st.storeFile(r.gid(), fileName, parts.get(1)).fileId);
        if (name.equals("upload.client.avatar")) {
            User u = st.user(r.gid());
            synchronized (st) {
                u.avatarFileId = f.fileId;
            }
        }
        return Reply.ok(b);
    }
}
