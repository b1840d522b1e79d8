/*
 * Stand-in for the watch platform's server (it commands watches): check-in over HTTP, the app's framed
 * socket (login 0x0011/0x0012, logout 0x0013/0x0014, pushes 0x0020), the business API (one path per
 * NetWorkManager method) and files, all on 127.0.0.1. It answers from the requests and its in-memory
 * state, seeded from seed.json next to it; no SMS goes out and no watch is reached.
 */
package com.quarirex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.quarirex.vbaby.entity.ChatBean;
import com.quarirex.vbaby.entity.WishTreeTaskBean;
import com.torteren.datacenter.databuffer.MakeRequestPacket;
import com.torteren.datacenter.databuffer.MakeRequestPacket.Frame;
import com.torteren.datacenter.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class WatchServer {
    public static final String CHECKIN_PATH = "/phone/index.do", BIZ_PATH = "/api", FILE_PATH = "/files";

    private final JSONObject state;
    private final String token, teaKey;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, Integer> sessions = new ConcurrentHashMap<>();  // sessionId -> userId
    private final Map<String, String> codes = new ConcurrentHashMap<>();      // phone -> verify code
    private final Map<String, Map<String, String>> requests = new ConcurrentHashMap<>();
    private final Set<String> ackedChats = ConcurrentHashMap.newKeySet();
    private final List<Client> clients = new CopyOnWriteArrayList<>();
    private final AtomicInteger logins = new AtomicInteger(), logouts = new AtomicInteger(), pushSeq = new AtomicInteger(1);
    private final Random random = new Random();
    private volatile String lastCode;
    private int nextId = 5000;
    private HttpServer http;
    private ServerSocket socketServer;

    public WatchServer() {
        try {
            state = new JSONObject(readSeed());
            token = state.getString("token");
            teaKey = state.getString("teaKey");
            JSONObject f = state.getJSONObject("files");
            for (Iterator<String> it = f.keys(); it.hasNext(); ) {
                String path = it.next();
                files.put(path, Base64.getDecoder().decode(f.getString(path)));
            }
        } catch (JSONException | IOException e) {
            throw new IllegalStateException("bad seed.json", e);
        }
    }

    /** The seed from the class path, else from the source tree (run from the project root). */
    private static String readSeed() throws IOException {
        InputStream in = WatchServer.class.getResourceAsStream("seed.json");
        if (in == null) {
            in = new FileInputStream("stubs/com/quarirex/server/seed.json");
        }
        try (InputStream i = in) {
            return new String(readAll(i), StandardCharsets.UTF_8);
        }
    }

    // ---- life cycle and what tests read -------------------------------------------------------

    /** Starts HTTP (check-in, business API, files) and the socket on ephemeral 127.0.0.1 ports. */
    public synchronized void start() throws IOException {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(lo, 0), 0);
        http.createContext(CHECKIN_PATH, ex -> reply(ex, 200, checkIn(query(ex)).toString().getBytes(StandardCharsets.UTF_8)));
        http.createContext(BIZ_PATH + "/", this::handleBiz);
        http.createContext(FILE_PATH + "/", this::handleFile);
        http.setExecutor(Executors.newCachedThreadPool(r -> daemon(r, "watch-server-http")));
        http.start();
        socketServer = new ServerSocket(0, 50, lo);
        daemon(this::acceptLoop, "watch-server-socket").start();
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
        try {
            if (socketServer != null) {
                socketServer.close();
            }
        } catch (IOException ignored) {
        }
        dropConnections();
    }

    public String checkinUrl() { return httpBase() + CHECKIN_PATH; }
    public String bizUrl() { return httpBase() + BIZ_PATH; }
    public String fileUrl() { return httpBase() + FILE_PATH; }
    public int socketPort() { return socketServer.getLocalPort(); }
    public String token() { return token; }

    private String httpBase() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Writes the app's settings file (Utils.parseConfigFile format) pointing at this server. */
    public void writeConfig(File file) throws IOException {
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        String text = "# written by the watch-platform server stand-in\n"
                + Utils.KEY_CHECKIN_IP + "=" + checkinUrl() + "\n"
                + Utils.KEY_SOCKET_IP + "=127.0.0.1\n"
                + Utils.KEY_SOCKET_PORT + "=" + socketPort() + "\n"
                + Utils.KEY_BIZ_IP + "=" + bizUrl() + "\n"
                + Utils.KEY_BIZ_TOKENKEY + "=" + token + "\n"
                + Utils.KEY_FILE_IP + "=" + fileUrl() + "\n";
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The params of the last request of a method ("checkin", "login", "logout", or a business method), or null. */
    public Map<String, String> lastRequest(String method) { return requests.get(method); }
    public int loginCount() { return logins.get(); }
    public int logoutCount() { return logouts.get(); }
    public String lastVerifyCode() { return lastCode; }
    /** Clients logged in on the socket now. */
    public int connectedCount() {
        int n = 0;
        for (Client c : clients) {
            n += c.userId > 0 ? 1 : 0;
        }
        return n;
    }

    /** The live state of a watch (by sn) or account (by account name), for tests to read or change. */
    public synchronized JSONObject watch(String sn) { return find("watches", "sn", sn); }
    public synchronized JSONObject account(String name) { return find("accounts", "account", name); }

    /** Sends a 0x0020 push {type, content} to every client logged in; returns how many got it. */
    public int push(int type, String content) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("type", type);
        body.put("content", content);
        byte[] json = new JSONObject(body).toString().getBytes(StandardCharsets.UTF_8);
        int n = 0;
        for (Client c : clients) {
            if (c.userId > 0 && c.send(MakeRequestPacket.CMD_PUSH, pushSeq.getAndIncrement(), json)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Pushes a voice message from the watch (type 5, command watch_leave_start, the shape
     * HttpResultParser.parseTalkBack reads); returns its server id, which updateChatInfo acknowledges.
     */
    public String pushTalkback(String sn, String url, int duration) throws JSONException {
        JSONObject w = watch(sn);
        String id;
        synchronized (this) {
            id = String.valueOf(nextId++);
        }
        JSONObject msg = new JSONObject().put("id", id).put("senderId", sn).put("infoType", 1).put("type", 1)
                .put("duration", duration).put("url", url).put("headPath", w == null ? "" : w.optString("headIcon"))
                .put("date", new SimpleDateFormat(ChatBean.DATE_FORMAT, Locale.US).format(new Date())).put("sn", sn);
        String content = new JSONObject().put("command", "watch_leave_start").put("data", new JSONArray().put(msg)).toString();
        push(5, new JSONObject().put("content", content).toString());
        return id;
    }

    /** Whether the app acknowledged a talkback (updateChatInfo). */
    public boolean chatAcked(String id) { return ackedChats.contains(id); }

    /** Closes every socket connection, as a network failure would. */
    public void dropConnections() {
        for (Client c : clients) {
            c.close();
            clients.remove(c);
        }
    }

    // ---- check-in ----------------------------------------------------------------------------

    private synchronized JSONObject checkIn(Map<String, String> p) {
        record("checkin", p);
        JSONObject a = account(p.get("userId"));
        String hash = a == null ? null : Utils.getMD5Str(Utils.getMD5Str(a.optString("password"), 0, 32), 0, 32);
        Map<String, Object> r = new LinkedHashMap<>();
        if (hash == null || !hash.equals(p.get("password"))) {
            r.put("ret", 201);
            r.put("msg", "Wrong account or password");
        } else {
            String sid = UUID.randomUUID().toString().replace("-", "");
            sessions.put(sid, a.optInt("userId"));
            r.put("ret", 238);
            r.put("ip", "127.0.0.1");
            r.put("port", String.valueOf(socketPort()));
            r.put("sessionId", sid);
            r.put("teaKey", teaKey);
            r.put("userId", a.optInt("userId"));
        }
        return new JSONObject(r);
    }

    // ---- socket ------------------------------------------------------------------------------

    private void acceptLoop() {
        ServerSocket ss = socketServer;
        while (!ss.isClosed()) {
            try {
                Client c = new Client(ss.accept());
                clients.add(c);
                daemon(c::serve, "watch-server-client").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private synchronized JSONObject socketLogin(JSONObject req) throws JSONException {
        Integer uid = sessions.get(req.optString("sessionId"));
        JSONObject a = uid == null || uid != req.optInt("userId", -1) ? null : accountById(uid);
        JSONObject r = new JSONObject();
        if (a == null) {
            return r.put("ret", 1).put("msg", "Session expired, please log in again");
        }
        long now = System.currentTimeMillis();
        r.put("ret", 0).put("msg", "").put("time", now).put("userId", uid).put("nickName", a.optString("nickName"))
                .put("sex", a.optInt("sex")).put("isActive", 1).put("activeDate", now - 86400000L * 30)
                .put("signature", "").put("photoId", a.optString("photoId")).put("cityId", 0).put("carId", 0)
                .put("iconPhoto", a.optString("photoId")).put("carPhoto", "").put("mobileNo", a.optString("mobileNo"))
                .put("email", a.optString("email")).put("carName", "").put("nickNamepy", a.optString("nickName"))
                .put("isVisitor", false);
        String sn = currentSn(a);
        if (sn != null) {   // no watch: "sn" is left out
            r.put("sn", sn);
        }
        return r;
    }

    private class Client {
        final Socket socket;
        final OutputStream out;
        volatile int userId = -1;

        Client(Socket s) throws IOException {
            socket = s;
            out = s.getOutputStream();
        }

        void serve() {
            try (InputStream in = socket.getInputStream()) {
                while (true) {
                    Frame f = MakeRequestPacket.readFrame(in, teaKey);
                    int cmd = f.cmd, seq = f.seq;
                    JSONObject req = new JSONObject(new String(f.body, StandardCharsets.UTF_8));
                    if (cmd == MakeRequestPacket.CMD_LOGIN) {
                        record("login", toMap(req));
                        logins.incrementAndGet();
                        JSONObject ack = socketLogin(req);
                        userId = ack.optInt("ret") == 0 ? req.optInt("userId") : -1;
                        send(MakeRequestPacket.CMD_LOGIN_ACK, seq, ack.toString().getBytes(StandardCharsets.UTF_8));
                    } else if (cmd == MakeRequestPacket.CMD_LOGOUT) {
                        record("logout", toMap(req));
                        logouts.incrementAndGet();
                        userId = -1;
                        send(MakeRequestPacket.CMD_LOGOUT_ACK, seq, "{\"ret\":0}".getBytes(StandardCharsets.UTF_8));
                    } else {
                        record("0x" + Integer.toHexString(cmd), toMap(req));
                    }
                }
            } catch (IOException | JSONException | RuntimeException e) {
                // EOF or a bad frame ends the connection
            } finally {
                close();
                clients.remove(this);
            }
        }

        synchronized boolean send(int cmd, int seq, byte[] json) {
            try {
                out.write(MakeRequestPacket.frame((short) cmd, seq, json, teaKey));
                out.flush();
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    // ---- business API ------------------------------------------------------------------------

    private void handleBiz(HttpExchange ex) throws IOException {
        String method = ex.getRequestURI().getPath().substring(BIZ_PATH.length() + 1);
        Map<String, String> p = query(ex);
        p.putAll(parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
        JSONObject answer;
        try {
            if ("push".equals(method)) {
                int n = push(Integer.parseInt(p.get("type")), p.getOrDefault("content", ""));
                answer = ok(new JSONObject().put("sent", n));
            } else {
                answer = biz(method, p);
            }
        } catch (JSONException | RuntimeException e) {
            answer = fail("Bad request: " + e);
        }
        reply(ex, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private synchronized JSONObject biz(String m, Map<String, String> p) throws JSONException {
        record(m, p);
        if (!token.equals(p.get("token"))) {
            return fail("Invalid token");
        }
        String sn = p.get("sn");
        JSONObject w = watch(sn);
        JSONObject a = accountById(num(p.containsKey("userId") ? p.get("userId") : p.get("userid")));
        switch (m) {
            case "verifyMobile": {
                String phone = p.get("phone");
                if (phone == null || !phone.matches("1\\d{10}")) {
                    return fail("Invalid phone number");
                }
                if ("0".equals(p.get("type")) && find("accounts", "mobileNo", phone) != null) {
                    return fail("This number is already registered");
                }
                issueCode(phone);
                return ok(null);
            }
            case "compareVerifyCode": {
                String code = codes.get(String.valueOf(p.get("phone")));
                return code != null && code.equals(p.get("code")) ? ok(null) : fail("Wrong verification code");
            }
            case "getBindRole": {
                JSONObject d = find("watches", "imei", p.get("imei"));
                if (d == null) {
                    return fail("Unknown IMEI");
                }
                int admin = d.optInt("adminUserId");
                // "omitRole" set in a watch's live state leaves role out of the answer (for tests of the app's default)
                Integer role = d.optBoolean("omitRole") ? null : admin <= 0 || a != null && admin == a.optInt("userId") ? 0 : 1;
                return ok(new JSONObject().putOpt("role", role)
                        .put("userId", admin > 0 ? String.valueOf(admin) : "").put("sn", d.getString("sn"))
                        .put("mobileno", d.optString("adminPhone")).put("simPhone", d.optString("phone")));
            }
            case "sendSMS": {
                String phone = p.get("adminPhone");
                if (phone == null || phone.isEmpty()) {
                    return fail("No admin phone");
                }
                issueCode(phone);
                return ok(null);
            }
            case "queryWearningCatagory":
                return ok(state.getJSONArray("alertCategories"));
            case "updateChatInfo":
                ackedChats.addAll(Arrays.asList(String.valueOf(p.get("ids")).split(",")));
                return ok(null);
            case "deleteRemind":
                for (JSONObject d : list(state.getJSONArray("watches"))) {
                    if (remove(d.getJSONArray("reminds"), "id", p.get("id"))) {
                        return ok(null);
                    }
                }
                return fail("No such reminder");
            case "getWishList": {
                JSONObject d = watchOfTree(p.get("wishingTreeId"));
                if (d == null) {
                    return fail("No such wish tree");
                }
                return ok(openWishes(d));
            }
            case "updateWishStatus":
                for (JSONObject d : list(state.getJSONArray("watches"))) {
                    JSONObject wish = find(d.getJSONArray("wishes"), "id", p.get("id"));
                    if (wish != null) {
                        wish.put("status", p.get("status"));
                        return ok(null);
                    }
                }
                return fail("No such wish");
            default:
                break;
        }
        // every other method is about one watch
        if (w == null) {
            return fail("Unknown watch: " + sn);
        }
        switch (m) {
            case "changeDevice":
                if (a == null || !bound(a, sn)) {
                    return fail("This watch is not bound to the account");
                }
                a.put("currentSn", sn);
                return ok(null);
            case "queryAddressBook":
                return ok(w.getJSONObject("addressBook"));
            case "updateAddressBook": {
                if (a == null || !isAdmin(a, sn)) {
                    return fail("Only the admin can change the address book");
                }
                JSONObject book = new JSONObject();
                String[] keys = {"dearphone", "whitephone", "friendphone"};
                int[] caps = {8, 30, 50};
                for (int i = 0; i < 3; i++) {
                    JSONArray list = new JSONArray(p.containsKey(keys[i]) ? p.get(keys[i]) : "[]");
                    if (list.length() > caps[i]) {
                        return fail("Too many entries in " + keys[i]);
                    }
                    book.put(keys[i], list);
                }
                w.put("addressBook", book);
                return ok(null);
            }
            case "queryCallLog":
                return ok(w.getJSONArray("callLog"));
            case "queryRemind":
                return ok(w.getJSONArray("reminds"));
            case "updateRemind": {
                JSONArray reminds = w.getJSONArray("reminds");
                String id = p.get("id");
                JSONObject r = find(reminds, "id", id);
                if (r == null && id != null && !id.isEmpty()) {
                    return fail("No such reminder");
                }
                if (r == null) {
                    if (reminds.length() >= 5) {
                        return fail("At most 5 reminders");
                    }
                    r = new JSONObject().put("id", String.valueOf(nextId++));
                    reminds.put(r);
                }
                r.put("alerttime", p.get("alerttime")).put("alertdate", p.get("alertdate"))
                        .put("remark", p.get("remark")).put("isopen", p.get("isopen"));
                return ok(null);
            }
            case "searchFence":
                return ok(w.getJSONArray("fences"));
            case "deleteFence":
                return remove(w.getJSONArray("fences"), "fenceId", p.get("fenceId")) ? ok(null) : fail("No such fence");
            case "getWishTree":
                return ok("2".equals(p.get("type")) ? w.getJSONArray("treeHistory") : new JSONArray().put(tree(w)));
            case "getTaskList":
                if (!w.getJSONObject("wishTree").optString("id").equals(p.get("wishingTreeId"))) {
                    return fail("No such wish tree");
                }
                return ok(taskDays(w));
            case "updateTaskStatus": {
                JSONObject t = find(w.getJSONArray("tasks"), "id", p.get("taskId"));
                String status = p.get("status");
                if (t == null || !"3".equals(status) && !"4".equals(status)) {
                    return fail(t == null ? "No such task" : "Bad status");
                }
                t.put("status", Integer.parseInt(status));
                return ok(tree(w));
            }
            case "monitorDevice":
                if (a == null || !isAdmin(a, sn)) {
                    return fail("Only the admin can listen in");
                }
                if (!w.optBoolean("online")) {
                    return fail("The watch is offline");
                }
                return ok(null);
            case "qryFriendRankingStep":
                return ranking(w, p);
            case "loadDeviceInfo":
                return ok(deviceInfo(w));
            case "queryDeviceLocation":
                return ok(new JSONObject().put("lat", w.getDouble("lat")).put("lon", w.getDouble("lon"))
                        .put("online", w.optBoolean("online")));
            default:
                return fail("Unknown method " + m);
        }
    }

    /** An SMS code for the phone (not sent anywhere: tests read lastVerifyCode()). */
    private void issueCode(String phone) {
        String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
        codes.put(phone, code);
        lastCode = code;
    }

    /** The current tree with its counts computed from the tasks and wishes. */
    private JSONObject tree(JSONObject w) throws JSONException {
        JSONObject t = new JSONObject(w.getJSONObject("wishTree").toString());
        int done = 0;
        JSONArray tasks = w.getJSONArray("tasks");
        for (JSONObject task : list(tasks)) {
            done += task.optInt("status") == WishTreeTaskBean.TASK_STATUS_FINISHED ? 1 : 0;
        }
        return t.put("sn", w.getString("sn")).put("finishTaskNumber", done).put("taskNumber", tasks.length())
                .put("wishCount", openWishes(w).length());
    }

    /** The wishes not yet realized (status "2" is realized). */
    private static JSONArray openWishes(JSONObject w) throws JSONException {
        JSONArray open = new JSONArray();
        for (JSONObject wish : list(w.getJSONArray("wishes"))) {
            if (!"2".equals(wish.optString("status"))) {
                open.put(wish);
            }
        }
        return open;
    }

    /** Tasks grouped by day, newest first: [{time: yyyy-MM-dd, taskList: [...]}]. */
    private JSONArray taskDays(JSONObject w) throws JSONException {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Map<Integer, JSONArray> byDay = new TreeMap<>();
        for (JSONObject t : list(w.getJSONArray("tasks"))) {
            int ago = t.optInt("daysAgo");
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_MONTH, -ago);
            JSONObject o = new JSONObject(t.toString()).put("sn", w.getString("sn"))
                    .put("userId", String.valueOf(w.optInt("adminUserId"))).put("createtime", day.format(c.getTime()) + " 08:00:00")
                    .put("wishingTreeId", w.getJSONObject("wishTree").optString("id"));
            o.remove("daysAgo");
            byDay.computeIfAbsent(ago, k -> new JSONArray()).put(o);
        }
        JSONArray out = new JSONArray();
        for (Map.Entry<Integer, JSONArray> e : byDay.entrySet()) {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_MONTH, -e.getKey());
            out.put(new JSONObject().put("time", day.format(c.getTime())).put("taskList", e.getValue()));
        }
        return out;
    }

    /**
     * Step ranking: the watch (its seeded steps) among friends generated from the seeded count, most
     * steps first; answers one page with {totalPage, curPage}.
     */
    private JSONObject ranking(JSONObject w, Map<String, String> p) throws JSONException {
        String type = p.getOrDefault("type", "1");
        int total = w.getJSONObject("rankings").optInt(type, 0);
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 1; i < total; i++) {
            rows.add(stepRow(type + "-" + i, "R" + type + "-" + i, "Kid " + i, "", 20000 - (i - 1) * 137 - num(type) * 11));
        }
        if (total > 0) {
            rows.add(stepRow(type + "-0", w.getString("sn"), w.optString("nickName"), w.optString("headIcon"), w.optInt("steps")));
        }
        rows.sort((x, y) -> y.optInt("stepNum") - x.optInt("stepNum"));
        int size = Math.max(1, num(p.get("pageSize")) > 0 ? num(p.get("pageSize")) : 10);
        int cur = Math.max(1, num(p.get("curPage")));
        JSONArray data = new JSONArray();
        for (int i = (cur - 1) * size; i < Math.min(total, cur * size); i++) {
            data.put(rows.get(i));
        }
        JSONObject r = ok(data).put("page", new JSONObject().put("totalPage", Math.max(1, (total + size - 1) / size)).put("curPage", cur));
        return "3".equals(type) ? r.put("message", "Top 100 nationwide") : r;
    }

    private static JSONObject stepRow(String id, String sn, String name, String photo, int steps) throws JSONException {
        return new JSONObject().put("id", id).put("sn", sn).put("stepNum", String.valueOf(steps))
                .put("stepMileage", String.format(Locale.US, "%.4f", steps * 0.00065)).put("calorie", String.valueOf(steps / 25))
                .put("setpTime", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date())).put("nicname", name)
                .put("babyPhoto", photo);
    }

    private JSONObject deviceInfo(JSONObject w) throws JSONException {
        JSONObject d = new JSONObject();
        for (String k : new String[] {"sn", "phone", "nickName", "sex", "headIcon"}) {
            d.put(k, w.opt(k));
        }
        return d;
    }

    // ---- state helpers -----------------------------------------------------------------------

    private JSONObject accountById(int userId) {
        for (JSONObject a : list(state.optJSONArray("accounts"))) {
            if (a.optInt("userId") == userId) {
                return a;
            }
        }
        return null;
    }

    private JSONObject watchOfTree(String treeId) {
        for (JSONObject w : list(state.optJSONArray("watches"))) {
            if (w.optJSONObject("wishTree").optString("id").equals(treeId)) {
                return w;
            }
        }
        return null;
    }

    private boolean bound(JSONObject a, String sn) {
        return find(a.optJSONArray("watches"), "sn", sn) != null;
    }

    private boolean isAdmin(JSONObject a, String sn) {
        JSONObject b = find(a.optJSONArray("watches"), "sn", sn);
        return b != null && b.optBoolean("isAdmin");
    }

    /** The account's current watch: the one changeDevice chose if still bound, else the first; null if none. */
    private String currentSn(JSONObject a) {
        String sn = a.optString("currentSn", null);
        if (sn != null && bound(a, sn)) {
            return sn;
        }
        JSONArray ws = a.optJSONArray("watches");
        return ws != null && ws.length() > 0 ? ws.optJSONObject(0).optString("sn") : null;
    }

    private JSONObject find(String listName, String key, String value) {
        return find(state.optJSONArray(listName), key, value);
    }

    private static JSONObject find(JSONArray arr, String key, String value) {
        for (JSONObject o : list(arr)) {
            if (value != null && value.equals(o.optString(key))) {
                return o;
            }
        }
        return null;
    }

    private static boolean remove(JSONArray arr, String key, String value) {
        for (int i = 0; i < arr.length(); i++) {
            if (value != null && value.equals(arr.optJSONObject(i).optString(key))) {
                arr.remove(i);
                return true;
            }
        }
        return false;
    }

    private static List<JSONObject> list(JSONArray arr) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; arr != null && i < arr.length(); i++) {
            out.add(arr.optJSONObject(i));
        }
        return out;
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static JSONObject ok(Object data) throws JSONException {
        return new JSONObject().put("retCode", "0").put("message", "").put("data", data == null ? JSONObject.NULL : data);
    }

    private static JSONObject fail(String message) {
        try {
            return new JSONObject().put("retCode", "1").put("message", message).put("data", JSONObject.NULL);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- HTTP plumbing -----------------------------------------------------------------------

    private void handleFile(HttpExchange ex) throws IOException {
        byte[] b = files.get(ex.getRequestURI().getPath().substring(FILE_PATH.length() + 1));
        reply(ex, b == null ? 404 : 200, b == null ? "not found".getBytes(StandardCharsets.UTF_8) : b);
    }

    private void record(String method, Map<String, String> params) {
        requests.put(method, params);
    }

    private static Map<String, String> toMap(JSONObject o) {
        Map<String, String> m = new LinkedHashMap<>();
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            String k = it.next();
            m.put(k, o.optString(k));
        }
        return m;
    }

    private static Map<String, String> query(HttpExchange ex) {
        return parseForm(ex.getRequestURI().getRawQuery());
    }

    private static Map<String, String> parseForm(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) {
            return m;
        }
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", code == 200 && !ex.getRequestURI().getPath().startsWith(FILE_PATH)
                ? "application/json; charset=utf-8" : "application/octet-stream");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    /** Starts the server, optionally writes the settings file given as the first argument, and runs until killed. */
    public static void main(String[] args) throws Exception {
        WatchServer s = new WatchServer();
        s.start();
        if (args.length > 0) {
            File conf = new File(args[0]);
            s.writeConfig(conf);
            Runtime.getRuntime().addShutdownHook(new Thread(conf::delete));
            System.out.println("settings: " + conf);
        }
        System.out.println("check-in: " + s.checkinUrl());
        System.out.println("socket:   127.0.0.1:" + s.socketPort());
        System.out.println("business: " + s.bizUrl() + "  (token " + s.token() + ")");
        System.out.println("files:    " + s.fileUrl());
        Thread.currentThread().join();
    }
}
