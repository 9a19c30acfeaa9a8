/*
 * Routes call audio among earpiece, speaker, Bluetooth and wired headsets for the span between
 * begin() and end(); outside that span request() and set() change nothing and return the current
 * route. Each request is resolved to a concrete kind, with auto preferring Bluetooth, then wired,
 * then earpiece, and handed to apply(). On API 31+ apply() picks a communication device; below
 * that it toggles speakerphone and Bluetooth SCO, backed by a 3 s timeout and a SCO state receiver
 * that fall back when the link never connects or drops. A device callback re-routes about 300 ms
 * after a headset arrives or the current kind is removed. The fields cur, userSpeaker and btFailed
 * are shared by all these paths, and a proximity wake lock is held only while the route is
 * earpiece.
 */
package cn.evvaza.maoxin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 通话中音频路由：听筒/扬声器/蓝牙/有线。
 * Android 12+ 用 setCommunicationDevice 切换；低版本用 setSpeakerphoneOn + startBluetoothSco（带超时回退）。
 * 另含听筒态近距息屏 WakeLock 与 AudioDeviceCallback 插拔监听。
 *
 * isSpeaker() 只认 speaker；setSpeaker(bool)/setRoute('auto'|'earpiece'|'speaker'|'bluetooth'|'wired') 经 request() 进入。
 */
final class CallAudioRoute {
    // 选路值
    static final String AUTO = "auto", EARPIECE = "earpiece", SPEAKER = "speaker", BLUETOOTH = "bluetooth", WIRED = "wired";

    private final Activity act;
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Holds the kind apply() last chose, not a query of the system; current() reads the system and
     * falls back to this. end() resets it to earpiece.
     */
    private volatile String cur = EARPIECE;   // 当前实际落点
    /**
     * Written by set() from the final resolved kind and cleared by the device-added handler;
     * scoFallback and the removal handler read it to choose speaker instead of auto.
     */
    private volatile boolean userSpeaker = false; // 用户是否点过开扬声器（回退时决定落扬声器还是 auto）

    // 蓝牙 SCO 状态（仅 <31 旧路径用）
    private static final long SCO_TIMEOUT_MS = 3000L;
    /**
     * True only after startBluetoothSco() succeeded, so apply() never starts SCO twice; stopSco()
     * clears it, and the SCO receiver ignores broadcasts while it is false.
     */
    private boolean scoStarted = false;
    /**
     * Because of this flag, a DISCONNECTED broadcast that arrives before any CONNECTED is ignored
     * and left to the timeout.
     */
    private boolean scoUp = false;                   // SCO 曾真正 CONNECTED（区分"起不来/掉了"的回退触发）
    /**
     * Cleared again by begin(), by an explicit Bluetooth request, by a newly added Bluetooth
     * device and by end().
     */
    private boolean btFailed = false;                // 蓝牙这次没起来→后续 auto 走有线/听筒（不再徒劳重试）
    /**
     * Set by begin() and consumed by the first request(); begin()'s own set() call does not
     * consume it.
     */
    private boolean firstCmd = false;                // 通话开始后第一次用户动作：首次 speaker 时避开已连接的耳机
    private BroadcastReceiver scoRx;
    /**
     * Posted by apply() after a successful SCO start and cancelled by stopSco(), a CONNECTED
     * broadcast or end(); the run-time check re-verifies state because the route may have changed
     * while it waited.
     */
    private final Runnable scoTimeout = new Runnable() {
        @Override public void run() {
            // 3s 内没等到 SCO CONNECTED → 判定起不来，回退
            if (active && BLUETOOTH.equals(cur) && !scoUp) scoFallback("timeout");
        }
    };

    // 近距息屏 WakeLock：听筒态贴耳时熄屏防误触
    private PowerManager.WakeLock proximity;
    /**
     * Every entry point, callback and delayed runnable checks this, so events arriving after end()
     * do nothing.
     */
    private boolean active = false;

    // 插拔监听（AudioDeviceCallback）：接入蓝牙/有线耳机时 ~300ms 后自动切过去；当前落点设备拔出时回落。
    private AudioDeviceCallback devCb;
    // 注册后这段时间内到达的 added 事件忽略（注册时系统会补报当前已连接设备）
    private static final long INITIAL_BURST_MS = 1000L;
    /**
     * Example: registered at 10000 ms elapsed; an added event at 10400 ms gives 400 < 1000 and is
     * ignored, one at 11200 ms is handled.
     */
    private long devCbAt = 0;

    CallAudioRoute(Activity act) { this.act = act; }

