package cn.evvaza.maoxin;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Hash-versioned local cache for festival media. The remote file is stored in app files
 * and served back to the WebView through intercept().
 */
public final class FestivalMedia {
  /**
   * These mirror meta.json. Both null means nothing is served. metaLoaded makes loadMeta read the
   * disk at most once per process, and sync sets it so a later intercept never replaces fresh
   * state with the disk copy.
   */
  private static String curUrl;
  private static String curFile;
  private static boolean metaLoaded;

  private FestivalMedia() {}

  private static File dir(Context c) {
    return new File(c.getFilesDir(), "festival-media");
  }

  /** djb2-style hash over the whole URL, used to version the cached file name. */
  private static long ver(String s) {
    long h = 5381;
    // The hash is h * 33 XOR char and wraps on long overflow, so it can be negative and put a '-'
    // in the file name. Example: "a" gives 5381 * 33 = 177573, and 177573 ^ 97 = 177604.
    for (int i = 0; i < s.length(); i++) h = ((h << 5) + h) ^ s.charAt(i);
    return h;
  }

  private static String ext(String url) {
    String lower = url.toLowerCase();
    String[] exts = { ".mp4", ".webm", ".png", ".jpg", ".jpeg", ".webp", ".gif" };
    // The first match in list order wins, anywhere in the URL including the query. A URL with no
    // known extension is cached as mp4.
    for (String e : exts) if (lower.contains(e)) return e.substring(1);
    return "mp4";
  }

  private static String mime(String file) {
    if (file.endsWith(".webm")) return "video/webm";
    if (file.endsWith(".png")) return "image/png";
    if (file.endsWith(".webp")) return "image/webp";
    if (file.endsWith(".gif")) return "image/gif";
    if (file.endsWith(".jpg") || file.endsWith(".jpeg")) return "image/jpeg";
    return "video/mp4";
  }

