/*
 * Provides fluent test assertions against a Helm chart release installed in one Kubernetes
 * namespace, covering pods, scheduling rules, restarts, commands, services, ingresses, secrets,
 * volumes and logs. Most pod checks start from chartPodsByLabels, which narrows a caller's
 * selector to the release's pods, then apply a JUnit or AssertJ check to each pod; an empty match
 * passes those per-pod checks unless the method first demands at least one pod. Every assertion
 * returns the same SELF instance so calls can be chained. Waiting methods wrap an assertion in a
 * Retryer that repeats on AssertionError or a false result until a total time limit passes, then
 * fail with namespace details.
 */
package ca.talberia.ck8s.helm;

import ca.talberia.ck8s.k8s.ExposeType;
import ca.talberia.ck8s.k8s.K8SClientWrapper;
import ca.talberia.ck8s.k8s.KubernetesUtil;
import ca.talberia.ck8s.k8s.connection.ConnectionAddress;
import ca.talberia.ck8s.k8s.connection.ConnectionProvider;

import com.github.rholder.retry.RetryException;
import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.WaitStrategies;
import com.google.common.collect.Iterables;

import io.airlift.log.Logger;
import io.fabric8.kubernetes.api.model.Affinity;
import io.fabric8.kubernetes.api.model.ContainerStatus;
import io.fabric8.kubernetes.api.model.LabelSelector;
import io.fabric8.kubernetes.api.model.LabelSelectorBuilder;
import io.fabric8.kubernetes.api.model.NodeAffinity;
import io.fabric8.kubernetes.api.model.NodeSelectorRequirement;
import io.fabric8.kubernetes.api.model.ObjectMeta;
import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.Secret;
import io.fabric8.kubernetes.api.model.Service;
import io.fabric8.kubernetes.api.model.Toleration;
import io.fabric8.kubernetes.api.model.Volume;
import io.fabric8.kubernetes.api.model.apps.StatefulSet;
import io.fabric8.kubernetes.api.model.apps.StatefulSetList;
import io.fabric8.kubernetes.api.model.extensions.Ingress;
import io.fabric8.kubernetes.assertions.AbstractPodSelectionAssert;
import io.fabric8.kubernetes.assertions.KubernetesNamespaceAssert;
import io.fabric8.kubernetes.assertions.PodLogsAssert;
import io.fabric8.kubernetes.assertions.PodsAssert;

import java.time.Duration;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.http.StatusLine;
import org.assertj.core.api.Assertions;
import org.assertj.core.util.Preconditions;

import static com.github.rholder.retry.StopStrategies.stopAfterDelay;
import static com.github.rholder.retry.WaitStrategies.fixedWait;
import static java.lang.String.format;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Objects.requireNonNull;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * SELF is the concrete subclass type; a subclass passes its own Class so each assertion returns
 * that type and the subclass's extra assertions stay chainable.
 */
