package ca.talberia.ck8s.k8s.connection;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * The application a test pod would run, on loopback: /echo answers with what it received,
 * /secure wants basic auth, /redirect sends to /echo.
 */
public class EchoServer
        implements AutoCloseable
{
    public final AtomicInteger secureHits = new AtomicInteger();
    private final HttpServer server;

    public EchoServer(SSLContext sslContext)
            throws IOException
    {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        if (sslContext == null) {
            server = HttpServer.create(address, 0);
        }
        else {
            HttpsServer httpsServer = HttpsServer.create(address, 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
            server = httpsServer;
        }
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    public ConnectionAddress getAddress()
    {
        return new ConnectionAddress(InetAddress.getLoopbackAddress(), getPort());
    }

    private void handle(HttpExchange exchange)
            throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (path.endsWith("/secure")) {
            secureHits.incrementAndGet();
        }
        if (path.endsWith("/redirect")) {
            exchange.getResponseHeaders().add("Location", "/echo");
            reply(exchange, 302, "");
        }
        else if (path.endsWith("/secure") && authorization == null) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"test\"");
            reply(exchange, 401, "");
        }
        else {
            reply(exchange, 200, String.format("%s %s?%s host=%s auth=%s type=%s test=%s body=%s",
                    exchange.getRequestMethod(), path, exchange.getRequestURI().getQuery(),
                    exchange.getRequestHeaders().getFirst("Host"), authorization,
                    exchange.getRequestHeaders().getFirst("Content-Type"),
                    exchange.getRequestHeaders().getFirst("X-Test"),
                    new String(exchange.getRequestBody().readAllBytes(), UTF_8)));
        }
    }

    private static void reply(HttpExchange exchange, int status, String body)
            throws IOException
    {
        byte[] bytes = body.getBytes(UTF_8);
        exchange.getResponseHeaders().add("X-Echo", "yes");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close()
    {
        server.stop(0);
    }
}
