/*
 * Prepares one helm deploy inside a temporary directory whose name starts with chart-install-. The
 * constructor resolves the chart argument, copying a local chart into the directory, and then
 * writes the additional files. Interceptors may then replace the values through modifyChartValues,
 * before buildDeployCommand assembles the argument list and writes the values file.
 */
package ca.talberia.ck8s.helm;

import ca.talberia.ck8s.TempDirectory;
import ca.talberia.ck8s.TempDirectoryFile;

import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import static java.util.Objects.requireNonNull;

public class ChartInstallationContext
        extends TempDirectory {
    private final ChartInstallation chartInstallation;
    private final String chartName;
    /**
     * Not final, because interceptors replace it through modifyChartValues.
     */
    private Optional<ChartValues> chartValues;

    public ChartInstallationContext(ChartInstallation chartInstallation, Optional<ChartValues> chartValues, List<ChartAdditionalFile> additionalFiles)
            throws IOException {
        super("chart-install-");
        this.chartInstallation = requireNonNull(chartInstallation, "chartInstallation is null");
        this.chartValues = requireNonNull(chartValues, "chartValues is null");
        // Resolved before the additional files are written, so a local chart's copy is already in
        // the directory by then.
        this.chartName = resolveInstalledChartName();

        requireNonNull(additionalFiles, "additionalFiles is null")
                .forEach(this::writeAdditionalFile);
    }

    /**
     * A repository chart is referenced by its name. Otherwise the name is read as a local path,
     * e.g. charts/web; that directory is copied here and the temp directory path becomes the chart
     * argument.
     */
    private String resolveInstalledChartName() {
        Chart chart = chartInstallation.getChart();
        if (chart.getRepository().isPresent()) {
            return chart.getName();
        }

        copyDirectory(Paths.get(chart.getName()));
        return getPath().toString();
    }

    public String getChartName() {
        return chartName;
    }

    public ChartInstallation getChartInstallation() {
        return chartInstallation;
    }

    public void modifyChartValues(Function<Optional<ChartValues>, Optional<ChartValues>> chartValuesModification) {
        // The function receives the current Optional and may return empty, in which case no -f
        // values file is passed.
        this.chartValues = chartValuesModification.apply(chartValues);
    }

    public void writeAdditionalFile(ChartAdditionalFile additionalFile) {
        additionalFile.writeTo(this);
    }

    /**
     * Example: an install with a 90 s timeout, release r, namespace ns, version 1.2 and values
     * gives helm install --timeout=90s r <chart> --namespace ns --version 1.2 -f
     * <dir>/testing-values.yaml.
     */
    public List<String> buildDeployCommand(boolean upgrade, Optional<Duration> timeout) {
        ImmutableList.Builder<String> installCommand = ImmutableList.<String>builder().add("helm");

        if (upgrade) {
            installCommand
                    .add("upgrade")
                    .add("--install")
                    .add("--atomic");
        } else {
            installCommand.add("install");
        }

        if (timeout.isPresent()) {
            // getSeconds drops the fraction, so a 1500 ms timeout becomes --timeout=1s.
            installCommand.add("--timeout=" + timeout.get().getSeconds() + "s");
        }

        installCommand
                .add(chartInstallation.getReleaseName())
                .add(chartName)
                .add("--namespace")
                .add(chartInstallation.getNamespace());

        chartInstallation.getChart().getVersion().ifPresent(
                (value) -> {
                    installCommand.add("--version");
                    installCommand.add(value);
                }
        );

        if (chartValues.isPresent()) {
            installCommand.add("-f");
            // The YAML is written when the command is built, after the interceptors have run, so
            // it holds their changes.
            installCommand.add(writeFile(Paths.get("testing-values.yaml"), new TempDirectoryFile(chartValues.get().getYaml())).toString());
        }

        return installCommand.build();
    }
}
