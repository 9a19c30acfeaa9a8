/*
 * Runs the whole app inside one full-window WebView that only starts after the user accepts a
 * first-run consent dialog. It binds the native JS bridges, keeps top-level navigation inside an
 * https host allow-list, serves offline resources first, and forwards page camera, microphone and
 * location requests to Android permissions. Two guards share the foreground state set in onResume
 * and cleared in onPause: a JS probe that rebuilds a WebView that stops answering, and a thread
 * that kills the process when the main looper stalls. An update path polls a version endpoint,
 * downloads the APK into the cache and commits it through a PackageInstaller session, with the
 * system installer and downloads list as fallbacks.
 */
package cn.evvaza.maoxin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Most fields are read and written only on the main thread; the volatile ones are shared with the
 * watchdog thread or with bridge calls that arrive off the UI thread.
 */
public class MainActivity extends Activity {

    /**
     * Loaded at boot, and used as the reload target when a rebuild finds no usable http(s) URL on
     * the dying WebView.
     */
    public static final String HOME = "https://chat.example/maoxin/";
    /**
     * Public request codes so bridges can start activities with them; onActivityResult routes each
     * one back here.
     */
    public static final int REQ_SCAN = 1003;
    public static final int REQ_PHOTO = 1004;
    /**
     * Marks the runtime permission request made for a page's PermissionRequest, so
     * onRequestPermissionsResult can grant or deny that parked request.
     */
    private static final int REQ_WEB_MEDIA = 1005;
    /**
     * The URL already has a query string, which lets checkUpdate append "&t=<millis>" to make
     * every poll a distinct request.
     */
    private static final String VERSION_URL =
            "https://app.backend.example/api/app/latest?app=maoxin";
    public static final String MAIN_ORIGIN = "https://app.backend.example";

    /**
     * Replaced on every rebuild, so bridges should fetch it through getWebView each time instead
     * of keeping a reference.
     */
    private WebView web;
    private FrameLayout root;
    /**
     * The WebView chooser callback that is still open; every path answers it exactly once, with
     * null when it is superseded, rebuilt away or fails to launch, because an unanswered callback
     * blocks later chooser requests.
     */
    private ValueCallback<Uri[]> fileCallback;
    private static final int REQ_FILE = 1001;
    private final CameraBridge cameraBridge = new CameraBridge(this);
    private static final int REQ_PERM = 1002;
    /**
     * Deep link held until a page finishes loading; set from the launch intent or from a jump that
     * failed, and cleared in onPageFinished before it is applied.
     */
    private String pendingJump = null;
    /**
     * Set for the length of rebuildWebView so that probes, jump callbacks and nested render-gone
     * events do not start a second rebuild.
     */
    private boolean rebuildingWeb = false;
    /**
     * lastRebuildAt and rebuildBurst together limit rebuilds to three within 120 seconds of one
     * another.
     */
    private long lastRebuildAt = 0;
    private int rebuildBurst = 0;
    /**
     * Written by WebViewClient callbacks on the UI thread; volatile because isCurrentPageTrusted
     * may read it from a bridge call on another thread.
     */
    private volatile String lastPageUrl = null;
    /**
     * Makes releaseSplashHold act once per WebView build; buildWebView clears it again.
     */
    private boolean webFirstFrameReady = false;
    private ImageView splashOverlay = null;      // 启动全屏图（首屏就绪后淡出释放）
    /**
     * The no-argument Handler binds to the looper of the constructing thread, which is the main
     * thread for an Activity, so the probe runs on the UI thread.
     */
    private final Handler wdHandler = new Handler();
    /**
     * The probe reschedules itself in finally, so one failed run cannot end the 30-second loop;
     * onResume starts it and onPause removes it.
     */
    private final Runnable wdProbe = new Runnable() {
        @Override
        public void run() {
            try {
                if (web != null) probeWebViewAlive(5000, "watchdog");
            } finally {
                wdHandler.postDelayed(this, 30_000L);   // 前台每 30 秒自检；后台不跑（严格省电）
            }
        }
    };
    /**
     * Each new probe takes the next number, so callbacks and timers from older probes see a
     * mismatch and do nothing.
     */
    private int probeSeq = 0;
    /**
     * Uptime of the last build; probes within 3 seconds of it are skipped so a page that is still
     * loading is not treated as dead.
     */
    private long webBuiltAt = 0;

    /** Getter for bridge classes. Returns current WebView instance. */
    public WebView getWebView() { return web; }

