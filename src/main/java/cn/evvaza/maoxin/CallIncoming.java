/*
 * Tracks one incoming voice call at a time in process-wide static state guarded by the class lock,
 * and drives the native ringer, the ringing notification and the full-screen activity from socket
 * signals, web page calls and user actions. A call becomes current through adopt, reached from
 * onIncoming or claimByWeb. It stops being current through onState, expire, reject or the server
 * poll in watch: each clears curId and records the id with markDone under the lock, then runs
 * finishUi after releasing it. Timers run on the main-looper handler H, and HTTP polling runs on a
 * lazily started background HandlerThread. Accepting leaves a pending id that takeAccept can
 * redeem within ACCEPT_TTL_MS.
 */
package cn.evvaza.maoxin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashSet;

import org.json.JSONObject;

/**
 * 原生语音来电：收到 WS call.incoming 即原生响铃，按需补来电通知，并轮询服务端验活。
 *
 *  - 当前来电以 call_id 为主键去重，已结束的 call_id 记入完结集。
 *  - onIncoming：采纳 → 发 call.ringing → CallRinger.start → 网页可见时等 WEB_GRACE_MS 再补通知
 *    → 到期兜底 + 验活轮询。
 *  - onState：active/ended 收口；被叫未接（timeout/cancel）且网页不可见时补“未接来电”通知。
 *  - finishUi：先 CallRinger.stop，再撤通知，再关自绘界面。
 */
final class CallIncoming {

  static final String ACTION_REJECT = "cn.evvaza.maoxin.CALL_REJECT";
  static final String ACTION_DISMISS = "cn.evvaza.maoxin.CALL_DISMISS";
  static final String CH_RING = "qym_call_ring";
  static final String EXTRA_ACCEPT = "qym_call_accept";
  /**
   * A fixed id means each post replaces the previous ringing notification and cancelRingNotif can
   * remove it without knowing the call id.
   */
  static final int NID_RING = 20088;

  private static final long WEB_GRACE_MS = 1500;   // 网页可见时补通知前的等待
  private static final long WATCH_MS = 4000;        // 验活轮询间隔
  /**
   * A pending accept counts as busy and can be redeemed for 90 s after it was last registered.
   */
  private static final long ACCEPT_TTL_MS = 90_000;
  private static final int NID_MISSED = 20089;

  /**
   * Grace and expiry runnables posted here compare their cid with curId when they fire, so timers
   * left over from an ended call do nothing.
   */
  private static final Handler H = new Handler(Looper.getMainLooper());
  /**
   * Created on first use by watchHandler and reused for every poll, so the HTTP check stays off
   * the main thread.
   */
  private static HandlerThread watchT;
  private static Handler watchH;

  /**
   * Id of the call now ringing, or null when there is none; in the code shown it is read and
   * written only while holding the class lock.
   */
  private static String curId = null;
  private static int curConv = 0;
  private static String curName = "";
  private static boolean curMuted = false;
  /**
   * Set when the web page claims the call; together with web_visible it makes postIfNeeded skip
   * the native notification.
   */
  private static boolean webClaimed = false;
  /**
   * Limits the ringing notification to one post per call; adopt resets it.
   */
  private static boolean notifPosted = false;
  /**
   * Set when the user accepts or rejects on this device; it blocks a late ringing notification and
   * the missed-call notice.
   */
  private static boolean handledHere = false;

  /**
   * Survives curId being cleared, so callBusy can still report busy after an accepted call is no
   * longer current.
   */
  private static String pendingAccept = null;
  private static long pendingAcceptAt = 0;

  /**
   * A weak reference keeps the static field from holding a finished activity in memory.
   */
  private static WeakReference<IncomingCallActivity> ui = new WeakReference<>(null);

  private CallIncoming() {}

  static synchronized String currentId() {
    return curId;
  }

  static synchronized String currentName() {
    return curName;
  }

  static synchronized boolean currentMuted() {
    return curMuted;
  }

  /** 是否占线（进行中来电 / 刚接听未领）。 */
  static synchronized boolean callBusy() {
    // Example: no current call and an accept registered 30 s ago gives 30000 < 90000, so busy;
    // after 95 s it is not busy even though pendingAccept is still set.
    return curId != null
        || (pendingAccept != null && System.currentTimeMillis() - pendingAcceptAt < ACCEPT_TTL_MS);
  }

