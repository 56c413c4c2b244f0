/*
 * Keeps the gateway whitelist in step with the Nacos config center. At startup it registers a
 * listener on the data ID named after the application plus ".yml" in the configured group, and
 * each pushed YAML text is walked down med → gateway → whitelist. The exclude-paths and
 * public-paths lists found there replace both lists in GatewayWhitelistProperties through a single
 * updateFromNacos call. Blank pushes, documents without that section and parse errors leave the
 * current lists as they are; if registration fails, only the locally bound values apply.
 */
package com.weldanex.gateway.config;

import com.alibaba.cloud.nacos.NacosConfigManager;
import com.alibaba.nacos.api.config.ConfigService;
import com.alibaba.nacos.api.config.listener.AbstractListener;
import com.alibaba.nacos.api.exception.NacosException;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.yaml.snakeyaml.Yaml;

/**
 * 网关白名单 Nacos 配置热刷新监听器
 * <p>
 * 连接 Nacos 配置中心，监听 med.gateway.whitelist 配置段的变化。
 * 当 Nacos 中配置变更时，自动更新 {@link GatewayWhitelistProperties} 中的白名单路径。
 * <ul>
 *   <li>只解析 med.gateway.whitelist 段落</li>
 *   <li>配置来源是网关专属的 Nacos Data ID（如 med-gateway.yml）</li>
 * </ul>
 */
@Component
public class GatewayWhitelistNacosListener {

    private static final Logger log = LoggerFactory.getLogger(GatewayWhitelistNacosListener.class);

    /** 白名单配置路径前缀 */
    private static final String WHITELIST_PREFIX = "med.gateway.whitelist";

    private final GatewayWhitelistProperties whitelistProperties;
    private final NacosConfigManager nacosConfigManager;

    /**
     * Falls back to the group MED_GROUP when no Nacos config group property is set.
     */
    @Value("${spring.cloud.nacos.config.group:MED_GROUP}")
    private String nacosGroup;

    @Value("${spring.application.name:med-gateway}")
    private String applicationName;

    public GatewayWhitelistNacosListener(GatewayWhitelistProperties whitelistProperties,
                                          NacosConfigManager nacosConfigManager) {
        this.whitelistProperties = whitelistProperties;
        this.nacosConfigManager = nacosConfigManager;
    }

    @PostConstruct
    void init() {
        try {
            ConfigService configService = nacosConfigManager.getConfigService();
            // With the default application name this gives "med-gateway.yml"; renaming the
            // application changes which data ID is watched.
            String dataId = applicationName + ".yml";

            // The callback receives the full text of the data ID on every change, and the
            // anonymous listener captures dataId only to use it in log messages.
            configService.addListener(dataId, nacosGroup, new AbstractListener() {
                @Override
                public void receiveConfigInfo(String configInfo) {
                    // An emptied or blank push returns early, so it never clears the whitelist
                    // currently in effect.
                    if (configInfo == null || configInfo.isBlank()) {
                        log.debug("[白名单] 收到空配置, 忽略");
                        return;
                    }
                    parseAndUpdateWhitelist(configInfo, dataId);
                }
            });

            log.info("[白名单] Nacos 监听器已注册: dataId={}, group={}", dataId, nacosGroup);
        } catch (NacosException e) {
            log.warn("[白名单] Nacos 监听器注册失败, 白名单将仅使用本地配置: {}", e.getMessage());
        } catch (Exception e) {
            log.warn("[白名单] Nacos 不可用, 白名单将仅使用本地配置: {}", e.getMessage());
        }
    }

    /**
     * 解析 Nacos 推送的 YAML 配置内容，提取 med.gateway.whitelist 段落并更新。
     *
     * @param yamlContent Nacos 推送的 YAML 文本
     * @param source      配置来源标识（dataId），用于日志
     */
    @SuppressWarnings("unchecked")
    private void parseAndUpdateWhitelist(String yamlContent, String source) {
        try {
            Yaml yaml = new Yaml();
            // An empty document loads as null; a top-level list or scalar fails the assignment to
            // Map and is handled by the catch below.
            Map<String, Object> root = yaml.load(yamlContent);

            if (root == null) {
                return;
            }

            // 逐层导航到 med.gateway.whitelist
            Map<String, Object> med = getMap(root, "med");
            if (med == null) return;
            Map<String, Object> gateway = getMap(med, "gateway");
            if (gateway == null) return;
            Map<String, Object> whitelist = getMap(gateway, "whitelist");
            if (whitelist == null) {
                log.debug("[白名单] Nacos 配置中未找到 {} 段, 保持当前配置不变", WHITELIST_PREFIX);
                return;
            }

            // 提取 exclude-paths
            List<String> excludePaths = toStringList(whitelist.get("exclude-paths"));

            // 提取 public-paths
            List<String> publicPaths = toStringList(whitelist.get("public-paths"));

            // 更新线程安全的白名单属性
            whitelistProperties.updateFromNacos(excludePaths, publicPaths);

            log.info("[白名单] Nacos 配置变更已刷新: source={}, excludePaths={} 条, publicPaths={} 条",
                    source, excludePaths.size(), publicPaths.size());

        } catch (Exception e) {
            log.error("[白名单] 解析 Nacos 配置失败: source={}", source, e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> getMap(Map<String, Object> parent, String key) {
        // A missing key, a scalar or a list all return null, which stops the navigation in the
        // caller.
        Object value = parent.get(key);
        if (value instanceof Map) {
            return (Map<String, Object>) value;
        }
        return null;
    }

    private static List<String> toStringList(Object obj) {
        if (obj == null) {
            return Collections.emptyList();
        }
        // Items are converted with toString and nulls are dropped, so [/a, null, 5] becomes ["/a",
        // "5"].
        if (obj instanceof List<?> list) {
            List<String> result = new ArrayList<>(list.size());
            for (Object item : list) {
                if (item != null) {
                    result.add(item.toString());
                }
            }
            return result;
        }
        // A single scalar value, such as one path written without list syntax, yields an empty
        // list rather than a one-element list.
        return Collections.emptyList();
    }
}
