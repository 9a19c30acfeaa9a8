package cn.evvaza.maoxin;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.webkit.JavascriptInterface;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * H5 通知桥（window.qymShell）。
 * 多数写入/发通知入口在宿主为 MainActivity 时先校验当前页面是否可信，不可信则忽略。
 */
public class NotifyBridge {
  /**
   * The hosting activity serves as Context for preferences, system services and startActivity, and
   * its type decides whether the page-trust gate applies.
   */
  private final Activity activity;

  public NotifyBridge(Activity activity) { this.activity = activity; }

  static SharedPreferences prefs(Context c) {
    // Every read and write in this class, static or instance, goes through this one private file,
    // so values saved by saveToken or heartbeat are the ones diag reports.
    return c.getSharedPreferences("qym_shell", Context.MODE_PRIVATE);
  }

  /** 下一条消息通知的 id（每条一个） */
  private static final AtomicInteger NEXT_ID = new AtomicInteger((int) (System.currentTimeMillis() % 100000));

  /** 默认消息渠道 id */
  final static String CHANNEL_MSG  = "qym_fam_msg";

  /** 家族提示音：7 类业务 ×(kind, channelId, 中文名, 中文说明)。一类一音=来源识别 */
  private static final String[][] FAMILY = {
    {"msg",        "qym_fam_msg",    "消息通知",       "猫信新消息（家族音「叮·叮」）"},
    {"msg-at",     "qym_fam_at",     "@我与重要消息",   "群里有人 @ 你、重要级别消息"},
    {"notice",     "qym_fam_notice", "系统与业务通知",  "订单、业务进度、平台公告等"},
    {"redbag",     "qym_fam_redbag", "红包与云贝到账",  "收到红包、云贝收款"},
    {"pay-ok",     "qym_fam_pay",    "支付与提交成功",  "支付、提交成功的提醒"},
    {"ai-done",    "qym_fam_ai",     "AI 任务完成",    "AI 回复、生成类任务完成"},
    {"missed",     "qym_fam_missed", "未接来电",       "没接到的语音通话"}
  };

  /** 业务 kind → 渠道 id（约定外一律落 qym_fam_msg） */
  static String channelOf(String kind) {
    // Linear scan over the FAMILY rows comparing column 0; equals is called on the row value, so a
    // null kind never matches and falls through. Example: "redbag" gives "qym_fam_redbag", "foo"
    // gives "qym_fam_msg".
    for (String[] f : FAMILY) if (f[0].equals(kind)) return f[1];
    // Returns a base id only; callers pass it through liveId to reach any timestamped replacement.
    return CHANNEL_MSG;
  }

