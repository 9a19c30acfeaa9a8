/*
 * Exposes call controls to a WebView page as a JavaScript interface. Routing calls go to one
 * CallAudioRoute tied to the activity, begin/end also drive CallService, ringing calls go to
 * CallIncoming and background diagnostics to BgGuide. State changing work is posted with
 * runOnUiThread, so route, flags and service calls run on the UI thread rather than the WebView's
 * interface thread. Most methods return early or return a neutral value when the current page is
 * not trusted. A static flag lets other code, such as CallAudioRoute.preAskIfIdle, tell that a
 * call is in progress.
 */
package cn.evvaza.maoxin;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.JavascriptInterface;

import org.json.JSONObject;

/**
 * 通话能力 JS 桥（以 QymCall 注入）。
 *
 *   - begin/end → 音频路由 CallAudioRoute + 前台通话服务 CallService。
 *   - setSpeaker/isSpeaker/routes/setRoute → 输出路由切换与查询。
 *   - ring/ringFor/ringStop/takeAccept/testRing → 来电振铃（CallIncoming）。
 *   - bgStatus/bgGuide/openBgSetting → 后台来电可靠性引导（BgGuide）。
 *
 * 除 end/isSpeaker/caps/available 外，方法均先校验 activity.isCurrentPageTrusted()。
 */
public class CallBridge {
    public static final String JS_NAME = "QymCall";

    private final MainActivity activity;
    // 通话中音频路由（听筒/扬声器/蓝牙/有线），本桥仅持有+转发
    private final CallAudioRoute route;
    private volatile boolean inCall = false;
    // 进程级通话中标记
    private static volatile boolean inCallFlag = false;
    /**
     * Static so other classes can read it without an instance; written only by begin() and end()
     * on the UI thread.
     */
    static boolean inCallNow() { return inCallFlag; }

    public CallBridge(MainActivity activity) {
        this.activity = activity;
        this.route = new CallAudioRoute(activity);
    }

