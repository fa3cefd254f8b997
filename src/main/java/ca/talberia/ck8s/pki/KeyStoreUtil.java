/*
 * Static helpers that create an empty JKS key store and key or trust manager factories using the
 * JVM default algorithms.
 */
package ca.talberia.ck8s.pki;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

public final class KeyStoreUtil {
    private KeyStoreUtil() {
    }

    public static KeyStore emptyKeyStore() {
        try {
            // Asks for the JKS type by name rather than the platform default type, and any failure
            // is rethrown unchecked.
            KeyStore keyStore = KeyStore.getInstance("jks");
            keyStore.load(null, null);
            return keyStore;
        } catch (Exception e) {
            throw new RuntimeException("Failed to create empty keystore", e);
        }
    }

    /**
     * The key manager factory getter below takes its algorithm name from here.
     */
    public static String getDefaultKeyManagerAlgorithm() {
        return KeyManagerFactory.getDefaultAlgorithm();
    }

    public static KeyManagerFactory getKeyManagerFactoryInstance()
            throws GeneralSecurityException {
        return KeyManagerFactory.getInstance(getDefaultKeyManagerAlgorithm());
    }

    public static TrustManagerFactory getTrustManagerFactoryInstance()
        throws GeneralSecurityException {
        // Like the key manager getter, this uses the JVM default algorithm, so results follow the
        // runtime's security configuration.
        return TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    }

}
