/*
 * Handles two incoming-call broadcasts, passing the optional call_id extra to CallIncoming; a
 * dismiss is always forwarded, a reject only when it targets the ringing call, and any other
 * action is ignored.
 */
package cn.evvaza.maoxin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 来电相关广播的处理：
 *  - cn.evvaza.maoxin.CALL_REJECT：拒接当前来电，或仅清理响铃通知
 *  - cn.evvaza.maoxin.CALL_DISMISS：来电被关闭
 */
public class CallActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (intent == null) return;
        String callId = intent.getStringExtra("call_id");
        // The dismiss is forwarded even when call_id is missing.
        if ("cn.evvaza.maoxin.CALL_DISMISS".equals(intent.getAction())) {
            CallIncoming.dismissed(ctx, callId);
            return;
        }
        if ("cn.evvaza.maoxin.CALL_REJECT".equals(intent.getAction())) {
            // 只有 call_id 缺省或与当前来电一致时才拒接，否则只清理响铃通知
            String cur = CallIncoming.currentId();
            // With current call "a": an intent for "b" only clears the ring notification, while an
            // intent without call_id rejects "a". With no current call, only the notification is
            // cleared.
            if (cur == null || (callId != null && !callId.equals(cur))) {
                CallIncoming.cancelRingNotif(ctx);
                return;
            }
            CallIncoming.reject(ctx);
        }
    }
}
