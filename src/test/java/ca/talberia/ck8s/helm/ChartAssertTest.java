/*
 * Exercises ChartAssert on a DeployedChart bound to a fresh namespace. Each test creates pods,
 * workloads, services, ingresses, secrets or log files directly through the Kubernetes client. It
 * then checks that the fluent assertions pass on matching objects and throw on mismatches. Pods
 * built by pod() carry the release label, so only pods labelled with RELEASE count as chart pods,
 * and WEB narrows them further by app label. createLater adds a pod from a background thread to
 * test the waiting assertions, and writeLog places container log text where the pod log reads pick
 * it up.
 */
package ca.talberia.ck8s.helm;

import ca.talberia.ck8s.k8s.ExposeType;
import ca.talberia.ck8s.k8s.K8SClientWrapper;
import ca.talberia.ck8s.k8s.KubernetesUtil;

import io.fabric8.kubernetes.api.model.LabelSelector;
import io.fabric8.kubernetes.api.model.PodBuilder;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClientException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.Before;
import org.junit.Test;

import static ca.talberia.ck8s.helm.ChartAssert.assertThatChart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * Runs through stubs/run. The test plays the chart's part: it creates the objects a release would have.
 */
public class ChartAssertTest {

    /**
     * The release name given to every DeployedChart here and put on every pod() in the Helm
     * release label; pods with another value in that label are not chart pods.
     */
    public static final String RELEASE = "rel";
    /**
     * Matches pods labelled app=web, with no match expressions.
     */
    public static final LabelSelector WEB = new LabelSelector(List.of(), Map.of("app", "web"));

    private DeployedChart chart;
    private KubernetesClient k8s;

    /**
     * Runs before each test, so every test starts in its own empty namespace.
     */
    @Before
    public void deployedChartInAFreshNamespace() throws Exception {
        chart = deployedChart("assert");
        k8s = chart.getKubernetesClient().getKubernetesClient();
    }

    /** The release as a suite sees it from its kubeconfig, in a fresh namespace. */
    public static DeployedChart deployedChart(String namespacePrefix) throws Exception {
        // The prefix only seeds the generated name; the namespace must exist before objects are
        // created in it, hence createNamespace through a client bound to default.
        String namespace = KubernetesUtil.generateNamespaceName(namespacePrefix);
        KubernetesUtil.createNamespace(new K8SClientWrapper("default"), namespace);
        // The chart is built from the text of the file named by KUBECONFIG, so its client talks to
        // the same cluster as the suite.
        return new DeployedChart(RELEASE, namespace, Files.readString(Paths.get(System.getenv("KUBECONFIG"))));
    }

    /** A running pod of the release with one ready container "main" that restarted restarts times. */
    public static PodBuilder pod(String name, String app, int restarts) {
        // The test sets the status itself, because the assertions judge pods by it: phase Running,
        // a Ready=True condition, and one ready container status carrying the given restart count.
        return new PodBuilder()
                .withNewMetadata().withName(name).addToLabels("app", app).addToLabels(ChartAssert.LABEL_HELM_RELEASE, RELEASE).endMetadata()
                .withNewSpec().addNewContainer().withName("main").withImage("busybox").endContainer().endSpec()
                .withNewStatus().withPhase("Running")
                .addNewCondition().withType("Ready").withStatus("True").endCondition()
                .addNewContainerStatus().withName("main").withImage("busybox").withReady(true).withRestartCount(restarts).endContainerStatus()
                .endStatus();
    }

