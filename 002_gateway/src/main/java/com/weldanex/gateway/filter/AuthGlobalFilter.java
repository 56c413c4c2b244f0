/*
 * Global gateway filter that authenticates requests with a Bearer JWT and passes the token's user
 * fields downstream as X-User-*, X-Org-* and X-Dept-* headers. It first strips those headers from
 * the incoming request, so the only values that reach services are the ones it sets itself. Paths
 * accepted by GatewayProcessExternalPaths or matched as exclude or public whitelist entries pass
 * with or without a token, and gain user headers only when a token parses. Every other path needs
 * a valid token or gets the JSON error body from unauthorized.
 */
package com.weldanex.gateway.filter;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONWriter;
import com.weldanex.common.context.UserContext;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.common.util.UserContextHeaderCodec;
import com.weldanex.gateway.config.GatewayWhitelistProperties;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.MalformedJwtException;
import io.jsonwebtoken.security.Keys;
import io.jsonwebtoken.security.SignatureException;

import jakarta.annotation.PostConstruct;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.core.Ordered;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * JWT 认证全局过滤器
 * 负责解析 Token、注入用户信息到请求头、非法请求拦截
 *
 * 白名单路径从 {@link GatewayWhitelistProperties} 读取（支持 Nacos 热刷新）。
 *
 */
@Component
public class AuthGlobalFilter implements GlobalFilter, Ordered {

    private static final Logger log = LoggerFactory.getLogger(AuthGlobalFilter.class);

    /**
     * The prefix includes the trailing space and is 7 characters long, so "Bearer abc" yields
     * "abc"; matching is case-sensitive.
     */
    private static final String TOKEN_PREFIX = "Bearer ";

    /** 由网关根据 Token 注入的用户上下文请求头，转发前先清除客户端自带的同名头 */
    private static final List<String> USER_CONTEXT_HEADERS = List.of(
            "X-User-Id", "X-User-Account", "X-User-Name",
            "X-Org-Id", "X-Org-Name", "X-Org-Code",
            "X-Dept-Id", "X-Dept-Name", "X-Dept-Code",
            "X-User-Type");

    /**
     * The whitelist is consulted on every request, so lists replaced by a Nacos push take effect
     * without a restart.
     */
    private final GatewayWhitelistProperties whitelistProperties;

    /** JWT 密钥：无内置默认值，未配置 jwt.secret 时网关不启动 */
    @Value("${jwt.secret}")
    private String jwtSecret;

    public AuthGlobalFilter(GatewayWhitelistProperties whitelistProperties) {
        this.whitelistProperties = whitelistProperties;
    }

    @PostConstruct
    void logExternalApiPolicy() {
        log.info("AuthGlobalFilter: /api/process/external/** 不经门户 JWT，由 med-process 校验 X-App-Key/HMAC（GatewayProcessExternalPaths）");
        // The count reflects the lists bound when this bean initializes, not later pushes.
        log.info("AuthGlobalFilter: 免认证路径来自 GatewayWhitelistProperties, excludePaths={} 条", whitelistProperties.getExcludePaths().size());
    }

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        // Stripping happens before any whitelist check, so even anonymous requests on whitelisted
        // paths cannot forward identity headers supplied by the client.
        ServerHttpRequest request = exchange.getRequest().mutate()
                .headers(headers -> USER_CONTEXT_HEADERS.forEach(headers::remove))
                .build();
        // Every later branch forwards this rebuilt exchange; forwarding the original one would
        // bring back the client's headers.
        exchange = exchange.mutate().request(request).build();
        // The path value excludes the query string, so prefix checks see only the path.
        String path = request.getPath().value();

        // 对外 execute 类接口：不要求门户 JWT，由 med-process 校验 X-App-Key / HMAC
        boolean isExcludePath = GatewayProcessExternalPaths.skipsPortalJwt(path, request.getHeaders())
                || whitelistProperties.isExcludePath(path)
                || whitelistProperties.isPublicPath(path);

        // The token is read even for whitelisted paths so that a logged-in caller still gets user
        // headers there.
        String token = extractToken(request);

        // 白名单路径：有Token则解析并注入用户信息，无Token则直接放行
        if (isExcludePath) {
            // A present but unparsable token on a whitelisted path is not rejected; the request
            // continues anonymously with the identity headers stripped.
            if (token != null) {
                try {
                    UserContext userContext = parseToken(token);
                    // Only X-User-Name goes through the header codec; the other fields are set
                    // from the claims as they are.
                    ServerHttpRequest mutatedRequest = request.mutate()
                            .header("X-User-Id", userContext.getUserId())
                            .header("X-User-Account", userContext.getAccount())
                            .header("X-User-Name", UserContextHeaderCodec.encodeUserDisplayName(userContext.getRealName()))
                            .header("X-Org-Id", userContext.getOrgId())
                            .header("X-Org-Name", userContext.getOrgName())
                            .header("X-Org-Code", userContext.getOrgCode())
                            .header("X-Dept-Id", userContext.getDeptId())
                            .header("X-Dept-Name", userContext.getDeptName())
                            .header("X-Dept-Code", userContext.getDeptCode())
                            .header("X-User-Type", userContext.getUserType())
                            .build();
                    log.debug("白名单路径携带Token，已注入用户信息: path={}, userId={}", path, userContext.getUserId());
                    return chain.filter(exchange.mutate().request(mutatedRequest).build());
                } catch (Exception e) {
                    log.warn("白名单路径Token解析失败，按匿名访问: path={}, error={}", path, e.getMessage());
                    return chain.filter(exchange);
                }
            }
            return chain.filter(exchange);
        }

