/*
 * Creates an in-memory certificate authority and issues X.509 certificates and key stores from it.
 * A single lazily created instance holds one RSA key pair, a self-signed CA certificate and a JKS
 * trust store containing that certificate, all fixed at construction. Every certificate the
 * instance later issues or self-signs shares the same validity window and is signed with the CA
 * private key using SHA384withRSA. Static helpers create RSA key pairs, write objects as PEM and
 * wrap a certificate in a key store, and Bouncy Castle is registered as a security provider when
 * the class loads.
 */
package ca.talberia.ck8s.pki;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.RSAKeyGenParameterSpec;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v1CertificateBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v1CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class CertGenerator
{
    public static final Provider BOUNCY_CASTLE_PROVIDER = new BouncyCastleProvider();

    static {
        // Registered globally so lookups by provider name also find it; the key generator and
        // signer in this class pass the instance directly.
        Security.addProvider(BOUNCY_CASTLE_PROVIDER);
    }

    public static final int DEFAULT_KEY_LENGTH = 2048;
    public static final String DEFAULT_DN_SUFFIX = ",OU=eng,O=myco,C=US";
    /**
     * Measured from construction of the instance, not from each certificate's issue time, so later
     * certificates expire at the same moment.
     */
    public static final Duration DEFAULT_CERT_VALIDITY = Duration.ofHours(24);
    /**
     * Protects every key entry written by generateKeyStoreEntryForHost; callers need it to read
     * those keys back.
     */
    public static final String KEY_PASSWORD_FOR_TESTS = "prestoRocks15";

    /**
     * Guarded by the class lock in getInstance.
     */
    private static CertGenerator certGenerator;

    /**
     * Creates the instance on first call under the class lock, so concurrent callers share one CA;
     * a construction failure is rethrown unchecked, the field stays null and the next call tries
     * again.
     */
    public static CertGenerator getInstance()
    {
        try {
            synchronized (CertGenerator.class) {
                if (certGenerator == null) {
                    certGenerator = new CertGenerator();
                }
                return certGenerator;
            }
        }
        catch (GeneralSecurityException e) {
            throw new RuntimeException("Could not initialize CertGenerator", e);
        }
    }

    public static KeyPair createRSAKeyPair()
            throws GeneralSecurityException
    {
        return createRSAKeyPair(DEFAULT_KEY_LENGTH);
    }

    public static KeyPair createRSAKeyPair(int keyLength)
            throws GeneralSecurityException
    {
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", CertGenerator.BOUNCY_CASTLE_PROVIDER);
        // keyLength is the modulus size in bits, and F4 is the standard public exponent.
        keyPairGenerator.initialize(new RSAKeyGenParameterSpec(keyLength, RSAKeyGenParameterSpec.F4));
        return keyPairGenerator.generateKeyPair();
    }

    /**
     * Shared static builder; each build call produces a fresh signer for the private key it is
     * given.
     */
    private static final JcaContentSignerBuilder signerBuilder =
            new JcaContentSignerBuilder("SHA384withRSA").setProvider(BOUNCY_CASTLE_PROVIDER);

    /**
     * Field initializers run before the constructor body, so the key pair exists when
     * generateCaCert uses it; its GeneralSecurityException is why the constructor declares that
     * exception.
     */
    private final KeyPair caKeyPair = createRSAKeyPair();
    private final X509Certificate caCert;
    private final KeyStore caTrustStore;

    private final Date notBefore;
    private final Date notAfter;

    private CertGenerator()
            throws GeneralSecurityException
    {
        Instant now = Instant.now();
        // Backdating by ten minutes lets certificates be accepted by a clock running slightly
        // behind this one.
        this.notBefore = Date.from(now.minus(Duration.ofMinutes(10)));
        this.notAfter = Date.from(now.plus(DEFAULT_CERT_VALIDITY));
        this.caCert = generateCaCert();
        // Must follow generateCaCert, since the trust store holds caCert.
        this.caTrustStore = createKeyStoreWithCert(caCert, "ca");
    }

    public X509Certificate getCaCert()
    {
        return this.caCert;
    }

    public String getCaCertAsPem()
    {
        return getObjectAsPem(getCaCert());
    }

    public String getPrivateKeyAsPem()
    {
        return getObjectAsPem(this.caKeyPair.getPrivate());
    }

    /**
     * Works for anything JcaPEMWriter can encode, such as a certificate or private key; the
     * StringWriter still holds the text after close, and an IOException becomes a
     * RuntimeException.
     */
    public static String getObjectAsPem(Object object)
    {
        StringWriter out = new StringWriter();
        JcaPEMWriter pem = new JcaPEMWriter(out);
        try {
            pem.writeObject(object);
            pem.flush();
            pem.close();
        }
        catch (IOException e) {
            throw new RuntimeException("Writing object as PEM failed", e);
        }

        return out.toString();
    }

    public static KeyStore createKeyStoreWithCert(X509Certificate cert, String alias)
    {
        try {
            KeyStore keyStore = KeyStore.getInstance("jks");
            // Loading with a null stream initializes an empty store, which KeyStore requires
            // before entries can be set.
            keyStore.load(null, null);
            keyStore.setCertificateEntry(alias, cert);

            return keyStore;
        }
        catch (GeneralSecurityException | IOException e) {
            throw new RuntimeException("Create CA keystore failed", e);
        }
    }

    public KeyStore getCaTrustStore()
    {
        return caTrustStore;
    }

    /**
     * Serializes the JKS store under the given password and Base64-encodes the bytes; a null
     * password causes a NullPointerException that is rewrapped as a RuntimeException.
     */
    public String getCaTrustStoreAsBase64(String password)
    {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            this.caTrustStore.store(baos, password.toCharArray());

            Base64.Encoder b64Encoder = Base64.getEncoder();
            return b64Encoder.encodeToString(baos.toByteArray());
        }
        catch (Exception e) {
            throw new RuntimeException("Creating/encoding truststore failed", e);
        }
    }

    /**
     * Generate self-signed cert with a common name (CN) equal to the supplied hostname.
     * @param hostname hostname
     * @return self signed cert
     */
    public X509Certificate generateSelfSignedCertForHost(String hostname)
    {
        try {
            // Subject and issuer are the same host name and the key is the CA key pair itself;
            // this v1 certificate carries no extensions, and its serial is notBefore in
            // milliseconds.
            X500Principal dName = dNameFromHostname(hostname);
            // Self-signed, keyPair for ourselves
            X509v1CertificateBuilder certBuilder = new JcaX509v1CertificateBuilder(dName,
                    BigInteger.valueOf(this.notBefore.getTime()), this.notBefore, this.notAfter, dName, this.caKeyPair.getPublic());
            return new JcaX509CertificateConverter().setProvider(BOUNCY_CASTLE_PROVIDER)
                    .getCertificate(certBuilder.build(signerBuilder.build(this.caKeyPair.getPrivate())));
        }
        catch (OperatorCreationException | CertificateException e) {
            throw new RuntimeException(String.format("Certificate generation for [%s] failed", hostname), e);
        }
    }

    /**
     * Issue certificate for a server.
     * @param keyPair key pair for the cert
     * @param hostname for the certificate
     * @return X509Certificate for the hostname
     */
    public X509Certificate issueSignedCertForHost(KeyPair keyPair, String hostname)
    {
        try {
            // The issuer is the CA subject, so the certificate chains to caCert, and every issued
            // certificate gets serial number 1.
            X509v3CertificateBuilder certBuilder = new JcaX509v3CertificateBuilder(
                    this.caCert.getSubjectX500Principal(), BigInteger.ONE, this.notBefore,
                    this.notAfter, dNameFromHostname(hostname), keyPair.getPublic());

            JcaX509ExtensionUtils extUtils = new JcaX509ExtensionUtils();
            // The key identifiers link the certificate to the CA key, and critical
            // basicConstraints false marks it as an end-entity certificate that cannot sign
            // others.
            certBuilder.
                    addExtension(Extension.authorityKeyIdentifier, false,
                            extUtils.createAuthorityKeyIdentifier(caCert.getPublicKey())).
                    addExtension(Extension.subjectKeyIdentifier, false,
                            extUtils.createSubjectKeyIdentifier(keyPair.getPublic())).
                    addExtension(Extension.basicConstraints, true,
                            new BasicConstraints(false));

            return new JcaX509CertificateConverter().setProvider(BOUNCY_CASTLE_PROVIDER)
                    .getCertificate(certBuilder.build(signerBuilder.build(this.caKeyPair.getPrivate())));
        }
        catch (Exception e) {
            throw new RuntimeException(String.format("Certificate generation for [%s] failed", hostname), e);
        }
    }

    /**
     * Generate keystore entry for a server.
     */
    public void generateKeyStoreEntryForHost(KeyStore keystore, String keystoreAlias, String hostname)
    {
        try {
            // A new key pair of DEFAULT_KEY_LENGTH bits per entry; the chain holds only the leaf,
            // not the CA certificate, so a verifier needs the CA trust store.
            KeyPair keyPair = createRSAKeyPair();
            keystore.setKeyEntry(keystoreAlias, keyPair.getPrivate(), KEY_PASSWORD_FOR_TESTS.toCharArray(), new Certificate [] {
                    issueSignedCertForHost(keyPair, hostname)
            });
        }
        catch (GeneralSecurityException e) {
            throw new RuntimeException(String.format("Certificate generation for [%s] failed", hostname), e);
        }
    }

    private X509Certificate generateCaCert()
    {
        try {
            // Subject and issuer are both CN=ROOT, the serial is notBefore in milliseconds, and
            // basicConstraints true marks it as a CA able to sign the host certificates.
            X509v3CertificateBuilder certBuilder = new JcaX509v3CertificateBuilder(
                    new X500Principal("CN=ROOT"), BigInteger.valueOf(this.notBefore.getTime()), this.notBefore,
                    this.notAfter, new X500Principal("CN=ROOT"), this.caKeyPair.getPublic());
            // Basic constraints is a critical extension
            certBuilder.
                    addExtension(Extension.basicConstraints, true, new BasicConstraints(true));

            return new JcaX509CertificateConverter().setProvider(BOUNCY_CASTLE_PROVIDER)
                    .getCertificate(certBuilder.build(signerBuilder.build(this.caKeyPair.getPrivate())));
        }
        catch (Exception e) {
            throw new RuntimeException("CA Certificate generation failed", e);
        }
    }

    private X500Principal dNameFromHostname(String hostname)
    {
        // For example, host db gives cn=db followed by the fixed suffix; the hostname is used as
        // is, so X500Principal throws IllegalArgumentException when the result does not parse.
        return new X500Principal(String.format("cn=%s%s", hostname, DEFAULT_DN_SUFFIX));
    }
}
