/*
 * Gives callers local addresses that reach a port on cluster pods by port forwarding through the
 * Kubernetes API. The factory methods decide whether the selector and port name pods directly or a
 * single service. For a service, the port is first mapped to the service's pod selector and target
 * port. performConnectionAction then forwards to each matching pod in turn, runs the caller's
 * action against the local end, and closes that forward before moving to the next pod.
 */
package ca.talberia.ck8s.k8s.connection;

import ca.talberia.ck8s.k8s.K8SClientWrapper;

import io.fabric8.kubernetes.api.model.IntOrString;
import io.fabric8.kubernetes.api.model.LabelSelector;
import io.fabric8.kubernetes.api.model.Service;
import io.fabric8.kubernetes.api.model.ServicePort;
import io.fabric8.kubernetes.client.KubernetesClientException;
import io.fabric8.kubernetes.client.LocalPortForward;
import io.fabric8.kubernetes.client.dsl.internal.PodOperationContext;
import io.fabric8.kubernetes.client.dsl.internal.PodOperationsImpl;
import io.fabric8.kubernetes.client.dsl.internal.PortForwarderWebsocket;
import io.fabric8.kubernetes.client.utils.HttpClientUtils;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.List;
import java.util.function.Function;

import static ca.talberia.ck8s.helm.ChartAssert.ALL_PODS;
import static ca.talberia.ck8s.k8s.KubernetesUtil.getOnlyServiceByLabels;
import static ca.talberia.ck8s.k8s.KubernetesUtil.getPodsByLabels;
import static java.lang.String.format;
import static java.util.Objects.requireNonNull;
import static java.util.stream.Collectors.toList;
import static org.junit.Assert.assertEquals;

