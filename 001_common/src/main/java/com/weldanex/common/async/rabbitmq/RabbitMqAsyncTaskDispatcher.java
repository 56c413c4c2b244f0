/*
 * Publishes async tasks to RabbitMQ and runs them when they come back from the queue. dispatch
 * checks that a handler exists, persists the task, notifies the monitor and sends the task as
 * UTF-8 JSON to the exchange and routing key derived from its type. processMessage, called by
 * AsyncTaskMessageListener, parses the body and runs the handler. It then either removes the task
 * from the persistence store or passes it to handleRetryOrDeadLetter. A retry is a copy with a
 * higher retry count and an exponential delay, published again through dispatch. When retries are
 * not allowed or resending fails, the task is moved to the store's dead letter.
 */
package com.weldanex.common.async.rabbitmq;

import com.alibaba.fastjson2.JSON;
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

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.AmqpException;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageBuilder;
import org.springframework.amqp.rabbit.core.RabbitTemplate;

/**
 * 基于 RabbitMQ 的异步任务分发器。
 * <p>
 * 通过 Spring AMQP RabbitTemplate 将任务发送到 RabbitMQ 交换机，
 * 由 SimpleMessageListenerContainer 消费消息并交给 {@link #processMessage} 执行。
 * 处理流程包括：反序列化消息 → 执行处理器 → 控制 ack/nack 确认 → 根据结果决定重试或进入死信队列。
 * 交换机名称格式为 `{exchangePrefix}{taskType}`，路由键为 `{routingKeyPrefix}{taskType}`。
 * 此类仅在配置 `med.async.mode=RABBITMQ` 时激活。
 * </p>
 *
 */
public class RabbitMqAsyncTaskDispatcher implements AsyncTaskDispatcher {

    private static final Logger log = LoggerFactory.getLogger(RabbitMqAsyncTaskDispatcher.class);

    private final RabbitTemplate rabbitTemplate;
    private final AsyncTaskHandlerRegistry handlerRegistry;
    private final AsyncTaskMonitor monitor;
    private final AsyncTaskProperties properties;
    private final TaskPersistenceStore persistenceStore;

    public RabbitMqAsyncTaskDispatcher(RabbitTemplate rabbitTemplate,
                                       AsyncTaskHandlerRegistry handlerRegistry,
                                       AsyncTaskMonitor monitor,
                                       AsyncTaskProperties properties,
                                       TaskPersistenceStore persistenceStore) {
        this.rabbitTemplate = rabbitTemplate;
        this.handlerRegistry = handlerRegistry;
        this.monitor = monitor;
        this.properties = properties;
        this.persistenceStore = persistenceStore;
        log.info("[RabbitMQ] AsyncTaskDispatcher initialized with exchangePrefix={}",
                properties.getRabbitmq().getExchangePrefix());
    }

