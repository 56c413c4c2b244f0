/*
 * Blocks Spring context shutdown until the shared TaskPersistenceStore has no pending tasks or a
 * time limit passes. It reads only the pending map, which the dispatcher empties as tasks succeed
 * or are moved to dead letter, and polls it every 100 ms. On timeout it logs each task still
 * pending. On interrupt it restores the interrupt flag and stops waiting.
 */
package com.weldanex.common.async.consistency;

import com.weldanex.common.async.AsyncTask;
import com.weldanex.common.async.AsyncTaskDispatcher;
import com.weldanex.common.async.AsyncTaskHandlerRegistry;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;

// On context close, waits (up to a timeout) for pending tasks to finish and logs any left unprocessed
public class GracefulShutdownHandler implements ApplicationListener<ContextClosedEvent> {

    private static final Logger log = LoggerFactory.getLogger(GracefulShutdownHandler.class);

    private final AsyncTaskDispatcher dispatcher;
    private final TaskPersistenceStore persistenceStore;
    private final AsyncTaskHandlerRegistry handlerRegistry;

    // Maximum wait time for shutdown (milliseconds)
    private final long shutdownTimeoutMillis;

    public GracefulShutdownHandler(AsyncTaskDispatcher dispatcher,
                                   TaskPersistenceStore persistenceStore,
                                   AsyncTaskHandlerRegistry handlerRegistry,
                                   long shutdownTimeoutMillis) {
        this.dispatcher = dispatcher;
        this.persistenceStore = persistenceStore;
        this.handlerRegistry = handlerRegistry;
        this.shutdownTimeoutMillis = shutdownTimeoutMillis;
    }

    @Override
    public void onApplicationEvent(ContextClosedEvent event) {
        log.info("[GracefulShutdown] Starting graceful shutdown, timeout={}ms", shutdownTimeoutMillis);

        // 1. Check for unprocessed tasks
        List<AsyncTask> pendingTasks = persistenceStore.getPendingTasks();
        // The list is a snapshot used only for the early exit and the log count; the loop below
        // re-checks the live store on each pass.
        if (pendingTasks.isEmpty()) {
            log.info("[GracefulShutdown] No pending tasks, shutdown immediately");
            return;
        }

        log.warn("[GracefulShutdown] Found {} pending tasks, waiting for completion", pendingTasks.size());

        // 2. Wait for pending tasks to be processed (with timeout)
        long startTime = System.currentTimeMillis();
        while (persistenceStore.hasPendingTasks()) {
            // Elapsed time must strictly exceed the limit. With a 5000 ms limit the loop polls
            // about fifty times, and with 0 it still sleeps once before giving up.
            if (System.currentTimeMillis() - startTime > shutdownTimeoutMillis) {
                log.error("[GracefulShutdown] Shutdown timeout exceeded, {} tasks still pending",
                        persistenceStore.getPendingCount());

                // Log remaining tasks for audit
                logRemainingTasks();
                break;
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // Re-setting the interrupt flag lets the closing thread still see the interruption
                // after waiting is abandoned.
                Thread.currentThread().interrupt();
                log.error("[GracefulShutdown] Shutdown interrupted, {} tasks still pending",
                        persistenceStore.getPendingCount());
                break;
            }
        }

        // This is also reached after a break, so the clean message is logged only when the store
        // really emptied, including when a task finished just after the timeout.
        if (!persistenceStore.hasPendingTasks()) {
            log.info("[GracefulShutdown] All tasks completed, shutdown cleanly");
        }
    }

    /**
     * Takes a fresh snapshot rather than reusing the list read at the start, so tasks that
     * finished during the wait are not reported.
     */
    private void logRemainingTasks() {
        List<AsyncTask> remaining = persistenceStore.getPendingTasks();
        for (AsyncTask task : remaining) {
            log.error("[GracefulShutdown] Unprocessed task: taskId={}, taskType={}, retryCount={}",
                    task.getTaskId(), task.getTaskType(), task.getRetryCount());
        }
    }
}
