/*
 * Keeps configs only in memory, so a restart loses every published config, unlike a Nacos server,
 * which stores them in its database; of the client's gRPC requests it answers only server check,
 * health check, config query and batch listen.
 */
package com.weldanex.stub.nacos;

import com.alibaba.nacos.api.config.remote.request.ConfigBatchListenRequest;
import com.alibaba.nacos.api.config.remote.request.ConfigChangeNotifyRequest;
import com.alibaba.nacos.api.config.remote.request.ConfigQueryRequest;
import com.alibaba.nacos.api.config.remote.response.ConfigChangeBatchListenResponse;
import com.alibaba.nacos.api.config.remote.response.ConfigQueryResponse;
import com.alibaba.nacos.api.grpc.auto.BiRequestStreamGrpc;
import com.alibaba.nacos.api.grpc.auto.Payload;
import com.alibaba.nacos.api.grpc.auto.RequestGrpc;
import com.alibaba.nacos.api.remote.request.ConnectionSetupRequest;
import com.alibaba.nacos.api.remote.request.HealthCheckRequest;
import com.alibaba.nacos.api.remote.request.Request;
import com.alibaba.nacos.api.remote.request.ServerCheckRequest;
import com.alibaba.nacos.api.remote.response.ErrorResponse;
import com.alibaba.nacos.api.remote.response.HealthCheckResponse;
import com.alibaba.nacos.api.remote.response.Response;
import com.alibaba.nacos.api.remote.response.ServerCheckResponse;
import com.alibaba.nacos.common.remote.PayloadRegistry;
import com.alibaba.nacos.common.remote.client.grpc.GrpcUtils;
import com.alibaba.nacos.common.utils.MD5Utils;
import com.alibaba.nacos.shaded.io.grpc.Context;
import com.alibaba.nacos.shaded.io.grpc.Contexts;
import com.alibaba.nacos.shaded.io.grpc.Grpc;
import com.alibaba.nacos.shaded.io.grpc.Metadata;
import com.alibaba.nacos.shaded.io.grpc.ServerCall;
import com.alibaba.nacos.shaded.io.grpc.ServerCallHandler;
import com.alibaba.nacos.shaded.io.grpc.ServerInterceptor;
import com.alibaba.nacos.shaded.io.grpc.ServerInterceptors;
import com.alibaba.nacos.shaded.io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import com.alibaba.nacos.shaded.io.grpc.stub.StreamObserver;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the Nacos config server, which is not part of this project and which no registry serves.
 * <p>
 * It speaks the part of the client's gRPC protocol (server port + 1000) that a config listener uses: server
 * check, connection setup on the bi-directional stream, health check, config query and batch listen (md5
 * compare), and pushes a change notice to the connections listening on a config when it changes. Configs
 * live in memory, keyed by namespace, group and data id. They are published over HTTP on the server port:
 * {@code POST /nacos/v1/cs/configs} with the form fields {@code dataId}, {@code group}, {@code content} and
 * optionally {@code tenant}. Nothing else of Nacos (naming, auth, persistence, clusters) is here.
 */
public final class NacosConfigStub {

    private static final Logger log = LoggerFactory.getLogger(NacosConfigStub.class);

    /** The client's connection, told apart by its remote address (its unary calls and stream share it). */
    private static final Context.Key<String> CONNECTION = Context.key("connection");

