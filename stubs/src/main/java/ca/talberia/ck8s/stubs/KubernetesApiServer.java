/*
 * Stand-in for a Kubernetes API server: hands on to kubernetes-server-mock (CRUD mode with
 * watches) on 127.0.0.1 over plain http, and does itself what a real API server does and the
 * package does not: a new namespace becomes Active, a secret's stringData is stored as base64
 * data, and pod logs, exec and port-forward run on this machine.
 * Usage: KubernetesApiServer KUBECONFIG_FILE LOG_DIR (logs are LOG_DIR/namespace/pod/container.log)
 */
package ca.talberia.ck8s.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import io.fabric8.kubernetes.client.server.mock.KubernetesCrudDispatcher;
import io.fabric8.kubernetes.client.server.mock.KubernetesMockServer;
import io.fabric8.mockwebserver.Context;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.ByteString;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KubernetesApiServer extends Dispatcher {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final java.util.logging.Logger MOCK_WEB_SERVER_LOG = java.util.logging.Logger.getLogger(MockWebServer.class.getName());
    private static final Pattern POD_SUBRESOURCE = Pattern.compile("/api/v1/namespaces/([^/]+)/pods/([^/]+)/(log|exec|portforward)");
    private static final Pattern SECRETS = Pattern.compile("/api/v1/namespaces/[^/]+/secrets");

    private final Dispatcher crud = new KubernetesCrudDispatcher();
    private final Path logDir;

    KubernetesApiServer(Path logDir) {
        this.logDir = logDir;
    }

    public static void main(String[] args) throws Exception {
        MOCK_WEB_SERVER_LOG.setLevel(java.util.logging.Level.WARNING);
        KubernetesMockServer server = new KubernetesMockServer(new Context(), new MockWebServer(), new HashMap<>(),
                new KubernetesApiServer(Paths.get(args[1])), false);
        server.init(InetAddress.getByName("127.0.0.1"), 0);
        String kubeconfig = String.join("\n",
                "apiVersion: v1",
                "kind: Config",
                "clusters:",
                "- name: stand-in",
                "  cluster:",
                "    server: http://127.0.0.1:" + server.getPort(),
                "contexts:",
                "- name: stand-in",
                "  context:",
                "    cluster: stand-in",
                "    namespace: default",
                "    user: stand-in",
                "current-context: stand-in",
                "users:",
                "- name: stand-in",
                "  user:",
                "    token: stand-in",
                "");
        Path target = Paths.get(args[0]);
        Files.writeString(Paths.get(args[0] + ".tmp"), kubeconfig);
        Files.move(Paths.get(args[0] + ".tmp"), target);
        Thread.currentThread().join();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
        // No bearer token or other credential is checked, whereas a real API server authenticates
        // each request.
        String path = request.getPath().split("\\?")[0];
        Matcher pod = POD_SUBRESOURCE.matcher(path);
        if (pod.matches()) {
            switch (pod.group(3)) {
                case "log":
                    // Only the container query parameter is used: follow, tailLines and the like
                    // are ignored and the whole file is returned, and an omitted container is not
                    // replaced by the pod's only container as a real API server does.
                    return log(pod.group(1), pod.group(2), request.getRequestUrl().queryParameter("container"));
                case "exec":
                    // The command runs on this machine rather than in a container, and the
                    // container, stdin and tty parameters are ignored.
                    return new MockResponse().withWebSocketUpgrade(new Exec(request.getRequestUrl().queryParameterValues("command")));
                default:
                    // Only one port is accepted, whereas a real API server forwards each port of a
                    // comma-separated list.
                    return new MockResponse().withWebSocketUpgrade(new PortForward(Integer.parseInt(request.getRequestUrl().queryParameter("ports"))));
            }
        }
        if ("POST".equals(request.getMethod()) && path.equals("/api/v1/namespaces")) {
            return crud.dispatch(withBody(request, object -> object.putObject("status").put("phase", "Active")));
        }
        if ("POST".equals(request.getMethod()) && SECRETS.matcher(path).matches()) {
            // Only creates are rewritten, so stringData sent in an update or patch is stored as it
            // is, while a real API server converts it on every write.
            return crud.dispatch(withBody(request, KubernetesApiServer::encodeStringData));
        }
        return crud.dispatch(request);
    }

    private MockResponse log(String namespace, String pod, String container) {
        Path file = logDir.resolve(namespace).resolve(pod).resolve(container + ".log");
        try {
            return new MockResponse().setResponseCode(200).setBody(Files.readString(file));
        }
        catch (IOException e) {
            return new MockResponse().setResponseCode(404).setBody(String.format(
                    "{\"kind\":\"Status\",\"apiVersion\":\"v1\",\"status\":\"Failure\",\"message\":\"container %s in pod %s has no log\",\"reason\":\"NotFound\",\"code\":404}",
                    container, pod));
        }
    }

    private static void encodeStringData(ObjectNode secret) {
        if (!secret.has("stringData")) {
            return;
        }
        ObjectNode data = secret.has("data") ? (ObjectNode) secret.get("data") : secret.putObject("data");
        Iterator<Map.Entry<String, JsonNode>> entries = secret.get("stringData").fields();
        while (entries.hasNext()) {
            Map.Entry<String, JsonNode> entry = entries.next();
            data.put(entry.getKey(), Base64.getEncoder().encodeToString(entry.getValue().asText().getBytes(StandardCharsets.UTF_8)));
        }
        secret.remove("stringData");
    }

    private static RecordedRequest withBody(RecordedRequest request, Consumer<ObjectNode> change) {
        try {
            ObjectNode object = (ObjectNode) JSON.readTree(request.getBody().readUtf8());
            change.accept(object);
            Buffer body = new Buffer().writeUtf8(JSON.writeValueAsString(object));
            return new RecordedRequest(request.getRequestLine(), request.getHeaders(), request.getChunkSizes(),
                    body.size(), body, request.getSequenceNumber(), new Socket());
        }
        catch (IOException e) {
            throw new IllegalArgumentException("Request body is not a JSON object", e);
        }
    }

    /**
     * Runs the command on this machine: stdout on channel 1, stderr on channel 2, then the status
     * on channel 3, then closes.
     */
    private static class Exec extends WebSocketListener {
        private final List<String> command;

        Exec(List<String> command) {
            this.command = command;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            new Thread(() -> {
                String status;
                try {
                    Process process = new ProcessBuilder(command).start();
                    // Stdin is closed at once and Exec has no onMessage, so input the client sends
                    // on channel 0 never reaches the command, unlike a real exec with stdin.
                    process.getOutputStream().close();
                    Thread stderr = new Thread(() -> pump(process.getErrorStream(), webSocket, 2));
                    stderr.start();
                    pump(process.getInputStream(), webSocket, 1);
                    stderr.join();
                    int exitCode = process.waitFor();
                    status = exitCode == 0
                            ? "{\"metadata\":{},\"status\":\"Success\"}"
                            : "{\"metadata\":{},\"status\":\"Failure\",\"message\":\"command terminated with non-zero exit code\",\"reason\":\"NonZeroExitCode\",\"details\":{\"causes\":[{\"reason\":\"ExitCode\",\"message\":\"" + exitCode + "\"}]}}";
                }
                catch (IOException | InterruptedException e) {
                    status = "{\"metadata\":{},\"status\":\"Failure\",\"message\":" + quote(e.getMessage()) + "}";
                }
                byte[] statusBytes = status.getBytes(StandardCharsets.UTF_8);
                send(webSocket, 3, statusBytes, statusBytes.length);
                webSocket.close(1000, null);
            }).start();
        }

        private static String quote(String text) {
            try {
                return JSON.writeValueAsString(String.valueOf(text));
            }
            catch (IOException e) {
                return "\"\"";
            }
        }
    }

    /** Sends what the stream gives on the channel until it ends or fails. */
    private static void pump(InputStream in, WebSocket webSocket, int channel) {
        byte[] buffer = new byte[8192];
        try {
            for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
                send(webSocket, channel, buffer, read);
            }
        }
        catch (IOException ignored) {
            // the source is gone or closed; what it gave has been sent
        }
    }

    private static void send(WebSocket webSocket, int channel, byte[] data, int length) {
        byte[] frame = new byte[length + 1];
        frame[0] = (byte) channel;
        System.arraycopy(data, 0, frame, 1, length);
        webSocket.send(ByteString.of(frame));
    }

    /**
     * Relays the data channel to 127.0.0.1 at the requested port, where this stand-in's pods run.
     */
    private static class PortForward extends WebSocketListener {
        private final int port;
        private Socket target;

        PortForward(int port) {
            this.port = port;
        }

        @Override
        public synchronized void onOpen(WebSocket webSocket, Response response) {
            byte[] portBytes = {(byte) (port & 0xff), (byte) (port >> 8)};
            send(webSocket, 0, portBytes, 2);
            send(webSocket, 1, portBytes, 2);
            try {
                target = new Socket("127.0.0.1", port);
            }
            catch (IOException e) {
                byte[] message = ("unable to do port forwarding: " + e.getMessage()).getBytes(StandardCharsets.UTF_8);
                send(webSocket, 1, message, message.length);
                webSocket.close(1000, null);
                return;
            }
            new Thread(() -> {
                try {
                    pump(target.getInputStream(), webSocket, 0);
                }
                catch (IOException ignored) {
                    // the connection was closed from the other side
                }
                close();
                webSocket.close(1000, null);
            }).start();
        }

        @Override
        public synchronized void onMessage(WebSocket webSocket, ByteString bytes) {
            if (target == null || bytes.size() < 1 || bytes.getByte(0) != 0) {
                return;
            }
            try {
                OutputStream out = target.getOutputStream();
                out.write(bytes.substring(1).toByteArray());
                out.flush();
            }
            catch (IOException e) {
                webSocket.close(1000, null);
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            close();
            webSocket.close(1000, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            close();
        }

        private synchronized void close() {
            try {
                if (target != null) {
                    target.close();
                }
            }
            catch (IOException ignored) {
                // already closed
            }
        }
    }
}
