// Stand-in device part: Android's "AndroidKeyStore". Robolectric has none; this JCA provider by
// that name makes RSA key pairs under the alias that a KeyGenParameterSpec names and keeps them in
// memory, each with a self-signed certificate of its public key, for AnandaVpnService.getKey and
// Auth0's SecureCredentialsManager. Tests and the launcher install it; the app never does.
package device;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AndroidKeyStoreProvider extends Provider {
  private static final Map<String, KeyPair> entries = new ConcurrentHashMap<>();

  public AndroidKeyStoreProvider() {
    super("AndroidKeyStore", "1.0", "Stand-in Android key store");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyPairGenerator.RSA", Generator.class.getName());
  }

  /** Installs the provider once and empties the store, as on a new device. */
  public static void install() {
    if (Security.getProvider("AndroidKeyStore") == null) {
      Security.addProvider(new AndroidKeyStoreProvider());
    }
    entries.clear();
  }

  public static final class Generator extends KeyPairGeneratorSpi {
    private String alias;
    private int size = 2048;

    @Override
    public void initialize(int keySize, SecureRandom random) {
      size = keySize;
    }

    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
      KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
      alias = spec.getKeystoreAlias();
      if (spec.getKeySize() > 0) {
        size = spec.getKeySize();
      }
    }

    @Override
    public KeyPair generateKeyPair() {
      try {
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        rsa.initialize(size);
        KeyPair pair = rsa.generateKeyPair();
        entries.put(alias, pair);
        return pair;
      } catch (GeneralSecurityException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  public static final class Store extends KeyStoreSpi {
    @Override
    public Key engineGetKey(String alias, char[] password) {
      KeyPair pair = entries.get(alias);
      return pair == null ? null : pair.getPrivate();
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
      Certificate certificate = engineGetCertificate(alias);
      return certificate == null ? null : new Certificate[] {certificate};
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
      KeyPair pair = entries.get(alias);
      return pair == null ? null : new KeyCertificate(pair.getPublic());
    }

    @Override
    public Date engineGetCreationDate(String alias) {
      // Gives the time of the call. Android's key store gives the date the entry was made.
      return entries.containsKey(alias) ? new Date() : null;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
        throws KeyStoreException {
      // Fails here, whereas Android's key store accepts a private key with its certificate chain
      // under an alias.
      throw new KeyStoreException("Keys are made by the AndroidKeyStore key pair generator");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
        throws KeyStoreException {
      throw new KeyStoreException("Keys are made by the AndroidKeyStore key pair generator");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
      throw new KeyStoreException("Certificates come with their keys");
    }

    @Override
    public void engineDeleteEntry(String alias) {
      entries.remove(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
      return Collections.enumeration(entries.keySet());
    }

    @Override
    public boolean engineContainsAlias(String alias) {
      return entries.containsKey(alias);
    }

    @Override
    public int engineSize() {
      return entries.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
      return entries.containsKey(alias);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
      return false;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
      for (Map.Entry<String, KeyPair> entry : entries.entrySet()) {
        if (entry.getValue().getPublic().equals(cert.getPublicKey())) {
          return entry.getKey();
        }
      }
      return null;
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {}

    @Override
    public void engineLoad(InputStream stream, char[] password) {}
  }

  /** A self-signed certificate of a key pair's public key. */
  private static final class KeyCertificate extends Certificate {
    private final PublicKey key;

    KeyCertificate(PublicKey key) {
      super("X.509");
      this.key = key;
    }

    @Override
    public byte[] getEncoded() {
      // Gives only the encoded public key. Android's key store gives the DER encoding of a
      // self-signed X.509 certificate.
      return key.getEncoded();
    }

    @Override
    public void verify(PublicKey signer) throws SignatureException {
      if (!key.equals(signer)) {
        throw new SignatureException("Not signed by this key");
      }
    }

    @Override
    public void verify(PublicKey signer, String sigProvider) throws SignatureException {
      verify(signer);
    }

    @Override
    public String toString() {
      return "Self-signed certificate of " + key;
    }

    @Override
    public PublicKey getPublicKey() {
      return key;
    }
  }
}
