/*
 * Immutable username and password pair that Jackson builds through the annotated constructor from
 * the "username" and "password" properties of the parsed YAML or JSON. A missing or null property
 * fails construction at the requireNonNull checks.
 */
package ca.talberia.ck8s.yaml;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * A username and password pair, read from a secret's YAML or JSON text.
 */
public class CredentialsSecret {

    private final String username;
    private final String password;

    @JsonCreator
    public CredentialsSecret(@JsonProperty("username") String username, @JsonProperty("password") String password) {
        this.username = Objects.requireNonNull(username, "username is null");
        this.password = Objects.requireNonNull(password, "password is null");
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