    /**
     * Bridge → WebView JS dispatch helper
     */
    public void dispatchJs(final String fn, final String jsonArg) {
        // Bridges call this from their own threads, but evaluateJavascript must run on the UI
        // thread. jsonArg is spliced into the script as a raw JS expression, so callers must pass
        // a valid literal such as JSONObject.quote output. A missing or throwing page function is
        // absorbed by the JS try block.
        runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    final String js =
                        "(function(){try{"
                            + "var f=window." + fn + ";"
                            + "if(f)f(" + jsonArg + ");"
                        + "}catch(e){}"
                        + "})()";
                    // Reads the web field when the runnable runs, so after a rebuild the call goes
                    // to the new WebView.
                    web.evaluateJavascript(js, null);
                } catch (Exception e) {
                    // ignore
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A bare FrameLayout holds the WebView and, above it, the splash overlay; later children
        // draw on top.
        root = new FrameLayout(this);
        setContentView(root);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        // Content is laid out behind the transparent status bar, so the page itself must leave
        // room at the top.
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // Android 11+: make WebView shrink when IME (keyboard) opens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On Android 11+ the WebView's bottom margin follows the keyboard height: an IME inset
            // of 800 px gives an 800 px margin, and hiding the keyboard brings it back to 0.
            root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    int bottomInset = 0;
                    try {
                        // getInsets with Type.ime exists only from API 30; any failure leaves the
                        // inset at 0, so the WebView keeps its full height.
                        bottomInset = insets.getInsets(WindowInsets.Type.ime()).bottom;
                    } catch (Throwable ignore) {}
                    if (web != null) {
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) web.getLayoutParams();
                        // Layout params are written only when the value changes, which avoids a
                        // relayout on every insets dispatch.
                        if (lp.bottomMargin != bottomInset) {
                            lp.bottomMargin = bottomInset;
                            web.setLayoutParams(lp);
                        }
                    }
                    // Insets are passed on unchanged so the default handling still runs for the
                    // root view.
                    return v.onApplyWindowInsets(insets);
                }
            });
        }
        // ── 启动：先「用户协议与隐私政策说明」→ 用户主动同意后才允许使用 APP ──
        if (privacyAgreed(this)) { bootAfterConsent(); }
        else showPrivacyDialog();
    }

    /** 已同意后的启动流程 */
    private void bootAfterConsent() {
        // buildWebView must come first because every later step uses the web field, including the
        // delayed posts below.
        buildWebView();
        requestRuntimePermissions();
        MsgService.start(this);
        startMainThreadWatchdog();
        // 登记 WebView 可见
        try { NotifyBridge.prefs(MainActivity.this).edit().putBoolean("web_visible", true).apply(); } catch (Exception ig) {}
        // The jump extra is only stored here; onPageFinished applies it once HOME has loaded.
        if (getIntent() != null && getIntent().getStringExtra("jump") != null) {
            pendingJump = getIntent().getStringExtra("jump");
        }
        // A call answered from the incoming-call screen or notification: the page takes it with
        // QymCall.takeAccept.
        if (getIntent() != null) CallIncoming.acceptArrived(this, getIntent().getStringExtra(CallIncoming.EXTRA_ACCEPT));
        web.loadUrl(HOME);
        // The delayed tasks are posted on the WebView so they run on the UI thread after the first
        // load starts; the 4-second update check is silent and shows no toast on failure.
        web.postDelayed(new Runnable() { @Override public void run() { maybeGuideNotify(); } }, 1500);
        web.postDelayed(new Runnable() { @Override public void run() { maybeShowUpdateNotice(); } }, 1200);
        web.postDelayed(new Runnable() { @Override public void run() { checkUpdate(false); } }, 4000);
        web.postDelayed(new Runnable() { @Override public void run() { OfflinePack.revalidate(MainActivity.this); } }, 1200);
        // Refreshes the cached splash images off the UI thread; a new image for today replaces the
        // one on the overlay while the overlay is still up.
        new Thread(new Runnable() { @Override public void run() {
            SplashOps.sync(MainActivity.this, new SplashOps.Ready() {
                @Override public void onSplashReady(final Bitmap bmp) {
                    runOnUiThread(new Runnable() { @Override public void run() {
                        if (splashOverlay != null) splashOverlay.setImageBitmap(bmp);
                    } });
                }
            });
        } }, "mx-splash").start();
    }

    /** 是否已同意用户协议与隐私政策 */
    static boolean privacyAgreed(Context c) {
        // Any failure to read the preference counts as "not agreed", so the consent dialog appears
        // again rather than being skipped.
        try { return NotifyBridge.prefs(c).getBoolean("privacy_agreed_v1", false); }
        catch (Exception e) { return false; }
    }

    /** 首次启动：协议+隐私政策正文说明（链接为可点击样式），「同意」后才进入聊天 */
    private void showPrivacyDialog() {
        try {
            TextView tv = new TextView(this);
            tv.setTextSize(14);
            tv.setTextColor(0xFF303133);
            tv.setLineSpacing(0, 1.45f);
            // Padding is scaled by screen density; at density 3.0 this gives 60 px on the sides
            // and top and 24 px at the bottom.
            int p = Math.round(20 * getResources().getDisplayMetrics().density);
            tv.setPadding(p, p, p, Math.round(8 * getResources().getDisplayMetrics().density));
            String agree = "请你充分阅读并理解《用户协议》和《隐私政策》。\n\n"
                + "我们非常重视你的隐私和个人信息保护，不会出售你的个人信息。"
                + "相机、麦克风、位置等权限均在你使用对应功能（拍摄、语音、定位等）时才会申请，"
                + "可随时在系统设置中关闭。\n\n"
                + "为及时接收新消息通知，你打开猫信后，消息服务会以常驻通知形式在后台持续运行"
                + "（包括退到后台或锁屏期间），该服务被系统回收后可能自动重启；重启手机后需打开一次猫信才会恢复，"
                + "你可在系统通知设置中关闭。"
                + "完成版本更新后会自动返回应用。";
            SpannableString ss = new SpannableString(agree);
            // indexOf finds the first occurrence of each title, and the end index adds the title's
            // four characters; clickable ignores a -1 start.
            int au = agree.indexOf("用户协议"), pv = agree.indexOf("隐私政策");
            clickable(ss, au, au + 4, "https://app.backend.example/agreement");
            clickable(ss, pv, pv + 4, "https://app.backend.example/privacy");
            tv.setText(ss);
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            // The dialog cannot be cancelled, so the only way out is one of the two buttons: agree
            // starts the app, refuse closes the task.
            new AlertDialog.Builder(this)
                .setTitle("用户协议和隐私政策说明")
                .setView(tv)
                .setPositiveButton("同意", (d, w) -> {
                    // The flag is stored before booting, so the next launch goes straight to
                    // bootAfterConsent.
                    try { NotifyBridge.prefs(MainActivity.this).edit().putBoolean("privacy_agreed_v1", true).apply(); } catch (Exception ig) {}
                    d.dismiss();
                    bootAfterConsent();
                })
                .setNegativeButton("不同意", (d, w) -> {
                    toastOnUiThread("未同意协议，无法使用猫信");
                    // finishAffinity closes every activity in the task, not only this one.
                    finishAffinity();
                })
                .setCancelable(false)
                .show();
        } catch (Exception e) {}
    }

    private void clickable(SpannableString ss, int s, int e, final String u) {
        // Skips the span when the text was not found (start -1) or the range is empty.
        if (s < 0 || e <= s) return;
        try {
            // Each span opens its URL in an external viewer; a missing handler is ignored.
            ss.setSpan(new ClickableSpan() {
                @Override public void onClick(View w) {
                    try { startActivity(new Intent(
                        Intent.ACTION_VIEW, Uri.parse(u))); } catch (Exception esub) {}
                }
                // Draws the span as a blue underlined link instead of the theme default.
                @Override public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds); ds.setColor(0xFF2F6BFF); ds.setUnderlineText(true); }
            }, s, e, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception ig) {}
    }

    /** 首屏出图即撤掉启动盖层（淡出后移除） */
    private void releaseSplashHold(String reason) {
        // Both the 5-second timeout and onPageFinished call this, and only the first call per
        // build does anything.
        if (webFirstFrameReady) return;
        webFirstFrameReady = true;
        Log.d("MXBoot", "splash hold release: " + reason);
        // The field is cleared before the fade starts, so a rebuild that happens during the fade
        // creates a fresh overlay while this one is still removed through the local reference.
        final ImageView overlay = splashOverlay;
        if (overlay == null) return;
        splashOverlay = null;
        try {
            overlay.animate().alpha(0f).setDuration(240)
                .withEndAction(new Runnable() {
                    @Override public void run() {
                        try { root.removeView(overlay); } catch (Exception ig) {}
                    }
                })
                .start();
        } catch (Exception e) {
            // If the animation cannot run, the overlay is removed at once so it never stays over
            // the page.
            try { root.removeView(overlay); } catch (Exception ig) {}
        }
    }

    private void buildWebView() {
        // Re-arms releaseSplashHold for this build, including builds made by rebuildWebView.
        webFirstFrameReady = false;
        // 5秒兜底
        try {
            // Posted on root rather than on the WebView so the fallback still fires if this
            // WebView is destroyed before the 5 seconds pass.
            root.postDelayed(new Runnable() {
                @Override public void run() { releaseSplashHold("timeout"); }
            }, 5000);
        } catch (Exception ig) {}
        webBuiltAt = SystemClock.uptimeMillis();
        web = new WebView(this);
        // The WebView is added before the overlay, so a new overlay sits above it.
        root.addView(web, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // 启动全屏图：WebView 构建期间盖在前面
        if (splashOverlay == null) {
            ImageView overlay = new ImageView(this);
            Bitmap today = SplashOps.pickToday(this);
            if (today != null) overlay.setImageBitmap(today);
            else overlay.setImageResource(R.drawable.splash_full);
            overlay.setScaleType(ImageView.ScaleType.CENTER_CROP);
            root.addView(overlay, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            splashOverlay = overlay;
        } else {
            // During a rebuild the overlay already exists but the new WebView was just added above
            // it, so it is raised back to the top.
            root.bringChildToFront(splashOverlay); // 盖层撑着 WebView 重建期间，置顶防被新 WebView 压
        }
        // 全窗口不透明 WebView 走硬件图层，滚动/动画交给 GPU 合成、减少 CPU 重绘。
        web.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setGeolocationEnabled(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setTextZoom(100);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // https pages may not load http subresources; this goes with the https-only checks in the
        // clients below.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(true);

        web.setOverScrollMode(View.OVER_SCROLL_NEVER);
        web.setBackgroundColor(0xFF0A0A0A);
        // Bridges are bound to this WebView instance and appear as window properties under these
        // names, so each rebuild creates and binds a fresh set.
        web.addJavascriptInterface(new BioBridge(this), "QymBiometric");
        web.addJavascriptInterface(new NotifyBridge(this), "QymNotify");
        web.addJavascriptInterface(new NotifyBridge(this), "QymSettings");
        web.addJavascriptInterface(new NotifyBridge(this), "QymApp");
        web.addJavascriptInterface(new NotifyBridge(this), "QymMxApp");
        web.addJavascriptInterface(new SpeechBridge(this), "QymSpeech");
        web.addJavascriptInterface(new RecorderBridge(this), "QymRecorder");
        web.addJavascriptInterface(new ScanBridge(this), "QymScanner");
        web.addJavascriptInterface(cameraBridge, "QymCamera");
        web.addJavascriptInterface(new MediaBridge(this), "QymMedia");
        web.addJavascriptInterface(new LocationBridge(this), "QymLocation");
        web.addJavascriptInterface(new CallBridge(this), "QymCall");
        web.addJavascriptInterface(new LiveBridge(this), "QymLive");
        LiveEventBus.attach(this);
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // The request is handled on the UI thread, where requestPermissions and the grant
                // or deny calls are made.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A missing origin leaves the host empty, which isAllowedHost rejects, so
                        // the request is denied.
                        String host = "";
                        try {
                            Uri uri = request.getOrigin();
                            if (uri != null && uri.getHost() != null) host = uri.getHost();
                        } catch (Exception ignore) {}
                        try {
                            if (!isAllowedHost(host)) {
                                request.deny();
                                return;
                            }
                            // Collects only the OS permissions that are still missing: CAMERA for
                            // video capture and RECORD_AUDIO for audio capture.
                            List<String> missing = new ArrayList<>();
                            String[] wanted = request.getResources();
                            for (String res : wanted) {
                                if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(res)
                                        && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                    missing.add(Manifest.permission.CAMERA);
                                }
                                if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(res)
                                        && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                                    missing.add(Manifest.permission.RECORD_AUDIO);
                                }
                            }
                            // With nothing missing, every requested resource is granted at once;
                            // otherwise the request is parked until onRequestPermissionsResult
                            // answers it.
                            if (missing.isEmpty()) {
                                request.grant(request.getResources());
                            } else {
                                pendingMediaPermissionRequest = request;
                                requestPermissions(missing.toArray(new String[0]), REQ_WEB_MEDIA);
                            }
                        } catch (Exception ignore) {}
                    }
                });
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                String host = "";
                try { host = Uri.parse(origin).getHost(); } catch (Exception ignore) {}
                // Location is allowed only for allow-listed hosts, and the false flag means the
                // answer is not remembered for later prompts.
                callback.invoke(origin, isAllowedHost(host != null ? host : ""), false);
            }

            // H5 文件选择：交给系统选择器，结果在 onActivityResult 回传
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                // An earlier chooser that is still open is answered with null before its callback
                // is replaced.
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = filePathCallback;
                try {
                    // createIntent builds the picker intent from the page's accept types and
                    // multiple-selection setting.
                    Intent intent = fileChooserParams.createIntent();
                    startActivityForResult(Intent.createChooser(intent, "选择文件"), REQ_FILE);
                    return true;
                } catch (Exception e) {
                    // Returning false tells the WebView no chooser was shown, so the callback is
                    // cleared here and not answered later.
                    fileCallback = null;
                    return false;
                }
            }
        });

        web.setWebViewClient(new WebViewClient() {
            // 白名单外的 https 主文档停止加载，交给系统外链打开。
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Catches main-document loads that shouldOverrideUrlLoading does not see: an https
                // URL outside the allow-list is stopped and handed to the system. Other schemes
                // fall through to the normal handling.
                try {
                    Uri uri = Uri.parse(url);
                    String scheme = uri.getScheme();
                    String host = uri.getHost() == null ? "" : uri.getHost();
                    if ("https".equals(scheme) && !isAllowedHost(host)) {
                        view.stopLoading();
                        try {
                            Intent i = new Intent(Intent.ACTION_VIEW, uri);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                        } catch (Exception ignore) {}
                        return;
                    }
                } catch (Exception ignore) {}
                super.onPageStarted(view, url, favicon);
            }

            // 优先返回离线包资源；未命中则走网络。
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, final WebResourceRequest req) {
                try {
                    // Called off the UI thread for every resource request; a non-null offline
                    // response is served directly, and null or an exception falls back to the
                    // network.
                    WebResourceResponse resp = OfflinePack.intercept(MainActivity.this, req.getUrl());
                    if (resp == null) resp = FestivalMedia.intercept(MainActivity.this, req.getUrl(), req.getRequestHeaders());
                    if (resp != null) return resp;
                } catch (Exception ignore) {}
                return super.shouldInterceptRequest(view, req);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                String host = uri.getHost() == null ? "" : uri.getHost();
                // Only https on an allowed host stays in the WebView. Every other URL, including
                // other schemes, goes to an external ACTION_VIEW and is consumed even when no app
                // can open it.
                if ("https".equals(uri.getScheme()) && isAllowedHost(host)) return false; // HTTPS 白名单域留在 app 内
                try { // 外链交系统浏览器
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                } catch (Exception ignore) {}
                return true;
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                // Keeps lastPageUrl in step with navigations recorded in history, not only full
                // page loads, for the bridge trust check.
                lastPageUrl = url;
                super.doUpdateVisitedHistory(view, url, isReload);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                lastPageUrl = url;
                // The overlay fades 150 ms after the first finished page, giving the page a moment
                // to paint.
                view.postDelayed(new Runnable() {
                    @Override public void run() { releaseSplashHold("page_finished"); }
                }, 150);
                // pendingJump is cleared before applyJump runs, because applyJump may set it again
                // when the jump fails and a rebuild reloads the page.
                if (pendingJump != null) {
                    final String j = pendingJump;
                    pendingJump = null;
                    applyJump(j);
                }
            }

            // 渲染进程被回收。返回 true 由我们接管：
            // 销毁旧 WebView、重建后重载当前页；返回 false 会让进程直接被系统 kill（黑屏闪退）。
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // Returning true keeps the app process alive after the renderer dies; the dead
                // WebView is then replaced through rebuildWebView.
                rebuildWebView("render_gone");
                return true;
            }
        });

        // The WebView does not download anything itself; download URLs are handed to an external
        // viewer.
        web.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String ua, String cd, String mime, long len) {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                } catch (Exception ignore) {}
            }
        });
    }

    /**
     * Holds at most one page media request while the system permission dialog is showing.
     */
    private PermissionRequest pendingMediaPermissionRequest;

    /** Android 13+ 未授予通知权限时：先弹说明对话框，用户点「一键开启」再请求系统授权。 */
    private void maybeGuideNotify() {
        try {
            // POST_NOTIFICATIONS is a runtime permission only from API 33, so older releases never
            // see this dialog.
            if (Build.VERSION.SDK_INT >= 33
                    && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                new AlertDialog.Builder(this)
                    .setTitle("🔔 开启消息通知")
                    .setMessage("猫信需要通知权限，用于：\n\n· 新消息与好友申请提醒\n· 平台通知与订单进度\n· 猫道业务变更\n\n"
                        + "横幅弹出、锁屏显示、震动与提示音已为你默认开启，点击下方按钮并选择「允许」即可全部生效。")
                    .setPositiveButton("一键开启", (d, w) -> {
                        try {
                            // Request code 2002 is matched in onRequestPermissionsResult to start
                            // the follow-up channel guide.
                            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 2002);
                        } catch (Exception ignore) {}
                    })
                    .setNegativeButton("暂不", (d, w) -> toastOnUiThread("可在 设置 → 消息通知 中随时开启"))
                    .setCancelable(false)
                    .show();
            }
        } catch (Exception ignore) {}
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        super.onRequestPermissionsResult(code, perms, results);
        if (code == REQ_WEB_MEDIA) {
            // The parked request is taken and cleared before it is answered, so it is answered
            // only once.
            PermissionRequest req = pendingMediaPermissionRequest;
            if (req == null) return;
            pendingMediaPermissionRequest = null;
            // All or nothing: results {GRANTED, DENIED} or an empty array from a cancelled dialog
            // deny the whole page request, camera and microphone alike.
            boolean allGranted = results != null && results.length > 0;
            if (results != null) {
                for (int r : results) if (r != PackageManager.PERMISSION_GRANTED) allGranted = false;
            }
            try {
                if (allGranted) req.grant(req.getResources());
                else {
                    req.deny();
                    toastOnUiThread("相机/麦克风权限被拒，无法开播，可在系统设置里开启");
                }
            } catch (Exception ignore) {}
            return;
        }
        // Only one permission was requested under 2002, so only the first result is checked.
        if (code == 2002 && results != null && results.length > 0) {
            if (results[0] == PackageManager.PERMISSION_GRANTED) {
                toastOnUiThread("✓ 通知已开启");
                // After notifications are allowed, a second dialog opens 600 ms later to guide the
                // user to banner and lock-screen settings.
                web.postDelayed(new Runnable() {
                    @Override public void run() { guideChannelSettings(); }
                }, 600);     // 已允许 → 引导去系统设置里开横幅/锁屏显示
            } else {
                toastOnUiThread("未开启通知，新消息将无法提醒，可在 设置 → 消息通知 开启");
            }
        }
    }

    /**
     * URL of a download put off until the user grants install permission in settings; onResume
     * resumes it.
     */
    private String pendingUpdateUrl = null;
    /**
     * Install put off for the same reason; pendingInstallName keeps the file name used to build
     * the fallback provider URI.
     */
    private Uri pendingInstallUri = null;
    private String pendingInstallName = "";
    private UpdateDialogs.DownloadDlg updateDlg = null;
    private String updateFileName = "maoxin-update.apk";
    /**
     * Makes finalizeUpdate run once per download, even if it is reached twice.
     */
    private boolean updateFinalized = false;
    private Dialog installDlg = null;

    @Override
    protected void onResume() {
        super.onResume();

        // The audio-route pre-ask fires 6 seconds after resume; the earlier post is removed so
        // repeated resumes leave only one pending.
        btAskResumed = true;
        btAskH.removeCallbacks(btAskRun);
        btAskH.postDelayed(btAskRun, 6000);      // 延迟后仍在前台且有焦点才预询问

        try {
            // Returning from the settings page with install permission granted restarts the
            // deferred download or install; the field is cleared first so it runs only once.
            if (pendingUpdateUrl != null && getPackageManager().canRequestPackageInstalls()) {
                String url = pendingUpdateUrl;
                pendingUpdateUrl = null;
                startUpdateDownload(url);
            }
            if (pendingInstallUri != null && getPackageManager().canRequestPackageInstalls()) {
                Uri u = pendingInstallUri;
                pendingInstallUri = null;
                installApkNow(u);
            }
        } catch (Exception ignore) {}
        // Turns on the main-thread watchdog, whose thread checks this flag every round.
        mainWdEnabled = true;                       // 主线程看门狗：仅前台启用
        try { NotifyBridge.prefs(MainActivity.this).edit().putBoolean("web_visible", true).apply(); } catch (Exception ig) {}
        if (web != null) {
            try {
                // 回前台触发布局 + resize
                web.requestLayout();
                web.invalidate();
                web.evaluateJavascript("try{window.dispatchEvent(new Event('resize'))}catch(e){}", null);
            } catch (Exception ignore) {}
            // A short 2.5-second probe on resume catches a renderer that died while the app was in
            // the background.
            probeWebViewAlive(2500, "resume");     // 探针兜底：页面无响应则重建
            OfflinePack.revalidate(this); // 回前台复核离线包
        }
        // Removing before posting keeps a single probe loop however many times onResume runs.
        wdHandler.removeCallbacks(wdProbe);         // 启动周期自检
        wdHandler.postDelayed(wdProbe, 30_000L);
    }

    /**
     * 探测 WebView 真实健康度：读页面 URL，delayMs 内未回调 https 地址（非 https 页面或渲染进程僵死）就重建。
     * 新一轮探针会递增 probeSeq 让旧探针失效。
     */
    private void probeWebViewAlive(final long delayMs, final String why) {
        try {
            // The current instance is captured so the timer can tell whether the WebView was
            // already replaced in the meantime.
            final WebView w = web;
            if (w == null) return;
            if (SystemClock.uptimeMillis() - webBuiltAt < 3000) return;   // 刚建的尚在加载，别探
            final int seq = ++probeSeq;
            final boolean[] alive = {false};
            String js = "(function(){try{return location.protocol==='https:'?location.href:'BAD:'+String(location.href)}catch(e){return 'ERR'}})()";
            w.evaluateJavascript(js, new ValueCallback<String>() {
                @Override public void onReceiveValue(String v) {
                    if (seq != probeSeq) return;              // 已被新一轮探针取代
                    if (v != null && v.startsWith("\"https")) alive[0] = true;
                }
            });
            // If no qualifying callback has arrived within delayMs, and this WebView is still
            // current and not being rebuilt, it is treated as dead; a callback arriving after the
            // timer has no effect.
            w.postDelayed(new Runnable() {
                @Override public void run() {
                    if (seq != probeSeq) return;
                    if (!alive[0] && web == w && !rebuildingWeb) {
                        Log.d("MXBoot", "probe fail(" + why + ") rebuild");
                        rebuildWebView("probe_dead_" + why);
                    }
                }
            }, delayMs);
        } catch (Exception ignore) {}
    }

    /**
     * 重建 WebView：销毁现有 WebView（含死掉的渲染进程），在同一容器重建并重载。
     * JS 桥（addJavascriptInterface）绑定在 WebView 实例上，死掉的绑不回来，故必须换新。
     */
    private void rebuildWebView(String reason) {
        if (rebuildingWeb || web == null) return;
        long now = SystemClock.uptimeMillis();
        // Rebuilds closer than 120 s to the previous one add to the burst: rebuilds at 0 s, 30 s
        // and 60 s count 1, 2, 3, and a fourth at 90 s is refused with a toast. A refusal does not
        // update lastRebuildAt, and a gap of 120 s or more resets the count to 1.
        if (now - lastRebuildAt < 120_000) {
            rebuildBurst++;                       // 窗口内累计重建次数，封顶防永久死循环
            if (rebuildBurst > 3) {
                toastOnUiThread("页面多次异常恢复未果，请退出 APP 重新打开");
                return;
            }
        } else {
            rebuildBurst = 1;
        }
        lastRebuildAt = now;
        rebuildingWeb = true;
        toastOnUiThread("检测到页面异常，正在自动恢复…");
        // The report reads the URL before the WebView is destroyed.
        reportShell("rebuild", reason + " url=" + web.getUrl() + " burst=" + rebuildBurst);
        try {
            String url = web.getUrl();
            // A null, empty or non-http URL, such as about:blank, reloads HOME instead.
            if (url == null || url.isEmpty() || !url.startsWith("http")) url = HOME;
            // An open file chooser is answered with null because its callback belongs to the
            // WebView being destroyed.
            if (fileCallback != null) { try { fileCallback.onReceiveValue(null); } catch (Exception ig) {} fileCallback = null; }
            // The view is removed from root before destroy, then buildWebView adds the replacement
            // and keeps the overlay on top.
            root.removeView(web);
            web.destroy();
            buildWebView();              //（若盖层还在则幂等不重建）
            web.loadUrl(url);
        } catch (Exception ignore) {}
        // The flag is cleared in the same call, so it only blocks re-entry while the rebuild
        // itself runs.
        rebuildingWeb = false;
    }

    /** Shell 自身事故上报，直打 /api/telemetry/client（携带版本号） */
    private void reportShell(final String kind, final String msg) {
        // Sent on a new thread because network calls are not allowed on the main thread; any
        // failure is dropped silently.
        new Thread(new Runnable() { @Override public void run() {
            try {
                JSONObject o = new JSONObject();
                o.put("source", "shell"); o.put("kind", kind);
                // The message is cut to 900 characters at most.
                o.put("msg", msg == null ? "" : msg.substring(0, Math.min(msg.length(), 900)));
                o.put("ver", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
                HttpURLConnection c = (HttpURLConnection) new URL(
                        "https://app.backend.example/api/telemetry/client").openConnection();
                c.setRequestMethod("POST"); c.setConnectTimeout(4000); c.setReadTimeout(4000);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                c.setDoOutput(true);
                c.getOutputStream().write(o.toString().getBytes("UTF-8"));
                // Reading the response code makes the POST actually complete; the status itself is
                // ignored.
                try { c.getResponseCode(); } catch (Exception ig) {}
                c.disconnect();
            } catch (Exception ig) {}
        }}).start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels the pending audio-route ask and makes any run already queued a no-op.
        btAskResumed = false;
        btAskH.removeCallbacks(btAskRun);
        // Stops the watchdog checks and the probe loop while in the background, and marks the
        // WebView as not visible.
        mainWdEnabled = false;                      // 退后台停主线程看门狗（严格省电）
        wdHandler.removeCallbacks(wdProbe);         // 退后台停自检
        try { NotifyBridge.prefs(MainActivity.this).edit().putBoolean("web_visible", false).apply(); } catch (Exception ig) {}
    }

    // 前台且窗口有焦点时，预先询问通话音频路由
    private final Handler btAskH = new Handler(Looper.getMainLooper());
    /**
     * Volatile because it is set in the lifecycle callbacks and read when the delayed runnable
     * fires.
     */
    private volatile boolean btAskResumed = false;
    private final Runnable btAskRun = new Runnable() {
        @Override
        public void run() {
            // Both resumed state and window focus are checked when the runnable fires, not when it
            // was posted.
            if (btAskResumed && hasWindowFocus()) CallAudioRoute.preAskIfIdle(MainActivity.this);
        }
    };

    /**
     * The watchdog thread reads this and the main thread writes it; a value that does not change
     * means the posted tick never ran.
     */
    private volatile long mainWdTickAt = 0L;
    private volatile boolean mainWdEnabled = false;   // 主线程看门狗：onResume 启用 / onPause 停（仅前台跑，严格省电）
    private Thread mainWd;                            // 看门狗线程：onDestroy 打断结束，不留给下一个实例

    // 主线程看门狗：前台时主线程约 15s 无响应 → 判卡死，上报后杀进程自愈；10 分钟内超过 2 次则停止自愈。
    private void startMainThreadWatchdog() {
        // Each round sleeps 3 s, posts a tick and waits 11 s; if the tick has not landed it posts
        // a second one and waits 4 s more, so a kill needs about 15 s with no main-thread progress
        // while resumed.
        final Handler main = new Handler(getMainLooper());
        Thread t = new Thread(new Runnable() { @Override public void run() {
            while (true) {
                try { Thread.sleep(3000); } catch (InterruptedException ig) { return; }
                if (!mainWdEnabled) continue;        // 只在前台（Resumed）自检
                // The posted tick writes the current uptime, which always differs from the stored
                // one, so any run of the tick shows up as a change.
                final long seen = mainWdTickAt;
                final long now = SystemClock.uptimeMillis();
                main.post(new Runnable() { @Override public void run() { mainWdTickAt = now; } });
                try { Thread.sleep(11000); } catch (InterruptedException ig) { return; }
                if (!mainWdEnabled) continue;        // 探测间若退到后台停下，不算卡死
                if (mainWdTickAt != seen) continue;   // 主线程正常在跑 → 健康，继续下一轮
                // 一轮没动 → 再等 4s（防 GC/偶发延迟误判），仍不动且仍前台 → 判卡死，杀进程自愈
                final long seen2 = mainWdTickAt;
                final long now2 = SystemClock.uptimeMillis();
                main.post(new Runnable() { @Override public void run() { mainWdTickAt = now2; } });
                try { Thread.sleep(4000); } catch (InterruptedException ig) { return; }
                // Leaving the foreground during the wait, or a late tick landing, cancels the
                // verdict.
                if (!mainWdEnabled || mainWdTickAt != seen2) continue;
                try {
                    SharedPreferences kp = NotifyBridge.prefs(MainActivity.this);
                    long nowKill = System.currentTimeMillis();
                    // Kill counts are kept in preferences so they outlive the killed process: a
                    // stall within 10 minutes of the last one adds to the count. The third stall
                    // in the window gives n = 3, which skips the kill. The timestamp is still
                    // updated, so the window keeps sliding.
                    long sinceLastKill = nowKill - kp.getLong("mainwd_last_kill", 0L);
                    int n = 1;
                    if (sinceLastKill < 600_000L) n += kp.getInt("mainwd_kills", 0);   // 10 分钟内累计自杀次数
                    kp.edit().putLong("mainwd_last_kill", nowKill).putInt("mainwd_kills", n).apply();
                    if (n > 2) continue;             // 同窗口杀满2次仍复发 → 停自愈，防复发循环
                    reportShell("rebuild", "mainwd_kill: main thread stuck >15s while resumed, self-restart #" + n);
                    // Gives the report thread 1.2 s to send before the process dies.
                    try { Thread.sleep(1200); } catch (InterruptedException ig) {}   // 让上报赶发
                } catch (Exception ig) {}
                // If reading preferences throws, the catch falls through to the kill without
                // counting it.
                android.os.Process.killProcess(android.os.Process.myPid());      // 卡死自愈：杀进程
                System.exit(0);
            }
        } }, "mx-main-wd");
        // Daemon, so this thread never keeps the process alive on its own.
        t.setDaemon(true);
        t.start();
        mainWd = t;
    }

    /**
     * The dialog text and settings target come from BrandGuide; when it cannot open a settings
     * page, a toast gives the manual path instead.
     */
    private void guideChannelSettings() {
        try {
            new AlertDialog.Builder(this)
                .setTitle("最后一步：开启横幅与锁屏显示")
                .setMessage(BrandGuide.channelGuideText(BrandGuide.detect()))
                .setPositiveButton("去开启", (d, w) -> {
                    if (!BrandGuide.openChannelSettings(MainActivity.this))
                        toastOnUiThread("未找到通知设置页，可在 手机设置 → 应用 → 猫信 → 通知管理 手动开启");
                })
                .setNegativeButton("跳过", (d, w) -> toastOnUiThread("可稍后在 设置 → 消息通知 → 横幅与锁屏显示 开启"))
                .setCancelable(false)
                .show();
        } catch (Exception ignore) {}
    }

    /** H5 触发版本检查 → 复用 checkUpdate(true)：保留强更弹窗、失败给失败提示 */
    public void checkUpdateFromWeb() {
        // Moves to the UI thread, then checkUpdate(true) does its own network work on a background
        // thread and shows toasts for failure and "already latest".
        runOnUiThread(new Runnable() { @Override public void run() { checkUpdate(true); } });
    }

    /** 清 WebView HTTP 缓存 */
    public void clearWebViewCache() {
        runOnUiThread(new Runnable() { @Override public void run() {
            // clearCache(true) clears disk files as well as the in-memory cache.
            try { web.clearCache(true); } catch (Exception ignore) {}
        } });
    }

    /**
     * 检查更新：仅展示提醒对话框；用户确认后才下载 APK。
     * showFailToast=true 时（用户主动点检查更新）失败给 Toast。
     */
    private void checkUpdate(final boolean showFailToast) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The timestamp makes each poll a distinct URL so no cached response is
                    // reused.
                    String apiUrl = VERSION_URL + "&t=" + System.currentTimeMillis();
                    URL url = new URL(apiUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    if (conn.getResponseCode() != 200) {
                        if (showFailToast) toastOnUiThread("检查更新失败");
                        return;
                    }
                    InputStream is = conn.getInputStream();
                    byte[] buf = new byte[4096];
                    // Bytes first, decoded once: a chunk boundary may split a UTF-8 character.
                    ByteArrayOutputStream sb = new ByteArrayOutputStream();
                    int n;
                    try {
                        while ((n = is.read(buf)) > 0) sb.write(buf, 0, n);
                    } finally {
                        if (is != null) is.close();
                    }
                    JSONObject json = new JSONObject(sb.toString("UTF-8"));
                    // A missing versionCode reads as 0, which is never newer than the installed
                    // build.
                    int latestCode = json.optInt("versionCode", 0);
                    int currentCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                    final String apkUrl = json.optString("apkUrl", "");
                    final String note = json.optString("note", "优化体验，修复已知问题");
                    final String versionName = json.optString("versionName", "");
                    final boolean force = json.optBoolean("forceUpdate", false);

                    // An update is offered only when it is newer and the APK URL is https; for
                    // example latest 120 against installed 118 opens the dialog, while a manual
                    // check with nothing newer shows the "latest" toast.
                    if (latestCode > currentCode && apkUrl.startsWith("https://")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showUpdateDialog(versionName, note, apkUrl, force);
                            }
                        });
                    } else if (showFailToast) {
                        toastOnUiThread("已是最新版本");
                    }
                } catch (Exception e) {
                    if (showFailToast) toastOnUiThread("检查更新失败");
                }
            }
        }).start();
    }

    /** 更新提醒：用户确认后走安装权限检查 + 下载。 */
    private void showUpdateDialog(String versionName, String note, final String apkUrl, boolean force) {
        try {
            // force is passed to UpdateDialogs; the confirm action continues to downloadUpdate.
            UpdateDialogs.reminder(this, versionName, note, force, new UpdateDialogs.Act() {
                public void run() { downloadUpdate(apkUrl); }
            });
        } catch (Exception ignore) {}
    }

    private void downloadUpdate(String apkUrl) {
        // Without install permission the URL is stored and the user is sent to the unknown-sources
        // page; onResume starts the download after they come back with it granted.
        if (!getPackageManager().canRequestPackageInstalls()) {
            pendingUpdateUrl = apkUrl;
            UpdateDialogs.permission(this, new UpdateDialogs.Act() {
                public void run() {
                    try {
                        startActivity(new Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + getPackageName())));
                    } catch (Exception ignore) {}
                }
            });
            return;
        }
        startUpdateDownload(apkUrl);
    }

    // 手动下载 APK 到缓存目录，下载中更新进度对话框，完成后交给 PackageInstaller 安装。
    private void startUpdateDownload(final String apkUrl) {
        try {
            // Resets the one-shot guard and picks a cleaned file name before the worker thread
            // starts.
            updateFinalized = false;
            updateFileName = safeFileNameFromUrl(apkUrl);
            updateDlg = UpdateDialogs.downloading(MainActivity.this);

            new Thread(new Runnable() {
                public void run() {
                    HttpURLConnection c = null;
                    FileOutputStream out = null;
                    InputStream in = null;
                    File f = null;
                    try {
                        // The APK goes in an "update" folder in the app cache directory,
                        // overwriting an earlier file with the same name.
                        File dir = new File(getCacheDir(), "update");
                        if (!dir.exists()) dir.mkdirs();
                        f = new File(dir, updateFileName);
                        c = (HttpURLConnection) new URL(apkUrl).openConnection();
                        c.setConnectTimeout(10000);
                        c.setReadTimeout(30000);
                        c.setRequestProperty("Accept-Encoding", "identity"); // 禁压缩，否则 contentLength 跟 file.length 对不上
                        if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode());
                        // getContentLength returns -1 when the length is unknown, which switches
                        // progress to the byte-count display.
                        final long total = c.getContentLength();
                        final boolean knownTotal = total > 0;
                        long downloaded = 0;
                        in = new BufferedInputStream(c.getInputStream());
                        out = new FileOutputStream(f);
                        byte[] buf = new byte[65536];
                        int n;
                        int lastNotifiedPct = -1;
                        long lastNotifyAtMs = 0;
                        while ((n = in.read(buf)) > 0) {
                            out.write(buf, 0, n);
                            downloaded += n;
                            long now = SystemClock.elapsedRealtime();
                            final int pct;
                            final boolean shouldNotify;
                            if (knownTotal) {
                                // Progress is whole percent: 5 MB of 20 MB gives 25, and the UI is
                                // updated only when the percent changes, so about 101 posts at
                                // most.
                                pct = (int) (downloaded * 100L / total);
                                shouldNotify = pct != lastNotifiedPct;
                            } else {
                                pct = 0;
                                // With no total, updates are limited to one every 250 ms.
                                shouldNotify = now - lastNotifyAtMs >= 250;
                            }
                            if (shouldNotify) {
                                if (knownTotal) lastNotifiedPct = pct;
                                lastNotifyAtMs = now;
                                final String sizeStr = knownTotal
                                        ? (pct + "%\u3000" + (downloaded / 1024 / 1024) + "MB / " + (total / 1024 / 1024) + "MB")
                                        : null;
                                // The byte count is copied because the loop keeps changing
                                // downloaded after the post.
                                final long downloadedSnapshot = downloaded;
                                runOnUiThread(new Runnable() { public void run() {
                                    try {
                                        if (updateDlg == null) return;
                                        if (knownTotal) updateDlg.setProgress(pct, sizeStr);
                                        else updateDlg.setUnknown(downloadedSnapshot);
                                    } catch (Exception ignore) {}
                                } });
                            }
                        }
                        out.flush();
                        // A known length must match the file exactly, and any file under 1024
                        // bytes is rejected, so a truncated or error body is never installed.
                        if (total > 0 && f.length() != total) {
                            throw new IOException("size mismatch " + f.length() + "/" + total);
                        }
                        if (f.length() < 1024) {
                            throw new IOException("file too small " + f.length());
                        }

                        final File finalFile = f;
                        // Finalizing runs on the UI thread because it shows dialogs and writes
                        // shared fields.
                        runOnUiThread(new Runnable() { public void run() {
                            finalizeUpdate(finalFile);
                        }});
                    } catch (final Exception e) {
                        // The partial file is deleted, and the progress dialog is closed before
                        // the failure toast.
                        if (f != null) { try { f.delete(); } catch (Exception ig) {} }
                        runOnUiThread(new Runnable() { public void run() {
                            try { if (updateDlg != null) { updateDlg.dismiss(); updateDlg = null; } } catch (Exception ig) {}
                            toastOnUiThread("下载失败，请检查网络后重试");
                        }});
                    } finally {
                        // Streams and the connection are closed on every path.
                        try { if (in != null) in.close(); } catch (Exception ig) {}
                        try { if (out != null) out.close(); } catch (Exception ig) {}
                        try { if (c != null) c.disconnect(); } catch (Exception ig) {}
                    }
                }
            }, "mx-upgrade").start();
        } catch (Exception e) {
            toastOnUiThread("下载失败，请稍后重试");
        }
    }

    private void finalizeUpdate(final File apkFile) {
        // The guard is set before any work, so a second call for the same download returns at
        // once.
        if (updateFinalized) return;
        updateFinalized = true;
        try { if (updateDlg != null) { updateDlg.dismiss(); updateDlg = null; } } catch (Exception ignore) {}
        // 显示「安装更新中」对话框
        try { installDlg = UpdateDialogs.installing(MainActivity.this);
              // The installing dialog is shared through a static field so the result receiver can
              // close exactly this dialog.
              InstallResultReceiver.installDlgRef = installDlg; } catch (Exception ignore) {} // 供安装结果回调精确收掉（不误杀业务对话框）
        try { // 标记待弹升级成功公告
            // The success notice flag is set before installing; the next boot reads it in
            // maybeShowUpdateNotice.
            NotifyBridge.prefs(MainActivity.this).edit().putBoolean("update_notice_pending", true).apply();
        } catch (Exception ignore) {}
        // 后台线程写入 PackageInstaller session 并提交安装。
        new Thread(new Runnable() { public void run() {
            try {
                PackageInstaller pi = getPackageManager().getPackageInstaller();
                PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                        PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                // Android 12+：请求更新归属并尽量免去用户确认；不支持时忽略。
                if (Build.VERSION.SDK_INT >= 31) {
                    try {
                        params.setRequestUpdateOwnership(true);
                        params.setRequireUserAction(
                                PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
                    } catch (Throwable ignore) {}
                }
                int sessionId = pi.createSession(params);
                PackageInstaller.Session session = pi.openSession(sessionId);
                // The whole APK is written as one "base" entry starting at offset 0 with its full
                // length.
                OutputStream out = session.openWrite("base", 0, apkFile.length());
                InputStream in = new FileInputStream(apkFile);
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                // fsync makes the session data durable before the stream is closed and the session
                // committed.
                session.fsync(out);
                out.close();
                in.close();

                Intent callbackIntent = new Intent(MainActivity.this,
                        InstallResultReceiver.class);
                callbackIntent.putExtra("fname", apkFile.getName());
                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                // On API 31+ the PendingIntent must be mutable so the installer can add its status
                // extras.
                if (Build.VERSION.SDK_INT >= 31) flags |= PendingIntent.FLAG_MUTABLE;
                PendingIntent pi2 = PendingIntent.getBroadcast(MainActivity.this,
                        sessionId, callbackIntent, flags);
                session.commit(pi2.getIntentSender());
                session.close();
            } catch (final Throwable t) {
                Log.e("MXUpd", "session install fail", t);
                // On any session failure the notice flag is cleared and the installing dialog
                // closed, then the system installer is tried with a provider URI, or a file URI if
                // none is available.
                runOnUiThread(new Runnable() { public void run() {
                    // session 安装失败：撤销成功公告，改走系统安装界面
                    try { NotifyBridge.prefs(MainActivity.this).edit().putBoolean("update_notice_pending", false).apply(); } catch (Exception ignore) {}
                    try { if (installDlg != null) { installDlg.dismiss(); installDlg = null; } } catch (Exception ignore) {}
                    Uri u = ApkShareProvider.uriForUpdate(apkFile.getName());
                    if (u == null) u = Uri.fromFile(apkFile);
                    promptInstallApk(u, apkFile.getName());
                }});
            }
        } }, "mx-install").start();
    }

    /**
     * 升级完成后的确认提示：update_notice_pending 置位时弹一次成功公告并清位。
     */
    private void maybeShowUpdateNotice() {
        try {
            SharedPreferences p = NotifyBridge.prefs(MainActivity.this);
            // The flag is cleared before the dialog appears, so the notice shows once even if the
            // dialog fails.
            if (!p.getBoolean("update_notice_pending", false)) return;
            p.edit().putBoolean("update_notice_pending", false).apply();
            UpdateDialogs.success(this, "猫信已升级到最新版本，立即体验全新功能。");
        } catch (Exception ignore) {}
    }

    // 安装前须先获得「安装未知来源应用」授权，未授权则引导去系统授权页，返回后在 onResume 继续安装。
    // 任何环节异常则打开系统下载列表兜底。
    void promptInstallApk(Uri uri, String fileName) {
        try {
            // Without permission the URI and name are stored for onResume and the user is sent to
            // the unknown-sources page; cancel keeps them stored.
            if (!getPackageManager().canRequestPackageInstalls()) {
                pendingInstallUri = uri;
                pendingInstallName = fileName;
                new AlertDialog.Builder(this)
                    .setTitle("允许安装应用")
                    .setMessage("安装下载的安装包需要开启「允许来自此来源的应用」权限。\n\n点击「去开启」→ 打开开关 → 返回后自动继续安装。")
                    .setPositiveButton("去开启", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int w) {
                            try {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                        Uri.parse("package:" + getPackageName()));
                                startActivity(intent);
                            } catch (Exception ignore) {}
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
                return;
            }
            // The name is kept for installApkNow's fallback, which builds a provider URI from it.
            pendingInstallName = fileName;
            installApkNow(uri);
        } catch (Exception e) {
            openDownloadsUi();
        }
    }

    private void installApkNow(Uri uri) {
        // 先直接以 ACTION_VIEW 打开安装包；失败则改用 ApkShareProvider 生成的 URI，再失败则打开下载列表。
        try {
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(uri, "application/vnd.android.package-archive");
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(install);
            return;
        } catch (Exception primary) {}
        try {
            // The fallback name is pendingInstallName when it ends in .apk, otherwise a cleaned
            // name built from the URI.
            Uri safUri = ApkShareProvider.uriFor(pendingInstallName != null && pendingInstallName.toLowerCase().endsWith(".apk")
                ? pendingInstallName : safeFileNameFromUrl(String.valueOf(uri)));
            if (safUri != null) {
                Intent install = new Intent(Intent.ACTION_VIEW);
                install.setDataAndType(safUri, "application/vnd.android.package-archive");
                install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(install);
                return;
            }
        } catch (Exception fallback) {}
        // Reached only when both install intents fail to start.
        openDownloadsUi();
    }

    private void openDownloadsUi() {
        try {
            // The last resort is the system downloads list plus a toast telling the user to
            // install from there.
            Intent dlList = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
            dlList.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(dlList);
            toastOnUiThread("下载已完成，请在下载列表点击安装");
        } catch (Exception ignore) {}
    }

    /** 取 URL 路径最后一段作为安全文件名：只保留字母、数字、. _ -，最长 80 字符，须以 .apk 结尾，否则用默认名。 */
    static String safeFileNameFromUrl(String url) {
        // Uri.getPath returns the decoded path, so for ".../dl/Mx App v2.apk" the last segment "Mx
        // App v2.apk" becomes "MxAppv2.apk" once the space is dropped.
        try {
            Uri uri = Uri.parse(url);
            String path = uri.getPath();
            if (path == null) return "maoxin-update.apk";
            int slash = path.lastIndexOf('/');
            String seg = slash >= 0 ? path.substring(slash + 1) : path;
            StringBuilder sb = new StringBuilder();
            for (char ch : seg.toCharArray()) {
                if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')
                    || (ch >= '0' && ch <= '9') || ch == '.' || ch == '_' || ch == '-') {
                    sb.append(ch);
                }
            }
            // Runs of dots collapse to one, so "a..apk" becomes "a.apk".
            String fname = sb.toString().replaceAll("\\.{2,}", ".").trim();
            // Names over 80 characters keep their last 80, so the .apk suffix survives the cut.
            if (fname.length() > 80) fname = fname.substring(fname.length() - 80);
            // An empty name or one not ending in .apk, checked case-insensitively, falls back to
            // the default name.
            if (fname.isEmpty() || !fname.toLowerCase().endsWith(".apk")) {
                return "maoxin-update.apk";
            }
            return fname;
        } catch (Exception ignore) {
            return "maoxin-update.apk";
        }
    }

    private void toastOnUiThread(final String msg) {
        // Posts to the UI thread so worker threads can call this directly.
        runOnUiThread(new Runnable() {
            @Override public void run() {
                Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static boolean isAllowedHost(String host) {
        if (host == null) return false;
        // Case-insensitive match on a listed domain or any subdomain of it; the leading dot in the
        // suffix means "xbackend.example" does not match. Null or empty hosts are rejected.
        String h = host.toLowerCase();
        return h.equals("backend.example") || h.endsWith(".backend.example")
                || h.equals("brand.example") || h.endsWith(".brand.example")
                || h.equals("chat.example") || h.endsWith(".chat.example");
    }

    /** Bridge 白名单判定：当前加载页面必须仍是 HTTPS 白名单域。 */
    public boolean isCurrentPageTrusted() {
        try {
            // Based on the last URL the WebViewClient recorded, so it returns false before the
            // first page and follows later navigations.
            String url = lastPageUrl;
            if (url == null) return false;
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            return "https".equals(scheme) && isAllowedHost(host);
        } catch (Exception e) {
            return false;
        }
    }

    private void requestRuntimePermissions() {
        try {
            // Asked once at every boot, right after the WebView is built.
            String[] perms = new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            };
            requestPermissions(perms, REQ_PERM);
        } catch (Exception ignore) {}
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // In an app that is already running the page has loaded, so the jump is applied at once
        // rather than stored in pendingJump.
        String jump = intent != null ? intent.getStringExtra("jump") : null;
        if (intent != null) CallIncoming.acceptArrived(this, intent.getStringExtra(CallIncoming.EXTRA_ACCEPT));
        if (jump != null) applyJump(jump);
    }

    private void applyJump(final String jump) {
        // The jump runs 800 ms later on the UI thread; if the page does not confirm it, the
        // WebView is rebuilt and the jump retried after the reload.
        if (web == null || jump == null) return;
        // 返回 true=H5 已接管深链；否则重建 WebView，加载完成后再跳。
        web.postDelayed(new Runnable() {
            @Override public void run() {
                try {
                    // Quotes and backslashes are removed because the fragment is spliced into a
                    // single-quoted JS string literal.
                    String safe = jump.replace("'", "").replace("\"", "").replace("\\", "");
                    // "mx:chat/42" becomes "/chat/42", which is passed to window.__mxDeepLink when
                    // present or otherwise set as location.hash "#/chat/42".
                    if (safe.startsWith("mx:")) safe = safe.substring(3);
                    if (!safe.startsWith("/")) safe = "/" + safe;
                    final String frag = safe;
                    String js = "(function(){try{var d=window.__mxDeepLink;if(d){d('" + frag
                            + "');return true}location.hash='#" + frag + "';return true}catch(e){return false}})()";
                    web.evaluateJavascript(js, new ValueCallback<String>() {
                        @Override public void onReceiveValue(String value) {
                            // The script returns the string "true" on success; a null result from
                            // a dead renderer or "false" from a thrown error stores the jump and
                            // rebuilds, unless a rebuild is already running.
                            if ((value == null || !Boolean.parseBoolean(value)) && !rebuildingWeb) {
                                pendingJump = jump;
                                rebuildWebView("jump_dead");
                            }
                        }
                    });
                } catch (Exception ignore) {}
            }
        }, 800);
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history and then moves the task to the background, so the
        // activity and its page survive.
        if (web != null && web.canGoBack()) {
            web.goBack();
        } else {
            moveTaskToBack(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A single pick comes as getData and a multiple pick as ClipData; cancellation, or a
        // ClipData with no URIs, returns null to the page.
        if (requestCode == REQ_FILE && fileCallback != null) {
            Uri[] results = null;
            if (resultCode == Activity.RESULT_OK && data != null) {
                if (data.getData() != null) {
                    results = new Uri[]{data.getData()};
                } else if (data.getClipData() != null) {
                    ClipData clip = data.getClipData();
                    ArrayList<Uri> list = new ArrayList<>();
                    for (int i = 0; i < clip.getItemCount(); i++) {
                        Uri u = clip.getItemAt(i).getUri();
                        if (u != null) list.add(u);
                    }
                    results = list.isEmpty() ? null : list.toArray(new Uri[0]);
                }
            }
            fileCallback.onReceiveValue(results);
            fileCallback = null;
            return;
        }
        // A missing or cancelled scan returns an empty string; JSONObject.quote turns the text
        // into a JS string literal before dispatchJs splices it in.
        if (requestCode == REQ_SCAN) {
            String text = "";
            if (resultCode == Activity.RESULT_OK && data != null) {
                text = data.getStringExtra("text");
                if (text == null) text = "";
            }
            // Safely pass scan result into WebView JS.
            String arg = JSONObject.quote(text);
            dispatchJs("__qymScanResult", arg);
            return;
        }
        // Photo results go back to the same CameraBridge instance that was bound to the WebView.
        if (requestCode == REQ_PHOTO) {
            cameraBridge.onResult(resultCode == Activity.RESULT_OK, data);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration in onStart is paired with removal in onStop, both only on API 34+.
        if (Build.VERSION.SDK_INT >= 34) ScreenCaptureWatch.register(this);
    }

    @Override
    protected void onStop() {
        if (Build.VERSION.SDK_INT >= 34) ScreenCaptureWatch.unregister(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before super.onDestroy, while the activity is still valid.
        if (web != null) web.destroy();
        if (mainWd != null) mainWd.interrupt();
        super.onDestroy();
    }
}
