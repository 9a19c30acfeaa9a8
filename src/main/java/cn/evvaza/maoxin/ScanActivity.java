/*
 * Runs a full-screen QR scanner in which the back camera feeds every frame to both a TextureView
 * preview and a YUV ImageReader. The reader's frames are decoded on one background HandlerThread
 * by a shared ZXing reader limited to QR codes. A gallery image is decoded by that same reader,
 * posted to the same thread, so frame and album decodes run one after another. Camera control runs
 * from surface available to open(), then onOpened, startSession() and loop(). A decoded text
 * vibrates the phone, is returned as the "text" extra, and finishes the page. onPause stops the
 * repeating request, onResume restarts it or reopens a lost camera, and onDestroy closes the
 * camera, reader and thread.
 */
package cn.evvaza.maoxin;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.GradientDrawable;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Size;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * 取景框扫码：后置摄像头预览 + 节流的 ZXing 逐帧解码，仅 QR。
 * 支持手电；识别成功振动并以 "text" 回传结果后 finish。
 * 另提供「相册」：从相册选图识别（下采样 + EXIF 转正）。
 */
public class ScanActivity extends Activity {

    /**
     * Request code for the gallery chooser; onActivityResult ignores results under any other code.
     */
    private static final int REQ_ALBUM = 2005;
    private TextureView preview;
    private ImageReader reader;
    private CameraDevice camera;
    private CameraCaptureSession session;
    private CaptureRequest.Builder reqBuilder;
    private String camId;
    private HandlerThread bgThread;
    private Handler bg;
    private MultiFormatReader zxr;
    private Button torchBtn;
    /**
     * Holds 90 until open() copies the picked camera's value. decodeFrame passes it to rotate() so
     * the luma square is turned upright before decoding.
     */
    private int sensorOrientation = 90;
    private boolean torchOn = false;
    private boolean flashAvailable = false;
    /**
     * Set by finishWith; once true, decodeFrame returns at once and leaves frames in the reader.
     */
    private boolean decoded = false;
    /**
     * Single permit so a second open() cannot call openCamera while one is still pending; every
     * CameraDevice callback releases it, and onDestroy takes it to wait for that call.
     */
    private final java.util.concurrent.Semaphore openLock = new java.util.concurrent.Semaphore(1);
    /**
     * Wall-clock milliseconds of the last frame that was actually decoded, used for the 220 ms
     * throttle in decodeFrame.
     */
    private long lastDecode = 0;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Keeps the screen from dimming while the user aims at a code.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        // 1. 全屏预览（黑底，避免白闪）
        preview = new TextureView(this);
        // Children are added bottom to top, so the overlay, top bar, hint and album button all
        // draw over the preview.
        root.addView(preview, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // 2. 暗化遮罩 + 取景框 + 扫描线动画
        ScanOverlay overlay = new ScanOverlay(this);
        root.addView(overlay, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // 3. 顶部栏：返回 / 标题 / 手电
        FrameLayout top = new FrameLayout(this);
        top.setPadding(dp(8), dp(40), dp(8), dp(8));
        Button back = new Button(this);
        back.setText("‹");
        back.setTextColor(Color.WHITE);
        back.setTextSize(26);
        back.setBackgroundColor(Color.TRANSPARENT);
        back.setPadding(dp(10), 0, dp(10), 0);
        // Finishing without setResult leaves the caller with the default RESULT_CANCELED.
        back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); } });
        top.addView(back, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.TOP));

        TextView title = new TextView(this);
        title.setText("扫一扫");
        title.setTextColor(Color.WHITE);
        title.setTextSize(17);
        FrameLayout.LayoutParams tLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        tLp.topMargin = dp(16);
        top.addView(title, tLp);

        torchBtn = new Button(this);
        torchBtn.setText("手电");
        torchBtn.setTextColor(Color.WHITE);
        torchBtn.setTextSize(13);
        torchBtn.setBackground(roundBg());
        torchBtn.setPadding(dp(14), dp(8), dp(14), dp(8));
        torchBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { toggleTorch(); } });
        top.addView(torchBtn, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.TOP));

        root.addView(top, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        // 底部提示
        TextView hint = new TextView(this);
        hint.setText("将二维码 / 收付码放入框内，即可自动扫描");
        hint.setTextColor(0xCCFFFFFF);
        hint.setTextSize(14);
        hint.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams hLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        hLp.bottomMargin = dp(56);
        root.addView(hint, hLp);

        // 底部「相册」按钮：从相册选图识别
        Button album = new Button(this);
        album.setText("相册");
        album.setTextColor(Color.WHITE);
        album.setTextSize(14);
        album.setBackground(roundBg());
        album.setPadding(dp(16), dp(9), dp(16), dp(9));
        FrameLayout.LayoutParams aLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        aLp.bottomMargin = dp(10);
        root.addView(album, aLp);
        album.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { pickAlbum(); } });

        setContentView(root);

        // ZXing：只 QR（收付码）
        zxr = new MultiFormatReader();
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        // Restricting formats to QR, with TRY_HARDER, trades decode time for fewer missed codes.
        // decodeWithState keeps these hints across calls.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        zxr.setHints(hints);

        // Without camera permission the surface listener is set only once the user grants it
        // (onRequestPermissionsResult); the album button works either way.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // 2004 must match the code checked in onRequestPermissionsResult. A failing request is
            // swallowed so the page still shows.
            try { requestPermissions(new String[]{Manifest.permission.CAMERA}, 2004); } catch (Exception ignored) {}
            return;
        }
        // The background thread must exist before open() runs, because open() hands bg to the
        // reader and camera callbacks.
        startBg();
        preview.setSurfaceTextureListener(surfaceListener);
    }

    private final TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {
        @Override public void onSurfaceTextureAvailable(SurfaceTexture s, int w, int h) { open(); }
        @Override public void onSurfaceTextureSizeChanged(SurfaceTexture s, int w, int h) {}
        // Returning true lets the TextureView release the SurfaceTexture itself.
        @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture s) { return true; }
        @Override public void onSurfaceTextureUpdated(SurfaceTexture s) {}
    };

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
        super.onRequestPermissionsResult(req, perms, res);
        // Only a grant of the 2004 request proceeds. A denial leaves the preview black, with the
        // album path still usable.
        if (req != 2004 || res.length == 0 || res[0] != PackageManager.PERMISSION_GRANTED) return;
        // Granted in onCreate's dialog: the preview is hooked up as onCreate does with the
        // permission, and a surface that is already there opens the camera now.
        startBg();
        preview.setSurfaceTextureListener(surfaceListener);
        if (preview.isAvailable()) open();
    }

    /**
     * Builds a new translucent black pill each call, because a drawable is not shared between the
     * torch and album buttons.
     */
    private GradientDrawable roundBg() {
        GradientDrawable d = new GradientDrawable();
        d.setColor(0x33000000);
        d.setCornerRadius(dp(18));
        return d;
    }

    private int dp(int v) {
        // Rounds to whole pixels; at density 2.75, dp(8) gives 22.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    private void startBg() {
        // Makes the method idempotent, since onCreate, the permission result, onResume and
        // onActivityResult may all call it.
        if (bgThread != null) return;
        bgThread = new HandlerThread("qym-scan");
        bgThread.start();
        bg = new Handler(bgThread.getLooper());
    }

    @SuppressLint("MissingPermission")
    private void open() {
        try {
            CameraManager mgr = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            // The pick supplies the id, sensor orientation and flash flag that the rest of the
            // activity reads.
            CamUtil.Pick pick = CamUtil.pickCamera(mgr, CameraCharacteristics.LENS_FACING_BACK);
            camId = pick == null ? null : pick.id;
            if (pick != null) {
                sensorOrientation = pick.sensorOrientation;
                flashAvailable = pick.flashAvailable;
            }
            // With no usable back camera there is nothing to scan, so the page closes.
            if (camId == null) { finish(); return; }

            CameraCharacteristics cc = mgr.getCameraCharacteristics(camId);
            Size[] sizes = cc.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(ImageFormat.YUV_420_888);
            // Caps analysis frames at a 1080 px long side to bound the per-frame copy and decode
            // cost.
            Size target = pickSize(sizes, 1080);
            // Two buffers let acquireLatestImage() drop an older frame and still return the newest
            // one. A reopen after a disconnect first closes the reader of the lost camera.
            if (reader != null) reader.close();
            reader = ImageReader.newInstance(target.getWidth(), target.getHeight(), ImageFormat.YUV_420_888, 2);
            reader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override public void onImageAvailable(ImageReader r) { decodeFrame(r); }
            }, bg);

            // If another open is still pending, this call does nothing further and waits for that
            // one's callbacks.
            if (!openLock.tryAcquire()) return;
            mgr.openCamera(camId, new CameraDevice.StateCallback() {
                @Override public void onOpened(CameraDevice c) {
                    // A camera that opens after the page closed is closed at once.
                    if (isDestroyed()) { c.close(); openLock.release(); return; }
                    // The permit is released before startSession, which runs here on bg.
                    camera = c; openLock.release(); startSession();
                }
                // camId is kept, so onResume can reopen the camera after a disconnect.
                @Override public void onDisconnected(CameraDevice c) { openLock.release(); c.close(); camera = null; }
                // An open error ends the page rather than leaving a dead preview.
                @Override public void onError(CameraDevice c, int e) { openLock.release(); c.close(); camera = null; finish(); }
            }, bg);
        } catch (Exception e) {
            finish();
        }
    }

    /**
     * Returns the size with the largest long side that fits in maxSide. A fitting candidate
     * replaces a best that does not fit or is shorter, so the result is sizes[0] only when nothing
     * fits. An empty array throws. Example: [640x480, 1280x720, 1920x1080] with maxSide
     * 1280 gives 1280x720.
     */
    private static Size pickSize(Size[] sizes, int maxSide) {
        Size best = sizes[0];
        for (Size s : sizes) {
            int side = Math.max(s.getWidth(), s.getHeight());
            int bestSide = Math.max(best.getWidth(), best.getHeight());
            if (side <= maxSide && (bestSide > maxSide || side > bestSide)) best = s;
        }
        return best;
    }

    @SuppressLint("MissingPermission")
    private void startSession() {
        try {
            SurfaceTexture st = preview.getSurfaceTexture();
            CameraCharacteristics cc = ((CameraManager) getSystemService(Context.CAMERA_SERVICE)).getCameraCharacteristics(camId);
            Size[] psizes = cc.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(SurfaceTexture.class);
            // The preview buffer is capped at a 1280 px long side, separately from the 1080 px
            // analysis size.
            Size psize = pickSize(psizes, 1280);
            st.setDefaultBufferSize(psize.getWidth(), psize.getHeight());
            List<Surface> surfaces = new ArrayList<Surface>();
            surfaces.add(new Surface(st));
            // Both surfaces must be in the session and targeted by the request so each frame
            // reaches both the screen and decodeFrame.
            surfaces.add(reader.getSurface());

            reqBuilder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            reqBuilder.addTarget(surfaces.get(0));
            reqBuilder.addTarget(surfaces.get(1));
            reqBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            reqBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            // Android 11+（API 30）：缩放比固定为 1.0
            if (Build.VERSION.SDK_INT >= 30) {
                try { reqBuilder.set(CaptureRequest.CONTROL_ZOOM_RATIO, 1.0f); } catch (Exception ignored) {}
            }

            camera.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override public void onConfigured(CameraCaptureSession s) {
                    session = s;
                    // Repeating starts only once the session exists, because loop() dereferences
                    // session.
                    loop();
                }
                @Override public void onConfigureFailed(CameraCaptureSession s) { finish(); }
            }, bg);
        } catch (Exception e) { finish(); }
    }

    private void loop() {
        // The request is rebuilt from reqBuilder, so the torch setting survives a pause and
        // resume. Failures such as a closed session are ignored.
        try { session.setRepeatingRequest(reqBuilder.build(), null, bg); } catch (Exception ignored) {}
    }

    private void toggleTorch() {
        // Without a flash unit or an open camera the button does nothing, and torchOn stays
        // unchanged.
        if (!flashAvailable || camera == null) return;
        try {
            torchOn = !torchOn;
            reqBuilder.set(CaptureRequest.FLASH_MODE,
                    torchOn ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
            session.setRepeatingRequest(reqBuilder.build(), null, bg);
            // Green text marks the torch as on, white as off.
            torchBtn.setTextColor(torchOn ? 0xFF07C160 : 0xFFFFFFFF);
        } catch (Exception ignored) {}
    }

    private void pickAlbum() {
        try {
            // ACTION_GET_CONTENT with CATEGORY_OPENABLE asks only for images that can be opened as
            // a stream, which loadBitmap requires.
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            startActivityForResult(Intent.createChooser(i, "选择二维码图片"), REQ_ALBUM);
        } catch (Exception e) {
            // Shown when no app can handle the chooser.
            Toast.makeText(this, "无法打开相册", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req != REQ_ALBUM || res != RESULT_OK || data == null || data.getData() == null) return;
        final android.net.Uri uri = data.getData();
        // bg can be missing when camera permission was never granted, so the thread is started on
        // demand.
        if (bg == null) startBg();
        // Loading and decoding run on bg, off the UI thread, and are serialized with frame
        // decoding on the shared reader.
        bg.post(new Runnable() {
            @Override public void run() {
                String text = null;
                try {
                    Bitmap bmp = loadBitmap(uri);
                    if (bmp != null) {
                        text = decodeBitmap(bmp);
                        // The bitmap is recycled once its pixels have been copied into the
                        // luminance source.
                        bmp.recycle();
                    }
                } catch (Exception ignored) {}
                final String found = text;
                // The result or failure toast is delivered on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        if (found != null) {
                            finishWith(found);
                        } else {
                            Toast.makeText(ScanActivity.this, "未识别到条码/二维码，可换一张或直接扫描", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /** 下采样加载相册图（EXIF 转正）。长边降到 1800px 以内，避免大图 OOM。 */
    private Bitmap loadBitmap(android.net.Uri uri) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // The first pass reads only the dimensions; the stream is consumed, so each later pass
        // opens a new one.
        try (InputStream in = getContentResolver().openInputStream(uri)) { BitmapFactory.decodeStream(in, null, bounds); }
        int max = Math.max(bounds.outWidth, bounds.outHeight);
        int sample = 1;
        while (max / (sample * 2) >= 900) sample *= 2;
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inSampleSize = sample;
        Bitmap bmp;
        try (InputStream in = getContentResolver().openInputStream(uri)) { bmp = BitmapFactory.decodeStream(in, null, opt); }
        if (bmp == null) return null;
        int rot = 0;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            android.media.ExifInterface ex = new android.media.ExifInterface(in);
            // Only the three pure rotations are mapped. Mirrored or unknown orientations leave rot
            // at 0, and an EXIF read failure does too.
            int o = ex.getAttributeInt(android.media.ExifInterface.TAG_ORIENTATION, android.media.ExifInterface.ORIENTATION_NORMAL);
            if (o == android.media.ExifInterface.ORIENTATION_ROTATE_90) rot = 90;
            else if (o == android.media.ExifInterface.ORIENTATION_ROTATE_180) rot = 180;
            else if (o == android.media.ExifInterface.ORIENTATION_ROTATE_270) rot = 270;
        } catch (Exception ignored) {}
        if (rot != 0) {
            try {
                Matrix m = new Matrix();
                m.postRotate(rot);
                Bitmap r = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
                // createBitmap may return the same bitmap, so the old one is recycled only when a
                // new one was made.
                if (r != bmp) { bmp.recycle(); bmp = r; }
            } catch (Exception ignored) {}
        }
        return bmp;
    }

    /** 用 ZXing 解码 Bitmap：RGB→灰度，依次尝试 0/90/180/270° 旋转。 */
    private String decodeBitmap(Bitmap bmp) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        // Guards the pixel array allocation against an empty bitmap.
        if (w <= 0 || h <= 0) return null;
        int[] pixels = new int[w * h];
        // Copies ARGB pixels row by row, with stride w.
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);
        LuminanceSource src = new RGBLuminanceSource(w, h, pixels);
        for (int rot = 0; rot < 4; rot++) {
            try {
                BinaryBitmap bb = new BinaryBitmap(new HybridBinarizer(src));
                Result r = zxr.decodeWithState(bb);
                // An empty text counts as a miss, so the next orientation is tried.
                if (r.getText() != null && r.getText().length() > 0) return r.getText();
            } catch (Exception ignored) {
                // NotFound / ReaderException：试下一个旋转
            } finally {
                // Reset runs after every attempt, whether it succeeded or threw, so no state
                // carries into the next decode.
                zxr.reset();
            }
            if (rot < 3) src = src.rotateCounterClockwise();
        }
        return null;
    }

    private void decodeFrame(ImageReader r) {
        if (decoded) return;
        long now = System.currentTimeMillis();
        // Frames arriving within 220 ms of the last decode are still acquired and closed, which
        // keeps the two-buffer reader from filling up and stalling the camera.
        if (now - lastDecode < 220) {
            Image img = r.acquireLatestImage();
            if (img != null) img.close();
            return;
        }
        lastDecode = now;
        Image image = r.acquireLatestImage();
        if (image == null) return;
        try {
            // Plane 0 of YUV_420_888 is luma, and that is all the decoder needs.
            Image.Plane plane = image.getPlanes()[0];
            ByteBuffer buf = plane.getBuffer();
            int capW = image.getWidth(), capH = image.getHeight();
            int rowStride = plane.getRowStride(), pxStride = plane.getPixelStride();
            // Crops the centered square. Example: 1920x1080 gives side 1080, left 420 and top 0.
            int side = Math.min(capW, capH);
            byte[] y = new byte[side * side];
            int left = (capW - side) / 2, top = (capH - side) / 2;
            for (int row = 0; row < side; row++)
                for (int col = 0; col < side; col++)
                    y[row * side + col] = buf.get((top + row) * rowStride + (left + col) * pxStride);
            // Turns the square by the sensor orientation so it matches the screen's upright view.
            y = rotate(y, side, sensorOrientation);

            PlanarYUVLuminanceSource src = new PlanarYUVLuminanceSource(
                    y, side, side, 0, 0, side, side, false);
            try {
                BinaryBitmap bb = new BinaryBitmap(new HybridBinarizer(src));
                Result result = zxr.decodeWithState(bb);
                // A miss throws, and the exception is swallowed, so only a decoded text reaches
                // finishWith.
                if (result.getText() != null) {
                    finishWith(result.getText());
                }
            } catch (Exception ignored) {
            } finally {
                zxr.reset();
            }
        } catch (Exception ignored) {
        } finally {
            // Closing in finally frees the buffer on every path, including the exceptions caught
            // above.
            image.close();
        }
    }

    private void finishWith(String text) {
        // Set first, so frames already queued on bg stop decoding.
        decoded = true;
        try {
            android.os.Vibrator vib = (android.os.Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // A 40 ms default-strength pulse. Any failure, such as a missing vibrator or an old
            // API level, is ignored so the result still returns.
            if (vib != null) vib.vibrate(android.os.VibrationEffect.createOneShot(40, android.os.VibrationEffect.DEFAULT_AMPLITUDE));
        } catch (Exception ignored) {}
        Intent data = new Intent();
        data.putExtra("text", text);
        // The caller reads the scanned text from the "text" extra.
        setResult(RESULT_OK, data);
        finish();
    }

    private static byte[] rotate(byte[] src, int size, int degrees) {
        // Returns the input array itself when no turn is needed.
        if (degrees == 0) return src;
        byte[] dst = new byte[src.length];
        if (degrees == 180) {
            // Reversing the array turns the square by 180°.
            for (int i = 0; i < src.length; i++) dst[src.length - 1 - i] = src[i];
        } else {
            // 90 turns clockwise; any other value, such as 270, turns counterclockwise.
            boolean cw = (degrees == 90);
            for (int row = 0; row < size; row++) {
                for (int col = 0; col < size; col++) {
                    // Example with size 2 and src [a b / c d]: the clockwise turn gives dst [c a /
                    // d b].
                    int di = cw ? col * size + (size - 1 - row)
                                : (size - 1 - col) * size + row;
                    dst[di] = src[row * size + col];
                }
            }
        }
        return dst;
    }

    @Override
    protected void onResume() {
        super.onResume();
        startBg();
        // On first resume camId is still null, so the surface listener opens the camera. Later, a
        // camera lost to a disconnect is reopened here.
        if (preview.isAvailable() && camera == null && camId != null) open();
        try {
            // Restarts the repeating request that onPause stopped.
            if (session != null) loop();
        } catch (Exception ignored) {}
    }

    @Override
    protected void onPause() {
        try {
            CameraCaptureSession s = session;
            // Only the repeating request stops; the session and camera stay open for onResume.
            if (s != null) s.stopRepeating();
        } catch (Exception ignored) {}
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A pending openCamera answers on bg, which closes a camera it opens for a closed page.
        try { openLock.tryAcquire(2500, java.util.concurrent.TimeUnit.MILLISECONDS); } catch (InterruptedException ignored) {}
        try {
            CameraDevice c = camera;
            // The camera is closed only after the open permit has been taken or the wait has timed
            // out.
            if (c != null) c.close();
        } catch (Exception ignored) {}
        camera = null;
        try {
            ImageReader r = reader;
            if (r != null) r.close();
        } catch (Exception ignored) {}
        HandlerThread t = bgThread;
        if (t != null) {
            // quitSafely lets already queued callbacks run before the looper stops.
            t.quitSafely();
            bgThread = null;
        }
        super.onDestroy();
    }

    /** 框外暗化 + 白色四角 + 上下往返的扫描线。 */
    private static class ScanOverlay extends View {
        private final Paint dim = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint cornerP = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint scanP = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint glowP = new Paint(Paint.ANTI_ALIAS_FLAG);
        ScanOverlay(Context c) {
            super(c);
            // Drawing happens in software.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
            dim.setColor(0x8C000000);   // 暗化底 ~55%
            cornerP.setColor(Color.WHITE);
            cornerP.setStyle(Paint.Style.STROKE);
            cornerP.setStrokeWidth(Math.round(3.5f * getResources().getDisplayMetrics().density));
            cornerP.setStrokeCap(Paint.Cap.ROUND);
            scanP.setColor(0xFF07C160);
            scanP.setStyle(Paint.Style.STROKE);
            scanP.setStrokeWidth(Math.round(3f * getResources().getDisplayMetrics().density));
            scanP.setStrokeCap(Paint.Cap.ROUND);
            glowP.setColor(0x4007C160);
            glowP.setStyle(Paint.Style.STROKE);
            glowP.setStrokeWidth(Math.round(9f * getResources().getDisplayMetrics().density));
            glowP.setStrokeCap(Paint.Cap.ROUND);
        }

        private RectF box() {
            float vw = getWidth(), vh = getHeight();
            // The square takes the smaller of 72% of the width and 42% of the height. On 1080x2340
            // the side is 777.6 and the center is at y 982.8.
            float side = Math.min(vw * 0.72f, vh * 0.42f);   // 框不越屏
            float cx = vw / 2f, cy = vh * 0.42f;
            return new RectF(cx - side / 2, cy - side / 2, cx + side / 2, cy + side / 2);
        }

        @Override protected void onDraw(Canvas canvas) {
            RectF box = box();
            // 暗化：框外四边矩形
            canvas.drawRect(0, 0, getWidth(), box.top, dim);
            canvas.drawRect(0, box.bottom, getWidth(), getHeight(), dim);
            canvas.drawRect(0, box.top, box.left, box.bottom, dim);
            canvas.drawRect(box.right, box.top, getWidth(), box.bottom, dim);

            float len = getResources().getDisplayMetrics().density * 10f;
            // The corner legs are 24 dp long: 10 dp × 2.4.
            len *= 2.4f;                                                   // 角长 24dp
            // 白色四角
            canvas.drawLine(box.left, box.top + len, box.left, box.top, cornerP);
            canvas.drawLine(box.left, box.top, box.left + len, box.top, cornerP);
            canvas.drawLine(box.right - len, box.top, box.right, box.top, cornerP);
            canvas.drawLine(box.right, box.top, box.right, box.top + len, cornerP);
            canvas.drawLine(box.left, box.bottom - len, box.left, box.bottom, cornerP);
            canvas.drawLine(box.left, box.bottom, box.left + len, box.bottom, cornerP);
            canvas.drawLine(box.right - len, box.bottom, box.right, box.bottom, cornerP);
            canvas.drawLine(box.right, box.bottom - len, box.right, box.bottom, cornerP);

            // 扫描线：框内上下来回（2.8s 往返）
            long period = 2800;
            float t = (SystemClock.elapsedRealtime() % period) / (float) period;
            // A cosine ease over a 2.8 s period: phase goes 0, then 1 at t=0.5, then back to 0,
            // and t=0.25 gives the midpoint.
            float phase = 0.5f - 0.5f * (float) Math.cos(t * 2 * Math.PI);   // easeInOut
            // The line travels from 8 dp below the top of the box to 8 dp above its bottom.
            float y = box.top + dp2(8) + (box.height() - dp2(16)) * phase;
            canvas.drawLine(box.left + dp2(12), y, box.right - dp2(12), y, glowP);
            canvas.drawLine(box.left + dp2(12), y, box.right - dp2(12), y, scanP);

            // 循环重绘以驱动扫描线动画
            postInvalidateOnAnimation();
        }
        /**
         * Returns unrounded pixels, unlike the activity's dp().
         */
        private float dp2(int v) { return v * getResources().getDisplayMetrics().density; }
    }
}
