import ca.talberia.ck8s.helm.ChartAssert;
import ca.talberia.ck8s.helm.ChartInstallation;
import ca.talberia.ck8s.helm.ChartValues;

import io.fabric8.kubernetes.api.model.PodBuilder;

/**
 * Installs example/chart with two replicas, checks the release's pods and removes the release.
 * Usage: java -cp CK8S_CLASSPATH example/InstallExample.java CHART_DIRECTORY
 */
public class InstallExample {

    public static void main(String[] args) throws Exception {
        try (ChartInstallation installation = ChartInstallation.builder(args[0])
                .withGeneratedReleaseName("example")
                .withValues(ChartValues.fromYaml("replicaCount: 2"))
                .build()) {
            // The stand-in cluster runs no chart: play its part and create the release's pods.
            for (int i = 0; i < 2; i++) {
                installation.getKubernetesClient().getKubernetesClient().pods().create(new PodBuilder()
                        .withNewMetadata()
                        .withName(installation.getReleaseName() + "-" + i)
                        .addToLabels(ChartAssert.LABEL_HELM_RELEASE, installation.getReleaseName())
                        .endMetadata()
                        .build());
            }
            ChartAssert.assertThatChart(installation).hasChartPodCount(2);
            System.out.printf("Release %s in namespace %s has 2 chart pods%n", installation.getReleaseName(), installation.getNamespace());
        }
        System.out.println("Release removed");
        // the library's command and client threads are not daemons
        System.exit(0);
    }
}