  /**
   * 来电到达（原生 WS）。
   * data: {call_id, conv_id, muted, ring_ms, peer:{nickname}}
   */
  static void onIncoming(Context c, JSONObject data) {
    String cid = data.optString("call_id", "");
    if (cid.isEmpty()) return;
    boolean webVisible;
    synchronized (CallIncoming.class) {
      // The done set covers the last 16 ended ids, so a late redelivery of a recently finished
      // call cannot ring again.
      if (cid.equals(curId) || done.contains(cid)) return;   // 重复下发去重
      if (CallBridge.inCallNow()) return;                    // 已在通话：不重复振/不抢占
      JSONObject peer = data.optJSONObject("peer");
      adopt(cid, data.optInt("conv_id", 0), peer == null ? "" : peer.optString("nickname", ""),
          data.optBoolean("muted", false));
      // Visibility is sampled once at arrival and only picks the grace delay below; postIfNeeded
      // checks it again when it runs.
      webVisible = NotifyBridge.prefs(c).getBoolean("web_visible", false);
    }
    // 送达确认：告知主叫本机已在响铃
    try {
      // The ack is sent outside the lock, and any failure is swallowed so that ringing still
      // starts.
      JSONObject ack = new JSONObject();
      ack.put("call_id", cid);
      MxCallSocket.send("call.ringing", ack);
    } catch (Exception ign) {}

    CallRinger.start(c, cid, data.optBoolean("muted", false));
    // Example: ring_ms 3000 is raised to 10000; a missing ring_ms gives 60000, so expiry fires
    // after 65 s.
    long ringMs = Math.max(10_000, data.optLong("ring_ms", 60_000));
    // 网页可见时留 WEB_GRACE_MS 给网页认领，否则立即补通知
    H.postDelayed(new Runnable() {
      @Override public void run() { postIfNeeded(c, cid); }
    }, webVisible ? WEB_GRACE_MS : 0);
    // 兜底到期：ring_ms + 5s
    H.postDelayed(new Runnable() {
      @Override public void run() { expire(c, cid); }
    }, ringMs + 5000);
    watch(c, cid);   // 服务端验活轮询
  }

  /**
   * 网页认领来电：不是当前来电则采纳并响铃，是则补全来电名；
   * 网页可见时撤通知，否则按需补通知。
   */
  static void claimByWeb(Context c, String callId, boolean muted, String callerName, int convId) {
    if (callId == null || callId.isEmpty()) return;
    boolean webVisible = NotifyBridge.prefs(c).getBoolean("web_visible", false);
    boolean sameCall;
    synchronized (CallIncoming.class) {
      // The call already ended elsewhere: stop any leftover ringing and do not adopt it again.
      if (done.contains(callId)) {
        CallRinger.stop(callId, "web-claim-ended");
        return;
      }
      sameCall = callId.equals(curId);
      if (!sameCall) {
        // A different call replaces the current one; for the same call only an empty caller name
        // is filled in.
        adopt(callId, convId, callerName, muted);
      } else if (curName.isEmpty() && callerName != null) {
        curName = callerName;
      }
      // Set after adopt, because adopt resets webClaimed to false.
      webClaimed = true;
    }
    if (!sameCall) {
      CallRinger.start(c, callId, muted);
      // Web-claimed calls carry no ring_ms, so a fixed 75 s expiry is used, the same as the
      // notification timeout.
      H.postDelayed(new Runnable() {
        @Override public void run() { expire(c, callId); }
      }, 75_000);
      watch(c, callId);
    }
    if (webVisible) {
      // 网页前台：撤掉本地来电通知
      cancelRingNotif(c);
    } else {
      postIfNeeded(c, callId);  // 网页不可见 → 补通知，已补过就不重复
    }
  }

  /** 采纳一通新来电（onIncoming/claimByWeb 统一入口，调用方已持锁）。 */
  private static void adopt(String callId, int convId, String callerName, boolean muted) {
    // Overwrites any previous call without finishing it and resets the per-call flags so earlier
    // handling does not carry over.
    curId = callId;
    curConv = convId;
    curName = callerName == null ? "" : callerName;
    curMuted = muted;
    webClaimed = false;
    notifPosted = false;
    handledHere = false;
  }

