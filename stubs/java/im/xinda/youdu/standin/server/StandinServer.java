/*
 * Stand-in for the IM server behind the IM SDK: a plain JDK HttpServer on loopback that the
 * stand-in SDK (im.xinda.youdu.standin.sdk) talks to. It keeps real state (org tree, users and
 * passwords from a plain seed file, sessions, messages, read marks, files, avatars, favourites,
 * settings, devices; see ServerState), answers the app's /v3/api endpoints from it (see
 * ImEndpoints), and pushes events (new message, session changed, message read, user state,
 * kick-out) to each signed-in device by long poll on /standin/events.
 *
 * Start: java -cp <classes and fastjson> im.xinda.youdu.standin.server.StandinServer [port] [seed]
 * (port 7080 and stubs/server-seed.json by default); tests call StandinServer.start(0, seed) for
 * a free loopback port and read port().
 */
package im.xinda.youdu.standin.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Each request goes through handle, which finds the signed-in Device by the X-Standin-Token header
 * and sends /standin/ paths to handleSdk and every other path to ImEndpoints; an uncaught runtime
 * error becomes status 400 and a null reply becomes HTTP 404. Login issues a random token, drops
 * an earlier session with the same deviceId and moves one with the same deviceType into kicked.
 * Each Device queues events numbered by nextSeq. The events call long-polls for up to 25 seconds
 * and drops what the client has acknowledged through since, and a kicked token may poll once more
 * to receive its kickOut.
 */
public class StandinServer {

    public static final int DEFAULT_PORT = 7080;
    public static final String DEFAULT_SEED = "stubs/server-seed.json";

    /** Status codes the app reads. */
    static final int OK = 0;
    static final int ERR_NO_ACCOUNT = 301;
    static final int ERR_PASSWORD = 302;
    static final int ERR_SMS_REQUIRED = 311;
    static final int ERR_SMS_CODE = 312;
    static final int ERR_OLD_PASSWORD = 1043;
    static final int ERR_NOT_AUTHED = 401;
    static final int ERR_BAD_REQUEST = 400;
    static final int ERR_NOT_FOUND = 1000;
    static final int ERR_NO_SESSION = 1007;

    private static final long POLL_WAIT_MS = 25000;
    private static final SecureRandom RANDOM = new SecureRandom();

    final ServerState state;
    private final ImEndpoints endpoints;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    /** Signed-in devices by session token. */
    private final Map<String, Device> devices = new HashMap<>();
    /** Devices the server signed out, by session token, until their next poll takes the kick-out. */
    private final Map<String, Device> kicked = new HashMap<>();
    /** SMS codes by account name or mobile. */
    private final Map<String, String> smsCodes = new HashMap<>();
    /** Login keys a signed-in device was given to hand its account to another device, by key. */
    private final Map<String, Long> loginKeys = new HashMap<>();

    /** One signed-in device: its owner, what it said about itself, and its pending events. */
    static final class Device {
        final String token;
        final long gid;
        final String deviceId;
        final String deviceName;
        final int deviceType;
        final String version;
        final long loginTime = System.currentTimeMillis();
        final List<JSONObject> events = new ArrayList<>();
        long nextSeq = 1;
        boolean closed;

        Device(String token, long gid, JSONObject req) {
            this.token = token;
            this.gid = gid;
            this.deviceId = req.getString("deviceId") == null ? "" : req.getString("deviceId");
            this.deviceName = req.getString("deviceName") == null ? "" : req.getString("deviceName");
            this.deviceType = req.getIntValue("deviceType");
            this.version = req.getString("clientVersion") == null ? "" : req.getString("clientVersion");
        }
    }

