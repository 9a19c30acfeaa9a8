/*
 * Caches splash images in an app-private folder and picks the one to show today. sync fetches a
 * JSON config (falling back to a holidays endpoint), downloads festival and custom images into
 * files named by their date window or version, and reports a ready image through the Ready
 * callback. pickToday reads that folder, preferring an image whose date window covers today over a
 * custom image. Date windows come from file names, so the naming done by downloadIfNeeded and
 * downloadCustom must match what windowOf parses. All failures are swallowed.
 */
package cn.evvaza.maoxin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 开屏图本地缓存：从 boot-config / holidays 接口拉取开屏图，按日期窗落盘到 files/splash。
 */
public final class SplashOps {

    /** 开屏图就绪回调。 */
    public interface Ready {
        /**
         * Invoked synchronously from inside sync on whatever thread called it, possibly more than
         * once per sync.
         */
        void onSplashReady(Bitmap bmp);
    }

    /**
     * All members are static, so no instance is needed.
     */
    private SplashOps() {}

    private static File dir(Context ctx) {
        // This folder may not exist until sync creates it; readers rely on listFiles returning
        // null in that case.
        return new File(ctx.getFilesDir(), "splash");
    }

    /** 本地时区今天（yyyy-MM-dd）。 */
    static String today() {
        // The ISO form is zero-padded yyyy-MM-dd, so plain String.compareTo orders dates
        // chronologically; every window check here depends on that.
        return LocalDate.now().toString();
    }

    /**
     * 文件名含日期窗（{@code splash_YYYY-MM-DD_YYYY-MM-DD[_h#].png}）时返回
     * {@code [start,end]}，否则 null（如 splash_custom_*）。
     */
    private static String[] windowOf(String name) {
        if (!name.startsWith("splash_") || !name.endsWith(".png")) return null;
        // 7 is the length of "splash_" and 4 the length of ".png"; the rest is split on
        // underscores.
        String[] p = name.substring(7, name.length() - 4).split("_");
        if (p.length < 2 || p.length > 3) return null;
        if (p[0].length() != 10 || p[1].length() != 10) return null;
        // 可选的版本后缀须为 h + 至多 10 位数字
        if (p.length == 3 && !p[2].matches("h\\d{1,10}")) return null;
        // For example, splash_S_E_h7.png gives [S, E], while splash_custom_h7.png fails because
        // "custom" is not 10 characters long.
        return new String[]{p[0], p[1]};
    }

    // ── 开屏图 ──

    /**
     * 今天生效的图：日期窗覆盖今天的图优先，其次 custom 图；都没有返回 null。
     */
    public static Bitmap pickToday(Context ctx) {
        try {
            File d = dir(ctx);
            File[] fs = d.listFiles();
            // A null listing means the folder is missing, for example before the first sync.
            if (fs == null) return null;
            String today = today();
            Bitmap custom = null;
            // 节假日窗 > custom 图；custom 图只解码第一张
            for (File f : fs) {
                String n = f.getName();
                // Custom files never go through window matching; a custom file that fails to
                // decode leaves custom null, so the next one is tried. listFiles order is
                // unspecified.
                if (n.startsWith("splash_custom_") && n.endsWith(".png")) {
                    if (custom == null) custom = decode(f);
                    continue;
                }
                String[] w = windowOf(n);
                // Both ends of the window are inclusive.
                if (w != null && w[0].compareTo(today) <= 0 && today.compareTo(w[1]) <= 0) {
                    Bitmap b = decode(f);
                    // The first decodable window image returns at once; with overlapping windows,
                    // the winner follows listing order.
                    if (b != null) return b;
                }
            }
            return custom;
        } catch (Throwable ignored) { return null; }
    }

