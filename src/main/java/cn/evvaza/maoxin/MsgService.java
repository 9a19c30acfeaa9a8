/*
 * Runs a foreground service that starts the call socket and polls the server for message events on
 * its own HandlerThread. Each poll reads the saved cursor from NotifyBridge prefs. It posts a
 * notification per event, skipping events when the page is visible with a fresh heartbeat or when
 * the event belongs to the open conversation. It then updates the launcher badge and stores the
 * new cursor. Payment events can be spoken through a TextToSpeech engine that is created lazily.
 * Texts that arrive before the engine finishes init are queued and flushed in ttsInit.
 */
package cn.evvaza.maoxin;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;

import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 常驻消息服务：前台通知保活（qym_service 渠道），带起后台来电长连，每 15 秒按 ev_cursor 轮询新消息事件
 * 并发本地通知（当前会话 / 网页在前台时跳过），未读数同步桌面角标；收款类事件按开关语音播报。
 */
public class MsgService extends Service {

  private static final String POLL_URL = "https://api.example/maoxin/api/v1/notify/poll?cursor=";
  /**
   * The delay is counted from the end of one poll to the start of the next, so a slow request
   * stretches the period instead of overlapping it.
   */
  private static final long POLL_MS = 15_000;
  /**
   * The page counts as visible only if web_hb_at is younger than this. For example, a heartbeat 50
   * s old no longer suppresses notifications even if web_visible is still true.
   */
  private static final long HB_FRESH_MS = 45_000;
  /**
   * Every startForeground call uses the same id, so a repeated start replaces the ongoing
   * notification instead of adding one.
   */
  private static final int NID = 20066;

  /**
   * Both fields are set in onCreate and cleared in onDestroy; volatile makes the change visible to
   * any thread.
   */
  static volatile boolean alive = false;
  static volatile MsgService instance = null;

  private HandlerThread pollThread;
  private Handler pollH;
  /**
   * tts is created on the first speak. ttsReady and ttsPending are only touched inside the
   * synchronized speak and ttsInit, which share this object's lock.
   */
  private TextToSpeech tts;
  private boolean ttsReady;
  private final List<String> ttsPending = new ArrayList<>();

  private final Runnable pollRun = new Runnable() {
    @Override public void run() {
      // Catching everything means a failed poll (network error, bad JSON, missing token) still
      // reaches the reschedule below, so the loop never stops while the looper runs.
      try { pollOnce(); } catch (Throwable ignored) {}
      pollH.postDelayed(this, POLL_MS);
    }
  };

  /** 以前台服务方式启动。 */
  static void start(Context c) {
    // Any exception from the start request is swallowed, so the caller gets no signal that the
    // start failed.
    try { c.startForegroundService(new Intent(c, MsgService.class)); } catch (Exception ignored) {}
  }

