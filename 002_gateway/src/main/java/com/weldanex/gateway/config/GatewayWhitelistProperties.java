package com.weldanex.gateway.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 网关白名单配置属性（Nacos 热刷新支持）
 * <p>
 * 同时支持两种配置来源：
 * <ol>
 *   <li>本地 yml：通过 {@code @ConfigurationProperties} 由 Spring Boot 自动绑定</li>
 *   <li>Nacos 推送：通过 {@link GatewayWhitelistNacosListener} 接收配置变更</li>
 * </ol>
 * <p>
 * 所有白名单列表使用 volatile 字段保证多线程可见性，配合 {@link #updateFromNacos} 方法实现线程安全的热更新。
 *
 */
@Component
@ConfigurationProperties(prefix = "med.gateway.whitelist")
public class GatewayWhitelistProperties {

    private static final Logger log = LoggerFactory.getLogger(GatewayWhitelistProperties.class);

    /** 免认证路径列表 */
    private volatile List<String> excludePaths = Collections.emptyList();

    /** 可选认证路径列表 */
    private volatile List<String> publicPaths = Collections.emptyList();

    public List<String> getExcludePaths() {
        return excludePaths;
    }

    public void setExcludePaths(List<String> excludePaths) {
        this.excludePaths = Collections.unmodifiableList(new ArrayList<>(excludePaths));
    }

    public List<String> getPublicPaths() {
        return publicPaths;
    }

    public void setPublicPaths(List<String> publicPaths) {
        this.publicPaths = Collections.unmodifiableList(new ArrayList<>(publicPaths));
    }

    /**
     * 判断请求路径是否在免认证白名单中
     *
     * @param path 请求路径
     * @return 如果路径匹配免认证列表则返回 true
     */
    public boolean isExcludePath(String path) {
        List<String> paths = this.excludePaths;
        for (String excludePath : paths) {
            if (path.startsWith(excludePath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断请求路径是否在可选认证白名单中
     *
     * @param path 请求路径
     * @return 如果路径匹配可选认证列表则返回 true
     */
    public boolean isPublicPath(String path) {
        List<String> paths = this.publicPaths;
        for (String publicPath : paths) {
            if (path.startsWith(publicPath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 从 Nacos 配置变更中刷新白名单（由 {@link GatewayWhitelistNacosListener} 调用）
     * <p>
     * 线程安全：直接替换 volatile 引用，读写无冲突。
     *
     * @param newExcludePaths Nacos 推送的免认证路径列表
     * @param newPublicPaths  Nacos 推送的可选认证路径列表
     */
    void updateFromNacos(List<String> newExcludePaths, List<String> newPublicPaths) {
        List<String> oldExclude = this.excludePaths;
        List<String> oldPublic = this.publicPaths;

        this.excludePaths = Collections.unmodifiableList(new ArrayList<>(newExcludePaths));
        this.publicPaths = Collections.unmodifiableList(new ArrayList<>(newPublicPaths));

        log.info("[白名单] Nacos 配置变更已生效: excludePaths {} -> {} 条, publicPaths {} -> {} 条",
                oldExclude.size(), this.excludePaths.size(),
                oldPublic.size(), this.publicPaths.size());
        log.debug("[白名单] excludePaths = {}", this.excludePaths);
        log.debug("[白名单] publicPaths = {}", this.publicPaths);
    }
}
