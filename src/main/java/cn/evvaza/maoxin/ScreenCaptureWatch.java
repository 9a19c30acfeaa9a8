package cn.evvaza.maoxin;

import android.app.Activity;
import android.os.Build;

/**
 * Android 14+(API 34)原生截屏感知：系统在任意截屏瞬间回调，
 * 回调里经 {@link MainActivity#dispatchJs} 向页面派发窗口事件 "__qymScreenshot"。
 *
 * <p>{@link Activity#registerScreenCaptureCallback} 只在 Android 14+ 存在，所以整段做 API 34+ 守卫，
 * 低版本什么都不做。
 *
 * <p>设计：静态持有同一个 callback，同一时刻最多注册一个；回调在主线程 executor 上执行。
 */
final class ScreenCaptureWatch {

    private ScreenCaptureWatch() {}

    // 单例回调：避免重复注册时回调链堆积；同一时刻最多一个。
    private static Activity.ScreenCaptureCallback cb;

    /**
     * 注册（幂等）。仅 API 34+；try/catch Throwable 吞掉任何设备偏差——注册失败绝不影响主流程。
     */
    static void register(final MainActivity a) {
        if (Build.VERSION.SDK_INT < 34) return;
        // cb is static, so a second register returns here even for a different activity. Only
        // unregister clears it and allows a new registration.
        if (cb != null) return;
        try {
            Activity.ScreenCaptureCallback created = new Activity.ScreenCaptureCallback() {
                @Override public void onScreenCaptured() {
                    try { a.dispatchJs("__qymScreenshot", "{}"); } catch (Exception ignored) {}
                }
            };
            a.registerScreenCaptureCallback(a.getMainExecutor(), created);
            // cb is assigned only after registration succeeds. If it throws, cb stays null and the
            // next register call tries again.
            cb = created;
        } catch (Throwable ignored) { cb = null; }
    }

    /** 注销（幂等）。 */
    static void unregister(Activity a) {
        if (Build.VERSION.SDK_INT < 34) return;
        if (cb == null) return;
        try { a.unregisterScreenCaptureCallback(cb); } catch (Throwable ignored) {}
        // cb is cleared even if unregistering threw, so register is never blocked for good.
        cb = null;
    }
}
