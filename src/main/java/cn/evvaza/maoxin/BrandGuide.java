/*
 * Turns the device's manufacturer and brand strings into a small brand code. That code then picks
 * a display name, a guide text for turning on notifications, and which settings screen to try.
 * openChannelSettings walks a chain of intents and stops at the first startActivity that does not
 * throw. Only the OPPO family gets vendor-specific screens before the standard ones.
 */
package cn.evvaza.maoxin;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * 识别常见国内手机品牌，给出通知设置引导文案，并跳转到对应的通知设置页。
 *
 * 厂商私有页面跨版本可能变化 —— 任何一个跳转异常，下一级 fallback，最终兜底到 App 详情页。
 */
public class BrandGuide {
    /**
     * Catch-all code, kept apart from the 0–6 brand codes declared at the end of the class.
     */
    public static final int OTHER = 99;

    /**
     * Manufacturer and brand are lowercased and joined, so a match in either counts. The tests run
     * in order and the first hit wins: "huawei honor" gives HUAWEI, and "oneplus oneplus" gives
     * OPPO.
     */
    public static int detect() {
        String m = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
        String b = Build.BRAND == null ? "" : Build.BRAND.toLowerCase();
        String s = m + " " + b;
        if (s.contains("oppo") || s.contains("oneplus") || s.contains("realme")) return OPPO;
        if (s.contains("xiaomi") || s.contains("redmi") || s.contains("poco")) return XIAOMI;
        if (s.contains("huawei")) return HUAWEI;
        if (s.contains("honor")) return HONOR;
        if (s.contains("vivo") || s.contains("iqoo")) return VIVO;
        if (s.contains("samsung")) return SAMSUNG;
        if (s.contains("meizu")) return FLYME;
        return OTHER;
    }

    /**
     * OTHER and any unknown code give an empty name.
     */
    public static String brandName(int code) {
        switch (code) {
            case OPPO: return "OPPO/一加/realme";
            case XIAOMI: return "小米/Redmi";
            case HUAWEI: return "华为";
            case HONOR: return "荣耀";
            case VIVO: return "vivo/iQOO";
            case SAMSUNG: return "三星";
            case FLYME: return "魅族";
            default: return "";
        }
    }

    /**
     * HUAWEI and HONOR share a text; FLYME, OTHER and unknown codes get the generic default.
     */
    public static String channelGuideText(int code) {
        switch (code) {
            case OPPO:
                return "即将打开千云猫的「通知管理」页，请：\n\n① 打开「允许通知」\n② 在下方手机样式中勾选「锁屏」和「横幅」\n\n（如页面还有「铃声」「振动」「允许打扰」开关，建议一并打开，防止消息漏收）";
            case XIAOMI:
                return "即将打开通知设置页，请打开：\n\n· 悬浮通知\n· 锁屏通知\n· 声音 / 震动";
            case HUAWEI:
            case HONOR:
                return "即将打开通知设置页，请在「消息通知」类别下打开：\n\n· 横幅通知\n· 锁屏通知";
            case VIVO:
                return "即将打开通知设置页，请打开：\n\n· 顶部横幅通知\n· 锁屏通知\n· 声音 / 震动";
            case SAMSUNG:
                return "即将打开通知设置页，请在「消息通知」类别下打开：\n\n· 弹出通知（横幅）\n· 锁屏通知";
            default:
                return "即将打开通知设置页，请打开：\n\n· 横幅 / 弹出通知\n· 锁屏通知";
        }
    }

    /** 跳转对应品牌的通知管理页，不可达时逐级 fallback，最终兜底到 App 详情页。返回是否成功弹出某一页。 */
    public static boolean openChannelSettings(Context ctx) {
        // Every brand except the OPPO family, including XIAOMI despite its own guide text, goes
        // straight to the standard entries.
        int b = detect();
        if (b == OPPO) {
            String[][] attempts = {
                {"com.coloros.notificationmanager", "com.coloros.notificationmanager.NotificationManagerActivity"},
                {"com.oplus.notificationmanager", "com.oplus.notificationmanager.NotificationManagerActivity"},
                {"com.coloros.notificationmanager", "com.coloros.notificationmanager.NotificationSettingActivity"},
            };
            for (String[] a : attempts) {
                try {
                    Intent intent = new Intent();
                    intent.setClassName(a[0], a[1]);
                    // Tells the vendor screen which app's notifications to show.
                    intent.putExtra("app_pkg_name", ctx.getPackageName());
                    // A component that isn't installed makes startActivity throw, which moves on
                    // to the next attempt. true only means a launch was accepted.
                    ctx.startActivity(intent);
                    return true;
                } catch (Exception ignore) {}
            }
            // OPPO 兜底 → App 详情页
            try {
                // For OPPO devices the app details page comes before the standard notification
                // page.
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", ctx.getPackageName(), null));
                ctx.startActivity(intent);
                return true;
            } catch (Exception ignore) {}
        }
        // 标准入口：先 APP_NOTIFICATION_SETTINGS
        try {
            // This action and EXTRA_APP_PACKAGE exist only from Android O; earlier, having no
            // handler throws and falls through.
            Intent intent = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, ctx.getPackageName());
            ctx.startActivity(intent);
            return true;
        } catch (Exception ignore) {}
        // fallback2：channel 级
        try {
            // This targets only the channel that messages go to, NotifyBridge.CHANNEL_MSG's live id.
            Intent intent = new Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, ctx.getPackageName());
            // EXTRA_CHANNEL_ID takes the id NotifyBridge.liveId returns for CHANNEL_MSG.
            intent.putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, NotifyBridge.liveId(
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE), NotifyBridge.CHANNEL_MSG));
            ctx.startActivity(intent);
            return true;
        } catch (Exception ignore) {}
        // fallback3：App 详情（最后的兜底）
        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", ctx.getPackageName(), null));
            ctx.startActivity(intent);
            return true;
        } catch (Exception ignore) {}
        // Reached only when every intent tried above threw.
        return false;
    }

    /**
     * These codes are switch labels above, so each must stay a distinct constant.
     */
    public static final int OPPO = 0;
    public static final int XIAOMI = 1;
    public static final int HUAWEI = 2;
    public static final int HONOR = 3;
    public static final int VIVO = 4;
    public static final int SAMSUNG = 5;
    public static final int FLYME = 6;
}
