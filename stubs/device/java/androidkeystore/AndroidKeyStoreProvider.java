// Stand-in for the device's Android Keystore ("AndroidKeyStore" JCA provider), which the JVM host lacks: an
// in-memory key store, an RSA key pair generator that stores each pair with a self-signed certificate
// under the alias of its KeyGenParameterSpec, as the device does, and an AES key generator that stores each key
// under its alias the same way (the key that the fingerprint login's PIN is encrypted with). The host installs it (AppMain, tests).
package androidkeystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V3CertificateGenerator;

public final class AndroidKeyStoreProvider extends Provider {
    private static final char[] PASSWORD = new char[0];
    private static KeyStore keys;

    private AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "Android Keystore stand-in");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.RSA", RsaGenerator.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
    }

    /** Installs the provider once for this JVM. */
    public static synchronized void install() {
        if (Security.getProvider("AndroidKeyStore") != null) return;
        try {
            keys = KeyStore.getInstance("PKCS12");
            keys.load(null, PASSWORD);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    public static final class RsaGenerator extends KeyPairGeneratorSpi {
        private String alias;
        private int keySize = 2048;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            keySize = keysize;
        }

        @Override
        public void initialize(java.security.spec.AlgorithmParameterSpec params, SecureRandom random) {
            try {
                alias = (String) params.getClass().getMethod("getKeystoreAlias").invoke(params);
                keySize = (Integer) params.getClass().getMethod("getKeySize").invoke(params);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(e);
            }
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                generator.initialize(keySize);
                KeyPair pair = generator.generateKeyPair();
                X509V3CertificateGenerator certificate = new X509V3CertificateGenerator();
                certificate.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
                certificate.setIssuerDN(new X500Principal("CN=" + alias));
                certificate.setSubjectDN(new X500Principal("CN=" + alias));
                certificate.setNotBefore(new Date());
                certificate.setNotAfter(new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000));
                certificate.setPublicKey(pair.getPublic());
                certificate.setSignatureAlgorithm("SHA256WithRSA");
                synchronized (AndroidKeyStoreProvider.class) {
                    keys.setKeyEntry(alias, pair.getPrivate(), PASSWORD,
                            new Certificate[]{certificate.generate(pair.getPrivate())});
                }
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        private String alias;
        private int keySize = 256;

        @Override
        protected void engineInit(SecureRandom random) {
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            keySize = keysize;
        }

        @Override
        protected void engineInit(java.security.spec.AlgorithmParameterSpec params, SecureRandom random) {
            try {
                alias = (String) params.getClass().getMethod("getKeystoreAlias").invoke(params);
                int size = (Integer) params.getClass().getMethod("getKeySize").invoke(params);
                if (size > 0) keySize = size;
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(e);
            }
        }

        @Override
        protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES", "SunJCE");
                generator.init(keySize);
                SecretKey key = generator.generateKey();
                synchronized (AndroidKeyStoreProvider.class) {
                    keys.setKeyEntry(alias, key, PASSWORD, null);
                }
                return key;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The device's key store: the entries need no password. */
    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            try { return keys.getKey(alias, PASSWORD); } catch (Exception e) { return null; }
        }
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection)
                throws java.security.KeyStoreException, java.security.NoSuchAlgorithmException, java.security.UnrecoverableEntryException {
            return keys.getEntry(alias, new KeyStore.PasswordProtection(PASSWORD));
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            try { return keys.getCertificateChain(alias); } catch (Exception e) { return null; }
        }
        @Override public Certificate engineGetCertificate(String alias) {
            try { return keys.getCertificate(alias); } catch (Exception e) { return null; }
        }
        @Override public Date engineGetCreationDate(String alias) {
            try { return keys.getCreationDate(alias); } catch (Exception e) { return null; }
        }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws java.security.KeyStoreException {
            keys.setKeyEntry(alias, key, PASSWORD, chain);
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws java.security.KeyStoreException {
            keys.setKeyEntry(alias, key, chain);
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) throws java.security.KeyStoreException {
            keys.setCertificateEntry(alias, cert);
        }
        @Override public void engineDeleteEntry(String alias) throws java.security.KeyStoreException {
            keys.deleteEntry(alias);
        }
        @Override public Enumeration<String> engineAliases() {
            try { return keys.aliases(); } catch (Exception e) { throw new IllegalStateException(e); }
        }
        @Override public boolean engineContainsAlias(String alias) {
            try { return keys.containsAlias(alias); } catch (Exception e) { return false; }
        }
        @Override public int engineSize() {
            try { return keys.size(); } catch (Exception e) { return 0; }
        }
        @Override public boolean engineIsKeyEntry(String alias) {
            try { return keys.isKeyEntry(alias); } catch (Exception e) { return false; }
        }
        @Override public boolean engineIsCertificateEntry(String alias) {
            try { return keys.isCertificateEntry(alias); } catch (Exception e) { return false; }
        }
        @Override public String engineGetCertificateAlias(Certificate cert) {
            try { return keys.getCertificateAlias(cert); } catch (Exception e) { return null; }
        }
        @Override public void engineStore(OutputStream stream, char[] password) {
        }
        @Override public void engineLoad(InputStream stream, char[] password) {
        }
    }
}
