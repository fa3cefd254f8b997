/*
 * Installs a Helm chart when the object is built and removes it again on close, running the helm
 * command line through executeCommand. The Builder gathers the chart, release name, namespace,
 * values, extra files, interceptors and timeout. build() passes them to the constructor, which
 * adds the chart repository when one is set and then deploys. Each deploy, first or upgrade, opens
 * a ChartInstallationContext temp directory, lets every interceptor adjust it, and runs the helm
 * command it builds. Removal runs helm delete, then closes the NamespaceCreator, and logs failures
 * rather than throwing them.
 */
package ca.talberia.ck8s.helm;

import ca.talberia.ck8s.TempDirectoryFile;
import ca.talberia.ck8s.k8s.K8SClientWrapper;
import ca.talberia.ck8s.k8s.KubernetesUtil;
import ca.talberia.ck8s.k8s.NamespaceCreator;

import io.airlift.log.Logger;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import static ca.talberia.ck8s.CommandLineUtils.executeCommand;
import static java.util.Objects.requireNonNull;

public class ChartInstallation
        implements ChartAssertable {

    private static final Logger log = Logger.get(ChartInstallation.class);

    private final Chart chart;
    private final String releaseName;
    private final NamespaceCreator namespaceCreator;
    private final List<ChartAdditionalFile> additionalFiles;
    private final List<ChartInstallationInterceptor> installInterceptors;
    /**
     * When true, the deploy log line also prints the values YAML.
     */
    private final boolean printValues;

    /**
     * Deployment happens inside the constructor, so a returned instance is already installed, and
     * a failed install surfaces from the constructor. installChart must stay last, because
     * deployChart reads additionalFiles, installInterceptors and printValues, which are set just
     * before it.
     */
    protected ChartInstallation(Chart chart, String releaseName, String namespace, Optional<ChartValues> values, List<ChartAdditionalFile> additionalFiles,
            List<ChartInstallationInterceptor> installInterceptors, Optional<Duration> helmInstallTimeout, boolean printValues) throws IOException {
        this.namespaceCreator = new NamespaceCreator(requireNonNull(namespace, "namespace is null"));
        this.chart = requireNonNull(chart, "chart is null");
        this.releaseName = requireNonNull(releaseName, "releaseName is null");
        // The repository is added and the local index refreshed before any install, so helm can
        // resolve a repository chart by its name.
        if (chart.getRepository().isPresent()) {
            addRepository(chart.getRepository().get());
        }
        this.additionalFiles = requireNonNull(additionalFiles, "additionalFiles is null");
        this.installInterceptors = requireNonNull(installInterceptors, "installInterceptors is null");
        this.printValues = printValues;

        installChart(requireNonNull(values, "values is null"), requireNonNull(helmInstallTimeout, "helmInstallTimeout is null"));
    }

    @Override
    public String getReleaseName() {
        return releaseName;
    }

    @Override
    public String getNamespace() {
        return namespaceCreator.getNamespace();
    }

    public Chart getChart() {
        return chart;
    }

    @Override
    public K8SClientWrapper getKubernetesClient() {
        return namespaceCreator.getKubernetesClient();
    }

    @Override
    public void close() {
        // Any value of this property, even an empty one, leaves the release and namespace in
        // place.
        if (System.getProperty("test.keepResources") != null) {
            log.info("Skipping removal of chart [%s] with release name [%s], namespace [%s]", chart, releaseName, namespaceCreator.getNamespace());
        } else {
            purgeChart();
        }
    }

    private void addRepository(ChartRepository chartRepository) {
        // helm repo add takes the repository name first and the URL second.
        executeCommand("helm", "repo", "add", chartRepository.getRepositoryName(), chartRepository.getRepositoryUrl()).waitForSuccess();
        executeCommand("helm", "repo", "update").waitForSuccess();
    }

    /**
     * Only the initial install takes the builder's timeout; an empty Optional adds no flag,
     * leaving helm's own default.
     */
    private void installChart(Optional<ChartValues> values, Optional<Duration> timeout)
            throws IOException {
        requireNonNull(timeout, "timeout is null");
        deployChart(values, false, timeout);
    }

    /**
     * Without a timeout no --timeout flag is added, so helm's default applies.
     */
    public void upgradeChart(ChartValues values)
            throws IOException {
        deployChart(Optional.of(values), true, Optional.empty());
    }

    public void upgradeChart(ChartValues values, Duration timeout)
            throws IOException {
        requireNonNull(timeout, "timeout is null");
        deployChart(Optional.of(values), true, Optional.of(timeout));
    }

    /**
     * Install and upgrade both go through here; upgrade selects helm upgrade --install --atomic
     * instead of helm install.
     */
    private void deployChart(Optional<ChartValues> values, boolean upgrade, Optional<Duration> timeout)
            throws IOException {
        // The context's temporary directory lives for this one command only and is closed
        // afterwards, so every deploy makes a fresh copy of the local chart and values.
        try (ChartInstallationContext installationContext = new ChartInstallationContext(this, values, additionalFiles)) {
            // Interceptors run in the order they were added and before the command is built, so
            // values or files they change take part in this deploy.
            for (ChartInstallationInterceptor interceptor : installInterceptors) {
                interceptor.apply(installationContext);
            }

            // The suffix stays empty unless values are present and printValues is set; the values
            // shown are the ones passed in here.
            log.info(
                    "%s chart [%s] with release name [%s] in namespace[%s] %s",
                    upgrade ? "Upgrading" : "Installing",
                    chart.getName(),
                    releaseName,
                    getNamespace(),
                    values.filter((v) -> printValues).map((v) -> String.format("and values.yaml: {%n%s%n}", v.getYaml())).orElse("")
            );

            // The callback given to waitForSuccess receives the exit code and error message, and
            // removes the release and namespace through purgeChart.
            executeCommand(installationContext.buildDeployCommand(upgrade, timeout))
                    .waitForSuccess((exitCode, errorMessage) -> purgeChart());
        }
    }

    private void purgeChart() {
        try {
            log.info("Removing chart [%s] with release name [%s]", chart.getName(), releaseName);
            // Wrapping namespaceCreator.close as a Closeable makes the namespace step run after
            // helm delete even when that command throws.
            try (Closeable ignored = namespaceCreator::close) {
                executeCommand("helm", "delete", releaseName, "--namespace", namespaceCreator.getNamespace()).waitForSuccess();
            }
        }
        catch (Exception e) {
            // Any failure is only logged, so close() and the deploy-failure callback get no
            // exception from this method.
            log.warn(e, "Failed to remove chart[%s] with release name [%s]", chart.getName(), releaseName);
        }
    }

    public static Builder builder(String chart) {
        return new Builder(new Chart(chart));
    }

    public static Builder builder(Chart chart) {
        return new Builder(chart);
    }

    /**
     * Collects the settings for one installation. Names left unset default to generated ones with
     * an empty prefix, and values, timeout and printValues default to absent or off.
     */
    public static class Builder {
        private final Chart chart;
        private String releaseName = KubernetesUtil.generateReleaseName("");
        private String namespace = KubernetesUtil.generateNamespaceName("");
        private Optional<ChartValues> values = Optional.empty();
        private final List<ChartAdditionalFile> additionalFiles = new ArrayList<>();
        private final List<ChartInstallationInterceptor> installInterceptors = new ArrayList<>();
        private Optional<Duration> helmInstallTimeout = Optional.empty();
        private boolean printValuesEnabled;

        public Builder(Chart chart) {
            this.chart = requireNonNull(chart, "chart is null");
        }

        public Builder withReleaseName(String releaseName) {
            this.releaseName = requireNonNull(releaseName, "releaseName is null");
            return this;
        }

        public Builder withGeneratedReleaseName(String releasePrefix) {
            this.releaseName = KubernetesUtil.generateReleaseName(releasePrefix);
            return this;
        }

        public Builder withValues(ChartValues values) {
            this.values = Optional.of(requireNonNull(values, "values is null"));
            return this;
        }

        public Builder withNamespace(String namespace) {
            this.namespace = requireNonNull(namespace, "namespace is null");
            return this;
        }

        public Builder withGeneratedNamespace(String namespacePrefix) {
            this.namespace = KubernetesUtil.generateNamespaceName(namespacePrefix);
            return this;
        }

        /**
         * Each call adds one more file, built from the given lines for chartDirLocation, which is
         * handed to the context of every deploy.
         */
        public Builder withAdditionalFile(Path chartDirLocation, String... fileContentLines) {
            additionalFiles.add(new ChartAdditionalFile(
                    requireNonNull(chartDirLocation, "chartDirLocation is null"),
                    new TempDirectoryFile(requireNonNull(fileContentLines, "fileContentLines is null"))
            ));
            return this;
        }

        /**
         * Same as the line-based variant, but the content comes from an existing file.
         */
        public Builder withAdditionalFile(Path chartDirLocation, Path sourceFile) {
            additionalFiles.add(new ChartAdditionalFile(
                    requireNonNull(chartDirLocation, "chartDirLocation is null"),
                    new TempDirectoryFile(requireNonNull(sourceFile, "sourceFile is null"))
            ));
            return this;
        }

        /**
         * Interceptors accumulate and are applied in insertion order on every deploy, upgrades
         * included.
         */
        public Builder addInstallInterceptor(ChartInstallationInterceptor installInterceptor) {
            installInterceptors.add(requireNonNull(installInterceptor, "installHook is null"));
            return this;
        }

        /**
         * Applies only to the initial install; upgrades take their own timeout argument.
         */
        public Builder setHelmInstallTimeout(Duration timeout) {
            helmInstallTimeout = Optional.of(requireNonNull(timeout, "timeout is null"));
            return this;
        }

        public Builder printValues() {
            this.printValuesEnabled = true;
            return this;
        }

        /**
         * Each call constructs a new ChartInstallation and so runs a new helm install with the
         * current settings.
         */
        public ChartInstallation build()
                throws IOException {
            return new ChartInstallation(chart, releaseName, namespace, values, additionalFiles, installInterceptors, helmInstallTimeout, printValuesEnabled);
        }
    }
}