    /** Config content by key. */
    private final Map<String, String> configs = new ConcurrentHashMap<>();
    /** What each connection listens on, by key, as the client named it. */
    private final Map<String, Map<String, ConfigBatchListenRequest.ConfigListenContext>> listening =
            new ConcurrentHashMap<>();
    /** Each connection's bi-directional stream, for pushes. */
    private final Map<String, StreamObserver<Payload>> streams = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(System.getProperty("nacos.port", System.getenv().getOrDefault("NACOS_PORT", "8848")));
        new NacosConfigStub().start(port);
    }

    void start(int port) throws IOException {
        PayloadRegistry.init();
        ServerInterceptor connectionOf = new ServerInterceptor() {
            @Override
            public <Q, R> ServerCall.Listener<Q> interceptCall(ServerCall<Q, R> call, Metadata headers,
                                                                ServerCallHandler<Q, R> next) {
                String remote = String.valueOf(call.getAttributes().get(Grpc.TRANSPORT_ATTR_REMOTE_ADDR));
                return Contexts.interceptCall(Context.current().withValue(CONNECTION, remote), call, headers, next);
            }
        };
        NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", port + 1000))
                .addService(ServerInterceptors.intercept(new RequestService(), connectionOf))
                .addService(ServerInterceptors.intercept(new StreamService(), connectionOf))
                .build()
                .start();

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/nacos/v1/cs/configs", this::publish);
        http.start();
        log.info("Nacos config stand-in: HTTP on 127.0.0.1:{}, gRPC on 127.0.0.1:{}", port, port + 1000);
    }

    private static String key(String tenant, String group, String dataId) {
        // The default namespace is "public", which clients may also send as an empty tenant.
        return (tenant == null || tenant.isEmpty() ? "public" : tenant) + "+" + group + "+" + dataId;
    }

    private static String md5(String content) {
        return content == null ? "" : MD5Utils.md5Hex(content, "UTF-8");
    }

    /** {@code POST /nacos/v1/cs/configs}: stores the config and pushes the change to its listeners. */
    private void publish(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String dataId = form.get("dataId");
        String group = form.getOrDefault("group", "DEFAULT_GROUP");
        String content = form.get("content");
        // Any method other than POST gets 400 here, whereas on a Nacos server a GET on this path
        // reads a config and a DELETE removes one.
        boolean ok = "POST".equals(exchange.getRequestMethod()) && dataId != null && content != null;
        if (ok) {
            String key = key(form.get("tenant"), group, dataId);
            configs.put(key, content);
            log.info("Published {} ({} bytes, md5={})", key, content.length(), md5(content));
            listening.forEach((connection, keys) -> {
                ConfigBatchListenRequest.ConfigListenContext listen = keys.get(key);
                if (listen != null) {
                    push(connection, ConfigChangeNotifyRequest.build(dataId, group, listen.getTenant()));
                }
            });
        }
        byte[] answer = (ok ? "true" : "dataId and content are required, by POST").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(ok ? 200 : 400, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    private void push(String connection, Request request) {
        StreamObserver<Payload> stream = streams.get(connection);
        if (stream == null) {
            return;
        }
        request.setRequestId(UUID.randomUUID().toString());
        synchronized (stream) {
            stream.onNext(GrpcUtils.convert(request));
        }
        log.info("Pushed {} to {}", request.getClass().getSimpleName(), connection);
    }

    private Response handle(Object request, String connection) {
        if (request instanceof ServerCheckRequest) {
            return new ServerCheckResponse(UUID.randomUUID().toString(), false);
        }
        if (request instanceof HealthCheckRequest) {
            return new HealthCheckResponse();
        }
        if (request instanceof ConfigQueryRequest query) {
            String content = configs.get(key(query.getTenant(), query.getGroup(), query.getDataId()));
            if (content == null) {
                return ConfigQueryResponse.buildFailResponse(ConfigQueryResponse.CONFIG_NOT_FOUND, "config data not exist");
            }
            ConfigQueryResponse response = ConfigQueryResponse.buildSuccessResponse(content);
            response.setMd5(md5(content));
            // The content type is always text and the modification time is the time of the query,
            // while Nacos answers with the type and time stored for the config.
            response.setContentType("text");
            response.setLastModified(System.currentTimeMillis());
            return response;
        }
        if (request instanceof ConfigBatchListenRequest batch) {
            Map<String, ConfigBatchListenRequest.ConfigListenContext> keys =
                    listening.computeIfAbsent(connection, c -> new ConcurrentHashMap<>());
            ConfigChangeBatchListenResponse response = new ConfigChangeBatchListenResponse();
            for (ConfigBatchListenRequest.ConfigListenContext listen : batch.getConfigListenContexts()) {
                String key = key(listen.getTenant(), listen.getGroup(), listen.getDataId());
                if (!batch.isListen()) {
                    keys.remove(key);
                    continue;
                }
                keys.put(key, listen);
                log.debug("{} listens on {}", connection, key);
                String clientMd5 = listen.getMd5() == null ? "" : listen.getMd5();
                if (!clientMd5.equals(md5(configs.get(key)))) {
                    response.addChangeConfig(listen.getDataId(), listen.getGroup(), listen.getTenant());
                }
            }
            return response;
        }
        // A Nacos 2 server also takes config publish and remove requests over gRPC, so a client
        // calling ConfigService.publishConfig or removeConfig gets this 501 error here and can
        // publish over HTTP instead.
        return ErrorResponse.build(501, "not supported by the stand-in: " + request.getClass().getSimpleName());
    }

    /** Unary requests. */
    private final class RequestService extends RequestGrpc.RequestImplBase {
        @Override
        public void request(Payload payload, StreamObserver<Payload> observer) {
            Object request = GrpcUtils.parse(payload);
            log.debug("{} from {}", request.getClass().getSimpleName(), CONNECTION.get());
            Response response = handle(request, CONNECTION.get());
            if (request instanceof Request r) {
                response.setRequestId(r.getRequestId());
            }
            observer.onNext(GrpcUtils.convert(response));
            observer.onCompleted();
        }
    }

    /** The bi-directional stream: connection setup from the client, pushes from here, acks back. */
    private final class StreamService extends BiRequestStreamGrpc.BiRequestStreamImplBase {
        @Override
        public StreamObserver<Payload> requestBiStream(StreamObserver<Payload> stream) {
            String connection = CONNECTION.get();
            return new StreamObserver<>() {
                @Override
                public void onNext(Payload payload) {
                    // Only connection setup is acted on; the client's answers to pushes are
                    // dropped, so each change is pushed once and not resent, unlike Nacos, which
                    // retries a push that fails or is not acknowledged.
                    Object message = GrpcUtils.parse(payload);
                    if (message instanceof ConnectionSetupRequest) {
                        streams.put(connection, stream);
                        log.info("Connection set up: {}", connection);
                    }
                }

                @Override
                public void onError(Throwable t) {
                    close();
                }

                @Override
                public void onCompleted() {
                    close();
                    stream.onCompleted();
                }

                private void close() {
                    streams.remove(connection);
                    listening.remove(connection);
                    log.info("Connection closed: {}", connection);
                }
            };
        }
    }
}