    private StandinServer(int port, File seed) throws IOException {
        state = new ServerState(seed);
        endpoints = new ImEndpoints(this);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 64);
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on loopback; port 0 picks a free port (see port()). */
    public static StandinServer start(int port, File seed) throws IOException {
        return new StandinServer(port, seed);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String host() {
        return http.getAddress().getAddress().getHostAddress();
    }

    public void stop() {
        synchronized (this) {
            for (Device d : devices.values()) closeDevice(d);
            devices.clear();
        }
        // Up to a second for requests already under way, which stop(0) could leave unanswered.
        http.stop(1);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File seed = new File(args.length > 1 ? args[1] : DEFAULT_SEED);
        StandinServer server = start(port, seed);
        log("IM server stand-in listening on http://" + server.host() + ":" + server.port() + " (seed " + seed + ")");
    }

    static void log(String msg) {
        System.out.println("[standin-server] " + msg);
    }

    // ---- HTTP ----

    /** What a handler answers: a JSON body, or file bytes. */
    static final class Reply {
        final JSONObject json;
        final byte[] bytes;
        String type = "application/octet-stream";

        private Reply(JSONObject json, byte[] bytes) {
            this.json = json;
            this.bytes = bytes;
        }

        static Reply ok(JSONObject body) {
            JSONObject b = body == null ? new JSONObject() : body;
            b.put("status", status(OK, "ok"));
            return new Reply(b, null);
        }

        static Reply ok() {
            return ok(null);
        }

        static Reply error(int code, String message) {
            JSONObject b = new JSONObject();
            b.put("status", status(code, message));
            b.put("prompt", message);
            return new Reply(b, null);
        }

        static Reply file(byte[] data) {
            return new Reply(null, data);
        }

        static Reply html(String page) {
            Reply r = file(page.getBytes(StandardCharsets.UTF_8));
            r.type = "text/html; charset=utf-8";
            return r;
        }

        private static JSONObject status(int code, String message) {
            JSONObject s = new JSONObject();
            s.put("code", code);
            s.put("message", message);
            return s;
        }
    }

    /** A request as the handlers see it. */
    static final class Request {
        final String path;
        final byte[] body;
        final Map<String, String> headers = new HashMap<>();
        final Device device;
        final String host;
        private JSONObject json;

        Request(String path, byte[] body, Device device, String host) {
            this.path = path;
            this.body = body;
            this.device = device;
            this.host = host;
        }

        JSONObject json() {
            if (json == null) {
                try {
                    json = body.length == 0 ? new JSONObject() : JSON.parseObject(new String(body, StandardCharsets.UTF_8));
                } catch (RuntimeException e) {
                    json = null;
                }
                if (json == null) json = new JSONObject();
            }
            return json;
        }

        /** The "req" object the app wraps most requests in, or the body itself. */
        JSONObject req() {
            JSONObject r = json().getJSONObject("req");
            return r != null ? r : json();
        }

        long gid() {
            return device.gid;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] body = readAll(ex.getRequestBody());
            String path = ex.getRequestURI().getPath();
            String token = ex.getRequestHeaders().getFirst("X-Standin-Token");
            Device device;
            synchronized (this) {
                device = token == null ? null : devices.get(token);
            }
            Request req = new Request(path, body, device, ex.getRequestHeaders().getFirst("Host"));
            for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
                if (!h.getValue().isEmpty()) req.headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
            }
            if (path.startsWith("/standin/")) {
                reply = handleSdk(path.substring("/standin/".length()), req);
            } else {
                reply = endpoints.handle(req);
            }
        } catch (RuntimeException e) {
            log("error on " + ex.getRequestURI() + ": " + e);
            reply = Reply.error(ERR_BAD_REQUEST, "bad request: " + e.getMessage());
        }
        if (reply == null) {
            byte[] msg = "not found".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/plain");
            ex.sendResponseHeaders(404, msg.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(msg);
            }
            return;
        }
        byte[] out;
        if (reply.json != null) {
            out = reply.json.toJSONString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        } else {
            out = reply.bytes;
            ex.getResponseHeaders().set("Content-Type", reply.type);
        }
        ex.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(out);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[64 * 1024];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static String decodeHeader(String s) {
        try {
            return s == null ? null : URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            return s;
        }
    }

    // ---- the SDK's own calls ----

