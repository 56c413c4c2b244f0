/*
 * Spring configuration that binds AsyncTaskProperties and wires the async stack: a handler
 * registry built from every handler bean, metrics tagged with the configured mode, a monitor over
 * those metrics, and a persistence store. The recovery service and the graceful shutdown handler
 * both depend on the dispatcher, the store and the registry. The only dispatcher defined here is
 * the local thread-pool one, created when med.async.mode is THREAD_POOL or unset. With any other
 * mode, startup needs some other AsyncTaskDispatcher bean, because the recovery and shutdown beans
 * require one. Beans marked ConditionalOnMissingBean give way to an application's own definitions.
 */
package com.weldanex.common.async;

import com.weldanex.common.async.consistency.GracefulShutdownHandler;
import com.weldanex.common.async.consistency.TaskPersistenceStore;
import com.weldanex.common.async.consistency.TaskRecoveryService;
import com.weldanex.common.async.local.LocalThreadPoolAsyncTaskDispatcher;
import com.weldanex.common.async.monitor.AsyncTaskMetrics;
import com.weldanex.common.async.monitor.AsyncTaskMonitor;

import java.util.List;

import lombok.extern.slf4j.Slf4j;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 异步任务自动配置
 * <p>
 * 配置属性前缀：{@code med.async.*}
 */
@Slf4j
@Configuration
@EnableConfigurationProperties(AsyncTaskProperties.class)
public class AsyncTaskAutoConfiguration {

    /**
     * 创建异步任务处理器注册表
     * <p>
     * 通过Spring容器自动收集所有{@link AsyncTaskHandler}实现类并注册。
     */
    @Bean
    @ConditionalOnMissingBean
    public AsyncTaskHandlerRegistry asyncTaskHandlerRegistry(List<AsyncTaskHandler> handlers) {
        // The count is logged before registration, so handlers sharing a task type are counted
        // here but end up as one entry in the registry.
        log.info("[AsyncTask] Initializing AsyncTaskHandlerRegistry with {} handlers",
                handlers != null ? handlers.size() : 0);
        return new AsyncTaskHandlerRegistry(handlers);
    }

    /**
     * 创建异步任务监控指标
     */
    @Bean
    @ConditionalOnMissingBean
    public AsyncTaskMetrics asyncTaskMetrics(AsyncTaskProperties properties) {
        AsyncTaskMetrics metrics = new AsyncTaskMetrics();
        // name() yields the enum constant's identifier, for example THREAD_POOL, so the metrics
        // carry the mode as a plain string.
        metrics.setMode(properties.getMode().name());
        return metrics;
    }

    /**
     * 创建异步任务监控器
     */
    @Bean
    @ConditionalOnMissingBean
    public AsyncTaskMonitor asyncTaskMonitor(AsyncTaskMetrics metrics) {
        return new AsyncTaskMonitor(metrics);
    }

    /**
     * 创建任务持久化存储
     */
    @Bean
    @ConditionalOnMissingBean
    public TaskPersistenceStore taskPersistenceStore() {
        // The store is a single shared bean; the dispatcher, the recovery service and the shutdown
        // handler all receive this same instance.
        log.info("[AsyncTask] Initializing TaskPersistenceStore");
        return new TaskPersistenceStore();
    }

    /**
     * 创建任务恢复服务
     */
    @Bean
    @ConditionalOnMissingBean
    public TaskRecoveryService taskRecoveryService(
            AsyncTaskDispatcher dispatcher,
            TaskPersistenceStore persistenceStore,
            AsyncTaskHandlerRegistry handlerRegistry) {
        log.info("[AsyncTask] Initializing TaskRecoveryService");
        return new TaskRecoveryService(dispatcher, persistenceStore, handlerRegistry);
    }

    /**
     * 创建优雅停机处理器
     * <p>
     * 超时时间取线程池配置的awaitTerminationSeconds（换算为毫秒）。
     */
    @Bean
    public GracefulShutdownHandler gracefulShutdownHandler(
            AsyncTaskDispatcher dispatcher,
            TaskPersistenceStore persistenceStore,
            AsyncTaskHandlerRegistry handlerRegistry,
            AsyncTaskProperties properties) {
        // The 1000L literal forces long arithmetic so large second counts do not overflow int, for
        // example 30 seconds gives 30000 ms. Unlike most beans here, this one has no
        // ConditionalOnMissingBean, so an application cannot replace it by defining its own.
        long timeout = properties.getThreadPool().getAwaitTerminationSeconds() * 1000L;
        log.info("[AsyncTask] Initializing GracefulShutdownHandler with timeout={}ms", timeout);
        return new GracefulShutdownHandler(dispatcher, persistenceStore, handlerRegistry, timeout);
    }

    /**
     * 创建本地线程池异步任务分发器
     * <p>
     * 条件化Bean：仅当 med.async.mode=THREAD_POOL（默认）时创建。
     */
    @Bean
    @ConditionalOnProperty(prefix = "med.async", name = "mode",
            havingValue = "THREAD_POOL", matchIfMissing = true)
    public AsyncTaskDispatcher localThreadPoolDispatcher(
            AsyncTaskHandlerRegistry handlerRegistry,
            AsyncTaskMonitor monitor,
            AsyncTaskProperties properties,
            TaskPersistenceStore persistenceStore) {
        log.info("[AsyncTask] Creating LocalThreadPoolAsyncTaskDispatcher (mode=THREAD_POOL)");
        // The dispatcher also receives the persistence store, so it writes to the same store that
        // the recovery and shutdown beans read.
        return new LocalThreadPoolAsyncTaskDispatcher(handlerRegistry, monitor, properties, persistenceStore);
    }
}
