/*
 * Gives a WebView page a JavaScript interface around a single EC P-256 signing key in the Android
 * Keystore, which can be used only after a strong biometric check. isAvailable, hasEnrolled and
 * remove answer at once with JSON strings. enroll and sign each prepare a Signature and pass it to
 * promptSign. promptSign shows a BiometricPrompt on the main thread, and cb turns the SignCb
 * outcome into JSON and sends it to window.__qymBioDone under the caller's callId. sign only loads
 * the existing key, so enroll has to have succeeded first. The shared cancellation signal and
 * request counter make a newer prompt close an older one.
 */
package cn.evvaza.maoxin;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.webkit.JavascriptInterface;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * 设备级生物识别（指纹/面容）原生桥接。
 *
 * 【设计】设备上只建 1 把 Android Keystore 密钥（qym_pay_bio）。
 *
 * 【密钥语义】EC P-256，setUserAuthenticationRequired(true) → 签名必须经
 * BiometricPrompt(CryptoObject(Signature)) 授权后调用。
 *
 * 【安全边界】enroll / sign / remove 入口校验 MainActivity 当前页面是否可信，不可信则拒绝。
 *
 * 【返回】同步方法返回 JSON 字符串；异步结果经 window.__qymBioDone(callId, json) 回调给页面。
 */
public class BioBridge {

    public static final String JS_NAME = "QymBiometric";
    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    /**
     * The one alias every keystore step uses; enroll also returns it as credentialId. Enrolling
     * again replaces the key instead of adding a second one.
     */
    private static final String KEY_ALIAS = "qym_pay_bio";

    /**
     * Supplies system services, the main looper and the prompt's context; cb casts it to
     * MainActivity without checking.
     */
    private final Activity activity;
    /**
     * Signal of the prompt most recently shown; it is read and replaced only inside the
     * main-thread runnable in promptSign.
     */
    private CancellationSignal cancelSignal;
    /** Counts enroll and sign requests, so a superseded enroll can tell that a newer one holds the key. */
    private final AtomicInteger requests = new AtomicInteger();

    public BioBridge(Activity activity) { this.activity = activity; }

    @JavascriptInterface
    public String version() { return "2.0"; }