    private static Bitmap decode(File f) {
        try {
            Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath());
            // 宽度不足 320 视为无效图
            if (b == null || b.getWidth() < 320) return null;
            return b;
        } catch (Throwable t) { return null; }
    }

    // ── boot-config 同步 ──
    //
    // 异常一律吞掉：网络错 / 字段缺失时保留已有图，只做过期清理。

    public static void sync(Context ctx, Ready cb) {
        // Performs blocking network and disk work; cb is called from within this call.
        try {
            // boot-config 可用时按其下发同步；否则退回 holidays 接口
            JSONObject boot = fetchJson("https://api.splash-backend.example/api/app/boot-config");
            File d = dir(ctx);
            // The folder must exist before downloadToFile writes its .tmp file into it.
            if (!d.exists()) d.mkdirs();
            if (boot != null) {
                syncBootConfig(d, boot.optJSONObject("splash"), cb);
                JSONObject hol = boot.optJSONObject("holidays");
                if (hol != null) prefetchUpcoming(d, hol.optJSONArray("upcoming"));
                JSONObject cur = hol != null ? hol.optJSONObject("current") : null;
                // An empty string is passed when no current holiday or video URL exists.
                FestivalMedia.sync(ctx, cur != null ? cur.optString("videoUrl", "") : "");
            } else {
                syncLegacy(ctx, d);
            }
            // Runs after both branches, even when the legacy fetch fails, unless an exception
            // escaped earlier.
            pruneExpired(d);
        } catch (Throwable ignored) {}
    }

    /**
     * boot-config 不可用时的回退：用 /holidays 的 current 拉图并同步节日视频，再预拉 upcoming。
     */
    private static void syncLegacy(Context ctx, File d) {
        JSONObject hol = fetchJson("https://api.splash-backend.example/api/app/holidays");
        if (hol == null) return;  // 网络错 → 保留已有图
        JSONObject cur = hol.optJSONObject("current");
        if (cur != null) {
            String start = cur.optString("startDate", "");
            String end = cur.optString("endDate", "");
            // Accepts both startDate/endDate and start/end key pairs.
            if (start.isEmpty()) start = cur.optString("start", "");
            if (end.isEmpty()) end = cur.optString("end", "");
            if (start.isEmpty()) start = today();
            // A missing or reversed end collapses the window to the single day start.
            if (end.isEmpty() || end.compareTo(start) < 0) end = start;
            // version=0、无回调
            downloadIfNeeded(d, cur.optString("splashUrl", null), start, end, 0, null);
            FestivalMedia.sync(ctx, cur.optString("videoUrl", ""));
        } else {
            FestivalMedia.sync(ctx, "");
        }
        prefetchUpcoming(d, hol.optJSONArray("upcoming"));
    }

    /**
     * splash 配置：festival 按日期窗下载；其余情况清掉 custom 图，type=custom 时重新下载。
     */
    private static void syncBootConfig(File d, JSONObject splash, Ready cb) {
        String type = splash == null ? "" : splash.optString("type", "");
        String url = splash == null ? "" : splash.optString("imageUrl", "");
        long version = splash != null ? splash.optLong("version", 0) : 0;
        // For a festival, custom images are left untouched; the image is downloaded only when both
        // dates are 10 characters long.
        if ("festival".equals(type) && !url.isEmpty()) {
            String start = splash.optString("startDate", "");
            String end = splash.optString("endDate", "");
            if (start.length() == 10 && end.length() == 10) {
                downloadIfNeeded(d, url, start, end, version, cb);
            }
            return;
        }
        // Reached for any non-festival case, including a missing splash object or a festival
        // without a URL, so every custom image is deleted first; only type custom downloads a
        // replacement.
        cleanPattern(d, "splash_custom_");
        if ("custom".equals(type) && !url.isEmpty()) {
            downloadCustom(d, url, version, cb);
        }
    }

    /** 预拉 upcoming 列表中的各节日图。 */
    private static void prefetchUpcoming(File d, JSONArray up) {
        if (up == null) return;
        for (int i = 0; i < up.length(); i++) {
            JSONObject u = up.optJSONObject(i);
            if (u == null) continue;
            // Upcoming entries use the start/end keys and never get a callback.
            downloadIfNeeded(d, u.optString("splashUrl", null), u.optString("start", null),
                u.optString("end", null), u.optLong("version", 0), null);
        }
    }

    /** 按日期窗下载（version 变更自动重下）。回调仅在日期窗覆盖今天时触发。 */
    private static void downloadIfNeeded(File d, String url, String start, String end,
                                         long version, Ready cb) {
        try {
            if (url == null || url.isEmpty()
                    || start == null || end == null
                    || start.length() != 10 || end.length() != 10
                    || !url.startsWith("https://")) return;
            String host = hostOf(url);
            // Only https URLs whose host passes MainActivity.isAllowedHost are fetched.
            if (host == null || !MainActivity.isAllowedHost(host)) return;

            String today = today();
            boolean afterStart = start.compareTo(today) <= 0;
            // Future windows are still downloaded, but the callback fires only when today falls
            // inside the window.
            boolean liveToday = afterStart && today.compareTo(end) <= 0;

            // version 进文件名：换图即换文件名，同窗旧版本由 cleanWindowVersions 清理
            String name = "splash_" + start + "_" + end
                + (version > 0 ? "_h" + version : "") + ".png";
            File f = new File(d, name);
            // Any existing file larger than 1024 bytes counts as already downloaded and is not
            // fetched again.
            if (f.exists() && f.length() > 1024) {
                if (liveToday && cb != null) {
                    Bitmap b = decode(f);
                    if (b != null) cb.onSplashReady(b);
                }
                return;
            }
            if (!downloadToFile(url, f)) return;
            // Old versions are removed only after the new file lands, so a failed download keeps
            // the previous image.
            cleanWindowVersions(d, start, end, name);
            if (liveToday && cb != null) {
                Bitmap b = decode(f);
                if (b != null) cb.onSplashReady(b);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * custom 图下载：文件名带 version，version 缺失时用 URL 的 hash。
     */
    private static void downloadCustom(File d, String url, long version, Ready cb) {
        try {
            if (!url.startsWith("https://")) return;
            String host = hostOf(url);
            if (host == null || !MainActivity.isAllowedHost(host)) return;
            // The mask clears the sign bit, so a hashCode of -5 becomes h2147483643.
            String hash = "h" + (version > 0 ? version : (url.hashCode() & 0x7fffffffL));
            File f = new File(d, "splash_custom_" + hash + ".png");
            // As with window images, an existing file larger than 1KB is reused and only decoded
            // for the callback.
            if (f.exists() && f.length() > 1024) {
                if (cb != null) {
                    Bitmap b = decode(f);
                    if (b != null) cb.onSplashReady(b);
                }
                return;
            }
            if (!downloadToFile(url, f)) return;
            if (cb != null) {
                Bitmap b = decode(f);
                if (b != null) cb.onSplashReady(b);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * 拉图落盘：PNG/JPEG 魔数校验 + 大于 1KB + tmp→rename + 3MB 封顶。
     */
    private static boolean downloadToFile(String url, File f) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(10000);
            if (conn.getResponseCode() != 200) return false;
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int total = 0;
            try (InputStream is = conn.getInputStream()) {
                int n;
                while ((n = is.read(buf)) > 0) {
                    total += n;
                    // The limit is 3145728 bytes, checked against the running total before each
                    // chunk is buffered.
                    if (total > 3 * 1024 * 1024) return false; // 上限 3MB
                    bo.write(buf, 0, n);
                }
            }
            byte[] d = bo.toByteArray();
            // Checks the first two bytes of the PNG and JPEG signatures.
            boolean png = d.length > 8 && (d[0] & 0xFF) == 0x89 && d[1] == 0x50;
            boolean jpg = d.length > 3 && (d[0] & 0xFF) == 0xFF && (d[1] & 0xFF) == 0xD8;
            if ((png || jpg) && d.length > 1024) {
                // The data goes to a .tmp file and is then renamed, so pickToday never sees a
                // half-written .png; leftover .tmp files are removed by pruneExpired.
                File tmp = new File(f.getParentFile(), f.getName() + ".tmp");
                try (FileOutputStream fos = new FileOutputStream(tmp)) {
                    fos.write(d);
                }
                // A failed rename reports the download as failed.
                return tmp.renameTo(f);
            }
            return false;
        } catch (Exception e) {
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * 清同日期窗的其他版本，只保留 keep。
     */
    private static void cleanWindowVersions(File d, String start, String end, String keep) {
        File[] fs = d.listFiles();
        if (fs == null) return;
        for (File f : fs) {
            String n = f.getName();
            // Skips the file just kept and any non-.png file.
            if (n.equals(keep) || !n.endsWith(".png")) continue;
            String[] w = windowOf(n);
            // Matches every other version of the same window, including one without a suffix.
            if (w != null && w[0].equals(start) && w[1].equals(end)) {
                f.delete();
            }
        }
    }

    private static void cleanPattern(File d, String prefix) {
        File[] fs = d.listFiles();
        if (fs == null) return;
        for (File f : fs) {
            // Plain prefix match, so any extension is deleted.
            if (f.getName().startsWith(prefix)) f.delete();
        }
    }

    private static String hostOf(String url) {
        try {
            return new URL(url).getHost();
        } catch (Exception e) {
            return null; // 畸形 URL
        }
    }

    /** 清 end < today 的日期窗 .png 以及所有 .tmp。 */
    private static void pruneExpired(File d) {
        try {
            String today = today();
            File[] fs = d.listFiles();
            if (fs == null) return;
            for (File f : fs) {
                String n = f.getName();
                // Every .tmp is deleted, whatever its age.
                if (n.endsWith(".tmp")) { f.delete(); continue; }
                String[] w = windowOf(n);
                // Only windows whose end is before today are removed; custom files have no window
                // and are never pruned here.
                if (w != null && w[1].compareTo(today) < 0) f.delete();
            }
        } catch (Throwable ignored) {}
    }

    private static JSONObject fetchJson(String u) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(u).openConnection();
            // Shorter timeouts than image downloads, so an unreachable config fails fast into the
            // fallback path.
            c.setConnectTimeout(2000);
            c.setReadTimeout(3000);
            if (c.getResponseCode() != 200) return null;
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            byte[] b = new byte[8192]; int n;
            try (InputStream is = c.getInputStream()) {
                while ((n = is.read(b)) > 0) o.write(b, 0, n);
            }
            // A non-JSON body throws and returns null, which sends sync down the legacy path.
            return new JSONObject(new String(o.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
