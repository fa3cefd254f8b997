package ca.talberia.ck8s.k8s;

import io.fabric8.kubernetes.api.model.LabelSelector;
import io.fabric8.kubernetes.api.model.PodBuilder;
import io.fabric8.kubernetes.api.model.ServiceBuilder;

import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * Runs through stubs/run against the Kubernetes API stand-in.
 */
public class KubernetesUtilTest
{
    private final K8SClientWrapper defaultClient = new K8SClientWrapper("default");

    @Test
    public void namespaceCreatorDeletesOnlyANamespaceItCreated()
    {
        String existing = KubernetesUtil.generateNamespaceName("existing");
        KubernetesUtil.createNamespace(defaultClient, existing);
        new NamespaceCreator(existing).close();
        assertTrue(KubernetesUtil.getNamespaceByName(defaultClient, existing).isPresent());

        NamespaceCreator creator = new NamespaceCreator(KubernetesUtil.generateNamespaceName("created"));
        assertEquals("Active", KubernetesUtil.getNamespaceByName(defaultClient, creator.getNamespace()).get().getStatus().getPhase());
        assertEquals(creator.getNamespace(), creator.getKubernetesClient().getKubernetesClient().getNamespace());
        creator.close();
        assertFalse(KubernetesUtil.getNamespaceByName(defaultClient, creator.getNamespace()).isPresent());
    }

    @Test
    public void createsSecretsFromBase64PlainTextAndTls()
    {
        try (NamespaceCreator namespace = new NamespaceCreator(KubernetesUtil.generateNamespaceName("secrets"))) {
            K8SClientWrapper client = namespace.getKubernetesClient();
            String ns = namespace.getNamespace();
            KubernetesUtil.createSecret(client, ns, "encoded", Map.of("key", Base64.getEncoder().encodeToString("v1".getBytes(UTF_8))));
            KubernetesUtil.createStringSecret(client, ns, "plain", Map.of("key", "v2"));
            KubernetesUtil.createTlsSecret(client, ns, "tls", "CERT", "KEY");

            assertEquals("v1", decoded(client, "encoded", "key"));
            assertEquals("v2", decoded(client, "plain", "key"));
            assertEquals("CERT", decoded(client, "tls", "tls.crt"));
            assertEquals("KEY", decoded(client, "tls", "tls.key"));
            assertEquals("kubernetes.io/tls", client.getKubernetesClient().secrets().withName("tls").get().getType());
        }
    }

    private static String decoded(K8SClientWrapper client, String secret, String key)
    {
        return new String(Base64.getDecoder().decode(client.getKubernetesClient().secrets().withName(secret).get().getData().get(key)), UTF_8);
    }

    @Test
    public void looksUpPodsAndServicesByLabels()
    {
        try (NamespaceCreator namespace = new NamespaceCreator(KubernetesUtil.generateNamespaceName("lookup"))) {
            K8SClientWrapper client = namespace.getKubernetesClient();
            client.getKubernetesClient().pods().create(new PodBuilder().withNewMetadata().withName("web-1").addToLabels("app", "web").endMetadata().build());
            // a finalizer keeps the deleted pod, with its deletion timestamp set
            client.getKubernetesClient().pods().create(new PodBuilder().withNewMetadata().withName("web-2").addToLabels("app", "web")
                    .withFinalizers("test/keep").endMetadata().build());
            client.getKubernetesClient().pods().withName("web-2").delete();
            client.getKubernetesClient().pods().create(new PodBuilder().withNewMetadata().withName("db").addToLabels("app", "db").endMetadata().build());
            client.getKubernetesClient().services().create(new ServiceBuilder().withNewMetadata().withName("web").addToLabels("app", "web").endMetadata().build());

            LabelSelector web = new LabelSelector(List.of(), Map.of("app", "web"));
            LabelSelector none = new LabelSelector(List.of(), Map.of("app", "none"));
            assertEquals(2, KubernetesUtil.getPodsByLabels(client, web).size());
            assertEquals(List.of("web-1"), KubernetesUtil.getPodNamesByLabels(client, web));
            assertEquals("db", KubernetesUtil.getOnlyPodByLabels(client, new LabelSelector(List.of(), Map.of("app", "db"))).getMetadata().getName());
            assertEquals("Provided labels returns more than one pod expected:<1> but was:<2>",
                    assertThrows(AssertionError.class, () -> KubernetesUtil.getOnlyPodByLabels(client, web)).getMessage());
            assertEquals("Provided labels returns no pod",
                    assertThrows(AssertionError.class, () -> KubernetesUtil.getOnlyPodByLabels(client, none)).getMessage());

            assertEquals(1, KubernetesUtil.getServicesByLabels(client, web).size());
            assertEquals("web", KubernetesUtil.getOnlyServiceByLabels(client, web).getMetadata().getName());
            assertThrows(AssertionError.class, () -> KubernetesUtil.getOnlyServiceByLabels(client, none));
        }
    }
}
