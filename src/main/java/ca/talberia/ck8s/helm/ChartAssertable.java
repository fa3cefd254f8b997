/*
 * Describes an installed chart release under test, giving its release name, namespace and client,
 * plus cluster DNS hostnames of the form service.namespace.svc.cluster.local.
 */
package ca.talberia.ck8s.helm;

import ca.talberia.ck8s.k8s.K8SClientWrapper;

public interface ChartAssertable
        extends AutoCloseable {
    String getReleaseName();

    String getNamespace();

    K8SClientWrapper getKubernetesClient();

    default String getHostname(String serviceName) {
        return String.format("%s.%s.svc.cluster.local", serviceName, getNamespace());
    }

    default String getHostname() {
        return getHostname(getReleaseName());
    }
}