    /**
     * May return null; every caller checks before use.
     */
    private AudioManager am() {
        return (AudioManager) act.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * A2DP is not a call route here; only preAskIfIdle also counts it.
     */
    private static boolean isBt(int t) {
        return t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || t == AudioDeviceInfo.TYPE_BLE_HEADSET;
    }

    private static boolean isWired(int t) {
        return t == AudioDeviceInfo.TYPE_WIRED_HEADSET || t == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                || t == AudioDeviceInfo.TYPE_USB_HEADSET;
    }

    /**
     * Types that map to null are invisible to find() and to the removal handler.
     */
    private static String kindOf(int t) {
        if (isBt(t)) return BLUETOOTH;
        if (isWired(t)) return WIRED;
        if (t == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) return SPEAKER;
        if (t == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) return EARPIECE;
        return null; // 其它类型不参与选路
    }

    // 设备枚举：31+ 取可通信设备，低版本取输出设备
    private AudioDeviceInfo[] devices() {
        AudioManager am = am();
        // On a null manager or any exception the result is an empty array, so callers behave as if
        // nothing is connected.
        if (am == null) return new AudioDeviceInfo[0];
        try {
            if (Build.VERSION.SDK_INT >= 31) {
                return am.getAvailableCommunicationDevices().toArray(new AudioDeviceInfo[0]);
            }
            return am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        } catch (Exception e) { return new AudioDeviceInfo[0]; }
    }

    /**
     * Returns the first matching device in the system's enumeration order.
     */
    private AudioDeviceInfo find(String kind) {
        for (AudioDeviceInfo d : devices()) {
            if (kind.equals(kindOf(d.getType()))) return d;
        }
        return null;
    }

    private boolean has(String kind) {
        // Earpiece and speaker count as present without a device check; on 31+ apply() then skips
        // setCommunicationDevice when the built-in device is not listed.
        return EARPIECE.equals(kind) || SPEAKER.equals(kind) || find(kind) != null;
    }

    /** auto 落点：蓝牙 > 有线 > 听筒；蓝牙刚才连不上记了 btFailed → 跳过蓝牙 */
    private String autoKind() {
        // Example: Bluetooth and wired both connected but btFailed set, so the result is wired.
        if (!btFailed && find(BLUETOOTH) != null) return BLUETOOTH;
        if (find(WIRED) != null) return WIRED;
        return EARPIECE;
    }

    /** 开始：进入通话模式、开始监听并选初始落点 */
    void begin(boolean wantSpeaker) {
        // active must be true before set() runs, since set() returns early otherwise;
        // communication mode is entered before any routing.
        active = true;
        firstCmd = true;
        btFailed = false;
        AudioManager am = am();
        if (am != null) { try { am.setMode(AudioManager.MODE_IN_COMMUNICATION); } catch (Exception e) {} }
        watchSco(true);
        watchDevices(true);
        // 起始落点：wantSpeaker→扬声器，否则 auto（蓝牙/有线/听筒）
        set(wantSpeaker ? SPEAKER : AUTO);
    }

    /**
     * 用户路由请求（H5 setSpeaker/setRoute）。
     * 通话开始后的第一次请求若为 speaker 且已连接蓝牙/有线耳机，改走 auto。
     */
    String request(String kind) {
        // Returns cur unchanged when no call is active.
        if (!active) return cur;
        if (firstCmd) {
            firstCmd = false;
            // Example: the first request after begin() is speaker while a wired headset is
            // connected, so it becomes auto and resolves to wired.
            if (SPEAKER.equals(kind) && (find(BLUETOOTH) != null || find(WIRED) != null)) kind = AUTO;
        }
        if (BLUETOOTH.equals(kind)) btFailed = false;   // 用户主动点蓝牙=意图重试，放行重置
        return set(kind);
    }

    /** 切输出。kind: auto|earpiece|speaker|bluetooth|wired。返回实际生效的 cur */
    String set(String kind) {
        if (!active) return cur;
        if (kind == null) kind = AUTO;
        // Example: set("wired") with no wired device becomes auto, then earpiece if no Bluetooth
        // is present; any unknown string also fails has() and becomes auto.
        if (!AUTO.equals(kind) && !has(kind)) kind = AUTO;   // 目标设备已不在 → 退 auto
        // Uses the kind after that fallback, so a speaker request only counts when speaker was
        // actually chosen.
        userSpeaker = SPEAKER.equals(kind);
        apply(AUTO.equals(kind) ? autoKind() : kind);
        return cur;
    }

    /** 落点应用（具体 kind）。按版本分流；<31 蓝牙 SCO 起不来时回退 autoKind。 */
    private void apply(String kind) {
        AudioManager am = am();
        if (am != null) {
            try {
                if (Build.VERSION.SDK_INT >= 31) {
                    AudioDeviceInfo dev = (SPEAKER.equals(kind) || EARPIECE.equals(kind)) ? findBuiltin(kind) : find(kind);
                    if (dev != null) am.setCommunicationDevice(dev);  // 31+：外放/听筒用内置设备精确落点
                } else {
                    // Below 31 Bluetooth means switching speaker off and starting SCO once; if the
                    // start is refused or throws, btFailed is set and kind is replaced by
                    // autoKind(), which then skips Bluetooth and falls to the non-Bluetooth
                    // branch.
                    if (BLUETOOTH.equals(kind)) {
                        am.setSpeakerphoneOn(false);
                        if (!scoStarted) {
                            scoUp = false;
                            boolean started = false;
                            try {
                                if (am.isBluetoothScoAvailableOffCall()) { am.startBluetoothSco(); started = true; scoStarted = true; }
                            } catch (Exception e) { started = false; }
                            if (!started) {                        // 不可用 / start 抛：直接回退
                                Log.i("QymRoute", "sco start failed → fallback");
                                btFailed = true; kind = autoKind();
                            } else {                               // 起动成功：3s 等 CONNECTED，没等着则 scoFallback
                                // Removing before posting keeps at most one timeout pending.
                                main.removeCallbacks(scoTimeout);
                                main.postDelayed(scoTimeout, SCO_TIMEOUT_MS);
                            }
                        }
                    }
                    if (BLUETOOTH.equals(kind)) {
                        am.setBluetoothScoOn(true);
                    } else {
                        // Runs for every non-Bluetooth kind, including the fallback picked just
                        // above.
                        stopSco(am);                // 含蓝牙起不来的回退落点：停掉 SCO
                        am.setSpeakerphoneOn(SPEAKER.equals(kind));
                    }
                }
            } catch (Exception ignore) {}
        }
        cur = kind;
        // 近距息屏：仅听筒态持有
        if (active && EARPIECE.equals(cur)) acquireProximity(); else releaseProximity();
    }

    /**
     * Callable when SCO never started: the stop call is skipped but the timeout and flags are
     * still cleared.
     */
    private void stopSco(AudioManager am) {
        main.removeCallbacks(scoTimeout);
        try { am.setBluetoothScoOn(false); } catch (Exception e) {}
        if (scoStarted) { try { am.stopBluetoothSco(); } catch (Exception e) {} scoStarted = false; }
        scoUp = false;
    }

    /** SCO 起不来/断了：停 SCO → 回落扬声器(用户意图)/有线/听筒 */
    private void scoFallback(String why) {
        Log.i("QymRoute", "sco fallback: " + why);
        // Set before apply() so autoKind() skips Bluetooth; an earlier speaker request still wins
        // over auto.
        btFailed = true;
        AudioManager am = am();
        if (am != null) { try { stopSco(am); } catch (Exception e) {} }
        apply(userSpeaker ? SPEAKER : autoKind());
    }

    /** <31 监听 SCO 状态广播：CONNECTED 取消超时；通话中断开/出错 → 回退 */
    private void watchSco(boolean on) {
        // The scoRx null check prevents a second registration.
        if (Build.VERSION.SDK_INT >= 31) return; // 31+ 用 setCommunicationDevice，不需要
        try {
            if (on && scoRx == null) {
                scoRx = new BroadcastReceiver() {
                    @Override public void onReceive(Context c, Intent i) {
                        int st = i.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                        // Ignores broadcasts outside a call or when this object did not start SCO.
                        if (!active || !scoStarted) return;
                        if (st == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                            scoUp = true; main.removeCallbacks(scoTimeout);
                        } else if (st == AudioManager.SCO_AUDIO_STATE_DISCONNECTED && scoUp && BLUETOOTH.equals(cur)) {
                            scoFallback("disconnected");
                        } else if (st == AudioManager.SCO_AUDIO_STATE_ERROR && BLUETOOTH.equals(cur)) {
                            scoFallback("error");
                        }
                    }
                };
                act.registerReceiver(scoRx, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
            } else if (!on && scoRx != null) {
                try { act.unregisterReceiver(scoRx); } catch (Exception e) {}
                scoRx = null;
            }
        } catch (Exception ignore) {}
    }

    /** 内置落点：SPEAKER=BUILTIN_SPEAKER，其余=BUILTIN_EARPIECE */
    private AudioDeviceInfo findBuiltin(String kind) {
        // Any kind other than speaker maps to the built-in earpiece type.
        int want = SPEAKER.equals(kind) ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
        for (AudioDeviceInfo d : devices()) {
            if (d.getType() == want) return d;
        }
        return null;
    }

    /** 实际生效落点：31+ 读 getCommunicationDevice，<31 读 SCO/扬声器标志。供 isSpeaker/routesJson */
    String current() {
        AudioManager am = am();
        if (am == null) return cur;
        try {
            if (Build.VERSION.SDK_INT >= 31) {
                AudioDeviceInfo cd = am.getCommunicationDevice();
                // A device type that kindOf() does not map falls back to cur.
                String k = cd == null ? null : kindOf(cd.getType());
                return k != null ? k : cur;
            }
            // Below 31 the SCO flag wins over speakerphone, and wired is inferred from a wired
            // device being connected.
            if (am.isBluetoothScoOn()) return BLUETOOTH;
            if (am.isSpeakerphoneOn()) return SPEAKER;
            return find(WIRED) != null ? WIRED : EARPIECE;
        } catch (Exception e) { return cur; }
    }

    /** 只认 speaker */
    boolean isSpeaker() { return SPEAKER.equals(current()); }

    /** {cur, list:[{k,n?}]}。n 仅蓝牙有，见 btName。 */
    String routesJson() {
        JSONObject o = new JSONObject();
        try {
            JSONArray list = new JSONArray();
            boolean builtin = false;
            for (AudioDeviceInfo d : devices()) if (d.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) builtin = true;
            if (builtin || Build.VERSION.SDK_INT < 31) list.put(new JSONObject().put("k", EARPIECE)); // <31 总列听筒；31+ 仅当设备里有内置听筒
            list.put(new JSONObject().put("k", SPEAKER));
            AudioDeviceInfo bt = find(BLUETOOTH);
            if (bt != null) {
                list.put(new JSONObject().put("k", BLUETOOTH).put("n", btName(bt)));
            }
            if (find(WIRED) != null) list.put(new JSONObject().put("k", WIRED));
            o.put("cur", current());
            o.put("list", list);
        } catch (Exception ignore) {}
        return o.toString();
    }

    /** 蓝牙设备名：31+ 未授 BLUETOOTH_CONNECT 返空；与本机型号/设备名相同（系统占位名）返空；最长 40 字符。 */
    private String btName(AudioDeviceInfo d) {
        try {
            if (Build.VERSION.SDK_INT >= 31 && act.checkSelfPermission(PERM_BT) != PackageManager.PERMISSION_GRANTED) return "";
            CharSequence n = d.getProductName();
            String s = (n == null) ? "" : n.toString().trim();
            if (s.equalsIgnoreCase(Build.MODEL) || s.equalsIgnoreCase(Build.DEVICE)) return "";
            // Example: a 55-character name is cut to its first 40 characters.
            return s.length() > 40 ? s.substring(0, 40) : s;
        } catch (Exception e) { return ""; }
    }

    /* ============ 蓝牙名权限预获取（31+）============ */
    private static final String PERM_BT = "android.permission.BLUETOOTH_CONNECT";
    /**
     * Request code passed with the permission dialog.
     */
    private static final int REQ_BT = 7301;

    /**
     * 空闲时预请求 BLUETOOTH_CONNECT，只请求一次（bt_connect_asked 记录）。
     * 条件：31+、未授权、未请求过、已登录、不在通话/来电中、MODE_NORMAL、麦克风未被录音占用、
     * 且当前连着蓝牙音频设备。
     * @return true=已发请求；false=没发
     */
    static boolean preAskIfIdle(Activity a) {
        try {
            if (Build.VERSION.SDK_INT < 31) return false;
            if (a.checkSelfPermission(PERM_BT) == PackageManager.PERMISSION_GRANTED) return false; // 已允
            SharedPreferences p = a.getSharedPreferences("mx_shell", Context.MODE_PRIVATE);
            if (p.getBoolean("bt_connect_asked", false)) return false;                      // 已请求过
            if (MxCallSocket.myUserId() <= 0) return false;                                 // 未登录不发
            if (CallBridge.inCallNow() || CallIncoming.callBusy()) return false;            // 有通话不插手
            AudioManager am = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
            if (am == null || am.getMode() != AudioManager.MODE_NORMAL) return false;       // 系统音频非闲
            if (!am.getActiveRecordingConfigurations().isEmpty()) return false;             // 麦已被占
            for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                int t = d.getType();
                // Here A2DP counts as well as the SCO and BLE headset types.
                if (isBt(t) || t == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {                  // 连着蓝牙音频设备才请求
                    // The flag is saved before the dialog appears, so it is asked at most once
                    // whatever the user answers.
                    p.edit().putBoolean("bt_connect_asked", true).apply();
                    a.requestPermissions(new String[]{PERM_BT}, REQ_BT); // 系统弹窗
                    return true;
                }
            }
            return false;
        } catch (Exception e) { return false; }
    }

    /* ============ 插拔实时监听（AudioDeviceCallback）============
       接入：优先级 蓝牙 > 有线，~300ms 后切过去。拔出当前落点设备：~300ms 后回落扬声器(用户意图)/auto。 */

    private void watchDevices(boolean on) {
        // Callbacks are delivered on the main handler, the same thread that runs the delayed
        // re-route runnables.
        AudioManager am = am();
        if (am == null) return;
        try {
            if (on && devCb == null) {
                devCb = new AudioDeviceCallback() {
                    @Override public void onAudioDevicesAdded(AudioDeviceInfo[] added) {
                        if (!active) return;
                        if (SystemClock.elapsedRealtime() - devCbAt < INITIAL_BURST_MS) return; // 忽略注册后的补报
                        // 优先级 蓝牙 > 有线
                        String want = null;
                        for (AudioDeviceInfo d : added) {
                            String k = kindOf(d.getType());
                            // Example: added [wired, bluetooth] picks bluetooth; added [wired]
                            // alone picks wired.
                            if (BLUETOOTH.equals(k)) { want = BLUETOOTH; break; }
                            if (WIRED.equals(k) && want == null) want = WIRED;
                        }
                        if (BLUETOOTH.equals(want)) btFailed = false; // 新接入蓝牙：放行重试
                        // No re-route when nothing relevant arrived or the route is already that
                        // kind.
                        if (want == null || want.equals(cur)) return;
                        final String target = want;
                        // The runnable rechecks active because end() does not cancel it; it clears
                        // userSpeaker so a later fallback does not return to speaker.
                        main.postDelayed(new Runnable() { public void run() { if (active) { userSpeaker = false; apply(target); } } }, 300);
                    }
                    @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] removed) {
                        if (!active) return;
                        boolean lost = false;
                        // Matching is by kind, not device identity: with cur bluetooth, removing
                        // any Bluetooth device counts as lost.
                        for (AudioDeviceInfo d : removed) if (cur.equals(kindOf(d.getType()))) lost = true;
                        if (!lost) return; // 非当前设备断开不动
                        main.postDelayed(new Runnable() { public void run() { if (active) apply(userSpeaker ? SPEAKER : autoKind()); } }, 300);
                    }
                };
                devCbAt = SystemClock.elapsedRealtime();
                am.registerAudioDeviceCallback(devCb, main);
            } else if (!on && devCb != null) {
                am.unregisterAudioDeviceCallback(devCb);
                devCb = null;
            }
        } catch (Exception ignore) {}
    }

