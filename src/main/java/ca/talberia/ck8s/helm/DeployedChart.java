/*
 * Describes a release already present in a cluster so it can be checked, with a Kubernetes client
 * built from the namespace and kubeconfig. Unlike ChartInstallation, it never installs anything.
 */
package ca.talberia.ck8s.helm;

import ca.talberia.ck8s.k8s.K8SClientWrapper;

import static java.util.Objects.requireNonNull;

public class DeployedChart
        implements ChartAssertable {
    private final String releaseName;
    private final String namespace;
    private final K8SClientWrapper kubernetesClient;

    public DeployedChart(String releaseName, String namespace, String kubeConfig) {
        this.releaseName = requireNonNull(releaseName, "releaseName is null");
        this.namespace = requireNonNull(namespace, "namespace is null");
        this.kubernetesClient = new K8SClientWrapper(namespace, requireNonNull(kubeConfig, "kubeConfig is null"));

    }

    @Override
    public String getReleaseName() {
        return releaseName;
    }

    @Override
    public String getNamespace() {
        return namespace;
    }

    @Override
    public K8SClientWrapper getKubernetesClient() {
        return kubernetesClient;
    }

    /**
     * Does nothing, so closing leaves the release and namespace in place.
     */
    @Override
    public void close() {
    }
}
