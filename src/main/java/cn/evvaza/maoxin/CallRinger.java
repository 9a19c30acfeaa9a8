/*
 * Plays the incoming-call alert for one call id at a time. Depending on a muted flag, the ringer
 * mode and the Do Not Disturb filter, it plays a looping ringtone with vibration, vibration only,
 * or nothing. All state is static and guarded by the class lock. start replaces any earlier ring
 * through stopLocked, and stop tears a ring down only when its id matches or is null. A
 * main-looper handler runs both the 75-second safety stop and the volume ramp steps. Each ramp
 * step checks the player's identity first, so a stopped ring drops its pending steps. Events also
 * go into a 20-entry log that recentLog returns.
 */
package cn.evvaza.maoxin;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;

/**
 * 来电铃声：正常模式=铃声+振动；振动模式=只震；静音或免打扰=静默；会话中=静音。
 */
final class CallRinger {
    /**
     * Main-looper handler, so the safety timer and ramp steps run on the UI thread whatever thread
     * called start.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Waveform timings in ms: no delay, 800 on, 1000 off. It is passed with repeat index 0, so the
     * whole pattern loops until cancel.
     */
    private static final long[] ADAPTIVE_VIB = new long[] { 0, 800, 1000 };
    // 铃声从 0 音量分 RAMP_STEPS 步渐起，总时长约 RAMP_MS
    static final int RAMP_MS = 400;
    /**
     * With RAMP_MS 400 and 16 steps, each ramp step is posted 400 / 16 = 25 ms after the previous
     * one.
     */
    private static final int RAMP_STEPS = 16;
    /**
     * player, focusReq and vib are non-null only while a ring that uses them is active; stopLocked
     * clears each one.
     */
    private static MediaPlayer player;
    private static AudioFocusRequest focusReq;
    private static Vibrator vib;
    /**
     * Id of the current call, or null when idle; start, stop and isRinging compare against it.
     */
    private static String ringingId;
    private static Context appCtx;
    /** 兜底：来电最多响 75 秒后自动停止 */
    private static final long MAX_RING_MS = 75_000;
    /**
     * Passes a null id so it stops whatever is ringing; stopLocked removes it, so each start arms
     * a fresh 75 s timer.
     */
    private static final Runnable SAFETY = () -> stop(null, "safety75s");
    private static final ArrayDeque<String> LOG = new ArrayDeque<>();

