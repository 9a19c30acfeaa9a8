/*
 * Builds a full-screen camera page in code, shows a Camera2 preview, and returns one JPEG file
 * path to the caller. onCreate lays out the views and, once the TextureView surface exists, open()
 * picks a lens through CamUtil, sizes a JPEG ImageReader and the preview buffer, and opens the
 * camera on the background handler. onOpened leads to startSession, whose onConfigured starts the
 * repeating preview through loop(). The shutter stops the preview and sends one still capture, and
 * onJpeg writes it to the cache directory, sets RESULT_OK with the path under "file", and
 * finishes. camera and session are written on the bg thread and read on the UI thread, and
 * releaseCamera tears everything down before each reopen and in onDestroy.
 */
package cn.evvaza.maoxin;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.GradientDrawable;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/** 自定义拍照页(Camera2): 取景 + 手电 + 前后翻转 + 拍照, 结果 JPEG 路径通过 "file" 返回。 */
public class PhotoActivity extends Activity {

    private TextureView preview;

    /**
     * Thread behind bg, which receives the camera state callbacks, the session callbacks, capture
     * results and the JPEG listener. startBg creates it at most once and onDestroy quits it.
     */
    private HandlerThread bgThread;
    private Handler bg;
    private CameraDevice camera;
    private CameraCaptureSession session;
    /**
     * Preview request that loop() resubmits. toggleTorch edits it in place, so the flash mode
     * lasts until startSession builds a new one.
     */
    private CaptureRequest.Builder reqBuilder;
    private ImageReader jpegReader;
    private Surface previewSurface;
    private String camId;
    /**
     * Stays 90 until a pick replaces it. shot passes it unchanged as JPEG_ORIENTATION, so the
     * current device rotation is not added.
     */
    private int sensorOrientation = 90;
    private boolean facingBack = true;
    private boolean torchOn = false;
    private boolean flashAvailable = false;
    /**
     * Blocks a second shutter tap while a capture is in flight. Only a failed capture or a failed
     * save clears it, because a successful save finishes the page.
     */
    private boolean capturing = false;

