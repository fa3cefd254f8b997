package ca.talberia.ck8s.k8s;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class NamesTest
{
    @Test
    public void generatedNamesKeepTheirPrefixAndLengthLimits()
    {
        assertTrue(KubernetesUtil.generateNamespaceName("ns").matches("ns-[a-z]{10}"));
        assertTrue(KubernetesUtil.generateReleaseName("rel").matches("rel-[a-z]{10}"));
        // the builder's defaults: helm and the API server refuse a name starting with '-'
        assertTrue(KubernetesUtil.generateReleaseName("").matches("[a-z]{10}"));

        assertEquals(53, KubernetesUtil.generateReleaseName("r".repeat(KubernetesUtil.MAX_RELEASE_PREFIX_LENGTH)).length());
        assertThrows(IllegalArgumentException.class, () -> KubernetesUtil.generateReleaseName("r".repeat(KubernetesUtil.MAX_RELEASE_PREFIX_LENGTH + 1)));
        assertEquals(63, KubernetesUtil.generateNamespaceName("n".repeat(KubernetesUtil.MAX_NAMESPACE_PREFIX_LENGTH)).length());
        assertThrows(IllegalArgumentException.class, () -> KubernetesUtil.generateNamespaceName("n".repeat(KubernetesUtil.MAX_NAMESPACE_PREFIX_LENGTH + 1)));
    }

    @Test
    public void resourceHostName()
    {
        assertEquals("db-rel.ns.svc.cluster.local", KubernetesUtil.getResourceHostName("db", "rel", "ns"));
    }

    @Test
    public void clientFromKubeconfigTextIsBoundToTheNamespace()
    {
        String kubeconfig = String.join("\n",
                "apiVersion: v1",
                "kind: Config",
                "clusters:",
                "- name: c",
                "  cluster:",
                "    server: https://k8s.example.org:6443",
                "contexts:",
                "- name: c",
                "  context: {cluster: c, user: u}",
                "current-context: c",
                "users:",
                "- name: u",
                "  user: {token: t}");
        K8SClientWrapper client = new K8SClientWrapper("team", kubeconfig);
        assertEquals("team", client.getKubernetesClient().getNamespace());
        assertEquals("https://k8s.example.org:6443/", client.getKubernetesClient().getMasterUrl().toString());
    }
}