    /**
     * 检测强生物识别是否可用。
     *  - available: canAuthenticate(BIOMETRIC_STRONG) 是否成功
     *  - type: 'strong' | 'none'（SDK < 30 时为 'old-android'）
     *  - code: BiometricManager.canAuthenticate(STRONG) 原始返回值
     */
    @JavascriptInterface
    public String isAvailable() {
        // Below Android R the result has no code field. Any exception yields available false plus
        // the exception text under error.
        JSONObject jo = new JSONObject();
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                jo.put("available", false);
                jo.put("type", "old-android");
                return jo.toString();
            }
            BiometricManager bm = (BiometricManager) activity.getSystemService(Context.BIOMETRIC_SERVICE);
            int can = bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);
            boolean ok = can == BiometricManager.BIOMETRIC_SUCCESS;
            jo.put("available", ok);
            jo.put("type", ok ? "strong" : "none");
            jo.put("code", can);
        } catch (Exception e) {
            try { jo.put("available", false); jo.put("error", String.valueOf(e)); } catch (Exception ignore) {}
        }
        return jo.toString();
    }

    /** 是否已注册本地密钥。 */
    @JavascriptInterface
    public String hasEnrolled() {
        // Only checks that the alias exists. A key made unusable by a new biometric enrollment
        // still counts as enrolled; sign then reports key-invalid instead.
        JSONObject jo = new JSONObject();
        try {
            KeyStore ks = KeyStore.getInstance(ANDROID_KEYSTORE);
            ks.load(null);
            boolean has = ks.containsAlias(KEY_ALIAS);
            jo.put("enrolled", has);
        } catch (Exception e) {
            // A keystore failure is reported as not enrolled, not as an error.
            try { jo.put("enrolled", false); } catch (Exception ignore) {}
        }
        return jo.toString();
    }

    /** enroll: 建本地密钥对 + 生物识别授权 → publicKeyB64 + proofB64 */
    @JavascriptInterface
    public void enroll(String callId, String accountToken) {
        // An untrusted page gets no callback at all, so its callId never completes.
        if (activity instanceof MainActivity && !((MainActivity) activity).isCurrentPageTrusted()) return;
        // Taken before the key is built and captured by fail, so fail can tell whether a later
        // enroll or sign has started since.
        final int request = requests.incrementAndGet();
        try {
            // createKey deletes any earlier key first, so a previous enrollment is gone even if
            // this one then fails.
            byte[] rawPub = createKey();
            Signature sig = Signature.getInstance("SHA256withECDSA");
            // initSign is allowed on the authentication-bound key; the actual signing waits until
            // the prompt succeeds.
            sig.initSign(privateKey());
            // The proof covers the UTF-8 bytes of accountToken, so whoever holds publicKeyB64 can
            // check it. A null token throws here and is reported as init:NullPointerException,
            // with the new key deleted.
            sig.update(accountToken.getBytes(StandardCharsets.UTF_8));
            promptSign(callId, sig, new SignCb() {
                @Override public void ok(byte[] proof) {
                    try {
                        JSONObject jo = new JSONObject();
                        jo.put("ok", true);
                        // 65 raw bytes encode to an 88-character Base64 string.
                        jo.put("publicKeyB64", Base64.getEncoder().encodeToString(rawPub));
                        jo.put("proofB64", Base64.getEncoder().encodeToString(proof));
                        jo.put("credentialId", KEY_ALIAS);
                        cb(callId, jo);
                    } catch (Exception e) { /* no-op */ }
                }
                @Override public void fail(String code) {
                    JSONObject jo = new JSONObject();
                    try { jo.put("ok", false); jo.put("error", code); } catch (Exception e) {}
                    // Cancel, the password button, errors and prompt failures all land here. The
                    // key is deleted, so hasEnrolled stays false after an unfinished enrollment,
                    // unless a newer enroll or sign has started: that request holds the key now.
                    if (request == requests.get()) cleanupKey(); // 授权失败时删除刚建的密钥
                    cb(callId, jo);
                }
            });
        } catch (InvalidKeyException e) {
            // A key rejected at initSign is deleted at once, so hasEnrolled does not report a key
            // that cannot sign.
            cleanupKey();
            JSONObject jo = new JSONObject();
            try { jo.put("ok", false); jo.put("error", "key-invalid"); } catch (Exception ignore) {}
            cb(callId, jo);
        } catch (Exception e) {
            cleanupKey();
            JSONObject jo = new JSONObject();
            try { jo.put("ok", false); jo.put("error", "init:" + e.getClass().getSimpleName()); }
            catch (Exception ignore) {}
            cb(callId, jo);
        }
    }

    /** sign: 用已有私钥对 challengeB64 签名（必须经生物识别授权）→ signatureB64(DER ECDSA) */
    @JavascriptInterface
    public void sign(String callId, String challengeB64) {
        if (activity instanceof MainActivity && !((MainActivity) activity).isCurrentPageTrusted()) return;
        // Bumping the counter keeps a pending enroll's fail (for example from its prompt being
        // cancelled below) from deleting the key this sign uses.
        requests.incrementAndGet();
        try {
            // Malformed Base64 throws IllegalArgumentException, which is reported as
            // init:IllegalArgumentException.
            byte[] data = Base64.getDecoder().decode(challengeB64);
            Signature sig = Signature.getInstance("SHA256withECDSA");
            sig.initSign(privateKey());
            sig.update(data);
            promptSign(callId, sig, new SignCb() {
                @Override public void ok(byte[] signature) {
                    JSONObject jo = new JSONObject();
                    try {
                        jo.put("ok", true);
                        jo.put("signatureB64", Base64.getEncoder().encodeToString(signature));
                    } catch (Exception e) {}
                    cb(callId, jo);
                }
                @Override public void fail(String code) {
                    JSONObject jo = new JSONObject();
                    try { jo.put("ok", false); jo.put("error", code); } catch (Exception e) {}
                    cb(callId, jo);
                }
            });
        } catch (InvalidKeyException e) {
            JSONObject jo = new JSONObject();
            try { jo.put("ok", false); jo.put("error", "key-invalid"); } catch (Exception ignore) {}
            cb(callId, jo);
        } catch (Exception e) {
            JSONObject jo = new JSONObject();
            try { jo.put("ok", false); jo.put("error", "init:" + e.getClass().getSimpleName()); }
            catch (Exception ignore) {}
            cb(callId, jo);
        }
    }

    /** 删除本地密钥。 */
    @JavascriptInterface
    public String remove() {
        // An untrusted page gets a fixed refusal and the keystore is never touched.
        if (activity instanceof MainActivity && !((MainActivity) activity).isCurrentPageTrusted()) {
            return "{\"ok\":false,\"error\":\"untrusted page\"}";
        }
        JSONObject jo = new JSONObject();
        try {
            KeyStore ks = KeyStore.getInstance(ANDROID_KEYSTORE);
            ks.load(null);
            ks.deleteEntry(KEY_ALIAS);
            jo.put("ok", true);
        } catch (Exception e) {
            // A failed delete reports ok false with no error field.
            try { jo.put("ok", false); } catch (Exception ignore) {}
        }
        return jo.toString();
    }

    // ─── 内部：建密钥对 ───
    private byte[] createKey() throws Exception {
        KeyStore ks = KeyStore.getInstance(ANDROID_KEYSTORE);
        ks.load(null);
        // Clearing the alias first ensures it always names the pair generated just below.
        if (ks.containsAlias(KEY_ALIAS)) ks.deleteEntry(KEY_ALIAS);

        // Every signature needs a fresh user authentication, and enrolling a new fingerprint or
        // face makes the key permanently invalid.
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
            .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setUserAuthenticationRequired(true)
            .setInvalidatedByBiometricEnrollment(true)
            .build();
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE);
        kpg.initialize(spec);
        kpg.generateKeyPair();

        // 取 EC P-256 公钥点 W，导出为未压缩格式 04||X||Y(65B)
        ECPublicKey pub = (ECPublicKey) ks.getCertificate(KEY_ALIAS).getPublicKey();
        ECPoint w = pub.getW();
        // Each coordinate is padded or trimmed to exactly 32 bytes, so the layout is fixed: byte 0
        // is 0x04, bytes 1–32 are X, bytes 33–64 are Y.
        byte[] x = bigIntTo32(w.getAffineX()), y = bigIntTo32(w.getAffineY());
        byte[] raw = new byte[65]; raw[0] = 0x04;
        System.arraycopy(x, 0, raw, 1, 32); System.arraycopy(y, 0, raw, 33, 32);
        return raw;
    }

    /**
     * toByteArray is big-endian two's complement, so it may carry a leading 0x00 sign byte or be
     * shorter than 32 bytes. With 33 bytes, srcPos=1 and len=32, so the sign byte is dropped. With
     * 31 bytes, srcPos=0 and len=31, copied at offset 1, leaving one leading zero.
     */
    private static byte[] bigIntTo32(BigInteger b) {
        byte[] src = b.toByteArray();
        byte[] out = new byte[32];
        int srcPos = Math.max(0, src.length - 32);
        int len = Math.min(32, src.length);
        System.arraycopy(src, srcPos, out, 32 - len, len);
        return out;
    }

    // ─── 内部：取私钥（签名须经 BiometricPrompt CryptoObject 授权）───
    private PrivateKey privateKey() throws Exception {
        KeyStore ks = KeyStore.getInstance(ANDROID_KEYSTORE);
        ks.load(null);
        // Loaded without a password; this returns null when no key exists under the alias.
        return (PrivateKey) ks.getKey(KEY_ALIAS, null);
    }

    /**
     * Result sink for promptSign. ok gets the signature bytes; fail gets a short code:
     * unsupported, cancel, error:<n>, sign:<Exception> or prompt:<Exception>.
     */
    private interface SignCb { void ok(byte[] signature); void fail(String code); }

    /**
     * 在主线程弹出 BiometricPrompt.authenticate(CryptoObject(signature))，授权成功后签名并回调。
     */
    private void promptSign(final String callId, final Signature signature, final SignCb cb) {
        // BiometricPrompt needs Android P. fail then runs straight away on the calling thread,
        // whereas isAvailable already reports false below R.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            cb.fail("unsupported"); return;
        }
        // JavascriptInterface calls arrive on a WebView background thread, but the prompt and
        // cancelSignal are handled on the main looper.
        new Handler(activity.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                try {
                    // Any prompt still open from an earlier request is cancelled, so only one
                    // prompt is live at a time.
                    if (cancelSignal != null) {
                        try { cancelSignal.cancel(); } catch (Exception ignore) {}
                    }
                    cancelSignal = new CancellationSignal();
                    // Wrapping the Signature ties the authorisation to this one operation; the
                    // keystore unlocks it only after success.
                    BiometricPrompt.CryptoObject crypto = new BiometricPrompt.CryptoObject(signature);
                    BiometricPrompt.Builder builder = new BiometricPrompt.Builder(activity)
                        .setTitle("千云猫付款验证")
                        .setDescription("请验证指纹/面容完成付款")
                        .setNegativeButton("使用支付密码", activity.getMainExecutor(), new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface d, int w) {
                                cb.fail("cancel");
                            }
                        });
                    BiometricPrompt prompt = builder.build();
                    prompt.authenticate(crypto, cancelSignal, activity.getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                        @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                            // sign() runs only after authentication succeeds; a failure at that
                            // point is reported with its exception class.
                            try { cb.ok(signature.sign()); } catch (Exception e) {
                                cb.fail("sign:" + e.getClass().getSimpleName());
                            }
                        }
                        @Override public void onAuthenticationError(int code, CharSequence msg) {
                            // A user cancel maps to cancel; any other error code is passed on as
                            // error:<code>.
                            cb.fail(code == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED ? "cancel" : "error:" + code);
                        }
                        // An unrecognised finger or face keeps the prompt open for another try.
                        @Override public void onAuthenticationFailed() { /* 继续 */ }
                    });
                } catch (Exception e) {
                    cb.fail("prompt:" + e.getClass().getSimpleName());
                }
            }
        });
    }

    /** 回到 UI 线程通过 evaluateJavascript 把结果交给页面。 */
    private void cb(final String callId, final JSONObject payload) {
        // evaluateJavascript has to run on the UI thread, and results from either thread funnel
        // through here.
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    // The page may have navigated while the prompt was open: an untrusted page
                    // gets no result.
                    if (!((MainActivity) activity).isCurrentPageTrusted()) return;
                    // 触发 window.__qymBioDone(callId, json)
                    String json = payload.toString();
                    // callId is placed verbatim between single quotes, so it must not contain a
                    // quote. The JSON becomes an object literal, and the && guard skips the call
                    // when the page has no handler.
                    String js = "javascript:window.__qymBioDone && window.__qymBioDone('" + callId + "'," + json + ")";
                    ((MainActivity) activity).getWebView().evaluateJavascript(js, null);
                } catch (Exception ignore) {}
            }
        });
    }

    /**
     * Errors are swallowed, so callers go on to report their own error code whether or not the
     * delete worked.
     */
    private static void cleanupKey() {
        try {
            KeyStore ks = KeyStore.getInstance(ANDROID_KEYSTORE);
            ks.load(null);
            ks.deleteEntry(KEY_ALIAS);
        } catch (Exception ignore) {}
    }
}
