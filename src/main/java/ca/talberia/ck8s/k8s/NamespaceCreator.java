/*
 * Ensures a namespace exists for the lifetime of a try-with-resources block: the constructor
 * creates it only when it is not already listed, and close removes it only if this instance
 * created it. Setting the test.keepResources system property skips removal. Deletion is followed
 * by polling until the namespace no longer appears, so close returns only after it is gone or the
 * wait has failed.
 */
package ca.talberia.ck8s.k8s;

import com.github.rholder.retry.RetryException;
import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.WaitStrategies;

import io.airlift.log.Logger;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import static ca.talberia.ck8s.k8s.KubernetesUtil.createNamespace;
import static ca.talberia.ck8s.k8s.KubernetesUtil.getNamespaceByName;
import static java.lang.String.format;
import static java.util.Objects.requireNonNull;

public final class NamespaceCreator
        implements AutoCloseable
{
    private static final Logger log = Logger.get(NamespaceCreator.class);

    private final K8SClientWrapper kubernetesClient;
    private final String namespace;
    /**
     * Recorded at construction so that close never deletes a namespace that was already there.
     */
    private final boolean namespaceExistedOnCluster;

    public NamespaceCreator(String namespace)
    {
        kubernetesClient = new K8SClientWrapper(namespace);
        this.namespace = requireNonNull(namespace, "namespace is null");
        namespaceExistedOnCluster = getNamespaceByName(kubernetesClient, namespace).isPresent();
        if (!namespaceExistedOnCluster) {
            createNamespace(kubernetesClient, namespace);
        }
    }

    public K8SClientWrapper getKubernetesClient()
    {
        return kubernetesClient;
    }

    public String getNamespace()
    {
        return namespace;
    }

    public void close()
    {
        // Any value, including an empty string, keeps the namespace; only an unset property lets
        // deletion run.
        if (System.getProperty("test.keepResources") != null) {
            log.info("Skipping removal of namespace [%s]", namespace);
            return;
        }

        delete();
    }

    /**
     * Returns once the namespace's presence equals exists; retries on a mismatched result only.
     */
    private void waitForNamespace(boolean exists)
    {
        // Polls once per second and gives up after about five minutes, throwing AssertionError.
        Retryer<Boolean> retryer = RetryerBuilder.<Boolean>newBuilder()
                .retryIfResult(result -> result != exists)
                .withWaitStrategy(WaitStrategies.fixedWait(1, TimeUnit.SECONDS))
                .withStopStrategy(StopStrategies.stopAfterDelay(5, TimeUnit.MINUTES))
                .build();

        try {
            // An exception thrown by the lookup is not retried: it surfaces as ExecutionException
            // and becomes the same AssertionError.
            retryer.call(() -> getNamespaceByName(kubernetesClient, namespace).isPresent());
        } catch (RetryException | ExecutionException e) {
            throw new AssertionError(format("Error waiting for existence check of namespace [%s] to return [%s]:", namespace, exists), e);
        }
    }

    private void delete()
    {
        if (!namespaceExistedOnCluster) {
            // Deletes only while the namespace is Active; one already Terminating is left alone,
            // and in both cases the method waits until it is no longer listed.
            getNamespaceByName(kubernetesClient, namespace)
                    .filter(n -> n.getStatus().getPhase().equals("Active"))
                    .ifPresent(kubernetesClient.getKubernetesClient().namespaces()::delete);

            waitForNamespace(false);
        }
    }
}
