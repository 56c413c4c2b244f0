/*
 * Starts the gateway as a Spring Boot application registered with service discovery, excluding the
 * shared user-context auto-configuration from the application context it builds.
 */
package com.weldanex.gateway;

import com.weldanex.common.config.UserContextAutoConfiguration;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.client.discovery.EnableDiscoveryClient;

/**
 * API 网关启动类
 * 负责统一入口、路由转发、JWT 认证
 */
@SpringBootApplication(exclude = UserContextAutoConfiguration.class)
@EnableDiscoveryClient
public class MedGatewayApplication {

    public static void main(String[] args) {
        SpringApplication.run(MedGatewayApplication.class, args);
    }
}