  @Override
  public void onCreate() {
    super.onCreate();
    alive = true;
    instance = this;
    pollThread = new HandlerThread("mx-msg-poll");
    pollThread.start();
    // The thread is created once per service instance; later start commands only repost the
    // runnable onto it.
    pollH = new Handler(pollThread.getLooper());
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The channel has to exist before the foreground notification that names it is posted.
    NotifyBridge.ensureChannel(this);
    PendingIntent tap = PendingIntent.getActivity(this, 0,
        new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    Notification n = new Notification.Builder(this, "qym_service")
        .setSmallIcon(android.R.drawable.ic_dialog_email)
        .setContentTitle("猫信")
        .setContentText("正在接收新消息")
        .setOngoing(true).setContentIntent(tap)
        .build();
    // From API 34 startForeground takes a foreground service type; older levels use the
    // two-argument form.
    if (Build.VERSION.SDK_INT >= 34) startForeground(NID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
    else startForeground(NID, n);
    MxCallSocket.start(this);
    // Removing first means repeated start commands never leave two poll chains running; the new
    // poll runs at once.
    pollH.removeCallbacks(pollRun);
    pollH.post(pollRun);
    // START_STICKY has the system recreate the service after it is killed; the intent is never
    // read, so a null one on restart does no harm.
    return START_STICKY;
  }

  @Override public IBinder onBind(Intent i) { return null; }

  @Override
  public void onDestroy() {
    alive = false;
    instance = null;
    MxCallSocket.stop();
    // quitSafely drops the pending delayed pollRun, which ends the poll chain.
    pollThread.quitSafely();
    if (tts != null) tts.shutdown();
    super.onDestroy();
  }

  /** 拉一次新事件（轮询线程）。 */
  void pollOnce() throws Exception {
    String tok = MxToken.get(this);
    // Without a token nothing is stored, so the cursor stays where it was and the next poll asks
    // for the same range.
    if (tok == null) return;
    SharedPreferences p = NotifyBridge.prefs(this);
    long cursor = p.getLong("ev_cursor", 0);
    HttpURLConnection c = (HttpURLConnection) new URL(POLL_URL + cursor).openConnection();
    JSONObject data;
    try {
      c.setConnectTimeout(5000);
      c.setReadTimeout(10000);
      c.setRequestProperty("Authorization", "Bearer " + tok);
      // Any non-200 reply returns before prefs, the badge or notifications are touched; the
      // finally still disconnects.
      if (c.getResponseCode() != 200) return;
      data = new JSONObject(MxToken.read(c.getInputStream())).getJSONObject("data");
    } finally {
      c.disconnect();
    }
    int unread = data.optInt("unread", 0);
    JSONArray evs = data.optJSONArray("events");
    String conv = p.getString("current_conv", "");
    boolean pageUp = p.getBoolean("web_visible", false)
        && System.currentTimeMillis() - p.getLong("web_hb_at", 0) < HB_FRESH_MS;
    boolean detail = p.getBoolean("notify_detail", true);
    for (int i = 0; evs != null && i < evs.length(); i++) {
      JSONObject e = evs.getJSONObject(i);
      String kind = e.optString("kind", "msg");
      double amount = e.optDouble("amount", 0);
      // The announcement happens before the skip check below, so payments are spoken even when the
      // page is open or the conversation is current. A missing amount defaults to 0 and is not
      // spoken.
      if (("pay-ok".equals(kind) || "redbag".equals(kind)) && amount > 0 && p.getBoolean("pay_voice", false)) {
        speak(payText(amount), false);
      }
      // Example: with current_conv "c1", an event whose conv_id is "c1" gets no notification but
      // still counts in unread.
      if (pageUp || (!conv.isEmpty() && conv.equals(e.optString("conv_id", "")))) continue;
      String jump = e.optString("jump", "");
      NotifyBridge.notify(this, e.optString("title", "猫信"), detail ? e.optString("body", "") : "你收到一条新消息",
          jump.isEmpty() ? null : jump, unread, kind);
    }
    // The badge and the stored unread are refreshed on every successful poll, even one with no
    // events.
    BadgeOps.apply(this, unread);
    // The cursor is saved only after the loop finishes, so an exception on an event leaves it
    // unchanged. If the reply has no cursor, the old value is kept rather than reset to 0.
    p.edit().putLong("ev_cursor", data.optLong("cursor", cursor)).putInt("last_unread", unread)
        .putLong("last_poll_at", System.currentTimeMillis()).apply();
  }

  /** 语音播报自测：与收款播报同一句，loud=true 时媒体音量拉满。 */
  void testAnnounce(double amount, boolean loud) {
    speak(payText(amount), loud);
  }

  private static String payText(double amount) {
    // stripTrailingZeros plus toPlainString keeps the number short. For example, 12.50 becomes
    // "12.5" and 100.0 becomes "100" rather than "1E+2".
    return "猫信到账" + BigDecimal.valueOf(amount).stripTrailingZeros().toPlainString() + "元";
  }

  /**
   * Shares a lock with ttsInit, so each text is either spoken directly or queued before the flush
   * runs, never lost between the two. With loud set, music volume stays at its maximum afterwards.
   */
  private synchronized void speak(final String text, boolean loud) {
    if (loud) {
      AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
      am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
    }
    // QUEUE_ADD lets back-to-back announcements play in order instead of cutting each other off.
    if (ttsReady) { tts.speak(text, TextToSpeech.QUEUE_ADD, null, "mx-pay"); return; }
    ttsPending.add(text);
    if (tts == null) {
      tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
        @Override public void onInit(int status) { ttsInit(status); }
      });
    }
  }

  private synchronized void ttsInit(int status) {
    if (status != TextToSpeech.SUCCESS) return;
    tts.setLanguage(Locale.SIMPLIFIED_CHINESE);
    ttsReady = true;
    for (String t : ttsPending) tts.speak(t, TextToSpeech.QUEUE_ADD, null, "mx-pay");
    ttsPending.clear();
  }
}
