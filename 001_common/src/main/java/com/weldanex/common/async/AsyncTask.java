/*
 * Serializable task carrier that three factory methods build with a random UUID id, the current
 * time in milliseconds, a retry count of zero and a cap of three retries unless one is given.
 * Lombok generates the builder, constructors, getters and setters, so every field stays mutable
 * after creation. The retry counter is advanced in place by incrementRetry and compared with
 * maxRetries by isRetryable, so callers share and change the same instance as it is retried.
 */
package com.weldanex.common.async;

import java.io.Serializable;
import java.util.Map;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 统一异步任务载体
 * <p>
 * 所有异步任务统一使用此对象封装，通过taskType区分不同任务类型，
 * 由对应的{@link AsyncTaskHandler}处理器消费。
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class AsyncTask implements Serializable {

    /**
     * Fixed at 1 so serialized instances keep the same class version while the field layout stays
     * unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 唯一任务ID
     */
    private String taskId;

    /**
     * 任务类型（区分不同业务场景，路由到对应Handler）
     */
    private String taskType;

    /**
     * 任务载荷（业务数据）
     */
    private Object payload;

    /**
     * 扩展头信息（键值对，用于传递上下文）
     */
    private Map<String, Object> headers;

    /**
     * 已重试次数
     */
    private int retryCount;

    /**
     * 最大重试次数
     */
    private int maxRetries;

    /**
     * 创建时间（毫秒时间戳）
     */
    private long createdAt;

    /**
     * 延迟执行时间（毫秒，0表示立即执行）
     */
    private long delayMillis;

    /**
     * 链路追踪ID
     */
    private String traceId;

    /**
     * 创建AsyncTask（默认配置）
     *
     * @param taskType 任务类型
     * @param payload  业务数据
     * @return AsyncTask实例
     */
    public static AsyncTask of(String taskType, Object payload) {
        // Fields not set on the builder, namely headers and traceId, keep their defaults, which is
        // null for these references.
        return AsyncTask.builder()
                .taskId(UUID.randomUUID().toString())
                .taskType(taskType)
                .payload(payload)
                .retryCount(0)
                .maxRetries(3)
                .createdAt(System.currentTimeMillis())
                .delayMillis(0)
                .build();
    }

    /**
     * 创建AsyncTask（指定重试次数）
     *
     * @param taskType   任务类型
     * @param payload    业务数据
     * @param maxRetries 最大重试次数
     * @return AsyncTask实例
     */
    public static AsyncTask of(String taskType, Object payload, int maxRetries) {
        // maxRetries is passed through unchecked; a value of 0 or below makes isRetryable false
        // from the start.
        return AsyncTask.builder()
                .taskId(UUID.randomUUID().toString())
                .taskType(taskType)
                .payload(payload)
                .retryCount(0)
                .maxRetries(maxRetries)
                .createdAt(System.currentTimeMillis())
                .delayMillis(0)
                .build();
    }

    /**
     * 创建延迟执行的AsyncTask
     *
     * @param taskType    任务类型
     * @param payload     业务数据
     * @param delayMillis 延迟毫秒数
     * @return AsyncTask实例
     */
    public static AsyncTask ofDelayed(String taskType, Object payload, long delayMillis) {
        // Uses the same defaults as the two-argument factory except the delay, which is stored as
        // given without validation.
        return AsyncTask.builder()
                .taskId(UUID.randomUUID().toString())
                .taskType(taskType)
                .payload(payload)
                .retryCount(0)
                .maxRetries(3)
                .createdAt(System.currentTimeMillis())
                .delayMillis(delayMillis)
                .build();
    }

    /**
     * 递增重试计数
     *
     * @return 当前任务实例（支持链式调用）
     */
    public AsyncTask incrementRetry() {
        // Mutates this instance with no upper bound, so callers should check isRetryable before
        // retrying again.
        this.retryCount++;
        return this;
    }

    /**
     * 判断是否可重试
     */
    public boolean isRetryable() {
        // With the default cap of 3, this returns true for retryCount 0, 1 and 2 and false from 3
        // on.
        return retryCount < maxRetries;
    }
}