    /** 关：解除监听（与 begin 对称），恢复音频模式 */
    void end() {
        // active is cleared first so pending runnables and late callbacks become no-ops before
        // listeners are removed.
        active = false; firstCmd = false;
        main.removeCallbacks(scoTimeout);
        watchSco(false);
        watchDevices(false);
        AudioManager am = am();
        if (am != null) {
            try {
                if (Build.VERSION.SDK_INT >= 31) {
                    try { am.clearCommunicationDevice(); } catch (Exception e) {} // 放开 31+ 指定的通信设备
                } else {
                    try { stopSco(am); } catch (Exception e) {}
                    try { am.setSpeakerphoneOn(false); } catch (Exception e) {}
                }
                // Mode returns to normal only after the communication device or SCO and speaker
                // state are released.
                am.setMode(AudioManager.MODE_NORMAL);
            } catch (Exception ignore) {}
        }
        releaseProximity();
        // Resets shared state so the next begin() starts from the same defaults.
        cur = EARPIECE; userSpeaker = false; btFailed = false;
    }

    /* ============ 近距息屏 ============ */

    private void acquireProximity() {
        try {
            // Returns early if already held and silently does nothing when the proximity level is
            // unsupported.
            if (proximity != null && proximity.isHeld()) return;
            PowerManager pm = (PowerManager) act.getSystemService(Context.POWER_SERVICE);
            if (pm == null || !pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) return;
            proximity = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "qym:call-proximity");
            // Timeout is 2 × 60 × 60 × 1000 = 7,200,000 ms, after which the system releases the
            // lock.
            proximity.acquire(2 * 60 * 60 * 1000L); // 2h 上限(防忘释)
        } catch (Exception ignore) {}
    }

    private void releaseProximity() {
        try { if (proximity != null && proximity.isHeld()) proximity.release(); } catch (Exception e) {}
        // Dropping the reference makes the next acquire create a fresh lock.
        proximity = null;
    }
}
