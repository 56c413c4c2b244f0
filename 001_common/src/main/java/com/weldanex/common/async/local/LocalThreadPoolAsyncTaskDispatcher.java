/*
 * Runs async tasks on a Spring ThreadPoolTaskExecutor built from the configured pool settings.
 * dispatch checks that the task type has a handler, records the task in the shared
 * TaskPersistenceStore and the monitor, then submits executeTask. executeTask runs the handler and
 * removes the task from the store on success; on failure it calls handleFailure. handleFailure
 * re-submits the task with exponential backoff while it is retryable and otherwise moves it to
 * dead letter. The store therefore holds each task from dispatch until its final outcome, and the
 * shutdown handler waits on that store.
 */
package com.weldanex.common.async.local;

import com.weldanex.common.async.AsyncTask;
import com.weldanex.common.async.AsyncTaskDispatcher;
import com.weldanex.common.async.AsyncTaskHandler;
import com.weldanex.common.async.AsyncTaskHandlerRegistry;
import com.weldanex.common.async.AsyncTaskMode;
import com.weldanex.common.async.AsyncTaskProperties;
import com.weldanex.common.async.AsyncTaskResult;
import com.weldanex.common.async.consistency.TaskPersistenceStore;
import com.weldanex.common.async.monitor.AsyncTaskMonitor;
import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;

import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

// Dispatches tasks to a local thread pool with bounded queue and backpressure control
public class LocalThreadPoolAsyncTaskDispatcher implements AsyncTaskDispatcher {

    private static final Logger log = LoggerFactory.getLogger(LocalThreadPoolAsyncTaskDispatcher.class);

    private final ThreadPoolTaskExecutor taskExecutor;
    private final AsyncTaskHandlerRegistry handlerRegistry;
    private final AsyncTaskMonitor monitor;
    private final AsyncTaskProperties properties;
    private final TaskPersistenceStore persistenceStore;

    public LocalThreadPoolAsyncTaskDispatcher(AsyncTaskHandlerRegistry handlerRegistry,
                                              AsyncTaskMonitor monitor,
                                              AsyncTaskProperties properties,
                                              TaskPersistenceStore persistenceStore) {
        this.handlerRegistry = handlerRegistry;
        this.monitor = monitor;
        this.properties = properties;
        this.persistenceStore = persistenceStore;
        this.taskExecutor = createExecutor(properties.getThreadPool());
    }

    /**
     * Following ThreadPoolExecutor rules, the pool grows past the core size toward the max only
     * once the queue of the given capacity is full.
     */
    private ThreadPoolTaskExecutor createExecutor(AsyncTaskProperties.ThreadPoolConfig config) {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(config.getCorePoolSize());
        executor.setMaxPoolSize(config.getMaxPoolSize());
        executor.setQueueCapacity(config.getQueueCapacity());
        executor.setKeepAliveSeconds(config.getKeepAliveSeconds());
        executor.setThreadNamePrefix(config.getThreadNamePrefix());
        // CallerRunsPolicy makes the submitting thread run the task itself when both pool and
        // queue are full. This slows callers down instead of failing their dispatch.
        executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
        executor.setWaitForTasksToCompleteOnShutdown(config.isWaitForTasksToCompleteOnShutdown());
        executor.setAwaitTerminationSeconds(config.getAwaitTerminationSeconds());
        // initialize creates the underlying ThreadPoolExecutor, which execute and the count
        // getters below depend on.
        executor.initialize();

        log.info("[LocalThreadPool] Initialized: corePoolSize={}, maxPoolSize={}, queueCapacity={}",
                config.getCorePoolSize(), config.getMaxPoolSize(), config.getQueueCapacity());

        return executor;
    }

    @Override
    public void dispatch(AsyncTask task) {
        // A null task is ignored with a warning rather than raising an error.
        if (task == null) {
            log.warn("[LocalThreadPool] Attempted to dispatch null task");
            return;
        }

        // Check for handler registration
        if (!handlerRegistry.hasHandler(task.getTaskType())) {
            // The handler check comes before storing, so an unknown type throws without leaving
            // anything in the store.
            log.error("[LocalThreadPool] No handler registered for taskType={}", task.getTaskType());
            throw new BizException(ErrorCode.TASK_HANDLER_NOT_FOUND,
                    "No handler registered for taskType: " + task.getTaskType());
        }

        // Persist task before dispatch
        persistenceStore.store(task);

        // Record metrics
        monitor.onDispatch(task);

        // Submit to thread pool
        try {
            // Under CallerRunsPolicy a full queue runs executeTask on this thread, so dispatch can
            // block until the handler and any retry backoff finish.
            taskExecutor.execute(() -> executeTask(task));
            log.debug("[LocalThreadPool] Task dispatched: taskId={}, taskType={}",
                    task.getTaskId(), task.getTaskType());
        } catch (RejectedExecutionException e) {
            // Move to dead letter when rejected
            log.error("[LocalThreadPool] Task rejected (queue full): taskId={}, taskType={}",
                    task.getTaskId(), task.getTaskType());

            // The task was already stored, so it is moved to dead letter rather than left pending
            // before the caller gets the queue-full error.
            persistenceStore.moveToDeadLetter(task);
            throw new BizException(ErrorCode.TASK_QUEUE_FULL,
                    "Task queue is full, rejected: " + task.getTaskId());
        }
    }

