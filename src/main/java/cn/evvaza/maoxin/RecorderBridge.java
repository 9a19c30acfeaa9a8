/*
 * Lets page script record from the microphone through a JavaScript interface. start() and stop()
 * are called off the UI thread and post their work to it, so the recorder, file and start time are
 * handled there. start records mono AAC to a timestamped .m4a in the cache directory. stop ends
 * the recording, rejects clips under 900 ms, and sends the file as Base64 to __qymRecorderDone
 * through MainActivity.dispatchJs. Errors go to the same function as {type:"error", error:code}.
 */
package cn.evvaza.maoxin;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.FileInputStream;
import java.util.Base64;

import org.json.JSONObject;

/** 原生录音桥(JS 接口 QymRecorder) */
public class RecorderBridge {

    public static final String JS_NAME = "QymRecorder";
    /**
     * Request code for the microphone prompt. start does not wait for the answer, so the page must
     * call start again after permission is granted.
     */
    private static final int REQ_MIC = 2003;

    private final Activity activity;
    private MediaRecorder mr;
    private File outFile;
    /**
     * Start time in milliseconds. stop subtracts it to get the clip length.
     */
    private long t0;
    /**
     * Volatile because it is written inside UI-thread runnables but is a field shared with the
     * bridge object.
     */
    private volatile boolean recording;

    public RecorderBridge(Activity a) { this.activity = a; }

    /**
     * Sends o as JSON text to the page function __qymRecorderDone.
     */
    private void ev(JSONObject o) {
        ((MainActivity) activity).dispatchJs("__qymRecorderDone", o.toString());
    }

    private void err(String code) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("type", "error");
            obj.put("error", code);
            ev(obj);
        } catch (Exception e) { }
    }

    @JavascriptInterface
    public void start() {
        // Checked on the calling thread before anything is posted. An untrusted page gets no reply
        // at all.
        if (activity instanceof MainActivity && !((MainActivity) activity).isCurrentPageTrusted()) return;
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    if (recording) return;
                    if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        try { activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_MIC); } catch (Exception e) { }
                        err("not-recording");
                        return;
                    }
                    // Frees any recorder left over from an earlier failed start before a new one
                    // is built.
                    release();
                    outFile = new File(activity.getCacheDir(), "qym_rec_" + System.currentTimeMillis() + ".m4a");
                    // API 31 added the constructor that takes a Context.
                    if (Build.VERSION.SDK_INT >= 31) mr = new MediaRecorder(activity);
                    else mr = new MediaRecorder();
                    mr.setAudioSource(MediaRecorder.AudioSource.MIC);
                    mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                    mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                    // 16 kHz mono at 24 kbps keeps the Base64 payload small.
                    mr.setAudioSamplingRate(16000);
                    mr.setAudioEncodingBitRate(24000);
                    mr.setAudioChannels(1);
                    mr.setOutputFile(outFile.getAbsolutePath());
                    mr.prepare();
                    mr.start();
                    t0 = System.currentTimeMillis();
                    recording = true;
                } catch (Exception e) {
                    // The partly set up recorder is freed before the error is reported.
                    release();
                    err("start-failed");
                }
            }
        });
    }

    @JavascriptInterface
    public void stop() {
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (!recording) { err("not-recording"); return; }
                recording = false;
                // The length is measured before stop(), so the time stop() takes is not counted.
                long dur = System.currentTimeMillis() - t0;
                try {
                    // MediaRecorder.stop throws when no valid data was recorded.
                    mr.stop();
                } catch (Exception e) {
                    // stop() 抛异常时按录音太短处理，丢弃录音文件
                    release();
                    delete();
                    err("too-short");
                    return;
                }
                release();
                // Clips shorter than 900 ms are discarded. For example, a stop 850 ms after start
                // reports too-short.
                if (dur < 900) {
                    delete();
                    err("too-short");
                    return;
                }
                try (FileInputStream fi = new FileInputStream(outFile)) {
                    // Reads the whole file into one array. The loop stops early at end of stream,
                    // leaving any unread tail as zero bytes.
                    int len = (int) outFile.length();
                    byte[] buf = new byte[len];
                    int off = 0;
                    while (off < len) {
                        int r = fi.read(buf, off, len - off);
                        if (r <= 0) break;
                        off += r;
                    }
                    JSONObject o = new JSONObject();
                    o.put("type", "stop");
                    o.put("data", Base64.getEncoder().encodeToString(buf));
                    o.put("mime", "audio/mp4");
                    ev(o);
                } catch (Exception e) {
                    err("read-failed");
                } finally {
                    // The file is removed whether or not the read succeeded.
                    delete();
                }
            }
        });
    }

    private void release() {
        try { if (mr != null) mr.release(); } catch (Exception ignore) { }
        mr = null;
    }

    private void delete() {
        try { if (outFile != null) outFile.delete(); } catch (Exception ignore) { }
        outFile = null;
    }

    @JavascriptInterface
    public boolean available() { return true; }
}
