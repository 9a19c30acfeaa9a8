/*
 * Robolectric tests of MainActivity's WebView shell. They call its captured WebViewClient and
 * WebChromeClient directly, then read back started intents, permission prompts, toasts, dialogs
 * and evaluated JavaScript. They cover URL routing, page permission and file-chooser requests,
 * deep links, WebView rebuilds and their telemetry, the notification guide, screen-capture hooks,
 * back handling and a bluetooth permission pre-ask. Most tests launch through App.launch. Two
 * build the activity directly after setting the privacy-agreed pref, so the startup prompts run as
 * they would for a returning user.
 */
package cn.evvaza.maoxin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.evvaza.maoxin.stub.Backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
  private Backend b;
  private ActivityController<MainActivity> ctl;

  @Before public void setUp() { b = App.backend(); }

  @After public void tearDown() { App.close(ctl); }

  private MainActivity a() { return ctl.get(); }
  private WebView web() { return a().getWebView(); }
  private WebViewClient client() { return shadowOf(web()).getWebViewClient(); }
  private WebChromeClient chrome() { return shadowOf(web()).getWebChromeClient(); }

  private Intent nextStarted() { return shadowOf(App.app()).getNextStartedActivity(); }

  /**
   * A true result means the shell takes the URL away from the WebView, which then loads nothing.
   */
  private boolean override(String url) {
    return client().shouldOverrideUrlLoading(web(), App.request(url, null));
  }

  /**
   * HTTPS on the app's own hosts and their subdomains stays in the WebView and starts nothing. A
   * look-alike host, plain HTTP and non-web schemes go out as ACTION_VIEW intents. A page start on
   * a foreign host and a download are also handed out as view intents.
   */
  @Test public void allowListKeepsOwnHttpsHostsAndSendsTheRestOut() {
    ctl = App.launch(null);
    assertFalse(override("https://chat.example/maoxin/#/chat/1"));
    assertFalse(override("https://m.backend.example/pay"));
    assertFalse(override("https://x.brand.example/"));
    assertNull(nextStarted());
    // This host ends in the allowed name but has no dot before it, so it must not count as a
    // subdomain.
    assertTrue(override("https://xbackend.example/"));
    assertEquals("https://xbackend.example/", nextStarted().getDataString());
    assertTrue(override("http://chat.example/maoxin/"));
    assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());
    assertTrue(override("weixin://dl/business"));
    assertEquals("weixin://dl/business", nextStarted().getDataString());

    client().onPageStarted(web(), "https://evil.example/phish", null);
    assertEquals("https://evil.example/phish", nextStarted().getDataString());
    shadowOf(web()).getDownloadListener().onDownloadStart("https://cdn.backend.example/f.zip", "ua", "", "application/zip", 10);
    assertEquals("https://cdn.backend.example/f.zip", nextStarted().getDataString());
  }

  /**
   * PermissionRequest fake that records what grant and deny receive, so the tests can check the
   * outcome.
   */
  private static final class Req extends PermissionRequest {
    final String origin; final String[] res; String[] granted; boolean denied;
    Req(String origin, String... res) { this.origin = origin; this.res = res; }
    @Override public Uri getOrigin() { return Uri.parse(origin); }
    @Override public String[] getResources() { return res; }
    @Override public void grant(String[] r) { granted = r; }
    @Override public void deny() { denied = true; }
  }

  /**
   * A foreign origin is denied without asking. For an own origin the needed runtime permissions
   * are requested in resource order: camera, then microphone. One refusal denies the whole page
   * request and shows a toast.
   */
  @Test public void pageMediaAndLocationPermissions() {
    ctl = App.launch(null);
    Req foreign = new Req("https://evil.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
    chrome().onPermissionRequest(foreign);
    assertTrue(foreign.denied);

    Req ask = new Req("https://chat.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
    chrome().onPermissionRequest(ask);
    assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
        Arrays.asList(App.answerPermissions(a(), PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED)));
    // idle(0) runs the handling posted after the permission result.
    App.idle(0);
    assertTrue(ask.denied);
    assertNull(ask.granted);
    assertEquals("相机/麦克风权限被拒，无法开播，可在系统设置里开启", ShadowToast.getTextOfLatestToast());

    Req again = new Req("https://chat.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
    chrome().onPermissionRequest(again);
    App.answerPermissions(a(), PackageManager.PERMISSION_GRANTED);
    assertArrayEquals(again.res, again.granted);

    // CAMERA was granted in the first answer, so this video request is granted straight away with
    // no system prompt.
    Req direct = new Req("https://live.chat.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
    chrome().onPermissionRequest(direct);
    assertArrayEquals(direct.res, direct.granted);

    // Geolocation prompts are allowed for the own origin and refused for a foreign one.
    List<Boolean> geo = new ArrayList<>();
    GeolocationPermissions.Callback cb = (origin, allow, retain) -> geo.add(allow);
    chrome().onGeolocationPermissionsShowPrompt("https://chat.example", cb);
    chrome().onGeolocationPermissionsShowPrompt("https://evil.example", cb);
    assertEquals(Arrays.asList(true, false), geo);
  }

  /**
   * The page's intent is wrapped in ACTION_CHOOSER. A single data Uri gives a one-element array,
   * and ClipData gives all of its items in order. A cancel hands the callback null, so each
   * chooser always answers the page once.
   */
  @Test public void fileChooserReturnsOneSeveralOrNone() {
    ctl = App.launch(null);
    List<Uri[]> got = new ArrayList<>();
    ValueCallback<Uri[]> cb = got::add;
    WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
      public int getMode() { return MODE_OPEN_MULTIPLE; }
      public String[] getAcceptTypes() { return new String[]{"image/*"}; }
      public boolean isCaptureEnabled() { return false; }
      public CharSequence getTitle() { return null; }
      public String getFilenameHint() { return null; }
      public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
    };
    Uri one = Uri.parse("content://media/external/images/1");
    Uri two = Uri.parse("content://media/external/images/2");

    assertTrue(chrome().onShowFileChooser(web(), cb, params));
    ShadowActivity.IntentForResult picker = shadowOf(a()).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
    shadowOf(a()).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(one));
    assertArrayEquals(new Uri[]{one}, got.get(0));

    chrome().onShowFileChooser(web(), cb, params);
    picker = shadowOf(a()).getNextStartedActivityForResult();
    Intent many = new Intent();
    ClipData clip = ClipData.newRawUri("", one);
    clip.addItem(new ClipData.Item(two));
    many.setClipData(clip);
    shadowOf(a()).receiveResult(picker.intent, Activity.RESULT_OK, many);
    assertArrayEquals(new Uri[]{one, two}, got.get(1));

    chrome().onShowFileChooser(web(), cb, params);
    picker = shadowOf(a()).getNextStartedActivityForResult();
    shadowOf(a()).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
    assertNull(got.get(2));
  }

  /**
   * About 900 ms after a "jump" extra arrives, the shell evaluates JS that calls d(path) and sets
   * the hash. A "true" reply means the page handled it. A "false" reply makes the shell build a
   * new WebView on HOME and retry the jump once that page has finished.
   */
  @Test public void deepLinkReachesThePageOrRebuildsAndRetries() {
    ctl = App.launch(new Intent().putExtra("jump", "mx:/chat/42"));
    App.idle(900);
    assertTrue(App.js(a()).contains("d('/chat/42')") && App.js(a()).contains("location.hash='#/chat/42'"));
    shadowOf(web()).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    WebView first = web();

    ctl.newIntent(new Intent().putExtra("jump", "mx:/list"));
    App.idle(900);
    assertTrue(App.js(a()).contains("d('/list')"));
    shadowOf(web()).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertNotSame(first, web());
    assertEquals(MainActivity.HOME, shadowOf(web()).getLastLoadedUrl());
    App.page(a(), MainActivity.HOME);
    App.idle(900);
    assertTrue(App.js(a()).contains("d('/list')"));
  }

  /**
   * A gone renderer returns true, and the shell swaps in a new WebView that still has its bridges.
   * It reports a "rebuild" telemetry entry whose message starts with render_gone. Counting that,
   * the dead-probe rebuild and the next render loss makes three rebuilds. A fourth loss keeps the
   * current WebView and only shows a toast.
   */
  @Test public void goneRendererOrDeadProbeRebuildsAtMostThreeTimesAndReports() throws Exception {
    ctl = App.launch(null);
    WebView w0 = web();
    assertTrue(client().onRenderProcessGone(web(), null));
    assertNotSame(w0, web());
    assertNotNull(App.bridge(a(), "QymCall"));
    App.until("telemetry", () -> !b.telemetry().isEmpty());
    JSONObject t = b.telemetry().get(0);
    assertEquals("shell", t.getString("source"));
    assertEquals("rebuild", t.getString("kind"));
    assertTrue(t.getString("msg").startsWith("render_gone"));

    // After 3100 ms idle, the resume sends a JS probe. Answering with the page URL as a JSON
    // string keeps the same WebView through the next 2600 ms.
    App.idle(3100);
    ctl.pause().resume();
    shadowOf(web()).getLastEvaluatedJavascriptCallback().onReceiveValue("\"https://chat.example/maoxin/\"");
    WebView alive = web();
    App.idle(2600);
    assertSame(alive, web());

    App.idle(3100);
    ctl.pause().resume();
    App.idle(2600);                             // the probe got no answer
    assertNotSame(alive, web());
    App.until("second report", () -> b.telemetry().size() == 2);
    assertTrue(b.telemetry().get(1).getString("msg").startsWith("probe_dead_resume"));

    // The third rebuild is still allowed, but the fourth loss leaves the same WebView in place.
    WebView third = web();
    client().onRenderProcessGone(web(), null);
    assertNotSame(third, web());
    WebView fourth = web();
    client().onRenderProcessGone(web(), null);
    assertSame(fourth, web());
    assertEquals("页面多次异常恢复未果，请退出 APP 重新打开", ShadowToast.getTextOfLatestToast());
  }

  /**
   * The privacy pref is set first so the activity built directly goes straight to its startup
   * prompts. The first system request is denied. After 1600 ms an ask dialog appears, and its
   * button requests POST_NOTIFICATIONS. A grant shows a toast, and 700 ms later a guide dialog
   * opens settings.
   */
  @Test public void notificationGuideAsksThenGuidesChannels() {
    NotifyBridge.prefs(App.app()).edit().putBoolean("privacy_agreed_v1", true).commit();
    ctl = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
    App.answerPermissions(a(), PackageManager.PERMISSION_DENIED);
    App.idle(1600);
    AlertDialog ask = App.dialog();
    assertEquals("🔔 开启消息通知", App.title(ask));
    ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    App.idle(0);
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, App.answerPermissions(a(), PackageManager.PERMISSION_GRANTED)[0]);
    App.idle(0);
    assertEquals("✓ 通知已开启", ShadowToast.getTextOfLatestToast());
    App.idle(700);
    AlertDialog guide = App.dialog();
    assertEquals("最后一步：开启横幅与锁屏显示", App.title(guide));
    guide.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    App.idle(0);
    assertNotNull(nextStarted());

    // Request code 2002 with a denial must produce the reminder toast.
    a().onRequestPermissionsResult(2002, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_DENIED});
    App.idle(0);
    assertEquals("未开启通知，新消息将无法提醒，可在 设置 → 消息通知 开启", ShadowToast.getTextOfLatestToast());
  }

  @Test public void screenCaptureTellsThePage() throws Exception {
    ctl = App.launch(null);
    // The callback is read from ScreenCaptureWatch's static field. Calling it makes the page's
    // window.__qymScreenshot run after idle, and closing the activity sets the field back to null.
    Activity.ScreenCaptureCallback cb = ReflectionHelpers.getStaticField(ScreenCaptureWatch.class, "cb");
    cb.onScreenCaptured();
    App.idle(0);
    assertTrue(App.js(a()).contains("window.__qymScreenshot"));
    App.close(ctl);
    assertNull(ReflectionHelpers.getStaticField(ScreenCaptureWatch.class, "cb"));
  }

  /**
   * Back goes through WebView history while it can go back, otherwise it moves the task to the
   * back instead of finishing.
   */
  @Test public void backWalksHistoryThenMovesTaskBack() {
    ctl = App.launch(null);
    shadowOf(web()).setCanGoBack(true);
    a().onBackPressed();
    assertEquals(1, shadowOf(web()).getGoBackInvocations());
    assertFalse(a().isFinishing());
    shadowOf(web()).setCanGoBack(false);
    a().onBackPressed();
    assertEquals(1, shadowOf(web()).getGoBackInvocations());
    assertFalse(a().isFinishing());
    assertTrue(shadowOf(a()).isTaskMovedToBack());
  }

  /**
   * This needs a signed-in main login (user 7) with the message service running. When an A2DP
   * device is the output and the activity regains focus, BLUETOOTH_CONNECT is requested after
   * about 6 s. Once denied, a later resume does not ask again, and answerPermissions then finds
   * nothing pending.
   */
  @Test public void bluetoothNameIsPreAskedOnceWhenIdleWithAHeadset() {
    b.mainLogin("qym-A", 7);
    ctl = App.launch(null);
    ((NotifyBridge) App.bridge(a(), "QymNotify")).saveMain("qym-A");
    org.robolectric.android.controller.ServiceController<MsgService> svc = App.service(a());
    try {
      App.until("signed in", () -> MxCallSocket.myUserId() == 7);
      AudioManager am = (AudioManager) App.app().getSystemService(Context.AUDIO_SERVICE);
      AudioDeviceInfo bt = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build();
      shadowOf(am).setOutputDevices(java.util.Collections.singletonList(bt));
      ctl.pause().resume().windowFocusChanged(true);
      App.idle(6100);
      assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, App.answerPermissions(a(), PackageManager.PERMISSION_DENIED));
      ctl.pause().resume().windowFocusChanged(true);
      App.idle(6100);
      assertNull(App.answerPermissions(a(), PackageManager.PERMISSION_DENIED));
    } finally {
      // The service is destroyed in finally so its socket work cannot outlive the test.
      svc.destroy();
    }
  }
}