  /**
   * 建/校验渠道：已存在且提示音一致的渠道保留；提示音不一致的删除后换新 id（f[1]_时间）按当前提示音重建
   * ——同 id 重建会恢复被删渠道的旧设置。
   */
  static void ensureChannel(Context ctx) {
    // Called at the start of every notify, so each notification pays for these channel lookups and
    // sound comparisons.
    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    // 清理旧渠道，防后续通知误绑旧渠道
    try { nm.deleteNotificationChannel("qym_msg"); } catch (Exception ignore) {}
    // Each legacy deletion has its own try, so one failure does not skip the others.
    try { nm.deleteNotificationChannel("qym_msg2"); } catch (Exception ignore) {}
    try { nm.deleteNotificationChannel("qym_msg3"); } catch (Exception ignore) {}

    /* 7 个家族渠道 */
    for (String[] f : FAMILY) {
      // Resolve the id currently in use for this family, which may be a timestamped id from an
      // earlier rebuild; looking up the bare base would miss it.
      String id = liveId(nm, f[1]);
      NotificationChannel ch = nm.getNotificationChannel(id);
      if (ch != null) {
        // The wanted sound is recomputed from the family kind through Sfx on every call, so any
        // change in the URI Sfx returns triggers a rebuild next time.
        Uri want = Sfx.uri(ctx, Sfx.raw(f[0]));
        // A null current sound also fails the check below, so such a channel is rebuilt too.
        Uri cur = ch.getSound();
        // 提示音已一致：保留现有渠道
        if (cur != null && cur.equals(want)) continue;
        // 提示音不一致：渠道属性建后不可改，只能删除后换 id 重建
        try { nm.deleteNotificationChannel(id); } catch (Exception ignore) {}
        // New id is base plus "_" plus current millis, e.g. "qym_fam_ai_<millis>"; liveId finds it
        // later by the "base_" prefix.
        id = f[1] + "_" + System.currentTimeMillis();
      }
      // Reached when no channel exists for the family, or after a mismatching one was deleted and
      // given a fresh id.
      NotificationChannel nc = new NotificationChannel(id, f[2], NotificationManager.IMPORTANCE_HIGH);
      nc.setDescription(f[3]);
      nc.enableVibration(true);
      // Pattern: wait 0 ms, vibrate 80, pause 60, vibrate 80; notify sets the same pattern on each
      // notification.
      nc.setVibrationPattern(new long[]{0, 80, 60, 80});
      nc.enableLights(true);
      // Caught as Throwable, so any error from the badge helper still lets the channel be created.
      try { BadgeOps.channelBadgeOn(nc); } catch (Throwable ignore) {} // 渠道级角标保持开
      nc.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC); // 锁屏显示完整内容
      // Sound and audio attributes are fixed at creation; this URI is what the comparison above
      // checks on later calls.
      nc.setSound(Sfx.uri(ctx, Sfx.raw(f[0])), new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
      nm.createNotificationChannel(nc);
    }

    /* 前台常驻保活渠道（最低重要性） */
    if (nm.getNotificationChannel("qym_service") == null) {
      NotificationChannel ch = new NotificationChannel("qym_service", "后台保活",
          NotificationManager.IMPORTANCE_MIN);
      nm.createNotificationChannel(ch);
    }
  }

  /** 家族渠道当前的 id：base 本身，或换提示音后重建的 base_时间。 */
  static String liveId(NotificationManager nm, String base) {
    // First channel whose id starts with base + "_" wins, else base itself. Example: with
    // "qym_fam_msg_<millis>" present, base "qym_fam_msg" returns that id; with several timestamped
    // copies, the manager's listing order decides.
    for (NotificationChannel c : nm.getNotificationChannels()) if (c.getId().startsWith(base + "_")) return c.getId();
    return base;
  }

