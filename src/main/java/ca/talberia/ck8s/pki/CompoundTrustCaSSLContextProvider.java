/*
 * Builds a TLS context whose trust manager accepts server chains that validate against either a
 * set of extra CA certificates or the JVM default trust store. Two Let's Encrypt staging
 * certificates are read from classpath PEM resources once, when the class initialises, and back
 * both a ready-made provider and a standalone key store. The Builder collects certificates and
 * hands them to the private constructor. The constructor wraps them in the nested trust manager
 * and installs it as the only trust manager of a new TLS SSLContext. Callers then take the
 * context, its socket factory or the trust manager itself.
 */
package ca.talberia.ck8s.pki;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Builder to create SSL context that adds certificate authorities to default JVM trusted CAs
 */
public class CompoundTrustCaSSLContextProvider {

    /**
     * Holds the same trust manager instance that the SSLContext was initialised with, so the
     * getter returns what the context uses.
     */
    private final CompoundTrustoreManager compoundTrustManager;
    private final SSLContext sslContext;

    static final X509Certificate letsEncryptFakeRootX1Cert;
    static final X509Certificate letsEncryptFakeIntermediateX1Cert;
    
    static {
        // Both streams are closed when the block exits, and any failure aborts class
        // initialisation, so every later use of the class fails too.
        try (
            InputStream leFakeRootX1 = CompoundTrustCaSSLContextProvider.class
                .getResourceAsStream("/pki/fakelerootx1.pem");
            InputStream leFakeIntermediateX1 = CompoundTrustCaSSLContextProvider.class
                .getResourceAsStream("/pki/fakeleintermediatex1.pem")
        ) {
            letsEncryptFakeRootX1Cert = loadX509Certificate(leFakeRootX1);
            letsEncryptFakeIntermediateX1Cert = loadX509Certificate(leFakeIntermediateX1);
        } catch (IOException | CertificateException ce) {
            throw new RuntimeException("Could not load LetsEncrypt staging CA certificates", ce);
        }
    }

    /**
     * Wraps two JDK trust managers, one from the default trust store and one from a key store
     * holding only the supplementary CAs.
     */
    private static class CompoundTrustoreManager implements X509TrustManager {

        /**
         * Kept so getAcceptedIssuers can report them alongside the default issuers.
         */
        private final X509Certificate[] supplementaryCaCerts;
        private final X509TrustManager  defaultTrustManager;
        private final X509TrustManager  supplementaryTrustManager;

        public CompoundTrustoreManager(final X509Certificate[] supplementaryCaCerts)
                throws IOException, GeneralSecurityException {
            // validate the argument
            this.supplementaryCaCerts = Objects.requireNonNull(supplementaryCaCerts,
                "supplementaryCaCerts is null");

            // Initialise the default JVM trust manager
            final TrustManagerFactory trustManagerFactory = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null key store makes the factory use the JVM default trust store; the manager is
            // read out before the same factory is re-initialised below.
            trustManagerFactory.init((KeyStore) null);
            this.defaultTrustManager = findX509TrustManager(trustManagerFactory.getTrustManagers());

            // Initialise the supplementary trust manager from the supplementary CA certificates only
            final KeyStore supplementaryKeystore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream creates an empty key store to fill by hand.
            supplementaryKeystore.load(null, null);
            // Aliases run CA1, CA2 and so on, so each certificate gets its own entry even when two
            // certificates are equal.
            int i = 1;
            for (final X509Certificate cert : this.supplementaryCaCerts) {
                supplementaryKeystore.setCertificateEntry(String.format("CA%d", i++), cert);
            }
            trustManagerFactory.init(supplementaryKeystore);
            this.supplementaryTrustManager = findX509TrustManager(trustManagerFactory.getTrustManagers());
        }

