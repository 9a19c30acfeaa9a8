package cn.evvaza.maoxin;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

/**
 * Plays the system installer: Robolectric's session reports success at commit with no status
 * extras, so this one keeps the app's status receiver and the test says what the system answers.
 */
@Implements(PackageInstaller.Session.class)
public class SystemInstaller extends ShadowPackageInstaller.ShadowSession {
  static IntentSender committed;

  @Implementation @Override
  protected void commit(IntentSender statusReceiver) { committed = statusReceiver; }

  static void answer(int status) throws Exception {
    committed.sendIntent(App.app(), 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status), null, null);
  }
}
