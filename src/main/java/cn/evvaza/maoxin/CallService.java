/*
 * Keeps the app in a foreground service for the length of a voice call. It shows a silent,
 * low-importance ongoing notification that brings MainActivity back when tapped. The static start
 * and stop helpers launch and end the service. onStartCommand creates the channel if it is
 * missing, builds the notification and calls startForeground, declaring microphone use on API 29
 * and above. A setup failure makes the service stop itself, and onDestroy removes the
 * notification.
 */
package cn.evvaza.maoxin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/** 语音“通话中”前台服务；通话结束时调用 stop()。*/
public class CallService extends Service {
    private static final String CH = "qym_call";
    /**
     * Fixed notification id, so repeated start calls update one notification instead of adding
     * more.
     */
    private static final int NID = 20077;

    /** 以前台服务方式启动，title 显示在通知正文里 */
    public static void start(Context c, String title) {
        // A service launched this way must call startForeground promptly, which onStartCommand
        // does; launch errors are swallowed.
        try { c.startForegroundService(new Intent(c, CallService.class).putExtra("title", title)); }
        catch (Exception ignored) {}
    }

    public static void stop(Context c) {
        try { c.stopService(new Intent(c, CallService.class)); } catch (Exception ignored) {}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // The title extra may be missing; a null or empty value drops the name prefix from the
            // text.
            String who = intent == null ? "" : intent.getStringExtra("title");
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Android keeps an existing channel's importance and sound, so changes here do not
            // affect a channel already created.
            if (nm != null && nm.getNotificationChannel(CH) == null) {
                NotificationChannel ch = new NotificationChannel(CH, "语音通话", NotificationManager.IMPORTANCE_LOW);
                ch.setSound(null, null);
                nm.createNotificationChannel(ch);
            }
            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of
            // stacking a new one.
            PendingIntent tap = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class).addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification n = new Notification.Builder(this, CH)
                .setSmallIcon(android.R.drawable.stat_sys_phone_call)
                .setContentTitle("语音通话中")
                .setContentText((who != null && !who.isEmpty() ? who + " · " : "") + "点击返回通话")
                .setOngoing(true).setContentIntent(tap).setCategory(Notification.CATEGORY_CALL)
                .build();
            // From API 29 the microphone foreground type is declared along with the notification.
            if (Build.VERSION.SDK_INT >= 29)
                startForeground(NID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            else startForeground(NID, n);
        } catch (Exception e) { stopSelf(); }
        // NOT_STICKY: the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public void onDestroy() {
        // true also removes the ongoing notification.
        try { stopForeground(true); } catch (Exception ignored) {}
        super.onDestroy();
    }
}
