/*
 * Swaps the gateway's NacosConfigManager in tests for one whose ConfigService is a JDK proxy. Each
 * addListener call is kept in REGISTRATIONS as dataId, group and listener, so a test can see what
 * was subscribed and call those listeners itself. Every other call does nothing and answers false
 * or null.
 */
package com.weldanex.gateway;

import com.alibaba.cloud.nacos.NacosConfigManager;
import com.alibaba.cloud.nacos.NacosConfigProperties;
import com.alibaba.nacos.api.config.ConfigService;
import com.alibaba.nacos.api.config.listener.Listener;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;

/** Hands the gateway a ConfigService that only records the listeners registered on it. */
@TestConfiguration
class NacosTestConfiguration {

    /** Each registration as dataId, group and listener. */
    record Registration(String dataId, String group, Listener listener) {
    }

    /**
     * Static and never cleared here, so it gathers registrations from every context built in the
     * JVM; the copy-on-write list can be read while entries are added.
     */
    static final List<Registration> REGISTRATIONS = new CopyOnWriteArrayList<>();

    static final ConfigService CONFIG_SERVICE = (ConfigService) Proxy.newProxyInstance(
            ConfigService.class.getClassLoader(), new Class<?>[] {ConfigService.class}, (proxy, method, args) -> {
                if (method.getName().equals("addListener")) {
                    REGISTRATIONS.add(new Registration((String) args[0], (String) args[1], (Listener) args[2]));
                }
                // A null for a primitive boolean return would make the proxy throw
                // NullPointerException, hence false; getConfig and other object returns give null,
                // meaning no content.
                return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
            });

    @Bean
    @Primary
    NacosConfigManager testNacosConfigManager(NacosConfigProperties properties) {
        // @Primary makes this bean win over the auto-configured manager; only getConfigService is
        // replaced.
        return new NacosConfigManager(properties) {
            @Override
            public ConfigService getConfigService() {
                return CONFIG_SERVICE;
            }
        };
    }
}