public abstract class ChartAssert<SELF extends ChartAssert>
        extends KubernetesNamespaceAssert {

    private static final Logger log = Logger.get(ChartAssert.class);
    /**
     * Label key that chartPodsByLabels adds to every pod selector, with the release name as value,
     * so only this chart's pods match.
     */
    public static final String LABEL_HELM_RELEASE = "helm-release";

    /**
     * Empty selector; passed to chartPodsByLabels it matches on the release label alone. It is one
     * shared, mutable object, so callers must not change it.
     */
    public static final LabelSelector ALL_PODS = new LabelSelector();

    private final ChartAssertable chartAssertable;

    private final K8SClientWrapper kubernetesClient;

    /**
     * This same object typed as SELF, returned by every fluent method.
     */
    private final SELF self;

    protected ChartAssert(ChartAssertable chartAssertable, K8SClientWrapper kubernetesClient, Class<SELF> selfType) {
        // The parent is bound to the release's namespace, so namespace() and the parent's
        // deployment lookups refer to it.
        super(kubernetesClient.getKubernetesClient(), chartAssertable.getNamespace());
        this.chartAssertable = requireNonNull(chartAssertable, "chartAssertable is null");
        this.kubernetesClient = requireNonNull(kubernetesClient, "chartAssertable is null");
        // Throws ClassCastException if selfType is not a type of this instance.
        this.self = selfType.cast(this);
    }

    /**
     * Entry point; uses the client that the assertable itself holds.
     */
    public static RawChartAssert assertThatChart(ChartAssertable chartAssertable) {
        return new RawChartAssert(chartAssertable, chartAssertable.getKubernetesClient());
    }

    /**
     * Returns a Release name associated with the Chart being tested.
     *
     * @return a Release name
     */
    public String releaseName() {
        return this.chartAssertable.getReleaseName();
    }

    protected ChartAssertable getChartInstallation() {
        return this.chartAssertable;
    }

    /**
     * Build {@link PodsAssert} assert for all the pods of chart tested
     */
    public PodsAssert chartPods() {
        return chartPodsByLabels(ALL_PODS);
    }

    /**
     * Build {@link PodsAssert} assert for all the pods found by labelSelector of chart tested
     */
    public PodsAssert chartPodsByLabels(LabelSelector labelSelector) {
        // Builds a new selector that copies the caller's expressions and labels, then adds
        // helm-release set to the release name; because that entry is added last it replaces any
        // helm-release value in the given selector. With ALL_PODS and release "demo" the only
        // criterion is helm-release=demo.
        return new PodsAssert(KubernetesUtil.getPodsByLabels(kubernetesClient, new LabelSelectorBuilder()
                .withMatchExpressions(labelSelector.getMatchExpressions())
                .withMatchLabels(labelSelector.getMatchLabels())
                .addToMatchLabels(LABEL_HELM_RELEASE, this.chartAssertable.getReleaseName()).build()),
                kubernetesClient.getKubernetesClient());
    }

    /**
     * Check that pods found by labelSelector have nodeSelector labels that match specified
     * nodeSelectorEntries
     */
    public SELF assertPodNodeSelectorLabelsContains(LabelSelector podLabelSelector, Map<String, String> nodeSelectorEntries) {
        // Each pod's nodeSelector must hold every given key/value pair, and extra entries are
        // allowed. With no matching pods nothing is checked, so the assertion passes.
        chartPodsByLabels(podLabelSelector).get()
                .forEach(pod -> assertTrue(pod.getSpec().getNodeSelector().entrySet().containsAll(nodeSelectorEntries.entrySet())));
        return this.self;
    }

    /**
     * Check that pods found by labelSelector have tolerations whose keys include all of the specified
     * matchedKeys
     */
    public SELF assertPodTolerationMatchesKeys(LabelSelector podLabelSelector, List<String> matchedKeys) {
        // Only keys are compared, so effects, operators and values are ignored, as are order and
        // duplicates; tolerations with keys [a, b, c] satisfy [c, a].
        assertPodToleration(podLabelSelector, tolerationList -> tolerationList.stream()
                .map(Toleration::getKey)
                .collect(Collectors.toList()).containsAll(matchedKeys));
        return this.self;
    }

    /**
     * Check pods found by labelSelector match tolerationPredicate
     */
    public SELF assertPodToleration(LabelSelector podLabelSelector, Predicate<List<Toleration>> tolerationPredicate) {
        // The predicate gets each pod's toleration list as stored in the spec and is tested once
        // per matching pod.
        chartPodsByLabels(podLabelSelector).get()
                .forEach(pod -> assertTrue(tolerationPredicate.test(pod.getSpec().getTolerations())));
        return this.self;
    }

    /**
     * Get affinity of pods found by labelSelector, get required node affinity condition from it.
     * Get matched keys from expressions include required node affinity condition. Check expectedMatchedKeys match
     * the matched keys
     */
    public SELF assertPodRequiredNodeAffinityMatchesExpressionKeys(LabelSelector podLabelSelector, Collection<String> expectedMatchedKeys) {
        // Keys from all required node selector terms are pooled into one list, so expected keys
        // spread across different terms still pass; operators and values are not read.
        assertPodNodeAffinity(podLabelSelector, nodeAffinity -> {
            List<String> nodeSelectorRequirements = nodeAffinity.getRequiredDuringSchedulingIgnoredDuringExecution().getNodeSelectorTerms()
                    .stream()
                    // Flatten to just nodeSelectorTerm.getMatchExpressions()
                    .flatMap(nodeSelectorTerm -> nodeSelectorTerm.getMatchExpressions().stream())
                    .map(NodeSelectorRequirement::getKey)
                    .collect(Collectors.toList());
            return nodeSelectorRequirements.containsAll(expectedMatchedKeys);
        });
        return this.self;
    }

    /**
     * Get affinity of pods found by labelSelector, get preferred node affinity condition from it.
     * Get matched keys from expressions include preferred node affinity condition. Check expectedMatchedKeys match
     * the matched keys
     */
    public SELF assertPodPreferredNodeAffinityMatchesExpressionKeys(LabelSelector podLabelSelector, Collection<String> expectedMatchedKeys) {
        // Weights are ignored; keys from the match expressions of every preference are pooled
        // before the containsAll check.
        assertPodNodeAffinity(podLabelSelector, nodeAffinity -> {
            List<String> nodeSelectorRequirements = nodeAffinity.getPreferredDuringSchedulingIgnoredDuringExecution().stream()
                    .flatMap(preferredSchedulingTerm -> preferredSchedulingTerm.getPreference().getMatchExpressions().stream())
                    .map(NodeSelectorRequirement::getKey)
                    .collect(Collectors.toList());
            return nodeSelectorRequirements.containsAll(expectedMatchedKeys);
        });
        return this.self;
    }

    /**
     * Check affinity of pods found by labelSelector, get nodeAffinity from it,
     * then check this node affinity match nodeAffinityPredicate
     */
    public SELF assertPodNodeAffinity(LabelSelector podLabelSelector, Predicate<NodeAffinity> nodeAffinityPredicate) {
        // Adapts the node-affinity predicate into a whole-affinity predicate so assertPodAffinity
        // does the pod lookup and per-pod assertion.
        Predicate<Affinity> affinityPredicate = affinity -> {
            NodeAffinity nodeAffinity = affinity.getNodeAffinity();
            return nodeAffinityPredicate.test(nodeAffinity);
        };
        assertPodAffinity(podLabelSelector, affinityPredicate);
        return this.self;
    }

    /**
     * Check affinity of pods found by labelSelector match affinityPredicate
     */
    public SELF assertPodAffinity(LabelSelector podLabelSelector, Predicate<Affinity> affinityPredicate) {
        // The predicate gets each pod's affinity from the spec; as with the other per-pod checks,
        // zero matching pods passes.
        chartPodsByLabels(podLabelSelector).get()
                .forEach(pod -> assertTrue(affinityPredicate.test(pod.getSpec().getAffinity())));
        return this.self;
    }

    public SELF hasChartPodCount(int expected) {
        // Counts only pods carrying this release's label.
        chartPods().hasSize(expected);
        return this.self;
    }

    public SELF hasChartPodCount(LabelSelector labelSelector, int expected) {
        chartPodsByLabels(labelSelector).hasSize(expected);
        return this.self;
    }

    public SELF waitForChartPodCount(LabelSelector labelSelector, int expected, int timeoutSeconds) {
        try {
            // Rechecks the count once a second; a failed hasSize throws AssertionError, which
            // buildRetryer retries, until timeoutSeconds of total time have passed.
            buildRetryer(timeoutSeconds, 1, TimeUnit.SECONDS)
                    .call(() -> {
                        hasChartPodCount(labelSelector, expected);
                        return true;
                    });
        }
        catch (RetryException | ExecutionException e) {
            // A time-out arrives as RetryException and any exception other than AssertionError as
            // ExecutionException; both become an AssertionError with the cause attached.
            throw new AssertionError(String.format("Error waiting for pod count [%d]:", expected), e);
        }
        return this.self;
    }

    public SELF waitForAllStatefulSetsRunning() throws InterruptedException {
        // Lists every StatefulSet in the namespace, not only those of this release.
        StatefulSetList statefulSetList = kubernetesClient.getKubernetesClient().apps()
                .statefulSets()
                .inNamespace(namespace()).list();
        for (StatefulSet statefulSet : statefulSetList.getItems()) {
            // Waits one after another with a fixed 60-second limit each, so the total can reach 60
            // seconds per StatefulSet.
            waitForStatefulSetRunning(statefulSet.getMetadata().getName(), 60);
        }
        return this.self;
    }

    public SELF waitForStatefulSetRunning(String statefulSetName, int secondsTimeout)
            throws InterruptedException {

        // Readiness polling is left to the fabric8 client's waitUntilReady with the given limit.
        kubernetesClient.getKubernetesClient().apps()
                .statefulSets()
                .inNamespace(namespace())
                .withName(statefulSetName).waitUntilReady(secondsTimeout, TimeUnit.SECONDS);
        return this.self;
    }

    public SELF hasDeploymentRunning(String deploymentName) {
        // Uses the default timings of the fabric8 assertion library.
        return hasDeploymentRunning(deploymentName, AbstractPodSelectionAssert.getDefaultNotReadyTimeoutMs(), AbstractPodSelectionAssert.getDefaultReadyPeriodMs());
    }

    public SELF hasDeploymentRunning(String deploymentName, long notReadyTimeoutMS, long readyPeriodMS) {
        try {
            // Pods must become ready within notReadyTimeoutMS and then stay ready for
            // readyPeriodMS.
            deployment(deploymentName).pods().isPodReadyForPeriod(notReadyTimeoutMS, readyPeriodMS);
        }
        catch (AssertionError ex) {
            // Rethrows with a namespace status report as the message and the original failure as
            // the cause, so the report shows why the deployment did not become ready.
            throw new AssertionError(KubernetesUtil.getNamespaceStatusInfo(kubernetesClient, namespace(), true), ex);
        }
        return this.self;
    }

    public SELF assertPodsRestartCount(LabelSelector podLabelSelector, int expectedRestarts) {
        // Compares the summed restarts of all matching containers to an exact value.
        Assertions.assertThat(getPodsRestartCount(podLabelSelector))
                .isEqualTo(expectedRestarts);
        return this.self;
    }

    public SELF assertThatPodsRestartCounterReachValue(LabelSelector podLabelSelector, int expectedRestarts, Duration timeout) {

        // Retries while the summed count is still below the target, polling once a second; a
        // time-out ends in RetryException. Exceptions from the count itself are not retried.
        Retryer<Integer> retryer = RetryerBuilder.<Integer>newBuilder()
                .retryIfResult(result -> result < expectedRestarts)
                .withWaitStrategy(fixedWait(1, TimeUnit.SECONDS))
                .withStopStrategy(stopAfterDelay(timeout.toMillis(), TimeUnit.MILLISECONDS))
                .build();
        try {
            int restartCount = retryer.call(() -> getPodsRestartCount(podLabelSelector));
            // A count that jumps past the target ends the wait but fails: with target 2 and polls
            // of 0, 1, then 3, the third poll returns 3 and raises this error.
            if (restartCount > expectedRestarts) {
                throw new AssertionError(String.format("Restart count [%d] exceeded expected value [%d]", restartCount, expectedRestarts));
            }
        }
        catch (RetryException | ExecutionException e) {
            throw new AssertionError(String.format("Error waiting for restart counts [%d]:", expectedRestarts), e);
        }
        return this.self;
    }

    public int getPodsRestartCount(LabelSelector podLabelSelector) {
        // Sums restart counts over every container status of every matching pod; one pod with
        // containers at 1 and 0 plus another at 2 gives 3.
        return chartPodsByLabels(podLabelSelector).get().stream()
                .map(p -> p.getStatus().getContainerStatuses().stream()
                        .map(ContainerStatus::getRestartCount)
                        .mapToInt(Integer::intValue)
                        .sum())
                .mapToInt(Integer::intValue)
                .sum();
    }

    public SELF assertChartPodsCommandSucceeds(LabelSelector podLabelSelector, Optional<String> containerName, String... command) {
        // Passes when each pod's command output is non-null, so only the presence of a result is
        // checked.
        assertChartPodsCommandOutput(podLabelSelector, containerName, Objects::nonNull, command);
        return this.self;
    }

    public SELF assertChartPodsCommandOutput(LabelSelector podLabelSelector, Optional<String> containerName, Predicate<String> commandOutput, String... command) {
        List<Pod> pods = chartPodsByLabels(podLabelSelector).get();
        // Rejects an empty pod match up front, unlike the predicate-based pod checks, which pass
        // on zero pods.
        Preconditions.checkArgument(pods.size() >= 1, "Provided labels return no pod");
        pods.forEach(pod ->
                assertTrue(commandOutput.test(KubernetesUtil.executeCommandOnPod(kubernetesClient, pod, containerName, command))));
        return this.self;
    }

    /**
     * Check HTTP connection action performed by connectionProvider and returns expected HTTP status code.
     *
     * @param statusCode         response status code
     * @param connectionProvider ConnectionProvider instance
     * @param connectionAction   executes HTTP client action
     */
    public SELF assertHttpRequestStatus(int statusCode, ConnectionProvider connectionProvider,
                                        Function<ConnectionAddress, StatusLine> connectionAction) {
        // Each result's status line must carry the given code, such as 200.
        assertConnectionActionResponse(connectionProvider, connectionAction, r -> r.getStatusCode() == statusCode);
        return this.self;
    }

    /**
     * Check that every result of the connection action performed by connectionProvider matches predicate.
     */
    public <R> SELF assertConnectionActionResponse(ConnectionProvider connectionProvider, Function<ConnectionAddress, R> connectionAction, Predicate<R> predicate) {
        // allMatch on an empty result list returns true, so a provider that yields no results
        // passes.
        assertTrue(connectionProvider.performConnectionAction(connectionAction).stream().allMatch(predicate));
        return this.self;
    }

    public SELF hasChartExposeType(LabelSelector serviceSelector, ExposeType exposeType) {
        // Looks up the service by serviceSelector and compares its type with the service type the
        // expose type maps to.
        Service service = KubernetesUtil.getOnlyServiceByLabels(kubernetesClient, serviceSelector);
        assertEquals(exposeType.getServiceType(), service.getSpec().getType());

        // For ingress exposure the namespace must hold exactly one ingress with one rule, one HTTP
        // path and a backend that names the service found above.
        if (exposeType.isIngress()) {
            List<Ingress> ingresses = kubernetesClient.getKubernetesClient().extensions()
                    .ingresses()
                    .inNamespace(namespace())
                    .list()
                    .getItems();
            // The empty check comes before the size check so each failure case gets its own
            // message.
            assertFalse("No ingress found in namespace", ingresses.isEmpty());

            assertEquals("More than one ingress found in namespace", 1, ingresses.size());

            assertEquals(1, Iterables.getOnlyElement(ingresses).getSpec().getRules().size());
            assertNotNull(Iterables.getOnlyElement(ingresses).getSpec().getRules().get(0).getHttp());
            assertEquals(1, Iterables.getOnlyElement(ingresses).getSpec().getRules().get(0).getHttp().getPaths().size());
            assertNotNull(Iterables.getOnlyElement(ingresses).getSpec().getRules().get(0).getHttp().getPaths().get(0).getBackend());
            assertEquals("Service name for ingress does not match", Iterables.getOnlyElement(ingresses).getSpec().getRules().get(0).getHttp().getPaths().get(0).getBackend().getServiceName(), service.getMetadata().getName());
        }
        return this.self;
    }

    public SELF hasServiceAnnotations(LabelSelector serviceSelector, Map<String, String> annotations) {
        Service service = KubernetesUtil.getOnlyServiceByLabels(kubernetesClient, serviceSelector);
        Map<String, String> serviceAnnotations = service.getMetadata().getAnnotations();
        // Fails when the service has no annotations, even if the expected map is empty.
        Assertions.assertThat(serviceAnnotations).isNotEmpty();
        // Extra annotations on the service are allowed; each expected key must map to the same
        // value.
        Assertions.assertThat(serviceAnnotations).containsAllEntriesOf(Objects.requireNonNull(annotations, "annotations is null"));
        return this.self;
    }

    public SELF hasVolumesCount(LabelSelector podLabelSelector, int expected) {
        List<Pod> pods = chartPodsByLabels(podLabelSelector).get();
        // Demands at least one matching pod, and every one must have exactly the expected number
        // of volumes.
        com.google.common.base.Preconditions.checkArgument(pods.size() >= 1, "Provided labels return no pod");
        pods.forEach(pod -> Assertions.assertThat(pod.getSpec().getVolumes()).hasSize(expected));
        return this.self;
    }

    public SELF hasEmptyDirVolume(LabelSelector podLabelSelector, String volumeName) {
        List<Pod> pods = chartPodsByLabels(podLabelSelector).get();
        com.google.common.base.Preconditions.checkArgument(pods.size() >= 1, "Provided labels return no pod");
        for (Pod pod : pods) {
            List<Volume> volumes = pod.getSpec().getVolumes();
            // Removes, in place from the list held by the pod spec, every volume not named
            // volumeName, so only matches remain.
            volumes.removeIf(volume -> !volume.getName().equals(volumeName));
            // Zero or several remaining volumes fail with IllegalArgumentException rather than an
            // AssertionError.
            Preconditions.checkArgument(volumes.size() == 1, String.format("Volume [%s] not found in pod [%s]", volumeName, pod.getMetadata().getName()));
            // The one remaining volume must be of emptyDir type.
            Assertions.assertThat(volumes.get(0).getEmptyDir()).isNotNull();
        }
        return this.self;
    }

    public SELF hasSecret(String secretName) {
        // A missing secret makes get() return null, which fails here with the secret's name.
        assertNotNull(String.format("Secret with name [%s] not found", secretName),
                kubernetesClient.getKubernetesClient().secrets()
                        .inNamespace(namespace())
                        .withName(secretName)
                        .get());
        return this.self;
    }

    public SELF hasSecretWithValue(String secretName, String key, Predicate<String> value) {
        Secret secret = kubernetesClient.getKubernetesClient().secrets()
                .inNamespace(namespace())
                .withName(secretName)
                .get();
        assertNotNull(String.format("Secret with name [%s] not found", secretName), secret);

        // Secret data values are Base64 text; the decoded bytes are read as UTF-8 before the
        // predicate runs.
        String secretContent = new String(Base64.getDecoder().decode(secret.getData().get(key)), UTF_8);
        assertNotNull(String.format("No data for secret [%s]", secretName), secretContent);
        // The failure message holds the decoded secret content.
        assertTrue(String.format("Check failed on secret content:%n%s%n--", secretContent), value.test(secretContent));
        return this.self;
    }

    public SELF logsContainsTextOnOnlyPod(String containerName, String text) {
        // logs() passes the selector to KubernetesUtil unchanged, without the release label, and
        // requires exactly one matching pod.
        return logsContainsText(ALL_PODS, containerName, text);
    }

    public SELF logsContainsText(LabelSelector podLabelSelector, String containerName, String text) {
        logs(podLabelSelector, containerName)
                .containsText(text);
        return this.self;
    }

    public PodLogsAssert logs(LabelSelector podLabelSelector, String containerName) {
        // Unlike chartPodsByLabels, no helm-release label is added here.
        List<Pod> pods = KubernetesUtil.getPodsByLabels(kubernetesClient, podLabelSelector);
        com.google.common.base.Preconditions.checkArgument(pods.size() >= 1, "Provided labels return no pod");
        // Exactly one pod is required, so logs from several replicas are never merged.
        com.google.common.base.Preconditions.checkArgument(pods.size() == 1, "Provided labels return multiple pods");

        return podLogsAssert(pods.get(0), containerName);
    }

    /**
     * Polls every 2000 ms until the callable passes or waitMilliseconds of total time have
     * elapsed.
     */
    public SELF waitUntilOperationSucceeds(Consumer<SELF> callable, long waitMilliseconds) {
        // default to 2 second interval
        return waitUntilOperationSucceeds(callable, waitMilliseconds, 2000);
    }

    public SELF waitUntilOperationSucceeds(Consumer<SELF> callable, long waitMilliseconds, long intervalMilliseconds) {
        return waitUntilOperationSucceeds(callable, waitMilliseconds, intervalMilliseconds, MILLISECONDS);
    }

    /**
     * Runs callable with this instance until it completes without throwing, or until wait units
     * have elapsed in total, sleeping interval units between attempts.
     */
    public SELF waitUntilOperationSucceeds(Consumer<SELF> callable, long wait, long interval, TimeUnit timeUnit) {
        try {
            buildRetryer(wait, interval, timeUnit).call(() -> {
                try {
                    // Receives the same SELF instance so the callable can chain assertions. An
                    // AssertionError is not an Exception, so it escapes this catch; both it and the
                    // false result drive the retry.
                    callable.accept(self);
                }
                catch (Exception e) {
                    // Checked and runtime exceptions are logged and turned into a false result, so
                    // they cause a retry instead of ending the wait.
                    log.info("Operation did not end successful. Retrying.");
                    return false;
                }

                return true;
            });
        }
        catch (RetryException | ExecutionException e) {
            // fail throws an AssertionError whose message includes the wait value and a namespace
            // status report.
            fail(format("Operation did not end successful after: %s ms %n Debug Info:%n %s", wait,
                    KubernetesUtil.getNamespaceStatusInfo(chartAssertable.getKubernetesClient(),
                            chartAssertable.getNamespace(), true)));
        }
        return this.self;
    }

    /**
     * Shared by the pod-count wait and waitUntilOperationSucceeds; wait and interval use the same
     * unit, so wait 30 with interval 2 in seconds tries about every 2 seconds for 30 seconds.
     */
    private Retryer<Object> buildRetryer(long wait, long interval, TimeUnit timeUnit) {
        // An AssertionError or a false result causes a retry. Other exceptions end the call as
        // ExecutionException. The stop delay is total elapsed time, not a number of attempts.
        return RetryerBuilder.newBuilder()
                .retryIfExceptionOfType(AssertionError.class)
                .retryIfResult(Boolean.FALSE::equals)
                .withWaitStrategy(WaitStrategies.fixedWait(interval, timeUnit))
                .withStopStrategy(StopStrategies.stopAfterDelay(wait, timeUnit))
                .build();
    }

    protected PodLogsAssert podLogsAssert(Pod pod, String containerName) {
        // Logs are keyed namespace/pod/container, such as ns/web-0/app.
        Map<String, String> logs = new HashMap<>();
        ObjectMeta metadata = pod.getMetadata();
        // Without metadata the pod name is unknown, so no log is fetched and the map stays empty.
        if (metadata != null) {
            String name = metadata.getName();
            String key = namespace() + "/" + name + "/" + containerName;
            String log = kubernetesClient.getKubernetesClient()
                    .pods()
                    .inNamespace(namespace())
                    .withName(name)
                    .inContainer(containerName)
                    .getLog(true);
            // A null log leaves the map empty instead of storing a null value.
            if (log != null) {
                logs.put(key, log);
            }
        }
        return new PodLogsAssert(logs, containerName);
    }

    /**
     * Concrete assertion type with no extra checks, returned by assertThatChart.
     */
    public static class RawChartAssert extends ChartAssert<RawChartAssert> {
        protected RawChartAssert(ChartAssertable chartAssertable, K8SClientWrapper kubernetesClient) {
            super(chartAssertable, kubernetesClient, RawChartAssert.class);
        }
    }
}
