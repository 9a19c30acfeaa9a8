/*
 * Tests for festival splash images. SplashOps downloads them into files/splash under names
 * splash_<start>_<end>.png, with an _h<id> suffix when the holiday id is nonzero, and MainActivity
 * shows them as an overlay. Each test resets the stub backend, and the bitmap width tells which
 * image is on screen.
 */
package cn.evvaza.maoxin;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.evvaza.maoxin.stub.Backend;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
  private Backend b;
  private ActivityController<MainActivity> ctl;
  private final String today = LocalDate.now().toString();
  private final String tomorrow = LocalDate.now().plusDays(1).toString();

  @Before public void setUp() { b = App.backend(); }

  @After public void tearDown() { App.close(ctl); }

  private File dir() { return new File(App.app().getFilesDir(), "splash"); }

  /**
   * The overlay is the last child of the first child of the content root. The tests tell which
   * image shows by its bitmap width.
   */
  private ImageView overlay() {
    ViewGroup root = (ViewGroup) ((ViewGroup) ctl.get().findViewById(android.R.id.content)).getChildAt(0);
    return (ImageView) root.getChildAt(root.getChildCount() - 1);
  }

  private int overlayWidth() {
    return ((BitmapDrawable) overlay().getDrawable()).getBitmap().getWidth();
  }

  /**
   * Before any sync nothing is cached, so pickToday is null. The first launch downloads the file
   * and swaps the overlay to the 480-wide image, and the next launch shows it at once.
   */
  @Test public void festivalSplashIsFetchedOnFirstStartAndShownOnTheNext() throws Exception {
    b.publish(Backend.CDN + "/splash/spring.png", App.png(480, 200), "image/png");
    b.holiday(today, tomorrow, Backend.CDN + "/splash/spring.png", "", 7);
    assertNull(SplashOps.pickToday(App.app()));
    ctl = App.launch(null);
    File f = new File(dir(), "splash_" + today + "_" + tomorrow + "_h7.png");
    App.until("splash cached", f::exists);
    App.until("overlay swapped", () -> overlayWidth() == 480);
    App.close(ctl);

    ctl = App.launch(null);
    assertEquals(480, overlayWidth());
  }

  /**
   * When the page reports finished, the overlay is gone within 500 ms. A directly built activity
   * has no finished page, so the overlay is still there at 4500 ms and gone by 5500 ms.
   */
  @Test public void overlayFadesAfterThePageFinishesOrAfterFiveSeconds() {
    ctl = App.launch(null);                    // the page reports finished
    ViewGroup root = (ViewGroup) overlay().getParent();
    assertEquals(2, root.getChildCount());
    App.idle(500);
    assertEquals(1, root.getChildCount());
    App.close(ctl);

    NotifyBridge.prefs(App.app()).edit().putBoolean("privacy_agreed_v1", true).commit();
    ctl = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
    root = (ViewGroup) overlay().getParent();
    App.idle(4500);
    assertEquals(2, root.getChildCount());
    App.idle(1000);
    assertEquals(1, root.getChildCount());
  }

  /**
   * With boot-config down, the holidays list is used. Today's and a future window are both
   * downloaded, the id 0 file gets no _h suffix and the expired file is deleted. The callback is
   * never called, and pickToday returns today's 420-wide image.
   */
  @Test public void holidaysEndpointIsTheFallbackAndExpiredWindowsArePruned() throws Exception {
    dir().mkdirs();
    File expired = new File(dir(), "splash_2020-01-01_2020-01-03.png");
    java.nio.file.Files.write(expired.toPath(), App.png(400, 100));
    b.setDown("api.splash-backend.example/api/app/boot-config", true);
    b.publish(Backend.CDN + "/splash/up.png", App.png(400, 120), "image/png");
    b.publish(Backend.CDN + "/splash/now.png", App.png(420, 120), "image/png");
    b.holiday(today, today, Backend.CDN + "/splash/now.png", "", 0);
    String later = LocalDate.now().plusDays(30).toString();
    b.holiday(later, later, Backend.CDN + "/splash/up.png", "", 2);
    List<Bitmap> ready = new ArrayList<>();
    SplashOps.sync(App.app(), ready::add);
    assertTrue(new File(dir(), "splash_" + today + "_" + today + ".png").exists());
    assertTrue(new File(dir(), "splash_" + later + "_" + later + "_h2.png").exists());
    assertFalse(expired.exists());
    assertTrue(ready.isEmpty());                 // the legacy path has no callback
    assertEquals(420, SplashOps.pickToday(App.app()).getWidth());
  }

  /**
   * The first sync calls back once. A new id for the same window serving non-image bytes is
   * refused, keeping the h1 file and the callback count. Once a real PNG is served, h1 is replaced
   * and the callback receives the 440-wide bitmap.
   */
  @Test public void aNewVersionOfTheSameWindowReplacesTheOldAndNonImagesAreRefused() throws Exception {
    b.publish(Backend.CDN + "/splash/a.png", App.png(400, 100), "image/png");
    b.holiday(today, today, Backend.CDN + "/splash/a.png", "", 1);
    List<Bitmap> ready = new ArrayList<>();
    SplashOps.sync(App.app(), ready::add);
    assertEquals(1, ready.size());
    b.reset();
    b.publish(Backend.CDN + "/splash/b.png", new byte[4000], "image/png");
    b.holiday(today, today, Backend.CDN + "/splash/b.png", "", 2);
    SplashOps.sync(App.app(), ready::add);
    assertEquals(1, ready.size());
    assertTrue(new File(dir(), "splash_" + today + "_" + today + "_h1.png").exists());
    b.publish(Backend.CDN + "/splash/b.png", App.png(440, 100), "image/png");
    SplashOps.sync(App.app(), ready::add);
    assertFalse(new File(dir(), "splash_" + today + "_" + today + "_h1.png").exists());
    assertEquals(440, ready.get(1).getWidth());
  }
}
