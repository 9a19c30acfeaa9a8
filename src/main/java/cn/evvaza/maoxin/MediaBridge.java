/*
 * Lets a page in a WebView save images and videos into the device gallery. The two synchronous
 * entry points decode base64 bytes and pass them to saveToStore. saveVideoFromUrl checks the
 * address, claims the single SAVING slot and runs fetchAndSave on a new thread. That thread
 * streams the download into a cache draft, reports progress through emit and notifyProgress, then
 * passes the draft to saveToStore. saveToStore writes through MediaStore on API 29 and above, or
 * straight into a public folder below that, reading bytes through a ByteSource either way. All
 * three entry points refuse when the hosting MainActivity reports the current page as untrusted.
 */
package cn.evvaza.maoxin;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 供 WebView 调用的相册保存桥:把图片/视频写入系统相册。
 *
 * <p>方法:</p>
 * <ul>
 *   <li>{@code saveToAlbum(base64, fileName)}:图片写入公共相册(Pictures/EvvaZa),返回是否已入库。</li>
 *   <li>{@code saveVideoToAlbum(base64, fileName)}:视频字节写入公共相册(DCIM/EvvaZa),返回是否已入库。</li>
 *   <li>{@code saveVideoFromUrl(url, fileName, id)}:后台流式下载视频后写入相册,进度与结果经 {@link #emit} 回调。</li>
 * </ul>
 *
 * <p>所有方法仅在当前页受信时执行。Android 10+ 用 MediaStore 写入,无需 WRITE_EXTERNAL_STORAGE。</p>
 */
public class MediaBridge {
    public static final String JS_NAME = "QymMedia";

    /** 视频保存进度/结果的 JS 回调函数名。 */
    private static final String CB = "__qymSaveVideoCb";
    /** 单个视频硬上限(1GB)。 */
    private static final long MAX_BYTES = 1024L * 1024L * 1024L;
    // 同一时间只允许一个视频保存任务。
    private static final java.util.concurrent.atomic.AtomicBoolean SAVING = new java.util.concurrent.atomic.AtomicBoolean(false);
    /** 保存进度通知的渠道 id 与通知 id。 */
    private static final String CH_SAVE = "mx_save";
    /**
     * A fixed id means every notifyProgress call replaces the same notification instead of
     * stacking new ones.
     */
    private static final int NOTI_ID = 23166;

    /**
     * Hosting activity: it supplies the content resolver, the UI thread for the toast and the
     * application context. When it is a MainActivity, it also supplies the page trust check and
     * the JS dispatch used by emit.
     */
    private final Activity act;

    public MediaBridge(Activity activity) {
        this.act = activity;
    }

    /**
     * 把 base64 编码的图片写入系统相册。返回是否成功。
     *
     * @param base64Data 图片字节(base64 编码)
     * @param fileName   文件名(含扩展名);非法则自动生成
     */
    @JavascriptInterface
    public boolean saveToAlbum(String base64Data, final String fileName) {
        // The trust check applies only when the host is a MainActivity; any other Activity skips
        // it and proceeds.
        if (act instanceof MainActivity && !((MainActivity) act).isCurrentPageTrusted()) return false;
        try {
            // Base64.decode throws IllegalArgumentException on malformed input, which the catch
            // below turns into false.
            byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
            if (bytes == null || bytes.length == 0) return false;
            // Names made only of word characters, dots and hyphens, up to 80 chars, are kept.
            // Anything else, including null or a name with a slash such as ../x, is replaced by a
            // timestamped .png name.
            final String name = (fileName != null && fileName.matches("[\\w.-]+") && fileName.length() <= 80)
                    ? fileName : "qym-" + System.currentTimeMillis() + ".png";
            // Passing false selects the image collection, where saveToStore sets the MIME to
            // image/png whatever the extension.
            return saveToStore(bytesSrc(bytes), name, false);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * 把 base64 视频字节写入系统相册,返回是否成功(同步执行)。
     */
    @JavascriptInterface
    public boolean saveVideoToAlbum(String base64Data, final String fileName) {
        // Same trust gate as saveToAlbum; a non-MainActivity host skips it.
        if (act instanceof MainActivity && !((MainActivity) act).isCurrentPageTrusted()) return false;
        try {
            byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
            if (bytes == null || bytes.length == 0) return false;
            // Same name rule as saveToAlbum, but the fallback ends in .mp4, which videoMimeOf maps
            // to video/mp4.
            final String name = (fileName != null && fileName.matches("[\\w.-]+") && fileName.length() <= 80)
                    ? fileName : "qvm-" + System.currentTimeMillis() + ".mp4";
            // Runs synchronously on the thread that invoked the bridge method and blocks it until
            // the whole gallery write finishes.
            return saveToStore(bytesSrc(bytes), name, true);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * 后台下载视频并写入相册。
     *
     * <p>返回 "untrusted"(当前页不受信)、"bad_url"(地址不合法)、"busy"(已有保存在进行)或 "ok"(已开始);
     * 之后的进度与结果经 {@link #emit} 带上 {@code eid} 回调给页面。仅接受 https 且 host 受信的地址,
     * 重定向逐跳校验,最多跟随 3 次。</p>
     */
    @JavascriptInterface
    public String saveVideoFromUrl(String url, final String fileName, String eid) {
        if (act instanceof MainActivity && !((MainActivity) act).isCurrentPageTrusted()) return "untrusted";
        // trustedUrl returns null for any rejected or unparsable address, so every rejection
        // becomes bad_url.
        final java.net.URL u = trustedUrl(url);
        if (u == null) return "bad_url";
        // An invalid id becomes an empty string rather than a refusal, so callbacks still fire but
        // carry an empty id.
        final String id = (eid != null && eid.matches("[\\w-]{1,40}")) ? eid : "";
        // Unlike the synchronous savers, the first character may not be a dot, so a name like .mp4
        // falls back to a generated name.
        final String name = (fileName != null && fileName.matches("[\\w-][\\w.-]*") && fileName.length() <= 80)
                ? fileName : "qvm-" + System.currentTimeMillis() + ".mp4";
        // compareAndSet claims the slot atomically, so a second call while a download runs gets
        // busy. The worker's finally releases the slot however fetchAndSave ends.
        if (!SAVING.compareAndSet(false, true)) return "busy"; // 已有一次保存在进行
        // If creating or starting the thread throws, the catch releases the slot so later calls
        // are not stuck at busy.
        try {
            new Thread(new Runnable() { @Override public void run() {
                try { fetchAndSave(u, name, id); } finally { SAVING.set(false); }
            }}, "mx-savvdo").start();
            return "ok";
        } catch (Throwable t) { SAVING.set(false); return "busy"; }
    }

    /** 仅放行 https、无 userinfo 且 host 受信的 URL;否则返回 null。 */
    private static java.net.URL trustedUrl(String raw) {
        try {
            // Null or overlong input is rejected before parsing, and a MalformedURLException from
            // the constructor lands in the catch, also giving null.
            if (raw == null || raw.length() > 2048) return null;
            java.net.URL u = new java.net.URL(raw);
            if (!"https".equals(u.getProtocol())) return null;
            if (u.getUserInfo() != null) return null; // 拒绝带 userinfo 的地址,防 host 混淆
            // Host approval is delegated to MainActivity.isAllowedHost; fetchAndSave reapplies
            // this whole check to every redirect target.
            if (!MainActivity.isAllowedHost(u.getHost())) return null;
            return u;
        } catch (Throwable t) { return null; }
    }

    /** 后台执行体:流式下载到缓存草稿 → 写入相册,emit 进度/结果。任何异常都以 fail 回调结束。 */
    private void fetchAndSave(java.net.URL url, String name, String id) {
        // The application context is used for the cache directory and for every notification
        // posted during this run.
        final Context appCtx = act.getApplicationContext();
        // 下载草稿放在应用缓存目录,可用空间也从这里查。
        File dir = new File(appCtx.getCacheDir(), "savvdo");
        File dst = null;
        java.net.HttpURLConnection conn = null;
        java.io.InputStream in = null;
        OutputStream out = null;
        try {
            // If the draft folder cannot be created, the run ends as a user-facing failure before
            // any network work.
            if (!dir.exists() && !dir.mkdirs()) throw new SaveFail("保存失败 请重试");
            // 先清掉上次残留的草稿。
            File[] old = dir.listFiles();
            // Wiping every earlier draft relies on SAVING keeping a second download from this
            // class from running at the same time.
            if (old != null) for (File f : old) { try { f.delete(); } catch (Throwable ignored) { /* 删失败不阻塞新一轮 */ } }
            dst = new File(dir, "v-" + System.currentTimeMillis() + ".part"); // 草稿文件
            long total = -1;
            long written = 0;
            byte[] buf = new byte[65536];
            // Starting at zero lets the first chunk pass both time checks, and lastPct -1 differs
            // from any real percentage.
            long lastEmit = 0, lastNotify = 0;
            int lastPct = -1;
            emit(id, "progress", 0, 0, null);
            notifyProgress(appCtx, 0, 0, false, null); // 立即显示进度通知
            java.net.URL cur = url;
            // Each pass handles one HTTP response; redirects loop back with a new URL, so the loop
            // ends only by return after a 200 or by a throw.
            for (int hop = 0; ; hop++) {
                conn = (java.net.HttpURLConnection) cur.openConnection();
                conn.setInstanceFollowRedirects(false); // 重定向手动处理,逐跳校验 host
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                // identity:收到的字节数与 Content-Length 一致,完整性校验和进度才成立。
                conn.setRequestProperty("Accept-Encoding", "identity");
                try { // 尽力带上 WebView 中该地址的 cookie,取不到就不带
                    String ck = android.webkit.CookieManager.getInstance().getCookie(cur.toString());
                    if (ck != null && ck.length() > 0) conn.setRequestProperty("Cookie", ck);
                } catch (Throwable ignored) { /* cookie best-effort */ }
                // getResponseCode performs the request. Network errors here fall to the generic
                // Throwable handler, which reports either a network or a disk message.
                int code = conn.getResponseCode();
                if (code >= 300 && code < 400) {
                    String loc = conn.getHeaderField("Location");
                    conn.disconnect();
                    // Location is resolved against the current URL and rechecked by trustedUrl.
                    // hop<3 allows three redirects: a fourth redirect arrives at hop 3, yields
                    // null and fails.
                    cur = (loc != null && hop < 3) ? trustedUrl(new java.net.URL(cur, loc).toString()) : null;
                    if (cur == null) throw new SaveFail("视频地址异常，保存失败");
                    continue;
                }
                // Gone resources get a specific message; any other non-200 status, such as 206 or
                // 500, gets the generic retry message.
                if (code == 404 || code == 410) throw new SaveFail("视频已失效，无法保存");
                if (code != 200) throw new SaveFail("保存失败 请重试");
                String ct = conn.getContentType();
                // A text/ content type, such as an HTML error or login page, is rejected before
                // any byte is stored.
                if (ct != null && ct.toLowerCase().startsWith("text/")) throw new SaveFail("视频地址异常，保存失败");
                // This is -1 when the server sends no Content-Length; then the 1GB cap is enforced
                // only while reading.
                total = conn.getContentLengthLong();
                if (total > MAX_BYTES) throw new SaveFail("视频太大，无法保存");
                // 空间预检:长度已知时需 2×长度,未知时按 64MB,另加 32MB 余量。
                long defReserve = 64L * 1024 * 1024;
                // For example, a 100MB video needs 232MB free and an unknown length needs 96MB.
                // Twice the length covers the draft and the gallery copy, which exist at the same
                // time.
                long need = (total > 0 ? 2 * total : defReserve) + 32L * 1024 * 1024;
                if (dir.getUsableSpace() < need) throw new SaveFail("手机存储空间不足，保存失败");
                in = conn.getInputStream();
                out = new FileOutputStream(dst);
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    written += n;
                    // Checked per chunk, so a server that sends more than announced, or no length
                    // at all, is still stopped at 1GB.
                    if (written > MAX_BYTES) throw new SaveFail("视频太大，无法保存");
                    long now = System.currentTimeMillis();
                    // For example, 50MB of 200MB gives 25. Long arithmetic is needed because 100
                    // times 1GB exceeds the int range.
                    int pct = (total > 0) ? (int) (100 * written / total) : -1;
                    // Page callbacks are limited to one per 200ms. With a known length they fire
                    // only when the percentage changed; with an unknown length they report bytes
                    // every 200ms.
                    if (now - lastEmit >= 200 && (pct != lastPct || total <= 0)) { emit(id, "progress", written, total, null); lastEmit = now; lastPct = pct; }
                    if (now - lastNotify >= 700) { notifyProgress(appCtx, written, total, false, null); lastNotify = now; } // 通知节流(~0.7s)
                }
                // out is nulled after closing so the finally block does not close it a second
                // time.
                out.flush(); out.close(); out = null;
                // 完整性校验:收到 0 字节,或与已知的 Content-Length 不符,都视为失败。
                if (written == 0 || (total > 0 && written != total)) throw new IOException("size mismatch " + written + "/" + total);
                emit(id, "saving", written, total, null); // 字节已齐,开始写入相册
                notifyProgress(appCtx, written, total, true, null);
                // The draft is copied into the gallery while still on disk; the finally block
                // deletes it afterwards either way.
                if (!saveToStore(fileSrc(dst), name, true)) throw new SaveFail("写入相册失败，请检查存储权限后重试");
                emit(id, "ok", written, total, null);
                notifyProgress(appCtx, written, total, false, "已保存到相册"); // 完成通知(非 ongoing,可清除)
                return;
            }
        } catch (SaveFail sf) {
            // Failure callbacks report 0 loaded and 0 total, and carry the SaveFail text as msg.
            emit(id, "fail", 0, 0, sf.getMessage());
            notifyProgress(appCtx, 0, 0, false, sf.getMessage()); // 失败也把进度通知换成结果
        } catch (Throwable t) {
            boolean disk = false;
            // Below 16MB free, the failure is blamed on storage; this is a lower threshold than
            // the pre-check's 32MB margin.
            try { disk = dir.getUsableSpace() < 16L * 1024 * 1024; } catch (Throwable ig) { /* best-effort */ }
            // 存储空间不足时如实提示,否则按网络问题提示。
            String msg = disk ? "手机存储空间不足，保存失败" : "网络不稳定，保存失败 请重试";
            emit(id, "fail", 0, 0, msg);
            notifyProgress(appCtx, 0, 0, false, disk ? "手机存储空间不足，保存失败" : "网络不稳定，保存失败");
        } finally {
            // Cleanup runs after success and after both failure paths. Each close is guarded on
            // its own, so one failing close cannot skip the draft deletion.
            if (in != null) try { in.close(); } catch (Throwable ig) { /* best-effort */ }
            if (out != null) try { out.close(); } catch (Throwable ig) { /* best-effort */ }
            if (conn != null) try { conn.disconnect(); } catch (Throwable ig) { /* best-effort */ }
            // 草稿无论成败一律删除。
            if (dst != null) try { dst.delete(); } catch (Throwable ig) { /* best-effort;残留下次开始时清理 */ }
        }
    }

    /** 软失败:消息直接展示给用户。 */
    private static class SaveFail extends Exception { SaveFail(String m) { super(m); } }

    /** 经 JS 回调通知页面保存状态(progress/saving/ok/fail)。 */
    private void emit(String id, String state, long loaded, long total, String msg) {
        try {
            // Without a MainActivity there is no dispatch to the page, so the callback is dropped
            // silently.
            if (!(act instanceof MainActivity)) return;
            org.json.JSONObject o = new org.json.JSONObject();
            // State is one of progress, saving, ok or fail, and total is -1 when unknown. For
            // example, {"id":"a1","state":"progress","loaded":1048576,"total":4194304}.
            o.put("id", id); o.put("state", state); o.put("loaded", loaded); o.put("total", total);
            if (msg != null) o.put("msg", msg);
            ((MainActivity) act).dispatchJs(CB, o.toString());
        } catch (Throwable ignored) { /* 回调失败不影响保存 */ }
    }

    /**
     * 保存进度通知:finishMsg 为 null 时显示进行中的常驻进度(total>0 显示百分比;total<=0 或正在写入相册时为不定长进度条);
     * finishMsg 非 null 时显示结果文本,可清除。
     */
    private static void notifyProgress(Context c, long loaded, long total, boolean saving, String finishMsg) {
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // The channel is created only when missing, so later calls just build and post the
            // notification.
            if (nm.getNotificationChannel(CH_SAVE) == null) { // 须先建渠道
                NotificationChannel ch = new NotificationChannel(CH_SAVE, "保存进度", NotificationManager.IMPORTANCE_LOW);
                ch.setShowBadge(false); nm.createNotificationChannel(ch);
            }
            Notification.Builder b = new Notification.Builder(c, CH_SAVE);
            // setOnlyAlertOnce keeps the frequent progress updates from re-alerting the user each
            // time.
            b.setOnlyAlertOnce(true).setShowWhen(false);
            if (finishMsg != null) {
                b.setSmallIcon(android.R.drawable.stat_sys_download_done).setContentTitle("保存视频")
                        .setContentText(finishMsg).setOngoing(false).setAutoCancel(true);
            } else {
                // An unknown total shows 0 with an indeterminate bar. For example, 30MB of 120MB
                // shows 25% with 30MB / 120MB.
                int pct = (total > 0) ? (int) (100 * loaded / total) : 0;
                b.setSmallIcon(android.R.drawable.stat_sys_download)
                        .setContentTitle(saving ? "正在写入相册" : "正在保存视频")
                        .setContentText(total > 0
                                ? (pct + "%　" + (loaded / (1024 * 1024)) + "MB / " + (total / (1024 * 1024)) + "MB")
                                : (loaded > 0 ? ((loaded / (1024 * 1024)) + "MB") : "准备中"))
                        .setProgress(100, pct, saving || total <= 0)
                        .setOngoing(true);
            }
            // Posting under NOTI_ID replaces whichever progress or result notification is
            // currently shown.
            nm.notify(NOTI_ID, b.build());
        } catch (Throwable ignored) { /* 通知失败不影响保存 */ }
    }

    /** 相册写入的数据源:字节数组或磁盘文件,可重复写入。 */
    private interface ByteSource { void writeTo(OutputStream o) throws IOException; }
    /**
     * Wraps the in-memory array; writeTo can run more than once, as the MediaStore re-insert path
     * needs.
     */
    private static ByteSource bytesSrc(final byte[] b) {
        return new ByteSource() { @Override public void writeTo(OutputStream o) throws IOException { o.write(b); } };
    }
    /**
     * Reopens the file on every writeTo call, so a second write copies again from the first byte.
     */
    private static ByteSource fileSrc(final File f) {
        return new ByteSource() { @Override public void writeTo(OutputStream o) throws IOException {
            try (java.io.InputStream in = new java.io.FileInputStream(f)) { byte[] b = new byte[65536]; int n;
                while ((n = in.read(b)) > 0) o.write(b, 0, n); } } };
    }

    /** 写入公共相册。图片 → Pictures/EvvaZa + image/png;video=true → DCIM/EvvaZa + 按扩展名判定的视频 MIME。 */
    private boolean saveToStore(ByteSource src, String name, boolean video) {
        try {
            // Images are always typed as PNG; videos take their type from the file extension.
            String mime = video ? videoMimeOf(name) : "image/png";
            if (Build.VERSION.SDK_INT >= 29) {
                Uri coll = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                String rel = (video ? Environment.DIRECTORY_DCIM : Environment.DIRECTORY_PICTURES) + "/EvvaZa";
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                cv.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                cv.put(MediaStore.MediaColumns.RELATIVE_PATH, rel);
                // IS_PENDING 1 keeps the row hidden from other apps until it is cleared after the
                // bytes are written.
                cv.put(MediaStore.MediaColumns.IS_PENDING, 1);
                Uri uri = act.getContentResolver().insert(coll, cv);
                if (uri == null) return false;
                if (!writeRow(uri, src)) return false; // 失败时 writeRow 已删除该行
                ContentValues done = new ContentValues(); done.put(MediaStore.MediaColumns.IS_PENDING, 0);
                // 清除 pending 失败则稍后重试一次。
                boolean committed = act.getContentResolver().update(uri, done, null, null) > 0;
                // One retry after a 150ms pause; update returns the number of rows changed, so 0
                // means the flag was not cleared.
                if (!committed) {
                    try { Thread.sleep(150); } catch (InterruptedException ig) { /* best-effort */ }
                    committed = act.getContentResolver().update(uri, done, null, null) > 0;
                }
                if (!committed) {
                    // 仍失败:删除该行,不带 pending 重新插入并写入。
                    try { act.getContentResolver().delete(uri, null, null); } catch (Throwable t2) { /* best-effort */ }
                    // The replacement row omits IS_PENDING, so it is visible as soon as it is
                    // inserted, even while its bytes are still being written.
                    ContentValues cv2 = new ContentValues();
                    cv2.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    cv2.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                    cv2.put(MediaStore.MediaColumns.RELATIVE_PATH, rel);
                    uri = act.getContentResolver().insert(coll, cv2);
                    if (uri == null) return false;
                    if (!writeRow(uri, src)) return false;
                }
                // 触发媒体扫描,让相册尽快看到新文件。
                scanStored(act, uri, mime);
            } else { // Android 9 及以下:直接写公共目录
                // Below API 29 the file is written by path into the EvvaZa subfolder of the public
                // DCIM or Pictures directory.
                File pubDir = new File(Environment.getExternalStoragePublicDirectory(
                        video ? Environment.DIRECTORY_DCIM : Environment.DIRECTORY_PICTURES), "EvvaZa");
                if (!pubDir.exists() && !pubDir.mkdirs()) return false;
                // An existing file with the same name is overwritten, because FileOutputStream
                // truncates it.
                File f = new File(pubDir, name);
                try (FileOutputStream o = new FileOutputStream(f)) { src.writeTo(o); }
                catch (Throwable t) { f.delete(); return false; } // 写入失败删除半成品
                // Scanning registers the new file so gallery apps list it; the null callback means
                // the result is not awaited.
                MediaScannerConnection.scanFile(act, new String[]{f.getAbsolutePath()}, new String[]{mime}, null);
            }
            // 保存成功后在 UI 线程提示。
            act.runOnUiThread(new Runnable() { @Override public void run() {
                // Posted to the UI thread because the caller may be the download worker or a
                // bridge thread, and a Toast needs a looper thread.
                try { android.widget.Toast.makeText(act, "已保存到相册", android.widget.Toast.LENGTH_SHORT).show(); } catch (Exception ig) { /* 提示失败无害 */ }
            }});
            // Reached only after one of the two branches has written all the data.
            return true;
        } catch (Throwable ignored) { return false; }
    }

    /** 写入一行内容(开流→拷贝→flush),成功返回 true;失败删除该行并返回 false。 */
    private boolean writeRow(Uri uri, ByteSource src) {
        // A null stream is turned into an exception so it takes the same delete-and-false path as
        // a write error.
        try (OutputStream os = act.getContentResolver().openOutputStream(uri)) {
            if (os == null) throw new IOException("no stream");
            src.writeTo(os);
            os.flush();
            return true;
        } catch (Throwable t) {
            // Deleting the row keeps a half-written or empty entry out of the gallery.
            try { act.getContentResolver().delete(uri, null, null); } catch (Throwable ig) { /* best-effort */ }
            return false;
        }
    }

    /**
     * 按文件扩展名判定视频 MIME:mov/3gp/webm/mkv 给对应类型,其余默认 video/mp4。
     */
    private static String videoMimeOf(String name) {
        // Matching is case-insensitive, so CLIP.MOV gives video/quicktime. An unknown extension,
        // or a null name, defaults to video/mp4.
        String n = name == null ? "" : name.toLowerCase();
        if (n.endsWith(".mov")) return "video/quicktime";
        if (n.endsWith(".3gp")) return "video/3gpp";
        if (n.endsWith(".webm")) return "video/webm";
        if (n.endsWith(".mkv")) return "video/x-matroska";
        return "video/mp4";
    }

    /** 按 _data 路径查回刚入库的文件并发起媒体扫描。失败忽略。 */
    private static void scanStored(Context ctx, Uri uri, String mime) {
        try {
            // DATA holds the file-system path of the row. A null cursor, no row, or a null or
            // empty path ends without scanning.
            android.database.Cursor c = ctx.getContentResolver().query(uri, new String[]{ MediaStore.MediaColumns.DATA }, null, null, null);
            if (c == null) return;
            try { if (c.moveToFirst()) { String p = c.getString(0);
                if (p != null && p.length() > 0) MediaScannerConnection.scanFile(ctx, new String[]{ p }, new String[]{ mime }, null); } }
            finally { c.close(); }
        } catch (Throwable ignored) { /* 扫描失败不影响保存 */ }
    }
}
