/*
 * Starts the whole gateway on a random port and sends requests through WebTestClient, with a local
 * JDK HttpServer registered as the simple-discovery instance of med-process. That server records
 * each arriving URI and header set in ARRIVALS and answers {"ok":true}, which tells a forwarded
 * request apart from one the gateway answered itself. The tests cover missing, malformed, forged
 * and expired tokens, the user headers added for a valid token, whitelisted and optional-auth
 * paths, whitelist refresh through a captured Nacos listener, startup without a JWT secret, and
 * external API paths that skip portal JWT checks.
 */
package com.weldanex.gateway;

import static org.assertj.core.api.Assertions.assertThat;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import com.weldanex.gateway.config.GatewayWhitelistProperties;
import com.weldanex.gateway.filter.AuthGlobalFilter;
import com.weldanex.gateway.filter.GatewayProcessExternalPaths;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.context.PropertyPlaceholderAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Import;
import org.springframework.http.HttpHeaders;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.WebTestClient;

/**
 * 网关的认证、用户头注入、白名单与对外路由，经网关自身的 Bean 运行；一个测试内的 HTTP 服务代替 med-process。
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@Import(NacosTestConfiguration.class)
class GatewayAuthRoutingTest {

    /**
     * Used both as the gateway's jwt.secret and to sign test tokens; jjwt's hmacShaKeyFor needs at
     * least 32 bytes, which this string has.
     */
    static final String SECRET = "gateway-test-secret-0123456789abcdef0123";

    /** Requests that reached the med-process stand-in: URI and headers. */
    record Arrival(URI uri, Headers headers) {
    }

    static final ConcurrentLinkedQueue<Arrival> ARRIVALS = new ConcurrentLinkedQueue<>();
    /**
     * Started in a static initializer, before Spring starts, because the dynamic property below
     * needs its port.
     */
    static final HttpServer MED_PROCESS = startMedProcess();

    static HttpServer startMedProcess() {
        try {
            // Port 0 lets the operating system pick a free port, which is read back for the
            // discovery URI.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                ARRIVALS.add(new Arrival(exchange.getRequestURI(), exchange.getRequestHeaders()));
                byte[] body = "{\"ok\":true}".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            return server;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        // Points med-process at the local server through Spring Cloud's simple discovery client,
        // so requests routed to med-process reach it.
        registry.add("spring.cloud.discovery.client.simple.instances.med-process[0].uri",
                () -> "http://127.0.0.1:" + MED_PROCESS.getAddress().getPort());
        registry.add("jwt.secret", () -> SECRET);
        // Adds an optional-auth public path; the finally block in the refresh test restores the
        // same setting.
        registry.add("med.gateway.whitelist.public-paths[0]", () -> "/api/process/optional/");
    }

    @AfterAll
    static void stopMedProcess() {
        MED_PROCESS.stop(0);
    }

    @Autowired
    WebTestClient client;

    @BeforeEach
    void clearArrivals() {
        ARRIVALS.clear();
    }

    /**
     * Signs a JWT carrying the claims the gateway maps to user headers; a negative ttl gives a
     * token that has already expired.
     */
    static String token(String secret, long ttlMillis) {
        return Jwts.builder()
                .claims(Map.of("userId", "u1001", "account", "zhangsan", "realName", "张三",
                        "orgId", "org1", "orgName", "Central", "orgCode", "C01",
                        "deptId", "d7", "deptName", "Cardiology", "deptCode", "CARD",
                        "userType", "DOCTOR"))
                .expiration(new Date(System.currentTimeMillis() + ttlMillis))
                .signWith(Keys.hmacShaKeyFor(secret.getBytes(StandardCharsets.UTF_8)))
                .compact();
    }

    /**
     * A refusal still comes back as HTTP 200 with the platform's error JSON and its code, and no
     * request may reach the backend.
     */
    private WebTestClient.BodyContentSpec refused(String path, String authorization, int code) {
        WebTestClient.RequestHeadersSpec<?> request = client.get().uri(path);
        if (authorization != null) {
            request = request.header("Authorization", authorization);
        }
        WebTestClient.BodyContentSpec body = request.exchange()
                .expectStatus().isOk()
                .expectBody()
                .jsonPath("$.code").isEqualTo(code);
        assertThat(ARRIVALS).isEmpty();
        return body;
    }

    /**
     * Expects exactly one arrival; poll removes it, so a second call in the same test starts from
     * an empty queue.
     */
    private Arrival passes(WebTestClient.RequestHeadersSpec<?> request) {
        request.exchange().expectStatus().isOk().expectBody().jsonPath("$.ok").isEqualTo(true);
        assertThat(ARRIVALS).hasSize(1);
        return ARRIVALS.poll();
    }

    @Test
    void requestWithoutTokenIsRefusedWithPlatformErrorJson() {
        // 24001 comes back both with no header and with a token that lacks the Bearer prefix.
        refused("/api/process/records", null, 24001)
                .jsonPath("$.msg").isNotEmpty()
                .jsonPath("$.timestamp").isNumber()
                .jsonPath("$.data").value(v -> assertThat(v).isNull());
        // Without the "Bearer " prefix the header is not a token at all.
        refused("/api/process/records", token(SECRET, 60_000), 24001);
    }

    @Test
    void validTokenIsRoutedWithUserHeadersAndSpoofedHeaderDropped() {
        Arrival arrival = passes(client.get().uri("/api/process/records?id=7")
                .header("Authorization", "Bearer " + token(SECRET, 60_000))
                .header("X-User-Id", "spoofed"));

        // The /api prefix is stripped before forwarding and the query string is kept.
        assertThat(arrival.uri().toString()).isEqualTo("/process/records?id=7");
        Headers h = arrival.headers();
        // The client's spoofed X-User-Id is replaced, not added to: exactly one value reaches the
        // backend, and it comes from the token.
        assertThat(h.get("X-User-Id")).containsExactly("u1001");
        assertThat(h.getFirst("X-User-Account")).isEqualTo("zhangsan");
        // The display name arrives in the encoded B64: form that UserContextHeaderCodec handles on
        // the service side.
        assertThat(h.getFirst("X-User-Name")).isEqualTo("B64:5byg5LiJ");
        assertThat(h.getFirst("X-Org-Id")).isEqualTo("org1");
        assertThat(h.getFirst("X-Org-Code")).isEqualTo("C01");
        assertThat(h.getFirst("X-Dept-Id")).isEqualTo("d7");
        assertThat(h.getFirst("X-Dept-Name")).isEqualTo("Cardiology");
        assertThat(h.getFirst("X-User-Type")).isEqualTo("DOCTOR");
    }

    @Test
    void badTokensAreRefusedWithTheirOwnCodes() {
        // A token signed with another key and a string that is not a JWT both give 24002; a
        // well-signed but expired token gives 24003.
        refused("/api/process/records", "Bearer " + token("another-secret-0123456789abcdef0123456", 60_000), 24002);
        refused("/api/process/records", "Bearer not.a.jwt", 24002);
        refused("/api/process/records", "Bearer " + token(SECRET, -60_000), 24003);
    }

    @Test
    void whitelistedPathPassesAnonymouslyOrWithUserHeaders() {
        // On an excluded path the request passes without a token, and the spoofed user header is
        // still removed.
        Arrival anonymous = passes(client.get().uri("/api/process/public/info").header("X-User-Id", "spoofed"));
        assertThat(anonymous.uri().getPath()).isEqualTo("/process/public/info");
        assertThat(anonymous.headers().containsKey("X-User-Id")).isFalse();

        Arrival signedIn = passes(client.get().uri("/api/process/public/info")
                .header("Authorization", "Bearer " + token(SECRET, 60_000)));
        assertThat(signedIn.headers().getFirst("X-User-Id")).isEqualTo("u1001");

        // A garbled or expired token on a whitelisted path is not refused; the request passes as
        // anonymous with no user headers.
        for (String bad : new String[] {"Bearer garbled", "Bearer " + token(SECRET, -60_000)}) {
            Arrival asAnonymous = passes(client.get().uri("/api/process/public/info").header("Authorization", bad));
            assertThat(asAnonymous.headers().containsKey("X-User-Id")).isFalse();
        }

        // Optional-auth public paths pass the same way.
        assertThat(passes(client.get().uri("/api/process/optional/x")).headers().containsKey("X-User-Id")).isFalse();
        assertThat(passes(client.get().uri("/api/process/optional/x").header("Authorization", "Bearer " + token(SECRET, 60_000)))
                .headers().getFirst("X-User-Id")).isEqualTo("u1001");
    }

    @Test
    void gatewayWithoutJwtSecretDoesNotStart() {
        // Only the filter and its whitelist properties are loaded, with no jwt.secret, so the
        // context must fail to start.
        new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(PropertyPlaceholderAutoConfiguration.class))
                .withBean(GatewayWhitelistProperties.class)
                .withUserConfiguration(AuthGlobalFilter.class)
                .run(context -> assertThat(context).hasFailed());
    }

    /** Feeds a config to the listener GatewayWhitelistNacosListener registered for med-gateway.yml / MED_GROUP. */
    private static void pushNacosConfig(String yaml) {
        // Exactly one listener registration is expected, for med-gateway.yml in MED_GROUP, and its
        // listener is handed the YAML as if Nacos had pushed it.
        assertThat(NacosTestConfiguration.REGISTRATIONS).singleElement()
                .satisfies(r -> assertThat(r.dataId() + "/" + r.group()).isEqualTo("med-gateway.yml/MED_GROUP"))
                .extracting(NacosTestConfiguration.Registration::listener)
                .satisfies(listener -> listener.receiveConfigInfo(yaml));
    }

    @Test
    void whitelistIsRefreshedFromNacos() {
        try {
            // Only exclude-paths is given, so /api/process/open becomes anonymous; the next push
            // replaces the list, and the same path is then refused.
            pushNacosConfig("med:\n  gateway:\n    whitelist:\n      exclude-paths: [/api/process/open]\n");
            assertThat(passes(client.get().uri("/api/process/open/x")).uri().getPath()).isEqualTo("/process/open/x");

            pushNacosConfig("med:\n  gateway:\n    whitelist:\n      exclude-paths: [/api/process/other]\n");
            refused("/api/process/open/x", null, 24001);
        } finally {
            // Restores the whitelist the other tests rely on, because the cached Spring context
            // and its whitelist are shared across test methods.
            pushNacosConfig("med:\n  gateway:\n    whitelist:\n      exclude-paths: [/api/process/public/]\n"
                    + "      public-paths: [/api/process/optional/]\n");
        }
    }

    @Test
    void nacosConfigWithoutWhitelistSectionOrBlankKeepsWhitelist() {
        // A document without a whitelist section and a blank document must both leave the current
        // whitelist in place.
        pushNacosConfig("server:\n  port: 9000\nmed:\n  gateway:\n    routes: []\n");
        pushNacosConfig("   ");
        passes(client.get().uri("/api/process/public/info"));
    }

    @Test
    void externalApiSkipsPortalJwt() {
        // External record paths skip the portal JWT check and are forwarded with their /api prefix
        // intact.
        Arrival external = passes(client.get().uri("/api/process/external/records/3"));
        assertThat(external.uri().getPath()).isEqualTo("/api/process/external/records/3");

        // The execute endpoint passes with only an X-App-Key header and is forwarded with /api
        // stripped.
        Arrival execute = passes(client.post().uri("/api/process/tasks/external/execute").header("X-App-Key", "app-1"));
        assertThat(execute.uri().getPath()).isEqualTo("/process/tasks/external/execute");

        // X-App-Key alone opens only the execute endpoints.
        client.get().uri("/api/process/tasks/status").header("X-App-Key", "app-1").exchange()
                .expectBody().jsonPath("$.code").isEqualTo(24001);
        assertThat(ARRIVALS).isEmpty();
        // Nor does it open another service's routes.
        HttpHeaders appKey = new HttpHeaders();
        appKey.add("X-App-Key", "app-1");
        // The predicate is called directly: for a system-service path the app key does not skip
        // the JWT check, even though the path contains external/execute.
        assertThat(GatewayProcessExternalPaths.skipsPortalJwt("/api/system/users/external/execute-delete", appKey)).isFalse();
    }
}
