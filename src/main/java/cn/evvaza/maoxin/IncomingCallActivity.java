/*
 * Checks the call id in the launching intent against CallIncoming.currentId, makes the window
 * appear over the lock screen and wake the display, and then registers itself with
 * CallIncoming.bindUi, which onDestroy undoes with unbindUi. An intent with the accept action goes
 * straight to doAccept without building a layout. Any other launch builds the view tree in code
 * from the caller's name and muted flag. The Answer button and a later accept intent arriving
 * through onNewIntent both reach doAccept, while Decline calls CallIncoming.reject and finishes.
 */
package cn.evvaza.maoxin;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Full-screen incoming-call UI shown over the lock screen, with Answer / Decline buttons
 * over a dark gradient.
 *
 * Only treat the intent as an incoming call if CallIncoming still has a live incoming call
 * with the same id; otherwise finish() right away so no stale answer screen is shown.
 */
public class IncomingCallActivity extends Activity {
  /**
   * Intent action that makes onCreate and onNewIntent accept at once instead of waiting for a tap;
   * doAccept's cancel branch also reads it to tell whether a screen still has to be built.
   */
  static final String ACTION_ACCEPT = "cn.evvaza.maoxin.CALL_ACCEPT";

  @Override
  protected void onCreate(Bundle b) {
    super.onCreate(b);
    String intentId = getIntent() == null ? null : getIntent().getStringExtra("call_id");
    String curId = CallIncoming.currentId();
    // A null current id always finishes. A missing intent id is accepted as matching, so only a
    // present but different id is rejected: intent "a" with current "b" finishes, while intent
    // null with current "b" carries on.
    if (curId == null || (intentId != null && !intentId.equals(curId))) {
      finish();
      return;
    }
    // API 27 added setShowWhenLocked and setTurnScreenOn; older releases get the same effect from
    // the window flags.
    if (Build.VERSION.SDK_INT >= 27) {
      setShowWhenLocked(true);
      setTurnScreenOn(true);
    } else {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
          | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    Window w = getWindow();
    w.setStatusBarColor(Color.parseColor("#31373E"));
    w.setNavigationBarColor(Color.parseColor("#14171B"));
    // Registration happens before the accept branch, so the activity is bound even when it accepts
    // and finishes without ever showing a layout.
    CallIncoming.bindUi(this);
    if (ACTION_ACCEPT.equals(getIntent().getAction())) {
      doAccept();
      return;
    }
    setContentView(build(CallIncoming.currentName(), CallIncoming.currentMuted()));
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Handles an accept intent delivered to an already running instance; any other new intent is
    // ignored and the current screen stays.
    if (intent != null && ACTION_ACCEPT.equals(intent.getAction())) doAccept();
  }

  @Override
  protected void onDestroy() {
    CallIncoming.unbindUi(this);
    super.onDestroy();
  }

  /**
   * Converts dp to pixels using the display density, rounded to the nearest pixel; at density 3.0,
   * dp(22) gives 66.
   */
  private int dp(float v) {
    return Math.round(v * getResources().getDisplayMetrics().density);
  }

  private View build(String name, boolean dnd) {
    FrameLayout root = new FrameLayout(this);
    root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        new int[] { Color.parseColor("#31373E"), Color.parseColor("#1A1E23"), Color.parseColor("#14171B") }));

    LinearLayout col = new LinearLayout(this);
    col.setOrientation(LinearLayout.VERTICAL);
    col.setGravity(Gravity.CENTER_HORIZONTAL);
    FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
    // The bottom margin lifts the centred column so it clears the button row, which sits at the
    // bottom with a 48dp margin.
    clp.bottomMargin = dp(90);
    root.addView(col, clp);

    // The fallback label is used for both the name line and the avatar, and the avatar shows only
    // the first char of whichever label applies, so the fallback shows "好".
    String letter = (name == null || name.isEmpty()) ? "好友" : name;
    TextView avatar = new TextView(this);
    avatar.setText(letter.substring(0, 1));
    avatar.setTextColor(Color.WHITE);
    avatar.setTextSize(40);
    avatar.setGravity(Gravity.CENTER);
    avatar.setTypeface(Typeface.DEFAULT_BOLD);
    GradientDrawable ag = new GradientDrawable();
    ag.setShape(GradientDrawable.RECTANGLE);
    ag.setCornerRadius(dp(22));
    ag.setColor(Color.parseColor("#2D333B"));
    ag.setStroke(dp(1), Color.parseColor("#3A4048"));
    avatar.setBackground(ag);
    col.addView(avatar, new LinearLayout.LayoutParams(dp(112), dp(112)));

