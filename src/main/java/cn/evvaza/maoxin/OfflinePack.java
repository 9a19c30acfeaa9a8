/*
 * Mirrors the web files under HOME into a versioned directory in app storage and answers WebView
 * requests from it. revalidate runs sync on a single worker, and running keeps at most one sync
 * queued or active. sync checks the manifest version against the loaded meta and downloads each
 * listed file into a new set_<millis> directory, checking its SHA-256. It then writes meta.json
 * through a temp file and rename, swaps the current fields under the class lock and deletes the
 * previous set. intercept snapshots those fields under the same lock and returns null to let the
 * request go to the network.
 */
package cn.evvaza.maoxin;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 离线包：HOME 下的 H5 资源按 offline/manifest.json 落盘到 files/offline-pack/&lt;set&gt;，
 * WebView 请求优先从当前这套文件答复。新版本逐个下载并校验 sha256，全部到齐后才写 meta 切换，
 * 任何失败都保留旧的一套。
 */
final class OfflinePack {

  /** 复核在这条线程上一次一个地跑。 */
  static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
  /**
   * Reset in a finally block, so a sync that throws does not block later revalidations.
   */
  private static final AtomicBoolean running = new AtomicBoolean(false);

  /** 与 meta.json 同步：当前版本、目录名、path → mime。 */
  private static String curVersion;
  private static String curSet;
  /**
   * Each map is fully built before it is published and never changed afterwards, so intercept can
   * use its snapshot outside the lock.
   */
  private static Map<String, String> curFiles;
  private static boolean metaLoaded;

  private OfflinePack() {}

  private static File dir(Context c) {
    return new File(c.getFilesDir(), "offline-pack");
  }

  /** 后台复核离线包；已有复核在跑时不再排队。 */
  static void revalidate(Context ctx) {
    final Context app = ctx.getApplicationContext();
    if (!running.compareAndSet(false, true)) return;
    WORKER.execute(new Runnable() {
      @Override public void run() {
        try { sync(app); } catch (Throwable ignored) {} finally { running.set(false); }
      }
    });
  }

  private static synchronized void loadMeta(Context c) {
    if (metaLoaded) return;
    // The flag is set before reading, so a missing or corrupt meta.json is tried once and the
    // fields stay null until a sync succeeds.
    metaLoaded = true;
    try {
      JSONObject m = new JSONObject(new String(readAll(new FileInputStream(new File(dir(c), "meta.json"))),
          StandardCharsets.UTF_8));
      JSONObject files = m.getJSONObject("files");
      Map<String, String> map = new HashMap<>();
      for (java.util.Iterator<String> it = files.keys(); it.hasNext(); ) {
        String k = it.next();
        map.put(k, files.getString(k));
      }
      curVersion = m.getString("version");
      curSet = m.getString("set");
      curFiles = map;
    } catch (Throwable ignored) {
    }
  }

