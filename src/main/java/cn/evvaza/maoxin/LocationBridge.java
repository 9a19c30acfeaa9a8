/*
 * Answers a JavaScript request for one device location. get() drops calls from untrusted pages and
 * runs locateOnce on a new thread. locateOnce checks permission and returns a last-known fix
 * younger than STALE_MS. Failing that, it registers one listener for a single update from each
 * enabled network and GPS provider and arms a TIMEOUT_MS timer. An AtomicBoolean shared by the
 * listener and the timer lets only the first of them remove the listener and report; the timer
 * falls back to the last-known fix. Every path ends in dispatch, which builds the object-literal
 * string passed to __qymLocationDone.
 */
package cn.evvaza.maoxin;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 单次定位桥（JS 名 {@link #JS_NAME}）。
 *
 * 原生 LocationManager 单次定位，结果经 __qymLocationDone(字符串) 回 JS。
 *
 * 回调契约（__qymLocationDone 收到的 JS 对象字面量字符串）：
 *   · 成功：`{ok:true,lat:数值,lng:数值,accuracy:米}`（无精度时给 0）
 *   · 失败：`{ok:false,error:'not-allowed|timeout|fail'}`
 *
 * 当前页面不受信时不做任何事；缺权限回 error="not-allowed"。
 * 超时 9s；收到定位或超时后都会移除监听。
 */
public class LocationBridge {

    public static final String JS_NAME = "QymLocation";

    private static final long STALE_MS = 120000L; // 缓存位置在 2min 内视为新鲜，可直接返回

    /** 定位超时毫秒。 */
    private static final int TIMEOUT_MS = 9000;

    /**
     * Supplies the permission checks, the location service, the trust check and dispatchJs.
     */
    private final MainActivity activity;

    public LocationBridge(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Returns true unconditionally; missing permission or disabled providers show up later as
     * error results of get().
     */
    @JavascriptInterface
    public boolean available() {
        return true;
    }

    /** 是否已授予精细或粗略定位权限。 */
    private boolean hasPerm() {
        return activity.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION")
                == PackageManager.PERMISSION_GRANTED
                || activity.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION")
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 发起单次定位。仅受信页面可调；定位在后台线程进行，结果经
     * {@link MainActivity#dispatchJs(String, String)} 异步回 JS。
     */
    @JavascriptInterface
    public void get() {
        // An untrusted page gets no callback at all, not even an error.
        if (!activity.isCurrentPageTrusted()) return;
        // The work runs off the JavaScript bridge thread, and any unexpected exception from
        // locateOnce becomes a fail result.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    locateOnce();
                } catch (Exception e) {
                    dispatch(false, "fail", null);
                }
            }
        }).start();
    }

    /** 子线程定位主流程：校权 → 新鲜缓存 → 单次监听 → 超时收口。 */
    private void locateOnce() {
        // ① 权限校验：没权限直接回 not-allowed。
        if (!hasPerm()) {
            dispatch(false, "not-allowed", null);
            return;
        }
        // ② 取系统定位服务；拿不到统一回 fail。
        final LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            dispatch(false, "fail", null);
            return;
        }
        // ③ 系统缓存位置足够新鲜即直接返回。
        final Location cached = bestSnap(lm);
        // Example: a fix taken 90000 ms ago (under 120000) is returned at once. A fix 150000 ms
        // old falls through to a fresh request but stays as the fallback in cached.
        if (cached != null && System.currentTimeMillis() - cached.getTime() < STALE_MS) {
            dispatch(true, null, cached);
            return;
        }
        // ④ 监听 + done 门闩——定位/超时只派发一次。
        // The same listener is registered for both network and GPS, and the timer competes too.
        // compareAndSet lets only the first of these dispatch.
        final AtomicBoolean done = new AtomicBoolean(false);
        final LocationListener listener = new LocationListener() {
            @Override public void onLocationChanged(Location loc) {
                if (done.compareAndSet(false, true)) {
                    // One removeUpdates on this shared listener drops both the network and the GPS
                    // request, so the slower provider can no longer report.
                    stop(lm, this);
                    dispatch(true, null, loc);
                }
            }
            @Override public void onProviderEnabled(String p) {}
            @Override public void onProviderDisabled(String p) {}
            @Override public void onStatusChanged(String p, int s, Bundle b) {}
        };
        // ⑤ 请求单次更新：network、gps 中已启用的都订阅。
        try {
            boolean requested = false;
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                // Callbacks go to the main looper because this worker thread has no looper of its
                // own.
                lm.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, listener, Looper.getMainLooper());
                requested = true;
            }
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                lm.requestSingleUpdate(LocationManager.GPS_PROVIDER, listener, Looper.getMainLooper());
                requested = true;
            }
            // ⑥ 无任何可用源：有缓存（即便过期）就用缓存，否则 timeout。
            if (!requested) {
                if (cached != null) dispatch(true, null, cached);
                else dispatch(false, "timeout", null);
                return;
            }
            // ⑦ 超时定时器：仍无新定位就用缓存兜底，再无则 timeout。
            final Timer timer = new Timer();
            // If a fix arrived first, the timer still fires after 9000 ms, finds done already set,
            // and only cancels itself.
            timer.schedule(new TimerTask() {
                @Override public void run() {
                    timer.cancel();   // its one task is running: the timer's thread ends after it
                    if (done.compareAndSet(false, true)) {
                        stop(lm, listener);
                        if (cached != null) dispatch(true, null, cached);
                        else dispatch(false, "timeout", null);
                    }
                }
            }, TIMEOUT_MS);
        } catch (SecurityException e) {
            // Thrown if location permission is missing when a provider is queried or an update
            // requested, for example after it was revoked following hasPerm.
            dispatch(false, "not-allowed", null);
        } catch (Exception e) {
            dispatch(false, "fail", null);
        }
    }

    /** 移除单次监听——成功/超时两条收口路径都要调。 */
    private void stop(LocationManager lm, LocationListener listener) {
        // Removal errors are ignored; this runs on the main looper from the listener and on the
        // timer thread from the timeout.
        try { lm.removeUpdates(listener); } catch (Exception ignore) {}
    }

    /** 从 gps / network / passive 三源挑时间最新的一条缓存位置（无则 null）。 */
    private Location bestSnap(LocationManager lm) {
        Location best = null;
        try {
            for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
                    LocationManager.PASSIVE_PROVIDER}) {
                // Each provider is read in its own try, so an exception from one still lets the
                // others be compared.
                try {
                    Location l = lm.getLastKnownLocation(p);
                    if (l != null) {
                        // A larger getTime means a more recent fix, so the newest of the three
                        // wins; ties keep the earlier provider in gps, network, passive order.
                        if (best == null || l.getTime() > best.getTime()) best = l;
                    }
                } catch (Exception ignore) {}
            }
        } catch (Exception ignore) {}
        return best;
    }

    /**
     * 把定位结果拼成对象字面量字符串经 __qymLocationDone 回 JS（成功带 lat/lng/accuracy，失败带 error）。
     */
    private void dispatch(boolean ok, String error, Location loc) {
        String js;
        if (ok && loc != null) {
            // Example: lat 31.2, lng 121.5, accuracy 12.0 gives
            // {ok:true,lat:31.2,lng:121.5,accuracy:12.0}; without accuracy the field becomes 0.0.
            js = "{ok:true,lat:" + loc.getLatitude() + ",lng:" + loc.getLongitude()
                    + ",accuracy:" + (loc.hasAccuracy() ? loc.getAccuracy() : 0f) + "}";
        } else {
            // The error code is placed inside single quotes, and a null code becomes 'fail'.
            js = "{ok:false,error:'" + (error == null ? "fail" : error) + "'}";
        }
        try {
            // Failures are swallowed, so the worker thread, the timer and the listener never throw
            // from here.
            activity.dispatchJs("__qymLocationDone", js);
        } catch (Exception ignore) {}
    }
}
