/*
 * Keeps one process-wide WebSocket, driven from its own HandlerThread. start creates the thread
 * and posts CONNECT; connect fetches a token from MxToken and opens the socket. The Listener sets
 * connected on open and hands call frames to CallIncoming. Mutable static state is guarded by the
 * class lock, and each callback first checks that its socket is still ws, so events from a
 * replaced or cancelled socket are ignored. After a socket ends, retryLater reposts CONNECT after
 * the current backoff.
 */
package cn.evvaza.maoxin;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

/**
 * 后台来电长连（随 MsgService 起停）：带猫信 token 连 wss://api.example/maoxin/api/v1/ws，
 * hello 记下本机 user_id，call.incoming / call.state 交给 CallIncoming，send() 发 {type,data} 帧。
 * 断线按 1s 起翻倍（封顶 60s）重连；4001 关闭 = token 被拒，丢掉它再向 MxToken 要。
 */
final class MxCallSocket {

  private static final String WS_URL = "wss://api.example/maoxin/api/v1/ws";
  private static final long MAX_BACKOFF_MS = 60_000;

  /**
   * With a ping interval, OkHttp fails the socket when a pong does not come back, which reaches
   * onFailure and schedules a reconnect.
   */
  private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
      .pingInterval(30, TimeUnit.SECONDS).build();
  private static HandlerThread thread;
  private static Handler h;
  private static Context app;
  private static boolean running;
  /**
   * Both are volatile because isConnected and myUserId read them without taking the lock.
   */
  private static volatile boolean connected;
  private static volatile int userId;
  private static WebSocket ws;
  /**
   * Records which token the live socket used; kick compares it with the stored mx_token.
   */
  private static String wsToken;
  private static long backoff = 1000;
  /**
   * Incremented on every scheduled retry and never reset; only diag reports it.
   */
  private static int retries;

  private static final Runnable CONNECT = new Runnable() {
    @Override public void run() { connect(); }
  };

  private MxCallSocket() {}

  static synchronized void start(Context c) {
    if (running) return;
    running = true;
    app = c.getApplicationContext();
    thread = new HandlerThread("mx-call-ws");
    thread.start();
    h = new Handler(thread.getLooper());
    h.post(CONNECT);
  }

  static synchronized void stop() {
    if (!running) return;
    running = false;
    connected = false;
    userId = 0;
    // ws is cleared right after the close call, so the later close callbacks see a stale socket
    // and schedule no retry.
    if (ws != null) ws.close(1000, "stop");
    ws = null;
    // Clears any pending CONNECT; retryLater also checks running, so nothing reconnects after
    // stop.
    h.removeCallbacksAndMessages(null);
    thread.quitSafely();
  }

  /** 立即重试：没连上就马上连；token 换了就断开重连。 */
  static synchronized void kick() {
    if (!running) return;
    String tok = NotifyBridge.prefs(app).getString("mx_token", "");
    // Does nothing when connected with the same token. For example, a new mx_token in prefs gives
    // a mismatch and forces a reconnect.
    if (connected && tok.equals(wsToken)) return;
    backoff = 1000;
    // cancel drops the socket at once; its onFailure then finds s != ws and does not schedule a
    // second retry.
    if (ws != null) ws.cancel();
    ws = null;
    connected = false;
    // Remove then post keeps at most one pending CONNECT and runs it now instead of after the
    // backoff.
    h.removeCallbacks(CONNECT);
    h.post(CONNECT);
  }

  static boolean isConnected() { return connected; }

  static int myUserId() { return userId; }

  /** 发一帧 {type, data}；未连上返回 false。 */
  static synchronized boolean send(String type, JSONObject data) {
    // connected stays false until onOpen, so frames sent during the handshake are refused.
    if (ws == null || !connected) return false;
    try {
      return ws.send(new JSONObject().put("type", type).put("data", data).toString());
    } catch (Exception e) {
      return false;
    }
  }

  static synchronized JSONObject diag() {
    JSONObject j = new JSONObject();
    try {
      j.put("running", running);
      j.put("connected", connected);
      j.put("token", MxToken.reason().isEmpty() ? "ok" : MxToken.reason());
      j.put("userId", userId);
      j.put("retries", retries);
    } catch (Exception ignore) {}
    return j;
  }

  private static void connect() {
    Context c;
    synchronized (MxCallSocket.class) {
      // The lock is released around MxToken.get because it may block on the network. The checks
      // are repeated afterwards since stop or kick may have run in between.
      if (!running || ws != null) return;
      c = app;
    }
    String tok = MxToken.get(c);   // 可能发网络请求：在长连线程上
    synchronized (MxCallSocket.class) {
      if (!running || ws != null) return;
      // Without a token userId is cleared and the next attempt waits out the backoff.
      if (tok == null) { userId = 0; retryLater(); return; }
      wsToken = tok;
      Request req = new Request.Builder().url(WS_URL).header("Authorization", "Bearer " + tok).build();
      // newWebSocket returns before the handshake; ws is set at once so another CONNECT returns
      // early, while connected waits for onOpen.
      ws = CLIENT.newWebSocket(req, new Listener(tok));
    }
  }

  /** 调用方已持锁。 */
  private static void retryLater() {
    if (!running) return;
    retries++;
    h.removeCallbacks(CONNECT);
    // The delay used is the value before doubling: 1, 2, 4, 8, 16, 32 s, then 60 s for every later
    // attempt.
    h.postDelayed(CONNECT, backoff);
    backoff = Math.min(backoff * 2, MAX_BACKOFF_MS);
  }

  private static final class Listener extends WebSocketListener {
    /**
     * The token this socket was opened with, so a 4001 drops that token and not a newer one
     * already stored.
     */
    private final String tok;

    Listener(String tok) { this.tok = tok; }

    private boolean current(WebSocket s) {
      synchronized (MxCallSocket.class) { return s == ws; }
    }

    @Override public void onOpen(WebSocket s, Response r) {
      synchronized (MxCallSocket.class) {
        if (s != ws) return;
        connected = true;
        backoff = 1000;
      }
    }

    @Override public void onMessage(WebSocket s, String text) {
      if (!current(s)) return;
      try {
        JSONObject f = new JSONObject(text);
        JSONObject data = f.optJSONObject("data");
        if (data == null) data = new JSONObject();
        switch (f.optString("type", "")) {
          case "hello": userId = data.optInt("user_id", 0); break;
          case "call.incoming": CallIncoming.onIncoming(app, data); break;
          case "call.state": CallIncoming.onState(app, data); break;
          default: break;
        }
      } catch (Exception e) {
        Log.w("MxWs", "bad frame: " + e);
      }
    }

    @Override public void onClosing(WebSocket s, int code, String why) {
      // Echoing the close completes the handshake, and ended runs now instead of waiting for
      // onClosed; onClosed then sees a stale socket.
      s.close(code, null);
      ended(s, code);
    }

    @Override public void onClosed(WebSocket s, int code, String why) { ended(s, code); }

    /**
     * Failures pass code 0, which never matches 4001, so the stored token is kept.
     */
    @Override public void onFailure(WebSocket s, Throwable t, Response r) { ended(s, 0); }

    private void ended(WebSocket s, int code) {
      synchronized (MxCallSocket.class) {
        if (s != ws) return;
        ws = null;
        connected = false;
        // After the drop, the next connect's MxToken.get finds mx_token empty and tries the
        // exchange again unless it is held.
        if (code == 4001) { MxToken.drop(app, tok); backoff = 1000; }
        retryLater();
      }
    }
  }
}