  private static void sync(Context c) throws Exception {
    loadMeta(c);
    JSONObject man = new JSONObject(new String(get(MainActivity.HOME + "offline/manifest.json"),
        StandardCharsets.UTF_8));
    String version = man.getString("version");
    // On first run curVersion is null, so any manifest version triggers a download.
    if (version.equals(curVersion)) return;
    File root = dir(c);
    // A fresh directory per attempt keeps partial writes away from the set currently being served.
    String set = "set_" + System.currentTimeMillis();
    File target = new File(root, set);
    Map<String, String> files = new HashMap<>();
    try {
      JSONArray list = man.getJSONArray("files");
      for (int i = 0; i < list.length(); i++) {
        JSONObject f = list.getJSONObject(i);
        String path = f.getString("path");
        // The check rejects absolute paths and any ".." substring, so both "a/../b" and "x..y.js"
        // abort the whole sync.
        if (path.isEmpty() || path.startsWith("/") || path.contains("..")) throw new Exception("bad path " + path);
        String url = MainActivity.HOME + path;
        if (!MainActivity.isAllowedHost(new URL(url).getHost())) throw new Exception("host " + url);
        byte[] body = get(url);
        // The digest is compared case-insensitively against the manifest value, so upper-case hex
        // in the manifest still matches.
        if (!hex(MessageDigest.getInstance("SHA-256").digest(body)).equalsIgnoreCase(f.getString("sha256"))) {
          throw new Exception("sha256 mismatch " + path);
        }
        File out = new File(target, path);
        out.getParentFile().mkdirs();
        try (FileOutputStream fo = new FileOutputStream(out)) { fo.write(body); }
        files.put(path, f.optString("mime", "application/octet-stream"));
      }
    } catch (Exception e) {
      // Removes the partial set and rethrows, so meta and the current fields still point at the
      // old set.
      deleteTree(target);
      throw e;
    }
    // meta 最后写：写成之前读者看到的仍是旧的一套
    JSONObject meta = new JSONObject().put("version", version).put("set", set).put("files", new JSONObject(files));
    File tmp = new File(root, "meta.json.tmp");
    // Writing to a temp file and then renaming means meta.json holds either the complete old or
    // the complete new content.
    try (FileOutputStream fo = new FileOutputStream(tmp)) { fo.write(meta.toString().getBytes(StandardCharsets.UTF_8)); }
    if (!tmp.renameTo(new File(root, "meta.json"))) throw new Exception("meta rename");
    String old;
    // Uses the same lock as intercept's snapshot, so a request never pairs the new set with the
    // old file map.
    synchronized (OfflinePack.class) {
      old = curSet;
      curVersion = version;
      curSet = set;
      curFiles = files;
    }
    if (old != null) deleteTree(new File(root, old));
  }

  /** HOME 与 HOME+path（忽略 query）从当前这套答复；其它或尚无离线包返回 null 走网络。 */
  static WebResourceResponse intercept(Context c, Uri url) {
    if (url == null) return null;
    loadMeta(c);
    String set;
    Map<String, String> files;
    synchronized (OfflinePack.class) {
      set = curSet;
      files = curFiles;
    }
    if (set == null || files == null) return null;
    // Query and fragment are stripped first. For example, HOME+"app.js?v=3" looks up "app.js", and
    // HOME itself maps to "index.html".
    String u = url.buildUpon().query(null).fragment(null).build().toString();
    if (!u.startsWith(MainActivity.HOME)) return null;
    String path = u.substring(MainActivity.HOME.length());
    if (path.isEmpty()) path = "index.html";
    String mime = files.get(path);
    // Only paths listed in meta are served; anything else falls through to the network.
    if (mime == null) return null;
    try {
      return new WebResourceResponse(mime, null, new FileInputStream(new File(new File(dir(c), set), path)));
    } catch (Exception e) {
      return null;
    }
  }

  private static byte[] get(String url) throws Exception {
    // Every download, the manifest included, must use https.
    if (!url.startsWith("https://")) throw new Exception("not https " + url);
    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    try {
      conn.setConnectTimeout(5000);
      conn.setReadTimeout(15000);
      if (conn.getResponseCode() != 200) throw new Exception("HTTP " + conn.getResponseCode() + " " + url);
      return readAll(conn.getInputStream());
    } finally {
      conn.disconnect();
    }
  }

  private static byte[] readAll(InputStream in) throws Exception {
    try (InputStream is = in) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] b = new byte[16384];
      int n;
      while ((n = is.read(b)) > 0) out.write(b, 0, n);
      return out.toByteArray();
    }
  }

  private static String hex(byte[] d) {
    StringBuilder sb = new StringBuilder();
    // Formatter treats a negative byte as unsigned for %x, so -1 becomes "ff" and each byte yields
    // exactly two lowercase digits.
    for (byte b : d) sb.append(String.format("%02x", b));
    return sb.toString();
  }

  private static void deleteTree(File f) {
    // listFiles returns null for a plain file, which ends the recursion there.
    File[] fs = f.listFiles();
    if (fs != null) for (File x : fs) deleteTree(x);
    f.delete();
  }
}
