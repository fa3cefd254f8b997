package ca.talberia.ck8s.k8s.connection;

import ca.talberia.ck8s.helm.ChartAssert;
import ca.talberia.ck8s.helm.ChartAssertTest;
import ca.talberia.ck8s.helm.DeployedChart;
import ca.talberia.ck8s.k8s.K8SClientWrapper;

import io.fabric8.kubernetes.api.model.IntOrString;
import io.fabric8.kubernetes.api.model.LabelSelector;
import io.fabric8.kubernetes.client.KubernetesClient;

import java.util.List;
import java.util.Map;

import org.apache.http.StatusLine;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static ca.talberia.ck8s.helm.ChartAssert.assertThatChart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * Runs through stubs/run. The stand-in's pods run on this machine: the echo server is their
 * application, and port-forwards reach it on loopback.
 */
public class ConnectionsTest
{
    private EchoServer application;
    private DeployedChart chart;
    private K8SClientWrapper client;
    private KubernetesClient k8s;

    @Before
    public void applicationInAFreshNamespace()
            throws Exception
    {
        application = new EchoServer(null);
        chart = ChartAssertTest.deployedChart("connect");
        client = chart.getKubernetesClient();
        k8s = client.getKubernetesClient();
    }

    @After
    public void stopApplication()
    {
        application.close();
        System.clearProperty("test.ingressHost");
        System.clearProperty("test.ingressHostSuffix");
    }

    @Test
    public void portForwardsToEachPodAndThroughAService()
    {
        k8s.pods().create(ChartAssertTest.pod("web-0", "web", 0).build());
        k8s.pods().create(ChartAssertTest.pod("web-1", "web", 0).build());
        k8s.services().createNew().withNewMetadata().withName("web").addToLabels("app", "web").endMetadata()
                .withNewSpec().addToSelector("app", "web").addNewPort().withPort(80).withTargetPort(new IntOrString(application.getPort())).endPort().endSpec()
                .done();

        // each port-forward costs seconds on close in this client: few requests
        assertThatChart(chart).assertHttpRequestStatus(200, LocalForwardConnection.forPod(client, ChartAssertTest.WEB, application.getPort()),
                HttpRequestAction.builderForHttpResponseStatusLine().withPath("/echo").build());
        List<String> contents = LocalForwardConnection.forService(client, ChartAssertTest.WEB, 80)
                .performConnectionAction(HttpRequestAction.builderForHttpResponseContent().withPath("/echo").build());
        assertEquals(2, contents.size());
        assertTrue(contents.get(1), contents.get(1).startsWith("GET /echo?null host=localhost:"));

        k8s.pods().create(ChartAssertTest.pod("api-0", "api", 0).editSpec().editFirstContainer()
                .addNewPort().withName("http").withContainerPort(application.getPort()).endPort().endContainer().endSpec().build());
        k8s.services().createNew().withNewMetadata().withName("api").addToLabels("app", "api").endMetadata()
                .withNewSpec().addToSelector("app", "api").addNewPort().withPort(80).withTargetPort(new IntOrString("http")).endPort().endSpec()
                .done();
        assertThatChart(chart).assertHttpRequestStatus(200, LocalForwardConnection.forService(client, new LabelSelector(List.of(), Map.of("app", "api")), 80),
                HttpRequestAction.builderForHttpResponseStatusLine().withPath("/echo").build());

        k8s.pods().create(ChartAssertTest.pod("solo-0", "solo", 0).build());
        assertThrows(AssertionError.class, () -> assertThatChart(chart).assertConnectionActionResponse(
                LocalForwardConnection.forPod(client, new LabelSelector(List.of(), Map.of("app", "solo")), application.getPort()),
                HttpRequestAction.builderForHttpResponseContent().withPath("/echo").build(), content -> content.startsWith("POST")));
        assertThrows(AssertionError.class, () -> LocalForwardConnection.forService(client, ChartAssertTest.WEB, 81)
                .performConnectionAction(address -> address));
    }

    @Test
    public void reachesTheIngressPathWithItsHost()
    {
        ChartAssertTest.createIngress(k8s, "web", "web.testing.myco.org", "/app/", 80);
        System.setProperty("test.ingressHost", "localhost");
        IngressConnection ingress = new IngressConnection(client, "web", application.getPort());
        assertEquals("localhost", ingress.getHostname());

        ChartAssert.RawChartAssert chartAssert = assertThatChart(chart);
        chartAssert.assertConnectionActionResponse(ingress,
                HttpRequestAction.builderForHttpResponseContent().withIngress(ingress).withPath("/echo").build(),
                content -> content.startsWith("GET /app/echo?null host=localhost "));
        StatusLine status = ingress.performConnectionAction(HttpRequestAction.builderForHttpResponseStatusLine().build()).get(0);
        assertEquals(200, status.getStatusCode());

        assertEquals("localhost", IngressConnection.getIngressSuffixOverwrite("web.testing.myco.org"));
        System.setProperty("test.ingressHostSuffix", ".example.net");
        assertEquals("localhost.example.net", IngressConnection.getIngressSuffixOverwrite("web.testing.myco.org"));
        System.clearProperty("test.ingressHost");
        assertEquals("web.example.net", IngressConnection.getIngressSuffixOverwrite("web.testing.myco.org"));
    }
}