  /** 网页已认领且可见 → 让位；否则补来电通知（每通只补一次）。 */
  private static void postIfNeeded(Context c, String cid) {
    synchronized (CallIncoming.class) {
      // Skips stale timers, calls handled on this device, and calls whose notification is already
      // up.
      if (!cid.equals(curId) || handledHere || notifPosted) return;
      if (webClaimed && NotifyBridge.prefs(c).getBoolean("web_visible", false)) return;
      // notifPosted is set under the lock before posting outside it, so the grace timer and
      // claimByWeb cannot both post.
      notifPosted = true;
    }
    postRingNotif(c, cid);
  }

  /**
   * call.state（原生 WS）：active/ended 时结束当前来电并收口；
   * 本机是被叫、未在本机处理、因 timeout/cancel 结束且网页不可见时补“未接来电”通知。
   */
  static void onState(Context c, JSONObject data) {
    String cid = data.optString("call_id", "");
    String state = data.optString("state", "");
    // Any other state, such as ringing, leaves the current call untouched.
    if (!"active".equals(state) && !"ended".equals(state)) return;
    boolean missed;
    String name;
    int convId;
    synchronized (CallIncoming.class) {
      if (!cid.equals(curId)) return;   // 仅处理当前来电
      String endReason = data.optString("end_reason", "");
      int me = MxCallSocket.myUserId();
      // An unknown own id (0) is treated as being the callee.
      boolean iAmCallee = me == 0 || data.optInt("callee_id", 0) == me;
      // Example: ended with end_reason timeout, not handled here, page hidden gives missed; a
      // reject reason or state active does not.
      missed = "ended".equals(state) && !handledHere && iAmCallee
          && ("timeout".equals(endReason) || "cancel".equals(endReason))
          && !NotifyBridge.prefs(c).getBoolean("web_visible", false);
      // Name and conversation are copied before curId is cleared, because the missed notice is
      // posted after the lock is released.
      name = curName;
      convId = curConv;
      curId = null;
      markDone(cid);
    }
    finishUi(c, cid, "state:" + state);
    if (missed) postMissed(c, name, convId);
  }

  /** 兜底到期：cid 为空或仍是当前来电时结束它。 */
  private static void expire(Context c, String cid) {
    String ended;
    synchronized (CallIncoming.class) {
      ended = curId;
      // A null cid ends whatever call is current; markDone ignores a null ended.
      if (cid == null || cid.equals(ended)) curId = null;
      else return;                     // 旧通计时器：本地已换新通，别误杀新来电
      markDone(ended);
    }
    if (ended != null) finishUi(c, ended, "expire");
  }

  /** 收口：先停铃，再撤通知，再关自绘界面。 */
  private static void finishUi(Context c, String cid, String reason) {
    // runOnUiThread is needed because this can be called from the watch thread, not only from the
    // main thread.
    CallRinger.stop(cid, reason);
    // A null context skips cancelling the notification but still stops the ringer and closes the
    // activity.
    if (c != null) cancelRingNotif(c);
    final IncomingCallActivity a = ui.get();
    if (a != null) {
      a.runOnUiThread(new Runnable() {
        @Override public void run() {
          try { a.finish(); } catch (Exception ignored) {}
        }
      });
    }
  }

  /**
   * 网页宣告通话结束：cid 为空或为当前来电时停铃、撤通知（不关自绘界面）。
   */
  static void webStop(Context c, String cid) {
    synchronized (CallIncoming.class) {
      // The lock is held only for the check; stopping and cancelling happen after it is released.
      if (cid != null && !cid.isEmpty() && !cid.equals(curId)) return;
    }
    CallRinger.stop(cid == null || cid.isEmpty() ? null : cid, "web-stop");
    cancelRingNotif(c);
  }

