/*
 * Pushes the unread count to the home-screen launcher's app-icon badge, choosing a vendor-specific
 * broadcast or provider insert from the device manufacturer string. apply is the single entry
 * point: it clamps the count, skips it if it matches the last one sent, resolves the launcher
 * activity, then hands off to at most one broadcast helper, with the Xiaomi provider path checked
 * on its own. Every step swallows Throwable, so a launcher that ignores or rejects the request
 * leaves the caller unaffected. channelBadgeOn separately turns on badges for a notification
 * channel.
 */
package cn.evvaza.maoxin;

import android.app.NotificationChannel;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

public final class BadgeOps {
    /**
     * Last count sent, shared by every call in the process; starting at -1 lets the first call
     * through even with 0. It is recorded before any send, so a repeat of the same count is
     * skipped even if the earlier send threw.
     */
    private static int lastApplied = -1;

    public static void apply(Context ctx, int count) {
        // Negative counts become 0, so apply(ctx, -3) followed by apply(ctx, 0) sends only once.
        if (count < 0) count = 0;
        try {
            if (count == lastApplied) return;
            lastApplied = count;
            Context app = ctx.getApplicationContext();
            String pkg = app.getPackageName();
            ComponentName launcher = launcherComponent(app);
            String cls = launcher != null ? launcher.getClassName() : (pkg + "/.MainActivity");
            // String.valueOf turns a null MANUFACTURER into "null" instead of throwing, and
            // lowercasing lets "HONOR" or "Xiaomi" match. Matching is by substring, so the first
            // matching branch wins.
            String m = String.valueOf(Build.MANUFACTURER).toLowerCase();
            if (m.contains("huawei") || m.contains("honor")) huawei(app, pkg, cls, count);
            else if (m.contains("sony")) sony(app, pkg, cls, count);
            else if (m.contains("htc")) htc(app, pkg, cls, count);
            else if (m.contains("vivo") || m.contains("iqoo")) vivo(app, pkg, cls, count);
            else if (m.contains("asus") || m.contains("zenfone")) asus(app, pkg, cls, count);
            // A plain if, not part of the else-if chain, so it runs whatever the chain above
            // chose.
            if (m.contains("xiaomi") || m.contains("redmi")) xiaomiLegacy(app, count);
        } catch (Throwable ignored) {}
    }

    public static void channelBadgeOn(NotificationChannel ch) {
        if (ch == null) return;
        // Null channels are ignored, and any failure from setShowBadge is swallowed, as in apply.
        try { ch.setShowBadge(true); } catch (Throwable ignored) {}
    }

    private static ComponentName launcherComponent(Context ctx) {
        try {
            // Prefers the activity the package manager would launch. If there is no launch intent
            // or it has no component, MainActivity is used, so this never returns null.
            Intent li = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
            if (li != null && li.getComponent() != null) return li.getComponent();
        } catch (Throwable ignored) {}
        return new ComponentName(ctx, MainActivity.class);
    }

    private static void huawei(Context ctx, String pkg, String cls, int count) {
        try {
            Intent i = new Intent("com.huawei.android.launcher.action.CHANGE_APPLICATION_BADGE");
            // Limiting the broadcast to the launcher package means only that receiver gets the
            // count.
            i.setPackage("com.huawei.android.launcher");
            i.putExtra("package", pkg);
            i.putExtra("class", cls);
            i.putExtra("count", count);
            ctx.sendBroadcast(i);
        } catch (Throwable ignored) {}
    }

    private static void sony(Context ctx, String pkg, String cls, int count) {
        try {
            Intent i = new Intent("com.sonyericsson.home.action.UPDATE_BADGE");
            i.putExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME", cls);
            // At 0 the message is empty and SHOW_MESSAGE is false, which clears the badge. A count
            // of 5 sends "5" with true.
            i.putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", count > 0);
            i.putExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE", String.valueOf(count > 0 ? count : ""));
            i.putExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME", pkg);
            ctx.sendBroadcast(i);
        } catch (Throwable ignored) {}
    }

    private static void htc(Context ctx, String pkg, String cls, int count) {
        try {
            Intent i = new Intent("com.htc.launcher.action.SET_NOTIFICATION");
            i.putExtra("com.htc.launcher.extra.COMPONENT", cls);
            i.putExtra("com.htc.launcher.extra.COUNT", count);
            ctx.sendBroadcast(i);
        } catch (Throwable ignored) {}
        // A separate try, so the second broadcast is still sent if the first one throws.
        try {
            Intent i = new Intent("com.htc.launcher.action.UPDATE_SHORTCUT");
            i.putExtra("packagename", pkg);
            i.putExtra("count", count);
            ctx.sendBroadcast(i);
        } catch (Throwable ignored) {}
    }

    private static void vivo(Context ctx, String pkg, String cls, int count) {
        try {
            Intent i = new Intent("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM");
            i.putExtra("packageName", pkg);
            i.putExtra("className", cls);
            i.putExtra("notificationNum", count);
            ctx.sendBroadcast(i);
        } catch (Throwable ignored) {}
        // As with htc, each broadcast has its own try, so one failing does not stop the other.
        try {
            Intent i = new Intent("com.vivo.badge.update");
            i.putExtra("packagename", pkg);
            i.putExtra("badgecount", count);
            ctx.sendBroadcast(i);
        } catch (Throwable ignored) {}
    }

    private static void asus(Context ctx, String pkg, String cls, int count) {
        try {
            Intent i = new Intent("com.asus.launcher.action.UPDATE_BADGE");
            i.putExtra("packageName", pkg);
            i.putExtra("activityName", cls);
            i.putExtra("badgeCount", count);
            // badgeEnabled is false at 0, which turns the badge off rather than showing zero.
            i.putExtra("badgeEnabled", count > 0);
            ctx.sendBroadcast(i);
        } catch (Throwable ignored) {}
    }

    private static void xiaomiLegacy(Context ctx, int count) {
        // A zero count returns early, so this path can set a badge but never clear one.
        if (count <= 0) return;
        try {
            Uri uri = Uri.parse("content://com.android.badge/badge");
            ContentValues cv = new ContentValues();
            cv.put("package", ctx.getPackageName());
            // The class is resolved again here because this helper is not given cls.
            cv.put("class", launcherComponent(ctx).getClassName());
            cv.put("badgecount", count);
            ctx.getContentResolver().insert(uri, cv);
        } catch (Throwable ignored) {}
    }
}
