/*
 * Tests MsgService's event polling for user 5, whose token setUp saves through the page bridge.
 * Events added to the Backend are fetched on the "mx-msg-poll" thread, which stores the reached
 * cursor in ev_cursor and the poll time in last_poll_at. Each event type posts its own
 * notification on a family channel, carrying the unread count. Each 15 s clock step lets the next
 * poll run once polled has seen it scheduled.
 */
package cn.evvaza.maoxin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;

import cn.evvaza.maoxin.stub.Backend;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class MsgServiceTest {
  private Backend b;
  private ActivityController<MainActivity> ctl;
  private ServiceController<MsgService> svc;
  private NotifyBridge page;

  @Before public void setUp() {
    b = App.backend();
    ctl = App.launch(null);
    page = App.bridge(ctl.get(), "QymNotify");
    page.saveToken(b.issueMxToken(5));
  }

  @After public void tearDown() {
    if (svc != null) svc.destroy();
    App.close(ctl);
  }

  private List<Notification> titled(String title) {
    return App.notifications().stream().filter(n -> title.equals(App.titleOf(n))).collect(Collectors.toList());
  }

  /** Waits for the poll that reaches cursor, and for the poll thread to schedule the next one. */
  private void polled(long cursor) {
    App.until("poll to " + cursor, () -> NotifyBridge.prefs(App.app()).getLong("ev_cursor", 0) == cursor
        && NotifyBridge.prefs(App.app()).getLong("last_poll_at", 0) > 0 && nextPollScheduled());
  }

  /**
   * Finds the poll thread's looper and checks that its next task lies in the future. Without this
   * check a 15 s step could run before the next poll is scheduled and skip it.
   */
  private static boolean nextPollScheduled() {
    for (Looper l : ShadowLooper.getAllLoopers()) {
      if ("mx-msg-poll".equals(l.getThread().getName())
          && shadowOf(l).getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis()) return true;
    }
    return false;
  }

  @Test public void runsInForegroundAndNotifiesNewEventsOnce() throws Exception {
    b.addEvent(5, "msg", "小明", "在吗", "mx:/chat/3", "3", null);
    b.addEvent(5, "notice", "订单", "已发货", "", "", null);
    long first = b.addEvent(5, "ai-done", "AI", "已生成", "", "", null);
    svc = App.service(ctl.get());
    // The service runs in the foreground on channel qym_service, and the page's diag reports it
    // alive.
    assertEquals("qym_service", shadowOf(svc.get()).getLastForegroundNotification().getChannelId());
    assertTrue(new JSONObject(page.diag()).getBoolean("svcAlive"));
    polled(first);
    assertEquals(1, titled("订单").size());       // one poll, three events: each shows
    assertEquals(1, titled("AI").size());
    Notification msg = titled("小明").get(0);
    assertEquals("在吗", msg.extras.getString(Notification.EXTRA_TEXT));
    assertEquals("qym_fam_msg", msg.getChannelId());
    // number is the unread total: 3 after three events, then 4 after the red packet, matching
    // diag's lastUnread.
    assertEquals(3, msg.number);

    long id = b.addEvent(5, "redbag", "红包", "小红发来红包", "mx:/chat/4", "4", 8.8);
    App.idle(15_000);
    polled(id);
    Notification red = titled("红包").get(0);
    assertEquals("qym_fam_redbag", red.getChannelId());
    assertEquals(4, red.number);
    JSONObject diag = new JSONObject(page.diag());
    assertEquals(4, diag.getInt("lastUnread"));
    assertTrue(diag.getLong("lastPoll") > 0);

    // After markRead the next poll posts no repeats, and last_unread drops to 0.
    b.markRead(5, id);
    long before = NotifyBridge.prefs(App.app()).getLong("last_poll_at", 0);
    App.idle(15_000);
    App.until("next poll", () -> NotifyBridge.prefs(App.app()).getLong("last_poll_at", 0) > before);
    assertEquals(1, titled("红包").size());
    assertEquals(1, titled("小明").size());
    assertEquals(0, NotifyBridge.prefs(App.app()).getInt("last_unread", -1));
  }

  @Test public void openConversationVisiblePageAndHiddenDetailAreRespected() throws Exception {
    // A message in the open conversation 3 posts nothing. With detail off, the @ message shows
    // generic text on channel qym_fam_at.
    page.setCurrentConv("3");
    page.setNotifyDetail(false);
    b.addEvent(5, "msg", "小明", "在吗", "mx:/chat/3", "3", null);
    long id = b.addEvent(5, "msg-at", "群聊", "@你 开会", "mx:/chat/9", "9", null);
    svc = App.service(ctl.get());
    polled(id);
    assertTrue(titled("小明").isEmpty());
    Notification at = titled("群聊").get(0);
    assertEquals("你收到一条新消息", at.extras.getString(Notification.EXTRA_TEXT));
    assertEquals("qym_fam_at", at.getChannelId());

    // After a heartbeat from the visible page, a new message from conversation 7 posts nothing.
    page.heartbeat();
    long later = b.addEvent(5, "msg", "小刚", "hi", "", "7", null);
    App.idle(15_000);
    polled(later);
    assertTrue(titled("小刚").isEmpty());
  }

  @Test public void payVoiceAndTestVoiceSpeakTheAmount() throws Exception {
    page.setPayVoice(true);
    b.addEvent(5, "pay-ok", "支付成功", "收款 12.5 元", "", "", 12.5);
    long id = b.addEvent(5, "redbag", "红包", "小红发来红包", "", "", 8.88);
    svc = App.service(ctl.get());
    polled(id);
    TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
    shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);   // both arrived before TTS was ready
    // Amounts are spoken in arrival order, each wrapped in a fixed phrase.
    assertEquals(List.of("猫信到账12.5元", "猫信到账8.88元"), shadowOf(tts).getSpokenTextList());

    // A non-numeric amount speaks nothing, a number is spoken, and the music stream volume is at
    // its maximum after the test voice.
    page.testVoice("abc", true);
    assertEquals(2, shadowOf(tts).getSpokenTextList().size());
    page.testVoice("30", true);
    assertEquals("猫信到账30元", shadowOf(tts).getLastSpokenText());
    AudioManager am = (AudioManager) App.app().getSystemService(Context.AUDIO_SERVICE);
    assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), am.getStreamVolume(AudioManager.STREAM_MUSIC));
  }
}
