/*
 * Robolectric tests of the in-app update flow against the Backend stub, with SystemInstaller
 * shadowing the package installer. A test publishes a version, launches the main page, and waits
 * for the reminder from the delayed startup check; the positive button downloads the APK and
 * commits an install session. SystemInstaller.committed records that commit, and answer() delivers
 * the installer's status to the app. The tests cover success announced on exactly one later
 * launch, forced reminders, failure falling back to a manual ACTION_VIEW install, the system
 * confirmation, rejected downloads, the install-permission detour and the manual check.
 */
package cn.evvaza.maoxin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.provider.Settings;

import cn.evvaza.maoxin.stub.Backend;
import cn.evvaza.maoxin.stub.DeviceMediaStore;
import cn.evvaza.maoxin.stub.SystemInstaller;

import java.io.File;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SystemInstaller.class)
public class UpdateTest {
  private Backend b;
  private ActivityController<MainActivity> ctl;

  @Before public void setUp() {
    b = App.backend();
    // Installs are allowed by default; the permission test turns this off itself.
    shadowOf(App.app().getPackageManager()).setCanRequestPackageInstalls(true);
  }

  @After public void tearDown() { App.close(ctl); }

  /**
   * Random bytes seeded with n, so the same size always yields the same content.
   */
  private static byte[] apk(int n) {
    byte[] d = new byte[n];
    new Random(n).nextBytes(d);
    return d;
  }

  /** Boot's silent poll shows the reminder. */
  private AlertDialog reminder() {
    ctl = App.launch(null);
    // 4.1 s of looper time lets the delayed startup check run before polling for the reminder
    // dialog.
    App.idle(4100);
    App.until("reminder", () -> "发现新版本".equals(App.title(ShadowDialog.getLatestDialog())));
    return App.dialog();
  }

  private static void install() {
    // Cleared first so the wait below sees only the commit caused by this click.
    SystemInstaller.committed = null;
    App.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    App.until("session commit", () -> SystemInstaller.committed != null);
  }

  @Test public void newerVersionDownloadsInstallsAndAnnouncesOnce() throws Exception {
    b.publishVersion(101, "1.0.1", apk(300_000), "修复已知问题", false);
    AlertDialog d = reminder();
    assertTrue(App.message(d).contains("1.0.1") && App.message(d).contains("修复已知问题"));
    assertTrue(App.hasButton(d, AlertDialog.BUTTON_NEGATIVE));
    install();
    // The receiver keeps the installing dialog in a static field, which the failure test expects
    // to be null afterwards.
    Dialog installing = InstallResultReceiver.installDlgRef;
    assertTrue(installing.isShowing());
    // The download is saved under cache/update with the version code in its name, at the full
    // published size.
    assertEquals(300_000, new File(App.app().getCacheDir(), "update/maoxin-101.apk").length());

    SystemInstaller.answer(PackageInstaller.STATUS_SUCCESS);
    App.idle(100);
    // Success shows no toast; it is announced on the next launch instead.
    assertNull(ShadowToast.getTextOfLatestToast());
    App.close(ctl);

    ShadowDialog.reset();
    ctl = App.launch(null);
    App.idle(1300);
    // The first launch after success shows the success dialog, and the second shows none, so the
    // notice is cleared once shown.
    assertEquals("升级成功", App.title(ShadowDialog.getLatestDialog()));
    App.close(ctl);
    ShadowDialog.reset();
    ctl = App.launch(null);
    App.idle(1300);
    assertNull(ShadowDialog.getLatestDialog());
  }

  @Test public void forcedReminderHasNoLaterAndCannotBeCancelled() {
    b.publishVersion(102, "1.0.2", apk(2000), "必须更新", true);
    AlertDialog d = reminder();
    assertFalse(App.hasButton(d, AlertDialog.BUTTON_NEGATIVE));
    assertFalse(shadowOf(d).isCancelable());
  }

