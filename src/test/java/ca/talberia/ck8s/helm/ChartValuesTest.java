package ca.talberia.ck8s.helm;

import ca.talberia.ck8s.docker.DockerRegistry;
import ca.talberia.ck8s.yaml.CredentialsSecret;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class ChartValuesTest {

    @After
    public void clearProperties() {
        System.clearProperty(ChartValues.NODE_SELECTOR_PROPERTY);
        System.clearProperty("test.domainName");
        System.clearProperty("test.dockerRepository");
    }

    @Test
    public void buildsYamlFromLinesAndParameters() {
        ChartValues values = ChartValues.empty()
                .appendYaml("replicas: 2")
                .withParameter("image.tag", "1.0")
                .withImageDockerRepository("nginx")
                .withInitImageDockerRepository("busybox");
        assertEquals(String.join("\n",
                "replicas: 2",
                "image:",
                "  tag: 1.0",
                "image:",
                "  repository: harbor.registry.example/myco/nginx",
                "initImage:",
                "  repository: harbor.registry.example/myco/busybox"), values.getYaml());
        assertEquals("a: 1\nb: 2", ChartValues.fromYaml("a: 1").appendYaml("b: 2").getYaml());
    }

    @Test
    public void nodeSelectorComesFromTheProperty() {
        ChartValues values = ChartValues.fromYaml("a: 1");
        assertSame(values, values.withNodeSelector());

        System.setProperty(ChartValues.NODE_SELECTOR_PROPERTY, "pool:a:b");
        assertEquals("a: 1\n  nodeSelector:\n    pool: a:b", values.withNodeSelector(2).getYaml());
    }

    @Test
    public void dockerCredentialsDomainAndCertSecret() {
        ChartValues values = ChartValues.empty()
                .withDockerCredentials(new DockerRegistry("registry.example", new CredentialsSecret("u", "p")));
        assertEquals(String.join("\n",
                "registryCredentials:",
                "  enabled: true",
                "  registry: \"registry.example\"",
                "  username: \"u\"",
                "  password: \"p\""), values.getYaml());

        assertEquals("testing.myco.org", ChartValues.getDomainName());
        System.setProperty("test.domainName", "other.example");
        assertEquals("other.example", ChartValues.getDomainName());
        assertEquals("wildcard-cert-tls", ChartValues.getCertSecretName());
    }
}
