/*
 * Exercises the biometric bridge the page reaches as "QymBiometric", with DeviceKeyStore installed
 * before each launch so the test can drive key creation and later invalidate the key. Every bridge
 * call answers by running window.__qymBioDone(callId, result) in the page, and done reads that
 * JSON back out of the last script. Enrollment returns a raw P-256 public key and a proof
 * signature over the account token; p256 rebuilds the key and verifies checks SHA256withECDSA
 * signatures against it. A prompt only completes once finger moves the main looper and tells the
 * shadow prompt to succeed.
 */
package cn.evvaza.maoxin;

import static org.junit.Assert.*;

import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;

import cn.evvaza.maoxin.stub.DeviceKeyStore;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
public class BioTest {
  private ActivityController<MainActivity> ctl;
  private BioBridge bio;

  /**
   * DeviceKeyStore.install runs before the launch so the store is in place when the activity
   * starts; the final remove clears any key left from earlier, so each test starts with
   * hasEnrolled false.
   */
  @Before public void setUp() {
    DeviceKeyStore.install();
    ctl = App.launch(null);
    bio = App.bridge(ctl.get(), "QymBiometric");
    bio.remove();
  }

  @After public void tearDown() { App.close(ctl); }

  /** What the page's __qymBioDone(callId, result) received last. */
  private JSONObject done(String callId) throws Exception {
    // The head includes the quoted callId and the comma, so the JSON is everything after it except
    // the last character, the closing parenthesis: "window.__qymBioDone('e1',{\"ok\":true})" gives
    // {"ok":true}. indexOf takes the first match in the script.
    String js = App.js(ctl.get());
    String head = "window.__qymBioDone('" + callId + "',";
    assertTrue(js, js.contains(head));
    return new JSONObject(js.substring(js.indexOf(head) + head.length(), js.length() - 1));
  }

  /**
   * Expects the 65-byte uncompressed point: a 0x04 prefix, then 32 bytes of X and 32 bytes of Y,
   * each read as an unsigned integer. ECPublicKeySpec needs an ECParameterSpec rather than a curve
   * name, so the secp256r1 parameters are obtained through AlgorithmParameters first.
   */
  private static PublicKey p256(byte[] raw) throws Exception {
    assertEquals(65, raw.length);
    assertEquals(4, raw[0]);
    AlgorithmParameters ap = AlgorithmParameters.getInstance("EC");
    ap.init(new ECGenParameterSpec("secp256r1"));
    ECPoint w = new ECPoint(new BigInteger(1, Arrays.copyOfRange(raw, 1, 33)), new BigInteger(1, Arrays.copyOfRange(raw, 33, 65)));
    return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(w, ap.getParameterSpec(ECParameterSpec.class)));
  }

  /**
   * SHA256withECDSA in the JDK expects the DER-encoded (r, s) signature, so the bridge must send
   * DER bytes in standard Base64.
   */
  private static boolean verifies(PublicKey k, byte[] data, String sigB64) throws Exception {
    Signature s = Signature.getInstance("SHA256withECDSA");
    s.initVerify(k);
    s.update(data);
    return s.verify(Base64.getDecoder().decode(sigB64));
  }

  /**
   * Sets what the shadow BiometricManager's canAuthenticate reports, which decides the "available"
   * flag that isAvailable returns.
   */
  private static void biometrics(boolean can) {
    ShadowBiometricManager m = Shadow.extract(App.app().getSystemService(Context.BIOMETRIC_SERVICE));
    m.setCanAuthenticate(can);
  }

  private void finger() {
    // The first idle lets the bridge show its prompt, so there is a current session to succeed;
    // the second runs the success callback that signs and posts the result to the page.
    App.idle(0);
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    App.idle(0);
  }

  @Test public void enrollThenSignVerifyAndRemove() throws Exception {
    biometrics(true);
    assertTrue(new JSONObject(bio.isAvailable()).getBoolean("available"));

    bio.enroll("e0", "acct-token-9");
    App.idle(0);                                       // its prompt is still open when the page enrolls again
    bio.enroll("e1", "acct-token-9");
    finger();
    // Only e1's result is read. It must carry a working key and proof even though e0's prompt was
    // never finished.
    JSONObject e = done("e1");
    assertTrue(e.getBoolean("ok"));
    // publicKeyB64 holds the raw point rather than an X.509 encoding, which is why p256 is used
    // instead of X509EncodedKeySpec.
    PublicKey pub = p256(Base64.getDecoder().decode(e.getString("publicKeyB64")));
    // The proof is a signature over the UTF-8 bytes of the token passed to enroll.
    assertTrue(verifies(pub, "acct-token-9".getBytes(StandardCharsets.UTF_8), e.getString("proofB64")));
    assertTrue(new JSONObject(bio.hasEnrolled()).getBoolean("enrolled"));

    byte[] challenge = "pay:order-77".getBytes(StandardCharsets.UTF_8);
    // The challenge goes in as Base64, and the signature must verify over the decoded bytes, not
    // over the Base64 text.
    bio.sign("s1", Base64.getEncoder().encodeToString(challenge));
    finger();
    assertTrue(verifies(pub, challenge, done("s1").getString("signatureB64")));

    DeviceKeyStore.biometricEnrolled();                // someone with the PIN adds a fingerprint
    // Once a new fingerprint has been added to the device the key stops working, and sign reports
    // "key-invalid" after a single idle, with no fingerprint step.
    bio.sign("s9", Base64.getEncoder().encodeToString(challenge));
    App.idle(0);
    assertEquals("key-invalid", done("s9").getString("error"));

    assertTrue(new JSONObject(bio.remove()).getBoolean("ok"));
    assertFalse(new JSONObject(bio.hasEnrolled()).getBoolean("enrolled"));
  }

  @Test public void cancelBadInputAndUntrustedPages() throws Exception {
    // canAuthenticate is false here, yet enroll still opens a prompt, since the cancel below needs
    // a current session.
    biometrics(false);
    assertFalse(new JSONObject(bio.isAvailable()).getBoolean("available"));

    bio.enroll("e2", "acct");
    App.idle(0);
    ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancel");
    App.idle(0);
    assertEquals("cancel", done("e2").getString("error"));
    assertFalse(new JSONObject(bio.hasEnrolled()).getBoolean("enrolled"));

    bio.enroll("e3", "acct");
    finger();
    // Bad Base64 fails while the signature is being set up; the error is "init:" followed by the
    // exception's simple class name, reported without any prompt.
    bio.sign("s2", "%%%not-base64");
    App.idle(0);
    assertEquals("init:IllegalArgumentException", done("s2").getString("error"));

    // s4's prompt is open when the page moves to another host. The later success, and e4 and s3
    // from the new page, must leave the last script unchanged, and remove is refused there, so the
    // e3 key stays enrolled.
    bio.sign("s4", "AAAA");
    App.idle(0);                                       // the page leaves while the prompt is open
    App.page(ctl.get(), "https://evil.example/pay");
    String before = App.js(ctl.get());
    finger();
    bio.enroll("e4", "acct");
    bio.sign("s3", "AAAA");
    App.idle(0);
    assertEquals(before, App.js(ctl.get()));
    assertFalse(new JSONObject(bio.remove()).getBoolean("ok"));
    assertTrue(new JSONObject(bio.hasEnrolled()).getBoolean("enrolled"));
  }
}
