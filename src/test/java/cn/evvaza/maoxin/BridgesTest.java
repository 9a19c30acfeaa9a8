/*
 * Drives the bridges the activity exposes (speech, recorder, scanner, camera, media, location,
 * call and live) through Robolectric shadows, with a Backend test server for downloads. Bridges
 * answer by running script in the page. arg cuts the argument out of a callback call, so each
 * assertion checks the exact text a bridge hands to its page function. Several tests end by moving
 * the page to a host outside the allowed set and checking that the same calls then refuse or do
 * nothing.
 */
package cn.evvaza.maoxin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.os.Bundle;
import android.provider.MediaStore;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

import cn.evvaza.maoxin.stub.Backend;
import cn.evvaza.maoxin.stub.DeviceMediaStore;
import cn.evvaza.maoxin.stub.SystemInstaller;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BridgesTest {
  /**
   * Test server from App.backend(); the media test publishes a file and sets up redirects on it.
   */
  private Backend b;
  private ActivityController<MainActivity> ctl;

  @Before public void setUp() {
    b = App.backend();
    ctl = App.launch(null);
  }

  @After public void tearDown() { App.close(ctl); }

  private MainActivity a() { return ctl.get(); }
  /**
   * Grants permissions straight on the application shadow, so the next call passes its permission
   * check without a request.
   */
  private void grant(String... p) { shadowOf(App.app()).grantPermissions(p); }

  /**
   * Finds the first "window.fn;if(f)f(" and returns the text up to the next ");}catch" after it:
   * from "...window.__qymScanResult;if(f)f('');}catch..." the result is ''. Everything is compared
   * as the raw script text the bridge produced.
   */
  private static String arg(String js, String fn) {
    String head = "window." + fn + ";if(f)f(";
    int i = js.indexOf(head) + head.length();
    return js.substring(i, js.indexOf(");}catch", i));
  }

  @Test public void speechGivesResultThenEndOrErrorThenEnd() throws Exception {
    // Registers a recognition service for RecognitionService.SERVICE_INTERFACE; SpeechRecognizer
    // looks for one through the package manager when deciding whether recognition is available.
    ResolveInfo ri = new ResolveInfo();
    ri.serviceInfo = new ServiceInfo();
    ri.serviceInfo.packageName = "com.example.asr";
    ri.serviceInfo.name = "Asr";
    shadowOf(App.app().getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), ri);
    SpeechBridge sp = App.bridge(a(), "QymSpeech");
    assertTrue(sp.available());
    sp.start();
    SpeechRecognizer sr = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
    // The recognizer intent asks for zh-CN through the EXTRA_LANGUAGE key.
    assertEquals("zh-CN", shadowOf(sr).getLastRecognizerIntent().getStringExtra("android.speech.extra.LANGUAGE"));
    Bundle res = new Bundle();
    res.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("你好", "泥嚎")));
    // jsSeq returns the scripts run during the runnable, in order. Only the first hypothesis is
    // sent as the result, and an end event follows it.
    List<String> ev = App.jsSeq(a(), () -> shadowOf(sr).triggerOnResults(res));
    assertEquals("{\"type\":\"result\",\"text\":\"你好\"}", arg(ev.get(0), "__qymSpeechEvent"));
    assertEquals("{\"type\":\"end\"}", arg(ev.get(1), "__qymSpeechEvent"));

    sp.start();
    SpeechRecognizer sr2 = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
    // A fresh session: ERROR_NO_MATCH is reported as "no-speech", and end still follows, so the
    // page gets end after either a result or an error.
    ev = App.jsSeq(a(), () -> shadowOf(sr2).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH));
    assertEquals("{\"type\":\"error\",\"error\":\"no-speech\"}", arg(ev.get(0), "__qymSpeechEvent"));
    assertEquals("{\"type\":\"end\"}", arg(ev.get(1), "__qymSpeechEvent"));
    sp.stop();
  }

  @Test public void recorderReturnsTheClipOrSaysWhy() throws Exception {
    RecorderBridge rec = App.bridge(a(), "QymRecorder");
    // Without RECORD_AUDIO, start asks for that one permission and reports "not-recording" at
    // once.
    rec.start();
    assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, shadowOf(a()).getLastRequestedPermission().requestedPermissions);
    assertTrue(arg(App.js(a()), "__qymRecorderDone").contains("not-recording"));

    grant(Manifest.permission.RECORD_AUDIO);
    rec.start();
    // outFile is the bridge's private recording target. The test writes the clip bytes into it so
    // that stop reads them back.
    File out = ReflectionHelpers.getField(rec, "outFile");
    byte[] m4a = "....ftypM4A clip".getBytes("UTF-8");
    Files.write(out.toPath(), m4a);                  // what the microphone recorded
    // 950 ms of wall time is long enough to avoid "too-short", which an immediate stop gets a few
    // lines below.
    Thread.sleep(950);
    rec.stop();
    JSONObject done = new JSONObject(arg(App.js(a()), "__qymRecorderDone"));
    assertEquals("stop", done.getString("type"));
    assertEquals("audio/mp4", done.getString("mime"));
    assertArrayEquals(m4a, Base64.getDecoder().decode(done.getString("data")));
    // The recording file is deleted once its bytes have been sent.
    assertFalse(out.exists());

    rec.start();
    rec.stop();
    assertTrue(arg(App.js(a()), "__qymRecorderDone").contains("too-short"));
    // A long enough recording whose file holds nothing readable reports "read-failed"; a stop with
    // no recording running reports "not-recording".
    rec.start();
    Thread.sleep(950);
    rec.stop();
    assertTrue(arg(App.js(a()), "__qymRecorderDone").contains("read-failed"));
    rec.stop();
    assertTrue(arg(App.js(a()), "__qymRecorderDone").contains("not-recording"));
  }

  @Test public void scannerOpensScanActivityAndPassesItsText() {
    // The camera feature makes available() true. Without CAMERA permission start answers at once
    // with '' in single quotes, while real results arrive as JSON strings in double quotes.
    shadowOf(App.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
    ScanBridge scan = App.bridge(a(), "QymScanner");
    assertTrue(scan.available());
    scan.start();
    assertEquals("''", arg(App.js(a()), "__qymScanResult"));
    grant(Manifest.permission.CAMERA);
    scan.start();
    ShadowActivity.IntentForResult r = shadowOf(a()).getNextStartedActivityForResult();
    assertEquals(ScanActivity.class.getName(), r.intent.getComponent().getClassName());
    shadowOf(a()).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra("text", "https://chat.example/u/9"));
    // The scanned text is JSON-quoted with its slashes escaped, as org.json writes them.
    assertEquals("\"https:\\/\\/chat.example\\/u\\/9\"", arg(App.js(a()), "__qymScanResult"));
    scan.start();
    r = shadowOf(a()).getNextStartedActivityForResult();
    // A cancelled scan answers with the empty JSON string "".
    shadowOf(a()).receiveResult(r.intent, Activity.RESULT_CANCELED, null);
    assertEquals("\"\"", arg(App.js(a()), "__qymScanResult"));
  }

  /**
   * Starts a capture, delivers the given result to the PhotoActivity request, and waits for a new
   * __qymPhotoDone call. Comparing against the script taken before start keeps an earlier result
   * from ending the wait.
   */
  private JSONObject photo(int result, Intent data) throws Exception {
    CameraBridge cam = App.bridge(a(), "QymCamera");
    String before = App.js(a());
    cam.start();
    ShadowActivity.IntentForResult r = shadowOf(a()).getNextStartedActivityForResult();
    assertEquals(PhotoActivity.class.getName(), r.intent.getComponent().getClassName());
    shadowOf(a()).receiveResult(r.intent, result, data);
    App.until("photo result", () -> !App.js(a()).equals(before) && App.js(a()).contains("__qymPhotoDone"));
    return new JSONObject(arg(App.js(a()), "__qymPhotoDone"));
  }

  @Test public void cameraReturnsATurnedDownscaledJpeg() throws Exception {
    File shot = new File(App.app().getCacheDir(), "shot.jpg");
    // A 3400×200 JPEG tagged ORIENTATION_ROTATE_90 comes back 100×1700: turned to 200×3400, then
    // scaled by one half.
    ImageIO.write(new BufferedImage(3400, 200, BufferedImage.TYPE_INT_RGB), "jpg", shot);
    ExifInterface exif = new ExifInterface(shot.getAbsolutePath());
    exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
    exif.saveAttributes();
    JSONObject ok = photo(Activity.RESULT_OK, new Intent().putExtra("file", shot.getAbsolutePath()));
    assertTrue(ok.getBoolean("ok"));
    String url = ok.getString("data");
    assertTrue(url.startsWith("data:image/jpeg;base64,"));
    // 23 is the length of "data:image/jpeg;base64,".
    BufferedImage img = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(url.substring(23))));
    assertEquals(100, img.getWidth());
    assertEquals(1700, img.getHeight());
    // The capture file is deleted after use.
    assertFalse(shot.exists());

    // Error mapping: a cancelled capture gives "cancel", OK with no file extra gives "no-photo",
    // and an unreadable file gives "decode-failed".
    assertEquals("cancel", photo(Activity.RESULT_CANCELED, null).getString("error"));
    assertEquals("no-photo", photo(Activity.RESULT_OK, new Intent()).getString("error"));
    File junk = new File(App.app().getCacheDir(), "junk.jpg");
    Files.write(junk.toPath(), new byte[]{1, 2, 3});
    assertEquals("decode-failed", photo(Activity.RESULT_OK, new Intent().putExtra("file", junk.getAbsolutePath())).getString("error"));
  }

  @Test public void mediaSavesToTheAlbumAndFetchesVideosFromAllowedHosts() throws Exception {
    // DeviceMediaStore is registered under the "media" authority, so album saves land in its rows
    // and files, where the test reads them back.
    DeviceMediaStore store = Robolectric.setupContentProvider(DeviceMediaStore.class, "media");
    MediaBridge media = App.bridge(a(), "QymMedia");
    byte[] png = App.png(40, 40);
    assertTrue(media.saveToAlbum(Base64.getEncoder().encodeToString(png), "a.png"));
    ContentValues row = store.rows.values().iterator().next();
    assertEquals("a.png", row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    // Images go to Pictures/EvvaZa and videos to DCIM/EvvaZa; IS_PENDING is 0 once the bytes are
    // written.
    assertEquals("Pictures/EvvaZa", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    assertEquals(0, (int) row.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
    assertArrayEquals(png, Files.readAllBytes(store.file(store.rows.keySet().iterator().next()).toPath()));
    // Empty Base64 data is refused.
    assertFalse(media.saveToAlbum("", "b.png"));
    assertTrue(media.saveVideoToAlbum(Base64.getEncoder().encodeToString(new byte[]{9, 9, 9}), "m.webm"));
    ContentValues vrow = new ArrayList<>(store.rows.values()).get(1);
    assertEquals("video/webm", vrow.getAsString(MediaStore.MediaColumns.MIME_TYPE));
    assertEquals("DCIM/EvvaZa", vrow.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));

    // 3 MiB of random bytes from seed 3, so the saved file can be compared byte for byte.
    byte[] video = new byte[3 * 1024 * 1024];
    new java.util.Random(3).nextBytes(video);
    b.publish(Backend.CDN + "/v/clip.mp4", video, "video/mp4");
    b.redirect("https://app.backend.example/s/clip", Backend.CDN + "/v/clip.mp4");
    // The short link redirects to the CDN file. saveVideoFromUrl answers "ok" at once and
    // downloads in the background; a second request meanwhile gets "busy". Completion shows in the
    // page as state ok and as the text of notification 23166.
    assertEquals("ok", media.saveVideoFromUrl("https://app.backend.example/s/clip", "clip.mp4", "e1"));
    assertEquals("busy", media.saveVideoFromUrl("https://app.backend.example/s/clip", "clip.mp4", "e2"));
    App.until("saved", () -> App.js(a()).contains("\"state\":\"ok\""));
    App.until("saved notice", () -> "已保存到相册".equals(App.notification(23166).extras.getString(android.app.Notification.EXTRA_TEXT)));
    assertEquals(3, store.rows.size());
    assertArrayEquals(video, Files.readAllBytes(store.file(new ArrayList<>(store.rows.keySet()).get(2)).toPath()));

    // Plain http and hosts outside the allowed set are refused up front with "bad_url". A redirect
    // that leads outside is accepted at first and fails later, with the failure message shown in
    // the page.
    assertEquals("bad_url", media.saveVideoFromUrl("http://cdn.backend.example/v/clip.mp4", "x.mp4", "e3"));
    assertEquals("bad_url", media.saveVideoFromUrl("https://evil.example/v.mp4", "x.mp4", "e3"));
    b.redirect("https://app.backend.example/s/evil", "https://evil.example/v.mp4");
    assertEquals("ok", media.saveVideoFromUrl("https://app.backend.example/s/evil", "x.mp4", "e4"));
    App.until("refused hop", () -> App.js(a()).contains("视频地址异常，保存失败"));
    // After the page moves to another host, saveVideoFromUrl answers "untrusted" and saveToAlbum
    // returns false.
    App.page(a(), "https://evil.example/");
    assertEquals("untrusted", media.saveVideoFromUrl(Backend.CDN + "/v/clip.mp4", "x.mp4", "e5"));
    assertFalse(media.saveToAlbum(Base64.getEncoder().encodeToString(png), "c.png"));
  }

  /**
   * A fix at fixed coordinates with 12 m accuracy, stamped ageMs in the past, so each case can
   * control how stale the cached location looks.
   */
  private Location at(String provider, long ageMs) {
    Location l = new Location(provider);
    l.setLatitude(31.23);
    l.setLongitude(121.47);
    l.setAccuracy(12f);
    l.setTime(System.currentTimeMillis() - ageMs);
    return l;
  }

  @Test public void locationFromFreshCacheSingleUpdateOrTimeout() throws Exception {
    LocationBridge loc = App.bridge(a(), "QymLocation");
    LocationManager lm = (LocationManager) App.app().getSystemService(Context.LOCATION_SERVICE);
    loc.get();
    // Without location permission the answer is "not-allowed". The answers are JavaScript object
    // literals, not JSON, hence the unquoted keys.
    assertEquals("{ok:false,error:'not-allowed'}", arg(App.jsCall(a(), "__qymLocationDone"), "__qymLocationDone"));

    grant(Manifest.permission.ACCESS_FINE_LOCATION);
    // A GPS fix 10 s old is answered straight from the cache.
    shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(LocationManager.GPS_PROVIDER, 10_000));
    loc.get();
    App.until("fresh cache", () -> App.js(a()).contains("ok:true"));
    assertEquals("{ok:true,lat:31.23,lng:121.47,accuracy:12.0}", arg(App.js(a()), "__qymLocationDone"));

    // A fix 600 s old counts as stale, so the bridge asks for a new one. The loop repeats
    // simulateLocation because the request may register only after a later step.
    shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(LocationManager.GPS_PROVIDER, 600_000));
    shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    // Replaces the last script, so the previous answer can no longer satisfy the contains checks.
    a().getWebView().evaluateJavascript("reset", null);
    loc.get();
    Location fix = at(LocationManager.GPS_PROVIDER, 0);
    fix.setLatitude(30.5);
    App.until("single update", () -> {
      shadowOf(lm).simulateLocation(fix);
      return App.js(a()).contains("lat:30.5");
    });

    // Stale GPS cache, no passive fix, and no update simulated: the answer is still the stale
    // cached fix, coming later, as the wait's label says.
    shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(LocationManager.GPS_PROVIDER, 600_000));
    shadowOf(lm).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, null);
    a().getWebView().evaluateJavascript("reset", null);
    loc.get();
    App.until("cached after 9 s", () -> App.js(a()).contains("lat:31.23"));

    // With no cached fix and every provider off, the answer is error 'timeout'.
    shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
    for (String p : lm.getAllProviders()) shadowOf(lm).setProviderEnabled(p, false);
    loc.get();
    App.until("timeout", () -> App.js(a()).contains("error:'timeout'"));
  }

  @Test public void callBridgeRoutesRingsAndGuides() throws Exception {
    CallBridge call = App.bridge(a(), "QymCall");
    assertTrue(call.available());
    // caps is a comma-separated list of the supported features.
    assertEquals("ring,accept,bg,route", call.caps());
    AudioManager am = (AudioManager) App.app().getSystemService(Context.AUDIO_SERVICE);
    // Two communication devices, earpiece and speaker; routes reports the current one as cur and
    // both in list.
    shadowOf(am).setAvailableCommunicationDevices(Arrays.asList(
        AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build(),
        AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()));
    // begin marks the call active, switches audio to MODE_IN_COMMUNICATION and starts CallService;
    // end clears the call and stops that service.
    call.begin("小明");
    assertTrue(CallBridge.inCallNow());
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
    assertNotNull(App.nextService(CallService.class));
    assertFalse(call.isSpeaker());
    call.setSpeaker(true);
    assertTrue(call.isSpeaker());
    JSONObject routes = new JSONObject(call.routes());
    assertEquals("speaker", routes.getString("cur"));
    assertEquals(2, routes.getJSONArray("list").length());
    call.setRoute("earpiece");
    assertFalse(call.isSpeaker());
    call.end();
    assertFalse(CallBridge.inCallNow());
    assertEquals(CallService.class.getName(), shadowOf(App.app()).getNextStoppedService().getComponent().getClassName());

    // ringFor rings under id w1 until ringStop. testRing rings under a null id and stops by itself
    // within 8.1 s of clock time.
    call.ringFor("w1", false, "小红", 3);
    assertTrue(CallRinger.isRinging("w1"));
    call.ringStop("w1");
    assertFalse(CallRinger.isRinging("w1"));
    call.testRing();
    App.until("self-test ring", () -> CallRinger.isRinging(null));
    App.idle(8100);
    assertFalse(CallRinger.isRinging(null));

    // bgGuide shows the guide dialog; openBgSetting("notif") opens the app's notification
    // settings.
    call.bgGuide();
    assertEquals("让语音来电不漏接", App.title(ShadowDialog.getLatestDialog()));
    call.openBgSetting("notif");
    assertEquals(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(App.app()).getNextStartedActivity().getAction());

    // On a page from another host, begin does nothing, bgStatus is "{}", and takeAccept is false.
    App.page(a(), "https://evil.example/");
    call.begin("x");
    assertFalse(CallBridge.inCallNow());
    assertEquals("{}", call.bgStatus());
    assertFalse(call.takeAccept("w1"));
  }

  @Test public void livePushIsGatedAndTheLicenceRefuses() throws Exception {
    LiveBridge live = App.bridge(a(), "QymLive");
    assertTrue(live.available());
    // A non-rtmp URL is refused with "unavailable"; an rtmp URL opens LiveActivity with the URL in
    // its "url" extra.
    live.startPush("http://push.example/live/1", "t");
    assertTrue(App.js(a()).contains("\"error\":\"unavailable\""));
    live.startPush("rtmp://push.example/live/1", "开播");
    Intent start = shadowOf(App.app()).getNextStartedActivity();
    assertEquals(LiveActivity.class.getName(), start.getComponent().getClassName());
    assertEquals("rtmp://push.example/live/1", start.getStringExtra("url"));

    grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    // With both permissions granted the live screen starts, finds no licence key, reports
    // "no-license-key" and finishes, so isPushing stays false.
    ActivityController<LiveActivity> screen = Robolectric.buildActivity(LiveActivity.class, start).setup();
    App.idle(0);
    assertTrue(App.js(a()).contains("\"message\":\"no-license-key\""));
    assertTrue(screen.get().isFinishing());
    assertFalse(live.isPushing());
    screen.pause().stop().destroy();
    String before = App.js(a());
    live.stopPush();                                  // no live screen: nothing to stop
    App.idle(0);
    assertEquals(before, App.js(a()));

    App.page(a(), "https://evil.example/");
    // From a page on another host, startPush2 reports "forbidden" and starts no activity.
    live.startPush2("rtmp://push.example/live/1", "t", "tok", 3);
    assertTrue(App.js(a()).contains("\"error\":\"forbidden\""));
    assertNull(shadowOf(App.app()).getNextStartedActivity());
  }
}
