/*
 * Stand-in for the device's AndroidKeyStore (the host's part, absent on the JVM): a JCA provider
 * named AndroidKeyStore with a KeyStore (load(null), containsAlias, deleteEntry, getKey,
 * getCertificate(alias).getPublicKey()) and an EC KeyPairGenerator that takes a KeyGenParameterSpec
 * and makes a P-256 key pair with the JDK. Keys live in memory for the life of the JVM. A new
 * biometric enrollment (biometricEnrolled) leaves the keys that their spec binds to the enrolled set
 * (user authentication required, invalidated by biometric enrollment) unable to sign: getKey gives
 * a key that no provider takes, so initSign fails with an InvalidKeyException, as on the device.
 */
package cn.evvaza.maoxin.stub;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class DeviceKeyStore extends Provider {

  static final Map<String, KeyPair> KEYS = new ConcurrentHashMap<>();
  static final Set<String> BIOMETRIC_BOUND = ConcurrentHashMap.newKeySet();

  public DeviceKeyStore() {
    super("AndroidKeyStore", "1.0", "device keystore stand-in");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyPairGenerator.EC", Generator.class.getName());
  }

  /** Registers the provider once (the device's part). */
  public static synchronized void install() {
    if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new DeviceKeyStore());
  }

  /** The user enrolls another fingerprint or face on the device. */
  public static void biometricEnrolled() {
    for (String a : BIOMETRIC_BOUND) KEYS.computeIfPresent(a, (k, kp) -> new KeyPair(kp.getPublic(), new Invalidated()));
  }

  /** A private key that a new enrollment invalidated. */
  static final class Invalidated implements PrivateKey {
    @Override public String getAlgorithm() { return "EC"; }
    @Override public String getFormat() { return null; }
    @Override public byte[] getEncoded() { return null; }
  }

  /** Holds only the public key, which is all that callers read from it. */
  static final class KeyCert extends Certificate {
    private final PublicKey key;
    KeyCert(PublicKey key) { super("stand-in"); this.key = key; }
    @Override public byte[] getEncoded() { return key.getEncoded(); }
    @Override public void verify(PublicKey k) {}
    @Override public void verify(PublicKey k, String p) {}
    @Override public String toString() { return "KeyCert " + key; }
    @Override public PublicKey getPublicKey() { return key; }
  }

  public static final class Store extends KeyStoreSpi {
    @Override public void engineLoad(InputStream in, char[] pw) {}
    @Override public void engineStore(OutputStream out, char[] pw) {}
    @Override public boolean engineContainsAlias(String a) { return KEYS.containsKey(a); }
    @Override public void engineDeleteEntry(String a) { KEYS.remove(a); }
    @Override public Key engineGetKey(String a, char[] pw) { KeyPair k = KEYS.get(a); return k == null ? null : k.getPrivate(); }
    @Override public Certificate engineGetCertificate(String a) { KeyPair k = KEYS.get(a); return k == null ? null : new KeyCert(k.getPublic()); }
    @Override public Certificate[] engineGetCertificateChain(String a) { Certificate c = engineGetCertificate(a); return c == null ? null : new Certificate[]{c}; }
    @Override public Date engineGetCreationDate(String a) { return null; }
    @Override public void engineSetKeyEntry(String a, Key k, char[] pw, Certificate[] c) { throw new UnsupportedOperationException(); }
    @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { throw new UnsupportedOperationException(); }
    @Override public void engineSetCertificateEntry(String a, Certificate c) { throw new UnsupportedOperationException(); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
    @Override public int engineSize() { return KEYS.size(); }
    @Override public boolean engineIsKeyEntry(String a) { return KEYS.containsKey(a); }
    @Override public boolean engineIsCertificateEntry(String a) { return false; }
    @Override public String engineGetCertificateAlias(Certificate c) { return null; }
  }

  public static final class Generator extends KeyPairGeneratorSpi {
    private String alias;
    private boolean biometricBound;

    @Override public void initialize(int keysize, SecureRandom random) { throw new UnsupportedOperationException("needs a KeyGenParameterSpec"); }

    @Override public void initialize(AlgorithmParameterSpec spec, SecureRandom random) throws InvalidAlgorithmParameterException {
      if (!(spec instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("needs a KeyGenParameterSpec");
      KeyGenParameterSpec k = (KeyGenParameterSpec) spec;
      alias = k.getKeystoreAlias();
      biometricBound = k.isUserAuthenticationRequired() && k.isInvalidatedByBiometricEnrollment();
    }

    @Override public KeyPair generateKeyPair() {
      try {
        // The host's first EC provider (Robolectric puts Conscrypt first; SunEC there finds no curves).
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC", Security.getProviders("KeyPairGenerator.EC")[0]);
        g.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair kp = g.generateKeyPair();
        KEYS.put(alias, kp);
        if (biometricBound) BIOMETRIC_BOUND.add(alias); else BIOMETRIC_BOUND.remove(alias);
        return kp;
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }
  }
}
