/*
 * Builds the Spring AMQP exchange, queue and binding objects for each task type, together with the
 * names they use. Every name is a prefix from the rabbitmq section of AsyncTaskProperties followed
 * by the task type, so any name can be derived again from the type alone. When dead letters are
 * enabled, the main queue gets broker arguments pointing at a per-type dead-letter exchange, which
 * createDeadLetterBinding connects to a per-type dead-letter queue. The create methods only build
 * objects; declaring them on the broker is left to the caller, such as a RabbitAdmin.
 */
package com.weldanex.common.async.rabbitmq;

import com.weldanex.common.async.AsyncTaskProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.ExchangeBuilder;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.QueueBuilder;
import org.springframework.amqp.rabbit.config.SimpleRabbitListenerContainerFactory;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.support.converter.MessageConverter;

/**
 * RabbitMQ 任务配置。
 * <p>
 * 管理 RabbitMQ 模式下任务的交换机、队列和路由键的创建与命名。
 * 遵循约定：交换机名称 = `{exchangePrefix}{taskType}`，队列名称 = `{queuePrefix}{taskType}`，
 * 路由键 = `{routingKeyPrefix}{taskType}`。
 * 同时提供死信交换机和死信队列的声明支持，用于处理消息的重试与最终失败场景。
 * 此类在 {@link RabbitMqAsyncTaskAutoConfiguration} 中被使用，
 * 用于在应用启动时声明所有队列/交换机/绑定。
 * </p>
 *
 */
public class RabbitMqTaskConfig {

    private static final Logger log = LoggerFactory.getLogger(RabbitMqTaskConfig.class);

    private final AsyncTaskProperties properties;

    public RabbitMqTaskConfig(AsyncTaskProperties properties) {
        this.properties = properties;
    }

    /**
     * Creates a direct exchange for a task type.
     *
     */
    public DirectExchange createExchange(String taskType) {
        String exchangeName = resolveExchange(taskType);
        log.info("[RabbitMQ-Config] Creating exchange: {}", exchangeName);
        // Exchange durability follows the durable property, while every queue built below is
        // durable regardless of that property.
        return ExchangeBuilder.directExchange(exchangeName)
                .durable(properties.getRabbitmq().isDurable())
                .build();
    }

    /**
     * Creates a durable queue for a task type.
     *
     */
    public Queue createQueue(String taskType) {
        String queueName = resolveQueue(taskType);
        log.info("[RabbitMQ-Config] Creating queue: {}", queueName);
        QueueBuilder builder = QueueBuilder.durable(queueName);
        // The broker reroutes a message from this queue to the named exchange with the named key
        // when it is rejected without requeue, as the listener's basicNack does. The dead-letter
        // exchange and queue must therefore exist under these same names.
        if (properties.getRabbitmq().isEnableDeadLetter()) {
            builder.withArgument("x-dead-letter-exchange", resolveDeadLetterExchange(taskType));
            builder.withArgument("x-dead-letter-routing-key", resolveDeadLetterRoutingKey(taskType));
        }
        return builder.build();
    }

    /**
     * Creates a binding between exchange and queue for a task type.
     *
     */
    public Binding createBinding(DirectExchange exchange, Queue queue, String taskType) {
        String routingKey = resolveRoutingKey(taskType);
        log.info("[RabbitMQ-Config] Creating binding: {} -> {} with key={}",
                queue.getName(), exchange.getName(), routingKey);
        // On a direct exchange, a message reaches this queue only when its routing key equals
        // routingKeyPrefix plus the task type, which is the key dispatch sends with.
        return BindingBuilder.bind(queue)
                .to(exchange)
                .with(routingKey);
    }

    /**
     * Creates a dead letter exchange for a task type.
     *
     */
    public DirectExchange createDeadLetterExchange(String taskType) {
        String dlxName = resolveDeadLetterExchange(taskType);
        log.info("[RabbitMQ-Config] Creating dead letter exchange: {}", dlxName);
        // Always durable, unlike the main exchange, whose durability follows the property.
        return ExchangeBuilder.directExchange(dlxName)
                .durable(true)
                .build();
    }

    /**
     * Creates a dead letter queue for a task type.
     *
     */
    public Queue createDeadLetterQueue(String taskType) {
        String dlqName = resolveDeadLetterQueue(taskType);
        log.info("[RabbitMQ-Config] Creating dead letter queue: {}", dlqName);
        return QueueBuilder.durable(dlqName).build();
    }

    /**
     * Creates a binding for the dead letter exchange and queue.
     *
     */
    public Binding createDeadLetterBinding(DirectExchange dlx, Queue dlq, String taskType) {
        // Matches the x-dead-letter-routing-key that createQueue sets, so dead-lettered messages
        // arriving at the dead-letter exchange are routed into this queue.
        String routingKey = resolveDeadLetterRoutingKey(taskType);
        return BindingBuilder.bind(dlq)
                .to(dlx)
                .with(routingKey);
    }

    /**
     * Creates a SimpleRabbitListenerContainerFactory configured for async task listening.
     *
     */
    public SimpleRabbitListenerContainerFactory createContainerFactory(ConnectionFactory connectionFactory,
                                                                      MessageConverter messageConverter) {
        // Applies the same prefetch, concurrency and MANUAL acknowledgement that the
        // auto-configuration sets on its own containers, and adds the given message converter.
        SimpleRabbitListenerContainerFactory factory = new SimpleRabbitListenerContainerFactory();
        factory.setConnectionFactory(connectionFactory);
        factory.setMessageConverter(messageConverter);
        factory.setPrefetchCount(properties.getRabbitmq().getPrefetchCount());
        factory.setConcurrentConsumers(properties.getRabbitmq().getConcurrentConsumers());
        factory.setMaxConcurrentConsumers(properties.getRabbitmq().getMaxConcurrentConsumers());
        factory.setAcknowledgeMode(org.springframework.amqp.core.AcknowledgeMode.MANUAL);
        return factory;
    }

    // ===== Name resolution =====

    public String resolveExchange(String taskType) {
        return properties.getRabbitmq().getExchangePrefix() + taskType;
    }

    public String resolveQueue(String taskType) {
        return properties.getRabbitmq().getQueuePrefix() + taskType;
    }

    public String resolveRoutingKey(String taskType) {
        return properties.getRabbitmq().getRoutingKeyPrefix() + taskType;
    }

    public String resolveDeadLetterExchange(String taskType) {
        return properties.getRabbitmq().getDeadLetterExchangePrefix() + taskType;
    }

    public String resolveDeadLetterQueue(String taskType) {
        return properties.getRabbitmq().getDeadLetterQueuePrefix() + taskType;
    }

    public String resolveDeadLetterRoutingKey(String taskType) {
        // Returns the same value as resolveRoutingKey. This does not collide with the main binding
        // because the key is bound on the separate dead-letter exchange.
        return properties.getRabbitmq().getRoutingKeyPrefix() + taskType;
    }
}
