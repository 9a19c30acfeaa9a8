package cn.evvaza.maoxin;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;

/**
 * 原生预制音效 —— 单入口：reason → 一个 res/raw 里预制的音效资源。
 *
 * <p>用 {@link MediaPlayer} 播放；资源按包名现找，找不到时退回按名字拼的 uri——最坏静默，绝不崩。
 * 通话类 reason 走 USAGE_VOICE_COMMUNICATION_SIGNALLING，其余走 USAGE_NOTIFICATION_EVENT。
 * 播放完或出错时释放播放器。
 *
 * <p>契约：raw 资源名取 "qym_snd_" + reason（连字符换成下划线，资源名不能带连字符）。
 */
final class Sfx {
  private Sfx() {}

  /** reason → raw 资源名（全小写 + 下划线）。未知 reason 回落到 msg。 */
  static String raw(String reason) {
    // A null reason gets the same default sound as an unknown one.
    if (reason == null) return "qym_snd_msg";
    switch (reason) {
      case "msg-at":    return "qym_snd_msg_at";
      case "redbag":    return "qym_snd_redbag";
      case "pay-ok":    return "qym_snd_pay_ok";
      case "call-in":   return "qym_snd_call_in";
      case "call-end":  return "qym_snd_call_end";
      case "missed":    return "qym_snd_missed";
      case "app-start": return "qym_snd_app_start";
      case "ai-done":   return "qym_snd_ai_done";
      case "notice":    return "qym_snd_notice";
      default:          return "qym_snd_msg";
    }
  }

  /** 把 raw 资源名解析成 uri：先在本包、再在 "cn.evvaza.app" 里按名查资源 id；都查不到就按名字拼 uri。 */
  static Uri uri(Context ctx, String rawName) {
    int id = 0;
    // Order matters: this package is searched first, then "cn.evvaza.app", and the first
    // non-zero id wins.
    for (String pkg : new String[] { ctx.getPackageName(), "cn.evvaza.app" }) {
      try { id = ctx.getResources().getIdentifier(rawName, "raw", pkg); } catch (Exception ignore) {}
      if (id != 0) break;
    }
    if (id != 0) return Uri.parse("android.resource://" + ctx.getPackageName() + "/" + id);
    // This name-based URI is only a guess. If no such resource exists, setDataSource or prepare
    // throws and play stays silent.
    return Uri.parse("android.resource://" + ctx.getPackageName() + "/raw/" + rawName);
  }

  /**
   * 播放一个 reason 对应的音效。URI 走 {@link MediaPlayer#setDataSource(Context, Uri)}；
   * 同步 prepare() 后立即 start()。任何异常都静吞。
   */
  static void play(Context app, String reason) {
    Context ctx = app.getApplicationContext();
    // Only these two reasons use the call-signalling usage. Any other value, including null, plays
    // as a notification event.
    boolean isCall = "call-in".equals(reason) || "call-end".equals(reason);
    MediaPlayer mp = null;
    try {
      mp = new MediaPlayer();
      AudioAttributes attrs = new AudioAttributes.Builder()
          .setUsage(isCall ? AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING : AudioAttributes.USAGE_NOTIFICATION_EVENT)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .build();
      mp.setAudioAttributes(attrs);
      mp.setDataSource(ctx, uri(ctx, raw(reason)));
      // 播完就释放，避免泄漏每次 MediaPlayer 的原生资源
      mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override public void onCompletion(MediaPlayer player) {
          try { player.release(); } catch (Exception ignore) {}
        }
      });
      // Returning true marks the error as handled, so the completion listener is not called too
      // and release runs only once.
      mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
        @Override public boolean onError(MediaPlayer player, int what, int extra) {
          try { player.release(); } catch (Exception ignore) {}
          return true;
        }
      });
      // Both listeners are set before prepare/start, so a player that fails after start still gets
      // released.
      mp.prepare();
      mp.start();
    } catch (Exception ignore) {
      // 最坏：这次 reason 静默。资源缺失等使 setDataSource/prepare 抛出时，播放器当场释放。
      if (mp != null) try { mp.release(); } catch (Exception e) {}
    }
  }
}
