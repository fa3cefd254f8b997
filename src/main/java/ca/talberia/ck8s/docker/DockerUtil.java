/*
 * Supplies Docker registry and image repository settings. The registry pairs a fixed host with
 * credentials from environment variables, or from SecretRetriever when the user variable is unset.
 * Repository names come from a system property, with the fixed host plus prefix as the default.
 */
package ca.talberia.ck8s.docker;

import ca.talberia.ck8s.aws.SecretRetriever;
import ca.talberia.ck8s.yaml.CredentialsSecret;

import java.util.Objects;
import java.util.Optional;

public final class DockerUtil {

    private static final String DOCKER_REGISTRY_URL = "harbor.registry.example";
    private static final String DOCKER_REPOSITORY_PREFIX = "myco";
    private static final String AWS_DOCKER_REGISTRY_SECRET_NAME = "myco/cft/harbor_credentials";
    private static final String ENV_DOCKER_REGISTRY_USER = "DOCKER_REGISTRY_USER";
    private static final String ENV_DOCKER_REGISTRY_PASSWORD = "DOCKER_REGISTRY_PASSWORD";
    private static final String DOCKER_REPOSITORY_PROPERTY = "test.dockerRepository";

    private DockerUtil() {
        // no instances
    }

    public static DockerRegistry getDockerRegistry() {
        // orElseGet keeps the SecretRetriever lookup lazy, so it runs only when the environment
        // gives no user.
        return new DockerRegistry(
                DOCKER_REGISTRY_URL,
                getCredentialsFromEnv().orElseGet(DockerUtil::getCredentialsSecretFromAws)
        );
    }

    private static CredentialsSecret getCredentialsSecretFromAws() {
        return SecretRetriever.getCredentialsSecret(AWS_DOCKER_REGISTRY_SECRET_NAME);
    }

    /**
     * Only DOCKER_REGISTRY_USER decides the source. If the user is set but the password is not,
     * the method throws instead of falling back.
     */
    private static Optional<CredentialsSecret> getCredentialsFromEnv() {
        return Optional
                .ofNullable(System.getenv(ENV_DOCKER_REGISTRY_USER))
                .map(user -> new CredentialsSecret(
                        user,
                        Objects.requireNonNull(
                                System.getenv(ENV_DOCKER_REGISTRY_PASSWORD),
                                String.format("Env. variable[%s] is null", ENV_DOCKER_REGISTRY_PASSWORD)
                        )
                ));
    }

    /**
     * For example, with the property unset and imageName "app", the result is
     * harbor.registry.example/myco/app.
     */
    public static String getDockerRepository(String imageName) {
        return new StringBuilder(
                System.getProperty(DOCKER_REPOSITORY_PROPERTY, DOCKER_REGISTRY_URL + "/" + DOCKER_REPOSITORY_PREFIX)
        )
                .append("/")
                .append(imageName)
                .toString();
    }
}