  /**
   * Convenience overloads: no badge and the default "msg" kind.
   */
  static void notify(Context ctx, String title, String body, String jump) {
    notify(ctx, title, body, jump, 0, "msg");
  }
  static void notify(Context ctx, String title, String body, String jump, int badge) {
    notify(ctx, title, body, jump, badge, "msg");
  }
  /**
   * @param kind 业务类型 → 对应家族渠道
   * @param jump 通知点击的深链，作为 extra "jump" 交给 MainActivity；null=普通拉起。
   *             以 jump 的哈希做 PendingIntent requestCode，同一 jump 复用并更新同一 PendingIntent。
   * @param badge 角标计数；>0 时设置
   */
  static void notify(Context ctx, String title, String body, String jump, int badge, String kind) {
    // Channels are checked first so the id resolved below exists and carries the current sound.
    ensureChannel(ctx);
    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    Intent open = new Intent(ctx, MainActivity.class);
    open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    if (jump != null) open.putExtra("jump", jump);
    // For a jump, |hashCode| mod 90000 plus 100, normally 100..90099; otherwise 1. Example:
    // hashCode -250000 → 250000 → 70000 → 70100. Math.abs of Integer.MIN_VALUE stays negative, so
    // that one hash yields a negative code.
    int reqCode = (jump != null) ? (Math.abs(jump.hashCode()) % 90000 + 100) : 1;
    // Intents differing only in extras match the same PendingIntent, so FLAG_UPDATE_CURRENT
    // replaces the jump extra; every shown notification sharing a request code then opens the
    // latest jump.
    PendingIntent pi = PendingIntent.getActivity(ctx, reqCode, open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // kind goes through channelOf then liveId, reaching the family's current, possibly
    // timestamped, channel.
    Notification.Builder b = new Notification.Builder(ctx, liveId(nm, channelOf(kind)))
        .setSmallIcon(android.R.drawable.ic_dialog_email)
        .setContentTitle(title).setContentText(body)
        .setAutoCancel(true).setContentIntent(pi)     // 点开即取消
        .setVibrate(new long[]{0, 80, 60, 80})
        .setVisibility(Notification.VISIBILITY_PUBLIC)
        .setCategory("msg");
    // A zero or negative badge leaves the number unset.
    if (badge > 0) b.setNumber(badge);            // 桌面角标（未读数）
    // A fresh id per call makes notifications stack instead of replacing each other.
    try { nm.notify(NEXT_ID.getAndIncrement(), b.build()); } catch (Exception ignore) {}
  }

  /** 打开厂商渠道设置页；失败时回落到系统应用通知设置页 */
  @JavascriptInterface
  public void openChannelSettings() {
    // Any exception from the brand-specific page falls back to the generic app notification
    // settings.
    try { BrandGuide.openChannelSettings(activity); }
    catch (Exception e) { try { openNotiSettings(); } catch (Exception ignore) {} }
  }

  /** 当前设备品牌名；取不到返回空串 */
  @JavascriptInterface
  public String brandName() {
    try { return BrandGuide.brandName(BrandGuide.detect()); } catch (Exception e) { return ""; }
  }

  /** 返回状态栏高度（物理px→CSS px）。 */
  @JavascriptInterface
  public String sat() {
    try {
      // Height is looked up by resource name; an id of 0 means not found and h stays 0.
      int h = 0, id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
      if (id > 0) h = activity.getResources().getDimensionPixelSize(id);
      float d = activity.getResources().getDisplayMetrics().density;
      // Pixels divided by density and rounded, e.g. 72 px at density 3.0 → "24"; any exception
      // returns "0".
      return String.valueOf(Math.round(h / d));
    } catch (Exception e) { return "0"; }
  }

  /** H5 登录态落地；空串=清空 token 并在原先已登录时标记为已登出 */
  @JavascriptInterface
  public void saveToken(String token) {
    // The trust gate only applies when the host is MainActivity; other hosts skip it.
    if (activity instanceof MainActivity && !((MainActivity) activity).isCurrentPageTrusted()) return;
    SharedPreferences p = prefs(activity);
    // old is read before the write; it feeds the logged-out flag and the change check, where
    // String.valueOf turns a null token into "null", so null versus a stored "" counts as a change
    // and kicks the socket.
    String old = p.getString("mx_token", "");
    boolean hasToken = token != null && !token.isEmpty();
    // A null token is stored as "" and the source set to "web". logged_out becomes true only when
    // clearing while a token existed or the flag was already set: old "abc", token "" → true; old
    // "", flag false, token "" → false; any non-empty token → false.
    prefs(activity).edit().putString("mx_token", (token == null || token.isEmpty()) ? "" : token)
        .putString("mx_token_src", "web")
        .putBoolean("mx_logged_out", (token == null || token.isEmpty()) && ((old != null && !old.isEmpty()) || prefs(activity).getBoolean("mx_logged_out", false)))
        .apply();
    /* token 变化即重试后台长连 */
    if (!String.valueOf(token).equals(old)) MxCallSocket.kick();
    if (hasToken) {
      // Only for a non-empty token: BgGuide.maybeAutoShow runs about 4000 ms later on the UI
      // thread via the decor view; scheduling errors are ignored.
      try { activity.getWindow().getDecorView().postDelayed(new Runnable(){ @Override public void run(){ BgGuide.maybeAutoShow(activity); } }, 4000); } catch (Throwable ignore) {}
    }
  }

  /** H5 触发的普通通知 */
  @JavascriptInterface
  public void notify(String title, String body) {
    // Untrusted pages get no notification and no error back.
    if (activity instanceof MainActivity && !((MainActivity) activity).isCurrentPageTrusted()) return;
    notify(activity, title, body, null);
  }

  /** 带点击深链的通知 */
  @JavascriptInterface
  public void notifyJump(String title, String body, String jump) {
    if (activity instanceof MainActivity && !((MainActivity) activity).isCurrentPageTrusted()) return;
    notify(activity, title, body, jump);
  }

  /** 带 kind 的通知：kind 决定走哪个渠道（即哪种提示音）；空/未知 → 默认消息渠道 */
  @JavascriptInterface
  public void notifyKind(String kind, String title, String body, String jump) {
    if (activity instanceof MainActivity && !((MainActivity) activity).isCurrentPageTrusted()) return;
    // An empty jump becomes null, so the tap opens MainActivity without an extra and uses request
    // code 1; the badge is fixed at 0.
    notify(activity, title, body, (jump == null || jump.isEmpty()) ? null : jump, 0, kind);
  }

  /** 音效试听 */
  @JavascriptInterface
  public void playSound(String name) {
    if (activity instanceof MainActivity && !((MainActivity) activity).isCurrentPageTrusted()) return;
    Sfx.play(activity, name);
  }

  /** 请求通知权限（Android 13+） */
  @JavascriptInterface
  public void requestNotiPerm() {
    if (Build.VERSION.SDK_INT >= 33) {
      // Request code 2001 is passed to the activity; the grant result is not returned to the page
      // by this method.
      try { activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 2001); } catch (Exception ignore) {}
    }
  }

