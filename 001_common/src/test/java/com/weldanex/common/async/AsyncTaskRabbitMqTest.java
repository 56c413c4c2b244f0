/*
 * Integration tests that boot the async-task auto-configuration in RABBITMQ mode and watch the
 * broker through a separate RabbitAdmin connection. Each test instance gets a task type with a
 * random suffix, so the per-type queues and exchanges belong to it alone. runWithBroker deletes
 * them and closes the admin connection in a finally block, so this cleanup runs even when an
 * assertion fails. The tests cover consume and ack, the delay carried by a delayed task, and
 * retries that end as a dead letter.
 */
package com.weldanex.common.async;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.weldanex.common.async.consistency.TaskPersistenceStore;
import com.weldanex.common.async.monitor.AsyncTaskMonitor;
import com.weldanex.common.async.rabbitmq.RabbitMqAsyncTaskAutoConfiguration;

import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.rabbit.listener.SimpleMessageListenerContainer;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.amqp.RabbitAutoConfiguration;
import org.springframework.boot.test.context.assertj.AssertableApplicationContext;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

/** RABBITMQ mode against the local broker (localhost:5672, guest/guest), as a service gets it. */
class AsyncTaskRabbitMqTest {

    /**
     * Eight characters of a random UUID keep this instance's queue and exchange names apart from
     * those of other runs on the same broker.
     */
    private final String taskType = "test.rabbit." + UUID.randomUUID().toString().substring(0, 8);
    private final RecordingTaskHandler handler = new RecordingTaskHandler(taskType);
    /** The broker as seen from outside the service; it also cleans up after the service has closed. */
    private final CachingConnectionFactory brokerConnection = new CachingConnectionFactory("localhost");
    private final RabbitAdmin broker = new RabbitAdmin(brokerConnection);

    private void runWithBroker(Consumer<AssertableApplicationContext> test) {
        new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(RabbitAutoConfiguration.class,
                        AsyncTaskAutoConfiguration.class, RabbitMqAsyncTaskAutoConfiguration.class))
                .withBean(AsyncTaskHandler.class, () -> handler)
                .withPropertyValues("med.async.mode=RABBITMQ", "spring.rabbitmq.host=localhost")
                .run(context -> {
                    try {
                        test.accept(context);
                    } finally {
                        // The context is closed first so its listener containers stop before the
                        // queues they consume are deleted; a test that already closed it makes
                        // this second close a no-op.
                        context.close();
                        // Each prefix plus the task type is deleted both as a queue and as an
                        // exchange, which covers the task pair and the dead-letter pair declared
                        // for this type.
                        for (String name : new String[] {"async.task.", "dlx.async.task."}) {
                            broker.deleteQueue(name + taskType);
                            broker.deleteExchange(name + taskType);
                        }
                        brokerConnection.destroy();
                    }
                });
    }

    /**
     * Ready-message count as the broker reports it through a passive queue declare.
     */
    private int messages(String queue) {
        return broker.getQueueInfo(queue).getMessageCount();
    }

    @Test
    void taskIsConsumedAndAckedThroughDeclaredQueues() {
        runWithBroker(context -> {
            AsyncTaskDispatcher dispatcher = context.getBean(AsyncTaskDispatcher.class);
            assertThat(dispatcher.getMode()).isEqualTo(AsyncTaskMode.RABBITMQ);
            // The dead-letter queue must already exist right after startup, before any task has
            // failed.
            assertThat(broker.getQueueInfo("dlx.async.task." + taskType)).isNotNull();

            dispatcher.dispatch(AsyncTask.of(taskType, "ok"));

            await().atMost(Duration.ofSeconds(10)).until(() -> handler.completed.contains("ok"));
            // The dispatcher stores each task as pending, so a pending count that drops to zero
            // shows the consumer removed it after handling.
            await().atMost(Duration.ofSeconds(5)).until(() -> context.getBean(TaskPersistenceStore.class).getPendingCount() == 0);
            assertThat(messages("async.task." + taskType)).isZero();
            assertThat(broker.getQueueInfo("async.task." + taskType).getConsumerCount()).isPositive();

            // Closing the service stops its listener containers.
            List<?> containers = context.getBean("asyncTaskListenerContainers", List.class);
            // The container list is fetched before closing, because a closed context no longer
            // hands out beans.
            context.close();
            assertThat(containers).noneMatch(c -> ((SimpleMessageListenerContainer) c).isRunning());
        });
    }

    @Test
    void delayedTaskCarriesItsDelayToTheBroker() {
        runWithBroker(context -> {
            // With every container stopped, the dispatched message stays on the queue and the test
            // can receive it directly.
            context.getBean("asyncTaskListenerContainers", List.class).forEach(c -> ((SimpleMessageListenerContainer) c).stop());
            AsyncTask task = AsyncTask.of(taskType, "later");
            task.setDelayMillis(1500);
            context.getBean(AsyncTaskDispatcher.class).dispatch(task);

            Message message = context.getBean(RabbitTemplate.class).receive("async.task." + taskType, 5000);
            // Spring AMQP reads the received delay from the message's delay header, and it must
            // equal the 1500 ms set on the task.
            assertThat(message.getMessageProperties().getReceivedDelayLong()).isEqualTo(1500L);
            // Taken off the queue here, so no handler completes it and shutdown need not wait for it.
            context.getBean(TaskPersistenceStore.class).remove(task.getTaskId());
        });
    }

    @Test
    void failingTaskIsRetriedMaxRetriesTimesThenEndsAsDeadLetter() {
        runWithBroker(context -> {
            // The third argument is a retry limit of 2, which allows attempts with retry counts 0,
            // 1 and 2 before the task is dead-lettered.
            context.getBean(AsyncTaskDispatcher.class).dispatch(AsyncTask.of(taskType, "fail", 2));

            TaskPersistenceStore store = context.getBean(TaskPersistenceStore.class);
            await().atMost(Duration.ofSeconds(10)).until(() -> store.getDeadLetterCount() == 1);
            // No further deliveries once the retries are spent.
            await().during(Duration.ofSeconds(2)).atMost(Duration.ofSeconds(4)).until(() -> handler.attempts.size() == 3);
            assertThat(handler.attempts).extracting(RecordingTaskHandler.Attempt::retryCount).containsExactly(0, 1, 2);
            assertThat(store.getPendingCount()).isZero();
            assertThat(messages("async.task." + taskType)).isZero();
            // The dead-letter queue is empty as well, so the spent task ends in the store's
            // dead-letter list and is not left waiting on the broker.
            assertThat(messages("dlx.async.task." + taskType)).isZero();
            assertThat(context.getBean(AsyncTaskMonitor.class).getSnapshot().getTotalDeadLettered()).isEqualTo(1);
        });
    }
}