  /** 接听：登记待接，停铃撤通知，打开 MainActivity 跳到对应会话并带上 call_id。 */
  static void accept(Context c) {
    String cid;
    int conv;
    synchronized (CallIncoming.class) {
      cid = curId;
      conv = curConv;
      if (cid == null) return;
      // curId stays set, so the call remains current until a state message, expiry or the poll
      // ends it.
      handledHere = true;
      pendingAccept = cid;
      pendingAcceptAt = System.currentTimeMillis();
    }
    CallRinger.stop(cid, "accept");
    cancelRingNotif(c);
    Intent m = new Intent(c, MainActivity.class);
    m.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // A conversation id of 0 opens the conversation list instead of a chat.
    m.putExtra("jump", conv > 0 ? "mx:/chat/" + conv : "mx:/list");
    m.putExtra(EXTRA_ACCEPT, cid);
    c.startActivity(m);
  }

  /**
   * 接听到达：cid 须与当前来电 curId 或待接 pendingAccept 相符；
   * 重新登记待接，停铃撤通知，关自绘界面。
   */
  static void acceptArrived(Context c, String cid) {
    if (cid == null || cid.isEmpty()) return;
    synchronized (CallIncoming.class) {
      // Example: after curId was cleared, a cid that equals pendingAccept still passes and
      // restarts its 90 s window.
      if (!cid.equals(curId) && !cid.equals(pendingAccept)) return;
      pendingAccept = cid;        // (重)登 pending 并刷新时间
      pendingAcceptAt = System.currentTimeMillis();
      // handledHere is set only while the call is still current, since adopt resets it for any
      // newer call.
      if (cid.equals(curId)) handledHere = true;
    }
    CallRinger.stop(cid, "accept-arrived");
    cancelRingNotif(c);
    final IncomingCallActivity a = ui.get();
    if (a != null) {                    // 自绘在屏：就地关闭
      a.runOnUiThread(new Runnable() {
        @Override public void run() {
          try { a.finish(); } catch (Exception ignored) {}
        }
      });
    }
  }

  /** 领用待接：ACCEPT_TTL_MS 内有效，领用后清空。 */
  static synchronized boolean takeAccept(String cid) {
    if (cid == null || !cid.equals(pendingAccept)) return false;
    // The pending id is cleared even when it is stale; example: taken 100 s after the accept, this
    // returns false and nothing stays pending.
    boolean fresh = System.currentTimeMillis() - pendingAcceptAt < ACCEPT_TTL_MS;
    pendingAccept = null;
    return fresh;
  }

  /** 拒绝：发 call.reject，收口。 */
  static void reject(Context c) {
    String cid;
    synchronized (CallIncoming.class) {
      cid = curId;
      if (cid == null) return;
      handledHere = true;
      // The id is cleared and marked done before call.reject is sent, so the device is no longer
      // busy with it and a repeated call.incoming for it cannot ring again.
      curId = null;
      markDone(cid);
    }
    try {
      JSONObject p = new JSONObject();
      p.put("call_id", cid);
      MxCallSocket.send("call.reject", p);
    } catch (Exception ignored) {}
    finishUi(c, cid, "reject");
  }

  /** 通知被划掉：只停铃，不发 reject，不置 handledHere。 */
  static void dismissed(Context c, String cid) {
    synchronized (CallIncoming.class) {
      // A null cid stops ringing whatever the current call; curId is left set, so the call stays
      // current.
      if (cid != null && !cid.equals(curId)) return;   // 仅当前来电（或未指定）才停
    }
    CallRinger.stop(cid, "notif-dismissed");  // 不 finish 自绘
  }

  // ── 服务端验活轮询 ──
  private synchronized static Handler watchHandler() {
    // Runs under the class lock because the method is static synchronized, so only one thread is
    // ever created.
    if (watchH == null) {
      watchT = new HandlerThread("qym-call-watch");
      watchT.start();
      watchH = new Handler(watchT.getLooper());
    }
    return watchH;
  }