    /**
     * Creates the pod after 1.5 seconds on a new thread, so a waiting assertion started right
     * after sees the count rise while it polls. An interrupt skips the creation.
     */
    private void createLater(PodBuilder pod) {
        new Thread(() -> {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                return;
            }
            k8s.pods().create(pod.build());
        }).start();
    }

    private void writeLog(String pod, String text) throws Exception {
        // Logs are files laid out as namespace, pod, then one file per container, here main, under
        // the directory named by POD_LOGS_STANDIN.
        Path log = Paths.get(System.getenv("POD_LOGS_STANDIN"), chart.getNamespace(), pod, "main.log");
        Files.createDirectories(log.getParent());
        Files.writeString(log, text);
    }

    @Test
    public void countsAndWaitsForTheReleasePods() {
        k8s.pods().create(pod("web-0", "web", 0).build());
        // Same app label but a different release value, so this pod is excluded and both counts
        // stay at 1.
        k8s.pods().create(pod("other", "web", 0).editMetadata().addToLabels(ChartAssert.LABEL_HELM_RELEASE, "other").endMetadata().build());
        assertThatChart(chart).hasChartPodCount(1).hasChartPodCount(WEB, 1).chartPods().hasSize(1);

        createLater(pod("web-1", "web", 0));
        // Waits while createLater adds web-1; a limit of 10 leaves room beyond its 1.5-second
        // delay.
        assertThatChart(chart).waitForChartPodCount(WEB, 2, 10);
        // No third pod ever appears, so waiting for 3 fails once its limit of 2 runs out.
        assertThrows(AssertionError.class, () -> assertThatChart(chart).waitForChartPodCount(WEB, 3, 2));
    }

    @Test
    public void retriesUntilTheOperationSucceedsAndDumpsTheNamespaceOnTimeout() throws Exception {
        k8s.pods().create(pod("web-0", "web", 0).build());
        writeLog("web-0", "started\nlast words");
        createLater(pod("web-1", "web", 0));
        // The count check fails until web-1 arrives, and it is repeated within a limit of 10000
        // with a pause of 500 between attempts.
        assertThatChart(chart).waitUntilOperationSucceeds(a -> a.hasChartPodCount(2), 10000, 500);

        // On timeout the message carries a namespace dump: each pod's name and log text, and <<no
        // logs>> for web-1, which has no log file.
        AssertionError timeout = assertThrows(AssertionError.class,
                () -> assertThatChart(chart).waitUntilOperationSucceeds(a -> a.hasChartPodCount(9), 1000, 200));
        assertTrue(timeout.getMessage(), timeout.getMessage().contains("Debug Info")
                && timeout.getMessage().contains("POD: web-0") && timeout.getMessage().contains("last words")
                && timeout.getMessage().contains("<<no logs>>"));
        // An operation that throws something other than an AssertionError still ends in an
        // AssertionError once the time runs out.
        assertThrows(AssertionError.class, () -> assertThatChart(chart).waitUntilOperationSucceeds(a -> {
            throw new IllegalStateException("not yet");
        }, 1000, 200));
    }

    @Test
    public void checksScheduling() {
        // One pod with each kind of constraint: node selector disk=ssd, a toleration keyed
        // dedicated, a required node affinity on zone and a preferred one on gpu.
        k8s.pods().create(pod("web-0", "web", 0).editSpec()
                .addToNodeSelector("disk", "ssd")
                .addNewToleration().withKey("dedicated").withOperator("Exists").endToleration()
                .withNewAffinity().withNewNodeAffinity()
                .withNewRequiredDuringSchedulingIgnoredDuringExecution().addNewNodeSelectorTerm()
                .addNewMatchExpression().withKey("zone").withOperator("Exists").endMatchExpression()
                .endNodeSelectorTerm().endRequiredDuringSchedulingIgnoredDuringExecution()
                .addNewPreferredDuringSchedulingIgnoredDuringExecution().withWeight(1).withNewPreference()
                .addNewMatchExpression().withKey("gpu").withOperator("Exists").endMatchExpression()
                .endPreference().endPreferredDuringSchedulingIgnoredDuringExecution()
                .endNodeAffinity().endAffinity().endSpec().build());

        assertThatChart(chart)
                .assertPodNodeSelectorLabelsContains(WEB, Map.of("disk", "ssd"))
                .assertPodTolerationMatchesKeys(WEB, List.of("dedicated"))
                .assertPodRequiredNodeAffinityMatchesExpressionKeys(WEB, List.of("zone"))
                .assertPodPreferredNodeAffinityMatchesExpressionKeys(WEB, List.of("gpu"))
                .assertPodAffinity(WEB, affinity -> affinity.getPodAntiAffinity() == null);
        assertThrows(AssertionError.class, () -> assertThatChart(chart).assertPodNodeSelectorLabelsContains(WEB, Map.of("disk", "hdd")));
        assertThrows(AssertionError.class, () -> assertThatChart(chart).assertPodTolerationMatchesKeys(WEB, List.of("spot")));
        // Required and preferred affinity are checked separately: gpu is only preferred and zone
        // only required, so swapping them fails.
        assertThrows(AssertionError.class, () -> assertThatChart(chart).assertPodRequiredNodeAffinityMatchesExpressionKeys(WEB, List.of("gpu")));
        assertThrows(AssertionError.class, () -> assertThatChart(chart).assertPodPreferredNodeAffinityMatchesExpressionKeys(WEB, List.of("zone")));
    }

    @Test
    public void sumsRestartsOverPods() {
        k8s.pods().create(pod("web-0", "web", 1).build());
        k8s.pods().create(pod("web-1", "web", 2).build());
        // Restart counts are summed over the matching pods: 1 + 2 = 3.
        assertEquals(3, assertThatChart(chart).getPodsRestartCount(WEB));
        assertThatChart(chart)
                .assertPodsRestartCount(WEB, 3)
                .assertThatPodsRestartCounterReachValue(WEB, 3, Duration.ofSeconds(2));
        // A target of 2 fails even though the sum of 3 is higher, so the counter has to equal the
        // value, not merely pass it.
        assertThrows(AssertionError.class, () -> assertThatChart(chart).assertThatPodsRestartCounterReachValue(WEB, 2, Duration.ofSeconds(2)));
    }

    @Test
    public void checksVolumes() {
        k8s.pods().create(pod("web-0", "web", 0).editSpec()
                .addNewVolume().withName("cache").withNewEmptyDir().endEmptyDir().endVolume()
                .addNewVolume().withName("config").withNewConfigMap().withName("web").endConfigMap().endVolume()
                .endSpec().build());
        // Both volumes count, but only cache is an emptyDir.
        assertThatChart(chart).hasVolumesCount(WEB, 2).hasEmptyDirVolume(WEB, "cache");
        assertThrows(AssertionError.class, () -> assertThatChart(chart).hasEmptyDirVolume(WEB, "config"));
        // A volume name that is not in the pod is an argument error, not a failed assertion.
        assertThrows(IllegalArgumentException.class, () -> assertThatChart(chart).hasEmptyDirVolume(WEB, "absent"));
    }

    @Test
    public void waitsForWorkloads() throws Exception {
        // The status is set to 1 ready out of 1 replica, so the StatefulSet counts as running at
        // once.
        k8s.apps().statefulSets().createNew().withNewMetadata().withName("db").endMetadata()
                .withNewSpec().withReplicas(1).endSpec().withNewStatus().withReplicas(1).withReadyReplicas(1).endStatus().done();
        assertThatChart(chart).waitForStatefulSetRunning("db", 5).waitForAllStatefulSetsRunning();

        k8s.apps().deployments().createNew().withNewMetadata().withName("api").endMetadata()
                .withNewSpec().withReplicas(1).withNewSelector().addToMatchLabels("app", "api").endSelector().endSpec().done();
        k8s.pods().create(pod("api-0", "api", 0).build());
        // The deployment is judged by the pods its selector app=api matches, here the ready pod
        // api-0.
        assertThatChart(chart).hasDeploymentRunning("api", 5000, 1000);

        k8s.apps().deployments().createNew().withNewMetadata().withName("stuck").endMetadata()
                .withNewSpec().withReplicas(1).withNewSelector().addToMatchLabels("app", "stuck").endSelector().endSpec().done();
        // The pod's only condition, Ready, is set to False, so the deployment never counts as
        // running, and the failure message dumps the namespace, naming stuck-0.
        k8s.pods().create(pod("stuck-0", "stuck", 0).editStatus().editFirstCondition().withStatus("False").endCondition().endStatus().build());
        AssertionError notReady = assertThrows(AssertionError.class, () -> assertThatChart(chart).hasDeploymentRunning("stuck", 2000, 500));
        assertTrue(notReady.getMessage(), notReady.getMessage().contains("POD: stuck-0"));
    }

    @Test
    public void runsCommandsInPods() {
        k8s.pods().create(pod("web-0", "web", 0).build());
        assertThatChart(chart)
                .assertChartPodsCommandOutput(WEB, Optional.empty(), "hello from web\n"::equals, "echo", "hello from", "web")
                .assertChartPodsCommandSucceeds(WEB, Optional.of("main"), "true");
        // Output on stderr makes the command fail with the client's exception rather than with an
        // AssertionError.
        assertThrows(KubernetesClientException.class,
                () -> assertThatChart(chart).assertChartPodsCommandSucceeds(WEB, Optional.empty(), "sh", "-c", "echo oops >&2"));
        // A selector that matches no pod is an argument error.
        assertThrows(IllegalArgumentException.class,
                () -> assertThatChart(chart).assertChartPodsCommandSucceeds(new LabelSelector(List.of(), Map.of("app", "none")), Optional.empty(), "true"));
    }

    @Test
    public void readsLogs() throws Exception {
        k8s.pods().create(pod("web-0", "web", 0).build());
        writeLog("web-0", "server ready");
        // logsContainsTextOnOnlyPod and logs(WEB, ...) work on a single pod; once web-1 is added,
        // logs throws IllegalArgumentException.
        assertThatChart(chart).logsContainsText(WEB, "main", "ready").logsContainsTextOnOnlyPod("main", "server").logs(WEB, "main").containsText("server ready");
        assertThrows(AssertionError.class, () -> assertThatChart(chart).logsContainsText(WEB, "main", "crashed"));

        k8s.pods().create(pod("web-1", "web", 0).build());
        assertThrows(IllegalArgumentException.class, () -> assertThatChart(chart).logs(WEB, "main"));
    }

    @Test
    public void checksServicesAndIngress() {
        k8s.services().createNew().withNewMetadata().withName("web").addToLabels("app", "web").addToAnnotations("team", "a").endMetadata()
                .withNewSpec().withType("ClusterIP").endSpec().done();
        // A ClusterIP service whose app label matches the selector gives CLUSTER_IP, and its
        // annotations are compared as a map.
        assertThatChart(chart).hasChartExposeType(WEB, ExposeType.CLUSTER_IP).hasServiceAnnotations(WEB, Map.of("team", "a"));
        assertThrows(AssertionError.class, () -> assertThatChart(chart).hasChartExposeType(WEB, ExposeType.INGRESS));
        assertThrows(AssertionError.class, () -> assertThatChart(chart).hasServiceAnnotations(WEB, Map.of("team", "b")));

        createIngress(k8s, "web", "web.example.org", "/app", 80);
        // Once an ingress routes to service web, the expose type for WEB becomes INGRESS.
        assertThatChart(chart).hasChartExposeType(WEB, ExposeType.INGRESS);
        createIngress(k8s, "second", "second.example.org", "/", 80);
        // A second ingress in the namespace, routing to a different service, makes the INGRESS
        // check fail again.
        assertThrows(AssertionError.class, () -> assertThatChart(chart).hasChartExposeType(WEB, ExposeType.INGRESS));
    }

    /** One rule with one path whose backend is the service of the same name. */
    public static void createIngress(KubernetesClient k8s, String name, String host, String path, int port) {
        // Builds the ingress in the extensions API group, with a backend given as service name and
        // port.
        k8s.extensions().ingresses().createNew().withNewMetadata().withName(name).endMetadata()
                .withNewSpec().addNewRule().withHost(host).withNewHttp().addNewPath().withPath(path)
                .withNewBackend().withServiceName(name).withNewServicePort(port).endBackend()
                .endPath().endHttp().endRule().endSpec().done();
    }

    @Test
    public void checksSecrets() {
        // The secret's values are given as plain strings, and hasSecretWithValue tests the stored
        // value with the predicate.
        KubernetesUtil.createStringSecret(chart.getKubernetesClient(), chart.getNamespace(), "creds", Map.of("password", "p4ss"));
        assertThatChart(chart).hasSecret("creds").hasSecretWithValue("creds", "password", "p4ss"::equals);
        assertThrows(AssertionError.class, () -> assertThatChart(chart).hasSecretWithValue("creds", "password", "other"::equals));
        assertThrows(AssertionError.class, () -> assertThatChart(chart).hasSecret("missing"));
    }
}
