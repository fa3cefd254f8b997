/*
 * Builds and sends one HTTP or HTTPS request to a ConnectionAddress and turns the response into a
 * value of type R through a pluggable converter. Builder gathers the method, scheme, path, query
 * parameters, headers, credentials, TLS options, target host and ingress. build() freezes most of
 * these into a HttpRequestAction, whose request supplier makes an HttpGet or HttpPost for each
 * URI. Each apply call makes a new client from those settings, builds the URI from the address and
 * path, sends the request and hands the response to the converter. Because the action is a
 * Function<ConnectionAddress, R>, it can be passed straight to
 * ConnectionProvider.performConnectionAction.
 */
package ca.talberia.ck8s.k8s.connection;

import ca.talberia.ck8s.pki.AnyNameMatchHostnameVerifier;
import ca.talberia.ck8s.pki.CompoundTrustCaSSLContextProvider;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpCoreContext;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;

import static java.util.Objects.requireNonNull;

/**
 * One instance can be applied many times, for example once per address by a ConnectionProvider,
 * because each call opens and closes its own client.
 */
public class HttpRequestAction<R>
        implements Function<ConnectionAddress, R>
{
    /**
     * Only an exact match with this value turns on the TLS settings in apply; any other scheme
     * gets neither an SSL context nor a hostname verifier.
     */
    public static final String HTTPS_SCHEME = "https";

    private final String scheme;
    private final String path;
    private final List<NameValuePair> parameters;
    /**
     * Made by Builder.build; it turns the final URI into a GET or POST carrying the builder's
     * headers and, for POST, its entity.
     */
    private final Function<URI, HttpRequestBase> requestSupplier;
    private final Optional<CredentialsProvider> credentialsProvider;
    /**
     * Read only when the scheme is https, so with plain http it has no effect.
     */
    private final boolean allowingSslHostnameMismatch;
    private final boolean disableSslCertVerification;
    private final boolean preemptiveAuth;
    private final boolean disableRedirects;
    /**
     * When present, it takes priority over the ingress hostname for the Host header and is also
     * set as the context's target host.
     */
    private final Optional<String> targetHost;
    /**
     * Supplies a path prefix and, when targetHost is empty, the Host header value.
     */
    private final Optional<IngressConnection> ingress;
    private final Function<CloseableHttpResponse, ? extends R> responseConverter;
    /**
     * Made in the constructor for every action, but used only for https requests whose certificate
     * verification is left on.
     */
    private final CompoundTrustCaSSLContextProvider sslTrustManager;

    /**
     * targetHost is the one argument without a null check; the only caller, Builder.build, always
     * passes an Optional.
     */
    private HttpRequestAction(Function<URI, HttpRequestBase> requestSupplier, String scheme, String path,
                              List<NameValuePair> parameters, Optional<CredentialsProvider> credentialsProvider,
                              boolean allowingSslHostnameMismatch, boolean disableSslCertVerification, boolean preemptiveAuth,
                              boolean disableRedirects, Optional<String> targetHost, Optional<IngressConnection> ingress,
                              Function<CloseableHttpResponse, ? extends R> responseConverter)
    {
        this.requestSupplier = requireNonNull(requestSupplier, "requestSupplier is null");
        this.scheme = requireNonNull(scheme, "scheme is null");
        this.path = requireNonNull(path, "path is null");
        this.parameters = requireNonNull(parameters, "parameters is null");
        this.credentialsProvider = requireNonNull(credentialsProvider, "credentialsProvider is null");
        this.allowingSslHostnameMismatch = allowingSslHostnameMismatch;
        this.preemptiveAuth = preemptiveAuth;
        this.disableRedirects = disableRedirects;
        this.responseConverter = requireNonNull(responseConverter, "responseConverter is null");
        this.disableSslCertVerification = disableSslCertVerification;
        this.targetHost = targetHost;
        this.ingress = requireNonNull(ingress, "ingress is null");
        this.sslTrustManager = CompoundTrustCaSSLContextProvider.letsEncryptStagingTrustSSLContextProvider();
    }

    /**
     * Options are applied to the client builder before the client is built, because the built
     * client keeps them from then on. The URI is built per call from the address passed in, so the
     * host comes from the resolved address, while the Host header can name a different host.
     */
    @Override
    public R apply(ConnectionAddress connectionAddress)
    {
        HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
        if (HTTPS_SCHEME.equals(scheme)) {
            httpClientBuilder.setSSLContext(buildSSLContext());
            if (allowingSslHostnameMismatch) {
                httpClientBuilder.setSSLHostnameVerifier(new AnyNameMatchHostnameVerifier());
            }
        }
        // The only way this is set is withBasicAuth; without it the client's default credential
        // handling is used.
        credentialsProvider.ifPresent(httpClientBuilder::setDefaultCredentialsProvider);
        if (preemptiveAuth) {
            // Registered first so it fills in the auth state before the other request interceptors
            // run.
            httpClientBuilder.addInterceptorFirst(new PreemptiveAuthInterceptor());
        }
        if (disableRedirects) {
            httpClientBuilder.disableRedirectHandling();
        }
        // Example: with no targetHost and an ingress named "app.example.org", every request sends
        // Host: app.example.org while its URI points at the resolved address. orElseGet reads the
        // ingress only when targetHost is empty, and the condition makes sure the ingress is
        // present then.
        if (targetHost.isPresent() || ingress.isPresent()) {
            httpClientBuilder.setDefaultHeaders(List.of(new BasicHeader(HTTP.TARGET_HOST,
                    targetHost.orElseGet(() -> ingress.get().getHostname()))));
        }

        // try-with-resources closes the client only after the converter has returned its result.
        try (CloseableHttpClient httpClient = httpClientBuilder.build()) {
            HttpClientContext httpClientContext = HttpClientContext.create();
            targetHost.ifPresent(targetHost -> httpClientContext.setTargetHost(HttpHost.create(targetHost)));

            // the ingress path is prefixed to the request path
            String path = ingress.map(ingressConnection -> ingressConnection.getPath() + this.path).orElse(this.path);

            // getCanonicalHostName gives a fully qualified name for the address, or its textual IP
            // when it cannot find one. Parameters are added to the query string in the order they
            // were added to the builder.
            CloseableHttpResponse response = httpClient.execute(
                    requestSupplier.apply(new URIBuilder()
                            .setScheme(scheme)
                            .setHost(connectionAddress.getAddress().getCanonicalHostName())
                            .setPort(connectionAddress.getPort())
                            .setPath(path.replaceAll("/+", "/"))
                            .setParameters(parameters)
                            .build()),
                    httpClientContext);
            // The converter runs while the client is still open, so it must read whatever it needs
            // from the response here rather than after apply returns.
            return responseConverter.apply(response);
        } catch (IOException | URISyntaxException e) {
            // Only IOException and URISyntaxException are wrapped; RuntimeExceptions thrown by the
            // converter or the request supplier pass through unchanged.
            throw new RuntimeException("Executing http request failed", e);
        }
    }

    /**
     * With disableSslCertVerification, the context trusts any server certificate chain through
     * TrustAllStrategy. Otherwise it comes from the compound trust provider made in the
     * constructor. Security failures are rethrown unchecked so that apply can use the result
     * directly.
     */
    private SSLContext buildSSLContext()
    {
        try {
            if (disableSslCertVerification) {
                return new SSLContextBuilder()
                    .loadTrustMaterial(null, TrustAllStrategy.INSTANCE).build();
            } else {
                return sslTrustManager.getSslContext();
            }
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Could not build SSL context", e);
        }
    }

    /**
     * The other three factories are shortcuts for this one with a preset converter.
     */
    public static <R> Builder<R> builderForHttpResponse(HttpResponseConverter<R> responseConverter)
    {
        return new Builder<>(responseConverter);
    }

    public static Builder<StatusLine> builderForHttpResponseStatusLine()
    {
        return builderForHttpResponse(HttpResponseConverter.STATUS_LINE);
    }

    public static Builder<Header[]> builderForHttpResponseHeaders()
    {
        return builderForHttpResponse(HttpResponseConverter.ALL_HEADERS);
    }

    public static HttpRequestAction.Builder<String> builderForHttpResponseContent()
    {
        return builderForHttpResponse(HttpResponseConverter.ENTITY_AS_STRING);
    }

    /**
     * Defaults are GET, HttpHost's default scheme (http), path "/", and no parameters, headers,
     * credentials or entity.
     */
    public static class Builder<R>
    {
        private String requestMethod = HttpGet.METHOD_NAME;
        private String scheme = HttpHost.DEFAULT_SCHEME_NAME;
        private String path = "/";
        private final List<NameValuePair> parameters = new ArrayList<>();
        private final List<Header> headers = new ArrayList<>();
        private Optional<CredentialsProvider> credentialsProvider = Optional.empty();
        private boolean allowingSslHostnameMismatch;
        private boolean disableRedirects;
        private boolean disableSslCertVerification;
        private final HttpResponseConverter<? extends R> responseConverter;
        private boolean preemptiveAuth;
        private Optional<HttpEntity> entity = Optional.empty();
        private Optional<String> targetHost = Optional.empty();
        private Optional<IngressConnection> ingress = Optional.empty();

        public Builder(HttpResponseConverter<? extends R> responseConverter)
        {
            this.responseConverter = requireNonNull(responseConverter, "responseConverter is null");
        }

        public Builder<R> withHttps()
        {
            this.scheme = HTTPS_SCHEME;
            return this;
        }

        /**
         * Takes effect only together with withHttps, because apply checks it only for the https
         * scheme.
         */
        public Builder<R> allowingSslHostnameMismatch()
        {
            this.allowingSslHostnameMismatch = true;
            return this;
        }

        public Builder<R> disableSslCertVerification()
        {
            this.disableSslCertVerification = true;
            return this;
        }

        public Builder<R> withPath(String path)
        {
            this.path = requireNonNull(path, "path is null");
            return this;
        }

        /**
         * AuthScope.ANY offers the credentials for any host, port and realm. A second call
         * replaces the earlier provider instead of adding to it.
         */
        public Builder<R> withBasicAuth(String username, String password)
        {
            CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
            Credentials credentials = new UsernamePasswordCredentials(
                    requireNonNull(username, "username is null"),
                    requireNonNull(password, "password is null"));
            credentialsProvider.setCredentials(AuthScope.ANY, credentials);
            this.credentialsProvider = Optional.of(credentialsProvider);
            return this;
        }

        /**
         * With this set, apply adds PreemptiveAuthInterceptor, which needs credentials for the
         * target host; without withBasicAuth the request can fail there.
         */
        public Builder<R> withPreemptiveAuth()
        {
            this.preemptiveAuth = true;
            return this;
        }

        /**
         * Overrides the Host header and the context's target host, but not the URI host, which
         * still comes from the resolved address.
         */
        public Builder<R> withTargetHost(String targetHost)
        {
            this.targetHost = Optional.of(requireNonNull(targetHost, "targetHost is null"));
            return this;
        }

        public Builder<R> disableRedirects()
        {
            this.disableRedirects = true;
            return this;
        }

        /**
         * Parameters keep their order, and a name added twice shows up twice in the query string.
         */
        public Builder<R> addParameter(String name, String value)
        {
            this.parameters.add(new BasicNameValuePair(
                    requireNonNull(name, "name is null"),
                    requireNonNull(value, "value is null")));
            return this;
        }

        /**
         * Headers go onto every request that this builder's action creates, after the request
         * supplier has built it.
         */
        public Builder<R> addHeader(String name, String value)
        {
            this.headers.add(new BasicHeader(
                    requireNonNull(name, "name is null"),
                    requireNonNull(value, "value is null")));
            return this;
        }

        /**
         * Used only for POST; a GET request built from this builder ignores the entity.
         */
        public Builder<R> addJsonEntity(String jsonEntity)
        {
            this.entity = Optional.of(new StringEntity(
                    requireNonNull(jsonEntity, "jsonEntity is null"),
                    ContentType.APPLICATION_JSON));
            return this;
        }

        public Builder<R> methodGet()
        {
            requestMethod = HttpGet.METHOD_NAME;
            return this;
        }

        public Builder<R> methodPost()
        {
            requestMethod = HttpPost.METHOD_NAME;
            return this;
        }

        public Builder<R> withIngress(IngressConnection ingress)
        {
            this.ingress = Optional.of(requireNonNull(ingress, "ingress is null"));
            return this;
        }

        /**
         * The supplier lambda reads requestMethod, entity and headers from this builder each time
         * a request is made, and the parameters list is handed over as the same object. So changes
         * made to the builder after build() show up in actions already built.
         */
        public HttpRequestAction<R> build()
        {
            return new HttpRequestAction<>(uri -> {
                HttpRequestBase request;
                if (HttpGet.METHOD_NAME.equals(requestMethod)) {
                    request = new HttpGet(uri);
                }
                else if (HttpPost.METHOD_NAME.equals(requestMethod)) {
                    HttpPost post = new HttpPost(uri);
                    entity.ifPresent(post::setEntity);
                    request = post;
                }
                else {
                    throw new RuntimeException("Unsupported request method");
                }
                headers.stream().forEach(request::addHeader);
                return request;
            }, scheme, path, parameters, credentialsProvider, allowingSslHostnameMismatch, disableSslCertVerification,
                    preemptiveAuth, disableRedirects, targetHost, ingress, responseConverter);
        }
    }

    /**
     * Receives the open response inside apply, so any reading of the body has to happen within the
     * converter.
     */
    @FunctionalInterface
    public interface HttpResponseConverter<R>
            extends Function<CloseableHttpResponse, R>
    {
        HttpResponseConverter<StatusLine> STATUS_LINE = CloseableHttpResponse::getStatusLine;
        HttpResponseConverter<Header[]> ALL_HEADERS = CloseableHttpResponse::getAllHeaders;
        /**
         * EntityUtils.toString reads the whole body into a string, using the charset from the
         * entity's content type. An IOException while reading becomes an unchecked exception.
         */
        HttpResponseConverter<String> ENTITY_AS_STRING = closeableHttpResponse -> {
            try {
                return EntityUtils.toString(closeableHttpResponse.getEntity());
            }
            catch (IOException e) {
                throw new RuntimeException("Error getting HTTP response content", e);
            }
        };
    }

    /**
     * Sets up Basic authentication before the request is sent, so the client can attach an
     * Authorization header without waiting for a 401 challenge. It does nothing when the context
     * already has an auth scheme for the target.
     */
    private static class PreemptiveAuthInterceptor
        implements HttpRequestInterceptor
    {
        public void process(final HttpRequest httpRequest, final HttpContext httpContext) {
            final AuthState authState = (AuthState)
                    httpContext.getAttribute(HttpClientContext.TARGET_AUTH_STATE);

            // If no auth scheme available yet, try to initialize it preemptively
            if (authState.getAuthScheme() == null) {
                // Looks up the credentials registered for the exact target host and port.
                // Credentials from withBasicAuth use AuthScope.ANY, so they match any target.
                final CredentialsProvider credentialsProvider = (CredentialsProvider)
                        httpContext.getAttribute(HttpClientContext.CREDS_PROVIDER);
                final HttpHost targetHost = (HttpHost)
                        httpContext.getAttribute(HttpCoreContext.HTTP_TARGET_HOST);
                final Credentials credentials = credentialsProvider.getCredentials(
                        new AuthScope(targetHost.getHostName(), targetHost.getPort()));
                // Failing here stops the request before it is sent, instead of sending it without
                // credentials.
                if (credentials == null) {
                    throw new RuntimeException("No credentials for preemptive authentication");
                } else {
                    authState.update(new BasicScheme(), credentials);
                }
            }
        }
    }
}