    @Override
    public void dispatch(List<AsyncTask> tasks) {
        if (tasks == null || tasks.isEmpty()) {
            return;
        }
        // Tasks are dispatched one at a time. An exception on one stops the loop, leaving earlier
        // tasks dispatched and later ones untouched.
        for (AsyncTask task : tasks) {
            dispatch(task);
        }
    }

    @Override
    public AsyncTaskMode getMode() {
        return AsyncTaskMode.THREAD_POOL;
    }

    /**
     * Runs on a pool thread, or on the caller's thread when CallerRunsPolicy applies.
     */
    private void executeTask(AsyncTask task) {
        long startTime = System.currentTimeMillis();

        try {
            log.debug("[LocalThreadPool] Executing task: taskId={}, taskType={}",
                    task.getTaskId(), task.getTaskType());

            // Get handler for task type
            AsyncTaskHandler handler = handlerRegistry.getHandler(task.getTaskType());
            // The registry is consulted again at run time. A null handler throws and is handled
            // like any other failure by the catch below.
            if (handler == null) {
                throw new BizException(ErrorCode.TASK_HANDLER_NOT_FOUND,
                        "Handler not found for taskType: " + task.getTaskType());
            }

            // Execute task
            AsyncTaskResult result = handler.handle(task);
            // Processing time covers handler lookup and handling only, not time spent queued. It
            // is set on the result before the success check.
            long processingTime = System.currentTimeMillis() - startTime;
            result.setProcessingTimeMillis(processingTime);

            if (result.isSuccess()) {
                // Task completed successfully
                persistenceStore.remove(task.getTaskId());
                monitor.onComplete(task, result);
            } else {
                // Task failed, check if retryable
                handleFailure(task, new BizException(ErrorCode.TASK_EXECUTE_FAILED, result.getMessage()));
            }

        } catch (Throwable throwable) {
            // Catching Throwable sends errors and runtime failures alike through the retry path,
            // such as a handler returning null.
            handleFailure(task, throwable);
        }
    }

    /**
     * Runs on the thread that executed the task. A retryable task gets its count raised, waits out
     * the backoff on this same thread, and is submitted again with its store entry kept; otherwise
     * it moves to dead letter. onFailure is reported in both cases, after the retry or dead letter
     * step.
     */
    private void handleFailure(AsyncTask task, Throwable throwable) {
        if (task.isRetryable()) {
            task.incrementRetry();
            monitor.onRetry(task);

            // Calculate backoff interval and retry
            long delay = calculateRetryDelay(task.getRetryCount());

            // Sleep and re-dispatch
            if (delay > 0) {
                try {
                    // The sleep holds a pool thread for the whole delay. If interrupted, the flag
                    // is restored and the task is re-submitted at once.
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }

            // Re-submit task
            try {
                taskExecutor.execute(() -> executeTask(task));
            } catch (RejectedExecutionException e) {
                persistenceStore.moveToDeadLetter(task);
                // A rejected re-submit ends the task in dead letter, recorded with the rejection
                // as the cause.
                monitor.onDeadLetter(task, e);
            }

        } else {
            // Max retries exceeded, move to dead letter
            persistenceStore.moveToDeadLetter(task);
            monitor.onDeadLetter(task, throwable);
        }

        monitor.onFailure(task, throwable);
    }

    /**
     * Exponential backoff is initial × multiplier^(retryCount − 1), capped at the max. With 500 ms
     * initial and multiplier 2, retry 1 waits 500 ms and retry 3 waits 2000 ms. With a 1500 ms
     * cap, retry 3 waits 1500 ms.
     */
    private long calculateRetryDelay(int retryCount) {
        AsyncTaskProperties.RetryConfig retryConfig = properties.getRetry();
        long delay = (long) (retryConfig.getInitialIntervalMillis() *
                Math.pow(retryConfig.getMultiplier(), retryCount - 1));
        return Math.min(delay, retryConfig.getMaxIntervalMillis());
    }

    public ThreadPoolTaskExecutor getTaskExecutor() {
        return taskExecutor;
    }

    public int getActiveCount() {
        return taskExecutor.getActiveCount();
    }

    public int getPoolSize() {
        return taskExecutor.getPoolSize();
    }

    public long getCompletedTaskCount() {
        // The completed and queue counts come from the underlying ThreadPoolExecutor and are only
        // approximate while tasks are running.
        return taskExecutor.getThreadPoolExecutor().getCompletedTaskCount();
    }

    public int getQueueSize() {
        return taskExecutor.getThreadPoolExecutor().getQueue().size();
    }
}