    TextView nm = new TextView(this);
    nm.setText(letter);
    nm.setTextColor(Color.WHITE);
    nm.setTextSize(20);
    nm.setTypeface(Typeface.DEFAULT_BOLD);
    nm.setGravity(Gravity.CENTER);
    nm.setSingleLine(true);
    LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    nlp.topMargin = dp(16);
    nlp.leftMargin = dp(24);
    nlp.rightMargin = dp(24);
    col.addView(nm, nlp);

    TextView st = new TextView(this);
    // The muted flag only changes this subtitle text; nothing in this activity plays or silences
    // sound.
    st.setText(dnd ? "邀请你语音通话 · 已设免打扰，来电静音" : "邀请你语音通话");
    st.setTextColor(Color.parseColor("#B3FFFFFF"));
    st.setTextSize(15);
    st.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    slp.topMargin = dp(10);
    col.addView(st, slp);

    LinearLayout actions = new LinearLayout(this);
    actions.setOrientation(LinearLayout.HORIZONTAL);
    actions.setGravity(Gravity.CENTER);
    FrameLayout.LayoutParams alp = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
    alp.bottomMargin = dp(48);
    root.addView(actions, alp);

    // The same handset icon is used for both buttons; rotating it by 135 degrees turns it downward
    // for Decline, while Answer keeps it at 0.
    actions.addView(button("拒绝", "#FA5151", 135f, new View.OnClickListener() {
      public void onClick(View v) {
        CallIncoming.reject(IncomingCallActivity.this);
        finish();
      }
    }));
    View gap = new View(this);
    // A fixed 46dp-wide spacer between the two buttons; its 1px height does not affect the row.
    actions.addView(gap, new LinearLayout.LayoutParams(dp(46), 1));
    actions.addView(button("接听", "#07C160", 0f, new View.OnClickListener() {
      public void onClick(View v) {
        doAccept();
      }
    }));

    return root;
  }

  /**
   * The click listener goes on the circular icon only, so tapping the text label below it does
   * nothing; the label is reused as the icon's content description.
   */
  private View button(String label, String colorHex, float rotation, View.OnClickListener click) {
    LinearLayout col = new LinearLayout(this);
    col.setOrientation(LinearLayout.VERTICAL);
    col.setGravity(Gravity.CENTER_HORIZONTAL);

    ImageView icon = new ImageView(this);
    icon.setImageResource(android.R.drawable.sym_action_call);
    icon.setColorFilter(Color.WHITE);
    icon.setRotation(rotation);
    icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    icon.setPadding(dp(18), dp(18), dp(18), dp(18));
    GradientDrawable bg = new GradientDrawable();
    bg.setShape(GradientDrawable.OVAL);
    bg.setColor(Color.parseColor(colorHex));
    icon.setBackground(bg);
    icon.setContentDescription(label);
    icon.setOnClickListener(click);
    col.addView(icon, new LinearLayout.LayoutParams(dp(66), dp(66)));

    TextView txt = new TextView(this);
    txt.setText(label);
    txt.setTextColor(Color.WHITE);
    txt.setTextSize(14);
    txt.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    tlp.topMargin = dp(10);
    col.addView(txt, tlp);
    return col;
  }

  /**
   * On a locked device, accept waits for keyguard dismissal. A dismissal error still accepts and
   * finishes. A cancel leaves the screen up so the user can try again; the accept action had built
   * no screen, so it gets the call screen then.
   */
  private void doAccept() {
    KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
    // When the keyguard is not locked, or the service is unavailable, the call is accepted and the
    // activity finishes right away.
    if (km != null && km.isKeyguardLocked()) {
      km.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
        public void onDismissSucceeded() {
          CallIncoming.accept(IncomingCallActivity.this);
          finish();
        }

        public void onDismissError() {
          CallIncoming.accept(IncomingCallActivity.this);
          finish();
        }

        public void onDismissCancelled() {
          if (ACTION_ACCEPT.equals(getIntent().getAction())) {
            setContentView(build(CallIncoming.currentName(), CallIncoming.currentMuted()));
          }
        }
      });
    } else {
      CallIncoming.accept(this);
      finish();
    }
  }
}