    private Reply handleSdk(String name, Request r) {
        JSONObject req = r.json();
        switch (name) {
            case "login":
                return login(req);
            case "logout":
                if (r.device == null) return Reply.error(ERR_NOT_AUTHED, "not signed in");
                synchronized (this) {
                    devices.remove(r.device.token);
                    closeDevice(r.device);
                }
                state.setUserState(r.device.gid, onlineState(r.device.gid));
                pushUserState(r.device.gid);
                return Reply.ok();
            case "events": {
                Device d = r.device;
                if (d == null) {
                    synchronized (this) {
                        d = kicked.remove(r.headers.get("x-standin-token"));
                    }
                }
                if (d == null) return Reply.error(ERR_NOT_AUTHED, "not signed in");
                return events(d, req.getLongValue("since"), req.getBooleanValue("first"));
            }
            case "state.set":
                if (r.device == null) return Reply.error(ERR_NOT_AUTHED, "not signed in");
                state.setUserState(r.device.gid, req.getIntValue("state"));
                pushUserState(r.device.gid);
                return Reply.ok();
            case "state.get": {
                if (r.device == null) return Reply.error(ERR_NOT_AUTHED, "not signed in");
                JSONArray list = new JSONArray();
                JSONArray gids = req.getJSONArray("gids");
                for (int i = 0; gids != null && i < gids.size(); i++) {
                    long gid = gids.getLongValue(i);
                    JSONObject s = new JSONObject();
                    s.put("gid", gid);
                    s.put("state", state.userState(gid));
                    list.add(s);
                }
                JSONObject b = new JSONObject();
                b.put("states", list);
                return Reply.ok(b);
            }
            case "loginkey": {
                if (r.device == null) return Reply.error(ERR_NOT_AUTHED, "not signed in");
                String key = randomToken();
                synchronized (this) {
                    loginKeys.put(key, r.device.gid);
                }
                JSONObject b = new JSONObject();
                b.put("loginkey", key);
                return Reply.ok(b);
            }
            case "statis.result":
                // Signed-in devices get a bare success, and the statistics in the body are neither
                // read nor kept.
                return r.device == null ? Reply.error(ERR_NOT_AUTHED, "not signed in") : Reply.ok();
            case "sms.request":
                return smsRequest(req);
            case "sms.verify": {
                String key = req.getString("mobile") != null ? req.getString("mobile") : req.getString("account");
                String code = takeSms(key, req.getString("code"), false);
                return code != null ? Reply.ok() : Reply.error(ERR_SMS_CODE, "jginfod:312:wrong verification code");
            }
            case "ent.list": {
                JSONArray list = new JSONArray();
                for (ServerState.User u : state.usersByMobile(req.getString("mobile"))) {
                    JSONObject e = new JSONObject();
                    e.put("buin", state.buin);
                    e.put("entName", state.entName);
                    e.put("gid", u.gid);
                    e.put("account", u.account);
                    e.put("name", u.chsName);
                    list.add(e);
                }
                if (list.isEmpty()) return Reply.error(ERR_NO_ACCOUNT, "jginfod:301:no account for this mobile");
                JSONObject b = new JSONObject();
                b.put("list", list);
                return Reply.ok(b);
            }
            case "server.info": {
                String code = req.getString("code") == null ? "" : req.getString("code").trim();
                if (!code.equals(String.valueOf(state.buin)) && !code.equalsIgnoreCase(state.shortName)) {
                    return Reply.error(ERR_NOT_FOUND, "no server for this code");
                }
                JSONObject s = new JSONObject();
                s.put("buin", state.buin);
                s.put("name", state.entName);
                String host = r.host == null ? host() + ":" + port() : r.host;
                int colon = host.lastIndexOf(':');
                s.put("addr", colon > 0 ? host.substring(0, colon) : host);
                s.put("port", colon > 0 ? Integer.parseInt(host.substring(colon + 1)) : port());
                JSONArray list = new JSONArray();
                list.add(s);
                JSONObject b = new JSONObject();
                b.put("list", list);
                return Reply.ok(b);
            }
            default:
                return null;
        }
    }

