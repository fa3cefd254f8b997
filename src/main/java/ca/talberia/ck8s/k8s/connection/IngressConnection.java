/*
 * Reads the host and path of a Kubernetes ingress and hands connection actions a ConnectionAddress
 * built from that host's resolved IP and a port chosen by the caller. The constructor reads only
 * the first rule and its first path, and the test.ingressHost system property can override the
 * host. HttpRequestAction uses getHostname for the Host header and getPath as a path prefix.
 * getAddress shares a static per-host semaphore map with every instance. The first lookup of a
 * host waits for its DNS record before the semaphore is stored, and later lookups for that host
 * resolve while holding it.
 */
package ca.talberia.ck8s.k8s.connection;

import ca.talberia.ck8s.aws.Route53Checker;
import ca.talberia.ck8s.helm.ChartValues;
import ca.talberia.ck8s.k8s.K8SClientWrapper;

import com.github.rholder.retry.RetryException;
import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.WaitStrategies;

import io.airlift.log.Logger;
import io.fabric8.kubernetes.api.model.extensions.HTTPIngressPath;
import io.fabric8.kubernetes.api.model.extensions.Ingress;
import io.fabric8.kubernetes.api.model.extensions.IngressRule;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

public class IngressConnection
    implements ConnectionProvider
{

    /**
     * The suffix is appended straight onto the first dot-separated label, so it must carry its own
     * leading dot. Example: host "app.example.org" with suffix ".test.net" gives "app.test.net".
     * Without the property, the result is the same as getIngressHostOverwrite.
     */
    public static String getIngressSuffixOverwrite(String defaultHost)
    {
        String domain = System.getProperty("test.ingressHostSuffix");
        if (domain == null) {
            return getIngressHostOverwrite(defaultHost);
        }

        return getIngressHostOverwrite(defaultHost).split("\\.")[0] + domain;
    }

    private static String getIngressHostOverwrite(String defaultHost)
    {
        return System.getProperty("test.ingressHost", defaultHost);
    }

    private static final Logger log = Logger.get(IngressConnection.class);

    /**
     * Static, so all instances share one semaphore per host name; each holds a single permit.
     */
    private static final ConcurrentMap<String, Semaphore> hostQueryDelay = new ConcurrentHashMap<>();

    private final String host;
    private final String path;
    private final int port;

    /**
     * A missing ingress, or an empty rule or path list, fails with a JUnit AssertionError rather
     * than an exception. The port is taken from the caller and not from the ingress.
     */
    public IngressConnection(K8SClientWrapper client, String ingressName, int port)
    {
        Ingress ingress = client.getKubernetesClient().extensions().ingresses().withName(ingressName).get();
        assertNotNull(ingress);
        List<IngressRule> ingressRules = ingress.getSpec().getRules();
        assertFalse(ingressRules.isEmpty());
        IngressRule ingressRule = ingressRules.get(0);
        host = getIngressHostOverwrite(ingressRule.getHost());
        List<HTTPIngressPath> ingressPaths = ingressRule.getHttp().getPaths();
        assertFalse(ingressPaths.isEmpty());
        path = ingressPaths.get(0).getPath();
        this.port = port;
    }

    @Override
    public <R> List<R> performConnectionAction(Function<ConnectionAddress, R> connectionAction)
    {
        // List.of rejects null elements, so an action that returns null throws a
        // NullPointerException here.
        return List.of(connectionAction.apply(new ConnectionAddress(getAddress(), port)));
    }

    private InetAddress getAddress()
    {
        Semaphore querySemaphore = null;
        try {
            long startTime = System.currentTimeMillis();
            // the first lookup of a host waits for its DNS record; later lookups are serialized per host
            Semaphore hostSemaphore = hostQueryDelay.computeIfAbsent(host, host -> {
                Semaphore semaphore = new Semaphore(1);
                try {
                    // For localhost the DNS wait is skipped and the semaphore is stored at once.
                    if (!"localhost".equals(host)) {
                        log.info("Delaying query for host [%s]", host);
                        semaphore.acquire();
                        Route53Checker.waitForDnsRecord(host, ChartValues.getDomainName());
                        semaphore.release();
                    }
                    return semaphore;
                }
                catch (InterruptedException e) {
                    throw new RuntimeException("Address resolving interrupted");
                }
            });
            // This permit makes lookups for one host run one at a time across all instances.
            hostSemaphore.acquire();
            // set only once acquired, so that finally releases no permit it doesn't hold
            querySemaphore = hostSemaphore;
            // Configured with a fixed five-second wait between attempts and a stop after the third
            // attempt.
            Retryer<InetAddress> retryer = RetryerBuilder.<InetAddress>newBuilder()
                    .withWaitStrategy(WaitStrategies.fixedWait(5, TimeUnit.SECONDS))
                    .withStopStrategy(StopStrategies.stopAfterAttempt(3))
                    .build();
            InetAddress inetAddress = retryer.call(() -> InetAddress.getByName(host));
            // Integer division rounds the elapsed time down to whole seconds; for example, 2700 ms
            // is logged as 2s.
            log.info("DNS query for host [%s] took %ds", host, (System.currentTimeMillis() - startTime) / 1000);
            return inetAddress;
        }
        catch (ExecutionException | RetryException e) {
            // A failed attempt or exhausted retries becomes a RuntimeException that names the host
            // and keeps the cause.
            throw new RuntimeException(String.format("Could not get address for host [%s]:", host), e);
        }
        catch (InterruptedException e) {
            throw new RuntimeException("Address resolving interrupted");
        }
        finally {
            if (querySemaphore != null) {
                querySemaphore.release();
            }
        }
    }

    public String getHostname()
    {
        return host;
    }

    public String getPath()
    {
        return path;
    }
}
