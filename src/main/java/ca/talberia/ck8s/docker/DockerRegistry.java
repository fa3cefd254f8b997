/*
 * Pairs a Docker registry name with its credentials. Both are required, and the constructor throws
 * NullPointerException with a message when either one is null.
 */
package ca.talberia.ck8s.docker;

import ca.talberia.ck8s.yaml.CredentialsSecret;

import java.util.Objects;

public class DockerRegistry {

    private final String name;
    private final CredentialsSecret credentials;

    public DockerRegistry(String name, CredentialsSecret credentials) {
        this.name = Objects.requireNonNull(name, "name is null");
        this.credentials = Objects.requireNonNull(credentials, "credentials is null");
    }

    public String getName() {
        return name;
    }

    public CredentialsSecret getCredentials() {
        return credentials;
    }
}
