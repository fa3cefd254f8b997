/*
 * Static helpers over K8SClientWrapper for test-style cluster work: building service host names,
 * dumping pod status and log tails, finding pods, services and namespaces by label or name,
 * running a command in a pod, generating length-checked random names, and creating namespaces and
 * secrets. Each helper fetches the client through getKubernetesClient at call time, so it always
 * uses the wrapper's current, periodically rebuilt client. Lookups that must match exactly one
 * object fail through JUnit assertions. Command execution hands output streams to the client and
 * blocks on a latch-based listener until the exec WebSocket reports a failure or closes.
 */
package ca.talberia.ck8s.k8s;

import ca.talberia.ck8s.Utils;

import io.airlift.log.Logger;
import io.fabric8.kubernetes.api.model.ContainerStatus;
import io.fabric8.kubernetes.api.model.LabelSelector;
import io.fabric8.kubernetes.api.model.Namespace;
import io.fabric8.kubernetes.api.model.NamespaceBuilder;
import io.fabric8.kubernetes.api.model.ObjectMeta;
import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.PodList;
import io.fabric8.kubernetes.api.model.SecretBuilder;
import io.fabric8.kubernetes.api.model.Service;
import io.fabric8.kubernetes.client.KubernetesClientException;
import io.fabric8.kubernetes.client.dsl.ExecListener;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;

