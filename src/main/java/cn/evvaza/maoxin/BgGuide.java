/*
 * Checks whether incoming voice calls can reach the user: notification permission, full-screen
 * permission, battery-optimization exemption, the ring channel's importance, ringer mode and the
 * background call socket. The results become either a JSON object from status() for a guide panel,
 * or a tappable AlertDialog checklist built by show(), which maybeAutoShow() triggers once on its
 * own. Each dialog row carries an action key that open() turns into the matching system settings
 * screen. Brand-specific autostart pages are tried through openAutostart(), and the app details
 * page is the last fallback.
 */
package cn.evvaza.maoxin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 可靠来电引导：把「来电全屏弹出 + 不被杀进程」一次说清，带勾选状态逐项引到系统开关。
 */
final class BgGuide {
    /**
     * Only static helpers live here; the private constructor stops instances.
     */
    private BgGuide() {}

    /** 通知是否已允许。 */
    static boolean notifOk(Context ctx) {
        try {
            return ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).areNotificationsEnabled();
        } catch (Exception e) {
            // A failed lookup counts as allowed, so this check alone never holds back the
            // automatic prompt.
            return true;
        }
    }

    /** 电池是否已设为「不受限制」（=是否被豁免省电优化）。 */
    static boolean batteryOk(Context ctx) {
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            return pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
        } catch (Exception e) {
            // A failed lookup counts as not exempt, so the battery row keeps its settings link.
            return false;
        }
    }

    /**
     * Row tints: GREEN for a connected call channel, RED for missing essentials, AMBER for the
     * ringer-mode warning.
     */
    private static final int GREEN = 0xFF07A35A;
    private static final int AMBER = 0xFFC98A00;
    private static final int RED = 0xFFFA5151;
    /**
     * Set by show() and read by maybeAutoShow() to keep the automatic prompt to one appearance.
     */
    private static final String K_SHOWN = "bg_guide_shown_v2";

    static int ringChannelImportance(Context ctx) {
        try {
            CallIncoming.ensureRingChannel(ctx); // 确保渠道已建（首装时还没有）
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel ch = nm.getNotificationChannel("qym_call_ring");
            // A missing channel or any exception reports IMPORTANCE_HIGH, so ringChannelOk passes
            // and no ring-channel warning is raised when the state is unknown.
            return ch == null ? NotificationManager.IMPORTANCE_HIGH : ch.getImportance();
        } catch (Exception e) {
            return NotificationManager.IMPORTANCE_HIGH;
        }
    }

    static boolean ringChannelOk(Context ctx) {
        // HIGH or above passes; IMPORTANCE_DEFAULT is below HIGH and fails, which makes show() add
        // the red ring-channel row.
        return ringChannelImportance(ctx) >= NotificationManager.IMPORTANCE_HIGH;
    }

    /** 这些品牌的 ROM 默认关掉了悬浮通知、锁屏通知。 */
    static boolean romHidesPopups() {
        int b = BrandGuide.detect();
        // Only these five brands return true; any other detected value, FLYME included, returns
        // false.
        return b == BrandGuide.XIAOMI || b == BrandGuide.HUAWEI || b == BrandGuide.HONOR || b == BrandGuide.OPPO
                || b == BrandGuide.VIVO;
    }

    private static CharSequence tint(String s, int color) {
        SpannableString sp = new SpannableString(s);
        // The span covers the whole string, so the entire row takes the colour.
        sp.setSpan(new ForegroundColorSpan(color), 0, s.length(), 0);
        return sp;
    }

    /*
     * 后台来电通道一句话诊断：把 token 失败原因
     * （maoxin-off / no-main-login / main-login-expired / logged-out / rejected）翻成白话。
     * 各原因语义独立，不要把它们（尤其 logged-out 与 main-login-expired）合并。
     */
    static String channelLine(Context ctx) {
        JSONObject g = MxCallSocket.diag();
        // A connected socket ends the check before the token is read at all.
        if (g.optBoolean("connected", false)) return "后台来电通道：已连接";
        String tok = g.optString("token", "");
        String why;
        // The tests run in order and the first match wins. With running true and token
        // "rejected:no-main-login", the result is 还没登录. A token containing both main-login-expired
        // and logged-out reads as expired because that test comes first.
        if (!g.optBoolean("running", false)) why = "后台服务没在运行";
        else if (tok.startsWith("no-main-login") || tok.startsWith("rejected:no-main-login")) why = "还没登录";
        else if (tok.contains("main-login-expired")) why = "登录已过期，请重新登录";
        else if (tok.contains("logged-out")) why = "已退出猫信";
        else if (tok.equals("maoxin-off")) why = "猫信暂不可用";
        else why = "网络未连上，正在重试";
        return "后台来电通道：未连接（" + why + "）";
    }

    /*
     * 是否要手动开「自启动 / 后台运行」（决定清单里有无 autostart 项）。
     */
    static boolean needsAutostart() {
        int b = BrandGuide.detect();
        // This is the romHidesPopups set plus FLYME. FLYME has no component list in openAutostart,
        // so its autostart item always opens the app details page.
        return b == BrandGuide.XIAOMI || b == BrandGuide.HUAWEI || b == BrandGuide.HONOR || b == BrandGuide.OPPO
                || b == BrandGuide.VIVO || b == BrandGuide.FLYME;
    }

    /** 把各项状态打包成 JSON，供引导面板逐项引导。 */
    static JSONObject status(Context ctx) {
        // Keys are read by the guide panel; ringChannel is the raw importance integer, not the
        // boolean used by show().
        JSONObject j = new JSONObject();
        try {
            j.put("notif", notifOk(ctx));
            j.put("fullscreen", CallIncoming.canFullScreen(ctx));
            j.put("battery", batteryOk(ctx));
            j.put("autostartManual", needsAutostart()); // 需要手动开自启动的机型
            j.put("brand", BrandGuide.brandName(BrandGuide.detect()));
            j.put("sdk", Build.VERSION.SDK_INT);
            j.put("ringChannel", ringChannelImportance(ctx)); // 来电铃渠道 importance
            j.put("ringer", CallRinger.ringerModeName(ctx)); // 系统铃声模式：静音/振动会让来电无声
            j.put("dnd", CallRinger.dndBlocks(ctx)); // 勿扰是否会挡住来电
            j.put("channelLine", channelLine(ctx)); // 后台来电通道一句话诊断（token 失败 → 白话）
        } catch (Exception ignored) {
        }
        return j;
    }

    /** 首次自动弹：通知已允许、但全屏/电池/来电渠道没全开时弹一次可靠来电引导。 */
    static void maybeAutoShow(Activity a) {
        try {
            if (NotifyBridge.prefs(a).getBoolean(K_SHOWN, false)) return;
            if (!notifOk(a)) return;
            // Autostart and ringer mode are not part of this test; only full-screen, battery and
            // the ring channel decide whether the guide appears.
            boolean all = CallIncoming.canFullScreen(a) && batteryOk(a) && ringChannelOk(a);
            if (!all) show(a, false); // 全开了不打扰
        } catch (Exception ignored) {
        }
    }

    /** 可靠来电引导：列出各项能力状态，点击跳到对应系统开关。 */
    static void show(Activity a, boolean always) {
        if (a.isFinishing()) return;
        // The flag is written before the early return near the end, so any call counts as shown
        // even when no dialog opens.
        NotifyBridge.prefs(a).edit().putBoolean(K_SHOWN, true).apply();
        // acts and items are parallel lists: every row adds one action key and one label at the
        // same index, and the dialog's click index looks up acts. Adding to one list without the
        // other would send every later tap to the wrong setting.
        final List<String> acts = new ArrayList<>();
        final List<CharSequence> items = new ArrayList<>();
        boolean notif = notifOk(a), full = CallIncoming.canFullScreen(a),
                bat = batteryOk(a), ring = ringChannelOk(a), chan = MxCallSocket.isConnected();
        String rmode = CallRinger.ringerModeName(a); // 系统铃声模式，非 normal 则来电没声
        // 后台来电通道诊断放在第一项
        acts.add("channel");
        // The channel row is always first, green when connected and red with a reconnect hint
        // otherwise.
        items.add(tint(channelLine(a) + (chan ? "" : " —— 点这里重连"), chan ? GREEN : RED));
        // Red rows for missing essentials come before the plain checklist. fullscreen and
        // ringchannel each appear at most once, because their later rows are guarded by the
        // opposite condition.
        if (!full) {
            acts.add("fullscreen");
            items.add(tint("允许「全屏通知」：没开时锁屏不会弹出来电页，只会震动 —— 点这里去开启", RED));
        }
        if (!ring) {
            acts.add("ringchannel");
            items.add(tint("「语音来电」通知被设成了不弹出 —— 点这里打开（悬浮通知、锁屏通知都要开）", RED));
        }
        if (!"normal".equals(rmode)) { // 铃声模式非正常时提示来电没声
            acts.add("sound");
            // Any mode other than normal or vibrate is worded as silent.
            String rname = "vibrate".equals(rmode) ? "振动" : "静音";
            items.add(tint("手机处于" + rname + "模式：来电只震动不响铃（消息提示音同样听不到）", AMBER));
        }
        // 以下逐项列出状态，点击跳到对应系统设置
        acts.add("notif");
        items.add(notif ? "✓ 已允许通知" : "允许通知 —— 点这里去开启");
        if (full) {
            acts.add("fullscreen");
            items.add("✓ 已允许锁屏弹出来电页");
        }
        // Even with the channel passing, brands from romHidesPopups get a reminder row, since
        // their ROMs may still hide pop-up and lock-screen notifications.
        if (ring && romHidesPopups()) {
            final String b = BrandGuide.brandName(BrandGuide.detect());
            acts.add("ringchannel");
            items.add(("「语音来电」通知打开悬浮通知、锁屏通知（"
                    + (b.isEmpty() ? "本机" : b + "手机") + "默认关，开过可忽略）—— 点这里去设置"));
        }
        acts.add("battery");
        items.add(bat ? "✓ 电池已设为不受限制" : "电池设为「不受限制」（息屏久了也能收到来电）—— 点这里去开启");
        if (needsAutostart()) {
            acts.add("autostart");
            String b = BrandGuide.brandName(BrandGuide.detect());
            items.add("允许「自启动 / 后台运行」（"
                    + (b.isEmpty() ? "本机" : b + "手机") + "需要手动开，开过可忽略）—— 点这里去设置");
        }
        // Without always, the dialog is skipped only when all four checks pass and there is no
        // autostart row; the rows built above are then discarded. On a Xiaomi device
        // needsAutostart is true, so the dialog shows even when every check passes.
        if (!always && notif && full && bat && ring && !needsAutostart()) return; // 能全勾且无厂商项，不打扰
        new AlertDialog.Builder(a)
                .setTitle("让语音来电不漏接")
                .setItems(items.toArray(new CharSequence[0]), (d, which) -> open(a, acts.get(which)))
                .setPositiveButton("我知道了", null)
                .show();
    }

    static void open(Activity a, String act) {
        String pkg = a.getPackageName();
        try {
            // Unknown keys, an autostart attempt that opens nothing, and any exception thrown
            // inside a branch all fall through to the app details page at the end.
            if ("channel".equals(act)) {
                // 后台来电通道没连上：放行 token 请求并立刻重连
                MxToken.allowNow();
                // The toast reads the connection state right after kick(), so it reflects the
                // state at that moment.
                MxCallSocket.kick();
                Toast.makeText(a, MxCallSocket.isConnected()
                        ? "后台来电通道已连接" : "正在重连后台来电通道…", Toast.LENGTH_SHORT).show();
                return;
            }
            if ("ringchannel".equals(act)) {
                // 直达「语音来电」这个渠道的设置页：用户开了它才会悬浮+锁屏弹出来电页
                CallIncoming.ensureRingChannel(a);
                a.startActivity(new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, pkg)
                        .putExtra(Settings.EXTRA_CHANNEL_ID, "qym_call_ring"));
                return;
            }
            if ("sound".equals(act)) {
                // 系统铃声模式在系统声音设置里，不是 app 自己的渠道
                a.startActivity(new Intent(Settings.ACTION_SOUND_SETTINGS));
                return;
            }
            if ("notif".equals(act)) {
                a.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, pkg));
                return;
            }
            if ("fullscreen".equals(act)) {
                // On SDK 34 and later the per-app full-screen permission page opens; earlier
                // versions go to the app's notification settings.
                if (Build.VERSION.SDK_INT >= 34) {
                    a.startActivity(new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                            Uri.parse("package:" + pkg)));
                } else {
                    a.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, pkg));
                }
                return;
            }
            if ("battery".equals(act)) {
                // If the direct exemption request can't start, the general battery-optimization
                // list opens instead; if that throws too, the outer catch leads to the app details
                // page.
                try {
                    a.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            Uri.parse("package:" + pkg)));
                } catch (Exception e) {
                    a.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                }
                return;
            }
            // FLYME and other brands make openAutostart return false, so they land on the app
            // details page.
            if ("autostart".equals(act) && openAutostart(a)) return; // 直开厂商后台管理页，开不了走下面兜底
        } catch (Exception ignored) {
        }
        try {
            a.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + pkg)));
        } catch (Exception ignored) {
        }
    }

    /** 直开当前品牌的「自启动 / 后台运行」管理页；逐个候选组件试。返回 true=开到了。 */
    private static boolean openAutostart(Activity a) {
        // Candidates are tried in array order; the first startActivity that doesn't throw counts
        // as success.
        String[][] comps;
        switch (BrandGuide.detect()) {
            case BrandGuide.XIAOMI: // MIUI
                comps = new String[][]{{"com.miui.securitycenter",
                        "com.miui.permcenter.autostart.AutoStartManagementActivity"}};
                break;
            case BrandGuide.OPPO: // ColorOS / OPPO
                comps = new String[][]{
                        {"com.coloros.safecenter",
                                "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
                        {"com.oplus.safecenter",
                                "com.oplus.safecenter.permission.startup.StartupAppListActivity"},
                        {"com.coloros.safecenter",
                                "com.coloros.safecenter.startupapp.StartupAppListActivity"}};
                break;
            case BrandGuide.VIVO: // vivo / iQOO
                comps = new String[][]{
                        {"com.vivo.permissionmanager",
                                "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
                        {"com.iqoo.secure",
                                "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"}};
                break;
            case BrandGuide.HUAWEI: // 华为
                comps = new String[][]{
                        {"com.huawei.systemmanager",
                                "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
                        {"com.huawei.systemmanager",
                                "com.huawei.systemmanager.optimize.process.ProtectActivity"}};
                break;
            case BrandGuide.HONOR: // 荣耀
                comps = new String[][]{
                        {"com.hihonor.systemmanager",
                                "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
                        {"com.huawei.systemmanager",
                                "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"}};
                break;
            default:
                // Brands without a candidate list report failure so open() can fall back.
                return false;
        }
        for (String[] cn : comps) {
            try {
                a.startActivity(new Intent().setComponent(new ComponentName(cn[0], cn[1]))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return true;
            } catch (Exception ignored) {
            }
        }
        return false;
    }
}
