package cn.evvaza.maoxin;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import cn.evvaza.maoxin.stub.Backend;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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
    page(c.get(), MainActivity.HOME);
    return c;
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

  static void close(ActivityController<?> c) {
    if (c != null && !c.get().isDestroyed()) c.pause().stop().destroy();
  }

  static Duration ms(long ms) { return Duration.ofMillis(ms); }

  static String text(TextView t) { return t.getText().toString(); }
}
