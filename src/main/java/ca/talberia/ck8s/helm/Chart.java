/*
 * Describes a Helm chart by name, with an optional version and an optional repository. The
 * convenience constructors delegate to the Optional-based one, and through them a repository can
 * be given only together with a version.
 */
package ca.talberia.ck8s.helm;

import java.util.Objects;
import java.util.Optional;

public class Chart {

    private final String name;
    private final Optional<String> version;
    private final Optional<ChartRepository> repository;

    public Chart(String name) {
        this(name, Optional.empty(), Optional.empty());
    }

    /**
     * A null version throws here rather than giving an empty version; use the one-argument form
     * when there is no version.
     */
    public Chart(String name, String version) {
        this(name, Optional.of(Objects.requireNonNull(version, "version is null")), Optional.empty());
    }

    public Chart(String name, String version, ChartRepository repository) {
        this(
                name,
                Optional.of(Objects.requireNonNull(version, "version is null")),
                Optional.of(Objects.requireNonNull(repository, "repository is null")));
    }

    /**
     * No argument may be null; pass Optional.empty() for an absent version or repository.
     */
    public Chart(String name, Optional<String> version, Optional<ChartRepository> repository) {
        this.name = Objects.requireNonNull(name, "name us null");
        this.version = Objects.requireNonNull(version, "version is null");
        this.repository = Objects.requireNonNull(repository, "repository is null");
    }

    public String getName() {
        return name;
    }

    public Optional<String> getVersion() {
        return version;
    }

    public Optional<ChartRepository> getRepository() {
        return repository;
    }
}
