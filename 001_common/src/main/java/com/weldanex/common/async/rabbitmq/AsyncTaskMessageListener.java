package com.weldanex.common.async.rabbitmq;

import com.weldanex.common.async.AsyncTaskResult;
import com.rabbitmq.client.Channel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.listener.api.ChannelAwareMessageListener;

/**
 * RabbitMQ 消息监听器。
 * <p>
 * 接收 RabbitMQ 消息后委托给 {@link RabbitMqAsyncTaskDispatcher#processMessage(Message)} 处理，
 * 处理完成即 ack（失败任务的重试或死信已由其处理），处理抛出异常时 nack。
 * </p>
 *
 */
public class AsyncTaskMessageListener implements ChannelAwareMessageListener {

    private static final Logger log = LoggerFactory.getLogger(AsyncTaskMessageListener.class);

    private final RabbitMqAsyncTaskDispatcher dispatcher;

    public AsyncTaskMessageListener(RabbitMqAsyncTaskDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void onMessage(Message message, Channel channel) throws Exception {
        // Read before the try so the catch block can still nack this delivery.
        long deliveryTag = message.getMessageProperties().getDeliveryTag();
        try {
            log.debug("[RabbitMQ-Listener] Received message: deliveryTag={}", deliveryTag);

            AsyncTaskResult result = dispatcher.processMessage(message);

            // For a failed task processMessage has already re-dispatched a retry copy or recorded the
            // dead letter, so this delivery is done either way: requeueing it would run the task again.
            channel.basicAck(deliveryTag, false);
            if (result.isSuccess()) {
                log.debug("[RabbitMQ-Listener] Message acknowledged: deliveryTag={}", deliveryTag);
            } else {
                log.warn("[RabbitMQ-Listener] Task failed, retry or dead letter already handled: deliveryTag={}", deliveryTag);
            }
        } catch (Exception e) {
            log.error("[RabbitMQ-Listener] Error processing message: deliveryTag={}", deliveryTag, e);
            try {
                // Any exception, including a failed ack, ends in a nack without requeue. With dead
                // letter enabled, the broker then routes the message to the queue's dead letter
                // exchange.
                channel.basicNack(deliveryTag, false, false);
            } catch (Exception nackEx) {
                log.error("[RabbitMQ-Listener] Failed to nack message: deliveryTag={}", deliveryTag, nackEx);
            }
        }
    }
}
