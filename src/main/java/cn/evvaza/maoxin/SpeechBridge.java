/*
 * Exposes the platform speech recognizer to page JavaScript and reports outcomes back as
 * "__qymSpeechEvent" window events through MainActivity.dispatchJs. start replaces any existing
 * recognizer with a new one on the UI thread, asks for free-form zh-CN recognition with partial
 * results and begins listening; stop only ends audio capture. The listener turns the first
 * recognition candidate, or a mapped error code, into two events ("result" or "error", then "end")
 * and then destroys the recognizer. The sr field is the only shared state; it is created, stopped
 * and destroyed from UI-thread runnables and from the listener callbacks.
 */
package cn.evvaza.maoxin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.webkit.JavascriptInterface;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 语音识别桥（原生车道），基于系统 SpeechRecognizer。
 *
 * 页面通过 {@link #JS_NAME} 这个 JS 接口调用：
 *   available()            -> boolean，系统有没有语音识别服务
 *   start()                -> 开始识别
 *   stop()                 -> 停止录音并出结果
 * 识别结果 / 错误经 dispatchJs → 窗口事件 "__qymSpeechEvent" 回到页面，
 * 事件 JSON：{type:"result"|"end"|"error", text?, error?}。
 *
 * 说明：
 *   · 识别器的创建、启动、停止都跑在主线程(UiThread) —— SpeechRecognizer 只能在主线程使用。
 *   · 权限不足时识别器报错，回报 {@code {type:"error", error:"not-allowed"}}。
 */
public class SpeechBridge {

  public static final String JS_NAME = "QymSpeech";

  private final Activity activity;
  private SpeechRecognizer sr;

  /**
   * The activity must be a MainActivity, because ev casts it for every event; a ClassCastException
   * there is swallowed by the callers' catch blocks, so the page would receive nothing.
   */
  public SpeechBridge(Activity activity) { this.activity = activity; }

  /** 发回窗口事件 {@code __qymSpeechEvent}，data = JSON 字符串。 */
  private void ev(JSONObject o) {
    ((MainActivity) activity).dispatchJs("__qymSpeechEvent", o.toString());
  }

  @JavascriptInterface
  public boolean available() {
    // 能力检测：系统有没有可用的语音识别服务
    try { return SpeechRecognizer.isRecognitionAvailable(activity); } catch (Exception ignore) {}
    // Any exception from the availability check is reported to the page as false.
    return false;
  }

  @JavascriptInterface
  public void start() {
    activity.runOnUiThread(new Runnable() {
      @Override public void run() {
        try {
          // A start during a running session first destroys the old recognizer, so at most one
          // recognizer is held at a time.
          destroyRecognizer();
          sr = SpeechRecognizer.createSpeechRecognizer(activity);
          sr.setRecognitionListener(new RecognitionListener() {
            @Override public void onReadyForSpeech(Bundle params) {}
            @Override public void onBeginningOfSpeech() {}
            @Override public void onRmsChanged(float rmsdB) {}
            @Override public void onBufferReceived(byte[] buffer) {}
            @Override public void onEndOfSpeech() {}
            @Override public void onPartialResults(Bundle partialResults) {}
            @Override public void onEvent(int eventType, Bundle params) {}
            @Override public void onResults(Bundle results) {
              try {
                ArrayList<String> list = results.getStringArrayList(
                    SpeechRecognizer.RESULTS_RECOGNITION);
                // Only the top candidate is sent; a null or empty list yields text "", which is
                // still followed by an "end" event.
                String text = (list != null && !list.isEmpty()) ? list.get(0) : "";
                JSONObject e1 = new JSONObject();
                e1.put("type", "result");
                e1.put("text", text);
                ev(e1);
                JSONObject e2 = new JSONObject();
                e2.put("type", "end");
                ev(e2);
              } catch (Exception ignore) {}
              // Destroying runs after both events have been sent, even if building them failed.
              destroyRecognizer();   // 一次识别结束：释放识别器与语音服务的绑定
            }
            @Override public void onError(int error) {
              try {
                String code;
                // Example: ERROR_SPEECH_TIMEOUT becomes "no-speech", and an unlisted code such as
                // ERROR_CLIENT falls through to "service-not-allowed".
                switch (error) {
                  case SpeechRecognizer.ERROR_AUDIO: code = "audio-capture"; break;
                  case SpeechRecognizer.ERROR_NO_MATCH:
                  case SpeechRecognizer.ERROR_SPEECH_TIMEOUT: code = "no-speech"; break;
                  case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: code = "not-allowed"; break;
                  case SpeechRecognizer.ERROR_NETWORK:
                  case SpeechRecognizer.ERROR_NETWORK_TIMEOUT: code = "network"; break;
                  case SpeechRecognizer.ERROR_RECOGNIZER_BUSY: code = "busy"; break;
                  default: code = "service-not-allowed";
                }
                JSONObject e1 = new JSONObject();
                e1.put("type", "error");
                e1.put("error", code);
                ev(e1);
                JSONObject e2 = new JSONObject();
                e2.put("type", "end");
                ev(e2);
              } catch (Exception ignore) {}
              destroyRecognizer();   // 一次识别结束：释放识别器与语音服务的绑定
            }
          });
          Intent intent = new Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
          intent.putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_MODEL,
              android.speech.RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
          intent.putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE, "zh-CN");
          // Partial results are requested, but onPartialResults ignores them, so only the final
          // text reaches the page.
          intent.putExtra(android.speech.RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
          sr.startListening(intent);
        } catch (Exception e) {
          // 识别器创建/启动失败 → 回报 service-not-allowed
          try {
            // Unlike the listener paths, this failure sends a single "error" event with no "end"
            // after it.
            JSONObject o = new JSONObject();
            o.put("type", "error");
            o.put("error", "service-not-allowed");
            ev(o);
          } catch (Exception ignore) {}
        }
      }
    });
  }

  @JavascriptInterface
  public void stop() {
    activity.runOnUiThread(new Runnable() {
      @Override public void run() {
        // stopListening only ends audio capture. The final result still arrives through onResults,
        // which then destroys sr.
        try { if (sr != null) sr.stopListening(); } catch (Exception ignore) {}
      }
    });
  }

  /**
   * Called from start, onResults and onError; clearing sr turns a later stop into a no-op and
   * makes a repeated destroy harmless.
   */
  private void destroyRecognizer() {
    try {
      if (sr != null) { sr.destroy(); sr = null; }
    } catch (Exception ignore) {}
  }
}
