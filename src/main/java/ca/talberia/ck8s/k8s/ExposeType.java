/*
 * Maps each way of exposing a workload to a short key, the Kubernetes Service type to create, and
 * whether an ingress is involved; ingress exposure still uses a ClusterIP Service, marked only by
 * the flag.
 */
package ca.talberia.ck8s.k8s;

public enum ExposeType
{
    CLUSTER_IP("clusterIp", "ClusterIP", false),
    NODE_PORT("nodePort", "NodePort", false),
    LOAD_BALANCER("loadBalancer", "LoadBalancer", false),
    /**
     * Same Service type as CLUSTER_IP; only the true flag tells the two apart.
     */
    INGRESS("ingress", "ClusterIP", true);

    private final String exposeType;
    private final String serviceType;
    private final boolean isIngress;

    ExposeType(String exposeType, String serviceType, boolean isIngress)
    {
        this.exposeType = exposeType;
        this.serviceType = serviceType;
        this.isIngress = isIngress;
    }

    public String getExposeType()
    {
        return exposeType;
    }

    public String getServiceType()
    {
        return serviceType;
    }

    public boolean isIngress()
    {
        return isIngress;
    }
}
