/*
 * Handles the status broadcast that PackageInstaller sends after a self-update install session. A
 * pending-user-action status launches the confirmation intent carried in the broadcast, and
 * success returns at once. Every other status, and a pending status without a usable confirmation
 * intent, takes the failure path. That path dismisses the shared dialog in installDlgRef, clears
 * the update_notice_pending preference and shows a long toast. It then opens the downloaded APK in
 * the system installer through ApkShareProvider, and falls back to the downloads view if that
 * fails.
 */
package cn.evvaza.maoxin;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

/**
 * 自助更新 · 自动安装（PackageInstaller）回执。
 *     · STATUS_PENDING_USER_ACTION（-1）= 系统需用户在安装确认页点一次"安装"
 *        —— 取出系统下发的确认页 Intent 拉起；取不到时按未成功处理；
 *     · SUCCESS（0）= 已装，此处不做处理；
 *     · 其他 = 自动安装未成功 → 关闭安装提示框、清除待提示标记、提示"转为手动安装"，
 *       拉起系统安装页；失败再退回下载目录。
 */
public class InstallResultReceiver extends BroadcastReceiver {

    // 安装进度提示框的全局引用，失败时由此关闭
    public static volatile Dialog installDlgRef;

    @Override
    public void onReceive(Context ctx, Intent i) {
        // When EXTRA_STATUS is absent, the default -999 matches neither handled status, so the
        // broadcast takes the failure path.
        int status = i.getIntExtra(PackageInstaller.EXTRA_STATUS, -999);
        String msg = i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        Log.d("MXUpd", "install status=" + status + " msg=" + msg);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // 系统下发的安装确认页：拉起让用户点"安装"
            try {
                Intent confirm = i.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirm != null) {
                    // Starting an activity from a context that is not an Activity requires
                    // NEW_TASK.
                    confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(confirm);
                    return;
                }
            } catch (Exception ignore) {}
        }
        if (status == PackageInstaller.STATUS_SUCCESS) {
            return;
        }
        // 自动安装未成功 → 关进度弹窗 + 清除待提示标记 + 提示语 + 引导手动安装
        try { if (installDlgRef != null) { installDlgRef.dismiss(); installDlgRef = null; } } catch (Exception ignore) {}
        try { NotifyBridge.prefs(ctx).edit().putBoolean("update_notice_pending", false).apply(); } catch (Exception ignore) {}
        // For example, with msg "INSTALL_FAILED" the toast reads 自动安装未成功（INSTALL_FAILED），转为手动安装; a
        // null or empty message leaves out the bracketed part.
        String tip = "自动安装未成功"
                + (msg != null && !msg.isEmpty() ? "（" + msg + "）" : "")
                + "，转为手动安装";
        Toast.makeText(ctx, tip, Toast.LENGTH_LONG).show();
        try {
            String fn = i.getStringExtra("fname");
            if (fn == null) fn = "maoxin-update.apk";
            Uri uri = ApkShareProvider.uriForUpdate(fn);
            // A null URI is turned into an exception so that the catch below opens the downloads
            // view instead.
            if (uri == null) throw new Exception("bad name");
            Intent view = new Intent(Intent.ACTION_VIEW);
            view.setDataAndType(uri, "application/vnd.android.package-archive");
            // Lets the installer read the provider URI.
            view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(view);
        } catch (Exception e) {
            try {
                // This is the last resort; if it fails too, only the toast remains.
                Intent dl = new Intent("android.intent.action.VIEW_DOWNLOADS");
                dl.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(dl);
            } catch (Exception ignore) {}
        }
    }
}
