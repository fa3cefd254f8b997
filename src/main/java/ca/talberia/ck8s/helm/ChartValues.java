/*
 * Builds Helm values as an immutable YAML string: each append or with method returns a new
 * ChartValues that holds the old text plus the new lines, leaving the original untouched. Static
 * helpers read the node selector and the domain name from system properties.
 */
package ca.talberia.ck8s.helm;

import ca.talberia.ck8s.docker.DockerRegistry;
import ca.talberia.ck8s.docker.DockerUtil;

import static ca.talberia.ck8s.Utils.joinLines;
import static java.lang.String.format;

public class ChartValues {
    public static final String NODE_SELECTOR_PROPERTY = "test.nodeSelector";

    private static final String CERT_SECRET_NAME = "wildcard-cert-tls";
    private static final String DEFAULT_DOMAIN_NAME = "testing.myco.org";
    private static final String DOMAIN_NAME_PROPERTY = "test.domainName";

    private final String yaml;

    public static ChartValues fromYaml(String... yamlLines) {
        return new ChartValues(yamlLines);
    }

    public static ChartValues empty() {
        return new ChartValues();
    }

    private ChartValues(String... yamlLines) {
        this.yaml = joinLines(yamlLines);
    }

    public ChartValues appendYaml(String... yamlLines) {
        // A newline separator is added only when the existing text is non-empty, so appending to
        // empty values gives no leading blank line.
        return ChartValues.fromYaml(yaml + (yaml.isEmpty() ? "" : "\n") + joinLines(yamlLines));
    }

    public ChartValues withDockerCredentials() {
        return withDockerCredentials(DockerUtil.getDockerRegistry());
    }

    public ChartValues withDockerCredentials(DockerRegistry dockerRegistry) {
        // The registry name, username and password are placed inside double quotes exactly as
        // given.
        return appendYaml(String.join(
                "\n",
                "registryCredentials:",
                "  enabled: true",
                "  registry: \"" + dockerRegistry.getName() + "\"",
                "  username: \"" + dockerRegistry.getCredentials().getUsername() + "\"",
                "  password: \"" + dockerRegistry.getCredentials().getPassword() + "\""
        ));
    }

    public ChartValues withImageDockerRepository(String imageName) {
        return withParameter("image.repository", DockerUtil.getDockerRepository(imageName));
    }

    public ChartValues withInitImageDockerRepository(String imageName) {
        return withParameter("initImage.repository", DockerUtil.getDockerRepository(imageName));
    }

    /**
     * Dotted paths become nested keys, each level two spaces deeper.
     * withParameter("image.repository", "x") appends "image:" and "  repository: x". The value is
     * written as given, without quotes.
     */
    public ChartValues withParameter(String path, String parameter) {
        String[] pathParts = path.split("\\.");
        StringBuilder indent = new StringBuilder();
        StringBuilder result = new StringBuilder();
        boolean isFirst = true;

        for (String part : pathParts) {
            result.append(String.format("%s%s%s:", isFirst ? "" : "\n", indent, part));
            indent.append("  ");
            isFirst = false;
        }

        result.append(" ").append(parameter);

        return appendYaml(result.toString());
    }

    /**
     * indent sets the leading spaces. With test.nodeSelector=disk:ssd and indent 2, this appends "
     * nodeSelector:" and "    disk: ssd". Without the property, the same instance is returned.
     */
    public ChartValues withNodeSelector(int indent) {
        String[] selectorKeyValue = getNodeSelectorFromProperty();
        if (selectorKeyValue == null) {
            return this;
        }

        return appendYaml(
                format("%snodeSelector:", " ".repeat(indent)),
                format("%s  %s: %s", " ".repeat(indent), selectorKeyValue[0], selectorKeyValue[1])
        );
    }

    public ChartValues withNodeSelector() {
        return withNodeSelector(0);
    }

    public static String[] getNodeSelectorFromProperty() {
        String nodeSelector = System.getProperty(NODE_SELECTOR_PROPERTY);
        if (nodeSelector == null) {
            return null;
        }

        // The limit of 2 splits only at the first colon, so "zone:a:b" gives key zone and value
        // a:b.
        return nodeSelector.split(":", 2);
    }

    public static String getCertSecretName() {
        return CERT_SECRET_NAME;
    }

    /**
     * The test.domainName property, when set, replaces the default domain.
     */
    public static String getDomainName() {
        String domainName = System.getProperty(DOMAIN_NAME_PROPERTY);
        if (domainName != null) {
            return domainName;
        }

        return DEFAULT_DOMAIN_NAME;
    }

    public String getYaml() {
        return yaml;
    }
}
