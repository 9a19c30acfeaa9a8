/*
 * Stand-in for the system installer's answer (a shadow of PackageInstaller.Session): Robolectric's
 * session reports success at commit with no status extras, so this one keeps the app's status
 * receiver and the test says what the system answers.
 */
package cn.evvaza.maoxin.stub;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

@Implements(PackageInstaller.Session.class)
public class SystemInstaller extends ShadowPackageInstaller.ShadowSession {
  public static IntentSender committed;

  @Implementation @Override
  protected void commit(IntentSender statusReceiver) { committed = statusReceiver; }

  public static void answer(int status) throws Exception {
    committed.sendIntent(RuntimeEnvironment.getApplication(), 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status), null, null);
  }
}
