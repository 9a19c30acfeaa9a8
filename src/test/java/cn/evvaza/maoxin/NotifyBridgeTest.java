/*
 * Robolectric tests that drive the page-facing "QymNotify" bridge of a launched MainActivity, then
 * check the notifications, channels, shared preferences, sounds and started intents it leaves
 * behind. setUp runs in a fixed order: it resets the stub backend, then launches the activity,
 * then fetches the bridge from that activity, so the bridge is only reachable after launch.
 * tearDown closes the controller so every test starts from fresh state. The last test moves the
 * WebView to a foreign origin and checks that the same calls then change nothing.
 */
package cn.evvaza.maoxin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class NotifyBridgeTest {
  private ActivityController<MainActivity> ctl;
  private NotifyBridge n;

  /**
   * The backend is reset before launch so the activity starts against the stub. The bridge is
   * looked up on the launched activity, so launch must come first.
   */
  @Before public void setUp() {
    App.backend();
    ctl = App.launch(null);
    n = App.bridge(ctl.get(), "QymNotify");
  }

  @After public void tearDown() { App.close(ctl); }

  private NotificationManager nm() { return (NotificationManager) App.app().getSystemService(Context.NOTIFICATION_SERVICE); }
  /**
   * Reading through NotifyBridge.prefs means the assertions see the same store that the bridge
   * writes to.
   */
  private SharedPreferences p() { return NotifyBridge.prefs(App.app()); }
  private Intent nextStarted() { return shadowOf(App.app()).getNextStartedActivity(); }

  /**
   * A known kind gets its own family channel: "redbag" goes to qym_fam_redbag. An unknown kind,
   * notifyJump and plain notify all land on qym_fam_msg. The content intent reopens MainActivity
   * and carries the jump string in the "jump" extra.
   */
  @Test public void pageNotificationsUseTheKindsChannelAndOpenTheJump() {
    n.notifyKind("redbag", "红包", "小明发来红包", "mx:/chat/5");
    Notification red = App.notifications().get(0);
    assertEquals("qym_fam_redbag", red.getChannelId());
    Intent open = shadowOf(red.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    assertEquals("mx:/chat/5", open.getStringExtra("jump"));
    n.notifyKind("unknown-kind", "t", "b", "");
    n.notifyJump("t2", "b2", "mx:/list");
    n.notify("t3", "b3");
    // Four calls give four notifications, so no later post replaced an earlier one.
    assertEquals(4, App.notifications().size());
    for (Notification x : App.notifications()) if (!"红包".equals(App.titleOf(x))) assertEquals("qym_fam_msg", x.getChannelId());
    // Plain notify has no jump argument, so its saved intent must carry no "jump" extra at all.
    assertNull(shadowOf(App.notifications().stream().filter(x -> "t3".equals(App.titleOf(x))).findFirst().get().contentIntent)
        .getSavedIntent().getStringExtra("jump"));
  }

  /**
   * A stale legacy channel and a redbag family channel with an old sound are seeded first.
   * ensureChannel must delete the legacy id, create all seven listed ids, and give the at-family
   * its own tone. An Android channel's sound cannot be changed once created, so the test reads the
   * channel id from the posted notification instead of assuming it. That channel must carry the
   * redbag tone, and both redbag posts must share it.
   */
  @Test public void channelsAreTheFamiliesWithTheirSoundsAndLegacyGone() {
    nm().createNotificationChannel(new NotificationChannel("qym_msg", "old", NotificationManager.IMPORTANCE_HIGH));
    NotificationChannel old = new NotificationChannel("qym_fam_redbag", "红包与云贝到账", NotificationManager.IMPORTANCE_HIGH);
    old.setSound(Sfx.uri(App.app(), "qym_snd_msg"), null);       // an older build's sound for the family
    nm().createNotificationChannel(old);
    NotifyBridge.ensureChannel(App.app());
    assertNull(nm().getNotificationChannel("qym_msg"));
    for (String id : new String[]{"qym_fam_msg", "qym_fam_at", "qym_fam_notice", "qym_fam_pay", "qym_fam_ai", "qym_fam_missed", "qym_service"}) {
      assertNotNull(id, nm().getNotificationChannel(id));
    }
    assertEquals(Sfx.uri(App.app(), "qym_snd_msg_at"), nm().getNotificationChannel("qym_fam_at").getSound());
    n.notifyKind("redbag", "红包", "b1", "");
    n.notifyKind("redbag", "红包", "b2", "");
    String id = App.notifications().get(0).getChannelId();
    assertEquals(id, App.notifications().get(1).getChannelId());
    assertEquals(Sfx.uri(App.app(), "qym_snd_redbag"), nm().getNotificationChannel(id).getSound());
  }

  /**
   * Every created MediaPlayer is recorded, and 300 ms of media info with no preparation delay is
   * registered for the pay-ok raw URI so the shadow can prepare it. This checks that "pay-ok" maps
   * to qym_snd_pay_ok and is already playing when the call returns.
   */
  @Test public void playSoundPlaysTheKindsRawTone() {
    List<MediaPlayer> made = new ArrayList<>();
    ShadowMediaPlayer.setCreateListener((player, shadow) -> made.add(player));
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(App.app(), Sfx.uri(App.app(), "qym_snd_pay_ok")),
        new ShadowMediaPlayer.MediaInfo(300, 0));
    n.playSound("pay-ok");
    assertTrue(made.get(0).isPlaying());
  }

  /**
   * saveToken("mx-1") stores the token with source "web" and clears the logged-out flag. An empty
   * token sets that flag, and saveMain clears it again. saveMain discards an mx token whose source
   * is "bridge" but keeps one whose source is "web". saveMain("") empties the main token and still
   * leaves the web mx token in place.
   */
  @Test public void tokensFollowTheStorageRules() {
    n.saveToken("mx-1");
    assertEquals("mx-1", p().getString("mx_token", ""));
    assertEquals("web", p().getString("mx_token_src", ""));
    assertFalse(p().getBoolean("mx_logged_out", true));
    // Idling 4100 ms after a login lets a delayed prompt come up; only its title is checked.
    App.idle(4100);
    assertEquals("让语音来电不漏接", App.title(ShadowDialog.getLatestDialog()));

    n.saveToken("");
    assertTrue(p().getBoolean("mx_logged_out", false));
    n.saveMain("qym-1");
    assertEquals("qym-1", p().getString("qym_token", ""));
    assertFalse(p().getBoolean("mx_logged_out", true));

    // commit() writes synchronously, so the seeded token and source are in place before saveMain
    // reads them.
    p().edit().putString("mx_token", "mx-bridge").putString("mx_token_src", "bridge").commit();
    n.saveMain("qym-2");
    assertEquals("", p().getString("mx_token", "x"));
    p().edit().putString("mx_token", "mx-web").putString("mx_token_src", "web").commit();
    n.saveMain("qym-3");
    assertEquals("mx-web", p().getString("mx_token", ""));
    n.saveMain("");
    assertEquals("", p().getString("qym_token", "x"));
    assertEquals("mx-web", p().getString("mx_token", ""));
  }

  /**
   * Notification permission starts granted, and denying it flips notifyPerm to false. The settings
   * openers each start an intent, checked by action, package extra or data. Diagnostics and
   * setters are then read back from prefs.
   */
  @Test public void settingsPagesPermissionAndInfo() throws Exception {
    assertTrue(n.notifyPerm());
    shadowOf(App.app()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    assertFalse(n.notifyPerm());
    n.requestNotiPerm();
    assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, shadowOf(ctl.get()).getLastRequestedPermission().requestedPermissions);
    n.openNotiSettings();
    Intent s = nextStarted();
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, s.getAction());
    assertEquals("cn.evvaza.maoxin", s.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    n.open("notif");
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, nextStarted().getAction());
    n.open("app");
    assertEquals("package:cn.evvaza.maoxin", nextStarted().getDataString());
    n.openChannelSettings();
    assertNotNull(nextStarted());
    // The message channel is recreated with a foreign default sound, so the next notify cannot
    // rely on the existing qym_fam_msg channel as it is.
    nm().deleteNotificationChannel("qym_fam_msg");
    NotificationChannel stale = new NotificationChannel("qym_fam_msg", "消息", NotificationManager.IMPORTANCE_HIGH);
    stale.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, null);   // an earlier install's sound
    nm().createNotificationChannel(stale);
    n.notify("t", "b");
    // With activity checking on, an intent that nothing resolves would throw. Registering
    // MainActivity as the resolver for the channel-settings action lets openChannelSettings pass
    // only through that action. The extra it carries must name a channel that exists.
    shadowOf(App.app()).checkActivities(true);
    shadowOf(App.app().getPackageManager()).addResolveInfoForIntent(
        new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS), ctl.get().getPackageManager().resolveActivity(
            new Intent(ctl.get(), MainActivity.class), 0));
    n.openChannelSettings();
    shadowOf(App.app()).checkActivities(false);
    assertNotNull(nm().getNotificationChannel(nextStarted().getStringExtra(Settings.EXTRA_CHANNEL_ID)));
    assertEquals("", n.brandName());
    assertEquals("1.0.0", n.version());
    assertTrue(n.isMxApp());
    assertTrue(Integer.parseInt(n.sat()) >= 0);
    n.vibrate(10);
    // A 10 ms request comes out as a 50 ms vibration.
    assertEquals(50, shadowOf((Vibrator) App.app().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    n.clearAppCache();
    assertTrue(shadowOf(ctl.get().getWebView()).didClearCacheIncludeDiskFiles());

    n.setNotifyDetail(false);
    n.setCurrentConv(null);
    n.setPayVoice(true);
    n.heartbeat();
    // These values are written after heartbeat and just before diag, so the JSON must reflect
    // prefs at call time. lastHb must be positive because heartbeat ran.
    p().edit().putInt("last_unread", 3).putLong("ev_cursor", 41).commit();
    JSONObject d = new JSONObject(n.diag());
    assertFalse(p().getBoolean("notify_detail", true));
    assertEquals("", p().getString("current_conv", "x"));
    assertTrue(p().getBoolean("pay_voice", false));
    assertEquals(3, d.getInt("lastUnread"));
    assertEquals(41, d.getLong("evCursor"));
    assertTrue(d.getLong("lastHb") > 0);
    // notiPerm is false because POST_NOTIFICATIONS was denied earlier in this same test.
    assertFalse(d.getBoolean("notiPerm"));
  }

  /**
   * Once the WebView shows a foreign origin, every bridge call here must leave no trace: no
   * notifications, both tokens empty, pay_voice unset and the WebView cache not cleared.
   */
  @Test public void untrustedPagesAreIgnored() {
    App.page(ctl.get(), "https://evil.example/");
    n.notify("t", "b");
    n.notifyKind("msg", "t", "b", "");
    n.saveToken("evil");
    n.saveMain("evil");
    n.setPayVoice(true);
    n.clearAppCache();
    assertTrue(App.notifications().isEmpty());
    assertEquals("", p().getString("mx_token", ""));
    assertEquals("", p().getString("qym_token", ""));
    assertFalse(p().getBoolean("pay_voice", false));
    assertFalse(shadowOf(ctl.get().getWebView()).wasClearCacheCalled());
  }
}