    @Override
    public void dispatch(AsyncTask task) {
        // A null task is ignored with a warning rather than thrown, so dispatch(List) simply
        // passes over null elements.
        if (task == null) {
            log.warn("[RabbitMQ] Attempted to dispatch null task");
            return;
        }

        // Validate handler exists
        if (!handlerRegistry.hasHandler(task.getTaskType())) {
            // Checked before persisting, so a task of an unknown type is neither stored nor sent,
            // and the caller gets TASK_HANDLER_NOT_FOUND.
            log.error("[RabbitMQ] No handler registered for taskType={}", task.getTaskType());
            throw new BizException(ErrorCode.TASK_HANDLER_NOT_FOUND,
                    "No handler registered for taskType: " + task.getTaskType());
        }

        // Persist task
        persistenceStore.store(task);

        // Monitor
        monitor.onDispatch(task);

        // Build message
        String exchange = resolveExchange(task.getTaskType());
        String routingKey = resolveRoutingKey(task.getTaskType());

        // The task was stored before this send, so if publishing fails, the catch below can move
        // that stored task to dead letter.
        try {
            // x-retry-count records the count at send time, but processMessage reads the retry
            // count from the JSON body, not from this header.
            String jsonPayload = JSON.toJSONString(task);
            // UTF-8 here must match the decoding in processMessage.
            Message message = MessageBuilder.withBody(jsonPayload.getBytes(StandardCharsets.UTF_8))
                    .setContentType("application/json")
                    .setMessageId(task.getTaskId())
                    .setHeader("x-task-type", task.getTaskType())
                    .setHeader("x-retry-count", task.getRetryCount())
                    .build();

            // Only a positive delay sets the message's delay property; zero or a negative value
            // sends without it.
            if (task.getDelayMillis() > 0) {
                rabbitTemplate.convertAndSend(exchange, routingKey, message, msg -> {
                    msg.getMessageProperties().setDelayLong(task.getDelayMillis());
                    return msg;
                });
                log.debug("[RabbitMQ] Delayed task dispatched: taskId={}, taskType={}, delay={}ms",
                        task.getTaskId(), task.getTaskType(), task.getDelayMillis());
            } else {
                // A prebuilt Message is sent as is, so the template's converter does not serialize
                // the body again.
                rabbitTemplate.convertAndSend(exchange, routingKey, message);
                log.debug("[RabbitMQ] Task dispatched: taskId={}, taskType={}",
                        task.getTaskId(), task.getTaskType());
            }
        } catch (AmqpException e) {
            // Only AMQP send failures land here. The stored task is moved to dead letter and the
            // failure is rethrown as MQ_SEND_FAILED, which handleRetryOrDeadLetter catches for
            // retry copies.
            persistenceStore.moveToDeadLetter(task);
            log.error("[RabbitMQ] Failed to dispatch task: taskId={}, taskType={}",
                    task.getTaskId(), task.getTaskType(), e);
            throw new BizException(ErrorCode.MQ_SEND_FAILED,
                    "Failed to dispatch task via RabbitMQ: " + e.getMessage(), e);
        }
    }

    @Override
    public void dispatch(List<AsyncTask> tasks) {
        // Tasks are sent one by one. The first exception stops the loop, and tasks already sent
        // are not recalled.
        if (tasks == null || tasks.isEmpty()) {
            return;
        }
        for (AsyncTask task : tasks) {
            dispatch(task);
        }
    }

    @Override
    public AsyncTaskMode getMode() {
        return AsyncTaskMode.RABBITMQ;
    }

    /**
     * 处理从 RabbitMQ 接收的消息。
     * <p>
     * 由 SimpleMessageListenerContainer 调用。
     * </p>
     *
     * @param message 来自 RabbitMQ 的消息
     * @return 任务处理结果
     */
    public AsyncTaskResult processMessage(Message message) {
        // Timed from receipt, so the recorded processing time covers parsing as well as the
        // handler run.
        long startTime = System.currentTimeMillis();
        AsyncTask task = null;
        // Decoded as UTF-8 to match dispatch. A body that is not valid JSON throws inside the try
        // while task is still null.
        String jsonPayload = new String(message.getBody(), StandardCharsets.UTF_8);

        try {
            task = JSON.parseObject(jsonPayload, AsyncTask.class);
            if (task == null) {
                log.error("[RabbitMQ] Failed to deserialize task from message");
                // With no parsed task there is nothing to retry. The failure is returned normally,
                // so the listener acks and the message leaves the queue.
                return AsyncTaskResult.failure("unknown", "Failed to deserialize task");
            }

            log.debug("[RabbitMQ] Processing message: taskId={}, taskType={}",
                    task.getTaskId(), task.getTaskType());

            AsyncTaskHandler handler = handlerRegistry.getHandler(task.getTaskType());
            if (handler == null) {
                // Thrown rather than returned, so the catch below routes it through retry or dead
                // letter like any exception from the handler.
                throw new BizException(ErrorCode.TASK_HANDLER_NOT_FOUND,
                        "Handler not found for taskType: " + task.getTaskType());
            }

            // Execute handler
            AsyncTaskResult result = handler.handle(task);
            long processingTime = System.currentTimeMillis() - startTime;
            // A handler that returns null makes this line throw, and the task is then handled as a
            // thrown failure.
            result.setProcessingTimeMillis(processingTime);

            if (result.isSuccess()) {
                // Removed by taskId, which every retry copy keeps unchanged.
                persistenceStore.remove(task.getTaskId());
                monitor.onComplete(task, result);
            } else {
                // A failed result schedules a retry or a dead letter here, so the listener acks the
                // delivery.
                handleRetryOrDeadLetter(task, new BizException(ErrorCode.TASK_EXECUTE_FAILED,
                        result.getMessage()));
            }

            return result;

        } catch (Throwable throwable) {
            // A null task here means parsing failed, so only a failure result with taskId
            // 'unknown' is returned. Because Throwable is caught, processMessage returns normally
            // and the listener acks, unless handleRetryOrDeadLetter itself throws.
            if (task != null) {
                handleRetryOrDeadLetter(task, throwable);
            }
            return AsyncTaskResult.failure(task != null ? task.getTaskId() : "unknown",
                    throwable.getMessage(), System.currentTimeMillis() - startTime);
        }
    }

