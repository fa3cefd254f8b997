/*
 * Tests ChartInstallation by reading the files that the helm command records under
 * HELM_STANDIN_STATE. Each release has one file holding the helm command line and values it was
 * run with, and removing the release deletes that file. The tests cover install with extra files,
 * interceptors and values, then upgrade, and close with and without test.keepResources. They also
 * cover failure on a chart with no Chart.yaml, a chart taken from a repository, and a
 * DeployedChart built from kubeconfig text.
 */
package ca.talberia.ck8s.helm;

import ca.talberia.ck8s.k8s.K8SClientWrapper;
import ca.talberia.ck8s.k8s.KubernetesUtil;
import ca.talberia.ck8s.pki.KeyStoreChartInstallationInterceptor;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * Runs through stubs/run: helm is the stand-in on PATH, the cluster the Kubernetes API stand-in.
 */
public class ChartInstallationTest {

    private final K8SClientWrapper client = new K8SClientWrapper("default");

    /**
     * Creates an otherwise empty chart with a templates directory; passing false leaves out
     * Chart.yaml, which makes the install fail.
     */
    static Path chartDirectory(boolean withChartYaml) throws Exception {
        Path chart = Files.createTempDirectory("chart");
        Files.createDirectories(chart.resolve("templates"));
        if (withChartYaml) {
            Files.writeString(chart.resolve("Chart.yaml"), "apiVersion: v2\nname: demo\nversion: 0.1.0\n");
        }
        return chart;
    }

    /**
     * The record for a release lives at releases, then namespace, then release name, under
     * HELM_STANDIN_STATE.
     */
    static Path releaseRecord(ChartAssertable chart) {
        return Paths.get(System.getenv("HELM_STANDIN_STATE"), "releases", chart.getNamespace(), chart.getReleaseName());
    }

    private boolean namespaceExists(String namespace) {
        return KubernetesUtil.getNamespaceByName(client, namespace).isPresent();
    }