  /** 通知权限是否已开（Android 13 以下恒 true） */
  @JavascriptInterface
  public boolean notifyPerm() {
    // Below API 33 there is no runtime notification permission to check.
    if (Build.VERSION.SDK_INT < 33) return true;
    return activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED;
  }

  /** 跳系统「应用通知设置」页 */
  @JavascriptInterface
  public void openNotiSettings() {
    try {
      Intent s = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
      s.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
      // Exceptions, such as no activity handling the intent, are swallowed.
      activity.startActivity(s);
    } catch (Exception ignore) {}
  }

  /** 原生通知诊断：权限/保活/未读/token/轮询游标/心跳 */
  @JavascriptInterface
  public String diag() {
    JSONObject j = new JSONObject();
    // All puts share one try, so a failure midway returns the fields already added.
    try {
      SharedPreferences p = prefs(activity);
      j.put("notiPerm", notifyPerm());
      j.put("svcAlive", MsgService.alive);
      j.put("lastUnread", p.getInt("last_unread", 0));
      // Only presence is reported as a boolean; token values never leave through diag.
      j.put("hasToken", p.getString("mx_token", "").length() > 0);
      j.put("lastPoll", p.getLong("last_poll_at", 0));
      j.put("hasMainToken", p.getString("qym_token", "").length() > 0);
      j.put("evCursor", p.getLong("ev_cursor", 0));
      j.put("lastHb", p.getLong("web_hb_at", 0));
    } catch (Exception ignore) {}
    return j.toString();
  }

  /** 触觉振动，时长限制在 50~3000ms */
  @JavascriptInterface
  public void vibrate(int ms) {
    try {
      Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
      // Clamped to 50..3000 ms: 10 → 50, 5000 → 3000.
      if (v != null) v.vibrate(VibrationEffect.createOneShot(Math.max(50, Math.min(ms, 3000)), VibrationEffect.DEFAULT_AMPLITUDE));
    } catch (Exception ignore) {}
  }

  /** 通知是否显示详细内容 */
  @JavascriptInterface
  public void setNotifyDetail(boolean on) {
    prefs(activity).edit().putBoolean("notify_detail", on).apply();
  }

  /** 当前打开的会话 id（null 记为空串） */
  @JavascriptInterface
  public void setCurrentConv(String cvId) {
    // null is stored as "", so a cleared conversation and an unset one read the same.
    prefs(activity).edit().putString("current_conv", cvId == null ? "" : cvId).apply();
  }