    /**
     * Only called from synchronized methods, so LOG is mutated under the same lock recentLog
     * copies it with.
     */
    private static void log(String ev) {
        String t = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA)
            .format(new Date());
        Log.i("QymRing", ev);
        // Drops the oldest entry before appending, so the deque never holds more than 20.
        if (LOG.size() >= 20) LOG.pollFirst();
        LOG.addLast(t + " " + ev);
    }
    /**
     * Keeps the last six characters for log lines, e.g. "abcdefgh" becomes "cdefgh"; null becomes
     * "-".
     */
    private static String tail(String id) { if (id == null) return "-"; return id.length() <= 6 ? id : id.substring(id.length() - 6); }
    /** 最近 20 条响铃事件 */
    static synchronized JSONArray recentLog() { return new JSONArray(LOG); }
    static String ringerModeName(Context c) {
        try { AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
            // A missing AudioManager counts as normal mode; any exception gives "unknown".
            int m = am == null ? AudioManager.RINGER_MODE_NORMAL : am.getRingerMode();
            return m == AudioManager.RINGER_MODE_NORMAL ? "normal" : (m == AudioManager.RINGER_MODE_VIBRATE ? "vibrate" : "silent");
        } catch (Exception e) { return "unknown"; }
    }
    private CallRinger() {}

    /**
     * A null id asks whether anything is ringing; otherwise it asks whether that specific call is.
     */
    static synchronized boolean isRinging(String id) {
        return ringingId != null && (id == null || ringingId.equals(id));
    }

    /** muted=正在会话里：一切声音/震动统一关掉（会话免打扰，与系统静音模式无关） */
    static synchronized void start(Context ctx, String id, boolean muted) {
        if (id == null || id.isEmpty()) return;
        if (id.equals(ringingId)) return; // 同一来电重复调用直接忽略
        // Tears down any other call's ring and cancels its safety timer before the new one is
        // posted.
        stopLocked();
        ringingId = id;
        appCtx = ctx.getApplicationContext();
        // Armed even in the muted, silent and DND paths, so ringingId still clears after 75 s.
        MAIN.postDelayed(SAFETY, MAX_RING_MS);
        // When muted, the id is recorded and the timer armed, but no sound, vibration or audio
        // focus is used.
        if (muted) { log("start " + tail(id) + " muted(会话免打扰)"); return; }
        AudioManager am = (AudioManager) appCtx.getSystemService(Context.AUDIO_SERVICE);
        int mode = am == null ? AudioManager.RINGER_MODE_NORMAL : am.getRingerMode();
        boolean dnd = dndBlocks(appCtx);
        log("start " + tail(id) + " mode=" + ringerModeName(appCtx) + (dnd ? " dnd" : "")
            + " vol=" + (am == null ? -1 : am.getStreamVolume(AudioManager.STREAM_RING)) + "/"
            + (am == null ? -1 : am.getStreamMaxVolume(AudioManager.STREAM_RING)));
        // Silent mode and DND both return before vibration, leaving only the id and the timer.
        if (mode == AudioManager.RINGER_MODE_SILENT) return;
        if (dnd) return; // 勿扰：不响不震
        // 正常模式=铃声+振动；振动模式=只震，不放声
        startVibration();
        if (mode != AudioManager.RINGER_MODE_NORMAL) return;
        try {
            AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
            if (am != null) {
                // Transient focus is requested only on the sound path; stopLocked abandons it.
                focusReq = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(attrs).build();
                am.requestAudioFocus(focusReq);
            }
            MediaPlayer mp = new MediaPlayer();
            mp.setAudioAttributes(attrs);
            mp.setDataSource(appCtx, Sfx.uri(appCtx, "qym_ring"));
            mp.setLooping(true);
            mp.setVolume(0f, 0f); // 由 ramp 逐步抬起
            // prepare() is synchronous and runs while the class lock is held.
            mp.prepare();
            mp.start();
            // player is set only after start() succeeds, so ramp and stopLocked see this instance
            // only from then on.
            player = mp;
            ramp(mp, 1);
        } catch (Exception e) { log("play-failed " + tail(id) + " " + e.getClass().getSimpleName()); }
    }

    /** 按平方律逐步抬高音量，直到满音量 */
    private static void ramp(MediaPlayer mp, int step) {
        // Each step posts the next one, so step 16 lands about 400 ms after playback begins.
        MAIN.postDelayed(() -> {
            synchronized (CallRinger.class) {
                // Compared under the class lock, so a stop or a newer ring makes pending steps do
                // nothing.
                if (player != mp) return; // 已 stop/换曲，放弃渐起
                float f = Math.min(1f, (float) step / RAMP_STEPS);
                // Square law: step 4 gives f 0.25 and volume 0.0625, step 8 gives 0.25, step 16
                // gives 1.
                float v = f * f;
                try { mp.setVolume(v, v); } catch (Exception ignored) {}
                if (step < RAMP_STEPS) ramp(mp, step + 1);
            }
        }, RAMP_MS / RAMP_STEPS);
    }

    private static void startVibration() {
        try {
            // Uses appCtx, so it runs only after start has set it; vib is kept so stopLocked can
            // cancel it.
            vib = (Vibrator) appCtx.getSystemService(Context.VIBRATOR_SERVICE);
            if (vib != null) {
                AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build();
                vib.vibrate(VibrationEffect.createWaveform(ADAPTIVE_VIB, 0), attrs);
            }
        } catch (Exception ignored) {}
    }

    static boolean dndBlocks(Context c) {
        try { NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return false;
            // Any filter other than ALL or UNKNOWN blocks, e.g. PRIORITY, ALARMS or NONE; a read
            // failure returns false, so the phone rings.
            int f = nm.getCurrentInterruptionFilter();
            return f != NotificationManager.INTERRUPTION_FILTER_ALL
                && f != NotificationManager.INTERRUPTION_FILTER_UNKNOWN;
        } catch (Exception e) { return false; }
    }

    static void stop(String id) { stop(id, "?"); }

    static synchronized void stop(String id, String reason) {
        // A stale stop for an earlier call is ignored, so it cannot cut off a newer ring.
        if (id != null && !id.equals(ringingId)) return;
        // Logs only when something was active, so repeated stops stay quiet.
        if (ringingId != null || vib != null || player != null) log("stop " + tail(ringingId) + " by " + reason);
        stopLocked();
    }

    private static void stopLocked() {
        // The pending safety stop is cancelled; pending ramp steps bail out once player is null.
        MAIN.removeCallbacks(SAFETY);
        ringingId = null;
        if (player != null) {
            // stop and release are in separate try blocks, so a failing stop still releases the
            // player.
            try { player.stop(); } catch (Exception ignored) {}
            try { player.release(); } catch (Exception ignored) {}
            player = null;
        }
        if (vib != null) {
            try { vib.cancel(); } catch (Exception ignored) {}
            vib = null;
        }
        // appCtx is kept after stop so the focus request can still be abandoned through it.
        if (focusReq != null && appCtx != null) {
            try {
                AudioManager am = (AudioManager) appCtx.getSystemService(Context.AUDIO_SERVICE);
                if (am != null) am.abandonAudioFocusRequest(focusReq);
            } catch (Exception ignored) {}
            focusReq = null;
        }
    }
}