    @Test
    public void installsUpgradesAndRemovesALocalChart() throws Exception {
        Path copiedFile = Files.writeString(Files.createTempFile("copied", ".txt"), "copied content");
        AtomicReference<String> seenInChartCopy = new AtomicReference<>();
        AtomicReference<KeyStore> keyStore = new AtomicReference<>();

        // The checks below show the order of steps. The chart is copied together with the
        // additional files, then the interceptors run on the copy in the order added, so the
        // second can read the keystore the first wrote. Their value changes are applied, and helm
        // install runs with the merged values.
        ChartInstallation installation = ChartInstallation.builder(chartDirectory(true).toString())
                .withGeneratedReleaseName("rel")
                .withGeneratedNamespace("install")
                .withValues(ChartValues.fromYaml("replicas: 2"))
                .withAdditionalFile(Paths.get("files/lines.txt"), "a", "b")
                .withAdditionalFile(Paths.get("files/copied.txt"), copiedFile)
                .addInstallInterceptor(new KeyStoreChartInstallationInterceptor("db"))
                .addInstallInterceptor(context -> {
                    // Inside an interceptor, getChartName is the path of the chart copy, which
                    // holds the keystore and the additional files.
                    Path copy = Paths.get(context.getChartName());
                    try (InputStream in = Files.newInputStream(copy.resolve(KeyStoreChartInstallationInterceptor.KEYSTORE_CHART_FILE_LOCATION))) {
                        // "apiVersion:" is the first 11 characters of Chart.yaml, and appending
                        // the lines file "a\nb" and the copied file gives the value asserted
                        // below.
                        seenInChartCopy.set(Files.readString(copy.resolve("Chart.yaml")).substring(0, 11)
                                + Files.readString(copy.resolve("files/lines.txt")) + Files.readString(copy.resolve("files/copied.txt")));
                        KeyStore loaded = KeyStore.getInstance("jks");
                        loaded.load(in, "prestoRocks15".toCharArray());
                        keyStore.set(loaded);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                    // Appends a line to the values when there are any; "intercepted: true" then
                    // follows "replicas: 2" in the recorded values.
                    context.modifyChartValues(values -> values.map(v -> v.appendYaml("intercepted: true")));
                })
                .setHelmInstallTimeout(Duration.ofSeconds(90))
                .build();

        assertEquals("apiVersion:a\nbcopied content", seenInChartCopy.get());
        List<String> aliases = Collections.list(keyStore.get().aliases());
        // Two CA certificates plus the db key entry make three aliases.
        assertEquals(3, aliases.size());
        assertTrue(aliases.containsAll(List.of("fakelerootx1", "fakeleintermediatex1", "db")));
        assertTrue(keyStore.get().isKeyEntry("db"));
        String hostName = KubernetesUtil.getResourceHostName("db", installation.getReleaseName(), installation.getNamespace());
        // The db certificate's subject CN begins with the host name this release and namespace
        // give the db resource.
        assertTrue(((X509Certificate) keyStore.get().getCertificate("db")).getSubjectX500Principal().getName().startsWith("CN=" + hostName));

        assertTrue(namespaceExists(installation.getNamespace()));
        String record = Files.readString(releaseRecord(installation));
        // The record has to show the 90-second timeout, the path of a copied chart, and a values
        // file holding both the original and the intercepted values.
        assertTrue(record, record.matches("(?s)helm install --timeout=90s " + installation.getReleaseName() + " /\\S+ --namespace "
                + installation.getNamespace() + " -f /\\S+/testing-values.yaml\nreplicas: 2\nintercepted: true\n"));

        installation.upgradeChart(ChartValues.fromYaml("replicas: 3"), Duration.ofSeconds(30));
        record = Files.readString(releaseRecord(installation));
        // An upgrade runs with --install --atomic and the timeout passed here, 30 seconds.
        assertTrue(record, record.startsWith("helm upgrade --install --atomic --timeout=30s " + installation.getReleaseName() + " "));
        assertTrue(record, record.contains("replicas: 3"));

        installation.close();
        // close uninstalls the release and deletes the generated namespace.
        assertFalse(Files.exists(releaseRecord(installation)));
        assertFalse(namespaceExists(installation.getNamespace()));
    }

    @Test
    public void failedInstallThrowsAndLeavesNoNamespace() throws Exception {
        String namespace = KubernetesUtil.generateNamespaceName("failed");
        ChartInstallation.Builder builder = ChartInstallation.builder(chartDirectory(false).toString()).withNamespace(namespace);
        // build throws, and the namespace it would have used is not left behind.
        RuntimeException failure = assertThrows(RuntimeException.class, builder::build);
        assertTrue(failure.getMessage(), failure.getMessage().contains("Chart.yaml file is missing"));
        assertFalse(namespaceExists(namespace));
    }

    @Test
    public void repositoryChartAddsItsRepositoryFirst() throws Exception {
        Chart chart = new Chart("stable/demo", "1.2.3", new ChartRepository("https://charts.example.org", "stable"));
        try (ChartInstallation installation = ChartInstallation.builder(chart).build()) {
            // The repository is registered under its name before the install, and the chart is
            // then installed by name with --version.
            assertEquals("https://charts.example.org\n", Files.readString(Paths.get(System.getenv("HELM_STANDIN_STATE"), "repos", "stable")));
            assertTrue(Files.readString(releaseRecord(installation)).startsWith(
                    "helm install " + installation.getReleaseName() + " stable/demo --namespace " + installation.getNamespace() + " --version 1.2.3\n"));
        }
    }

    @Test
    public void keepResourcesLeavesReleaseAndNamespace() throws Exception {
        ChartInstallation installation = ChartInstallation.builder(chartDirectory(true).toString()).build();
        // Set only around close: the property, even when empty, makes close keep the release and
        // the namespace.
        System.setProperty("test.keepResources", "");
        try {
            installation.close();
        } finally {
            System.clearProperty("test.keepResources");
        }
        assertTrue(Files.exists(releaseRecord(installation)));
        assertTrue(namespaceExists(installation.getNamespace()));
    }

    @Test
    public void deployedChartFromKubeconfigText() throws Exception {
        String namespace = KubernetesUtil.generateNamespaceName("deployed");
        KubernetesUtil.createNamespace(client, namespace);
        DeployedChart deployed = new DeployedChart("web", namespace, Files.readString(Paths.get(System.getenv("KUBECONFIG"))));
        assertEquals("web." + namespace + ".svc.cluster.local", deployed.getHostname());
        assertEquals(namespace, deployed.getKubernetesClient().getKubernetesClient().getNamespace());
        ChartAssert.assertThatChart(deployed).hasChartPodCount(0);
        assertEquals(Optional.empty(), KubernetesUtil.getNamespaceByName(client, "absent"));
    }
}
