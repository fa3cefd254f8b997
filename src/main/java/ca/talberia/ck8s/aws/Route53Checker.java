/*
 * Looks up the domain's hosted zone in Route53 to get its delegated nameservers, then builds one
 * DNS resolver for each of them. A retry loop polls the hostname every 5 seconds, and each poll
 * removes the resolvers that answered successfully, so later polls query only the servers still
 * failing. The method returns true once none remain. When the time limit passes or a lookup
 * throws, it raises a RuntimeException instead.
 */
package ca.talberia.ck8s.aws;

import com.github.rholder.retry.RetryException;
import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.WaitStrategies;

import io.airlift.log.Logger;

import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Assert;
import org.xbill.DNS.Cache;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.route53.Route53Client;
import software.amazon.awssdk.services.route53.model.GetHostedZoneRequest;
import software.amazon.awssdk.services.route53.model.GetHostedZoneResponse;
import software.amazon.awssdk.services.route53.model.HostedZone;

/**
 * Waits until a hostname resolves on every nameserver of the domain's Route53 hosted zone.
 */
public class Route53Checker
{
    private static final Logger log = Logger.get(Route53Checker.class);

    private Route53Checker()
    {
    }

    public static boolean waitForDnsRecord(String hostname, String domainName)
    {
        // 45 seconds with the fixed 5-second wait allows about ten attempts, at roughly 0, 5, and
        // so on up to 45 seconds.
        return waitForDnsRecord(hostname, domainName, 45);
    }

    public static boolean waitForDnsRecord(String hostname, String domainName, int waitSeconds)
    {
        List<String> nameservers = getNameserversForDomain(domainName);
        List<Resolver> resolvers = nameservers.stream().map(Route53Checker::createResolver).collect(Collectors.toList());

        Retryer<Boolean> retryer = RetryerBuilder.<Boolean>newBuilder()
                .retryIfResult(resolved -> !resolved)
                .withWaitStrategy(WaitStrategies.fixedWait(5, TimeUnit.SECONDS))
                .withStopStrategy(StopStrategies.stopAfterDelay(waitSeconds, TimeUnit.SECONDS)).build();

        try {
            return retryer.call(() -> {
                // A server that resolved once is not asked again. If the zone lists no
                // nameservers, the list is already empty and the first attempt returns true.
                resolvers.removeIf(resolver -> lookupHostname(hostname, resolver));
                return resolvers.isEmpty();
            });
        }
        catch (ExecutionException | RetryException e) {
            // RetryException means time ran out, and ExecutionException means a lookup threw, for
            // example on an unparsable hostname. The count in the message is all nameservers, not
            // the ones still failing.
            throw new RuntimeException(String.format("DNS record for %s not found in %d servers", hostname, nameservers.size()), e);
        }
    }

    protected static boolean lookupHostname(String hostname, Resolver resolver)
    {
        Lookup lookup;
        try {
            lookup = new Lookup(hostname);
        }
        catch (TextParseException e) {
            throw new RuntimeException(String.format("Cannot create lookup for hostname %s", hostname), e);
        }

        lookup.setResolver(resolver);
        // A fresh cache for each lookup keeps an earlier negative answer from being reused, so
        // every poll really queries the server.
        lookup.setCache(new Cache());
        lookup.run();

        // Any other result, such as host not found or try again, counts as not yet resolved.
        boolean success = lookup.getResult() == Lookup.SUCCESSFUL;
        // Any result other than SUCCESSFUL, such as host not found, leaves this resolver in the
        // list for the next poll.
        log.info("Lookup for host %s using %s: %s", hostname, resolver.toString(), success);
        return success;
    }

    protected static Resolver createResolver(String nameserver)
    {
        try {
            // A nameserver given by name is resolved through the system resolver here, and
            // UnknownHostException is thrown when it cannot be.
            return new SimpleResolver(nameserver);
        }
        catch (UnknownHostException e) {
            throw new RuntimeException(String.format("Cannot create resolver for nameserver %s", nameserver), e);
        }
    }

    protected static List<String> getNameserversForDomain(String domainName)
    {
        // Route53 is a global service, so the client uses the global region rather than a regional
        // one.
        Route53Client client = Route53Client.builder()
                .region(Region.AWS_GLOBAL)
                .build();

        try {
            List<HostedZone> hostedZones = client.listHostedZones().hostedZones()
                    .stream()
                    .filter(zone -> zone.name().equals(domainName + "."))
                    .collect(Collectors.toList());

            // Throws AssertionError when no zone or more than one zone matches, before any id is
            // read.
            Assert.assertEquals(String.format("Hosted zone for domain %s not found", domainName), 1, hostedZones.size());

            String zoneId = hostedZones.get(0).id();

            GetHostedZoneResponse hostedZone =
                    client.getHostedZone(GetHostedZoneRequest.builder().id(zoneId).build());

            return hostedZone.delegationSet().nameServers();
        }
        finally {
            // Closed in finally, so the client is released even when the assertion or a request
            // fails.
            client.close();
        }
    }
}