    /**
     * Single permit. open() takes it before openCamera, and every StateCallback branch releases
     * it, so only one openCamera call is ever pending. onDestroy takes it to wait for that call.
     */
    private final Semaphore openLock = new Semaphore(1);

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen would otherwise dim and lock while the user is framing a shot.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        preview = new TextureView(this);
        root.addView(preview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // 顶部条: 左上关闭 + 右上手电
        FrameLayout top = new FrameLayout(this);
        top.setPadding(dp(8), dp(40), dp(8), dp(8));
        Button close = new Button(this);
        close.setText("×");
        close.setTextColor(0xFFFFFFFF);
        close.setTextSize(22);
        close.setBackgroundColor(0x00000000);
        close.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
        top.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.START | android.view.Gravity.TOP));

        torchBtn = new Button(this);
        torchBtn.setText("手电");
        torchBtn.setTextColor(0xFFFFFFFF);
        torchBtn.setTextSize(13);
        torchBtn.setBackground(roundBg());
        torchBtn.setPadding(dp(14), dp(8), dp(14), dp(8));
        torchBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { toggleTorch(); }
        });
        top.addView(torchBtn, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.END | android.view.Gravity.TOP));
        root.addView(top, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.TOP));

        // 底部条: 快门居中 + 翻转右下
        FrameLayout bot = new FrameLayout(this);
        Button shutter = new Button(this);
        shutter.setText("");
        shutter.setBackground(shutterBg());
        shutter.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { shot(); }
        });
        FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(dp(70), dp(70), android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL);
        sp.bottomMargin = dp(40);
        bot.addView(shutter, sp);

        Button flip = new Button(this);
        flip.setText("翻转");
        flip.setTextColor(0xFFFFFFFF);
        flip.setTextSize(13);
        flip.setBackground(roundBg());
        flip.setPadding(dp(14), dp(10), dp(14), dp(10));
        FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.BOTTOM | android.view.Gravity.END);
        fp.bottomMargin = dp(52);
        fp.rightMargin = dp(24);
        flip.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { flipCamera(); }
        });
        bot.addView(flip, fp);
        root.addView(bot, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.BOTTOM));

        setContentView(root);

        // Checked after setContentView so the page still has a layout while it closes. Without the
        // permission setResult is never called, so the caller gets RESULT_CANCELED.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            finish();
            return;
        }
        startBg();
        // open() needs the SurfaceTexture, so it waits for this callback. Returning true from
        // onSurfaceTextureDestroyed lets the view release the texture itself.
        preview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override public void onSurfaceTextureAvailable(SurfaceTexture s, int w, int h) { open(); }
            @Override public void onSurfaceTextureSizeChanged(SurfaceTexture s, int w, int h) { }
            @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture s) { return true; }
            @Override public void onSurfaceTextureUpdated(SurfaceTexture s) { }
        });
    }

    /**
     * Assigned in onCreate. open() hides it when the chosen lens reports no flash.
     */
    private Button torchBtn;

    private GradientDrawable roundBg() {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(0x33000000);
        gd.setCornerRadius(dp(18));
        return gd;
    }

    private GradientDrawable shutterBg() {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.OVAL);
        gd.setColor(0xFFFFFFFF);
        gd.setStroke(dp(4), 0x66FFFFFF);
        return gd;
    }

    /**
     * Converts dp to pixels with rounding. For example, at density 2.75, dp(8) is round(22.0) =
     * 22.
     */
    private int dp(int d) {
        return Math.round(d * getResources().getDisplayMetrics().density);
    }

    private void startBg() {
        // Returns early when the thread exists, so onResume right after onCreate does not start a
        // second thread.
        if (bgThread != null) return;
        bgThread = new HandlerThread("qym-photo");
        bgThread.start();
        bg = new Handler(bgThread.getLooper());
    }

    /**
     * Closes the session before the camera, then the reader and the surface. Each step has its own
     * try, so a throw in one still lets the others run. torchOn is reset because the next session
     * starts with a fresh request that sets no flash mode.
     */
    private void releaseCamera() {
        try { if (session != null) { session.close(); session = null; } } catch (Exception e) { }
        try { if (camera != null) { camera.close(); camera = null; } } catch (Exception e) { }
        try { if (jpegReader != null) { jpegReader.close(); jpegReader = null; } } catch (Exception e) { }
        if (previewSurface != null) {
            try { previewSurface.release(); } catch (Exception e) { }
            previewSurface = null;
        }
        torchOn = false;
    }

    private void open() {
        // Runs for surface availability, a flip, a resume and the retry after a stale open, so any
        // previous camera is always released first.
        releaseCamera();
        try {
            CameraManager mgr = (CameraManager) getSystemService(CAMERA_SERVICE);
            CamUtil.Pick pick = CamUtil.pickCamera(mgr, facingBack ? CameraCharacteristics.LENS_FACING_BACK : CameraCharacteristics.LENS_FACING_FRONT);
            // No camera has the wanted facing, so the page closes.
            if (pick == null || pick.id == null) { finish(); return; }
            camId = pick.id;
            sensorOrientation = pick.sensorOrientation;
            flashAvailable = pick.flashAvailable;
            torchBtn.setVisibility(flashAvailable ? View.VISIBLE : View.INVISIBLE);

            CameraCharacteristics chars = mgr.getCameraCharacteristics(camId);

            // JPEG 读取器: 长边不超过 1920 的最大尺寸
            Size jpegSize = pickSize(chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(ImageFormat.JPEG), 1920);
            // Holds up to two images. onJpeg closes each one so the reader can hand out the next.
            jpegReader = ImageReader.newInstance(jpegSize.getWidth(), jpegSize.getHeight(), ImageFormat.JPEG, 2);
            jpegReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override public void onImageAvailable(ImageReader r) { onJpeg(r); }
            }, bg);

            // 预览 Surface: 长边不超过 1280 的最大尺寸
            SurfaceTexture st = preview.getSurfaceTexture();
            Size prev = pickSize(chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(SurfaceTexture.class), 1280);
            // Sets the buffer the camera renders into. The view scales that buffer to its own
            // size, so the aspect ratio may differ.
            st.setDefaultBufferSize(prev.getWidth(), prev.getHeight());
            previewSurface = new Surface(st);

            // If an earlier openCamera is still pending, this returns without opening. That call's
            // onOpened then checks the camId set above and either uses the reader and surface
            // built here or reopens.
            if (!openLock.tryAcquire()) return;
            mgr.openCamera(camId, new CameraDevice.StateCallback() {
                @Override public void onOpened(CameraDevice cam) {
                    // A camera that opens after the page closed, or after a flip picked the other
                    // lens, is closed; the flip then opens the lens it picked.
                    if (isDestroyed() || !cam.getId().equals(camId)) {
                        cam.close();
                        openLock.release();
                        // Posted to the UI thread because open() touches views, and skipped once
                        // the page is gone.
                        runOnUiThread(() -> { if (!isDestroyed()) open(); });
                        return;
                    }
                    // The permit is released before startSession, so a later open() is not blocked
                    // while the session configures.
                    camera = cam; openLock.release(); startSession();
                }
                // The page stays open with no camera. onResume reopens it because camera is null
                // and camId is set.
                @Override public void onDisconnected(CameraDevice cam) { openLock.release(); cam.close(); camera = null; }
                @Override public void onError(CameraDevice cam, int err) { openLock.release(); cam.close(); camera = null; finish(); }
            }, bg);
        } catch (Exception e) { finish(); }
    }

    /**
     * Returns the size with the largest long side not above maxW, or sizes[0] if none fits. With
     * 4000x3000, 1920x1080, 1280x720 and maxW 1920, best starts at 4000x3000. 1920x1080 replaces
     * it because 1920 ≤ 1920 and 4000 > 1920. 1280x720 is smaller, so the result is 1920x1080.
     * Ties keep the earlier size, and aspect ratio is ignored.
     */
    private static Size pickSize(Size[] sizes, int maxW) {
        Size best = sizes[0];
        for (Size s : sizes) {
            int side = Math.max(s.getWidth(), s.getHeight()), bestSide = Math.max(best.getWidth(), best.getHeight());
            if (side <= maxW && (bestSide > maxW || side > bestSide)) best = s;
        }
        return best;
    }

    /**
     * The session is configured with both the preview surface and the JPEG surface, so shot can
     * target the reader without reconfiguring. The repeating request targets only the preview.
     */
    private void startSession() {
        try {
            List<Surface> surfaces = new ArrayList<>();
            surfaces.add(previewSurface);
            surfaces.add(jpegReader.getSurface());
            reqBuilder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            reqBuilder.addTarget(previewSurface);
            reqBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            reqBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);

            // CONTROL_ZOOM_RATIO only exists from API 30.
            if (Build.VERSION.SDK_INT >= 30) { try { reqBuilder.set(CaptureRequest.CONTROL_ZOOM_RATIO, 1.0f); } catch (Exception e) { } }
            camera.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override public void onConfigured(CameraCaptureSession s) {
                    // Assigned on bg. shot and loop treat a null session as "not ready".
                    session = s;
                    loop();
                }
                @Override public void onConfigureFailed(CameraCaptureSession s) { finish(); }
            }, bg);
        } catch (Exception e) { finish(); }
    }

    /**
     * Resubmits reqBuilder as the repeating request. It runs after configuration, after a torch
     * toggle, on resume and after a failed capture. It does nothing before a session exists, and
     * errors such as a closed session are ignored.
     */
    private void loop() {
        try {
            if (session != null) session.setRepeatingRequest(reqBuilder.build(), null, bg);
        } catch (Exception e) { }
    }

    /**
     * Inverts the stored state, writes it into the preview request and resubmits it. The button
     * turns green while the torch is on.
     */
    private void toggleTorch() {
        if (!flashAvailable || camera == null) return;
        try {
            torchOn = !torchOn;
            reqBuilder.set(CaptureRequest.FLASH_MODE, torchOn ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
            loop();
            torchBtn.setTextColor(torchOn ? 0xFF07C160 : 0xFFFFFFFF);
        } catch (Exception e) { }
    }

    private void flipCamera() {
        facingBack = !facingBack;
        // The colour is reset because the reopened session starts with the torch off.
        torchBtn.setTextColor(0xFFFFFFFF);
        // If the surface is not ready yet, onSurfaceTextureAvailable opens the new facing later.
        if (preview.isAvailable()) open();
    }

    private void shot() {
        if (capturing || camera == null || session == null || jpegReader == null) return;
        capturing = true;
        // A 30 ms vibration confirms the tap. Failures, such as a device with no vibrator, are
        // ignored.
        try { ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(VibrationEffect.createOneShot(30, VibrationEffect.DEFAULT_AMPLITUDE)); } catch (Exception e) { }
        try {
            CaptureRequest.Builder cb = camera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            cb.addTarget(previewSurface);
            cb.addTarget(jpegReader.getSurface());
            cb.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            cb.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            cb.set(CaptureRequest.JPEG_ORIENTATION, sensorOrientation);
            // Keeps the torch lit during the still when it is on in the preview.
            cb.set(CaptureRequest.FLASH_MODE, torchOn ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
            // The preview stops so the still is not interleaved with repeating frames. It only
            // resumes on failure, because success ends the page.
            session.stopRepeating();
            session.capture(cb.build(), new CameraCaptureSession.CaptureCallback() {
                @Override public void onCaptureFailed(CameraCaptureSession s, CaptureRequest r, CaptureFailure f) {
                    capturing = false; loop();
                }
            }, bg);
        } catch (Exception e) { capturing = false; loop(); }
    }

    /**
     * Runs on bg. For a JPEG reader, plane 0 holds the whole compressed file, which is copied out
     * and written to a fixed cache name that each shot overwrites.
     */
    private void onJpeg(ImageReader r) {
        Image img = r.acquireLatestImage();
        if (img == null) return;
        try {
            Image.Plane pi = img.getPlanes()[0];
            ByteBuffer buf = pi.getBuffer();
            byte[] data = new byte[buf.remaining()];
            buf.get(data);
            File out = new File(getCacheDir(), "qym_photo_out.jpg");
            try (FileOutputStream fos = new FileOutputStream(out)) {
                fos.write(data); fos.flush();
            }
            Intent intent = new Intent();
            intent.putExtra("file", out.getAbsolutePath());
            setResult(RESULT_OK, intent);
            finish();
        } catch (Exception e) {
            // 保存失败则恢复预览
            loop();
            // Restores the preview and re-arms the shutter so the user can try again.
            capturing = false;
        } finally {
            // Runs on every path so the reader's two-image queue never fills.
            img.close();
        }
    }

    @Override protected void onResume() {
        super.onResume();
        startBg();
        // Reopens only when a camera was opened before (camId set) but is now gone. On the first
        // resume camId is null and the surface listener opens it; otherwise the preview stopped in
        // onPause restarts.
        if (camera == null && preview.isAvailable() && camId != null) open();
        else if (session != null) loop();
    }

    @Override protected void onPause() {
        // Only the preview stops; the camera stays open across pause.
        try { if (session != null) session.stopRepeating(); } catch (Exception e) { }
        super.onPause();
    }

    @Override protected void onDestroy() {
        // A pending openCamera answers on bg, which closes a camera it opens for a closed page.
        try { openLock.tryAcquire(2500, TimeUnit.MILLISECONDS); } catch (InterruptedException e) { }
        releaseCamera();
        // quitSafely lets callbacks already queued on bg run before the looper stops.
        if (bgThread != null) { bgThread.quitSafely(); bgThread = null; }
        super.onDestroy();
    }
}