        @Override
        public void checkClientTrusted(final X509Certificate[] chain, final String authType)
                throws CertificateException {
            // Client chains are checked only against the default trust store; the supplementary
            // CAs play no part here.
            this.defaultTrustManager.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(final X509Certificate[] chain, final String authType)
                throws CertificateException {
            // The supplementary manager's exception is discarded; if the default manager also
            // rejects the chain, its exception is the one thrown. A staging-signed chain passes
            // the first check, while a publicly signed one fails it and passes the second.
            try {
                // first try the supplementary trust manager and fall back to the
                // default JVM trust manager if that fails.
                this.supplementaryTrustManager.checkServerTrusted(chain, authType);
            } catch (final CertificateException ce) {
                this.defaultTrustManager.checkServerTrusted(chain, authType);
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Default issuers come first, followed by the supplementary CAs, with no removal of
            // duplicates.
            return Stream.of(
                this.defaultTrustManager.getAcceptedIssuers(),
                this.supplementaryCaCerts
            ).flatMap(certificates -> Stream.of(certificates))
                .toArray(X509Certificate[]::new);
        }

        /**
         * Returns the first X509TrustManager in the array; if there is none it throws a
         * GeneralSecurityException with no message.
         */
        private X509TrustManager findX509TrustManager(final TrustManager[] trustManagers)
                throws GeneralSecurityException {
            return (X509TrustManager) Arrays
                .stream(trustManagers)
                .filter(tm -> tm instanceof X509TrustManager)
                .findFirst()
                .orElseThrow(GeneralSecurityException::new);
        }
    }

    /**
     * Each call builds a new provider and SSLContext trusting the staging root and intermediate in
     * addition to the defaults; checked failures become RuntimeException.
     */
    public static CompoundTrustCaSSLContextProvider letsEncryptStagingTrustSSLContextProvider() {
        try {
            return new Builder()
                .addCertificateAuthority(letsEncryptFakeRootX1Cert)
                .addCertificateAuthority(letsEncryptFakeIntermediateX1Cert)
                .build();
        } catch (IOException | GeneralSecurityException e) {
            throw new RuntimeException("Could not initialize LetsEncrypt staging SSL context provider", e);
        }
    }

    /**
     * Returns a fresh, empty key store holding only the two staging certificates under fixed
     * aliases, so callers may add their own entries to it.
     */
    public static KeyStore letsEncryptStagingCAKeystore() {
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            keyStore.setCertificateEntry("FakeLERootX1", letsEncryptFakeRootX1Cert);
            keyStore.setCertificateEntry("FakeLEIntermediateX1", letsEncryptFakeIntermediateX1Cert);
            return keyStore;
        } catch (IOException | GeneralSecurityException e) {
            throw new RuntimeException("Could not initialize LetsEncrypt staging CA key store", e);
        }
    }

    /**
     * Parses one certificate from the stream and leaves closing the stream to the caller.
     */
    public static X509Certificate loadX509Certificate(final InputStream inputStream) throws CertificateException {
        final CertificateFactory cf = CertificateFactory.getInstance("X509");
        return (X509Certificate) cf.generateCertificate(inputStream);
    }

    public static class Builder {
        /**
         * Certificates accumulate in call order; nothing is checked until build.
         */
        private final List<X509Certificate> supplementaryCaCerts;

        public Builder() {
            this.supplementaryCaCerts = new ArrayList<>();
        }

        public Builder addCertificateAuthority(final X509Certificate certificate) {
            this.supplementaryCaCerts.add(certificate);
            return this;
        }

        public CompoundTrustCaSSLContextProvider build() throws GeneralSecurityException, IOException {
            // The constructor copies the list into an array, so certificates added after build do
            // not affect the built provider.
            return new CompoundTrustCaSSLContextProvider(this.supplementaryCaCerts);
        }
    }

    private CompoundTrustCaSSLContextProvider(final List<X509Certificate> supplementaryCaCerts)
            throws IOException, GeneralSecurityException {
        // initialize the compound trust manager
        Objects.requireNonNull(supplementaryCaCerts, "supplementaryCaCerts is null");
        this.compoundTrustManager = new CompoundTrustoreManager(
            supplementaryCaCerts.toArray(new X509Certificate[0]));

        // Initialize the SSLContext to use the compound trust manager.
        this.sslContext = SSLContext.getInstance("TLS");
        // Null key managers and a null random source leave those choices to the installed
        // providers' defaults.
        this.sslContext.init(null, new TrustManager[] { this.compoundTrustManager }, null);
    }

    public SSLContext getSslContext() {
        return sslContext;
    }

    public SSLSocketFactory getSSLSocketFactory() {
        // The factory comes from the shared context, so every socket it makes uses the compound
        // trust manager.
        return this.sslContext.getSocketFactory();
    }

    public X509TrustManager getTrustManager() {
        // Hands out the same instance the context uses, for callers that need the trust manager
        // together with the socket factory.
        return this.compoundTrustManager;
    }
}
