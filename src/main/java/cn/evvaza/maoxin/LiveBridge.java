package cn.evvaza.maoxin;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import org.json.JSONObject;

/**
 * 直播推流桥 —— 暴露给 WebView 的 JS 接口，JS 名 {@link #JS_NAME}。
 *
 * 推流由独立的 LiveActivity 持有（经反射启动），本桥仅做 JS ↔ Activity 的薄代理：
 *   - {@link #available()}   SDK 类 + LiveActivity 都在包 → true
 *   - {@link #startPush(String, String)} / {@link #startPush2(String, String, String, int)}
 *                            启动 LiveActivity 推流
 *   - {@link #stopPush()}    结束推流
 *   - {@link #isPushing()}   反查推流状态
 *
 * 只有受信页面可启动/结束推流，只接受 {@code rtmp://} 推流地址；
 * 错误经 __qymLiveEvent 以 {type:'error'} 回 JS。
 */
public class LiveBridge {

    // SDK 入口类名，用于"是否允许直播"门禁的反射探活。
    private static final String SDK_CLASS = "com.alivc.live.pusher.AlivcLivePusher";

    public static final String JS_NAME = "QymLive";

    private final Activity activity;

    public LiveBridge(Activity activity) {
        this.activity = activity;
    }

    // ─── JS 入口 ─────────────────────────────────────────────

    /**
     * JS 调：推流功能可用 = SDK + LiveActivity 都在包里。任一缺失 false。
     * 反射探活用 Class.forName(initialize=false)。
     */
    @JavascriptInterface
    public boolean available() {
        return sdkInPackage() && activityInPackage();
    }

    /**
     * JS 调：开始直播推流。
     * @param url   RTMP 推流地址，须以 {@code rtmp://} 开头，否则回 "unavailable"。
     * @param title 直播标题，可为 null。
     */
    @JavascriptInterface
    public void startPush(String url, String title) {
        // Only a MainActivity whose current page is trusted may push. err() casts to MainActivity,
        // so for any other host the error is swallowed inside err's catch and JS receives nothing.
        if (!(activity instanceof MainActivity) ||
                !((MainActivity) activity).isCurrentPageTrusted()) {
            err("forbidden"); return;
        }
        // A missing SDK, a missing LiveActivity and an empty URL all share the "unavailable" code.
        if (!available() || url == null || url.length() == 0) {
            err("unavailable"); return;
        }
        // A non-rtmp URL also reports "unavailable", so JS cannot tell it apart from a missing
        // SDK.
        if (!url.startsWith("rtmp://")) { err("unavailable"); return; }
        launchLiveActivity(url, title, null, 0);
    }

    /**
     * JS 调：开始直播推流，附带 token 与房间号（两者都有效时才传给 LiveActivity）。
     */
    @JavascriptInterface
    public void startPush2(String url, String title, String token, int roomId) {
        if (!(activity instanceof MainActivity) ||
                !((MainActivity) activity).isCurrentPageTrusted()) {
            err("forbidden"); return;
        }
        if (!available() || url == null || url.length() == 0) {
            err("unavailable"); return;
        }
        if (!url.startsWith("rtmp://")) { err("unavailable"); return; }
        // launchLiveActivity forwards token and roomId only when token is non-null and roomId > 0.
        // Otherwise this behaves like startPush.
        launchLiveActivity(url, title, token, roomId);
    }

    /**
     * JS 调：结束直播 / Activity。
     */
    @JavascriptInterface
    public void stopPush() {
        // An untrusted caller is ignored silently, with no error event.
        if (!(activity instanceof MainActivity) ||
                !((MainActivity) activity).isCurrentPageTrusted()) return;
        // 反射调 LiveActivity.requestStop()，失败回 not-pushing
        try {
            Class<?> cls = Class.forName("cn.evvaza.maoxin.LiveActivity");
            java.lang.reflect.Method m = cls.getMethod("requestStop");
            // invoke(null) requires requestStop to be static. Any failure, including a missing
            // class, is reported to JS as "not-pushing".
            m.invoke(null);
        } catch (Throwable t) {
            err("not-pushing");
        }
    }

    /** JS 调：反查是否正在推流。反射 LiveActivity.isPushing 静态方法。 */
    @JavascriptInterface
    public boolean isPushing() {
        try {
            Class<?> cls = Class.forName("cn.evvaza.maoxin.LiveActivity");
            java.lang.reflect.Method m = cls.getMethod("isPushing");
            Object r = m.invoke(null);
            // A null or non-Boolean return counts as not pushing.
            return (r instanceof Boolean) && (Boolean) r;
        } catch (Throwable t) { return false; }
    }

    // ─── 内部辅助 ───────────────────────────────────────────

    /** 在 UI 线程经反射启动 LiveActivity；token 非空且 roomId > 0 时一并传入。 */
    private void launchLiveActivity(final String url, final String title, final String token, final int roomId) {
        // JavascriptInterface methods are called off the UI thread, so the activity start is
        // posted to it.
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    Class<?> cls = Class.forName("cn.evvaza.maoxin.LiveActivity");
                    Intent it = new Intent(activity, cls);
                    it.putExtra("url", url);
                    // A null title is sent as "", so the extra is always present.
                    it.putExtra("title", title == null ? "" : title);
                    if (token != null && roomId > 0) {
                        it.putExtra("token", token);
                        it.putExtra("roomId", roomId);
                    }
                    activity.startActivity(it);
                } catch (Exception e) { err("start-failed"); }
            }
        });
    }

    /**
     * Assumes the host is a MainActivity. err() catches the cast failure.
     */
    private void ev(JSONObject o) {
        ((MainActivity) activity).dispatchJs("__qymLiveEvent", o.toString());
    }

    private void err(String error) {
        try {
            JSONObject o = new JSONObject();
            o.put("type", "error"); o.put("error", error);
            ev(o);
        } catch (Exception ignore) {}
    }

    /** 推流 SDK 类是否在包。 */
    private static boolean sdkInPackage() {
        // initialize=false only checks that the class is present and does not run its static
        // initializers. Catching Throwable also covers NoClassDefFoundError.
        try { Class.forName(SDK_CLASS, false, LiveBridge.class.getClassLoader()); return true; }
        catch (Throwable t) { return false; }
    }

    private static boolean activityInPackage() {
        try {
            Class.forName("cn.evvaza.maoxin.LiveActivity", false,
                    LiveBridge.class.getClassLoader());
            return true;
        } catch (Throwable t) { return false; }
    }
}
