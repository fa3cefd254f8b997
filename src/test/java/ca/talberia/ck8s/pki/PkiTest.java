package ca.talberia.ck8s.pki;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class PkiTest {

    private final CertGenerator generator = CertGenerator.getInstance();

    @Test
    public void issuesHostCertificatesThatVerifyAgainstTheCa() throws Exception {
        KeyPair keyPair = CertGenerator.createRSAKeyPair();
        X509Certificate host = generator.issueSignedCertForHost(keyPair, "web.example.org");
        host.verify(generator.getCaCert().getPublicKey());
        host.checkValidity();
        assertEquals(generator.getCaCert().getSubjectX500Principal(), host.getIssuerX500Principal());
        assertTrue(host.getSubjectX500Principal().getName().startsWith("CN=web.example.org,OU=eng"));

        X509Certificate selfSigned = generator.generateSelfSignedCertForHost("self.example.org");
        assertEquals(selfSigned.getSubjectX500Principal(), selfSigned.getIssuerX500Principal());
        selfSigned.verify(generator.getCaCert().getPublicKey());
    }

    @Test
    public void writesKeyStoreEntriesPemAndTrustStore() throws Exception {
        KeyStore keyStore = KeyStoreUtil.emptyKeyStore();
        generator.generateKeyStoreEntryForHost(keyStore, "db", "db.example.org");
        assertTrue(keyStore.getKey("db", CertGenerator.KEY_PASSWORD_FOR_TESTS.toCharArray()) instanceof PrivateKey);
        keyStore.getCertificate("db").verify(generator.getCaCert().getPublicKey());

        assertTrue(generator.getCaCertAsPem().startsWith("-----BEGIN CERTIFICATE-----"));
        assertTrue(generator.getPrivateKeyAsPem().startsWith("-----BEGIN RSA PRIVATE KEY-----"));

        KeyStore trustStore = KeyStore.getInstance("jks");
        trustStore.load(new ByteArrayInputStream(Base64.getDecoder().decode(generator.getCaTrustStoreAsBase64("changeit"))), "changeit".toCharArray());
        assertEquals(generator.getCaCert(), trustStore.getCertificate("ca"));
    }

    @Test
    public void compoundTrustAddsCertificateAuthoritiesToTheJvmDefaults() throws Exception {
        X509Certificate host = generator.issueSignedCertForHost(CertGenerator.createRSAKeyPair(), "web.example.org");
        X509Certificate[] chain = {host, generator.getCaCert()};

        X509TrustManager staging = CompoundTrustCaSSLContextProvider.letsEncryptStagingTrustSSLContextProvider().getTrustManager();
        assertThrows(CertificateException.class, () -> staging.checkServerTrusted(chain, "RSA"));
        assertTrue(List.of(staging.getAcceptedIssuers()).contains(CompoundTrustCaSSLContextProvider.letsEncryptFakeRootX1Cert));
        assertTrue(staging.getAcceptedIssuers().length > 2);

        X509TrustManager withCa = new CompoundTrustCaSSLContextProvider.Builder()
                .addCertificateAuthority(generator.getCaCert())
                .build()
                .getTrustManager();
        withCa.checkServerTrusted(chain, "RSA");
    }

    @Test
    public void stagingKeystoreHoldsTheRootAndIntermediate() throws Exception {
        KeyStore keyStore = CompoundTrustCaSSLContextProvider.letsEncryptStagingCAKeystore();
        assertEquals(2, keyStore.size());
        Certificate intermediate = keyStore.getCertificate("FakeLEIntermediateX1");
        intermediate.verify(keyStore.getCertificate("FakeLERootX1").getPublicKey());
    }

    @Test
    public void keyStoreUtilFactoriesServeTheGeneratedStores() throws Exception {
        TrustManagerFactory trustManagerFactory = KeyStoreUtil.getTrustManagerFactoryInstance();
        assertEquals(TrustManagerFactory.getDefaultAlgorithm(), trustManagerFactory.getAlgorithm());
        trustManagerFactory.init(generator.getCaTrustStore());
        X509Certificate host = generator.issueSignedCertForHost(CertGenerator.createRSAKeyPair(), "web.example.org");
        ((X509TrustManager) trustManagerFactory.getTrustManagers()[0]).checkServerTrusted(new X509Certificate[] {host}, "RSA");

        KeyStore keyStore = KeyStoreUtil.emptyKeyStore();
        generator.generateKeyStoreEntryForHost(keyStore, "web", "web.example.org");
        KeyManagerFactory keyManagerFactory = KeyStoreUtil.getKeyManagerFactoryInstance();
        keyManagerFactory.init(keyStore, CertGenerator.KEY_PASSWORD_FOR_TESTS.toCharArray());
        assertEquals("web", ((X509KeyManager) keyManagerFactory.getKeyManagers()[0]).chooseServerAlias("RSA", null, null));
    }
}
