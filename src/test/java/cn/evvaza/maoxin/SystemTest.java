/*
 * Robolectric tests that drive the app's system-facing parts: the incoming-call screen and its
 * action receiver, the in-call foreground service, the package-replaced receiver, the APK content
 * provider, the scan and photo camera screens, the live-push screen, the share-metadata fetcher,
 * the permission intro gates, launcher badges, the maker settings guide and the live event bus.
 * Each test starts after App.backend() and ends with App.close(ctl). Helpers register fake
 * cameras, raise a preview surface, and block a screen's camera thread with a latch, so a test can
 * flip or close a screen while a camera open is still pending. Posted or background work is
 * awaited with App.idle or App.until.
 */
package cn.evvaza.maoxin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Size;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SystemTest {
  /**
   * Main page controller, set only by tests that call App.launch; tests that never launch it leave
   * it null, and tearDown still passes it to App.close.
   */
  private ActivityController<MainActivity> ctl;

  @Before public void setUp() { App.backend(); }

  @After public void tearDown() { App.close(ctl); }

  /**
   * Pops the next activity Intent started through the application and returns null once none are
   * left, which lets a test count the starts exactly.
   */
  private static Intent nextStarted() { return shadowOf(App.app()).getNextStartedActivity(); }

  /**
   * Returns the id it was given, so a test can write String id = ringWebCall("s1") and keep using
   * it.
   */
  private static String ringWebCall(String id) {
    // A call the page claims while hidden (CallIncoming's own entry), so the ring notification is up.
    NotifyBridge.prefs(App.app()).edit().putBoolean("web_visible", false).commit();
    CallIncoming.claimByWeb(App.app(), id, false, "小明", 8);
    return id;
  }

  /**
   * Walks one call through its states: a screen for an unknown id closes, the live one shows over
   * the lock screen, dismiss and a foreign reject leave the call current, and the matching reject
   * ends it. A second call then checks that answering on a locked phone waits for the unlock.
   */
  @Test public void incomingScreenFinishesForStaleIdsAndDismissOnlyStopsTheRing() throws Exception {
    String id = ringWebCall("s1");
    assertNotNull(App.notification(CallIncoming.NID_RING));
    // "old" does not match the claimed "s1", so this screen finishes during setup.
    ActivityController<IncomingCallActivity> stale = Robolectric.buildActivity(IncomingCallActivity.class,
        new Intent(App.app(), IncomingCallActivity.class).putExtra("call_id", "old")).setup();
    assertTrue(stale.get().isFinishing());
    ActivityController<IncomingCallActivity> shown = Robolectric.buildActivity(IncomingCallActivity.class,
        new Intent(App.app(), IncomingCallActivity.class).putExtra("call_id", id)).setup();
    assertFalse(shown.get().isFinishing());
    // The screen for the current call must show over the keyguard and turn the screen on.
    assertTrue(shadowOf(shown.get()).getShowWhenLocked());
    assertTrue(shadowOf(shown.get()).getTurnScreenOn());

    // Dismiss silences the ringer only: the asserts show the call keeps its place as the current
    // id.
    new CallActionReceiver().onReceive(App.app(), new Intent(CallIncoming.ACTION_DISMISS).putExtra("call_id", id));
    assertFalse(CallRinger.isRinging(id));
    assertEquals(id, CallIncoming.currentId());
    // A reject carrying another id still removes the ring notification, yet the current call stays
    // "s1".
    new CallActionReceiver().onReceive(App.app(), new Intent(CallIncoming.ACTION_REJECT).putExtra("call_id", "other"));
    assertNull(App.notification(CallIncoming.NID_RING));
    assertEquals(id, CallIncoming.currentId());
    new CallActionReceiver().onReceive(App.app(), new Intent(CallIncoming.ACTION_REJECT).putExtra("call_id", id));
    // The finish caused by the matching reject is posted, so the looper runs before the check.
    App.idle(0);
    assertTrue(shown.get().isFinishing());
    CallIncoming.claimByWeb(App.app(), id, false, "小明", 8);   // a late repeat of the rejected call
    // The rejected id must not ring again, even though the repeated claim arrives before the
    // server's state.
    assertFalse(CallRinger.isRinging(id));
    CallIncoming.onState(App.app(), new JSONObject().put("call_id", id).put("state", "ended"));   // the server's answer
    // Only after the "ended" state does the call stop counting as busy, so the next ring in this
    // test is not blocked.
    assertFalse(CallIncoming.callBusy());
    shown.pause().stop().destroy();

    String id2 = ringWebCall("s2");                    // answered from the notification on a locked phone
    ShadowKeyguardManager kg = shadowOf((KeyguardManager) App.app().getSystemService(Context.KEYGUARD_SERVICE));
    kg.setKeyguardLocked(true);
    // ACTION_ACCEPT models a tap on the notification's answer action while the keyguard is locked.
    ActivityController<IncomingCallActivity> locked = Robolectric.buildActivity(IncomingCallActivity.class,
        new Intent(App.app(), IncomingCallActivity.class).setAction(IncomingCallActivity.ACTION_ACCEPT).putExtra("call_id", id2)).setup();
    kg.setKeyguardLocked(true);                        // the user backs out of the unlock prompt
    // While still locked, the screen stays up instead of finishing.
    assertFalse(locked.get().isFinishing());
    App.tap(locked.get(), "接听");                      // the call screen is there: answer again, then unlock
    kg.setKeyguardLocked(false);
    // Unlocking completes the pending answer, the screen finishes, and takeAccept reports the
    // accept for id2.
    assertTrue(locked.get().isFinishing());
    assertTrue(CallIncoming.takeAccept(id2));
    CallIncoming.onState(App.app(), new JSONObject().put("call_id", id2).put("state", "active"));   // the server's answer
    locked.pause().stop().destroy();
  }

  /**
   * The service is started with a "title" extra. Its foreground notification text is that title
   * plus a fixed suffix, and its type is read from the shadow through reflection because the
   * assertion needs the microphone type. stop() must reach the service as a stopService call, and
   * destroy must leave foreground.
   */
  @Test public void callServiceShowsTheInCallNotificationAsMicrophoneService() {
    ServiceController<CallService> svc = Robolectric.buildService(CallService.class,
        new Intent(App.app(), CallService.class).putExtra("title", "小明")).create().startCommand(0, 1);
    assertEquals("小明 · 点击返回通话", shadowOf(svc.get()).getLastForegroundNotification().extras.getString("android.text"));
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
        (int) ReflectionHelpers.callInstanceMethod(Shadow.extract(svc.get()), "getForegroundServiceType"));
    CallService.stop(App.app());
    // CallService.stop is seen as the next stopped service on the application shadow, so no real
    // teardown is needed to check it.
    assertEquals(CallService.class.getName(), shadowOf(App.app()).getNextStoppedService().getComponent().getClassName());
    svc.destroy();
    assertTrue(shadowOf(svc.get()).isForegroundStopped());
  }

  /**
   * After MY_PACKAGE_REPLACED and 2.5 s of looper time, MainActivity is started exactly three
   * times and an update notification is posted. A BOOT_COMPLETED broadcast over the same span
   * starts nothing.
   */
  @Test public void packageReplacedRestartsTheAppThriceAndNotifies() {
    new UpdateReceiver().onReceive(App.app(), new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
    App.idle(2500);
    // Three matching starts followed by a null from nextStarted prove the count is three and no
    // more.
    for (int i = 0; i < 3; i++) assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    assertNull(nextStarted());
    assertEquals("猫信已更新到最新版", App.titleOf(App.notifications().get(0)));
    new UpdateReceiver().onReceive(App.app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
    App.idle(2500);
    assertNull(nextStarted());
  }

  /**
   * The provider is registered under its authority. uriForUpdate maps a bare name to /update/ and
   * uriFor maps it to /downloads/ with the name's case kept. openFile serves only read mode and
   * only existing files, and query and getType describe the file.
   */
  @Test public void apkProviderServesOnlyBareApkNamesReadOnly() throws Exception {
    ApkShareProvider p = Robolectric.setupContentProvider(ApkShareProvider.class, ApkShareProvider.AUTHORITY);
    File dir = new File(App.app().getCacheDir(), "update");
    dir.mkdirs();
    Files.write(new File(dir, "mx-2.apk").toPath(), new byte[]{1, 2, 3, 4});
    Uri u = ApkShareProvider.uriForUpdate("mx-2.apk");
    assertEquals("content://cn.evvaza.maoxin.apkshare/update/mx-2.apk", u.toString());
    assertEquals("content://cn.evvaza.maoxin.apkshare/downloads/a.APK", ApkShareProvider.uriFor("a.APK").toString());
    // Each rejected name is also the assertion message, so a failure names it: separators, "..", a
    // non-.apk suffix, empty, a space, and a double dot before the suffix.
    for (String bad : new String[]{"../x.apk", "a/b.apk", "x.txt", "", "a b.apk", "a..apk"}) assertNull(bad, ApkShareProvider.uriForUpdate(bad));
    try (ParcelFileDescriptor fd = p.openFile(u, "r")) { assertEquals(4, fd.getStatSize()); }
    try { p.openFile(u, "rw"); fail("write allowed"); } catch (FileNotFoundException expected) { }
    try { p.openFile(ApkShareProvider.uriForUpdate("none.apk"), "r"); fail(); } catch (FileNotFoundException expected) { }
    // %2F is an encoded slash: a URI built by hand around uriForUpdate's checks must still be
    // refused when the decoded segment climbs out of the directory.
    try { p.openFile(Uri.parse("content://cn.evvaza.maoxin.apkshare/update/..%2Fx.apk"), "r"); fail(); } catch (FileNotFoundException expected) { }
    Cursor c = p.query(u, null, null, null, null);
    c.moveToFirst();
    assertEquals("mx-2.apk", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
    // SIZE comes from the 4 bytes written above, matching the descriptor's stat size.
    assertEquals(4, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
    assertEquals("application/vnd.android.package-archive", p.getType(u));
  }

  /**
   * Encodes the text into a 300x300 QR matrix, paints set modules black (0) and the rest white,
   * and returns PNG bytes. The test writes these to a file that the album pick hands back.
   */
  private static byte[] qr(String text) throws Exception {
    BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
    BufferedImage img = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < 300; y++) for (int x = 0; x < 300; x++) img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    ImageIO.write(img, "png", out);
    return out.toByteArray();
  }

  /**
   * Clicks the first view in the window whose text matches; ArrayList.get(0) throws if nothing
   * matches, which fails the test at the tap.
   */
  private static void tapText(Activity a, String text) {
    ArrayList<View> out = new ArrayList<>();
    a.getWindow().getDecorView().findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT);
    out.get(0).performClick();
  }

  /**
   * The 相册 button opens a chooser for a result; the test answers with a file Uri. A QR image makes
   * the screen finish with RESULT_OK and the decoded text, and an image with no code leaves it
   * open with a toast.
   */
  @Test public void scanDecodesAnAlbumQrAndToastsOnFailure() throws Exception {
    // The permission is granted before setup, so the screen does not stop to ask for it.
    shadowOf(App.app()).grantPermissions(Manifest.permission.CAMERA);
    ActivityController<ScanActivity> scan = Robolectric.buildActivity(ScanActivity.class).setup();
    File img = new File(App.app().getCacheDir(), "qr.png");
    Files.write(img.toPath(), qr("https://chat.example/u/42"));
    tapText(scan.get(), "相册");
    ShadowActivity.IntentForResult pick = shadowOf(scan.get()).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
    shadowOf(scan.get()).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(img)));
    // Decoding is not finished when receiveResult returns, so the test polls until the screen
    // finishes.
    App.until("decoded", () -> scan.get().isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(scan.get()).getResultCode());
    assertEquals("https://chat.example/u/42", shadowOf(scan.get()).getResultIntent().getStringExtra("text"));
    scan.pause().stop().destroy();

    ActivityController<ScanActivity> again = Robolectric.buildActivity(ScanActivity.class).setup();
    // The same file is overwritten with App.png's image; the expected failure toast shows that no
    // code is found in it.
    Files.write(img.toPath(), App.png(300, 300));
    tapText(again.get(), "相册");
    pick = shadowOf(again.get()).getNextStartedActivityForResult();
    shadowOf(again.get()).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(img)));
    App.until("failure toast", () -> "未识别到条码/二维码，可换一张或直接扫描".equals(ShadowToast.getTextOfLatestToast()));
    assertFalse(again.get().isFinishing());
    tapText(again.get(), "手电");                       // no camera opened here: the torch stays off
    again.pause().stop().destroy();
  }

  /**
   * Without the camera permission the screen finishes in setup. With it but no camera registered,
   * the screen stays open until the preview surface appears, and the open attempt then finishes
   * it.
   */
  @Test public void photoScreenNeedsCameraPermissionAndACamera() {
    ActivityController<PhotoActivity> denied = Robolectric.buildActivity(PhotoActivity.class).setup();
    assertTrue(denied.get().isFinishing());
    shadowOf(App.app()).grantPermissions(Manifest.permission.CAMERA);
    ActivityController<PhotoActivity> none = Robolectric.buildActivity(PhotoActivity.class).setup();
    assertFalse(none.get().isFinishing());
    TextureView preview = find(none.get().getWindow().getDecorView(), TextureView.class);
    // The listener is called directly with a 1080x1920 surface, since nothing in the test lays out
    // or draws the view.
    preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);
    App.idle(0);
    assertTrue(none.get().isFinishing());              // no camera on this device
    none.pause().stop().destroy();
  }

  /**
   * Depth-first, parent before children: returns the first view of the class, or null when the
   * tree has none.
   */
  private static <T extends View> T find(View v, Class<T> cls) {
    if (cls.isInstance(v)) return cls.cast(v);
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
      T t = find(((ViewGroup) v).getChildAt(i), cls);
      if (t != null) return t;
    }
    return null;
  }

  /**
   * Builds shadow characteristics for one lens: facing, focal lengths, minimum focus distance in
   * diopters, sensor orientation 90, flash, one capability entry, and output sizes per format.
   * Sizes are listed largest first, as the trailing comment says.
   */
  private static CameraCharacteristics camera(int facing, float[] focals, float minFocus, boolean flash) {
    CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
    ShadowCameraCharacteristics s = Shadow.extract(cc);
    s.set(CameraCharacteristics.LENS_FACING, facing);
    s.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, focals);
    s.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, minFocus);
    s.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
    s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
    s.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[]{0});
    s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()   // largest first
        .addOutputSize(0x21, new Size(4000, 3000)).addOutputSize(0x21, new Size(1920, 1080))                // JPEG
        .addOutputSize(0x23, new Size(4000, 3000)).addOutputSize(0x23, new Size(1920, 1080)).addOutputSize(0x23, new Size(640, 480))   // YUV
        .addOutputSize(new Size(4000, 3000)).addOutputSize(new Size(1280, 720)).build());                   // preview
    return cc;
  }

  /** A back camera with a flash and a front one. */
  private static void cameras() {
    CameraManager mgr = (CameraManager) App.app().getSystemService(Context.CAMERA_SERVICE);
    // Camera "0" is the back lens with a flash and camera "1" the front one, the ids the flip test
    // checks for.
    shadowOf(mgr).addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK, new float[]{4f}, 10f, true));
    shadowOf(mgr).addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT, new float[]{3f}, 0f, false));
  }

  /** The preview's surface comes up (and its listener hears of it, if one is set). */
  private static void surface(Activity a) {
    TextureView preview = find(a.getWindow().getDecorView(), TextureView.class);
    SurfaceTexture st = new SurfaceTexture(0);
    // The texture is set on the view first, so a screen that attaches its listener later, after a
    // permission dialog, can still find the surface ready.
    preview.setSurfaceTexture(st);
    if (preview.getSurfaceTextureListener() != null) preview.getSurfaceTextureListener().onSurfaceTextureAvailable(st, 1080, 1920);
  }

  /** Holds the screen's camera thread, so an openCamera answer waits until the latch opens. */
  private static CountDownLatch holdCameraThread(Activity a) {
    // Posts a runnable that blocks on the latch to the screen's private "bg" Handler; every later
    // post on that thread, including the camera open callback, waits until countDown. An interrupt
    // just ends the wait.
    CountDownLatch hold = new CountDownLatch(1);
    ((Handler) ReflectionHelpers.getField(a, "bg")).post(() -> { try { hold.await(); } catch (InterruptedException e) { } });
    return hold;
  }

  /** The page closes while its camera is still opening (held by hold): the camera that opens is closed. */
  private static void closeWhileOpening(ActivityController<? extends Activity> c, CountDownLatch hold) throws Exception {
    // The shadow's static lastDevice is the device the held thread has not yet handed to the
    // screen.
    CameraDevice pending = ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastDevice");
    HandlerThread bg = ReflectionHelpers.getField(c.get(), "bgThread");
    // The latch is released 300 ms later, on another thread, so destroy runs while the open is
    // still pending.
    new Thread(() -> { try { Thread.sleep(300); } catch (InterruptedException e) { } hold.countDown(); }).start();
    c.pause().stop().destroy();
    // Waits up to 5 s for the screen's camera thread to end, so the delivered open has been
    // handled before the check.
    bg.join(5000);
    // createCaptureRequest throwing IllegalStateException shows the late device was closed instead
    // of kept.
    assertThrows(IllegalStateException.class, () -> pending.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW));
  }

  /**
   * Cameras exist, and the surface comes up while the permission is still being asked. Granting
   * must open the camera and build a session, and the torch works with the back lens's flash. A
   * second screen is then closed mid-open.
   */
  @Test public void scanOpensTheCameraOnceTheUserGrantsIt() throws Exception {
    cameras();
    ActivityController<ScanActivity> scan = Robolectric.buildActivity(ScanActivity.class).setup();
    surface(scan.get());                               // up behind the permission dialog
    App.answerPermissions(scan.get(), PackageManager.PERMISSION_GRANTED);
    App.until("scan session", () -> ReflectionHelpers.getField(scan.get(), "session") != null);
    // Of the YUV sizes 4000x3000, 1920x1080 and 640x480, the first two are passed over, so the
    // reader is 640 wide.
    assertEquals(640, ((ImageReader) ReflectionHelpers.getField(scan.get(), "reader")).getWidth());   // the largest YUV size within 1080
    tapText(scan.get(), "手电");
    ArrayList<View> torch = new ArrayList<>();
    scan.get().getWindow().getDecorView().findViewsWithText(torch, "手电", View.FIND_VIEWS_WITH_TEXT);
    // With the flash-equipped back camera open, the torch button takes the text colour this assert
    // expects for a lit torch.
    assertEquals(0xFF07C160, ((Button) torch.get(0)).getCurrentTextColor());
    scan.pause().stop().destroy();

    ActivityController<ScanActivity> again = Robolectric.buildActivity(ScanActivity.class).setup();
    CountDownLatch hold = holdCameraThread(again.get());
    surface(again.get());
    closeWhileOpening(again, hold);
  }

  /**
   * A flip during the back camera's pending open must end on the front camera "1" with a session.
   * Another flip, followed by closing the page, must close the camera that arrives late.
   */
  @Test public void photoFlipWhileOpeningGetsTheOtherLensAndClosingDropsAPendingCamera() throws Exception {
    cameras();
    shadowOf(App.app()).grantPermissions(Manifest.permission.CAMERA);
    ActivityController<PhotoActivity> photo = Robolectric.buildActivity(PhotoActivity.class).setup();
    CountDownLatch hold = holdCameraThread(photo.get());
    surface(photo.get());                              // the back camera is still opening...
    tapText(photo.get(), "翻转");                        // ...when the user flips
    hold.countDown();
    // Both the device id and a non-null session are checked, since the screen may hold a device
    // before its session is built.
    App.until("front camera", () -> {
      CameraDevice cam = ReflectionHelpers.getField(photo.get(), "camera");
      return cam != null && "1".equals(cam.getId()) && ReflectionHelpers.getField(photo.get(), "session") != null;
    });
    // JPEG sizes are 4000x3000 and 1920x1080; the larger one is passed over, so the capture reader
    // is 1920 wide.
    assertEquals(1920, ((ImageReader) ReflectionHelpers.getField(photo.get(), "jpegReader")).getWidth());   // the largest JPEG within 1920

    CountDownLatch hold2 = holdCameraThread(photo.get());
    tapText(photo.get(), "翻转");                        // the back camera is opening when the page closes
    closeWhileOpening(photo, hold2);
  }

  /**
   * Three back lenses differ in focal length, flash and minimum focus distance; diopters invert to
   * metres, so 10 is 10 cm, 5 is 20 cm and 2.5 is 40 cm. Back must give "1", which has the flash;
   * front gives the only front lens "2"; and the external side, which has no cameras, gives null.
   */
  @Test public void pickCameraPrefersTheMainLensOfTheAskedSide() throws Exception {
    CameraManager mgr = (CameraManager) App.app().getSystemService(android.content.Context.CAMERA_SERVICE);
    shadowOf(mgr).addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK, new float[]{2.2f}, 5f, false));
    shadowOf(mgr).addCamera("1", camera(CameraCharacteristics.LENS_FACING_BACK, new float[]{6.9f}, 10f, true));
    shadowOf(mgr).addCamera("2", camera(CameraCharacteristics.LENS_FACING_FRONT, new float[]{3f}, 0f, false));
    shadowOf(mgr).addCamera("3", camera(CameraCharacteristics.LENS_FACING_BACK, new float[]{6.0f}, 2.5f, false));   // 40 cm: loses to 10 cm
    CamUtil.Pick back = CamUtil.pickCamera(mgr, CameraCharacteristics.LENS_FACING_BACK);
    assertEquals("1", back.id);
    assertTrue(back.flashAvailable);
    assertEquals("2", CamUtil.pickCamera(mgr, CameraCharacteristics.LENS_FACING_FRONT).id);
    assertNull(CamUtil.pickCamera(mgr, CameraCharacteristics.LENS_FACING_EXTERNAL));
  }

  @Test public void liveScreenClosesOnTheRefusedLicenceAndRequestStopFinishes() {
    // The main page is launched first so the live screen's events have a page whose JS the test
    // can read.
    ctl = App.launch(null);
    shadowOf(App.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    Intent i = new Intent(App.app(), LiveActivity.class).putExtra("url", "rtmp://push.example/1").putExtra("title", "t");
    ActivityController<LiveActivity> live = Robolectric.buildActivity(LiveActivity.class, i).setup();
    App.idle(0);
    // With both permissions granted, setup goes on to the licence check; the page is told
    // "no-license-key", a toast names the missing asset, and the screen finishes without pushing.
    assertTrue(App.js(ctl.get()).contains("no-license-key"));
    assertEquals("缺 License：assets/live_license_key.txt 未配置", ShadowToast.getTextOfLatestToast());
    assertTrue(live.get().isFinishing());
    assertFalse(LiveActivity.isPushing());
    live.pause().stop().destroy();

    // With the camera denied, the screen stays open waiting on the permission; requestStop must
    // still finish it and send a "stopped" event to the page.
    shadowOf(App.app()).denyPermissions(Manifest.permission.CAMERA);
    ActivityController<LiveActivity> asks = Robolectric.buildActivity(LiveActivity.class, i).setup();
    assertFalse(asks.get().isFinishing());
    LiveActivity.requestStop();
    App.idle(0);
    assertTrue(asks.get().isFinishing());
    assertTrue(App.js(ctl.get()).contains("\"type\":\"stopped\""));
    asks.pause().stop().destroy();
  }

  /**
   * fetch adds a hidden WebView as the content view's last child and loads the URL with
   * ShareFetch.UA. After the page finishes and 300 ms pass, it injects a script reading og:title,
   * and the "__qymShareFetch" bridge's meta call hands back JSON that reaches the callback. The
   * probe is then removed. Without a page finish, the callback gets null after the timeout.
   */
  @Test public void shareFetchReadsThePagesMetaOrTimesOut() throws Exception {
    ctl = App.launch(null);
    List<String> got = new ArrayList<>();
    ShareFetch.fetch(ctl.get(), "https://chat.example/post/1", 5000, got::add);
    App.idle(0);
    ViewGroup root = ctl.get().findViewById(android.R.id.content);
    // The probe is taken as the last child of android.R.id.content, where fetch is expected to add
    // it.
    WebView probe = (WebView) root.getChildAt(root.getChildCount() - 1);
    assertEquals("https://chat.example/post/1", shadowOf(probe).getLastLoadedUrl());
    assertEquals(ShareFetch.UA, probe.getSettings().getUserAgentString());
    shadowOf(probe).getWebViewClient().onPageFinished(probe, "https://chat.example/post/1");
    App.idle(300);
    assertTrue(shadowOf(probe).getLastEvaluatedJavascript().contains("og:title"));
    Object bridge = shadowOf(probe).getJavascriptInterface("__qymShareFetch");
    ReflectionHelpers.callInstanceMethod(bridge, "meta",
        ReflectionHelpers.ClassParameter.from(String.class, "{\"title\":\"猫信活动\",\"descr\":\"快来\",\"image\":\"\"}"));
    App.until("meta", () -> !got.isEmpty());
    JSONObject o = new JSONObject(got.get(0));
    assertEquals("猫信活动", o.getString("title"));
    // The empty image value is left out of the delivered JSON instead of being passed on as "".
    assertFalse(o.has("image"));
    assertEquals(-1, root.indexOfChild(probe));

    List<String> late = new ArrayList<>();
    ShareFetch.fetch(ctl.get(), "https://chat.example/post/2", 2000, late::add);
    // 2100 ms of looper time outlasts the 2000 ms timeout; exactly one null shows that the timeout
    // answers once.
    App.idle(2100);
    assertEquals(1, late.size());
    assertNull(late.get(0));
  }

  /**
   * The first camera gate shows its dialog, and declining runs only the "no" callback. The second
   * shows it again, and agreeing runs "ok". The third shows no dialog and runs "ok", so the
   * agreement is stored.
   */
  @Test public void introGatesAskOnceAndRememberTheAgreement() {
    ctl = App.launch(null);
    List<String> out = new ArrayList<>();
    CamIntro.gate(ctl.get(), () -> out.add("cam-ok"), () -> out.add("cam-no"));
    AlertDialog d = App.dialog();
    assertEquals("相机权限申请", App.title(d));
    d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    App.idle(0);
    CamIntro.gate(ctl.get(), () -> out.add("cam-ok"), () -> out.add("cam-no"));
    App.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    App.idle(0);
    ShadowDialog.reset();
    CamIntro.gate(ctl.get(), () -> out.add("cam-ok"), () -> out.add("cam-no"));
    assertNull(ShadowDialog.getLatestDialog());

    MicIntro.gate(ctl.get(), () -> out.add("mic-ok"), () -> out.add("mic-no"));
    assertEquals("麦克风权限申请", App.title(App.dialog()));
    App.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    App.idle(0);
    // The mic permission is granted before the second mic gate, which then shows no dialog and
    // runs "ok" directly.
    shadowOf(App.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    ShadowDialog.reset();
    MicIntro.gate(ctl.get(), () -> out.add("mic-ok"), () -> out.add("mic-no"));
    assertNull(ShadowDialog.getLatestDialog());
    assertEquals(java.util.Arrays.asList("cam-no", "cam-ok", "cam-ok", "mic-ok", "mic-ok"), out);
  }

  @Test public void badgesGoToTheLauncherOfTheMakerOncePerCount() {
    // MANUFACTURER is swapped through reflection for a maker string and restored in finally, so
    // later tests see the default value.
    ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "HUAWEI");
    try {
      BadgeOps.apply(App.app(), 5);
      BadgeOps.apply(App.app(), 5);
      BadgeOps.apply(App.app(), -3);
    } finally {
      ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "robolectric");
    }
    List<Intent> sent = shadowOf(App.app()).getBroadcastIntents();
    // Two sends for three calls: a repeat of the same count sends nothing, and -3 is sent as 0.
    assertEquals(2, sent.size());
    assertEquals("com.huawei.android.launcher.action.CHANGE_APPLICATION_BADGE", sent.get(0).getAction());
    assertEquals(5, sent.get(0).getIntExtra("count", -1));
    // The badge intent names MainActivity as the class whose icon carries the count.
    assertEquals(MainActivity.class.getName(), sent.get(0).getStringExtra("class"));
    assertEquals(0, sent.get(1).getIntExtra("count", -1));
  }

  @Test public void brandGuideKnowsTheMakerAndItsSettingsPage() {
    ctl = App.launch(null);
    ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Xiaomi");
    try {
      // detect, brandName and the guide text all follow the maker string set on Build.
      assertEquals(BrandGuide.XIAOMI, BrandGuide.detect());
      assertEquals("小米/Redmi", BrandGuide.brandName(BrandGuide.detect()));
      assertTrue(BrandGuide.channelGuideText(BrandGuide.detect()).contains("悬浮通知"));
      ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "OPPO");
      // For the second maker string, openChannelSettings launches a component in that maker's
      // notification manager package and returns true.
      assertTrue(BrandGuide.openChannelSettings(ctl.get()));
      assertEquals("com.coloros.notificationmanager", nextStarted().getComponent().getPackageName());
    } finally {
      ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "robolectric");
    }
    // With the default string, detect gives OTHER with an empty name, and the app's system
    // notification settings page opens instead.
    assertEquals(BrandGuide.OTHER, BrandGuide.detect());
    assertEquals("", BrandGuide.brandName(BrandGuide.OTHER));
    assertTrue(BrandGuide.openChannelSettings(ctl.get()));
    assertEquals(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS, nextStarted().getAction());
  }

  @Test public void liveEventsReachTheCurrentPage() {
    ctl = App.launch(null);
    LiveEventBus.dispatch("{\"type\":\"started\"}");
    App.idle(0);
    // The payload is passed to the page's window.__qymLiveEvent, which is called only if the page
    // defines it.
    assertTrue(App.js(ctl.get()).contains("window.__qymLiveEvent;if(f)f({\"type\":\"started\"})"));
  }
}