  private static void loadMeta(Context c) {
    if (metaLoaded) return;
    metaLoaded = true;
    try {
      File m = new File(dir(c), "meta.json");
      // A missing or empty meta leaves both fields null, and metaLoaded is already true, so the
      // disk is not read again until sync sets state.
      if (!m.exists() || m.length() <= 0) return;
      FileInputStream in = new FileInputStream(m);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] b = new byte[4096];
      int n;
      while ((n = in.read(b)) > 0) out.write(b, 0, n);
      in.close();
      JSONObject o = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
      curUrl = o.optString("url", null);
      curFile = o.optString("file", null);
    } catch (Throwable ignored) {
    }
  }

  private static void writeMeta(File dir, String url, String file) {
    try {
      File m = new File(dir, "meta.json");
      // Writing to a temp file and then renaming keeps readers from seeing a half-written
      // meta.json.
      File t = new File(dir, "meta.json.tmp");
      try (FileOutputStream out = new FileOutputStream(t)) {
        out.write(new JSONObject().put("url", url).put("file", file).toString().getBytes(StandardCharsets.UTF_8));
      }
      t.renameTo(m);
    } catch (Throwable ignored) {
    }
  }

  /**
   * Sync the remote media for the current update. New URL -> download to a hash-versioned
   * filename; a URL failure keeps the previous file. Cleared URL -> drop all cached files.
   */
  public static void sync(Context c, String url) {
    try {
      File dir = dir(c);
      // A null or empty URL deletes every file in the directory, meta.json included, and marks
      // state loaded so intercept returns null without touching disk.
      if (url == null || url.isEmpty()) {
        if (dir.exists()) {
          File[] fs = dir.listFiles();
          if (fs != null) for (File f : fs) f.delete();
        }
        curUrl = null;
        curFile = null;
        metaLoaded = true;
        return;
      }
      // A non-https URL or disallowed host returns early, leaving the previous file and state
      // untouched.
      if (!url.startsWith("https://")) return;
      // Only download from hosts that MainActivity allows.
      try {
        if (!MainActivity.isAllowedHost(new URL(url).getHost())) return;
      } catch (Exception e) {
        return;
      }
      if (!dir.exists()) dir.mkdirs();
      // Each URL gets its own name, e.g. media_h177604.mp4, so a changed URL never reuses old
      // bytes.
      String file = "media_h" + ver(url) + "." + ext(url);
      File target = new File(dir, file);
      // A file of 1024 bytes or less counts as absent, the same threshold intercept and download
      // use.
      boolean ok = target.exists() && target.length() > 1024;
      if (!ok) ok = download(url, target);
      if (!ok) return;
      // Fully resolved (cached or freshly downloaded) — prune superseded media files.
      File[] fs = dir.listFiles();
      if (fs != null) for (File f : fs) {
        String n = f.getName();
        if (!n.equals(file) && !n.equals("meta.json")) f.delete();
      }
      // Meta is written only after the target exists and old files are gone, so it never names a
      // missing file.
      writeMeta(dir, url, file);
      curUrl = url;
      curFile = file;
      metaLoaded = true;
    } catch (Throwable ignored) {
    }
  }

  /**
   * Serve the versioned media for an intercepted request. Returns null when nothing is
   * cached for this URL.
   */
  public static WebResourceResponse intercept(Context c, Uri req) {
    return intercept(c, req, null);
  }

  /** Serve the cached versioned media for an intercepted request, honoring HTTP Range (206). */
  public static WebResourceResponse intercept(Context c, Uri req, Map<String, String> reqHeaders) {
    if (req == null) return null;
    try {
      String url = req.toString();
      loadMeta(c);
      if (curUrl == null || curFile == null) return null;
      boolean match = url.equals(curUrl);
      if (!match && url.indexOf('?') > 0) match = url.substring(0, url.indexOf('?')).equals(curUrl);
      if (!match) return null;
      File f = new File(dir(c), curFile);
      if (!f.exists() || f.length() <= 1024) return null;
      // Parse "Range: bytes=start-end"; the header key may come in either case.
      String range = null;
      if (reqHeaders != null) {
        range = reqHeaders.get("Range");
        if (range == null) range = reqHeaders.get("range");
      }
      long off = 0;
      long end = f.length() - 1;
      boolean partial = false;
      // Example with a 2000-byte file: "bytes=100-" gives off 100, end 1999, Content-Range "bytes
      // 100-1999/2000" and Content-Length 1900. An end past the file is clamped to 1999. A suffix
      // "bytes=-500" asks for the last 500 bytes: off 1500, end 1999.
      if (range != null && range.startsWith("bytes=")) {
        try {
          String spec = range.substring(6);
          int dash = spec.indexOf('-');
          if (dash >= 0) {
            String a = spec.substring(0, dash).trim();
            String b = spec.substring(dash + 1).trim();
            if (!a.isEmpty()) off = Long.parseLong(a);
            else if (!b.isEmpty()) off = Math.max(0, f.length() - Long.parseLong(b));
            if (!a.isEmpty() && !b.isEmpty()) end = Long.parseLong(b);
            end = Math.min(end, f.length() - 1);
            partial = true;
          }
        } catch (Throwable ignored) {
        }
      }
      // A start beyond the end falls back to serving from byte 0 rather than failing.
      if (off > end) off = 0;
      final RandomAccessFile raf = new RandomAccessFile(f, "r");
      raf.seek(off);
      // This is a one-element array so the anonymous stream can count down the bytes still
      // allowed.
      final long[] left = { end - off + 1 };
      InputStream body = new InputStream() {
        public int read() throws IOException {
          if (left[0] <= 0) return -1;
          int r = raf.read();
          if (r >= 0) left[0]--;
          return r;
        }
        public int read(byte[] b, int o, int l) throws IOException {
          if (left[0] <= 0) return -1;
          // Reads are capped at the remaining count, so nothing past end is returned even with a
          // larger buffer.
          int n = raf.read(b, o, (int) Math.min(l, left[0]));
          if (n > 0) left[0] -= n;
          return n;
        }
        // Closing the body is the only place the file handle is released.
        public void close() throws IOException {
          raf.close();
        }
      };
      WebResourceResponse r = new WebResourceResponse(mime(f.getName()), null, body);
      Map<String, String> headers = new HashMap<String, String>();
      headers.put("Accept-Ranges", "bytes");
      if (partial) {
        r.setStatusCodeAndReasonPhrase(206, "Partial Content");
        headers.put("Content-Range", "bytes " + off + "-" + end + "/" + f.length());
      }
      headers.put("Content-Length", String.valueOf(end - off + 1));
      r.setResponseHeaders(headers);
      return r;
    } catch (Throwable t) {
      return null;
    }
  }

  /**
   * 30 MiB is 31,457,280 bytes.
   */
  private static final long MEDIA_MAX_BYTES = 30L * 1024 * 1024;

  /**
   * Download to a sibling temp file (resuming via HTTP Range + retrying), then rename into place.
   */
  private static boolean download(String url, File out) {
    // The partial .tmp survives between attempts and between calls, so later attempts can resume
    // it.
    File tmp = new File(out.getParentFile(), out.getName() + ".tmp");
    for (int attempt = 0; attempt < 3; attempt++) {
      long resumeFrom = tmp.exists() ? tmp.length() : 0;
      HttpURLConnection conn = null;
      try {
        conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(15000);
        if (resumeFrom > 0) conn.setRequestProperty("Range", "bytes=" + resumeFrom + "-");
        int code = conn.getResponseCode();
        if (code == 416) {
          // Our stale .tmp already equals the whole resource -> keep it only if it fully matches.
          long total = rangeTotal(conn.getHeaderField("Content-Range"));
          if (total > 0 && total == resumeFrom) return tmp.renameTo(out);
          tmp.delete();
          continue;
        }
        if (code != 200 && code != 206) {
          // Backoff is 1.5 s, then 3 s. A 5xx or 429 on the third attempt returns false.
          if (code >= 500 || code == 429) {
            if (attempt < 2) { try { Thread.sleep(1500L * (attempt + 1)); } catch (Throwable ig) {} continue; }
          }
          return false;
        }
        long base = 0;
        long total;
        if (code == 206) {
          // If the 206 range does not start exactly where our partial ends (or is unparseable), we
          // cannot safely append — appending at the wrong offset corrupts the cached file. Drop the
          // partial and retry from zero instead.
          long[] cr = rangeFrom(conn.getHeaderField("Content-Range"));
          if (cr == null || cr[0] != resumeFrom) {
            tmp.delete();
            continue;
          }
          base = cr[0];
          total = cr[1];
        } else {
          // On a 200 (server ignored Range) the server sent the whole body: restart from zero.
          total = -1;
          try { total = Long.parseLong(conn.getHeaderField("Content-Length").trim()); } catch (Throwable ig) {}
        }
        // Only a resume from a non-zero offset appends. A 200 overwrites the temp file from byte
        // 0.
        boolean append = base > 0;
        // An unknown total (-1) passes here; the running count below still enforces the cap.
        if (total > MEDIA_MAX_BYTES) {
          // Never download/cache an abnormally large resource. Do not restart; abandon.
          tmp.delete();
          return false;
        }
        // Scale the read timeout with the remaining size, capped at one minute.
        conn.setReadTimeout((int) Math.min(60000L,
            15000L + 3000L * ((total > 0 ? (total - base) : 15L * 1024 * 1024) / (256L * 1024))));
        InputStream in = conn.getInputStream();
        FileOutputStream fo = new FileOutputStream(tmp, append);
        long written = base;
        try {
          byte[] b = new byte[16384];
          int r;
          while ((r = in.read(b)) > 0) {
            written += r;
            if (written > MEDIA_MAX_BYTES) {
              // Deceptive header / actual overrun -> stop; do not restart-loop the same bad source.
              fo.close();
              tmp.delete();
              return false;
            }
            fo.write(b, 0, r);
          }
        } finally {
          fo.close();
        }
        if (written <= 1024) { tmp.delete(); return false; }
        // Shorter than the declared total: keep the partial file and retry with a Range request.
        if (total > 0 && written < total) continue;
        return tmp.renameTo(out);
      } catch (Exception e) {
        // Network errors pause 1 s and retry, keeping whatever the temp file already holds.
        try { Thread.sleep(1000); } catch (Throwable ig) {}
      } finally {
        if (conn != null) conn.disconnect();
      }
    }
    return false;
  }

  /** Parse "Content-Range: bytes START-END/TOTAL" -> [start,total]; null if unparseable. */
  private static long[] rangeFrom(String cr) {
    try {
      int sp = cr.indexOf(' ');
      int dash = cr.indexOf('-');
      int slash = cr.lastIndexOf('/');
      if (!cr.startsWith("bytes") || sp < 0 || dash <= sp || slash <= dash) return null;
      long s = Long.parseLong(cr.substring(sp + 1, dash).trim());
      long e = Long.parseLong(cr.substring(slash + 1).trim());
      return new long[] { s, e };
    } catch (Throwable t) {
      return null;
    }
  }

  /** Parse the total length out of "Content-Range: bytes START-END/TOTAL" (0 if unknown). */
  private static long rangeTotal(String cr) {
    try {
      int slash = cr.lastIndexOf('/');
      return slash >= 0 ? Long.parseLong(cr.substring(slash + 1).trim()) : 0;
    } catch (Throwable t) {
      return 0;
    }
  }
}
