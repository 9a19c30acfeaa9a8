/*
 * Runs a broadcaster screen that shows a camera preview, pushes it to a stream URL and overlays
 * chat rows, gift effects and a viewer count. The flow is strictly ordered: permissions, then the
 * license from assets, then a preview SurfaceView, then pusher init and preview, and pushing
 * starts only when the user taps the main button. Chat polling starts only from the onPushStarted
 * callback, and a background thread feeds batches to the UI thread. Gift rows and full-screen
 * effects pull icons and frame sequences over HTTP into two LRU caches. State changes are reported
 * as JSON strings through dispatchEvent.
 */
package cn.evvaza.maoxin;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alivc.live.pusher.AlivcFpsEnum;
import com.alivc.live.pusher.AlivcLiveBase;
import com.alivc.live.pusher.AlivcLivePushCameraTypeEnum;
import com.alivc.live.pusher.AlivcLivePushConfig;
import com.alivc.live.pusher.AlivcLivePushError;
import com.alivc.live.pusher.AlivcLivePushErrorListener;
import com.alivc.live.pusher.AlivcLivePushInfoListener;
import com.alivc.live.pusher.AlivcLivePushNetworkListener;
import com.alivc.live.pusher.AlivcLivePushStatsInfo;
import com.alivc.live.pusher.AlivcLivePusher;
import com.alivc.live.pusher.AlivcPreviewOrientationEnum;
import com.alivc.live.pusher.AlivcResolutionEnum;
import com.aliyun.common.AlivcLicense;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 视频开播页：预览 + 开始/结束、翻转、静音、关闭 + 实时弹幕 + 礼物特效 + 在线人数。
 * 预览 Surface 就绪后才初始化推流引擎并启动预览。
 */
public class LiveActivity extends Activity {

  /**
   * Points at the live activity from onCreate until onDestroy, so the static helpers below can
   * reach it from other classes; null means no live screen exists.
   */
  private static volatile LiveActivity instance;

  /**
   * Static stop request usable from any thread: it hops to the UI thread and does nothing when no
   * instance is alive.
   */
  public static void requestStop() {
    final LiveActivity a = instance;
    if (a != null) a.runOnUiThread(new Runnable() { public void run() { a.stopPushAndFinish(); } });
  }
  /**
   * Reports the current instance's pushing flag, or false when there is no instance.
   */
  public static boolean isPushing() {
    LiveActivity a = instance;
    return a != null && a.pushing;
  }

  private FrameLayout previewContainer;
  private SurfaceView previewSurfaceView;
  private LinearLayout danmakuBox;
  private ImageView giftFxImage;
  private TextView  giftFxView;
  private TextView  viewerCountView;

  private Button btnMain, btnMute;

  /**
   * Null until initPusher succeeds and again after onDestroy; every user action checks it before
   * calling into the SDK.
   */
  private AlivcLivePusher pusher;
  private String pushUrl = "";
  private String titleText = "";
  private boolean muted;
  /**
   * Set as soon as startPushAsync returns without throwing, not when the SDK confirms, and cleared
   * only by stopPushAndFinish.
   */
  private boolean pushing;
  /**
   * Set only when the license callback reports ok; togglePush refuses to push without it.
   */
  private boolean licenseOk;

  // 弹幕轮询
  private volatile boolean danmakuRun;
  /**
   * A non-null value marks the poller as started, so a second startDanmaku call (for example after
   * a push restart) does not spawn another thread.
   */
  private Thread danmakuThread;
  private String danmakuToken = "";
  private int danmakuRoomId = 0;
  /**
   * Cursor of the highest message id seen so far; each poll sends it as sinceId so the server
   * returns only newer rows.
   */
  private long danmakuSinceId = 0;

  // 礼物图标缓存（内存 LRU，按图标目录）
  private final android.util.LruCache<String, android.graphics.drawable.BitmapDrawable> iconCache =
      new android.util.LruCache<String, android.graphics.drawable.BitmapDrawable>(8) {};
  // 全屏礼物帧动画缓存（按动画目录）
  private final android.util.LruCache<String, android.graphics.drawable.AnimationDrawable> fxCache =
      new android.util.LruCache<String, android.graphics.drawable.AnimationDrawable>(2) {};
  /**
   * Holds the directory of the frame animation on screen and is reset to empty when the hide fade
   * completes.
   */
  private String fxPlayingDir = "";
  /**
   * The single pending hide task; scheduleFxHide replaces it so only the latest effect's timer
   * fires.
   */
  private Runnable giftFxHide;

  /**
   * Common base for the chat API, the gift icons and the gift frame sequences.
   */
  private static String mainBase() { return "https://live.example/"; }

  /** 礼物名 → 图标/动画目录（鲜花/荧光棒/月饼/跑车/飞机/火箭）。 */
  private static String iconDir(String name) {
    // Any other name returns null, which callers treat as "no icon" and as a fall back to the
    // emoji effect.
    if ("鲜花".equals(name)) return "flower";
    if ("荧光棒".equals(name)) return "glowstick";
    if ("月饼".equals(name)) return "mooncake";
    if ("跑车".equals(name)) return "car";
    if ("飞机".equals(name)) return "plane";
    if ("火箭".equals(name)) return "rocket";
    return null;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Missing extras come back as null; buildUi handles a null title, and startDanmaku skips
    // polling for a null token or roomId 0.
    pushUrl   = getIntent().getStringExtra("url");
    titleText = getIntent().getStringExtra("title");
    danmakuToken  = getIntent().getStringExtra("token");
    danmakuRoomId = getIntent().getIntExtra("roomId", 0);
    // Set before the UI is built so requestStop works even while permissions or the license are
    // still pending.
    instance = this;
    buildUi();
    // Without both camera and microphone permission nothing past the UI is initialised until
    // onRequestPermissionsResult.
    if (!hasPerms()) {
      requestPermissions(new String[]{
          android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO
      }, 2004);
    } else initLicenseThenPusher();
  }

