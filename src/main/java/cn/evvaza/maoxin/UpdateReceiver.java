/*
 * Relaunches MainActivity after the app package is replaced, trying three times on the main looper
 * at 0, 1.2 and 2.4 seconds, then posts an update notification through NotifyBridge.
 */
package cn.evvaza.maoxin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * 应用更新后自动重启：监听 MY_PACKAGE_REPLACED，更新后立即 + 延迟重试启动 MainActivity，
 * 并发出更新通知。
 */
public class UpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        // Other actions are ignored.
        if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) return;
        // 立即 + 1.2s + 2.4s 三次启动
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            // The counter lives in the anonymous Runnable, so reposting the same instance keeps
            // its count.
            int runs = 0;
            @Override public void run() {
                try {
                    Intent launch = new Intent(context, MainActivity.class);
                    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(launch);
                } catch (Exception ignored) {}
                // runs goes 1, 2, 3: the first two runs repost after 1200 ms and the third stops,
                // giving three launches.
                if (++runs < 3) handler.postDelayed(this, 1200);
            }
        });
        try {
            // Sent right after scheduling, before the delayed launches run.
            NotifyBridge.notify(context, "猫信已更新到最新版",
                "点击立即体验新版本", null);
        } catch (Exception ignored) {}
    }
}