    private Reply login(JSONObject req) {
        ServerState.User user;
        if (req.containsKey("identifyToken")) {
            user = state.user(req.getLongValue("gid"));
            if (user == null || !req.getString("identifyToken").equals(user.identifyToken)) {
                return Reply.error(ERR_NOT_AUTHED, "jginfod:401:sign in again");
            }
        } else if (req.containsKey("loginKey")) {
            Long gid;
            synchronized (this) {
                gid = loginKeys.remove(req.getString("loginKey"));
            }
            user = gid == null ? null : state.user(gid);
            if (user == null) return Reply.error(ERR_NOT_AUTHED, "jginfod:401:unknown login key");
        } else if (req.containsKey("mobile") && !req.containsKey("account")) {
            List<ServerState.User> users = state.usersByMobile(req.getString("mobile"));
            if (users.isEmpty()) return Reply.error(ERR_NO_ACCOUNT, "jginfod:301:no account for this mobile");
            if (takeSms(req.getString("mobile"), req.getString("smsCode"), true) == null) {
                return Reply.error(ERR_SMS_CODE, "jginfod:312:wrong verification code");
            }
            user = users.get(0);
        } else {
            user = state.userByName(req.getString("account"));
            if (user == null) return Reply.error(ERR_NO_ACCOUNT, "jginfod:301:account does not exist");
            if (!user.password.equals(ServerState.md5(req.getString("password")))) {
                return Reply.error(ERR_PASSWORD, "jginfod:302:wrong password");
            }
            if (user.smsRequired) {
                if (req.getString("smsCode") == null) {
                    newSms(user.account);
                    Reply reply = Reply.error(ERR_SMS_REQUIRED, "jginfod:311:verification code required");
                    reply.json.put("mobile", user.mobile);
                    return reply;
                }
                if (takeSms(user.account, req.getString("smsCode"), true) == null) {
                    return Reply.error(ERR_SMS_CODE, "jginfod:312:wrong verification code");
                }
            }
        }
        String token = randomToken();
        Device device = new Device(token, user.gid, req);
        synchronized (this) {
            // The same device signing in again replaces its old session; another device of the
            // same account is told it was signed out.
            for (Iterator<Device> it = devices.values().iterator(); it.hasNext(); ) {
                Device d = it.next();
                if (d.gid != user.gid) continue;
                if (d.deviceId.equals(device.deviceId)) {
                    it.remove();
                    closeDevice(d);
                } else if (d.deviceType == device.deviceType) {
                    it.remove();
                    kicked.put(d.token, d);
                    JSONObject e = new JSONObject();
                    e.put("type", "kickOut");
                    e.put("reason", 1);
                    e.put("message", "signed in on another device: " + device.deviceName);
                    push(d, e);
                    closeDevice(d);
                }
            }
            devices.put(token, device);
        }
        if (user.identifyToken == null) user.identifyToken = randomToken();
        recordLoginDevice(user.gid, device);
        state.setUserState(user.gid, 1);
        pushUserState(user.gid);
        log("login " + user.account + " (" + user.gid + ") from " + device.deviceName);
        JSONObject b = new JSONObject();
        b.put("token", token);
        b.put("identifyToken", user.identifyToken);
        JSONObject acc = state.userJson(user);
        acc.put("buin", state.buin);
        acc.put("orgId", state.orgId);
        // Always "standin", whatever the seed holds.
        acc.put("serverType", "standin");
        acc.put("serverVer", state.serverVersion);
        acc.put("authType", user.smsRequired ? 1 : 0);
        b.put("account", acc);
        return Reply.ok(b);
    }

    /** The user's device history (security: login devices), newest first, one entry a device. */
    private void recordLoginDevice(long gid, Device device) {
        JSONArray history = state.data(gid, "loginDevices", new JSONArray());
        JSONObject entry = new JSONObject();
        entry.put("deviceId", device.deviceId);
        entry.put("deviceName", device.deviceName);
        entry.put("deviceLabel", device.deviceName);
        entry.put("loginTime", device.loginTime / 1000);
        entry.put("flag", 0);
        synchronized (state) {
            history.removeIf(o -> device.deviceId.equals(((JSONObject) o).getString("deviceId")));
            history.add(0, entry);
        }
    }