public class LocalForwardConnection
        implements ConnectionProvider
{
    private final K8SClientWrapper kubernetesClient;
    private final boolean ipv6;
    /**
     * POD uses the selector and port as given, while SERVICE treats them as a service's labels and
     * one of that service's exposed ports.
     */
    private final ForwardTarget forwardTarget;
    private final LabelSelector labelSelector;
    /**
     * The port on the pod for POD targets, or the service's own port for SERVICE targets, which
     * resolveServiceTargetPods maps to a pod port.
     */
    private final int port;

    private static enum ForwardTarget {
        POD,
        SERVICE,
    }

    /**
     * Defaults the selector to ALL_PODS and ipv6 to false.
     */
    public static LocalForwardConnection forPod(K8SClientWrapper kubernetesClient, int port)
    {
        return forPod(kubernetesClient, ALL_PODS, port);
    }

    public static LocalForwardConnection forPod(K8SClientWrapper kubernetesClient, LabelSelector podLabelSelector, int port)
    {
        return forPod(kubernetesClient, podLabelSelector, port, false);
    }

    public static LocalForwardConnection forPod(K8SClientWrapper kubernetesClient, LabelSelector podLabelSelector, int port, boolean ipv6)
    {
        return new LocalForwardConnection(kubernetesClient, podLabelSelector, port, ForwardTarget.POD, ipv6);
    }

    /**
     * Defaults the selector to ALL_PODS and ipv6 to false, as for pods.
     */
    public static LocalForwardConnection forService(K8SClientWrapper kubernetesClient, int port)
    {
        return forService(kubernetesClient, ALL_PODS, port);
    }

    public static LocalForwardConnection forService(K8SClientWrapper kubernetesClient, LabelSelector serviceLabelSelector, int port)
    {
        return forService(kubernetesClient, serviceLabelSelector, port, false);
    }

    public static LocalForwardConnection forService(K8SClientWrapper kubernetesClient, LabelSelector serviceLabelSelector, int port, boolean ipv6)
    {
        return new LocalForwardConnection(kubernetesClient, serviceLabelSelector, port, ForwardTarget.SERVICE, ipv6);
    }

    /**
     * Fails fast with NullPointerException on a null client, selector or target; the port is not
     * checked here, so a service without that port fails only when performConnectionAction runs.
     */
    public LocalForwardConnection(K8SClientWrapper kubernetesClient, LabelSelector labelSelector, int port, ForwardTarget forwardTarget, boolean ipv6)
    {
        this.kubernetesClient = requireNonNull(kubernetesClient, "kubernetesClient is null");
        this.labelSelector = requireNonNull(labelSelector, "labelSelector is null");
        this.port = port;
        this.forwardTarget = requireNonNull(forwardTarget, "forwardTarget is null");
        this.ipv6 = ipv6;
    }

    @Override
    public <R> List<R> performConnectionAction(Function<ConnectionAddress, R> connectionAction)
    {
        // Resolved once per call, so a service's target is looked up afresh on every call but
        // shared by all of its pods.
        ForwardTargetDescriptor forwardTarget =
                resolveForwardTarget(kubernetesClient, labelSelector, port);

        // Yields one result per pod, in the order the helper lists them; an empty pod list gives
        // an empty result without opening any forward.
        return getPodsByLabels(kubernetesClient, forwardTarget.getLabelSelector()).stream().map(pod -> {
            try {
                // Try-with-resources closes the forward once the action returns or throws, so the
                // action must finish using the address before it returns; since the stream is
                // sequential, at most one forward is open at a time.
                try (LocalPortForward portForward = new ExtendedPodOperations(kubernetesClient, pod.getMetadata().getName()).portForward(forwardTarget.getTargetPort(), ipv6)) {
                    return connectionAction.apply(new ConnectionAddress(
                            portForward.getLocalAddress(),
                            portForward.getLocalPort()));
                }
            }
            catch (IOException e) {
                // The IOException comes from closing the forward; the message names the requested
                // port, which for a service is the service port, not the pod port.
                throw new RuntimeException("Failed to port forward: " + port, e);
            }
        }).collect(toList());
    }

    private ForwardTargetDescriptor resolveForwardTarget(K8SClientWrapper kubernetesClient, LabelSelector labelSelector, int port)
    {
        if (forwardTarget == ForwardTarget.SERVICE) {
            return resolveServiceTargetPods(kubernetesClient, labelSelector, port);
        }
        return new ForwardTargetDescriptor(labelSelector, port);
    }

    private ForwardTargetDescriptor resolveServiceTargetPods(K8SClientWrapper kubernetesClient, LabelSelector labelSelector, int port)
    {
        Service service = getOnlyServiceByLabels(kubernetesClient, labelSelector);
        // Integer.equals against the autoboxed int compares by value, e.g. port 80 keeps only the
        // entries whose port is 80.
        List<ServicePort> servicePorts = service.getSpec().getPorts().stream()
                .filter(portSpec -> portSpec.getPort().equals(port))
                .collect(toList());

        // JUnit's assertEquals throws AssertionError unless exactly one service port matches, so
        // zero or duplicate matches stop the connection.
        assertEquals(
                format("Service[%s] doesn't expose port[%s] which could be forwarded", service.getMetadata().getName(), port),
                1,
                servicePorts.size());

        // Pods are chosen by the service's selector map as match labels, with no match
        // expressions; the caller's selector picked the service, not its pods.
        LabelSelector selector = new LabelSelector(List.of(), service.getSpec().getSelector());
        // A numeric target port is used directly, so service port 80 with targetPort 8080 forwards
        // to pod port 8080; for a named one the first match across all selected pods and
        // containers wins, and no match raises AssertionError.
        IntOrString targetPort = servicePorts.get(0).getTargetPort();
        // A target port given by name is the number of the container port of that name in the service's pods.
        return new ForwardTargetDescriptor(selector, targetPort.getIntVal() != null ? targetPort.getIntVal()
                : getPodsByLabels(kubernetesClient, selector).stream()
                        .flatMap(pod -> pod.getSpec().getContainers().stream())
                        .flatMap(container -> container.getPorts().stream())
                        .filter(containerPort -> targetPort.getStrVal().equals(containerPort.getName()))
                        .findFirst()
                        .orElseThrow(() -> new AssertionError(format("Service[%s] target port[%s] is no container port of its pods",
                                service.getMetadata().getName(), targetPort.getStrVal())))
                        .getContainerPort());
    }

    /**
     * Immutable pair of the pod selector and the port on those pods that performConnectionAction
     * forwards to.
     */
    private static class ForwardTargetDescriptor
    {
        private final LabelSelector labelSelector;
        private final int targetPort;

        public ForwardTargetDescriptor(LabelSelector labelSelector, int targetPort)
        {
            this.labelSelector = labelSelector;
            this.targetPort = targetPort;
        }

        public int getTargetPort()
        {
            return targetPort;
        }

        public LabelSelector getLabelSelector()
        {
            return labelSelector;
        }
    }

    /**
     * Pod operations bound to one named pod, giving access to client and getResourceUrl so a
     * forward can be opened with a chosen local address.
     */
    private static class ExtendedPodOperations
            extends PodOperationsImpl
    {
        public ExtendedPodOperations(K8SClientWrapper kubernetesClient, String podName)
        {
            // Each instance builds a new HTTP client from the wrapper's configuration, and the
            // context names the pod so getResourceUrl points at it.
            super(new PodOperationContext()
                            .withOkhttpClient(HttpClientUtils.createHttpClient(kubernetesClient.getKubernetesClient().getConfiguration()))
                            .withConfig(kubernetesClient.getKubernetesClient().getConfiguration())
                            .withCascading(true)
                            .withName(podName));
        }

        // Forwards to the pod port from an ephemeral local port on the loopback address
        public LocalPortForward portForward(int port, boolean ipv6)
        {
            try {
                // Any failure, checked or not, is passed through launderThrowable, so callers deal
                // only with unchecked exceptions.
                return new PortForwarderWebsocket(client).forward(getResourceUrl(), port, getLoopbackAddress(ipv6), 0);
            }
            catch (Throwable t) {
                throw KubernetesClientException.launderThrowable(t);
            }
        }

        private InetAddress getLoopbackAddress(boolean ipv6)
        {
            return ipv6 ? Inet6Address.getLoopbackAddress() : Inet4Address.getLoopbackAddress();
        }
    }
}