  private boolean hasPerms() {
    return checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        && checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
  }

  @Override
  public void onRequestPermissionsResult(int rq, String[] perms, int[] grant) {
    super.onRequestPermissionsResult(rq, perms, grant);
    // Checks permissions again rather than trusting the grant array, so a partial grant still
    // lands in the error dialog.
    if (rq == 2004) {
      if (hasPerms()) initLicenseThenPusher();
      else showError("缺少相机/麦克风权限",
          "直播开播需要相机和麦克风权限。\n请到 系统设置→应用→猫信→权限 手动开启后重进本页。");
    }
  }

  private void buildUi() {
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(0xFF000000);

    previewContainer = new FrameLayout(this);
    // Stays empty until the license passes; setupPreviewThenInit adds the SurfaceView here,
    // beneath every overlay added later.
    root.addView(previewContainer,
        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

    // LIVE 标题浮层
    LinearLayout topBar = new LinearLayout(this);
    topBar.setOrientation(LinearLayout.HORIZONTAL);
    topBar.setGravity(Gravity.CENTER_VERTICAL);
    android.graphics.drawable.GradientDrawable tbg = new android.graphics.drawable.GradientDrawable();
    tbg.setColor(0x61000000); tbg.setCornerRadius(dp(22));
    topBar.setBackground(tbg);
    topBar.setPadding(dp(14), dp(8), dp(14), dp(8));
    TextView tt = new TextView(this);
    tt.setTextColor(0xFFFFFFFF); tt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    tt.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
    tt.setText((titleText != null && !titleText.isEmpty()) ? titleText : "直播");
    TextView lv = new TextView(this);
    lv.setTextColor(0xFFFF5B5B); lv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
    lv.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
    lv.setText(" ● LIVE");
    topBar.addView(tt); topBar.addView(lv);
    FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
    tlp.leftMargin = dp(10); tlp.topMargin = dp(34);
    root.addView(topBar, tlp);

    // 在线人数（右上）：每轮询一次刷新
    viewerCountView = new TextView(this);
    viewerCountView.setTextColor(0xFFFFFFFF);
    viewerCountView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
    android.graphics.drawable.GradientDrawable vbg = new android.graphics.drawable.GradientDrawable();
    vbg.setColor(0x59000000); vbg.setCornerRadius(dp(22));
    viewerCountView.setBackground(vbg);
    viewerCountView.setPadding(dp(12), dp(4), dp(12), dp(4));
    viewerCountView.setText("👥 0");
    FrameLayout.LayoutParams vlp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
    vlp.rightMargin = dp(10); vlp.topMargin = dp(38);
    root.addView(viewerCountView, vlp);

    // 底栏：开始/结束直播 / 翻转 / 静音 / 关闭
    LinearLayout bar = new LinearLayout(this);
    bar.setOrientation(LinearLayout.HORIZONTAL);
    bar.setGravity(Gravity.CENTER);
    bar.setBackgroundColor(0x88000000);
    // Applied to every bar child after they are added.
    int pad = dp(12);
    btnMain = mkBtn("开始直播", 0xFF04D66A);
    btnMain.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { togglePush(); } });
    Button btnFlip = mkBtn("翻转", 0xFF444444);
    btnFlip.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) { if (pusher != null) try { pusher.switchCamera(); } catch (Exception e) {} }
    });
    btnMute = mkBtn("静音", 0xFF444444);
    btnMute.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        muted = !muted;
        if (pusher != null) try { pusher.setMute(muted); } catch (Exception e) {}
        btnMute.setText(muted ? "取消静音" : "静音");
      }
    });
    Button btnClose = mkBtn("✕", 0xFFB03A2E);
    btnClose.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) { stopPushAndFinish(); }
    });
    // Weights total 5.2, so the main button takes about 46% of the bar width and the close button
    // about 15%.
    bar.addView(btnMain,  new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2.4f));
    bar.addView(btnFlip,  new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
    bar.addView(btnMute,  new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
    bar.addView(btnClose, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.8f));
    for (int i = 0; i < bar.getChildCount(); i++) bar.getChildAt(i).setPadding(pad, pad, pad, pad);
    FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
    root.addView(bar, blp);

    // 左侧弹幕流
    danmakuBox = new LinearLayout(this);
    danmakuBox.setOrientation(LinearLayout.VERTICAL);
    danmakuBox.setGravity(Gravity.START);
    // Chat rows are capped at 74% of the screen width; for example 1080 px gives 799 px.
    final FrameLayout.LayoutParams dmlp = new FrameLayout.LayoutParams(
        (int)(getResources().getDisplayMetrics().widthPixels * 0.74f), FrameLayout.LayoutParams.WRAP_CONTENT,
        Gravity.START | Gravity.BOTTOM);
    dmlp.leftMargin = dp(10);
    root.addView(danmakuBox, dmlp);

    // 弹幕区底边留在底栏上方（按底栏实测高度动态贴位）
    root.post(new Runnable() { public void run() {
      // The bar has no height until after the first layout pass, so the margin is set in a posted
      // runnable; a 150 px bar at density 3 gives 180 px.
      dmlp.bottomMargin = bar.getHeight() + dp(10);
      danmakuBox.setLayoutParams(dmlp);
    }});

    // 全屏礼物特效（emoji）+ 全屏礼物帧动画
    giftFxView = new TextView(this);
    giftFxView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 84);
    giftFxView.setGravity(Gravity.CENTER);
    giftFxView.setShadowLayer(12, 0, 4, 0x80000000);
    giftFxView.setVisibility(View.GONE);
    // Added after the chat box, so the full-screen effects draw above chat rows and the bar.
    root.addView(giftFxView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    giftFxImage = new ImageView(this);
    giftFxImage.setVisibility(View.GONE);
    giftFxImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
    int animSize = (int)(getResources().getDisplayMetrics().widthPixels * 0.85f);
    // The frame view is 85% of the width and 1.5 times as tall; 1080 px gives 918 by 1377 px, the
    // same size playFxAnim later sets again.
    root.addView(giftFxImage, new FrameLayout.LayoutParams(animSize, (int)(animSize * 1.5f), Gravity.CENTER));

    setContentView(root);
  }

  /**
   * Rounds toward zero; at density 2.75, dp(10) gives 27.
   */
  private int dp(int v) { return (int)(v * getResources().getDisplayMetrics().density); }

  // ============================ 弹幕 ============================

  private void startDanmaku() {
    // Polling needs both a token and a positive room id; otherwise chat and the viewer count stay
    // at their initial state.
    if (danmakuToken == null || danmakuToken.isEmpty() || danmakuRoomId <= 0) return;
    if (danmakuThread != null) return;
    danmakuRun = true;
    // The URL ends in "sinceId=" so each loop can append the current cursor.
    final String chatUrl = mainBase() + "api/live/rooms/" + danmakuRoomId + "/chat?sinceId=";
    danmakuThread = new Thread(new Runnable() { public void run() {
      // The loop ends when stopDanmaku clears the flag or the activity is finishing; both are
      // checked only once per 3-second cycle.
      while (danmakuRun && !isFinishing()) {
        try {
          // A failed request, a non-JSON body or a bad row throws into the catch below, and the
          // loop just waits for the next cycle.
          String body = httpGet(chatUrl + danmakuSinceId, danmakuToken);
          org.json.JSONObject resp = new org.json.JSONObject(body);
          final org.json.JSONArray arr = resp.optJSONArray("list");
          // An empty or missing list posts nothing, so the viewer count is refreshed only when new
          // messages arrive.
          if (arr != null && arr.length() > 0) {
            final java.util.List<String[]> nodes = new java.util.ArrayList<String[]>();
            String fxEmoji = null;
            String fxName  = null;
            for (int i = 0; i < arr.length(); i++) {
              org.json.JSONObject o = arr.getJSONObject(i);
              long id = o.optLong("id", 0);
              // Ids may arrive in any order; keeping the maximum stops a batch from moving the
              // cursor backwards.
              if (id > danmakuSinceId) danmakuSinceId = id;
              String type = o.optString("type", "");
              nodes.add(new String[]{ o.optString("nickname", ""), o.optString("content", ""), type });
              // Only the first gift in a batch triggers the full-screen effect; later gifts in the
              // same batch appear only as chat rows.
              if ("gift".equals(type) && fxEmoji == null) {
                String g = o.optString("content", "🎁");
                int sp = g.indexOf(' ');
                // Content is "emoji name"; "A 火箭" has its space at 1, so the emoji is "A" and the
                // name is "火箭". Without a space, or with a leading space, the whole string is used
                // as the emoji and the name stays null.
                if (sp > 0) { fxName  = g.substring(sp + 1); fxEmoji = g.substring(0, sp); }
                else        { fxEmoji = g; }
              }
            }
            // -1 stands for "no total in the response" and leaves the count text unchanged.
            final int total = resp.optInt("total", -1);
            final String fxF = fxEmoji;
            final String nameF = fxName;
            // Views may be touched only on the main thread, so the parsed batch is handed over as
            // plain string arrays.
            runOnUiThread(new Runnable() { public void run() {
              appendDanmaku(nodes);
              if (fxF != null) playGiftFx(fxF, nameF);
              if (total >= 0 && viewerCountView != null) viewerCountView.setText("👥 " + total);
            }});
          }
        } catch (Exception ignored) {}
        // A fixed 3 s pause follows every attempt, successful or not; an interrupt ends the
        // thread.
        try { Thread.sleep(3000); } catch (InterruptedException e) { break; }
      }
    }}, "mx-danmaku");
    danmakuThread.start();
  }

  /**
   * Clears the flag and drops the reference; the running thread exits at its next loop check.
   */
  private void stopDanmaku() { danmakuRun = false; danmakuThread = null; }

  private void appendDanmaku(java.util.List<String[]> nodes) {
    // Each node is {nickname, content, type}, as built by the poller.
    if (danmakuBox == null) return;
    for (int i = 0; i < nodes.size(); i++) {
      String[] d = nodes.get(i);
      // Gift rows get an orange-to-red gradient background; all other types get a translucent
      // black pill.
      boolean isGift = "gift".equals(d[2]);

      LinearLayout row = new LinearLayout(this);
      row.setOrientation(LinearLayout.HORIZONTAL);
      row.setGravity(Gravity.CENTER_VERTICAL);
      android.graphics.drawable.GradientDrawable rbg;
      if (isGift) {
        rbg = new android.graphics.drawable.GradientDrawable(
            android.graphics.drawable.GradientDrawable.Orientation.LEFT_RIGHT,
            new int[]{ 0xD6FF6A00, 0x4DFF3D3D });
      } else {
        rbg = new android.graphics.drawable.GradientDrawable();
        rbg.setColor(0x61000000);
      }
      rbg.setCornerRadius(dp(14));
      row.setBackground(rbg);
      row.setPadding(dp(12), dp(5), dp(12), dp(5));

      TextView nameTv = new TextView(this);
      nameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
      // Join notices show only the nickname in smaller, dimmer text and ignore the content.
      if ("enter".equals(d[2])) {
        nameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        nameTv.setTextColor(0xCCFFFFFF);
        nameTv.setText("👋 " + d[0] + " 来了");
      } else if (isGift) {
        nameTv.setTextColor(0xFFFFE9C9);
        nameTv.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        String content = d[1];
        // Parsed the same way as in the poller, except that when there is no space the whole
        // content becomes the gift name shown after "送出".
        int gsp = content.indexOf(' ');
        String emojiPart = gsp > 0 ? content.substring(0, gsp) : null;
        String giftName = gsp > 0 ? content.substring(gsp + 1) : content;
        android.text.SpannableStringBuilder gsb = new android.text.SpannableStringBuilder(d[0]);
        gsb.setSpan(new android.text.style.ForegroundColorSpan(0xFFFFD35C), 0, gsb.length(), 0);
        gsb.append(" 送出 ").append(giftName);
        nameTv.setText(gsb);
        // 左侧加礼物小图标（内存缓存无则异步下载）
        ImageView iconView = new ImageView(this);
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(dp(17), dp(17));
        ilp.rightMargin = dp(5);
        // Looks up the cache synchronously first, so a cached icon is in place before the row is
        // shown.
        loadGiftIcon(giftName, iconView);
        if (iconView.getDrawable() != null) {
          // 缓存命中，直接加
          row.addView(iconView, ilp);
        } else {
          // 后台下载，完成后才显示图标
          loadGiftIconAsync(giftName, iconView, row, ilp);
        }
      } else {
        android.text.SpannableStringBuilder sb = new android.text.SpannableStringBuilder(d[0] + "：");
        sb.setSpan(new android.text.style.ForegroundColorSpan(0xFFFFD35C), 0, sb.length(), 0);
        sb.setSpan(new android.text.style.StyleSpan(android.graphics.Typeface.BOLD), 0, sb.length(), 0);
        int start = sb.length(); sb.append(d[1]);
        sb.setSpan(new android.text.style.ForegroundColorSpan(0xFFFFFFFF), start, sb.length(), 0);
        nameTv.setText(sb);
      }
      row.addView(nameTv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

      LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      rlp.bottomMargin = dp(6);
      // After the batch is added, the oldest rows are removed until only 8 remain.
      danmakuBox.addView(row, rlp);
    }
    while (danmakuBox.getChildCount() > 8) danmakuBox.removeViewAt(0);

    // 最新消息不透明；越老越往上、越透明（但保留可读）
    int n = danmakuBox.getChildCount();
    for (int i = 0; i < n; i++) {
      View c = danmakuBox.getChildAt(i);
      // 越往上(i 越小)越透明；最底（最新）是 newest
      float targetAlpha = Math.max(0.30f, 1.0f - (n - 1 - i) * 0.12f);
      // Only the bottom row slides up 14 dp and fades in over 350 ms; with an empty batch no row
      // animates.
      if (i == n - 1 && nodes.size() > 0) {
        // 最新一条：从下方淡入浮上来
        c.setAlpha(0f);
        c.setTranslationY(dp(14));
        c.animate().alpha(targetAlpha).translationY(0f)
            .setDuration(350).start();
      } else {
        // 老消息直接归位 + 逐条变淡
        c.animate().cancel();
        c.setAlpha(targetAlpha);
        c.setTranslationY(0f);
      }
    }
  }

  // ============================ 礼物图标 ============================

  /** 从内存缓存取礼物小图标。 */
  private void loadGiftIcon(final String giftName, final ImageView iv) {
    // Unknown gift names have no icon and leave the ImageView empty, so the caller goes on to the
    // async path, which also returns at once.
    final String dir = iconDir(giftName);
    if (dir == null) return;
    // 内存缓存命中
    android.graphics.drawable.BitmapDrawable cached = iconCache.get(dir);
    // Cache keys are directory names, not gift names, so at most 8 distinct icons stay in memory.
    if (cached != null) iv.setImageDrawable(cached);
  }
  /** 异步下载礼物 PNG 图标。只在内存缓存未命中时调用。 */
  private void loadGiftIconAsync(String giftName, final ImageView iv, final LinearLayout row,
                                  final LinearLayout.LayoutParams ilp) {
    // Each cache miss starts its own download thread; several rows with the same uncached gift
    // each fetch the icon separately.
    final String dir = iconDir(giftName);
    if (dir == null) return;
    new Thread(new Runnable() { public void run() {
      try {
        // The icon file is named after the directory, for example "rocket.png" under the gift
        // path.
        HttpURLConnection c = (HttpURLConnection) new URL(mainBase() + "gift/" + dir + ".png").openConnection();
        try {
          c.setConnectTimeout(4000); c.setReadTimeout(4000);
          android.graphics.Bitmap bm = BitmapFactory.decodeStream(c.getInputStream());
          if (bm != null) {
            final android.graphics.drawable.BitmapDrawable bd = new android.graphics.drawable.BitmapDrawable(getResources(), bm);
            // The icon is cached before the UI hop, so later rows can hit the cache even if this
            // row has been discarded.
            iconCache.put(dir, bd);
            runOnUiThread(new Runnable() { public void run() {
              // The row may have been trimmed out of the chat box while downloading; in that case
              // the icon is cached but not attached.
              if (row.getParent() != null) {
                iv.setImageDrawable(bd);
                // Inserted at index 0 so the icon sits left of the text, and only if the view is
                // not already attached.
                if (iv.getParent() == null) row.addView(iv, 0, ilp);
              }
            }});
          }
        } finally { c.disconnect(); }
      } catch (Exception ignored) {}
    }}, "mx-gift-icon").start();
  }

  // ============================ 全屏礼物特效（帧动画） ============================

  private static int fxFrameCount(String dir) { return ("flower".equals(dir) || "mooncake".equals(dir)) ? 6 : 30; }

  /** 串行加载 WebP 帧序列 → AnimationDrawable 缓存。 */
  private android.graphics.drawable.AnimationDrawable loadFxFrames(String dir, int nFrames) {
    // Cache hits return the same AnimationDrawable object, so a replay restarts that shared
    // instance.
    android.graphics.drawable.AnimationDrawable anim = fxCache.get(dir);
    if (anim != null) return anim;
    try {
      String base = mainBase() + "gift/frames/" + dir + "/";
      anim = new android.graphics.drawable.AnimationDrawable();
      anim.setOneShot(true);
      // 目标总时长约 1.8 秒，每帧不少于 130ms
      int frameDur = Math.max(130, Math.round(1800f / nFrames));
      for (int i = 0; i < nFrames; i++) {
        // Frame files are f00.webp, f01.webp and so on up to nFrames-1, requested one after
        // another.
        HttpURLConnection c = (HttpURLConnection) new URL(base + String.format(java.util.Locale.US, "f%02d.webp", i)).openConnection();
        try {
          c.setConnectTimeout(4000); c.setReadTimeout(6000);
          BitmapFactory.Options opts = new BitmapFactory.Options();
          // RGB_565 uses two bytes per pixel instead of four, at the cost of the alpha channel.
          opts.inPreferredConfig = android.graphics.Bitmap.Config.RGB_565;
          android.graphics.Bitmap bm = BitmapFactory.decodeStream(c.getInputStream(), null, opts);
          // A single undecodable frame drops the whole sequence without caching it, so the next
          // gift of that kind tries all frames again.
          if (bm == null) return null; // 加载失败直接放弃
          anim.addFrame(new android.graphics.drawable.BitmapDrawable(getResources(), bm), frameDur);
        } finally { c.disconnect(); }
      }
      // Only complete sequences are cached, and the cache keeps two directories at most.
      fxCache.put(dir, anim);
      return anim;
    } catch (Exception e) { return null; }
  }

  /**
   * The single-argument overload passes no name, so it always shows the emoji effect.
   */
  private void playGiftFx(String emoji) { playGiftFx(emoji, null); }
  private void playGiftFx(String emoji, String giftName) {
    if (giftFxView == null) return;
    // One main-thread Handler is used both to post the loaded animation and to schedule its hide.
    final Handler h = new Handler(getMainLooper());
    String dir = giftName != null ? iconDir(giftName) : null;
    // Known gifts with a cached sequence play at once; known gifts without a cache load in the
    // background; unknown gifts show the emoji.
    android.graphics.drawable.AnimationDrawable cached = dir != null ? fxCache.get(dir) : null;

    // 缓存命中：直接播帧动画
    if (dir != null && cached != null) {
      playFxAnim(h, dir, cached);
      return;
    }

    // 未知礼物：显示 emoji
    if (dir == null) { showEmojiFx(h, emoji); return; }

    // 后台加载帧序列
    final String fxDir = dir;
    // If loading fails, the effect for this gift is silently skipped; no emoji is shown as a
    // fallback.
    new Thread(new Runnable() { public void run() {
      final android.graphics.drawable.AnimationDrawable a = loadFxFrames(fxDir, fxFrameCount(fxDir));
      if (a == null) return;
      h.post(new Runnable() { public void run() {
        playFxAnim(h, fxDir, a);
      }});
    }}, "mx-fx-frames").start();
  }

  /** 播放 emoji 全屏特效。 */
  private void showEmojiFx(Handler h, String emoji) {
    // Hides the frame view first so an emoji never overlaps a running frame animation.
    giftFxImage.setVisibility(View.GONE);
    giftFxView.setText(emoji);
    giftFxView.setVisibility(View.VISIBLE);
    giftFxView.animate().scaleX(1.15f).scaleY(1.15f).setDuration(200).start();
    // The emoji stays 2 s, then scheduleFxHide fades it out over 300 ms.
    scheduleFxHide(h, 2000);
  }

  /** 播放帧动画。 */
  private void playFxAnim(Handler h, String dir, android.graphics.drawable.AnimationDrawable anim) {
    // Records the playing directory; the hide task's end action resets it to empty.
    fxPlayingDir = dir;
    // 隐藏 emoji fx，显示动画 ImageView
    giftFxView.setVisibility(View.GONE);
    // Restores full opacity, which an earlier hide fade may have left at 0.
    giftFxImage.setAlpha(1f);
    giftFxImage.setVisibility(View.VISIBLE);
    int sz = (int)(getResources().getDisplayMetrics().widthPixels * 0.85f);
    if (giftFxImage.getLayoutParams() != null) {
      giftFxImage.getLayoutParams().width = sz;
      giftFxImage.getLayoutParams().height = (int)(sz * 1.5f);
      giftFxImage.requestLayout();
    }
    giftFxImage.setImageDrawable(anim);
    // The drawable is one-shot, so it stops on its last frame until the hide fade removes it.
    anim.start();
    // 动画结束时间 = 各帧时长之和
    int total = 0;
    // Sums the per-frame durations; 30 frames at 130 ms give 3900 ms, plus the 600 ms below makes
    // 4500 ms before the fade.
    for (int i = 0; i < anim.getNumberOfFrames(); i++) total += anim.getDuration(i);
    total += 600; // 多留点时间让最后一帧露出
    scheduleFxHide(h, total);
  }

  /** 安排隐藏（淡出）。 */
  private void scheduleFxHide(Handler h, long delay) {
    // Cancels the previous pending hide, so a new effect is not cut short by an older timer.
    if (giftFxHide != null) h.removeCallbacks(giftFxHide);
    giftFxHide = new Runnable() { public void run() {
      // Shared by both fades, so it may run twice; it only resets visibility, alpha, scale and
      // fxPlayingDir, so a second run changes nothing.
      Runnable onDone = new Runnable() { public void run() {
        giftFxView.setVisibility(View.GONE); giftFxImage.setVisibility(View.GONE);
        giftFxView.setAlpha(1f); giftFxView.setScaleX(1f); giftFxView.setScaleY(1f);
        fxPlayingDir = "";
      }};
      // Both views fade even if one is already hidden, so either effect type is cleared by the
      // same task.
      giftFxView.animate().alpha(0f).setDuration(300).withEndAction(onDone).start();
      giftFxImage.animate().alpha(0f).setDuration(300).withEndAction(onDone).start();
    }};
    h.postDelayed(giftFxHide, delay);
  }

  /**
   * Sends the token as a Bearer header with 5 s connect and read timeouts; HttpURLConnection
   * throws on an error status, and the poller's catch absorbs that.
   */
  private String httpGet(String url, String token) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    try {
      c.setRequestProperty("Authorization", "Bearer " + token);
      c.setConnectTimeout(5000); c.setReadTimeout(5000);
      InputStream in = c.getInputStream();
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      byte[] buf = new byte[4096]; int n;
      while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
      in.close();
      // The body is read to end of stream before being decoded as UTF-8, so multi-byte text split
      // across buffers stays intact.
      return new String(bos.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
    } finally { c.disconnect(); }
  }

  /**
   * Setting a plain background color replaces the platform button styling; setAllCaps(false) keeps
   * the Chinese and symbol labels as written.
   */
  private Button mkBtn(String text, int bg) {
    Button b = new Button(this);
    b.setText(text);
    b.setTextColor(0xFFFFFFFF);
    b.setBackgroundColor(bg);
    b.setAllCaps(false);
    return b;
  }

  // ============================ 推流初始化 ============================

  /** 读 assets/live_license_key.txt，内容过短视为未配置。 */
  private String readLicenseKey() {
    // The key file comes from the app's assets; any read failure, including a missing file, yields
    // null.
    try (java.io.InputStream is = getAssets().open("live_license_key.txt")) {
      // Only one read of up to 512 bytes is made; an empty file returns -1, which Math.max turns
      // into an empty string.
      byte[] b = new byte[512]; int n = is.read(b);
      String s = new String(b, 0, Math.max(n, 0), java.nio.charset.StandardCharsets.UTF_8).trim();
      // After trimming, 8 characters or fewer count as "not configured" and return null.
      return s.length() > 8 ? s : null;
    } catch (Exception e) { return null; }
  }

  private void initLicenseThenPusher() {
    String key = readLicenseKey();
    if (key == null) {
      toast("缺 License：assets/live_license_key.txt 未配置");
      // The error event is dispatched before finish so listeners learn why the screen closed.
      dispatchEvent("error", "no-license-key");
      finish();
      return;
    }
    // The config result is posted to the UI thread because setupPreviewThenInit creates views.
    AlivcLicense.configLicense(getApplicationContext(), key, null,
        new AlivcLicense.LicenseCallback() {
          public void onConfigResult(final boolean ok, final String msg) {
            runOnUiThread(new Runnable() { public void run() {
              if (ok) { licenseOk = true; setupPreviewThenInit(); }
              else    { showError("License 校验失败", "configLicense 回调 ok=false\nmsg: " + msg); }
            }});
          }
          // showError posts its dialog to the UI thread by itself, so this callback calls it
          // directly; success is ignored.
          public void onCheckResult(final boolean ok, final String msg) {
            if (!ok) {
              showError("License 后置校验失败", "onCheckResult ok=false\nmsg: " + msg);
            }
          }
        });
  }

  /** 预览 Surface 就绪后再 init 引擎并启动预览。 */
  private void setupPreviewThenInit() {
    // Created only after the license passes, so no preview surface exists before that.
    previewSurfaceView = new SurfaceView(this);
    previewContainer.addView(previewSurfaceView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    // A one-element array lets the callback and the direct check below share the flag, so
    // initPusher runs exactly once.
    final boolean[] started = {false};
    SurfaceHolder surfaceHolder = previewSurfaceView.getHolder();
    surfaceHolder.addCallback(new SurfaceHolder.Callback() {
      @Override public void surfaceCreated(SurfaceHolder holder) {
        if (started[0]) return;
        started[0] = true;
        toast("预览Surface就绪，启动引擎…");
        initPusher();
      }
      @Override public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {}
      @Override public void surfaceDestroyed(SurfaceHolder holder) {}
    });
    // Covers a surface that is already valid, for which surfaceCreated may not fire again.
    if (surfaceHolder.getSurface() != null && surfaceHolder.getSurface().isValid() && !started[0]) {
      started[0] = true;
      initPusher();
    }
  }

  private void initPusher() {
    try {
      // Registers the SDK before any pusher objects are created.
      AlivcLiveBase.registerSDK();
      AlivcLivePushConfig cfg = new AlivcLivePushConfig();
      // 1080p at 30 fps with a 5000 target and an 800 minimum bitrate, no B-frames, portrait
      // preview, and the back camera with autofocus.
      cfg.setResolution(AlivcResolutionEnum.RESOLUTION_1080P);
      cfg.setFps(AlivcFpsEnum.FPS_30);
      cfg.setTargetVideoBitrate(5000);
      cfg.setMinVideoBitrate(800);
      cfg.setBFrames(0);
      cfg.setPreviewOrientation(AlivcPreviewOrientationEnum.ORIENTATION_PORTRAIT);
      cfg.setCameraType(AlivcLivePushCameraTypeEnum.CAMERA_TYPE_BACK);
      cfg.setAutoFocus(true);
      pusher = new AlivcLivePusher();
      pusher.init(this, cfg);
      pusher.setLivePushInfoListener(pushInfoListener);
      pusher.setLivePushErrorListener(pushErrorListener);
      pusher.setLivePushNetworkListener(pushNetworkListener);
      // The preview starts asynchronously; onPreviewStarted confirms it, and errors reach
      // pushErrorListener.
      pusher.startPreviewAsync(previewSurfaceView);
    } catch (Exception e) {
      showError("推流初始化失败", fullStackTrace(e));
    }
  }

  private void togglePush() {
    if (!pushing) {
      // Both the pusher and the license flag must be ready; before that only a toast appears.
      if (pusher == null || !licenseOk) { toast("推流未就绪"); return; }
      // pushUrl comes straight from the intent extra; the button switches to "结束直播" as soon as
      // this call returns.
      try { pusher.startPushAsync(pushUrl); }
      catch (Exception e) { showError("推流失败", fullStackTrace(e)); return; }
      btnMain.setText("结束直播");
      btnMain.setBackgroundColor(0xFFB03A2E);
      pushing = true;
    } else {
      stopPushAndFinish();
    }
  }

  /**
   * Used by the close button, the end-live button and requestStop; it always finishes the
   * activity, even when no push ran.
   */
  private void stopPushAndFinish() {
    // stopPush is called only while pushing; any SDK exception is swallowed so finish still
    // happens.
    try { if (pusher != null && pushing) pusher.stopPush(); } catch (Exception ignored) {}
    pushing = false;
    // The "stopped" event is sent without a message, because dispatchEvent omits empty messages.
    dispatchEvent("stopped", "");
    finish();
  }

  /** 经 LiveEventBus 派发开播端状态事件。 */
  private void dispatchEvent(String type, String message) {
    // Builds a JSON string such as {"type":"error","message":"connect-fail"} and passes it to
    // LiveEventBus.dispatch; JSON or dispatch failures are swallowed.
    try {
      org.json.JSONObject o = new org.json.JSONObject();
      o.put("type", type);
      if (message != null && message.length() > 0) o.put("message", message);
      LiveEventBus.dispatch(o.toString());
    } catch (Exception ignored) {}
  }

  // ============================ 推流回调 ============================

  private final AlivcLivePushInfoListener pushInfoListener = new AlivcLivePushInfoListener() {
    // Preview success is reported as type "preview" with message "started".
    public void onPreviewStarted(AlivcLivePusher p) { toast("相机预览已启动"); dispatchEvent("preview", "started"); }
    public void onPreviewStopped(AlivcLivePusher p) {}
    public void onFirstFramePreviewed(AlivcLivePusher p) {}
    // Chat polling begins here, only after the SDK confirms the push, not when the button is
    // tapped.
    public void onPushStarted(AlivcLivePusher p) { toast("推流已开始，观众可观看"); dispatchEvent("started", ""); startDanmaku(); }
    public void onPushPaused(AlivcLivePusher p) {}
    public void onPushResumed(AlivcLivePusher p) {}
    public void onPushStopped(AlivcLivePusher p) { toast("推流已停止"); }
    public void onPushRestarted(AlivcLivePusher p) { toast("已恢复推流"); }
    public void onFirstFramePushed(AlivcLivePusher p) { toast("画面已推出"); }
    public void onDropFrame(AlivcLivePusher p, int a, int b) {}
    public void onAdjustBitrate(AlivcLivePusher p, int a, int b) {}
    public void onAdjustFps(AlivcLivePusher p, int a, int b) {}
    public void onPushStatistics(AlivcLivePusher p, AlivcLivePushStatsInfo s) {}
  };

  private final AlivcLivePushErrorListener pushErrorListener = new AlivcLivePushErrorListener() {
    // Shows the error enum's name in the dialog, or "null" when none is given.
    public void onSystemError(AlivcLivePusher p, AlivcLivePushError e) {
      showError("推流系统错误", "onSystemError code: " + (e != null ? e.name() : "null"));
    }
    public void onSDKError(AlivcLivePusher p, AlivcLivePushError e) {
      showError("推流SDK错误", "onSDKError code: " + (e != null ? e.name() : "null"));
    }
  };

  private final AlivcLivePushNetworkListener pushNetworkListener = new AlivcLivePushNetworkListener() {
    // Network callbacks only toast or dispatch events; none of them change pushing or the pusher.
    public void onNetworkPoor(AlivcLivePusher p) { toast("网络不佳，已自动降画质"); }
    public void onNetworkRecovery(AlivcLivePusher p) {}
    public void onReconnectStart(AlivcLivePusher p) {}
    public void onReconnectFail(AlivcLivePusher p) { toast("重连失败，请检查网络"); }
    public void onReconnectSucceed(AlivcLivePusher p) { toast("已恢复推流"); }
    public void onSendMessage(AlivcLivePusher p) {}
    public void onPacketsLost(AlivcLivePusher p) {}
    public void onConnectionLost(AlivcLivePusher p) { dispatchEvent("error", "connection-lost"); }
    public void onSendDataTimeout(AlivcLivePusher p) { dispatchEvent("error", "send-timeout"); }
    public void onConnectFail(AlivcLivePusher p) { toast("连接推流服务器失败"); dispatchEvent("error", "connect-fail"); }
    // Toasts, dispatches an "auth-overdue" error event and returns null.
    public String onPushURLAuthenticationOverdue(AlivcLivePusher p) {
      toast("推流鉴权即将过期");
      dispatchEvent("error", "auth-overdue");
      return null;
    }
  };

  // ============================ 工具 ============================

  private void toast(final String s) {
    // Posts to the UI thread so SDK and network callbacks can call it from any thread.
    runOnUiThread(new Runnable() { public void run() { Toast.makeText(LiveActivity.this, s, Toast.LENGTH_SHORT).show(); } });
  }

  /**
   * Every error is logged, dispatched as an "error" event and shown in a dialog with diagnostics
   * appended.
   */
  private void showError(final String title, final String detail) {
    Log.e("MxLive", title + ": " + detail);
    dispatchEvent("error", title + ": " + detail);
    final String full = (detail == null || detail.isEmpty() ? "(无详细信息)" : detail)
        + "\n\n———— 诊断 ————\n" + diagInfo();
    runOnUiThread(new Runnable() { public void run() {
      try {
        new android.app.AlertDialog.Builder(LiveActivity.this)
          .setTitle(title).setMessage(full)
          .setPositiveButton("知道了", null)
          .setNegativeButton("退出页面", new android.content.DialogInterface.OnClickListener() {
            // "退出页面" closes the activity directly, without stopPushAndFinish, so no "stopped"
            // event is sent from here.
            public void onClick(android.content.DialogInterface d, int w) { finish(); }
          })
          .setCancelable(true).show();
      } catch (Throwable t) {
        // If the dialog cannot be shown, the same text falls back to a long toast.
        Toast.makeText(LiveActivity.this, title + "\n" + full, Toast.LENGTH_LONG).show();
      }
    }});
  }

  /**
   * Walks the cause chain up to 6 levels and prints at most 10 stack frames per level, which keeps
   * dialog text bounded.
   */
  private String fullStackTrace(Throwable e) {
    if (e == null) return "(null)";
    StringBuilder sb = new StringBuilder();
    int depth = 0;
    Throwable cur = e;
    while (cur != null && depth < 6) {
      if (depth > 0) sb.append("\nCaused by: ");
      sb.append(cur.getClass().getName()).append(": ").append(cur.getMessage());
      StackTraceElement[] st = cur.getStackTrace();
      for (int i = 0; i < Math.min(st.length, 10); i++) sb.append("\n    at ").append(st[i].toString());
      cur = cur.getCause(); depth++;
    }
    return sb.toString();
  }

  /**
   * Each section is wrapped in its own try, so one failing probe does not hide the others.
   */
  private String diagInfo() {
    StringBuilder sb = new StringBuilder();
    try { sb.append("包名: ").append(getPackageName()); } catch (Throwable ignored) {}
    try {
      android.content.pm.PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(),
        PackageManager.GET_SIGNATURES);
      if (pi.signatures != null && pi.signatures.length > 0) {
        // Hashes the first signing certificate and prints it as lowercase hex, two digits per
        // byte.
        java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
        byte[] d = md.digest(pi.signatures[0].toByteArray());
        StringBuilder hex = new StringBuilder();
        for (byte b : d) hex.append(String.format(java.util.Locale.US, "%02x", b));
        sb.append("\n签名MD5(运行时实测): ").append(hex);
      }
    } catch (Throwable t) { sb.append("\n签名MD5: 读取失败 ").append(t); }
    try {
      String lk = AlivcLicense.getCurrentLicense();
      // Shows at most the first 48 characters of the current license plus its total length, or
      // "(空)" when it is empty.
      sb.append("\n当前License: ").append(
          (lk == null || lk.isEmpty()) ? "(空)"
          : (lk.substring(0, Math.min(48, lk.length())) + "…共" + lk.length() + "字"));
    } catch (Throwable t) { sb.append("\n当前License: 读取异常 ").append(t.getMessage()); }
    try {
      // Reports whether the preview surface exists and is valid, and whether initPusher has
      // assigned the pusher.
      sb.append("\n预览Surface: ").append(previewSurfaceView == null ? "未创建"
          : (previewSurfaceView.getHolder().getSurface() != null && previewSurfaceView.getHolder().getSurface().isValid() ? "有效" : "无效"));
      sb.append(" 引擎: ").append(pusher == null ? "未init" : "已init");
    } catch (Throwable t) { sb.append("\n预览Surface: 读取异常 ").append(t.getMessage()); }
    return sb.toString();
  }

  /**
   * Pauses the pusher when the window loses focus, for example behind a dialog, and resumes it
   * when focus returns.
   */
  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    try {
      if (pusher != null) {
        if (hasFocus) pusher.resume(); else pusher.pause();
      }
    } catch (Exception ignored) {}
  }

  @Override
  protected void onDestroy() {
    // Cleared first so requestStop and isPushing stop seeing this instance during teardown.
    instance = null;
    stopDanmaku();
    try {
      // stopPush is called whether or not a push is running, then destroy; exceptions are
      // swallowed so super.onDestroy always runs.
      if (pusher != null) { pusher.stopPush(); pusher.destroy(); }
    } catch (Exception ignored) {}
    pusher = null;
    super.onDestroy();
  }
}