    private AudioManager am() {
        return (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }

    /** 能力位自报。 */
    @JavascriptInterface
    public String caps() { return "ring,accept,bg,route"; }

    /** 通话开始：停来电振铃 → 路由进入通话(auto) → 开前台服务。 */
    @JavascriptInterface
    public void begin(final String label) {
        if (!activity.isCurrentPageTrusted()) return;
        activity.runOnUiThread(new Runnable() { @Override public void run() {
            try {
                // Ringing is stopped before routing starts; begin(false) starts on auto, and a
                // null label becomes an empty string.
                inCall = true;
                inCallFlag = true;
                CallIncoming.webStop(activity, null);
                route.begin(false);
                CallService.start(activity, label == null ? "" : label);
            } catch (Exception ignore) {}
        }});
    }

    /** true→请求扬声器 / false→回 auto。 */
    @JavascriptInterface
    public void setSpeaker(final boolean on) {
        if (!activity.isCurrentPageTrusted()) return;
        // false asks for auto, not earpiece, so a connected headset is preferred.
        activity.runOnUiThread(new Runnable() { @Override public void run() { route.request(on ? CallAudioRoute.SPEAKER : CallAudioRoute.AUTO); } });
    }

    /** 当前是否走扬声器 */
    @JavascriptInterface
    public boolean isSpeaker() { return route.isSpeaker(); }

    /** 可选设备+当前落点 JSON：{"cur":"earpiece|speaker|bluetooth|wired","list":[{"k":"...","n":"名(仅蓝牙)"}]} */
    @JavascriptInterface
    public String routes() { if (!activity.isCurrentPageTrusted()) return "{}"; return route.routesJson(); }

    /** 显式路由 kind=auto|earpiece|speaker|bluetooth|wired。目标不在→auto。 */
    @JavascriptInterface
    public void setRoute(final String kind) {
        if (!activity.isCurrentPageTrusted()) return;
        // The kind is passed unchecked; null or unknown values end up as auto inside
        // CallAudioRoute.set().
        activity.runOnUiThread(new Runnable() { @Override public void run() { route.request(kind); } });
    }

    /** 通话结束：收音频 → 关服务。 */
    @JavascriptInterface
    public void end() {
        // No trust check, so any page can end a call; routing is released before the service
        // stops.
        activity.runOnUiThread(new Runnable() { @Override public void run() {
            inCall = false;
            inCallFlag = false;
            route.end();
            CallService.stop(activity);
        }});
    }

    /** 振铃，交由 CallIncoming.claimByWeb。 */
    @JavascriptInterface
    public void ring(String callId, boolean ringback) {
        if (!activity.isCurrentPageTrusted()) return;
        // Same as ringFor with an empty caller name and conversation id 0.
        CallIncoming.claimByWeb(activity, callId, ringback, "", 0);
    }

    /**
     * Passes the caller name and conversation id to CallIncoming.claimByWeb along with the call
     * id.
     */
    @JavascriptInterface
    public void ringFor(String callId, boolean ringback, String callerName, int convId) {
        if (!activity.isCurrentPageTrusted()) return;
        CallIncoming.claimByWeb(activity, callId, ringback, callerName, convId);
    }

    /**
     * 自检：本地模拟一次来电（call_id 以 test- 开头），8s 后以 ended(cancel) 收走。
     */
    @JavascriptInterface
    public void testRing() {
        if (!activity.isCurrentPageTrusted()) return;
        // The elapsed-time suffix gives each test a distinct id, and the test- prefix marks it.
        final String id = "test-" + SystemClock.elapsedRealtime();
        final Context ctx = activity.getApplicationContext();
        try {
            JSONObject incoming = new JSONObject();
            incoming.put("call_id", id);
            incoming.put("conv_id", 0);
            // ring_ms matches the 8000 ms delay below, so the ended state lands as the ring window
            // closes.
            incoming.put("ring_ms", 8000);
            JSONObject peer = new JSONObject();
            peer.put("nickname", "模拟来电自检");
            incoming.put("peer", peer);
            CallIncoming.onIncoming(ctx, incoming);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override public void run() {
                    try {
                        JSONObject end = new JSONObject();
                        end.put("call_id", id);
                        end.put("state", "ended");
                        end.put("end_reason", "cancel");
                        // Uses the same id so CallIncoming can match the ended state to the
                        // simulated call.
                        CallIncoming.onState(ctx, end);
                    } catch (Exception ignore) {}
                }
            }, 8000);
        } catch (Exception ignore) {}
    }

    /** 停振铃。 */
    @JavascriptInterface
    public void ringStop(String callId) {
        if (!activity.isCurrentPageTrusted()) return;
        CallIncoming.webStop(activity, callId);
    }

    /** 取走该 callId 的接听标记，交由 CallIncoming.takeAccept。 */
    @JavascriptInterface
    public boolean takeAccept(String callId) {
        if (!activity.isCurrentPageTrusted()) return false;
        // Untrusted pages always get false.
        return CallIncoming.takeAccept(callId);
    }

    /** 后台来电可靠性状态 JSON。 */
    @JavascriptInterface
    public String bgStatus() {
        if (!activity.isCurrentPageTrusted()) return "{}";
        JSONObject s = BgGuide.status(activity);
        // Each extra field has its own try, so one failing diagnostic does not drop the others.
        try { s.put("socket", MxCallSocket.diag()); } catch (Exception ignore) {} // 长连诊断
        try { s.put("ringLog", CallRinger.recentLog()); } catch (Exception ignore) {} // 铃声日志
        return s.toString();
    }

    /** 显示后台设置引导。 */
    @JavascriptInterface
    public void bgGuide() {
        if (!activity.isCurrentPageTrusted()) return;
        activity.runOnUiThread(new Runnable() { @Override public void run() { BgGuide.show(activity, true); } });
    }

    /** 直达某项系统设置页。 */
    @JavascriptInterface
    public void openBgSetting(String kind) {
        if (!activity.isCurrentPageTrusted()) return;
        activity.runOnUiThread(new Runnable() { @Override public void run() { BgGuide.open(activity, kind); } });
    }

    /** 探测用：恒 true。 */
    @JavascriptInterface
    public boolean available() { return true; }
}