  private static void watch(final Context ctx, final String cid) {
    final Context app = ctx.getApplicationContext();
    // The first check runs WATCH_MS after the call starts, then every WATCH_MS while the call
    // stays current.
    watchHandler().postDelayed(new Runnable() {
      @Override public void run() {
        String now;
        synchronized (CallIncoming.class) {
          now = curId;
        }
        if (now != null && now.equals(cid)) {
          // Only a definite 0 ends the call; 1 and -1 both keep polling.
          if (serverHas(app, cid) == 0) {
            Log.i("QymRing", "server says call gone/answered: " + cid);
            synchronized (CallIncoming.class) {
              // Checked again after the network round trip, because the current call may have
              // changed while waiting.
              if (!cid.equals(curId)) return;
              curId = null;
              markDone(cid);
            }
            finishUi(app, cid, "server-check");
            return;
          }
          watchHandler().postDelayed(this, WATCH_MS);
          return;
        }
        // 本地已无来电但这通仍在响：停掉孤儿响铃
        if (now == null && CallRinger.isRinging(cid)) {
          CallRinger.stop(cid, "orphan");
        }
      }
    }, WATCH_MS);
  }

  /** 拼接验活端点：base 以 /maoxin/ 结尾后接 api/v1/calls/active。 */
  static String callsActiveUrl(String apiBase) {
    // Example: a base ending in /api becomes /api/maoxin/api/v1/calls/active; a base already
    // ending in /maoxin/ gets only the api path appended.
    String u = apiBase.endsWith("/") ? apiBase : apiBase + "/";
    if (!u.endsWith("/maoxin/")) u = u + "maoxin/";
    return u + "api/v1/calls/active";
  }

