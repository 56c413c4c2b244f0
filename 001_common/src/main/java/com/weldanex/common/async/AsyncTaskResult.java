/*
 * Value object for the outcome of one task: its id, a success flag, a message and the time taken
 * in milliseconds. Lombok generates the accessors and both constructors, and the static factories
 * build the common cases.
 */
package com.weldanex.common.async;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 异步任务处理结果
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AsyncTaskResult {

    /** 任务ID */
    private String taskId;

    /** 是否成功 */
    private boolean success;

    /** 结果说明或失败原因 */
    private String message;

    /** 处理耗时（毫秒） */
    private long processingTimeMillis;

    public static AsyncTaskResult success(String taskId) {
        return new AsyncTaskResult(taskId, true, null, 0);
    }

    public static AsyncTaskResult failure(String taskId, String message) {
        return new AsyncTaskResult(taskId, false, message, 0);
    }

    /**
     * Only this overload records the elapsed time; the other factories leave it at 0.
     */
    public static AsyncTaskResult failure(String taskId, String message, long processingTimeMillis) {
        return new AsyncTaskResult(taskId, false, message, processingTimeMillis);
    }
}
