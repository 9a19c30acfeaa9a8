/*
 * Resolves the messaging API token from shared prefs, falling back to exchanging the main-site
 * token over HTTP and caching the result as mx_token. get and drop both hold the class lock, so
 * exchanges run one at a time and a drop cannot interleave with a store. Failures store a short
 * code in reason through fail. A refused exchange sets held, after which get returns null without
 * a request until allowNow clears it.
 */
package cn.evvaza.maoxin;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * 猫信 token：优先用 mx_token；没有时用主站 token（qym_token）到主站换一个（mx_token_src=bridge）。
 * 换取失败的原因供 BgGuide.channelLine 翻成白话：no-main-login / main-login-expired / logged-out /
 * maoxin-off / rejected:X。被服务端拒绝后不再自动去换，直到 allowNow()。
 */
final class MxToken {

  /**
   * volatile lets reason() read it without the lock.
   */
  private static volatile String reason = "";
  private static boolean held = false;

  private MxToken() {}

  /** 上次取 token 的结果：空串=拿到了，否则为失败原因。 */
  static String reason() { return reason; }

  /** 放行下一次换取（登录换新 / 用户点重连）。 */
  static synchronized void allowNow() { held = false; }

  /** 取猫信 token；拿不到返回 null，原因见 reason()。会发网络请求，勿在 UI 线程调用。 */
  static synchronized String get(Context ctx) {
    SharedPreferences p = NotifyBridge.prefs(ctx);
    // The logged-out flag wins even when an mx_token is stored.
    if (p.getBoolean("mx_logged_out", false)) return fail("logged-out");
    String tok = p.getString("mx_token", "");
    // A stored token is returned without checking it; the only way it is cleared is drop.
    if (!tok.isEmpty()) { reason = ""; return tok; }
    String main = p.getString("qym_token", "");
    if (main.isEmpty()) return fail("no-main-login");
    // Returns without touching reason, so the failure recorded by the refused exchange stays
    // visible.
    if (held) return null;
    HttpURLConnection c = null;
    try {
      c = (HttpURLConnection) new URL(MainActivity.MAIN_ORIGIN + "/api/maoxin/token").openConnection();
      c.setRequestMethod("POST");
      c.setConnectTimeout(5000);
      c.setReadTimeout(5000);
      c.setRequestProperty("Authorization", "Bearer " + main);
      c.setDoOutput(true);
      // Opening and closing the output stream sends the POST with an empty body.
      c.getOutputStream().close();
      int code = c.getResponseCode();
      // At 400 and above getInputStream throws, so the error stream is read instead.
      String body = read(code < 400 ? c.getInputStream() : c.getErrorStream());
      if (code == 200) {
        JSONObject d = new JSONObject(body).optJSONObject("data");
        tok = d == null ? "" : d.optString("token", "");
        if (!tok.isEmpty()) {
          p.edit().putString("mx_token", tok).putString("mx_token_src", "bridge").apply();
          reason = "";
          return tok;
        }
      }
      // Reached for any reply that gave no token, including a 200 without one. A network exception
      // skips this, so held stays false and the next call tries again.
      held = true;
      if (code == 401) return fail("main-login-expired");
      if (code == 403) return fail("maoxin-off");
      String err = "";
      try { err = new JSONObject(body).optString("error", ""); } catch (Exception ignore) {}
      // For example, a 500 with body {"error":"x"} gives "rejected:x", and a non-JSON body gives
      // "rejected:http-500".
      return fail("rejected:" + (err.isEmpty() ? "http-" + code : err));
    } catch (Exception e) {
      return fail("network");
    } finally {
      if (c != null) c.disconnect();
    }
  }

  /** 服务端拒了这个 token（WS 4001）：丢掉它，下次 get() 重新换。 */
  static synchronized void drop(Context ctx, String tok) {
    SharedPreferences p = NotifyBridge.prefs(ctx);
    // Clears only if the stored token is still the rejected one, so a late 4001 from an old socket
    // cannot erase a newer token.
    if (tok != null && tok.equals(p.getString("mx_token", ""))) p.edit().putString("mx_token", "").apply();
  }

  private static String fail(String why) {
    reason = why;
    return null;
  }

  /** The body as UTF-8 text; an absent body is "". */
  static String read(InputStream in) throws Exception {
    // getErrorStream can return null when there is no body.
    if (in == null) return "";
    try (InputStream is = in) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] b = new byte[4096];
      int n;
      while ((n = is.read(b)) > 0) out.write(b, 0, n);
      return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
  }
}
