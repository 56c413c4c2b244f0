/*
 * Sends tasks left in the TaskPersistenceStore back through the dispatcher. recoverPendingTasks
 * works on a snapshot of the pending map. It leaves tasks with no handler in place and sends tasks
 * whose dispatch fails to dead letter. retryDeadLetterTasks re-dispatches only the dead letter
 * tasks that may still retry, and it counts the attempt on each task first. Both methods report
 * their counts only through the log.
 */
package com.weldanex.common.async.consistency;

import com.weldanex.common.async.AsyncTask;
import com.weldanex.common.async.AsyncTaskDispatcher;
import com.weldanex.common.async.AsyncTaskHandlerRegistry;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Re-dispatches pending tasks and retries dead letter tasks
public class TaskRecoveryService {

    private static final Logger log = LoggerFactory.getLogger(TaskRecoveryService.class);

    private final AsyncTaskDispatcher dispatcher;
    private final TaskPersistenceStore persistenceStore;
    private final AsyncTaskHandlerRegistry handlerRegistry;

    public TaskRecoveryService(AsyncTaskDispatcher dispatcher,
                               TaskPersistenceStore persistenceStore,
                               AsyncTaskHandlerRegistry handlerRegistry) {
        this.dispatcher = dispatcher;
        this.persistenceStore = persistenceStore;
        this.handlerRegistry = handlerRegistry;
    }

    public void recoverPendingTasks() {
        List<AsyncTask> pendingTasks = persistenceStore.getPendingTasks();

        if (pendingTasks.isEmpty()) {
            log.info("[TaskRecovery] No pending tasks to recover");
            return;
        }

        log.info("[TaskRecovery] Recovering {} pending tasks", pendingTasks.size());

        int recovered = 0;
        int skipped = 0;

        // The loop iterates a snapshot, so the store changes made inside it do not affect which
        // tasks are visited.
        for (AsyncTask task : pendingTasks) {
            // Check if handler is available
            if (!handlerRegistry.hasHandler(task.getTaskType())) {
                // A skipped task stays in the pending store, so the next recovery run or the
                // shutdown wait will see it again.
                skipped++;
                log.warn("[TaskRecovery] Skipped task (no handler): taskId={}, taskType={}",
                        task.getTaskId(), task.getTaskType());
                continue;
            }

            // The entry is removed first because dispatch stores the task under the same id again,
            // so after a successful call the store holds only the re-dispatched entry.
            try {
                // Remove from store before re-dispatch
                persistenceStore.remove(task.getTaskId());

                // Re-dispatch task
                dispatcher.dispatch(task);
                recovered++;

                log.info("[TaskRecovery] Recovered task: taskId={}, taskType={}",
                        task.getTaskId(), task.getTaskType());

            } catch (Exception e) {
                // Any exception from dispatch lands here, such as the missing-handler or
                // queue-full errors, and recovered is not advanced.
                log.error("[TaskRecovery] Failed to recover task: taskId={}, error={}",
                        task.getTaskId(), e.getMessage());

                // Move to dead letter if recovery fails
                persistenceStore.moveToDeadLetter(task);
            }
        }

        log.info("[TaskRecovery] Recovery complete: recovered={}, skipped={}", recovered, skipped);
    }

    // Retry tasks from dead letter queue
    public void retryDeadLetterTasks() {
        List<AsyncTask> deadLetterTasks = persistenceStore.getDeadLetterTasks();

        if (deadLetterTasks.isEmpty()) {
            log.info("[TaskRecovery] No dead letter tasks to retry");
            return;
        }

        log.info("[TaskRecovery] Retrying {} dead letter tasks", deadLetterTasks.size());

        int retried = 0;
        // Works on a snapshot, so removing entries inside the loop is allowed. Tasks that are not
        // retryable stay in the dead letter list untouched.
        for (AsyncTask task : deadLetterTasks) {
            if (task.isRetryable()) {
                try {
                    // The retry count grows before dispatch, so each retry uses up one allowed
                    // attempt even if dispatch then fails.
                    task.incrementRetry();
                    persistenceStore.removeDeadLetter(task);
                    dispatcher.dispatch(task);
                    retried++;
                } catch (Exception e) {
                    log.error("[TaskRecovery] Failed to retry dead letter task: taskId={}",
                            task.getTaskId());
                }
            }
        }

        log.info("[TaskRecovery] Dead letter retry complete: retried={}", retried);
    }
}
