/*
 * Holds the tunable settings for asynchronous task execution, bound by Spring Boot from properties
 * under med.async: a chosen mode plus thread-pool, RabbitMQ, retry and monitoring groups, with
 * every field given a default that applies when its key is unset.
 */
package com.weldanex.common.async;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "med.async")
public class AsyncTaskProperties {

    /**
     * Falls back to THREAD_POOL when no mode property is supplied.
     */
    private AsyncTaskMode mode = AsyncTaskMode.THREAD_POOL;

    /**
     * Nested groups are created up front, so they are never null and can bind keys such as
     * med.async.thread-pool.core-pool-size through relaxed binding.
     */
    private ThreadPoolConfig threadPool = new ThreadPoolConfig();
    private RabbitMqConfig rabbitmq = new RabbitMqConfig();
    private RetryConfig retry = new RetryConfig();
    private boolean enableMonitor = true;

    @Data
    public static class ThreadPoolConfig {
        private int corePoolSize = 8;
        private int maxPoolSize = 32;
        private int queueCapacity = 500;
        private int keepAliveSeconds = 60;
        private String threadNamePrefix = "async-task-";
        private boolean waitForTasksToCompleteOnShutdown = true;
        private int awaitTerminationSeconds = 60;
    }

    @Data
    public static class RabbitMqConfig {
        private String exchangePrefix = "async.task.";
        private String queuePrefix = "async.task.";
        private String routingKeyPrefix = "async.task.";
        private boolean durable = true;
        private boolean enableDeadLetter = true;
        private String deadLetterExchangePrefix = "dlx.async.task.";
        private String deadLetterQueuePrefix = "dlx.async.task.";
        private int prefetchCount = 10;
        private int concurrentConsumers = 1;
        private int maxConcurrentConsumers = 5;
    }

    @Data
    public static class RetryConfig {
        /**
         * Retry timing uses milliseconds, with the multiplier as a floating-point factor.
         */
        private int maxRetries = 3;
        private long initialIntervalMillis = 1000;
        private double multiplier = 2.0;
        private long maxIntervalMillis = 10000;
    }
}