  /** 1=仍在响铃 0=已结束/已接通/不是这通 -1=无法确定(保守认在)。 */
  private static int serverHas(Context ctx, String cid) {
    String tok = NotifyBridge.prefs(ctx).getString("mx_token", "");
    if (tok == null || tok.isEmpty()) return -1;   // 无 token：无法确定
    HttpURLConnection conn = null;
    try {
      conn = (HttpURLConnection) new URL(callsActiveUrl("https://api.example/maoxin/")).openConnection();
      // The bearer token from prefs authorizes the request; both timeouts are 4 s, shorter than a
      // poll interval.
      conn.setRequestProperty("Authorization", "Bearer " + tok);
      conn.setConnectTimeout(4000);
      conn.setReadTimeout(4000);
      if (conn.getResponseCode() != 200) return -1;
      StringBuilder sb = new StringBuilder();
      try (BufferedReader r = new BufferedReader(
          new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
        for (String line; (line = r.readLine()) != null; ) sb.append(line);
      }
      JSONObject env = new JSONObject(sb.toString());
      JSONObject active = env.optJSONObject("data");  // 响应信封中的 data
      // A missing data object or a different call id means this call is gone; the same id in state
      // active means it was answered; any other state means it is still ringing.
      if (active == null || !cid.equals(active.optString("call_id", ""))) return 0;
      return "active".equals(active.optString("state", "")) ? 0 : 1;
    } catch (Exception e) {
      return -1;   // 网络问题保守视为在
    } finally {
      if (conn != null) try { conn.disconnect(); } catch (Exception ignored) {}
    }
  }

  // ── 完结集：最近结束的 call_id（最多 16 个），迟到的信令不再重新响铃 ──
  private static final LinkedHashSet<String> done = new LinkedHashSet<>();
  /**
   * Insertion order makes the first element the oldest, which is the one evicted once the set
   * holds more than 16 ids; adding an existing id does not move it.
   */
  private static void markDone(String callId) {
    if (callId == null || callId.isEmpty()) return;
    done.add(callId);
    while (done.size() > 16) {
      Iterator<String> it = done.iterator();
      it.next();
      it.remove();
    }
  }

  // ── 全屏 Activity 绑定（同进程）──
  static void bindUi(IncomingCallActivity a) {
    ui = new WeakReference<>(a);
  }

  static void unbindUi(IncomingCallActivity a) {
    // Clears only when the stored activity is this one, so an older activity being destroyed
    // cannot unbind a newer one.
    if (ui.get() == a) ui = new WeakReference<>(null);
  }

  // ── 来电通知 ──
  static void ensureRingChannel(Context c) {
    NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;
    // Channel settings apply only when the channel is first created; later edits here do not
    // change an existing channel.
    if (nm.getNotificationChannel(CH_RING) != null) return;   // 已存在则跳过
    NotificationChannel ch = new NotificationChannel(CH_RING, "语音来电",
        NotificationManager.IMPORTANCE_HIGH);
    ch.setDescription("好友打来的猫信语音通话（铃声由 APP 播放：跳云）");
    ch.setSound(null, null);            // 无声：铃声由 CallRinger 原生播放
    ch.enableVibration(false);
    ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    nm.createNotificationChannel(ch);
  }

  private static void postRingNotif(Context c, String cid) {
    try {
      ensureRingChannel(c);
      NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm == null) return;
      final String name;
      synchronized (CallIncoming.class) {
        // An empty caller name shows the generic fallback title.
        name = curName.isEmpty() ? "好友" : curName;
      }
      // Distinct request codes keep the four PendingIntents separate, and FLAG_UPDATE_CURRENT
      // refreshes their call_id extras on each post.
      PendingIntent full = PendingIntent.getActivity(c, 7101,
          new Intent(c, IncomingCallActivity.class)
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION)
              .putExtra("call_id", cid), flags());
      PendingIntent accept = PendingIntent.getActivity(c, 7102,
          new Intent(c, IncomingCallActivity.class)
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setAction("cn.evvaza.maoxin.CALL_ACCEPT")
              .putExtra("call_id", cid), flags());
      PendingIntent reject = PendingIntent.getBroadcast(c, 7103,
          new Intent(c, CallActionReceiver.class).setAction(ACTION_REJECT)
              .putExtra("call_id", cid), flags());
      PendingIntent dismiss = PendingIntent.getBroadcast(c, 7104,
          new Intent(c, CallActionReceiver.class).setAction(ACTION_DISMISS)
              .putExtra("call_id", cid), flags());

      Notification.Builder b = new Notification.Builder(c, CH_RING)
          .setSmallIcon(android.R.drawable.stat_sys_phone_call)
          .setContentTitle(name)
          .setContentText("邀请你语音通话")
          .setCategory(Notification.CATEGORY_CALL)
          .setVisibility(Notification.VISIBILITY_PUBLIC)
          .setOngoing(true).setAutoCancel(false)
          .setContentIntent(full).setDeleteIntent(dismiss)
          .setPriority(Notification.PRIORITY_MAX)
          .setTimeoutAfter(75_000);
      if (canFullScreen(c)) b.setFullScreenIntent(full, true);
      // CallStyle needs API 31 and is used only when full-screen is permitted; otherwise plain
      // reject and accept buttons are added.
      if (Build.VERSION.SDK_INT >= 31 && canFullScreen(c)) {
        // CallStyle 来电样式：拒绝走广播，接听走 accept
        Person caller = new Person.Builder().setName(name).setImportant(true).build();
        b.setStyle(Notification.CallStyle.forIncomingCall(caller, reject, accept));
      } else {
        // 旧版本 / 无全屏权限：普通按钮
        b.addAction(new Notification.Action.Builder(null, "拒绝", reject).build());
        b.addAction(new Notification.Action.Builder(null, "接听", accept).build());
      }
      nm.notify(NID_RING, b.build());
    } catch (Exception e) {
      Log.w("QymRing", "post ring notif failed: " + e);
    }
  }

  static void cancelRingNotif(Context c) {
    try {
      ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NID_RING);
    } catch (Exception ignored) {}
  }

  /** “未接来电”通知（点开进会话）。 */
  private static void postMissed(Context c, String name, int convId) {
    String who = (name == null || name.isEmpty()) ? "好友" : name;
    NotifyBridge.notify(c, "未接来电", who + " 给你打过语音通话",
        convId > 0 ? "mx:/chat/" + convId : "mx:/list", 0, "missed");
  }

  /** Android 14+ 全屏 intent 授权状态；查询失败视为可用。 */
  static boolean canFullScreen(Context c) {
    // Before API 34 no permission check exists, so full-screen is assumed allowed.
    if (Build.VERSION.SDK_INT < 34) return true;
    try {
      NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
      // The method is looked up by reflection; any failure falls through to true.
      return (boolean) nm.getClass().getMethod("canUseFullScreenIntent").invoke(nm);
    } catch (Throwable t) {
      return true;
    }
  }

  private static int flags() {
    // Immutable is required for PendingIntents on Android 12 and later, and the intents do not
    // need to be filled in by the receiver.
    return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
  }
}
