/*
 * Tests THREAD_POOL mode, which the metrics report even though no med.async.mode is set, through
 * the auto-configuration and one RecordingTaskHandler for type test.task. The retry properties set
 * an initial interval of 100 ms, a multiplier of 5 and a cap of 200 ms, so backoff can be measured
 * in well under a second. The tests cover a successful run and its counters, backoff ending in a
 * dead letter, refusal of an unknown type, recovery of stored pending and dead-lettered tasks, and
 * how long shutdown waits for a running task.
 */
package com.weldanex.common.async;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.awaitility.Awaitility.await;

import com.weldanex.common.async.consistency.TaskPersistenceStore;
import com.weldanex.common.async.consistency.TaskRecoveryService;
import com.weldanex.common.async.monitor.AsyncTaskMetrics;
import com.weldanex.common.async.monitor.AsyncTaskMonitor;
import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;

import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

/** THREAD_POOL mode as a service gets it: the auto-configuration plus one handler bean. */
class AsyncTaskThreadPoolTest {

    /**
     * JUnit builds a new test instance for each method, so each method gets a fresh handler, but
     * every context that method runs shares it.
     */
    private final RecordingTaskHandler handler = new RecordingTaskHandler("test.task");

    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(AsyncTaskAutoConfiguration.class))
            .withBean(AsyncTaskHandler.class, () -> handler)
            .withPropertyValues("med.async.retry.initial-interval-millis=100", "med.async.retry.multiplier=5",
                    "med.async.retry.max-interval-millis=200");

    @Test
    void taskRunsAndIsCounted() {
        runner.run(context -> {
            context.getBean(AsyncTaskDispatcher.class).dispatch(AsyncTask.of("test.task", "ok"));

            await().atMost(Duration.ofSeconds(5)).until(() -> handler.completed.contains("ok"));
            TaskPersistenceStore store = context.getBean(TaskPersistenceStore.class);
            await().atMost(Duration.ofSeconds(5)).until(() -> store.getPendingCount() == 0);
            AsyncTaskMetrics.Snapshot metrics = context.getBean(AsyncTaskMonitor.class).getSnapshot();
            assertThat(metrics.getTotalDispatched()).isEqualTo(1);
            assertThat(metrics.getTotalCompleted()).isEqualTo(1);
            assertThat(metrics.getMode()).isEqualTo("THREAD_POOL");
        });
    }

    @Test
    void failingTaskBacksOffUpToTheCapThenBecomesDeadLetter() {
        runner.run(context -> {
            // A retry limit of 3 gives four attempts, with retry counts 0 to 3, before the task
            // becomes a dead letter.
            context.getBean(AsyncTaskDispatcher.class).dispatch(AsyncTask.of("test.task", "fail", 3));

            TaskPersistenceStore store = context.getBean(TaskPersistenceStore.class);
            await().atMost(Duration.ofSeconds(5)).until(() -> store.getDeadLetterCount() == 1);
            assertThat(handler.attempts).extracting(RecordingTaskHandler.Attempt::retryCount).containsExactly(0, 1, 2, 3);
            // Delays 100, then 500 and 2500 capped at 200.
            long[] gaps = new long[3];
            for (int i = 0; i < 3; i++) {
                gaps[i] = handler.attempts.get(i + 1).at() - handler.attempts.get(i).at();
            }
            // The first wait is the 100 ms initial interval; the upper bounds allow for scheduling
            // lag but stay below the uncapped 500 ms and 2500 ms, which proves the 200 ms cap
            // applies.
            assertThat(gaps[0]).isBetween(100L, 199L);
            assertThat(gaps[1]).isBetween(200L, 450L);
            assertThat(gaps[2]).isBetween(200L, 450L);
            assertThat(store.getPendingCount()).isZero();

            AsyncTaskMetrics.Snapshot metrics = context.getBean(AsyncTaskMonitor.class).getSnapshot();
            assertThat(metrics.getTotalDispatched()).isEqualTo(1);
            // There are three retries but four failures, because the last failed attempt is
            // dead-lettered instead of retried.
            assertThat(metrics.getTotalRetried()).isEqualTo(3);
            assertThat(metrics.getTotalFailed()).isEqualTo(4);
            assertThat(metrics.getTotalDeadLettered()).isEqualTo(1);
            assertThat(metrics.getTotalCompleted()).isZero();
        });
    }

    @Test
    void unknownTaskTypeIsRefusedAndNothingIsStored() {
        runner.run(context -> {
            // Dispatch looks up the handler before storing or counting the task, so the refusal
            // leaves no pending entry and no dispatch count.
            assertThatThrownBy(() -> context.getBean(AsyncTaskDispatcher.class).dispatch(AsyncTask.of("no.such", "x")))
                    .isInstanceOfSatisfying(BizException.class,
                            e -> assertThat(e.getErrorCode()).isEqualTo(ErrorCode.TASK_HANDLER_NOT_FOUND));
            assertThat(context.getBean(TaskPersistenceStore.class).getPendingCount()).isZero();
            assertThat(context.getBean(AsyncTaskMonitor.class).getSnapshot().getTotalDispatched()).isZero();
        });
    }

    @Test
    void recoveryRedispatchesPendingTasksAndRetryableDeadLetters() {
        runner.run(context -> {
            TaskPersistenceStore store = context.getBean(TaskPersistenceStore.class);
            TaskRecoveryService recovery = context.getBean(TaskRecoveryService.class);
            // Tasks written straight to the store without dispatching sit there as pending, which
            // is the state recoverPendingTasks works from.
            store.store(AsyncTask.of("test.task", "left-pending"));
            AsyncTask noHandler = AsyncTask.of("gone.type", "no-handler");
            store.store(noHandler);

            recovery.recoverPendingTasks();
            await().atMost(Duration.ofSeconds(5)).until(() -> handler.completed.contains("left-pending"));
            // The task without a handler stays pending.
            assertThat(store.getPendingTasks()).extracting(AsyncTask::getPayload).containsExactly("no-handler");
            // Removed so that the pending entry does not carry into the dead-letter checks below.
            store.remove(noHandler.getTaskId());

            AsyncTask rejected = AsyncTask.of("test.task", "rejected-once");
            // A retry limit of 0 leaves this dead letter with no retries, so recovery skips it;
            // rejected was created without an explicit limit and is run once more with its retry
            // count raised to 1.
            AsyncTask exhausted = AsyncTask.of("test.task", "exhausted", 0);
            store.moveToDeadLetter(rejected);
            store.moveToDeadLetter(exhausted);
            recovery.retryDeadLetterTasks();
            await().atMost(Duration.ofSeconds(5)).until(() -> handler.completed.contains("rejected-once"));
            assertThat(handler.attempts).filteredOn(a -> "rejected-once".equals(a.payload()))
                    .extracting(RecordingTaskHandler.Attempt::retryCount).containsExactly(1);
            assertThat(handler.attempts).noneMatch(a -> "exhausted".equals(a.payload()));
            // The retried task leaves the dead letters.
            assertThat(store.getDeadLetterTasks()).extracting(AsyncTask::getPayload).containsExactly("exhausted");
        });
    }

    @Test
    void shutdownWaitsForARunningTaskUpToTheTimeout() {
        runner.run(context -> {
            // A payload of 600 makes the handler sleep 600 ms, and close waits for it: with no
            // await-termination setting the task still completes.
            context.getBean(AsyncTaskDispatcher.class).dispatch(AsyncTask.of("test.task", 600));
            await().atMost(Duration.ofSeconds(5)).until(() -> !handler.attempts.isEmpty());
            context.close();
            assertThat(handler.completed).containsExactly(600);
        });

        handler.completed.clear();
        // With the wait capped at one second, a 3000 ms task cannot finish: close returns after
        // about one second, the task never completes, and it stays pending in the store.
        runner.withPropertyValues("med.async.thread-pool.await-termination-seconds=1").run(context -> {
            context.getBean(AsyncTaskDispatcher.class).dispatch(AsyncTask.of("test.task", 3000));
            // attempts still holds the first run's entry because only completed was cleared, so a
            // size of two means this task has started.
            await().atMost(Duration.ofSeconds(5)).until(() -> handler.attempts.size() == 2);
            TaskPersistenceStore store = context.getBean(TaskPersistenceStore.class);
            long start = System.currentTimeMillis();
            context.close();
            assertThat(System.currentTimeMillis() - start).isBetween(1000L, 2500L);
            assertThat(handler.completed).isEmpty();
            assertThat(store.getPendingCount()).isEqualTo(1);
        });
    }
}
