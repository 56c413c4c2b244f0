package com.weldanex.medprocess;

import com.weldanex.common.async.AsyncTask;
import com.weldanex.common.async.AsyncTaskHandler;
import com.weldanex.common.async.AsyncTaskResult;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Example handler for task type {@code demo.echo}: logs the payload and succeeds. A payload with
 * {@code "fail": true} fails (and is retried); {@code "sleepMillis": n} makes it slow.
 */
@Component
public class DemoTaskHandler implements AsyncTaskHandler {

    private static final Logger log = LoggerFactory.getLogger(DemoTaskHandler.class);

    @Override
    public String getTaskType() {
        return "demo.echo";
    }

    @Override
    public AsyncTaskResult handle(AsyncTask task) {
        log.info("[demo.echo] taskId={}, retryCount={}, payload={}", task.getTaskId(), task.getRetryCount(), task.getPayload());
        Map<?, ?> payload = task.getPayload() instanceof Map<?, ?> map ? map : Map.of();
        if (payload.get("sleepMillis") instanceof Number sleep) {
            try {
                Thread.sleep(sleep.longValue());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (Boolean.TRUE.equals(payload.get("fail"))) {
            return AsyncTaskResult.failure(task.getTaskId(), "payload asked to fail");
        }
        log.info("[demo.echo] taskId={} done", task.getTaskId());
        return AsyncTaskResult.success(task.getTaskId());
    }
}
