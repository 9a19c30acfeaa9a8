/*
 * Stand-in for the app's servers (shared/BACKEND.md), test side only: one okhttp MockWebServer on
 * 127.0.0.1:443 with TLS for every host (stubs/backend-key.p12), told apart by the Host header.
 * The JVM reaches it through -Djdk.net.hosts.file=stubs/hosts and trusts stubs/backend.p12. It keeps
 * state (versions, logins, calls, events, files) and computes every answer from it.
 */
package cn.evvaza.maoxin.stub;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Backend extends Dispatcher {

  public static final String CDN = "https://cdn.backend.example";

  private static Backend instance;

  /** The one stand-in of this JVM, started on first use. */
  public static synchronized Backend get() {
    if (instance == null) {
      try {
        instance = new Backend();
      } catch (Exception e) {
        throw new IllegalStateException("backend stand-in did not start", e);
      }
    }
    return instance;
  }

  private final MockWebServer server = new MockWebServer();

  private Backend() throws Exception {
    char[] pass = "stubpass".toCharArray();
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream("stubs/backend-key.p12")) {
      ks.load(in, pass);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, pass);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    server.useHttps(ssl.getSocketFactory(), false);
    server.setDispatcher(this);
    server.start(InetAddress.getByName("127.0.0.1"), 443);
  }

  // ── state ──
  public static final class Version {
    final int code; final String name; final String note; final boolean force; final String apkUrl;
    Version(int code, String name, String note, boolean force, String apkUrl) {
      this.code = code; this.name = name; this.note = note; this.force = force; this.apkUrl = apkUrl;
    }
  }
  public static final class Call {
    public final String id; public final int caller, callee, conv; public final String callerName;
    public String state = "calling"; public String endReason = "";
    Call(String id, int caller, String callerName, int callee, int conv) {
      this.id = id; this.caller = caller; this.callerName = callerName; this.callee = callee; this.conv = conv;
    }
  }
  private static final class Holiday {
    final String start, end, splashUrl, videoUrl; final long version;
    Holiday(String start, String end, String splashUrl, String videoUrl, long version) {
      this.start = start; this.end = end; this.splashUrl = splashUrl; this.videoUrl = videoUrl; this.version = version;
    }
  }
  private static final class Published {
    final byte[] body; final String type; final String redirect; final boolean cut;
    Published(byte[] body, String type, String redirect, boolean cut) {
      this.body = body; this.type = type; this.redirect = redirect; this.cut = cut;
    }
  }

  private final List<Version> versions = new ArrayList<>();
  private final List<JSONObject> telemetry = new ArrayList<>();
  private final Map<String, Integer> mainLogins = new HashMap<>();
  private final Set<Integer> maoxinOff = new HashSet<>();
  private final Map<Integer, String> refusals = new HashMap<>();
  private final Map<String, Integer> mxTokens = new HashMap<>();
  private final Map<Integer, List<WebSocket>> sockets = new HashMap<>();
  private final Map<String, Call> calls = new HashMap<>();
  private final List<JSONObject> events = new ArrayList<>();
  private final Map<Integer, Long> readUpTo = new HashMap<>();
  private final Map<String, byte[]> packFiles = new TreeMap<>();
  private final Map<String, String> packMimes = new HashMap<>();
  private final List<Holiday> holidays = new ArrayList<>();
  private final Map<String, Published> files = new HashMap<>();
  private final Set<String> down = new HashSet<>();
  private int seq;

  /** Forgets everything and drops every socket. */
  public synchronized void reset() {
    for (List<WebSocket> l : sockets.values()) for (WebSocket s : l) s.close(1001, "reset");
    versions.clear(); telemetry.clear(); mainLogins.clear(); maoxinOff.clear(); refusals.clear();
    mxTokens.clear(); sockets.clear(); calls.clear(); events.clear(); readUpTo.clear();
    packFiles.clear(); packMimes.clear(); holidays.clear(); files.clear(); down.clear();
  }

  // ── what a test or the start sets up ──
  public synchronized void publishVersion(int code, String name, byte[] apk, String note, boolean force) {
    String url = CDN + "/apk/maoxin-" + code + ".apk";
    publish(url, apk, "application/vnd.android.package-archive");
    versions.add(new Version(code, name, note, force, url));
  }
  public synchronized void publish(String url, byte[] body, String type) { files.put(url, new Published(body, type, null, false)); }
  /** Declares the whole length but drops the connection halfway through the body. */
  public synchronized void publishCut(String url, byte[] body, String type) { files.put(url, new Published(body, type, null, true)); }
  public synchronized void redirect(String url, String to) { files.put(url, new Published(null, null, to, false)); }
  /** A host + path prefix that answers 503, e.g. "api.splash-backend.example/api/app/boot-config". */
  public synchronized void setDown(String hostPath, boolean isDown) { if (isDown) down.add(hostPath); else down.remove(hostPath); }

  public synchronized void mainLogin(String qymToken, int userId) { mainLogins.put(qymToken, userId); }
  public synchronized void setMaoxinOff(int userId, boolean off) { if (off) maoxinOff.add(userId); else maoxinOff.remove(userId); }
  public synchronized void refuse(int userId, String error) { if (error == null) refusals.remove(userId); else refusals.put(userId, error); }
  /** A maoxin token the site issued earlier (as if the page had logged in). */
  public synchronized String issueMxToken(int userId) { String t = "mx-" + userId + "-" + (++seq); mxTokens.put(t, userId); return t; }
  /** Refuses the token from now on and closes its sockets with 4001. */
  public synchronized void revokeMxToken(String token) {
    Integer u = mxTokens.remove(token);
    if (u == null) return;
    List<WebSocket> l = sockets.remove(u);
    if (l != null) for (WebSocket s : l) s.close(4001, "token refused");
  }
  public synchronized boolean online(int userId) { List<WebSocket> l = sockets.get(userId); return l != null && !l.isEmpty(); }
  /** Drops the user's sockets as a restarting server would (1001 going away). */
  public synchronized void dropSockets(int userId) {
    List<WebSocket> l = sockets.remove(userId);
    if (l != null) for (WebSocket s : l) s.close(1001, "going away");
  }

  /** The caller rings the callee: call.incoming goes to the callee's sockets. */
  public synchronized String placeCall(int caller, String callerName, int callee, int conv, long ringMs) {
    try {
    Call c = new Call("c" + (++seq), caller, callerName, callee, conv);
    calls.put(c.id, c);
    JSONObject d = new JSONObject().put("call_id", c.id).put("conv_id", conv).put("muted", false)
        .put("ring_ms", ringMs).put("peer", new JSONObject().put("nickname", callerName));
    push(callee, "call.incoming", d);
    return c.id;
    } catch (Exception e) { throw new IllegalStateException(e); }
  }
  public synchronized Call call(String id) { return calls.get(id); }
  /** Answered on another device: active. */
  public synchronized void answer(String id) { state(id, "active", ""); }
  /** The caller hangs up or the ring times out. */
  public synchronized void endCall(String id, String reason) { state(id, "ended", reason); }

  private void state(String id, String state, String reason) {
    try { setState(calls.get(id), state, reason); } catch (Exception e) { throw new IllegalStateException(e); }
  }

  public synchronized long addEvent(int userId, String kind, String title, String body, String jump, String conv, Double amount) {
    try {
    long id = ++seq;
    JSONObject e = new JSONObject().put("id", id).put("user", userId).put("kind", kind).put("title", title)
        .put("body", body).put("jump", jump).put("conv_id", conv);
    if (amount != null) e.put("amount", amount);
    events.add(e);
    return id;
    } catch (Exception e) { throw new IllegalStateException(e); }
  }
  public synchronized void markRead(int userId, long upTo) { readUpTo.put(userId, upTo); }

  public synchronized void packFile(String path, byte[] body, String mime) { packFiles.put(path, body); packMimes.put(path, mime); }
  /** Serves other bytes for a path than the manifest's sha256 says (a broken deploy). */
  public synchronized void corruptPackFile(String path, byte[] servedBody) { files.put("https://chat.example/maoxin/" + path, new Published(servedBody, packMimes.get(path), null, false)); }

  /** A holiday window with its splash image and festival video (both published on the CDN). */
  public synchronized void holiday(String start, String end, String splashUrl, String videoUrl, long version) {
    holidays.add(new Holiday(start, end, splashUrl, videoUrl, version));
  }

  public synchronized List<JSONObject> telemetry() { return new ArrayList<>(telemetry); }

  // ── answers ──
  @Override
  public MockResponse dispatch(RecordedRequest r) {
    synchronized (this) {
      String host = r.getHeader("Host");
      if (host == null) host = "";
      int colon = host.indexOf(':');
      if (colon >= 0) host = host.substring(0, colon);
      String target = r.getPath();
      String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
      for (String d : down) if ((host + path).startsWith(d)) return new MockResponse().setResponseCode(503);
      try {
        MockResponse m = route(host, path, r);
        return m != null ? m : new MockResponse().setResponseCode(404);
      } catch (Exception e) {
        return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
      }
    }
  }

  private MockResponse route(String host, String path, RecordedRequest r) throws Exception {
    if (host.equals("app.backend.example") && path.equals("/api/app/latest")) return latest();
    if (host.equals("app.backend.example") && path.equals("/api/telemetry/client")) {
      telemetry.add(new JSONObject(r.getBody().readUtf8()));
      return json(200, new JSONObject().put("ok", true));
    }
    if (host.equals("app.backend.example") && path.equals("/api/maoxin/token")) return exchange(r);
    if (host.equals("api.example") && path.startsWith("/maoxin/api/v1/")) {
      Integer user = mxTokens.get(bearer(r));
      String api = path.substring("/maoxin/api/v1/".length());
      if (api.equals("ws")) return socket(user);
      if (user == null) return json(401, new JSONObject().put("error", "token"));
      if (api.equals("calls/active")) return active(user);
      if (api.equals("notify/poll")) return poll(user, r.getRequestUrl().queryParameter("cursor"));
    }
    if (host.equals("chat.example") && path.startsWith("/maoxin/")) {
      String p = path.substring("/maoxin/".length());
      if (p.equals("offline/manifest.json")) return manifest();
      Published over = files.get("https://chat.example" + path);
      if (over == null && p.isEmpty()) p = "index.html";
      if (over == null && packFiles.containsKey(p)) {
        return new MockResponse().setHeader("Content-Type", packMimes.get(p)).setBody(new Buffer().write(packFiles.get(p)));
      }
    }
    if (host.equals("api.splash-backend.example") && path.equals("/api/app/boot-config")) return bootConfig();
    if (host.equals("api.splash-backend.example") && path.equals("/api/app/holidays")) return json(200, holidaysJson());
    return file("https://" + host + path, r.getHeader("Range"));
  }

  private MockResponse latest() throws Exception {
    Version best = null;
    for (Version v : versions) if (best == null || v.code > best.code) best = v;
    if (best == null) return json(404, new JSONObject().put("error", "no-release"));
    return json(200, new JSONObject().put("versionCode", best.code).put("versionName", best.name)
        .put("apkUrl", best.apkUrl).put("note", best.note).put("forceUpdate", best.force));
  }

  private MockResponse exchange(RecordedRequest r) throws Exception {
    Integer user = mainLogins.get(bearer(r));
    if (user == null) return json(401, new JSONObject().put("error", "main-login"));
    if (maoxinOff.contains(user)) return json(403, new JSONObject().put("error", "maoxin-off"));
    String why = refusals.get(user);
    if (why != null) return json(400, new JSONObject().put("error", why));
    return json(200, new JSONObject().put("data", new JSONObject().put("token", issueMxToken(user))));
  }

  private MockResponse socket(final Integer user) throws Exception {
    return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
      @Override public void onOpen(WebSocket s, Response resp) {
        if (user == null) { s.close(4001, "token refused"); return; }
        synchronized (Backend.this) { sockets.computeIfAbsent(user, k -> new ArrayList<>()).add(s); }
        try { s.send(frame("hello", new JSONObject().put("user_id", user))); } catch (Exception ignored) {}
      }
      @Override public void onMessage(WebSocket s, String text) {
        try {
          JSONObject f = new JSONObject(text);
          JSONObject d = f.optJSONObject("data");
          synchronized (Backend.this) {
            Call c = d == null ? null : calls.get(d.optString("call_id"));
            if (c == null || c.callee != user || c.state.equals("ended")) return;
            if (f.optString("type").equals("call.ringing") && c.state.equals("calling")) c.state = "ringing";
            if (f.optString("type").equals("call.reject")) setState(c, "ended", "reject");
          }
        } catch (Exception ignored) {}
      }
      @Override public void onClosing(WebSocket s, int code, String reason) { s.close(code, null); gone(s); }
      @Override public void onFailure(WebSocket s, Throwable t, Response resp) { gone(s); }
      private void gone(WebSocket s) {
        synchronized (Backend.this) { List<WebSocket> l = sockets.get(user); if (l != null) l.remove(s); }
      }
    });
  }

  private void setState(Call c, String state, String reason) throws Exception {
    if (c == null || c.state.equals("ended")) return;
    c.state = state;
    c.endReason = reason;
    JSONObject d = new JSONObject().put("call_id", c.id).put("state", state).put("end_reason", reason)
        .put("callee_id", c.callee);
    push(c.callee, "call.state", d);
    push(c.caller, "call.state", d);
  }

  private void push(int user, String type, JSONObject data) throws Exception {
    List<WebSocket> l = sockets.get(user);
    if (l != null) for (WebSocket s : l) s.send(frame(type, data));
  }

  private static String frame(String type, JSONObject data) throws Exception {
    return new JSONObject().put("type", type).put("data", data).toString();
  }

  private MockResponse active(int user) throws Exception {
    Call live = null;
    for (Call c : calls.values()) {
      if ((c.callee == user || c.caller == user) && !c.state.equals("ended")) live = c;
    }
    JSONObject d = live == null ? null : new JSONObject().put("call_id", live.id).put("state", live.state);
    return json(200, new JSONObject().put("data", d == null ? JSONObject.NULL : d));
  }

  private MockResponse poll(int user, String cursorArg) throws Exception {
    long cursor = cursorArg == null || cursorArg.isEmpty() ? 0 : Long.parseLong(cursorArg);
    long read = readUpTo.getOrDefault(user, 0L);
    JSONArray out = new JSONArray();
    int unread = 0;
    long next = cursor;
    for (JSONObject e : events) {
      if (e.getInt("user") != user) continue;
      long id = e.getLong("id");
      if (id > read) unread++;
      if (id > cursor) {
        JSONObject o = new JSONObject(e.toString());
        o.remove("user");
        out.put(o);
        next = Math.max(next, id);
      }
    }
    return json(200, new JSONObject().put("data", new JSONObject().put("cursor", next).put("unread", unread).put("events", out)));
  }

  private MockResponse manifest() throws Exception {
    JSONArray list = new JSONArray();
    MessageDigest all = MessageDigest.getInstance("SHA-256");
    for (Map.Entry<String, byte[]> e : packFiles.entrySet()) {
      String sha = hex(MessageDigest.getInstance("SHA-256").digest(e.getValue()));
      all.update((e.getKey() + "=" + sha + ";").getBytes("UTF-8"));
      list.put(new JSONObject().put("path", e.getKey()).put("sha256", sha).put("mime", packMimes.get(e.getKey())));
    }
    if (packFiles.isEmpty()) return json(404, new JSONObject().put("error", "no-pack"));
    return json(200, new JSONObject().put("version", hex(all.digest()).substring(0, 12)).put("files", list));
  }

  private JSONObject holidaysJson() throws Exception {
    String today = LocalDate.now().toString();
    JSONObject cur = null;
    JSONArray up = new JSONArray();
    for (Holiday h : holidays) {
      if (h.start.compareTo(today) <= 0 && today.compareTo(h.end) <= 0) {
        cur = new JSONObject().put("startDate", h.start).put("endDate", h.end).put("splashUrl", h.splashUrl)
            .put("videoUrl", h.videoUrl).put("version", h.version);
      } else if (h.start.compareTo(today) > 0) {
        up.put(new JSONObject().put("splashUrl", h.splashUrl).put("start", h.start).put("end", h.end).put("version", h.version));
      }
    }
    JSONObject o = new JSONObject().put("upcoming", up);
    if (cur != null) o.put("current", cur);
    return o;
  }

  private MockResponse bootConfig() throws Exception {
    JSONObject hol = holidaysJson();
    JSONObject cur = hol.optJSONObject("current");
    JSONObject splash = cur == null ? new JSONObject().put("type", "default")
        : new JSONObject().put("type", "festival").put("imageUrl", cur.getString("splashUrl"))
            .put("version", cur.getLong("version")).put("startDate", cur.getString("startDate"))
            .put("endDate", cur.getString("endDate"));
    return json(200, new JSONObject().put("splash", splash).put("holidays", hol));
  }

  private MockResponse file(String url, String range) {
    Published p = files.get(url);
    if (p == null) return null;
    if (p.redirect != null) return new MockResponse().setResponseCode(302).setHeader("Location", p.redirect);
    MockResponse m = new MockResponse().setHeader("Content-Type", p.type).setHeader("Accept-Ranges", "bytes");
    int len = p.body.length;
    if (range != null && range.startsWith("bytes=")) {
      String[] ab = range.substring(6).split("-", -1);
      int a = ab[0].isEmpty() ? 0 : Integer.parseInt(ab[0].trim());
      int b = ab.length < 2 || ab[1].isEmpty() ? len - 1 : Math.min(len - 1, Integer.parseInt(ab[1].trim()));
      if (a >= len) return m.setResponseCode(416).setHeader("Content-Range", "bytes */" + len);
      byte[] part = java.util.Arrays.copyOfRange(p.body, a, b + 1);
      return m.setResponseCode(206).setHeader("Content-Range", "bytes " + a + "-" + b + "/" + len).setBody(new Buffer().write(part));
    }
    m.setBody(new Buffer().write(p.body));
    if (p.cut) m.setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY);
    return m;
  }

  private static String bearer(RecordedRequest r) {
    String a = r.getHeader("Authorization");
    return a != null && a.startsWith("Bearer ") ? a.substring(7) : "";
  }

  private static MockResponse json(int code, JSONObject o) {
    return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(o.toString());
  }

  private static String hex(byte[] d) {
    StringBuilder sb = new StringBuilder();
    for (byte b : d) sb.append(String.format("%02x", b));
    return sb.toString();
  }
}
