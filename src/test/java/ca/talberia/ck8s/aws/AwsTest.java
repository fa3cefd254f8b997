/*
 * Tests the AWS helpers against a JSON state written before the class runs. SecretRetriever reads
 * plain, YAML and JSON secrets. DockerUtil takes the registry credentials from a secret when no
 * environment variables supply them. Route53Checker waits until a host resolves on every
 * nameserver of its hosted zone. An IngressConnection reaches an echo server through an ingress
 * host that is added to the DNS hosts file.
 */
package ca.talberia.ck8s.aws;

import ca.talberia.ck8s.docker.DockerUtil;
import ca.talberia.ck8s.helm.ChartAssertTest;
import ca.talberia.ck8s.helm.ChartValues;
import ca.talberia.ck8s.k8s.K8SClientWrapper;
import ca.talberia.ck8s.k8s.KubernetesUtil;
import ca.talberia.ck8s.k8s.connection.EchoServer;
import ca.talberia.ck8s.k8s.connection.HttpRequestAction;
import ca.talberia.ck8s.k8s.connection.IngressConnection;
import ca.talberia.ck8s.yaml.CredentialsSecret;

import com.google.common.base.Throwables;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.junit.BeforeClass;
import org.junit.Test;

import software.amazon.awssdk.services.secretsmanager.model.ResourceNotFoundException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * Runs through stubs/run: the AWS stand-in answers from $AWS_STANDIN_STATE, dnsmasq and this JVM
 * resolve the names listed in $DNS_STANDIN_HOSTS.
 */
public class AwsTest
{
    /**
     * Writes the state once for the class: four secrets, one of them the registry credentials, and
     * one hosted zone with two nameservers, which is where the "2 servers" in the message below
     * comes from.
     */
    @BeforeClass
    public static void awsState()
            throws Exception
    {
        Files.writeString(Paths.get(System.getenv("AWS_STANDIN_STATE")), String.join("\n",
                "{\"secrets\": {",
                "  \"plain\": \"just text\",",
                "  \"yaml\": \"username: u\\npassword: p\",",
                "  \"json\": \"{\\\"username\\\": \\\"j\\\", \\\"password\\\": \\\"k\\\"}\",",
                "  \"myco/cft/harbor_credentials\": \"username: harbor\\npassword: pw\"},",
                " \"hostedZones\": [{\"id\": \"Z1\", \"name\": \"testing.myco.org.\", \"nameServers\": [\"127.0.0.1\", \"localhost\"]}]}"));
    }

    /**
     * Appends instead of overwriting, so the records added by earlier tests stay resolvable.
     */
    private static void addDnsRecord(String host)
            throws Exception
    {
        Files.writeString(Paths.get(System.getenv("DNS_STANDIN_HOSTS")), "127.0.0.1 " + host + "\n", StandardOpenOption.APPEND);
    }

    @Test
    public void readsSecretsAndCredentials()
    {
        assertEquals("just text", SecretRetriever.getSecretString("plain"));
        CredentialsSecret yaml = SecretRetriever.getCredentialsSecret("yaml");
        assertEquals("u:p", yaml.getUsername() + ":" + yaml.getPassword());
        CredentialsSecret json = SecretRetriever.getCredentialsSecret("json");
        assertEquals("j:k", json.getUsername() + ":" + json.getPassword());

        // The plain secret is neither credentials YAML nor JSON, so parsing fails. The failure's
        // whole stack trace must not contain the secret's text, so parse errors do not expose
        // secret values.
        RuntimeException invalid = assertThrows(RuntimeException.class, () -> SecretRetriever.getCredentialsSecret("plain"));
        assertFalse(Throwables.getStackTraceAsString(invalid), Throwables.getStackTraceAsString(invalid).contains("just text"));
        // A missing secret surfaces as the SDK's own ResourceNotFoundException.
        assertThrows(ResourceNotFoundException.class, () -> SecretRetriever.getSecretString("absent"));
    }

    @Test
    public void dockerCredentialsComeFromTheAwsSecretWithoutEnvironment()
    {
        assertEquals("harbor", DockerUtil.getDockerRegistry().getCredentials().getUsername());
        // The credentials read from the secret reach the chart values as a quoted password field.
        assertTrue(ChartValues.empty().withDockerCredentials().getYaml().contains("password: \"pw\""));
    }

    @Test
    public void waitsForTheRecordOnEveryNameserverOfTheZone()
            throws Exception
    {
        // Adds the record after 2 seconds, so the first lookups miss and the wait below has to
        // keep retrying until the record appears.
        new Thread(() -> {
            try {
                Thread.sleep(2000);
                addDnsRecord("late.testing.myco.org");
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
        assertTrue(Route53Checker.waitForDnsRecord("late.testing.myco.org", "testing.myco.org", 20));

        // With no record ever added, the wait throws once its limit of 1 passes, and the message
        // names how many nameservers of the zone were asked.
        RuntimeException never = assertThrows(RuntimeException.class, () -> Route53Checker.waitForDnsRecord("never.testing.myco.org", "testing.myco.org", 1));
        assertEquals("DNS record for never.testing.myco.org not found in 2 servers", never.getMessage());
        // A domain with no matching hosted zone fails with an AssertionError rather than a
        // RuntimeException.
        AssertionError noZone = assertThrows(AssertionError.class, () -> Route53Checker.waitForDnsRecord("a.other.example", "other.example", 1));
        assertTrue(noZone.getMessage(), noZone.getMessage().startsWith("Hosted zone for domain other.example not found"));
    }

    @Test
    public void ingressHostIsWaitedForThroughRoute53AndReached()
            throws Exception
    {
        // The namespace is created through a client bound to default, and a second client is then
        // bound to the new namespace to hold the ingress.
        String namespace = KubernetesUtil.generateNamespaceName("dns");
        KubernetesUtil.createNamespace(new K8SClientWrapper("default"), namespace);
        K8SClientWrapper client = new K8SClientWrapper(namespace);
        // The ingress routes its host and path / to service shop on port 80, and the DNS record
        // added next makes that host resolve.
        ChartAssertTest.createIngress(client.getKubernetesClient(), "shop", "shop.testing.myco.org", "/", 80);
        addDnsRecord("shop.testing.myco.org");

        try (EchoServer application = new EchoServer(null)) {
            IngressConnection ingress = new IngressConnection(client, "shop", application.getPort());
            String content = ingress.performConnectionAction(HttpRequestAction.builderForHttpResponseContent().withIngress(ingress).withPath("echo").build()).get(0);
            // The echo reply begins with the request line it received and the Host header, which
            // shows the request went through the ingress host to path echo.
            assertTrue(content, content.startsWith("GET /echo?null host=shop.testing.myco.org "));
        }
    }
}
