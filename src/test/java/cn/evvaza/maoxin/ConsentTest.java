/*
 * Covers the privacy consent dialog on first launch: the WebView is not created until the user
 * agrees. Agreeing loads HOME, registers all 13 named JavaScript bridges, asks for CAMERA, starts
 * MsgService and stores privacy_agreed_v1, so later launches skip the dialog. Refusing shows a
 * toast and finishes the activity without a WebView.
 */
package cn.evvaza.maoxin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Toast;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConsentTest {
  private ActivityController<MainActivity> ctl;

  /**
   * ctl is null if a test failed before building the activity.
   */
  @After public void close() { if (ctl != null) ctl.pause().stop().destroy(); }

  @Test public void agreeBootsAndLaterLaunchesSkipTheDialog() {
    ctl = Robolectric.buildActivity(MainActivity.class).setup();
    AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals("用户协议和隐私政策说明", shadowOf(d).getTitle().toString());
    assertNull(ctl.get().getWebView());
    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Runs the work the button click posted before the WebView is checked.
    ShadowLooper.idleMainLooper();
    WebView web = ctl.get().getWebView();
    assertEquals(MainActivity.HOME, shadowOf(web).getLastLoadedUrl());
    for (String n : new String[]{"QymBiometric", "QymNotify", "QymSettings", "QymApp", "QymMxApp", "QymSpeech",
        "QymRecorder", "QymScanner", "QymCamera", "QymMedia", "QymLocation", "QymCall", "QymLive"}) {
      assertNotNull(n, shadowOf(web).getJavascriptInterface(n));
    }
    assertEquals(android.Manifest.permission.CAMERA, shadowOf(ctl.get()).getLastRequestedPermission().requestedPermissions[0]);
    Intent svc = shadowOf(ctl.get()).getNextStartedService();
    assertEquals(MsgService.class.getName(), svc.getComponent().getClassName());
    assertTrue(NotifyBridge.prefs(ctl.get()).getBoolean("privacy_agreed_v1", false));
    ctl.pause().stop().destroy();

    // Clears the old dialog, so the second launch is checked with the stored flag alone; it gets
    // its WebView straight away.
    ShadowDialog.reset();
    ctl = Robolectric.buildActivity(MainActivity.class).setup();
    assertNotNull(ctl.get().getWebView());
  }

  @Test public void refuseToastsAndClosesTheTask() {
    ctl = Robolectric.buildActivity(MainActivity.class).setup();
    AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
    d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertEquals("未同意协议，无法使用猫信", ShadowToast.getTextOfLatestToast());
    assertTrue(ctl.get().isFinishing());
    assertNull(ctl.get().getWebView());
  }
}
