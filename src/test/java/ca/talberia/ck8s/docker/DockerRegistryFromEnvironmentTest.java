/*
 * Checks that the registry credentials, the secrets region and the repository prefix come from the
 * environment and system properties set for this execution, and that the credentials flow into
 * chart values.
 */
package ca.talberia.ck8s.docker;

import ca.talberia.ck8s.aws.SecretRetriever;
import ca.talberia.ck8s.helm.ChartValues;

import com.amazonaws.regions.Regions;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Runs in its own surefire execution, whose environment sets DOCKER_REGISTRY_USER=robot and
 * DOCKER_REGISTRY_PASSWORD=s3cret, and -Dtest.awsSecretsRegion=eu-west-1.
 */
public class DockerRegistryFromEnvironmentTest {

    @Test
    public void credentialsComeFromTheEnvironment() {
        DockerRegistry registry = DockerUtil.getDockerRegistry();
        assertEquals("harbor.registry.example", registry.getName());
        assertEquals("robot", registry.getCredentials().getUsername());
        assertEquals("s3cret", registry.getCredentials().getPassword());
        assertTrue(ChartValues.empty().withDockerCredentials().getYaml().contains("username: \"robot\""));
    }

    @Test
    public void secretsRegionComesFromTheProperty() {
        assertEquals(Regions.EU_WEST_1, SecretRetriever.AWS_TESTING_SECRETS_DEFAULT_REGION);
    }

    @Test
    public void repositoryPrefixComesFromThePropertyOrTheDefault() {
        // Without the property, the prefix is the registry name followed by one path segment.
        assertEquals("harbor.registry.example/myco/nginx", DockerUtil.getDockerRepository("nginx"));
        // The property replaces the whole prefix, registry included. It is cleared in finally so
        // that later tests see the default again.
        System.setProperty("test.dockerRepository", "localhost:5000");
        try {
            assertEquals("localhost:5000/nginx", DockerUtil.getDockerRepository("nginx"));
        } finally {
            System.clearProperty("test.dockerRepository");
        }
    }
}
