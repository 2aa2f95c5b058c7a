/*
 * Registers a JCA provider named AndroidKeyStore whose KeyStore and RSA KeyPairGenerator services
 * share one static alias-to-KeyPair map, so a pair made through the generator can then be read
 * through the key store. install() must run before either getInstance call. It appends the
 * provider, so lookups that give no provider name still reach the JDK's own RSA generator. The map
 * lives for the whole JVM: entries outlive KeyStore objects and carry over between tests unless
 * deleted, and load and store do nothing.
 */
package standin.keystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import android.security.keystore.KeyGenParameterSpec;

/**
 * Stand-in for the device's "AndroidKeyStore" provider, which Robolectric lacks: RSA key pairs made
 * in software under the alias of their KeyGenParameterSpec and kept in memory; the certificate of
 * an entry only carries its public key.
 */
public final class AndroidKeyStoreStandIn extends Provider {
    private static final Map<String, KeyPair> KEYS = new ConcurrentHashMap<>();

    private AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", 1.0, "in-memory stand-in of the device key store");
        // newInstance builds the Spi directly and ignores its parameter, instead of instantiating
        // the class by name.
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Store();
            }
        });
        putService(new Service(this, "KeyPairGenerator", "RSA", Generator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Generator();
            }
        });
    }

    public static void install() {
        // Looked up by name, so repeated calls add at most one provider, and none when any
        // provider already has this name.
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreStandIn());
        }
    }

    /**
     * Encodes as the bare public key rather than as a certificate, and both verify methods return
     * without doing anything.
     */
    static final class PublicKeyCertificate extends Certificate {
        private final PublicKey key;

        PublicKeyCertificate(PublicKey key) {
            super("X.509");
            this.key = key;
        }

        @Override
        public byte[] getEncoded() {
            return key.getEncoded();
        }

        @Override
        public void verify(PublicKey key) {
        }

        @Override
        public void verify(PublicKey key, String sigProvider) {
        }

        @Override
        public String toString() {
            return "certificate of " + key.getAlgorithm() + " key";
        }

        @Override
        public PublicKey getPublicKey() {
            return key;
        }
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private String alias;

        @Override
        public void initialize(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("needs a KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("needs a KeyGenParameterSpec");
            }
            // Only the alias is taken from the spec; its key size and other settings do not affect
            // the 2048-bit pair made below.
            alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                // Needs the JDK's SunRsaSign provider; any failure, a missing provider included,
                // comes out as IllegalStateException.
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                generator.initialize(2048);
                KeyPair pair = generator.generateKeyPair();
                // Replaces any earlier pair under the same alias. Without a prior initialize the
                // alias is null, the ConcurrentHashMap put throws, and the catch turns that into
                // IllegalStateException.
                KEYS.put(alias, pair);
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            KeyPair pair = KEYS.get(alias);
            // Builds a new entry and certificate object on each call; the protection parameter is
            // ignored.
            return pair == null ? null : new KeyStore.PrivateKeyEntry(pair.getPrivate(),
                    new Certificate[]{new PublicKeyCertificate(pair.getPublic())});
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyPair pair = KEYS.get(alias);
            return pair == null ? null : pair.getPrivate();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[]{certificate};
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyPair pair = KEYS.get(alias);
            return pair == null ? null : new PublicKeyCertificate(pair.getPublic());
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // No creation time is stored: any existing alias reports the time of this call.
            return KEYS.containsKey(alias) ? new Date() : null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // The public key comes from the first chain element, so a null or empty chain throws;
            // the password is ignored and key must be a PrivateKey.
            KEYS.put(alias, new KeyPair(chain[0].getPublicKey(), (PrivateKey) key));
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            // Enumerates the map's live key set, which is weakly consistent: aliases added or
            // removed meanwhile may or may not appear.
            return Collections.enumeration(KEYS.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            // Every stored alias is a key entry, and none is ever a certificate entry.
            return KEYS.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
        }

        /**
         * Loading reads nothing and leaves the map as it is, so a freshly loaded store already
         * holds every pair made in this JVM.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }
}
