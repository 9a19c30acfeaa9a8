/*
 * Builds the self-update dialogs from plain AlertDialogs. reminder and permission report a tap on
 * the positive button only through Act.run, and their negative buttons just dismiss. downloading
 * and installing return the shown dialog so the caller can update or close it later. success only
 * informs.
 */
package cn.evvaza.maoxin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * 自助更新的各个对话框：新版本提醒、安装权限说明、下载进度、安装中、升级成功公告。
 * 全部在 UI 线程调用。
 */
final class UpdateDialogs {

  /** 对话框按钮动作。 */
  interface Act { void run(); }

  private UpdateDialogs() {}

  /** 新版本提醒：强制更新时没有「稍后」，也不能点外部取消。 */
  static void reminder(Activity a, String versionName, String note, boolean force, final Act act) {
    // Tapping the positive button runs act, and the dialog then dismisses itself as AlertDialog
    // buttons do by default.
    AlertDialog.Builder b = new AlertDialog.Builder(a)
        .setTitle("发现新版本")
        .setMessage("版本 " + versionName + "\n\n" + note)
        .setPositiveButton("立即更新", (d, w) -> act.run())
        .setCancelable(!force);
    if (!force) b.setNegativeButton("稍后", null);
    b.show();
  }

  /** 安装未知应用权限说明：「去开启」跳系统授权页。 */
  static void permission(Activity a, final Act act) {
    new AlertDialog.Builder(a)
        .setTitle("需要「安装未知应用」权限")
        .setMessage("安装新版本需要允许猫信「安装未知应用」。\n\n点击「去开启」→ 打开开关 → 返回后自动开始下载。")
        .setPositiveButton("去开启", (d, w) -> act.run())
        .setNegativeButton("取消", null)
        .show();
  }

  /** 下载进度框（不可取消）。 */
  static DownloadDlg downloading(Activity a) {
    return new DownloadDlg(a);
  }

  /** 安装中提示框（不可取消），由 InstallResultReceiver 按引用关闭。 */
  static Dialog installing(Activity a) {
    AlertDialog d = new AlertDialog.Builder(a)
        .setMessage("正在安装更新…")
        .setCancelable(false)
        .create();
    // The dialog is shown before it is returned, so the caller holds one that is already visible.
    d.show();
    return d;
  }

  /** 一次性的升级成功公告。 */
  static void success(Activity a, String message) {
    new AlertDialog.Builder(a)
        .setTitle("升级成功")
        .setMessage(message)
        .setPositiveButton("知道了", null)
        .show();
  }

  /** 下载进度：已知总长走百分比，未知总长显示已下载 MB。 */
  static final class DownloadDlg {
    private final AlertDialog dialog;
    private final ProgressBar bar;
    private final TextView text;

    DownloadDlg(Activity a) {
      // Converts 20 dp to pixels; at density 3.0 the padding is 60 px.
      int p = Math.round(20 * a.getResources().getDisplayMetrics().density);
      LinearLayout box = new LinearLayout(a);
      box.setOrientation(LinearLayout.VERTICAL);
      box.setPadding(p, p, p, p);
      // The horizontal style gives a determinate bar, and max 100 lets setProgress take a plain
      // percentage.
      bar = new ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal);
      bar.setMax(100);
      text = new TextView(a);
      text.setText("准备下载…");
      box.addView(bar);
      box.addView(text);
      dialog = new AlertDialog.Builder(a)
          .setTitle("正在下载新版本")
          .setView(box)
          .setCancelable(false)
          .create();
      dialog.show();
    }

    void setProgress(int pct, String label) {
      // This clears any indeterminate mode left by an earlier setUnknown.
      bar.setIndeterminate(false);
      bar.setProgress(pct);
      text.setText(label);
    }

    void setUnknown(long bytes) {
      bar.setIndeterminate(true);
      // For example, 5,242,880 bytes shows as 5.0 MB; Locale.US keeps the decimal point regardless
      // of device locale.
      text.setText(String.format(Locale.US, "已下载 %.1f MB", bytes / 1024f / 1024f));
    }

    void dismiss() {
      dialog.dismiss();
    }
  }
}