  @Test public void failedInstallFallsBackToManualInstall() throws Exception {
    b.publishVersion(101, "1.0.1", apk(4000), "n", false);
    reminder();
    install();
    // On failure, the app toasts, drops the dialog reference, opens the cached APK through the
    // share provider with ACTION_VIEW, and stores update_notice_pending as false.
    SystemInstaller.answer(PackageInstaller.STATUS_FAILURE);
    App.idle(100);
    assertTrue(ShadowToast.getTextOfLatestToast().contains("转为手动安装"));
    assertNull(InstallResultReceiver.installDlgRef);
    Intent view = shadowOf(App.app()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("content://cn.evvaza.maoxin.apkshare/update/maoxin-101.apk", view.getData().toString());
    // The default of true means this passes only if false is actually stored.
    assertFalse(NotifyBridge.prefs(App.app()).getBoolean("update_notice_pending", true));
  }

  @Test public void pendingUserActionOpensTheSystemConfirmation() {
    Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
    // STATUS_PENDING_USER_ACTION must launch the Intent carried in EXTRA_INTENT.
    new InstallResultReceiver().onReceive(App.app(), new Intent()
        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
        .putExtra(Intent.EXTRA_INTENT, confirm));
    assertEquals(confirm.getAction(), shadowOf(App.app()).getNextStartedActivity().getAction());
  }

  @Test public void cutOrTinyDownloadsFailAndLeaveNoFile() {
    b.publishVersion(101, "1.0.1", apk(200_000), "n", false);
    // publishCut serves a truncated body at the APK's CDN address; the failure toast appears and
    // no partial file is kept.
    b.publishCut(Backend.CDN + "/apk/maoxin-101.apk", apk(200_000), "application/vnd.android.package-archive");
    reminder().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    App.until("failure toast", () -> "下载失败，请检查网络后重试".equals(ShadowToast.getTextOfLatestToast()));
    assertFalse(new File(App.app().getCacheDir(), "update/maoxin-101.apk").exists());
    App.close(ctl);

    ShadowToast.reset();
    ShadowDialog.reset();
    // A 600-byte download also fails with the same toast and leaves no file.
    b.publishVersion(103, "1.0.3", apk(600), "n", false);
    reminder().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    App.until("failure toast", () -> "下载失败，请检查网络后重试".equals(ShadowToast.getTextOfLatestToast()));
    assertFalse(new File(App.app().getCacheDir(), "update/maoxin-103.apk").exists());
  }

  @Test public void withoutInstallPermissionTheUserIsSentToSettingsFirst() throws Exception {
    // Without install permission, the reminder's button leads to a dialog and then to the
    // unknown-sources settings page. After permission is given, pause and resume continue to the
    // session commit.
    shadowOf(App.app().getPackageManager()).setCanRequestPackageInstalls(false);
    b.publishVersion(101, "1.0.1", apk(4000), "n", false);
    reminder().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    App.idle(0);
    AlertDialog perm = App.dialog();
    assertTrue(App.title(perm).contains("安装未知应用"));
    perm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    App.idle(0);
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(App.app()).getNextStartedActivity().getAction());
    shadowOf(App.app().getPackageManager()).setCanRequestPackageInstalls(true);
    SystemInstaller.committed = null;
    ctl.pause().resume();
    App.until("session commit", () -> SystemInstaller.committed != null);
  }

  @Test public void pageCheckSaysLatestOrFailed() {
    b.publishVersion(100, "1.0.0", apk(2000), "n", false);
    ctl = App.launch(null);
    NotifyBridge n = App.bridge(ctl.get(), "QymNotify");
    n.checkUpdate();
    // Version 100 is reported as not newer, so the page's check toasts "latest". Marking the
    // endpoint down turns the same call into the failure toast.
    App.until("latest toast", () -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
    b.setDown("app.backend.example/api/app/latest", true);
    n.checkUpdate();
    App.until("failed toast", () -> "检查更新失败".equals(ShadowToast.getTextOfLatestToast()));
  }
}