  /** 主站 token：与「猫信」token 分开存放 */
  @JavascriptInterface
  public void saveMain(String token) {
    if (activity instanceof MainActivity && !((MainActivity) activity).isCurrentPageTrusted()) return;
    SharedPreferences p = prefs(activity);
    String old = p.getString("qym_token", "");
    String next = token == null ? "" : token;
    SharedPreferences.Editor ed = prefs(activity).edit().putString("qym_token", next);
    // Changed only for a non-empty token different from the stored one; clearing with "" just
    // writes "" and triggers nothing else.
    boolean changed = !next.isEmpty() && !next.equals(old);
    if (changed) {
      ed.putBoolean("mx_logged_out", false);
      // An mx_token whose source is "bridge" is wiped; one saved by saveToken has source "web" and
      // is kept.
      if ("bridge".equals(p.getString("mx_token_src", ""))) ed.putString("mx_token", "");
    }
    // apply updates the in-memory preferences at once, so any read after this line sees the new
    // values.
    ed.apply();
    // 同 saveToken：主站 token 换新即重建后台长连
    if (changed) { MxToken.allowNow(); MxCallSocket.kick(); }
  }

  /** 支付成功播语音开关 */
  @JavascriptInterface
  public void setPayVoice(boolean on) {
    if (activity instanceof MainActivity && !((MainActivity) activity).isCurrentPageTrusted()) return;
    prefs(activity).edit().putBoolean("pay_voice", on).apply();
  }

  /** 自测语音播报：text 为金额数字；服务未运行时忽略 */
  @JavascriptInterface
  public void testVoice(String text, boolean loud) {
    if (activity instanceof MainActivity && !((MainActivity) activity).isCurrentPageTrusted()) return;
    // text is parsed as a double, e.g. "12.5" → 12.5; non-numeric or null text throws and is
    // ignored, and nothing happens while no service instance exists.
    try { MsgService s = MsgService.instance; if (s != null) s.testAnnounce(Double.parseDouble(text), loud); }
    catch (Exception ignore) {}
  }

  /** H5 心跳：记 web_hb_at */
  @JavascriptInterface
  public void heartbeat() {
    // Milliseconds since the epoch, reported by diag as lastHb.
    prefs(activity).edit().putLong("web_hb_at", System.currentTimeMillis()).apply();
  }

  /** 打开系统页：type=notif 通知设置；其它=应用详情 */
  @JavascriptInterface
  public void open(String type) {
    try {
      // "notif" delegates to openNotiSettings; anything else, null included, opens the app details
      // page through a package: URI.
      if ("notif".equals(type)) { openNotiSettings(); return; }
      activity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
          Uri.fromParts("package", activity.getPackageName(), null)));
    } catch (Exception ignore) {}
  }

  /** 当前 APK 版本名 */
  @JavascriptInterface
  public String version() {
    try { return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName; }
    catch (Exception e) { return ""; }   // 取不到=空
  }

  /** 设置「检查更新」入口：交给 MainActivity.checkUpdateFromWeb */
  @JavascriptInterface
  public void checkUpdate() {
    // No trust gate here; hosts other than MainActivity do nothing.
    if (activity instanceof MainActivity) ((MainActivity) activity).checkUpdateFromWeb();
  }

  /** 设置「清除缓存」入口：清宿主 WebView 缓存 */
  @JavascriptInterface
  public void clearAppCache() {
    if (activity instanceof MainActivity && !((MainActivity) activity).isCurrentPageTrusted()) return;
    // The cast sits inside the try, so a host of another type ends in a caught ClassCastException.
    try { ((MainActivity) activity).clearWebViewCache(); } catch (Exception ignore) {}
  }

  /** 外链入口：当前只做页面可信校验，不打开任何链接 */
  @JavascriptInterface
  public void openUrl(String u) {
    if (activity instanceof MainActivity) {
      MainActivity m = (MainActivity) activity;
      m.isCurrentPageTrusted();
    }
  }

  /** 首页背景图加载完成回调：原生侧不做处理 */
  @JavascriptInterface
  public void homeBgReady() {}

  /** 宿主探针：恒 true */
  @JavascriptInterface
  public boolean isMxApp() { return true; }
}