    private Reply smsRequest(JSONObject req) {
        String key;
        if (req.getString("mobile") != null) {
            key = req.getString("mobile");
            if (state.usersByMobile(key).isEmpty()) return Reply.error(ERR_NO_ACCOUNT, "jginfod:301:no account for this mobile");
        } else {
            key = req.getString("account");
            if (state.userByName(key) == null) return Reply.error(ERR_NO_ACCOUNT, "jginfod:301:account does not exist");
        }
        newSms(key);
        JSONObject b = new JSONObject();
        b.put("nextStage", 1);
        // The 60-second wait is only reported to the client. Nothing enforces it, so a new request
        // at once replaces the code with a fresh one.
        b.put("retryWaitSec", 60);
        return Reply.ok(b);
    }

    /** Makes a new code; the server has no SMS gateway, so it writes the code to its log. */
    private synchronized void newSms(String key) {
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        smsCodes.put(key, code);
        log("SMS code for " + key + ": " + code);
    }

    private synchronized String takeSms(String key, String code, boolean consume) {
        String expected = key == null ? null : smsCodes.get(key);
        if (expected == null || !expected.equals(code)) return null;
        if (consume) smsCodes.remove(key);
        return expected;
    }

    private static String randomToken() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private int onlineState(long gid) {
        synchronized (this) {
            for (Device d : devices.values()) if (d.gid == gid) return 1;
        }
        return 0;
    }

    // ---- events ----

    private Reply events(Device d, long since, boolean first) {
        JSONArray out = new JSONArray();
        long next;
        synchronized (d) {
            long deadline = System.currentTimeMillis() + POLL_WAIT_MS;
            while (!first && !d.closed && pending(d, since) == 0) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) break;
                try {
                    d.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            for (JSONObject e : d.events) {
                if (e.getLongValue("seq") > since) out.add(e);
            }
            // Events the device has now seen are dropped.
            d.events.removeIf(e -> e.getLongValue("seq") <= since);
            next = d.nextSeq - 1;
        }
        JSONObject b = new JSONObject();
        b.put("events", out);
        b.put("next", next);
        return Reply.ok(b);
    }

    private static int pending(Device d, long since) {
        int n = 0;
        for (JSONObject e : d.events) if (e.getLongValue("seq") > since) n++;
        return n;
    }

    private static void push(Device d, JSONObject event) {
        synchronized (d) {
            JSONObject e = (JSONObject) event.clone();
            e.put("seq", d.nextSeq++);
            d.events.add(e);
            d.notifyAll();
        }
    }

    private static void closeDevice(Device d) {
        synchronized (d) {
            d.closed = true;
            d.notifyAll();
        }
    }

    /** Sends the event to every signed-in device of the given users, except one device. */
    void pushTo(Iterable<Long> gids, JSONObject event, Device except) {
        List<Device> targets = new ArrayList<>();
        synchronized (this) {
            for (Long gid : gids) {
                for (Device d : devices.values()) {
                    if (d.gid == gid && d != except) targets.add(d);
                }
            }
        }
        for (Device d : targets) push(d, event);
    }

    private void pushUserState(long gid) {
        JSONObject s = new JSONObject();
        s.put("gid", gid);
        s.put("state", state.userState(gid));
        JSONArray list = new JSONArray();
        list.add(s);
        JSONObject e = new JSONObject();
        e.put("type", "userState");
        e.put("states", list);
        pushTo(state.allGids(), e, null);
    }

    /** The signed-in devices of a user, for the device list. */
    synchronized List<Device> devicesOf(long gid) {
        List<Device> list = new ArrayList<>();
        for (Device d : devices.values()) if (d.gid == gid) list.add(d);
        return list;
    }

    /** Signs a user's device out (from another of the user's devices). */
    boolean kickDevice(long gid, String deviceId) {
        Device target = null;
        synchronized (this) {
            for (Iterator<Device> it = devices.values().iterator(); it.hasNext(); ) {
                Device d = it.next();
                if (d.gid == gid && d.deviceId.equals(deviceId)) {
                    target = d;
                    it.remove();
                    kicked.put(d.token, d);
                    break;
                }
            }
        }
        if (target == null) return false;
        JSONObject e = new JSONObject();
        e.put("type", "kickOut");
        e.put("reason", 2);
        e.put("message", "signed out from another device");
        push(target, e);
        closeDevice(target);
        return true;
    }
}
