/*
 * Fetches a page's title, description and image link by loading a URL in a hidden 1x1 WebView and
 * reading its meta tags with injected JavaScript. fetch builds a one-shot instance whose start
 * posts boot to the main looper; boot sets up the WebView, a JS bridge and a timeout, then loads
 * the URL. Each page-finished event schedules inject after 300 ms. The script calls the bridge's
 * meta, which hands the JSON to handleMeta on a new thread, and handleMeta either schedules
 * another inject or calls finish. The finished flag lets whichever comes first (result, error or
 * timeout) tear down the WebView and deliver the callback on the main thread.
 */
package cn.evvaza.maoxin;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * 链接元信息抓取。
 *
 * <p>策略：用一个 1x1 的隐藏 WebView 加载 url，页面加载完后注入 JS 抓 og:title / og:description /
 * og:image（fallback document.title / description / twitter:image），通过 JavascriptInterface 回传。
 *
 * <p>结果以 JSON {@code {title,descr,image?}} 交给回调；失败路径（超时 / JSON 解析异常 / WebView 异常）
 * 都回调 null。
 *
 * <p>本类只做元数据抓取，不做图片下载。
 */
public class ShareFetch {

  /** 图片大小上限：2 MiB。 */
  private static final int IMG_CAP = 2 * 1024 * 1024;

  /** 移动版 Chrome UA。 */
  public static final String UA =
      "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.7420.162 Mobile Safari/537.36";

  private final Activity act;
  private final String url;
  private final long timeoutMs;
  private final Callback cb;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Set once by finish; inject and the empty-title retry read it so no further work starts after a
   * result or the timeout has been delivered.
   */
  private final AtomicBoolean finished = new AtomicBoolean(false);
  /**
   * Created in boot and destroyed in finish's runnable, both on the main looper; inject also runs
   * there through postDelayed, so the WebView is never touched from the bridge thread.
   */
  private WebView wv;

  public interface Callback {
    /** 抓取结束（成功/失败都回调）：null=失败；非空=JSON `{title,descr,image}`。 */
    void onResult(String jsonOrNull);
  }

  public static void fetch(Activity act, String url, long timeoutMs, Callback cb) {
    new ShareFetch(act, url, timeoutMs, cb).start();
  }

  private ShareFetch(Activity act, String url, long timeoutMs, Callback cb) {
    this.act = act;
    this.url = url;
    this.timeoutMs = timeoutMs;
    this.cb = cb;
  }

  /**
   * Posting boot lets fetch be called from any thread, since a WebView has to be created and
   * driven on the main thread.
   */
  private void start() {
    main.post(new Runnable() {
      @Override public void run() { boot(); }
    });
  }

  private void boot() {
    try {
      wv = new WebView(act);
      WebSettings s = wv.getSettings();
      s.setJavaScriptEnabled(true);
      s.setDomStorageEnabled(false);
      try { s.setUserAgentString(UA); } catch (Exception ignore) {}
      // 尺寸压到 1x1，不实际占屏
      wv.layout(0, 0, 1, 1);
      try {
        ViewGroup root = act.findViewById(android.R.id.content);
        root.addView(wv, new ViewGroup.LayoutParams(1, 1));
      } catch (Exception e) { /* 挂不到根布局也放过，WebView 仍可加载 */ }
      wv.addJavascriptInterface(new FetchBridge(), "__qymShareFetch");

      wv.setWebViewClient(new WebViewClient() {
        @Override public void onPageFinished(WebView v, String u) {
          // 给页面 JS 一点时间（有懒渲染的）
          v.postDelayed(new Runnable() {
            @Override public void run() { inject(); }
          }, 300);
        }
      });
      // The timeout is armed before loadUrl and counts from here; if a result arrives first, this
      // later finish(null) returns early because finished is already set.
      main.postDelayed(new Runnable() {
        @Override public void run() { finish(null); }
      }, timeoutMs);
      wv.loadUrl(url);
    } catch (Exception e) {
      // A setup failure reports null at once; a timeout that was already posted then hits finish a
      // second time and is ignored.
      finish(null);
    }
  }

  private void inject() {
    // Returns after finish so a late onPageFinished or retry never evaluates script on a WebView
    // that has been destroyed and set to null.
    if (finished.get() || wv == null) return;
    try {
      // 抽 og:title / og:description / og:image / twitter:image，全部 trim 后以 JSON 传出
      wv.evaluateJavascript(
          "(function(){try{" +
          "var g=function(sel){var m=document.querySelector(sel);return m?(m.getAttribute('content')||''):''};"+
          "var t=g('meta[property=\"og:title\"]')||g('meta[name=\"og:title\"]')||(document.title||'');"+
          "var d=g('meta[property=\"og:description\"]')||g('meta[name=\"description\"]')||'';"+
          "var i=g('meta[property=\"og:image\"]')||g('meta[name=\"og:image\"]')||g('meta[property=\"twitter:image\"]')||'';"+
          "if(window.__qymShareFetch)__qymShareFetch.meta(JSON.stringify({title:String(t).trim(),descr:String(d).trim().slice(0,300),image:String(i).trim()}))"+
          "}catch(e){}})()", null);
    } catch (Exception e) { /* 注入失败交给超时兜底 */ }
  }

  private class FetchBridge {
    @JavascriptInterface
    public void meta(final String json) {
      // Parsing runs on a new thread; handleMeta reaches the WebView only through main.postDelayed
      // and finish, never directly.
      new Thread(new Runnable() { @Override public void run() { handleMeta(json); } }).start();
    }
  }

  private void handleMeta(String json) {
    try {
      JSONObject o = new JSONObject(json);
      String t = o.optString("title", "");
      String d = o.optString("descr", "");
      String i = o.optString("image", "");
      // title 空 → 1.2s 后再注入一次（客户端渲染的页面可能还没出标题），直到超时为止
      if (t.isEmpty() && !finished.get()) {
        main.postDelayed(new Runnable() {
          @Override public void run() { inject(); }
        }, 1200);
        return;
      }
      JSONObject out = new JSONObject();
      out.put("title", t);
      out.put("descr", d);
      // An empty image is dropped, so the result is then just {title,descr}.
      if (!i.isEmpty()) out.put("image", i);
      finish(out.toString());
    } catch (Exception e) {
      finish(null);
    }
  }

  private void finish(String json) {
    // compareAndSet lets exactly one caller through, so the callback fires at most once per fetch.
    if (!finished.compareAndSet(false, true)) return;
    main.post(new Runnable() {
      @Override public void run() {
        try {
          if (wv != null) {
            ViewGroup root = act.findViewById(android.R.id.content);
            root.removeView(wv);
            wv.destroy();
            wv = null;
          }
        } catch (Exception ignored) {}
        // The callback runs on the main thread after the WebView has been removed, and an
        // exception it throws is swallowed.
        try { cb.onResult(json); } catch (Exception ignore) {}
      }
    });
  }
}
