package ca.talberia.ck8s.k8s.connection;

import ca.talberia.ck8s.pki.CertGenerator;
import ca.talberia.ck8s.pki.KeyStoreUtil;

import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class HttpRequestActionTest
{
    @Test
    public void getWithParametersHeadersAndTargetHost()
            throws Exception
    {
        try (EchoServer server = new EchoServer(null)) {
            String content = HttpRequestAction.builderForHttpResponseContent()
                    .withPath("/echo")
                    .addParameter("q", "a b")
                    .addHeader("X-Test", "1")
                    .withTargetHost("virtual.example.org")
                    .build()
                    .apply(server.getAddress());
            assertEquals("GET /echo?q=a+b host=virtual.example.org auth=null type=null test=1 body=", content);

            Header[] headers = HttpRequestAction.builderForHttpResponseHeaders().withPath("/echo").build().apply(server.getAddress());
            assertTrue(Arrays.stream(headers).anyMatch(header -> header.getName().equalsIgnoreCase("X-Echo")));
        }
    }

    @Test
    public void postsJson()
            throws Exception
    {
        try (EchoServer server = new EchoServer(null)) {
            String content = HttpRequestAction.builderForHttpResponseContent()
                    .methodPost()
                    .withPath("/echo")
                    .addJsonEntity("{\"a\":1}")
                    .build()
                    .apply(server.getAddress());
            assertTrue(content, content.startsWith("POST /echo?null") && content.endsWith("type=application/json; charset=UTF-8 test=null body={\"a\":1}"));
        }
    }

    @Test
    public void basicAuthAnswersTheChallengeAndPreemptiveAuthSendsItFirst()
            throws Exception
    {
        try (EchoServer server = new EchoServer(null)) {
            assertEquals(401, HttpRequestAction.builderForHttpResponseStatusLine().withPath("/secure").build()
                    .apply(server.getAddress()).getStatusCode());

            server.secureHits.set(0);
            assertEquals(200, HttpRequestAction.builderForHttpResponseStatusLine().withPath("/secure")
                    .withBasicAuth("user", "pass").build()
                    .apply(server.getAddress()).getStatusCode());
            assertEquals(2, server.secureHits.get());

            server.secureHits.set(0);
            String content = HttpRequestAction.builderForHttpResponseContent().withPath("/secure")
                    .withBasicAuth("user", "pass").withPreemptiveAuth().build()
                    .apply(server.getAddress());
            assertTrue(content, content.contains("auth=Basic dXNlcjpwYXNz"));
            assertEquals(1, server.secureHits.get());

            assertThrows(RuntimeException.class, () -> HttpRequestAction.builderForHttpResponseStatusLine().withPath("/secure")
                    .withPreemptiveAuth().build().apply(server.getAddress()));
        }
    }

    @Test
    public void redirectsAreFollowedUnlessDisabled()
            throws Exception
    {
        try (EchoServer server = new EchoServer(null)) {
            assertEquals(200, HttpRequestAction.builderForHttpResponseStatusLine().withPath("/redirect").build()
                    .apply(server.getAddress()).getStatusCode());
            assertEquals(302, HttpRequestAction.builderForHttpResponseStatusLine().withPath("/redirect").disableRedirects().build()
                    .apply(server.getAddress()).getStatusCode());
        }
    }

    @Test
    public void httpsNeedsTrustAndAMatchingHostnameUnlessRelaxed()
            throws Exception
    {
        KeyStore keyStore = KeyStoreUtil.emptyKeyStore();
        CertGenerator.getInstance().generateKeyStoreEntryForHost(keyStore, "server", "other.example.org");
        KeyManagerFactory keyManagerFactory = KeyStoreUtil.getKeyManagerFactoryInstance();
        keyManagerFactory.init(keyStore, CertGenerator.KEY_PASSWORD_FOR_TESTS.toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagerFactory.getKeyManagers(), null, null);

        try (EchoServer server = new EchoServer(sslContext)) {
            // not issued by a trusted CA
            assertThrows(RuntimeException.class, () -> HttpRequestAction.builderForHttpResponseStatusLine().withHttps()
                    .allowingSslHostnameMismatch().build().apply(server.getAddress()));
            // issued for another host name
            assertThrows(RuntimeException.class, () -> HttpRequestAction.builderForHttpResponseStatusLine().withHttps()
                    .disableSslCertVerification().build().apply(server.getAddress()));
            assertEquals(200, HttpRequestAction.builderForHttpResponseStatusLine().withHttps()
                    .disableSslCertVerification().allowingSslHostnameMismatch().withPath("/echo").build()
                    .apply(server.getAddress()).getStatusCode());
        }
    }
}
