/*
 * The start: launches MainActivity as the launcher would, in Robolectric (the Android host), with
 * the backend stand-in and the device keystore stand-in running, and prints what the screen shows.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package cn.evvaza.maoxin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;

import cn.evvaza.maoxin.stub.Backend;
import cn.evvaza.maoxin.stub.DeviceKeyStore;

import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

  @Test
  public void start() {
    Backend.get();
    DeviceKeyStore.install();
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class, launch).setup();
    try {
      AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
      System.out.println("[screen] dialog: " + shadowOf(d).getTitle());
      System.out.println("[screen] buttons: " + d.getButton(AlertDialog.BUTTON_POSITIVE).getText()
          + " / " + d.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
      System.out.println("[user] taps " + d.getButton(AlertDialog.BUTTON_POSITIVE).getText());
      d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      // Robolectric's main looper holds posted tasks until idled, unlike a device looper.
      ShadowLooper.idleMainLooper();
      WebView web = ctl.get().getWebView();
      System.out.println("[screen] MainActivity WebView loads: " + shadowOf(web).getLastLoadedUrl());
      Map<String, Object> bound = ReflectionHelpers.getField(shadowOf(web), "javascriptInterfaces");
      System.out.println("[screen] JavaScript names bound: " + new TreeSet<>(bound.keySet()));
      Intent svc = shadowOf(ctl.get()).getNextStartedService();
      // Robolectric records the startService intent without running the service, unlike Android,
      // so it is created and started here by hand.
      if (svc != null) Robolectric.buildService(MsgService.class, svc).create().startCommand(0, 1);
      System.out.println("[screen] MsgService running: " + MsgService.alive);
    } finally {
      ctl.pause().stop().destroy();
    }
  }
}
