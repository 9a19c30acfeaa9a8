/*
 * Tests for two local caches that MainActivity serves through request interception: an offline
 * pack of page files, and downloaded festival media. The stub backend publishes files. Launching
 * or resuming the activity queues a pack check on OfflinePack.WORKER, and an empty task submitted
 * there is awaited as the barrier before asserting. The media test instead polls until the cache's
 * meta file appears.
 */
package cn.evvaza.maoxin;

import static org.junit.Assert.*;

import android.webkit.WebResourceResponse;

import cn.evvaza.maoxin.stub.Backend;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OfflineTest {
  private Backend b;
  private ActivityController<MainActivity> ctl;

  @Before public void setUp() { b = App.backend(); }

  @After public void tearDown() { App.close(ctl); }

  private static byte[] utf8(String s) { return s.getBytes(StandardCharsets.UTF_8); }

  /**
   * Yields null when interception declines, meaning the WebView fetches the URL itself. Otherwise
   * it yields the mime type plus the body, so one string compares both.
   */
  private String served(String url) throws Exception {
    WebResourceResponse r = App.intercept(ctl.get(), url, Collections.emptyMap());
    return r == null ? null : r.getMimeType() + " " + new String(App.read(r.getData()), StandardCharsets.UTF_8);
  }

  /** Resuming revalidates; waits for that run to finish. */
  private void revalidate() throws Exception {
    ctl.pause().resume();
    // Awaiting an empty task on the same worker blocks until the revalidation queued by resume has
    // been handled.
    OfflinePack.WORKER.submit(() -> { }).get();
  }

  /**
   * The pack answers for HOME and its assets, ignoring a query string. API paths and other hosts
   * fall through to null, and exactly one set_ directory exists. Changing one file builds a new
   * set and deletes the old directory. When a file's content no longer matches its hash, the whole
   * update is rejected, and the served files stay at index v1 and app.js v2.
   */
  @Test public void packIsServedFirstReplacedWholeAndKeptOnBadHash() throws Exception {
    b.packFile("index.html", utf8("<html>v1</html>"), "text/html");
    b.packFile("js/app.js", utf8("var v=1"), "application/javascript");
    ctl = App.launch(null);
    OfflinePack.WORKER.submit(() -> { }).get();
    assertEquals("text/html <html>v1</html>", served(MainActivity.HOME));
    assertEquals("application/javascript var v=1", served(MainActivity.HOME + "js/app.js?t=9"));
    assertNull(served(MainActivity.HOME + "api/list"));
    assertNull(served("https://chat.example/other/index.html"));
    File root = new File(App.app().getFilesDir(), "offline-pack");
    String[] sets = root.list((d, n) -> n.startsWith("set_"));
    assertEquals(1, sets.length);

    b.packFile("js/app.js", utf8("var v=2"), "application/javascript");
    revalidate();
    assertEquals("application/javascript var v=2", served(MainActivity.HOME + "js/app.js"));
    assertFalse(new File(root, sets[0]).exists());

    b.packFile("index.html", utf8("<html>v3</html>"), "text/html");
    b.corruptPackFile("index.html", utf8("<html>tampered</html>"));
    revalidate();
    assertEquals("text/html <html>v1</html>", served(MainActivity.HOME));
    assertEquals("application/javascript var v=2", served(MainActivity.HOME + "js/app.js"));
  }

  /**
   * Byte i of the video holds i mod 256, so the first byte of a slice reveals its offset. The
   * range request 100-199 must return status 206, the header "bytes 100-199/5000" and 100 bytes
   * starting with the value 100. Without a Range header the full 5000 bytes come back with no
   * Content-Range.
   */
  @Test public void festivalMediaIsCachedAndServedWithRanges() throws Exception {
    byte[] video = new byte[5000];
    for (int i = 0; i < video.length; i++) video[i] = (byte) i;
    String url = Backend.CDN + "/festival/spring.mp4";
    b.publish(url, video, "video/mp4");
    String today = LocalDate.now().toString();
    b.publish(Backend.CDN + "/festival/spring.png", App.png(400, 300), "image/png");
    b.holiday(today, today, Backend.CDN + "/festival/spring.png", url, 1);
    ctl = App.launch(null);
    // The meta.json file shows up once the festival cache is written, so it serves as the signal
    // that it is ready.
    App.until("festival media cached", () -> new File(App.app().getFilesDir(), "festival-media/meta.json").exists());
    WebResourceResponse r = App.intercept(ctl.get(), url, Collections.singletonMap("Range", "bytes=100-199"));
    assertEquals(206, r.getStatusCode());
    assertEquals("bytes 100-199/5000", r.getResponseHeaders().get("Content-Range"));
    byte[] part = App.read(r.getData());
    assertEquals(100, part.length);
    assertEquals((byte) 100, part[0]);
    WebResourceResponse whole = App.intercept(ctl.get(), url, Collections.emptyMap());
    assertNull(whole.getResponseHeaders().get("Content-Range"));
    assertEquals(5000, App.read(whole.getData()).length);
  }
}
