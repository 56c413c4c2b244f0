/*
 * Registers a gateway route that forwards every request under /api/process/external/ to the
 * load-balanced med-process service with its path unchanged; order -100 makes it match before
 * routes with higher order values.
 */
package com.weldanex.gateway.config;

import org.springframework.cloud.gateway.route.RouteLocator;
import org.springframework.cloud.gateway.route.builder.RouteLocatorBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * med-process 对外 HTTP 路径<strong>不去掉</strong> {@code /api}。
 * <p>
 * {@code /api/process/external/**} 以较高优先级（order -100）原样转发到 {@code lb://med-process}，
 * 不做前缀截取。
 * </p>
 */
@Configuration
public class MedProcessExternalRouteConfiguration {

    @Bean
    public RouteLocator medProcessExternalNoStripRouteLocator(RouteLocatorBuilder builder) {
        // No StripPrefix filter is attached, so /api/process/external/execute reaches med-process
        // as /api/process/external/execute.
        return builder.routes()
                .route(
                        "med-process-external-no-strip",
                        r -> r.order(-100)
                                .path("/api/process/external/**")
                                .uri("lb://med-process"))
                .build();
    }
}