        // 非白名单路径需要认证
        if (token == null) {
            // Logs whether X-App-Key was present, to tell apart an external call that missed the
            // path rules from a plain anonymous call.
            log.warn("AuthGlobalFilter: 无 JWT 且未命中对外接口放行, path={}, X-App-Key 是否出现={}（若为 external 调用请确认已部署含 GatewayProcessExternalPaths 的网关）",
                    path, request.getHeaders().getFirst("X-App-Key") != null);
            return unauthorized(exchange, ErrorCode.AUTH_UNAUTHORIZED);
        }

        try {
            UserContext userContext = parseToken(token);

            // 将用户信息注入请求头，转发给下游微服务
            ServerHttpRequest mutatedRequest = request.mutate()
                    .header("X-User-Id", userContext.getUserId())
                    .header("X-User-Account", userContext.getAccount())
                    .header("X-User-Name", UserContextHeaderCodec.encodeUserDisplayName(userContext.getRealName()))
                    .header("X-Org-Id", userContext.getOrgId())
                    .header("X-Org-Name", userContext.getOrgName())
                    .header("X-Org-Code", userContext.getOrgCode())
                    .header("X-Dept-Id", userContext.getDeptId())
                    .header("X-Dept-Name", userContext.getDeptName())
                    .header("X-Dept-Code", userContext.getDeptCode())
                    .header("X-User-Type", userContext.getUserType())
                    .build();

            return chain.filter(exchange.mutate().request(mutatedRequest).build());

        } catch (ExpiredJwtException e) {
            log.warn("Token已过期: {}", e.getMessage());
            return unauthorized(exchange, ErrorCode.AUTH_TOKEN_EXPIRED);
        } catch (SignatureException | MalformedJwtException e) {
            log.warn("Token无效: {}", e.getMessage());
            return unauthorized(exchange, ErrorCode.AUTH_TOKEN_INVALID);
        } catch (Exception e) {
            log.error("Token解析异常: {}", e.getMessage(), e);
            return unauthorized(exchange, ErrorCode.AUTH_TOKEN_INVALID);
        }
    }

    /**
     * 从请求头提取Token
     */
    private String extractToken(ServerHttpRequest request) {
        String authorization = request.getHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith(TOKEN_PREFIX)) {
            return authorization.substring(TOKEN_PREFIX.length());
        }
        return null;
    }

    /**
     * 解析JWT Token
     */
    private UserContext parseToken(String token) {
        // The key is rebuilt on every call from the UTF-8 bytes of jwt.secret; hmacShaKeyFor
        // rejects fewer than 32 bytes, and then every token ends in the generic catch.
        SecretKey key = Keys.hmacShaKeyFor(jwtSecret.getBytes(StandardCharsets.UTF_8));
        // parseSignedClaims verifies the signature and, when the token has an exp claim, its
        // expiry, throwing the exceptions that filter maps to error codes.
        Claims claims = Jwts.parser()
                .verifyWith(key)
                .build()
                .parseSignedClaims(token)
                .getPayload();

        UserContext context = new UserContext();
        context.setUserId(claims.get("userId", String.class));
        context.setAccount(claims.get("account", String.class));
        context.setRealName(claims.get("realName", String.class));
        context.setOrgId(claims.get("orgId", String.class));
        context.setOrgName(claims.get("orgName", String.class));
        context.setOrgCode(claims.get("orgCode", String.class));
        context.setDeptId(claims.get("deptId", String.class));
        context.setDeptName(claims.get("deptName", String.class));
        context.setDeptCode(claims.get("deptCode", String.class));
        context.setUserType(claims.get("userType", String.class));
        // titleLevel and the raw token are stored on the context but not forwarded as headers.
        context.setTitleLevel(claims.get("titleLevel", String.class));
        context.setToken(token);

        return context;
    }

    /**
     * 返回未认证响应
     * <p>
     * HTTP 状态为 200，响应体为包含 code、msg、data、timestamp 的结构化 JSON。
     * </p>
     */
    private Mono<Void> unauthorized(ServerWebExchange exchange, ErrorCode errorCode) {
        ServerHttpResponse response = exchange.getResponse();
        // The status is 200 even for auth failures, so clients must read the code field in the
        // body to detect them.
        response.setStatusCode(HttpStatus.OK);
        response.getHeaders().setContentType(MediaType.APPLICATION_JSON);
        Map<String, Object> result = new HashMap<>();
        result.put("code", errorCode.getCode());
        result.put("msg", errorCode.getMsg());
        result.put("data", null);
        result.put("timestamp", System.currentTimeMillis());
        // WriteMapNullValue keeps "data": null in the output; without it the key would be dropped,
        // giving a body with only code, msg and timestamp.
        String body = JSON.toJSONString(result, JSONWriter.Feature.WriteMapNullValue);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        DataBuffer buffer = response.bufferFactory().wrap(bytes);
        // The chain is not called, so the request is never routed and the error body completes the
        // exchange.
        return response.writeWith(Mono.just(buffer));
    }

    /**
     * Filters with larger order values run after this one, so authentication happens before
     * routing forwards the request.
     */
    @Override
    public int getOrder() {
        // 在路由转发之前拦截
        return -100;
    }
}
