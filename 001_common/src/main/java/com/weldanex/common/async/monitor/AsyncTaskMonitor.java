/*
 * Pairs each task lifecycle event with a counter increment and a log line. Each on-method bumps
 * the matching counter in the given AsyncTaskMetrics before logging the task id, the type and
 * details of the event. getSnapshot delegates to that same metrics object, so monitors built on
 * one instance share totals.
 */
package com.weldanex.common.async.monitor;

import com.weldanex.common.async.AsyncTask;
import com.weldanex.common.async.AsyncTaskResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 异步任务监控器。
 */
public class AsyncTaskMonitor {
    
    private static final Logger log = LoggerFactory.getLogger(AsyncTaskMonitor.class);
    
    private final AsyncTaskMetrics metrics;
    
    public AsyncTaskMonitor(AsyncTaskMetrics metrics) {
        this.metrics = metrics;
    }
    
    public void onDispatch(AsyncTask task) {
        metrics.recordDispatch();
        log.info("[AsyncTask-Dispatch] taskId={}, taskType={}, mode={}, retryCount={}",
            task.getTaskId(), task.getTaskType(), metrics.getMode(), task.getRetryCount());
    }
    
    /**
     * Counts a completion whatever result.isSuccess() reports. The flag only appears in the log,
     * so failed results still raise totalCompleted.
     */
    public void onComplete(AsyncTask task, AsyncTaskResult result) {
        metrics.recordComplete();
        log.info("[AsyncTask-Complete] taskId={}, taskType={}, success={}, processingTime={}ms",
            task.getTaskId(), task.getTaskType(), result.isSuccess(), result.getProcessingTimeMillis());
    }
    
    /**
     * The throwable is passed after the last placeholder, so SLF4J logs it as the exception with
     * its stack trace. It must be non-null because getMessage() is called on it.
     */
    public void onFailure(AsyncTask task, Throwable throwable) {
        metrics.recordFailure();
        log.error("[AsyncTask-Failure] taskId={}, taskType={}, retryCount={}, error={}",
            task.getTaskId(), task.getTaskType(), task.getRetryCount(), throwable.getMessage(), throwable);
    }
    
    public void onRetry(AsyncTask task) {
        metrics.recordRetry();
        log.warn("[AsyncTask-Retry] taskId={}, taskType={}, retryCount={}, maxRetries={}",
            task.getTaskId(), task.getTaskType(), task.getRetryCount(), task.getMaxRetries());
    }
    
    public void onDeadLetter(AsyncTask task, Throwable throwable) {
        metrics.recordDeadLetter();
        log.error("[AsyncTask-DeadLetter] taskId={}, taskType={}, retryCount={}, error={}",
            task.getTaskId(), task.getTaskType(), task.getRetryCount(), throwable.getMessage(), throwable);
    }
    
    public AsyncTaskMetrics.Snapshot getSnapshot() {
        return metrics.getSnapshot();
    }
}
