package cn.evvaza.maoxin;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import cn.evvaza.maoxin.stub.Backend;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Test helpers: the app as its user runs it, on the backend stand-in. */
final class App {
  private App() {}

  static Application app() { return RuntimeEnvironment.getApplication(); }

  static Backend backend() {
    Backend b = Backend.get();
    b.reset();
    return b;
  }

  /** A later launch (consent given), with notifications allowed and the page at HOME. */
  static ActivityController<MainActivity> launch(Intent intent) {
    NotifyBridge.prefs(app()).edit().putBoolean("privacy_agreed_v1", true).commit();
    shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
    answerPermissions(c.get(), PackageManager.PERMISSION_DENIED);   // the user declines the boot request
    while (shadowOf(app()).getNextStartedActivity() != null) { /* drop what boot started */ }
    page(c.get(), MainActivity.HOME);
    return c;
  }

  /** The user answers the open system permission dialog (results per permission; the last repeats). */
  static String[] answerPermissions(Activity a, int... results) {
    ShadowActivity.IntentForResult r;
    while ((r = shadowOf(a).getNextStartedActivityForResult()) != null) {
      if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(r.intent.getAction())) continue;
      String[] names = r.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
      int[] res = new int[names.length];
      for (int i = 0; i < res.length; i++) {
        res[i] = results[Math.min(i, results.length - 1)];
        if (res[i] == PackageManager.PERMISSION_GRANTED) shadowOf(app()).grantPermissions(names[i]);
      }
      shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent()
          .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
          .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", res));
      return names;
    }
    return null;
  }

  /** The WebView reports a finished page. */
  static void page(MainActivity a, String url) {
    WebView w = a.getWebView();
    shadowOf(w).getWebViewClient().onPageFinished(w, url);
  }

  @SuppressWarnings("unchecked")
  static <T> T bridge(MainActivity a, String name) {
    return (T) shadowOf(a.getWebView()).getJavascriptInterface(name);
  }

  static String js(MainActivity a) { return shadowOf(a.getWebView()).getLastEvaluatedJavascript(); }

  static void idle(long ms) { ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS); }

  /** Waits (serving the main looper) until cond holds, at most 15 s. */
  static void until(String what, BooleanSupplier cond) {
    long end = System.currentTimeMillis() + 15_000;
    while (true) {
      ShadowLooper.shadowMainLooper().idle();
      if (cond.getAsBoolean()) return;
      if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
      try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }
  }

  static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

  static String title(Dialog d) { return d == null ? null : String.valueOf(shadowOf((AlertDialog) d).getTitle()); }

  static String message(AlertDialog d) { return String.valueOf(shadowOf(d).getMessage()); }

  static boolean hasButton(AlertDialog d, int which) {
    android.widget.Button b = d.getButton(which);
    return b != null && b.getVisibility() == android.view.View.VISIBLE && b.getText().length() > 0;
  }

  /** What the WebView hands shouldInterceptRequest for a subresource. */
  static WebResourceResponse intercept(MainActivity a, String url, Map<String, String> headers) {
    return shadowOf(a.getWebView()).getWebViewClient().shouldInterceptRequest(a.getWebView(), request(url, headers));
  }

  /** A GET the WebView makes. */
  static WebResourceRequest request(String url, Map<String, String> headers) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return false; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return headers; }
    };
  }

  static byte[] read(InputStream in) throws IOException {
    try (InputStream is = in) { return is.readAllBytes(); }
  }

  /** A PNG of noise (so it stays over 1 KB), w x h. */
  static byte[] png(int w, int h) throws IOException {
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    Random r = new Random(w * 31 + h);
    for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, r.nextInt());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(img, "png", out);
    return out.toByteArray();
  }

  /** Starts MsgService from the intent MainActivity asked the system to start. */
  static ServiceController<MsgService> service(MainActivity a) {
    return Robolectric.buildService(MsgService.class, nextService(MsgService.class)).create().startCommand(0, 1);
  }

  /** The next start of that service that was asked of the system. */
  static Intent nextService(Class<?> cls) {
    Intent i = shadowOf(app()).getNextStartedService();
    while (i != null && !cls.getName().equals(i.getComponent().getClassName())) i = shadowOf(app()).getNextStartedService();
    return i;
  }

  /** Taps the view whose content description is label. */
  static void tap(Activity a, String label) {
    ArrayList<View> out = new ArrayList<>();
    a.getWindow().getDecorView().findViewsWithText(out, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
    out.get(0).performClick();
  }

  static Notification notification(int id) {
    return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
  }

  static List<Notification> notifications() {
    return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
  }

  static String titleOf(Notification n) { return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)); }

  /** Runs r off the main thread, then the main looper task by task: every script the page got, in order. */
  static List<String> jsSeq(MainActivity a, Runnable r) throws InterruptedException {
    Thread t = new Thread(r);
    t.start();
    t.join();
    List<String> out = new ArrayList<>();
    String last = js(a);
    ShadowLooper l = ShadowLooper.shadowMainLooper();
    while (!l.isIdle()) {
      l.runOneTask();
      String j = js(a);
      if (j != null && !j.equals(last)) out.add(last = j);
    }
    return out;
  }

  /** Waits until the page got a script calling fn, and returns it. */
  static String jsCall(MainActivity a, String fn) {
    until(fn, () -> js(a) != null && js(a).contains(fn));
    return js(a);
  }

  static void close(ActivityController<?> c) {
    if (c != null && !c.get().isDestroyed()) c.pause().stop().destroy();
  }

}
