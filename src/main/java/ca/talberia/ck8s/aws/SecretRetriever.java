package ca.talberia.ck8s.aws;

import ca.talberia.ck8s.yaml.CredentialsSecret;

import com.amazonaws.regions.Regions;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.util.Optional;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.secretsmanager.SecretsManagerClient;
import software.amazon.awssdk.services.secretsmanager.model.GetSecretValueRequest;
import software.amazon.awssdk.services.secretsmanager.model.GetSecretValueResponse;

/**
 * Reads testing secrets from AWS Secrets Manager using the default SDK credential chain.
 */
public final class SecretRetriever
{
    /**
     * Region of the testing secrets, us-east-2 by default.
     * It can be overridden with -Dtest.awsSecretsRegion=us-east-2 (region name).
     */
    public static final Regions AWS_TESTING_SECRETS_DEFAULT_REGION =
            Optional.ofNullable(System.getProperty("test.awsSecretsRegion"))
                    .map(Regions::fromName)
                    .orElse(Regions.US_EAST_2);

    private SecretRetriever()
    {
    }

    /**
     * Get CredentialsSecret of a secret from Secrets Manager
     * (in region AWS_TESTING_SECRETS_DEFAULT_REGION)
     *
     * @param secretName Amazon secret name
     * @return CredentialsSecret value
     */
    public static CredentialsSecret getCredentialsSecret(String secretName)
    {
        return getCredentialsSecret(AWS_TESTING_SECRETS_DEFAULT_REGION, secretName);
    }

    /**
     * Get CredentialsSecret of a secret from Secrets Manager
     *
     * @param region     AWS region
     * @param secretName Amazon secret name
     * @return CredentialsSecret value
     */
    public static CredentialsSecret getCredentialsSecret(Regions region, String secretName)
    {
        String secretString = getSecretString(region, secretName);
        try {
            // Parsed as YAML, so a secret stored as a JSON object also parses, as flow-style YAML.
            return new ObjectMapper(new YAMLFactory())
                    .readValue(secretString, CredentialsSecret.class);
        }
        catch (JsonProcessingException e) {
            // The message names the secret only: its text, and the parser's message that may quote
            // it, could hold the password and would end up in logs and test reports.
            throw new RuntimeException(String.format("Failed to parse CredentialsSecret yaml of secret [%s]", secretName));
        }
    }

    /**
     * Get the secretString from Amazon Secrets Manager
     * (in region AWS_TESTING_SECRETS_DEFAULT_REGION)
     *
     * @param secretName Amazon secret name
     * @return secretString value
     */
    public static String getSecretString(String secretName)
    {
        return getSecretString(AWS_TESTING_SECRETS_DEFAULT_REGION, secretName);
    }

    /**
     * Get the secretString from Amazon Secrets Manager
     *
     * @param region     Amazon region in com.amazonaws.regions.Regions enum
     * @param secretName Amazon secret name
     * @return secretString value
     */
    public static String getSecretString(Regions region, String secretName)
    {
        // Bridges the v1 Regions enum to the v2 Region by name, e.g. US_EAST_2 becomes
        // "us-east-2".
        return getSecretString(Region.of(region.getName()), secretName);
    }

    /**
     * Get the secretString from Amazon Secrets Manager
     *
     * @param region     Amazon region
     * @param secretName Amazon secret name
     * @return secretString value
     */
    @Deprecated
    private static String getSecretString(Region region, String secretName)
    {
        // A new client is built on every call, with credentials from the SDK default provider
        // chain.
        SecretsManagerClient client = SecretsManagerClient.builder()
                .region(region)
                .build();

        GetSecretValueRequest getSecretValueRequest = GetSecretValueRequest.builder()
                .secretId(secretName)
                .build();

        GetSecretValueResponse getSecretValueResponse = client.getSecretValue(getSecretValueRequest);
        // secretString is null when the secret holds only binary data.
        return getSecretValueResponse.secretString();
    }
}
