/*
 * Puts an explanatory dialog before the first use of the microphone. gate() runs onAgree at once
 * when RECORD_AUDIO is already granted, or when the KEY_AGREED flag in the shared NotifyBridge
 * preferences is set. Otherwise it shows a dialog: the positive button stores the flag and runs
 * onAgree, and the negative button runs onDecline. The flag only skips the dialog, while
 * requesting the system permission is left to onAgree.
 */
package cn.evvaza.maoxin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

/**
 * 麦克风权限前置说明：未授权且未同意过时，先弹说明框，用户点"同意并授权"后才继续
 * （由调用方在 onAgree 中发起系统权限请求）；已授权或已同意过则直接放行。
 */
public final class MicIntro {

    // 用户同意后记录，免重复弹说明框。
    private static final String KEY_AGREED = "mic_intro_agreed_v1";

    /**
     * Only static helpers; the class is never instantiated.
     */
    private MicIntro() {}

    /** 是否已授录音权限；检查异常时视为已授权。 */
    private static boolean micGranted(Activity a) {
        try {
            return a.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            // Treating a failed check as granted means gate never stops on it.
            return true;
        }
    }

    /**
     * 录音起始门禁：
     *   - 已授权 → 直接 onAgree；
     *   - 未授权 + 已同意过 → 直接 onAgree；
     *   - 未授权 + 未同意过 → 弹说明框，"同意并授权"记录同意并 onAgree，"暂不" → onDecline；
     *   - 出现异常 → onAgree，不阻塞。
     */
    public static void gate(final Activity a, final Runnable onAgree, final Runnable onDecline) {
        boolean agreed = false;   // set as onAgree starts, so an exception it throws does not run it again
        try {
            // The grant is checked first, so a granted permission skips both the stored flag and
            // the dialog.
            if (micGranted(a)) { agreed = true; if (onAgree != null) onAgree.run(); return; }
            SharedPreferences sp = NotifyBridge.prefs(a);
            if (sp.getBoolean(KEY_AGREED, false)) {
                agreed = true;
                if (onAgree != null) onAgree.run();
                return;
            }
            // setCancelable(false) below disables back-key and outside-touch dismissal, leaving
            // the two buttons as the ways to answer.
            new AlertDialog.Builder(a)
                    .setTitle("麦克风权限申请")
                    .setMessage("首次使用语音功能，千云猫需要申请麦克风权限，用于语音提问、发送语音消息、直播声音采集等。\n\n"
                            + "麦克风仅在你使用对应功能时开启，不会在后台录音，可随时在系统设置中关闭。")
                    .setPositiveButton("同意并授权", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            // The flag is written before onAgree runs, so even if the later system
                            // request is denied, this dialog is not shown again.
                            try { NotifyBridge.prefs(a).edit().putBoolean(KEY_AGREED, true).apply(); } catch (Exception ignore) {}
                            if (onAgree != null) onAgree.run();
                        }
                    })
                    .setNegativeButton("暂不", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            if (onDecline != null) onDecline.run();
                        }
                    })
                    .setCancelable(false)
                    .show();
        } catch (Exception e) {
            // Errors fall back to onAgree, unless it already ran. Either callback may be null.
            if (!agreed && onAgree != null) onAgree.run();
        }
    }
}
