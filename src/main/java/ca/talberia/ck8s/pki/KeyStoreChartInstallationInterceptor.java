/*
 * Produces a JKS-named key store as an extra chart file during a Helm chart installation. It
 * starts from the two Let's Encrypt staging CA certificates, adds one generated entry per
 * configured resource name for that resource's host name, serialises the store in memory with a
 * fixed password and writes the bytes to files/keystore.jks in the chart.
 */
package ca.talberia.ck8s.pki;

import ca.talberia.ck8s.TempDirectoryFile;
import ca.talberia.ck8s.helm.ChartAdditionalFile;
import ca.talberia.ck8s.helm.ChartInstallation;
import ca.talberia.ck8s.helm.ChartInstallationContext;
import ca.talberia.ck8s.helm.ChartInstallationInterceptor;
import ca.talberia.ck8s.k8s.KubernetesUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class KeyStoreChartInstallationInterceptor implements ChartInstallationInterceptor {

    public static final String KEYSTORE_CHART_FILE_LOCATION = "files/keystore.jks";
    /**
     * A single generator instance is shared by all interceptors.
     */
    public static final CertGenerator CERTIFICATE_GENERATOR = CertGenerator.getInstance();

    private final List<String> generateCertForResources;
    /**
     * The list is a fixed-size view backed by the varargs array; with no arguments only the two CA
     * entries end up in the store.
     */
    public KeyStoreChartInstallationInterceptor(String... generateCertForResources) {
        this.generateCertForResources = Arrays.asList(Objects.requireNonNull(generateCertForResources,
            "generateCertForResources is null"));
    }

    @Override
    public void apply(final ChartInstallationContext installationContext) {
        try {
            final ChartInstallation chartInstallation = installationContext.getChartInstallation();

            final KeyStore keyStore = CompoundTrustCaSSLContextProvider.letsEncryptStagingCAKeystore();
            // Each host name is derived from the resource name plus the release name and namespace
            // of this installation, so the same resource gets a different host in another
            // namespace.
            this.generateCertForResources.forEach(
                resourceName -> CERTIFICATE_GENERATOR.generateKeyStoreEntryForHost(
                    keyStore,
                    resourceName,
                    KubernetesUtil.getResourceHostName(
                        resourceName,
                        chartInstallation.getReleaseName(),
                        chartInstallation.getNamespace()
                    )
                )
            );

            // The store is written to memory first, and only the finished bytes are handed to the
            // chart as a file.
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            keyStore.store(buffer, CertGenerator.KEY_PASSWORD_FOR_TESTS.toCharArray());

            installationContext
                .writeAdditionalFile(
                    new ChartAdditionalFile(
                        Paths.get(KEYSTORE_CHART_FILE_LOCATION),
                        new TempDirectoryFile(buffer.toByteArray())
                    )
                );
        } catch (NoSuchAlgorithmException | CertificateException | KeyStoreException | IOException e) {
            // Only checked exceptions from the store and write steps are wrapped here; an
            // unchecked failure inside the generator lambda propagates unchanged.
            throw new RuntimeException("Could not create keystore as secret", e);
        }
    }
}
