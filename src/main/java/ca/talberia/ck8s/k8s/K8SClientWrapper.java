/*
 * Holds a fabric8 Kubernetes client scoped to one namespace, built either from a kubeconfig string
 * or from the library's default configuration. The client is rebuilt on access once it is older
 * than ten minutes, so callers should fetch it through getKubernetesClient each time rather than
 * keep a reference.
 */
package ca.talberia.ck8s.k8s;

import io.fabric8.kubernetes.client.Config;
import io.fabric8.kubernetes.client.DefaultKubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClient;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.Optional;

import static java.util.Objects.requireNonNull;

public class K8SClientWrapper
{
    /**
     * Age after which getKubernetesClient replaces the client; the check is a strict greater-than,
     * so exactly ten minutes still reuses it.
     */
    private static final Duration tokenExpiration = Duration.ofMinutes(10);

    private KubernetesClient kubernetesClient;
    private final String namespace;
    private final Optional<String> kubeConfig;
    /**
     * Set when a client is created, and read by getKubernetesClient to decide on a rebuild.
     */
    private Instant lastRefresh;

    public K8SClientWrapper(String namespace, String kubeConfig)
    {
        this.namespace = requireNonNull(namespace, "namespace is empty");
        // A null kubeConfig fails here, so an empty Optional only ever comes from the one-argument
        // constructor.
        this.kubeConfig = Optional.of(requireNonNull(kubeConfig, "kubeConfig is null"));
        createKubernetesClient();
    }

    public K8SClientWrapper(String namespace)
    {
        this.namespace = requireNonNull(namespace, "namespace is empty");
        this.kubeConfig = Optional.empty();
        createKubernetesClient();
    }

    private void createKubernetesClient()
    {
        // The timestamp is taken before the client is built, so if building throws, the next
        // access waits another ten minutes before retrying.
        lastRefresh = Instant.now();
        DefaultKubernetesClient tmpClient;

        if (kubeConfig.isPresent()) {
            try {
                // An unparsable kubeconfig is reported as an unchecked exception, so it fails the
                // constructor or the getter that triggered the rebuild.
                tmpClient = new DefaultKubernetesClient(Config.fromKubeconfig(kubeConfig.get()));
            } catch (IOException e) {
                throw new RuntimeException("Cannot create k8s client from given kubeConfig", e);
            }
        } else {
            tmpClient = new DefaultKubernetesClient();
        }

        // Scoping the client here means any later call without an explicit inNamespace targets
        // this namespace.
        kubernetesClient = tmpClient.inNamespace(namespace);
    }

    /**
     * Synchronized so that concurrent callers cannot rebuild at the same moment or read the client
     * while it is being replaced.
     */
    public synchronized KubernetesClient getKubernetesClient()
    {
        // Recreate the client periodically so that its token stays fresh
        if (Duration.between(lastRefresh, Instant.now()).compareTo(tokenExpiration) > 0) {
            createKubernetesClient();
        }

        return kubernetesClient;
    }


}