import okhttp3.Response;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.collect.Iterables.getOnlyElement;
import static java.lang.String.format;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static java.util.Objects.isNull;
import static java.util.Objects.requireNonNull;
import static java.util.stream.Collectors.joining;
import static java.util.stream.Collectors.toList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public final class KubernetesUtil
{
    /**
     * Upper bounds on the length of generated release and namespace names; the public prefix
     * limits below are derived from them.
     */
    private static final int MAX_RELEASE_NAME_LENGTH = 53;
    private static final int MAX_NAMESPACE_LENGTH = 63;

    /**
     * Characters reserved for the random suffix in generated names, which also puts a '-' after the prefix.
     * For example, release prefixes may be up to 42 characters (53 - 10 - 1) and namespace prefixes up to 52 (63 - 10 - 1).
     */
    private static final int NAMES_SUFFIX_LENGTH = 10;

    /**
     * Public so callers can check a prefix up front; generateReleaseName and generateNamespaceName
     * reject anything longer with IllegalArgumentException.
     */
    public static final int MAX_RELEASE_PREFIX_LENGTH = MAX_RELEASE_NAME_LENGTH - NAMES_SUFFIX_LENGTH - 1;
    public static final int MAX_NAMESPACE_PREFIX_LENGTH = MAX_NAMESPACE_LENGTH - NAMES_SUFFIX_LENGTH - 1;

    /**
     * WebSocket close code for normal closure; onClose treats any higher code as a failed
     * execution.
     */
    private static final int WEB_SOCKET_STATUS_CODE_OK = 1000;
    private static final Logger log = Logger.get(KubernetesUtil.class);

    private KubernetesUtil()
    {
    }

    /**
     * Builds the in-cluster DNS name of a Service, e.g. ("db", "rel", "ns") gives
     * "db-rel.ns.svc.cluster.local"; any null argument throws NullPointerException naming it.
     */
    public static String getResourceHostName(String resourceName, String releaseName, String namespaceName)
    {
        return format("%s-%s.%s.svc.cluster.local", requireNonNull(resourceName, "resourceName is null"), requireNonNull(releaseName, "releaseName is null"), requireNonNull(namespaceName, "namespaceName is null"));
    }

    /**
     * Produces a readable dump of every pod in the given namespace, which may differ from the
     * wrapper's own namespace, and optionally adds the log tail of each init and regular
     * container. A namespace with no pods yields an empty string.
     */
    public static String getNamespaceStatusInfo(K8SClientWrapper client, String namespace, boolean includeLogs)
    {
        StringBuilder info = new StringBuilder();

        PodList deploymentPods = client.getKubernetesClient().pods().inNamespace(namespace).list();
        for (Pod pod : deploymentPods.getItems()) {
            info.append("\nPOD: ")
                    .append(pod.getMetadata().getName())
                    .append("\n--\n")
                    .append(pod.getStatus().toString().replace("),", "),\n"))
                    .append("\n--\n");

            if (includeLogs) {
                info.append("Init Container logs:\n");
                for (ContainerStatus containerStatus : pod.getStatus().getInitContainerStatuses()) {
                    writeContainerStatus(client, namespace, info, pod, containerStatus);
                }

                info.append("Container logs:\n");
                for (ContainerStatus containerStatus : pod.getStatus().getContainerStatuses()) {
                    writeContainerStatus(client, namespace, info, pod, containerStatus);
                }
            }
        }

        return info.toString();
    }

    /**
     * Appends one container's name, state and image, then the last 2000 characters of its log,
     * always ending with a "--" separator line.
     */
    private static void writeContainerStatus(K8SClientWrapper client, String namespace, StringBuilder info, Pod pod, ContainerStatus containerStatus)
    {
        info.append(" - ").append(containerStatus.getName()).append("\n");
        info.append("   - State: ").append(containerStatus.getState()).append("\n");
        info.append("   - Image: ").append(containerStatus.getImage()).append("\n");
        info.append("   - Log ends with:\n--\n ... ");
        try {
            // Inside this block, log is the container's log text and shadows the class's Logger
            // field.
            String log = client.getKubernetesClient().pods().inNamespace(namespace).withName(pod.getMetadata().getName())
                    .inContainer(containerStatus.getName())
                    .getLog(true);
            // Keeps only the tail: a 5000-character log starts at index 3000, while a
            // 500-character log gives max(-1500, 0) = 0 and is kept whole.
            info.append(log.substring(Integer.max(log.length() - 2000, 0)));
        } catch (KubernetesClientException e) {
            info.append("<<no logs>>");
        }
        info.append("\n--\n");
    }

    /**
     * Returns names of non-deleted pods with matching labels.
     * Pod in deletion phase is returned by API so these elements should be excluded.
     */
    public static List<String> getPodNamesByLabels(K8SClientWrapper client, LabelSelector labelSelector)
    {
        // Filters the result of getPodsByLabels, keeping only pods whose metadata has no deletion
        // timestamp.
        return getPodsByLabels(client, labelSelector).stream()
                .filter(pod -> isNull(pod.getMetadata().getDeletionTimestamp()))
                .map(pod -> pod.getMetadata().getName())
                .collect(toList());
    }

    /**
     * Lists in the namespace the wrapper was built with, since no inNamespace is applied here, and
     * includes pods already being deleted.
     */
    public static List<Pod> getPodsByLabels(K8SClientWrapper client, LabelSelector labelSelector)
    {
        return client.getKubernetesClient().pods().withLabelSelector(labelSelector).list().getItems();
    }

    public static Service getOnlyServiceByLabels(K8SClientWrapper client, LabelSelector serviceSelector)
    {
        // Both checks throw AssertionError; testing emptiness first gives a specific message for
        // zero matches, and after both pass getOnlyElement cannot fail.
        List<Service> services = getServicesByLabels(client, serviceSelector);
        assertFalse("Provided labels returns no service", services.isEmpty());
        assertEquals("Provided labels returns more than one service", 1L, services.size());
        return getOnlyElement(services);
    }

    public static Pod getOnlyPodByLabels(K8SClientWrapper client, LabelSelector podSelector)
    {
        // Same exactly-one rule as getOnlyServiceByLabels, but counts pods that are being deleted
        // too, because it uses the unfiltered list.
        List<Pod> pods = getPodsByLabels(client, podSelector);
        assertFalse("Provided labels returns no pod", pods.isEmpty());
        assertEquals("Provided labels returns more than one pod", 1L, pods.size());
        return getOnlyElement(pods);
    }

    public static List<Service> getServicesByLabels(K8SClientWrapper client, LabelSelector labelSelector)
    {
        // Scoped to the wrapper's namespace, like getPodsByLabels.
        return client.getKubernetesClient().services().withLabelSelector(labelSelector).list().getItems();
    }

    /**
     * Runs a command in the pod's own namespace, taken from its metadata, and blocks until the
     * exec session ends. An absent container name is passed as null to the client. Any byte
     * written to stderr counts as failure and throws KubernetesClientException holding both
     * streams; otherwise the stdout text is logged and returned.
     */
    public static String executeCommandOnPod(K8SClientWrapper client, Pod pod, Optional<String> containerName, String... command)
    {
        WaitForExecutionK8SExecListener execListener = new WaitForExecutionK8SExecListener();

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ByteArrayOutputStream error = new ByteArrayOutputStream();

        ObjectMeta metadata = pod.getMetadata();
        // Stdout and stderr are collected in memory and only read once the listener has released
        // the latch.
        client.getKubernetesClient().pods().inNamespace(metadata.getNamespace())
                .withName(metadata.getName())
                .inContainer(containerName.orElse(null))
                .writingOutput(output)
                .writingError(error)
                .usingListener(execListener)
                .exec(command);

        // Must precede reading the buffers, otherwise output could still be arriving; it also
        // rethrows a failure recorded by the listener.
        execListener.await();
        List<String> commandArray = asList(command);

        // Failure is judged by stderr content, not by the command's exit status, so a successful
        // command that writes warnings still throws.
        if (error.size() > 0) {
            throw new KubernetesClientException(format("Executing Pod[%s] command[%s] failed with:%nOutput:%n%s%n--%nError:%n%s%n--",
                    metadata.getName(),
                    commandArray.stream().collect(joining(" ")),
                    byteArrayOutputStreamToString(output),
                    byteArrayOutputStreamToString(error)
            ));
        } else {
            String commandResponse = byteArrayOutputStreamToString(output);
            log.info("Command[%s] result:%n%s%n--", commandArray.stream().collect(joining(" ")), commandResponse);
            return commandResponse;
        }
    }

    private static String byteArrayOutputStreamToString(ByteArrayOutputStream stream)
    {
        // Decodes the collected bytes as UTF-8.
        return stream.toString(UTF_8);
    }

    /**
     * With a 63-character limit and 10 reserved characters plus a separator, a 52-character prefix
     * is accepted and a 53-character one throws IllegalArgumentException; a null prefix throws
     * NullPointerException from length().
     */
    public static String generateNamespaceName(String namespacePrefix)
    {
        checkArgument(namespacePrefix.length() <= MAX_NAMESPACE_PREFIX_LENGTH,
                format("namespacePrefix '%s' too long (max %d characters)", namespacePrefix, MAX_NAMESPACE_PREFIX_LENGTH));

        return Utils.randomString(namespacePrefix, NAMES_SUFFIX_LENGTH);
    }

    /**
     * Same scheme with the release limit: prefixes up to 42 characters pass and 43 or more throw
     * IllegalArgumentException.
     */
    public static String generateReleaseName(String releasePrefix)
    {
        checkArgument(releasePrefix.length() <= MAX_RELEASE_PREFIX_LENGTH,
                format("releasePrefix '%s' too long (max %d characters)", releasePrefix, MAX_RELEASE_PREFIX_LENGTH));

        return Utils.randomString(releasePrefix, NAMES_SUFFIX_LENGTH);
    }

    /**
     * Creates a namespace carrying only a name; a null name throws before any request is sent.
     */
    public static void createNamespace(K8SClientWrapper kubernetesClient, String namespaceName)
    {
        kubernetesClient
                .getKubernetesClient()
                .namespaces()
                .create(new NamespaceBuilder()
                        .withNewMetadata()
                        .withName(requireNonNull(namespaceName, "namespaceName is null"))
                        .endMetadata()
                        .build());
    }

    /**
     * Lists all namespaces and matches the exact name on the client side, returning empty when
     * none matches; the result may still be in the Terminating phase.
     */
    public static Optional<Namespace> getNamespaceByName(K8SClientWrapper kubernetesClient, String namespace)
    {
        return kubernetesClient.getKubernetesClient().namespaces().list().getItems().stream()
                .filter(n -> n.getMetadata().getName().equals(namespace))
                .findFirst();
    }

    /**
     * Stores plain-text values in stringData, which the API server base64-encodes into data. All
     * keys and values are null-checked while the builder is filled, so a null throws before
     * anything is created. An empty map creates a secret with no entries.
     */
    public static void createStringSecret(K8SClientWrapper kubernetesClient, String namespaceName, String secretName, Map<String, String> keyValues)
    {
        SecretBuilder secretBuilder = new SecretBuilder()
                .withNewMetadata()
                .withName(requireNonNull(secretName, "secretName is null"))
                .endMetadata();
        for (Map.Entry<String, String> entry : keyValues.entrySet()) {
            secretBuilder.addToStringData(requireNonNull(entry.getKey(), "key is null"), requireNonNull(entry.getValue(), "value is null"));
        }
        kubernetesClient.getKubernetesClient().secrets().inNamespace(requireNonNull(namespaceName, "namespaceName is null"))
                .withName(secretName)
                .create(secretBuilder.build());
    }

    /**
     * Unlike createStringSecret, values go into the data field unchanged, so each one must already
     * be base64-encoded.
     */
    public static void createSecret(K8SClientWrapper kubernetesClient, String namespaceName, String secretName, Map<String, String> keyToBase64EncodedValue)
    {
        SecretBuilder secretBuilder = new SecretBuilder()
                .withNewMetadata()
                .withName(requireNonNull(secretName, "secretName is null"))
                .endMetadata();
        for (Map.Entry<String, String> entry : keyToBase64EncodedValue.entrySet()) {
            secretBuilder.addToData(requireNonNull(entry.getKey(), "key is null"), requireNonNull(entry.getValue(), "value is null"));
        }
        kubernetesClient.getKubernetesClient().secrets().inNamespace(requireNonNull(namespaceName, "namespaceName is null"))
                .withName(secretName)
                .create(secretBuilder.build());
    }

    /**
     * Creates a secret of type kubernetes.io/tls, which requires the tls.crt and tls.key entries,
     * from PEM text given as plain strings.
     */
    public static void createTlsSecret(K8SClientWrapper kubernetesClient, String namespaceName, String secretName, String certificate, String key)
    {
        kubernetesClient
                .getKubernetesClient()
                .secrets()
                .inNamespace(requireNonNull(namespaceName, "namespaceName is null"))
                .withName(secretName)
                .create(new SecretBuilder()
                        .withNewMetadata()
                        .withName(requireNonNull(secretName, "secretName is null"))
                        .endMetadata()
                        .withType("kubernetes.io/tls")
                        .addToStringData("tls.crt", requireNonNull(certificate, "certificate is null"))
                        .addToStringData("tls.key", requireNonNull(key, "key is null"))
                        .build());
    }

    /**
     * Turns the asynchronous exec callbacks into a blocking wait: the single-count latch is
     * released by whichever of onFailure or onClose fires, and any failure is kept for await to
     * rethrow. Releasing the latch after writing executionFailure makes that write visible to the
     * thread returning from await.
     */
    private static class WaitForExecutionK8SExecListener
            implements ExecListener
    {
        private final CountDownLatch execLatch = new CountDownLatch(1);
        private Throwable executionFailure = null;

        /**
         * Blocks until the session fails or closes; interruption becomes a RuntimeException, and a
         * recorded failure becomes a KubernetesClientException wrapping its cause.
         */
        public void await()
        {
            try {
                execLatch.await();
            } catch (InterruptedException e) {
                throw new RuntimeException("Execution latch interrupted", e);
            }

            if (executionFailure != null) {
                throw new KubernetesClientException("Failed to execute command", executionFailure);
            }
        }

        @Override
        public void onOpen(Response response)
        {
        }

        @Override
        public void onFailure(Throwable t, Response response)
        {
            executionFailure = t;
            execLatch.countDown();
        }

        @Override
        public void onClose(int code, String reason)
        {
            if (code > WEB_SOCKET_STATUS_CODE_OK) {
                executionFailure = new KubernetesClientException(format("Execution failed. WebSocket closed with code[%s] message[%s]", code, reason));
            }

            execLatch.countDown();
        }
    }
}