    private void handleRetryOrDeadLetter(AsyncTask task, Throwable throwable) {
        // The count is incremented before the delay is computed. So if counting starts at 0, the
        // first retry has count 1 and gets exactly the initial interval.
        if (task.isRetryable()) {
            task.incrementRetry();
            monitor.onRetry(task);

            long delay = calculateRetryDelay(task.getRetryCount());
            // A new task with the same id, payload, headers and trace id, but with the new retry
            // count and delay. dispatch stores it and notifies the monitor again before sending
            // it.
            AsyncTask retryTask = AsyncTask.builder()
                    .taskId(task.getTaskId())
                    .taskType(task.getTaskType())
                    .payload(task.getPayload())
                    .headers(task.getHeaders())
                    .retryCount(task.getRetryCount())
                    .maxRetries(task.getMaxRetries())
                    .createdAt(task.getCreatedAt())
                    .delayMillis(delay)
                    .traceId(task.getTraceId())
                    .build();

            try {
                dispatch(retryTask);
                log.info("[RabbitMQ] Task re-dispatched for retry: taskId={}, retryCount={}",
                        task.getTaskId(), task.getRetryCount());
            } catch (BizException e) {
                // Resending failed, either because no handler is registered or because of an AMQP
                // error, so the task goes to dead letter instead of being retried.
                persistenceStore.moveToDeadLetter(task);
                monitor.onDeadLetter(task, throwable);
            }
        } else {
            persistenceStore.moveToDeadLetter(task);
            monitor.onDeadLetter(task, throwable);
        }
        // Reported on every failure, whether a retry was scheduled or the task went to dead
        // letter.
        monitor.onFailure(task, throwable);
    }

    private long calculateRetryDelay(int retryCount) {
        AsyncTaskProperties.RetryConfig retryConfig = properties.getRetry();
        // delay = initial * multiplier^(retryCount-1), capped at the maximum. For example, initial
        // 1000, multiplier 2 and retryCount 3 give 1000*4 = 4000 ms, while retryCount 5 gives
        // 16000, cut to a maximum of 10000. The cast drops any fraction.
        long delay = (long) (retryConfig.getInitialIntervalMillis() *
                Math.pow(retryConfig.getMultiplier(), retryCount - 1));
        return Math.min(delay, retryConfig.getMaxIntervalMillis());
    }

    /**
     * Must build the same names as RabbitMqTaskConfig.resolveExchange and resolveRoutingKey, which
     * the declarations and bindings use; otherwise messages reach an exchange with no matching
     * binding.
     */
    private String resolveExchange(String taskType) {
        return properties.getRabbitmq().getExchangePrefix() + taskType;
    }

    private String resolveRoutingKey(String taskType) {
        return properties.getRabbitmq().getRoutingKeyPrefix() + taskType;
    }
}
