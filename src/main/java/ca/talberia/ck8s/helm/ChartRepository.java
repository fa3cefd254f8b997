/*
 * Holds a Helm repository's URL and name; the constructor takes the URL first, while helm repo add
 * is given the name first.
 */
package ca.talberia.ck8s.helm;

import static java.util.Objects.requireNonNull;

public class ChartRepository {
    private final String repositoryUrl;
    private final String repositoryName;

    public ChartRepository(String repositoryUrl, String repositoryName) {
        this.repositoryUrl = requireNonNull(repositoryUrl, "repositoryUrl is null");
        this.repositoryName = requireNonNull(repositoryName, "repositoryName is null");
    }

    public String getRepositoryUrl() {
        return repositoryUrl;
    }

    public String getRepositoryName() {
        return repositoryName;
    }
}
