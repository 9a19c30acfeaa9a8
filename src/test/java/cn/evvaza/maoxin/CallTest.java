/*
 * Tests incoming voice calls end to end against the Backend server. The page saves its main-site
 * token through QymNotify, MsgService then brings MxCallSocket up, and calls placed on the server
 * ring through CallRinger and CallIncoming. setUp logs user 7 in under "qym-A" before launch. The
 * socket works on its own thread and posts to the main looper, so the tests wait with App.until
 * and, where posts are delayed, step the clock in 100 ms increments.
 */
package cn.evvaza.maoxin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;

import cn.evvaza.maoxin.stub.Backend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
  private Backend b;
  private ActivityController<MainActivity> ctl;
  /**
   * Set by online or by a test directly; destroyed in tearDown before the activity closes.
   */
  private ServiceController<MsgService> svc;

  @Before public void setUp() {
    b = App.backend();
    b.mainLogin("qym-A", 7);
    ctl = App.launch(null);
  }

  @After public void tearDown() {
    if (svc != null) svc.destroy();
    App.close(ctl);
  }

  /** The page logs in to the main site; the message service brings the call channel up. */
  private void online() {
    NotifyBridge n = App.bridge(ctl.get(), "QymNotify");
    n.saveMain("qym-A");
    svc = App.service(ctl.get());
    // Needs all three together: the socket connected, the socket knowing it is user 7, and the
    // server seeing user 7 online.
    App.until("channel up", () -> MxCallSocket.isConnected() && MxCallSocket.myUserId() == 7 && b.online(7));
  }

  private String ring() throws Exception {
    // User 8 calls user 7 in conversation 42, which is the chat that answering later jumps to
    // (mx:/chat/42).
    String id = b.placeCall(8, "小明", 7, 42, 60_000);
    App.until("ringing", () -> CallRinger.isRinging(id) && "ringing".equals(b.call(id).state));
    Thread.sleep(300);   // lets the socket thread finish onIncoming (its delayed posts)
    return id;
  }

  /** Moves the clock in small steps until the ring notification shows, wherever the socket thread's post landed. */
  private static Notification ringNotice() {
    App.until("ring notice", () -> { App.idle(100); return App.notification(CallIncoming.NID_RING) != null; });
    return App.notification(CallIncoming.NID_RING);
  }

  @Test public void callRingsNotifiesAfterGraceAndEndsAsMissedWhenPageHidden() throws Exception {
    online();
    // A token that arrived through saveMain is recorded with source "bridge".
    assertEquals("bridge", NotifyBridge.prefs(App.app()).getString("mx_token_src", ""));
    String id = ring();
    // No ring notification right after ringing starts; it only shows after a grace period, which
    // ringNotice waits out.
    assertNull(App.notification(CallIncoming.NID_RING));
    assertEquals("小明", App.titleOf(ringNotice()));
    // With the page paused, a server timeout stops the ring, removes the ring notice and posts a
    // missed-call notice.
    ctl.pause();
    b.endCall(id, "timeout");
    App.until("ring stopped", () -> !CallRinger.isRinging(id));
    App.until("ring notice gone", () -> App.notification(CallIncoming.NID_RING) == null);
    App.until("missed notice", () -> App.notifications().stream().anyMatch(x -> "未接来电".equals(App.titleOf(x))));
    ctl.resume();
  }

  @Test public void answeredElsewhereStopsWithoutMissedNotice() throws Exception {
    online();
    String id = ring();
    // Answered on another device: the ring stops and no missed-call notice appears.
    b.answer(id);
    App.until("ring stopped", () -> !CallRinger.isRinging(id));
    assertTrue(App.notifications().stream().noneMatch(x -> "未接来电".equals(App.titleOf(x))));
  }

  @Test public void declineFromTheScreenOrTheNotificationSendsReject() throws Exception {
    online();
    String id = ring();
    ActivityController<IncomingCallActivity> call = Robolectric.buildActivity(IncomingCallActivity.class,
        new Intent(App.app(), IncomingCallActivity.class).putExtra("call_id", id)).setup();
    // The decline button on the incoming screen sends reject to the server and finishes the
    // screen.
    App.tap(call.get(), "拒绝");
    App.until("server saw reject", () -> "reject".equals(b.call(id).endReason));
    assertTrue(call.get().isFinishing());
    call.pause().stop().destroy();

    String id2 = ring();
    Notification n = ringNotice();
    PendingIntent reject = null;
    // The decline action on the ring notification sends reject as well. If no action has that
    // title, reject stays null and send fails the test.
    for (Notification.Action a : n.actions) if ("拒绝".contentEquals(a.title)) reject = a.actionIntent;
    reject.send();
    App.until("server saw reject", () -> "reject".equals(b.call(id2).endReason));
    assertFalse(CallRinger.isRinging(id2));
  }

  @Test public void answerOpensMainActivityAndThePageTakesTheAcceptOnce() throws Exception {
    online();
    String id = ring();
    Robolectric.buildActivity(IncomingCallActivity.class,
        new Intent(App.app(), IncomingCallActivity.class).setAction(IncomingCallActivity.ACTION_ACCEPT).putExtra("call_id", id)).setup();
    App.idle(0);
    // Accepting starts several activities; the loop skips to the MainActivity intent, whose "jump"
    // extra opens chat 42.
    Intent open = shadowOf(App.app()).getNextStartedActivity();
    while (open != null && !MainActivity.class.getName().equals(open.getComponent().getClassName())) open = shadowOf(App.app()).getNextStartedActivity();
    assertEquals("mx:/chat/42", open.getStringExtra("jump"));
    assertFalse(CallRinger.isRinging(id));
    App.close(ctl);
    // Relaunched with that intent, the page takes the accept exactly once; after the server's
    // answer no incoming call is current.
    ctl = App.launch(open);
    CallBridge call = App.bridge(ctl.get(), "QymCall");
    assertTrue(call.takeAccept(id));
    assertFalse(call.takeAccept(id));
    b.answer(id);
    App.until("call active", () -> CallIncoming.currentId() == null);
  }

  private String channelLine() throws Exception {
    CallBridge call = App.bridge(ctl.get(), "QymCall");
    return new JSONObject(call.bgStatus()).getString("channelLine");
  }

  /** Moves the clock in small steps, so that a back-off retry posted over a kick's connect still runs. */
  private void waitLine(String part) {
    // bgStatus may not hold a parseable channelLine yet, so any exception counts as not yet.
    App.until(part, () -> { App.idle(100); try { return channelLine().contains(part); } catch (Exception e) { return false; } });
  }

  @Test public void tokenReasonsShowInBgStatus() throws Exception {
    svc = App.service(ctl.get());
    // The status line steps through each token case in turn: no login, a stale token, the service
    // switched off for the user, a refusal, connected, and logged out.
    waitLine("还没登录");
    NotifyBridge n = App.bridge(ctl.get(), "QymNotify");
    n.saveMain("qym-stale");
    waitLine("登录已过期");
    b.mainLogin("qym-B", 9);
    b.setMaoxinOff(9, true);
    n.saveMain("qym-B");
    waitLine("猫信暂不可用");
    b.setMaoxinOff(9, false);
    b.refuse(9, "banned");
    // The refusal reason shows in diag's token field as "rejected:banned"; BgGuide.open(...,
    // "channel") follows each change of refusal before the wait.
    BgGuide.open(ctl.get(), "channel");
    App.until("refusal", () -> { App.idle(100); return "rejected:banned".equals(MxCallSocket.diag().optString("token")); });
    b.refuse(9, null);
    BgGuide.open(ctl.get(), "channel");
    waitLine("已连接");
    // An empty token logs out: the user id drops to 0, yet the socket itself keeps running.
    n.saveToken("");
    waitLine("已退出猫信");
    App.until("user forgotten", () -> MxCallSocket.myUserId() == 0);
    assertTrue(new JSONObject(((CallBridge) App.bridge(ctl.get(), "QymCall")).bgStatus()).getJSONObject("socket").getBoolean("running"));
  }

  /** Waits until the socket has posted its back-off retry, then moves the clock past its first step. */
  private static void backoffStep(String what, int retriesBefore) {
    App.until(what, () -> MxCallSocket.diag().optInt("retries") > retriesBefore);
    App.idle(1100);
  }

  @Test public void droppedOrRefusedConnectionsComeBack() {
    online();
    // The retry count is read before each cause, so backoffStep waits for a retry caused by this
    // step and not an older one.
    int retries = MxCallSocket.diag().optInt("retries");
    b.dropSockets(7);
    backoffStep("drop seen", retries);
    App.until("reconnected after drop", () -> b.online(7) && MxCallSocket.isConnected());
    String old = NotifyBridge.prefs(App.app()).getString("mx_token", "");
    retries = MxCallSocket.diag().optInt("retries");
    // Revoking the token makes the server refuse it with code 4001; the socket comes back online
    // only with a token different from the old one.
    b.revokeMxToken(old);
    backoffStep("4001 seen", retries);
    App.until("new token after 4001", () -> b.online(7)
        && !old.equals(NotifyBridge.prefs(App.app()).getString("mx_token", "")));
  }
}
