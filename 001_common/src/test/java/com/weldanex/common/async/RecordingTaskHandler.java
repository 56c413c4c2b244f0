/*
 * Test handler shared by both async test classes. Its lists are copy-on-write because worker
 * threads append to them while test threads read them during await polling.
 */
package com.weldanex.common.async;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test handler: records each attempt's time and retry count; fails when the payload is "fail", sleeps when
 * it is a number of milliseconds, succeeds otherwise.
 */
class RecordingTaskHandler implements AsyncTaskHandler {

    /**
     * at is wall-clock milliseconds; the backoff test subtracts consecutive values to get the gaps
     * between attempts.
     */
    record Attempt(long at, int retryCount, Object payload) {
    }

    final String taskType;
    final List<Attempt> attempts = new CopyOnWriteArrayList<>();
    final List<Object> completed = new CopyOnWriteArrayList<>();

    RecordingTaskHandler(String taskType) {
        this.taskType = taskType;
    }

    @Override
    public String getTaskType() {
        return taskType;
    }

    @Override
    public AsyncTaskResult handle(AsyncTask task) {
        attempts.add(new Attempt(System.currentTimeMillis(), task.getRetryCount(), task.getPayload()));
        // Checked before the sleep and returned early, so a "fail" payload is recorded as an
        // attempt but never added to completed.
        if ("fail".equals(task.getPayload())) {
            return AsyncTaskResult.failure(task.getTaskId(), "asked to fail");
        }
        if (task.getPayload() instanceof Number millis) {
            try {
                Thread.sleep(millis.longValue());
            } catch (InterruptedException e) {
                // The interrupt flag is restored, but the method carries on and records the
                // payload as completed, so an interrupted sleep still counts as success.
                Thread.currentThread().interrupt();
            }
        }
        completed.add(task.getPayload());
        return AsyncTaskResult.success(task.getTaskId());
    }
}
