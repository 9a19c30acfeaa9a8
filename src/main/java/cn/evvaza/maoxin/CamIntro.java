/*
 * Gates camera features behind a one-time explanation dialog. If the camera permission is already
 * granted, or an earlier agreement is stored in NotifyBridge's preferences, onAgree runs at once.
 * Otherwise a non-cancelable dialog saves the flag and runs onAgree on consent, or runs onDecline.
 * gate itself never requests the permission.
 */
package cn.evvaza.maoxin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

/**
 * 相机权限说明：未授权且尚未同意过说明时，先弹说明弹窗，同意后再继续。
 *
 * <p>任意一步判定异常，gate 一律 onAgree 放行。
 */
public final class CamIntro {
    /**
     * Once this flag is true, later gate calls skip the dialog even if the permission is still not
     * granted.
     */
    private static final String KEY_AGREED = "cam_intro_agreed_v1";

    private CamIntro() {}

    private static boolean camGranted(Activity a) {
        try {
            // A failed permission check counts as granted, so the caller proceeds.
            return a.checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) { return true; } // 判定异常不阻塞
    }

    /**
     * @param onAgree 已授权、已同意过说明或判定异常时直接回调；弹窗中同意后也回调
     * @param onDecline 说明弹窗中选择“暂不”时回调
     */
    public static void gate(final Activity a, final Runnable onAgree, final Runnable onDecline) {
        boolean agreed = false;   // set as onAgree starts, so an exception it throws does not run it again
        try {
            if (camGranted(a)) { agreed = true; if (onAgree != null) onAgree.run(); return; }
            SharedPreferences p = NotifyBridge.prefs(a);
            if (p.getBoolean(KEY_AGREED, false)) {
                agreed = true;
                if (onAgree != null) onAgree.run();
                return;
            }
            new AlertDialog.Builder(a)
                .setTitle("相机权限申请")
                .setMessage("首次使用相机功能，千云猫需要申请相机权限，用于拍照、扫码、直播画面采集等。\n\n"
                    + "相机仅在你使用对应功能时开启，不会在后台使用，可随时在系统设置中关闭。")
                .setPositiveButton("同意并授权", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        // The flag is saved before onAgree; a failed save is ignored and onAgree
                        // still runs.
                        try { NotifyBridge.prefs(a).edit().putBoolean(KEY_AGREED, true).apply(); }
                        catch (Exception ignored) {}
                        if (onAgree != null) onAgree.run();
                    }
                })
                .setNegativeButton("暂不", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        // Declining stores nothing, so the dialog shows again on the next gate
                        // call.
                        if (onDecline != null) onDecline.run();
                    }
                })
                .setCancelable(false)
                .show();
        } catch (Exception e) { if (!agreed && onAgree != null) onAgree.run(); } // 判定异常不阻塞
    }
}
