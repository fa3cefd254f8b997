/*
 * Stand-in for the two AWS services ck8s calls, on 127.0.0.1 over plain http: Secrets Manager's
 * GetSecretValue (JSON protocol) and Route53's ListHostedZones and GetHostedZone (REST XML).
 * Answers come from a JSON state file, read on every request:
 *   {"secrets": {"NAME": "SECRET TEXT"},
 *    "hostedZones": [{"id": "Z1", "name": "example.org.", "nameServers": ["127.0.0.1"]}]}
 * Usage: AwsServer ENDPOINT_FILE STATE_FILE (the endpoint URL is written to ENDPOINT_FILE)
 */
package ca.talberia.ck8s.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

public class AwsServer {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String ROUTE53 = "/2013-04-01/hostedzone";
    private static final String ROUTE53_XMLNS = "https://route53.amazonaws.com/doc/2013-04-01/";

    private final Path stateFile;

    AwsServer(Path stateFile) {
        this.stateFile = stateFile;
    }

    public static void main(String[] args) throws IOException {
        AwsServer aws = new AwsServer(Paths.get(args[1]));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", aws::handle);
        server.start();
        Files.writeString(Paths.get(args[0] + ".tmp"), "http://127.0.0.1:" + server.getAddress().getPort());
        Files.move(Paths.get(args[0] + ".tmp"), Paths.get(args[0]));
    }

    /**
     * Requests are answered without checking any AWS signature, which the real services require.
     */
    private void handle(HttpExchange exchange) throws IOException {
        try {
            JsonNode state = Files.exists(stateFile) ? JSON.readTree(stateFile.toFile()) : JSON.createObjectNode();
            String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
            String path = exchange.getRequestURI().getPath();
            if (target != null && target.endsWith(".GetSecretValue")) {
                getSecretValue(exchange, state);
            }
            else if (path.equals(ROUTE53)) {
                StringBuilder zones = new StringBuilder();
                for (JsonNode zone : state.path("hostedZones")) {
                    zones.append(hostedZoneXml(zone));
                }
                reply(exchange, 200, "text/xml", "<ListHostedZonesResponse xmlns=\"" + ROUTE53_XMLNS + "\"><HostedZones>" + zones
                        + "</HostedZones><IsTruncated>false</IsTruncated><MaxItems>100</MaxItems></ListHostedZonesResponse>");
            }
            else if (path.startsWith(ROUTE53 + "/")) {
                getHostedZone(exchange, state, path.substring(ROUTE53.length() + 1));
            }
            else {
                reply(exchange, 400, "application/x-amz-json-1.1", "{\"__type\":\"UnknownOperationException\",\"message\":\"Not served by this stand-in\"}");
            }
        }
        catch (RuntimeException e) {
            reply(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    private void getSecretValue(HttpExchange exchange, JsonNode state) throws IOException {
        // Only SecretId is read, so a requested VersionId or VersionStage is ignored, unlike
        // Secrets Manager, which returns that version.
        String name = JSON.readTree(exchange.getRequestBody()).path("SecretId").asText();
        JsonNode secret = state.path("secrets").get(name);
        if (secret == null) {
            exchange.getResponseHeaders().add("x-amzn-ErrorType", "ResourceNotFoundException");
            reply(exchange, 400, "application/x-amz-json-1.1",
                    "{\"__type\":\"ResourceNotFoundException\",\"message\":\"Secrets Manager can't find the specified secret.\"}");
            return;
        }
        reply(exchange, 200, "application/x-amz-json-1.1", JSON.createObjectNode()
                .put("ARN", "arn:aws:secretsmanager:us-east-2:000000000000:secret:" + name)
                .put("Name", name)
                .put("SecretString", secret.asText())
                .put("VersionId", UUID.nameUUIDFromBytes(secret.asText().getBytes(StandardCharsets.UTF_8)).toString())
                .toString());
    }

    private void getHostedZone(HttpExchange exchange, JsonNode state, String id) throws IOException {
        for (JsonNode zone : state.path("hostedZones")) {
            if (zone.path("id").asText().equals(id)) {
                StringBuilder nameServers = new StringBuilder();
                for (JsonNode nameServer : zone.path("nameServers")) {
                    nameServers.append("<NameServer>").append(nameServer.asText()).append("</NameServer>");
                }
                reply(exchange, 200, "text/xml", "<GetHostedZoneResponse xmlns=\"" + ROUTE53_XMLNS + "\">" + hostedZoneXml(zone)
                        + "<DelegationSet><NameServers>" + nameServers + "</NameServers></DelegationSet></GetHostedZoneResponse>");
                return;
            }
        }
        reply(exchange, 404, "text/xml", "<ErrorResponse xmlns=\"" + ROUTE53_XMLNS + "\"><Error><Type>Sender</Type><Code>NoSuchHostedZone</Code>"
                + "<Message>No hosted zone found with ID: " + id + "</Message></Error><RequestId>" + UUID.randomUUID() + "</RequestId></ErrorResponse>");
    }

    private static String hostedZoneXml(JsonNode zone) {
        // Every zone is reported as public with two record sets, whatever Route53 would give for
        // it.
        return "<HostedZone><Id>/hostedzone/" + zone.path("id").asText() + "</Id><Name>" + zone.path("name").asText()
                + "</Name><CallerReference>" + zone.path("id").asText() + "</CallerReference><Config><PrivateZone>false</PrivateZone></Config>"
                + "<ResourceRecordSetCount>2</ResourceRecordSetCount></HostedZone>";
    }

    private static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.getResponseHeaders().add("x-amzn-RequestId", UUID.randomUUID().toString());
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
