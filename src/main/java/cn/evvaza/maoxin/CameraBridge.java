/*
 * Lets web page JavaScript take a photo. start launches PhotoActivity for a result from the UI
 * thread. onResult reads the file path extra and then processes the photo on a new thread: it
 * downsamples, rotates by EXIF, compresses to JPEG and wraps it in a base64 data URL. Every
 * outcome, success or error, ends in done, which hands a JSON object to MainActivity.dispatchJs
 * under "__qymPhotoDone". processAndDeliver deletes the photo file in every case.
 */
package cn.evvaza.maoxin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.webkit.JavascriptInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Base64;

import org.json.JSONObject;

/** 相机桥：拉起 `PhotoActivity` 拍照，缩边后以 JPEG 85 转 base64，回调网页。
 * JS：`QymCamera.available() / QymCamera.start() → window.__qymPhotoDone(json)`。
 */
public class CameraBridge {
    public static final String JS_NAME = "QymCamera";

    private final Activity activity;

    /**
     * done casts this activity to MainActivity; with any other activity the result is dropped
     * inside done's catch.
     */
    public CameraBridge(Activity a) { this.activity = a; }

    @JavascriptInterface
    public boolean available() {
        // FEATURE_CAMERA_ANY is true for a camera of any facing.
        try { return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY); }
        catch (Exception e) { return false; }
    }

    /** 切到 UI 线程拉起 PhotoActivity 拍照 */
    @JavascriptInterface
    public void start() {
        // JavascriptInterface calls arrive off the UI thread, so the activity launch is posted to
        // it.
        activity.runOnUiThread(new Runnable() { @Override public void run() {
            try { activity.startActivityForResult(
                    new Intent(activity, PhotoActivity.class), MainActivity.REQ_PHOTO); }
            catch (Exception e) { done(false, "start-failed", null); }
        }});
    }

    /** 处理拍照结果，图片在后台线程处理 */
    public void onResult(boolean ok, Intent data) {
        // Both a non-OK result and missing data report "cancel".
        if (!ok || data == null) { done(false, "cancel", null); return; }
        final String path = data.getStringExtra("file");
        if (path == null || path.isEmpty()) { done(false, "no-photo", null); return; }
        // Decoding and encoding run off the calling thread, and done is called from this thread as
        // well.
        new Thread(new Runnable() {
            @Override public void run() { processAndDeliver(path); }
        }).start();
    }

    private void processAndDeliver(String path) {
        File f = new File(path);
        try {
            // 缩边：decode 时用 inSampleSize 预压，长边不低于 1600px
            BitmapFactory.Options probe = new BitmapFactory.Options();
            probe.inJustDecodeBounds = true;
            // A bounds-only decode reads the size without allocating pixels; an unreadable file
            // leaves the sizes at -1, so sample stays 1.
            BitmapFactory.decodeFile(f.getAbsolutePath(), probe);
            int maxDim = Math.max(probe.outWidth, probe.outHeight);
            int sample = 1;
            while (maxDim / (sample * 2) >= 1600) sample *= 2;
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inSampleSize = sample;
            Bitmap bm = BitmapFactory.decodeFile(f.getAbsolutePath(), opt);
            if (bm == null) { done(false, "decode-failed", null); return; }
            // 按 EXIF 方向摆正
            int orient = new ExifInterface(f.getAbsolutePath()).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int deg = 0;
            switch (orient) {
                case ExifInterface.ORIENTATION_ROTATE_90: deg = 90; break;
                case ExifInterface.ORIENTATION_ROTATE_180: deg = 180; break;
                case ExifInterface.ORIENTATION_ROTATE_270: deg = 270; break;
            }
            if (deg != 0) {
                Matrix mx = new Matrix(); mx.postRotate(deg);
                // The rotated copy replaces bm; filtering smooths the resampling.
                bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), mx, true);
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.JPEG, 85, bos);
            // The basic encoder emits no line breaks, so the data URL stays one string.
            String b64 = Base64.getEncoder().encodeToString(bos.toByteArray());
            done(true, null, "data:image/jpeg;base64," + b64);
        } catch (Exception e) {
            done(false, "decode-failed", null);
        } finally {
            // Runs in finally, so the photo file is removed after success, a decode failure or an
            // exception.
            try { f.delete(); } catch (Exception ignored) {}
        }
    }

    private void done(boolean ok, String error, String dataUrl) {
        try {
            // E.g. a cancel produces {"ok":false,"error":"cancel"}; success carries ok true and
            // data.
            JSONObject r = new JSONObject();
            r.put("ok", ok);
            if (error != null) r.put("error", error);
            if (dataUrl != null) r.put("data", dataUrl);
            ((MainActivity) activity).dispatchJs("__qymPhotoDone", r.toString());
        } catch (Exception ignored) {}
    }
}
