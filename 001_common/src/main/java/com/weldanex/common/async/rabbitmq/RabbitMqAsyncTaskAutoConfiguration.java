/*
 * Wires up the RabbitMQ mode of the async task framework, and is active only when med.async.mode
 * is RABBITMQ. The dispatcher bean publishes tasks. For each task type in the handler registry,
 * the initializer declares a direct exchange, a queue bound to it and, if enabled, a dead-letter
 * exchange and queue. One container per such queue passes messages to a shared
 * AsyncTaskMessageListener, which hands them back to the dispatcher's processMessage and
 * acknowledges them by hand. All exchange, queue and key names are built from the same prefixes in
 * AsyncTaskProperties plus the task type, so publisher, declarations and consumers meet on the
 * same names.
 */
package com.weldanex.common.async.rabbitmq;

import com.weldanex.common.async.AsyncTaskHandlerRegistry;
import com.weldanex.common.async.AsyncTaskProperties;
import com.weldanex.common.async.consistency.TaskPersistenceStore;
import com.weldanex.common.async.monitor.AsyncTaskMonitor;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.rabbit.listener.SimpleMessageListenerContainer;
import org.springframework.amqp.support.converter.Jackson2JsonMessageConverter;
import org.springframework.amqp.support.converter.MessageConverter;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * RabbitMQ 异步任务自动配置类。
 * <p>
 * 当配置 `med.async.mode: RABBITMQ` 时激活。职责包括：
 * <ul>
 *   <li>创建并注册 {@link RabbitMqAsyncTaskDispatcher} Spring Bean（name="asyncTaskDispatcher"）</li>
 *   <li>创建并配置 {@link RabbitMqTaskConfig} 用于交换机/队列/绑定的声明与管理</li>
 *   <li>注册 {@link AsyncTaskMessageListener} 监听器容器，消费所有已注册任务类型的队列消息</li>
 *   <li>通过 {@link AsyncTaskRabbitMqInitializer} 在应用启动时自动声明所有必要的 RabbitMQ 基础设施（Exchange/Queue/Binding）</li>
 * </ul>
 * 此配置确保 RabbitMQ 模式下任务的创建、路由、消费、确认/死信处理的全链路串联。
 * </p>
 *
 */
@Configuration
@ConditionalOnProperty(prefix = "med.async", name = "mode", havingValue = "RABBITMQ")
public class RabbitMqAsyncTaskAutoConfiguration {

    private static final Logger log = LoggerFactory.getLogger(RabbitMqAsyncTaskAutoConfiguration.class);

    /**
     * Creates the RabbitMQ-based async task dispatcher.
     * <p>
     * 创建 RabbitMQ 异步任务分发器 Bean。
     * </p>
     *
     * @param rabbitTemplate   Spring AMQP RabbitTemplate for sending messages - RabbitMQ 发送消息客户端
     * @param handlerRegistry  handler registry - 任务处理器注册表
     * @param monitor          task monitor - 任务监控
     * @param properties       async task properties - 异步任务配置属性
     * @param persistenceStore persistence store - 任务持久化存储
     * @return dispatcher instance - 分发器实例
     */
    @Bean("asyncTaskDispatcher")
    public RabbitMqAsyncTaskDispatcher rabbitMqDispatcher(RabbitTemplate rabbitTemplate,
                                                   AsyncTaskHandlerRegistry handlerRegistry,
                                                   AsyncTaskMonitor monitor,
                                                   AsyncTaskProperties properties,
                                                   TaskPersistenceStore persistenceStore) {
        // Registered under the name asyncTaskDispatcher. The same instance is injected into
        // asyncTaskListenerContainers, so publishing and consuming share one registry, monitor and
        // persistence store.
        log.info("[AsyncTask] Creating RabbitMqAsyncTaskDispatcher (mode=RABBITMQ)");
        return new RabbitMqAsyncTaskDispatcher(rabbitTemplate, handlerRegistry, monitor, properties, persistenceStore);
    }

    /**
     * JSON 消息转换器。
     */
    @Bean
    public MessageConverter asyncTaskMessageConverter() {
        // The containers below do not use this converter: they pass the raw Message to the
        // listener, and the dispatcher decodes the UTF-8 JSON body with fastjson2 itself.
        return new Jackson2JsonMessageConverter();
    }

    /**
     * RabbitMQ 队列/交换机/绑定声明配置。
     * <p>
     * 创建 RabbitMqTaskConfig 用于声明所有必要的队列、交换机和绑定。
     * </p>
     */
    @Bean
    public RabbitMqTaskConfig rabbitMqTaskConfig(AsyncTaskProperties properties) {
        // Shared naming helper. The containers resolve their queue names through it, and the
        // initializer builds its own instance from the same properties, so both arrive at
        // identical names.
        return new RabbitMqTaskConfig(properties);
    }

    /**
     * RabbitAdmin 用于声明队列/交换机/绑定。
     */
    @Bean
    public org.springframework.amqp.rabbit.core.RabbitAdmin asyncTaskRabbitAdmin(
            ConnectionFactory connectionFactory) {
        // Uses the same ConnectionFactory as the listener containers, so declarations reach the
        // broker the consumers read from.
        org.springframework.amqp.rabbit.core.RabbitAdmin admin =
                new org.springframework.amqp.rabbit.core.RabbitAdmin(connectionFactory);
        admin.setAutoStartup(true);
        return admin;
    }

    /**
     * 应用启动时声明所有队列、交换机和绑定。
     * <p>
     * 此 Bean 在创建时即完成 RabbitMQ 基础设施的声明。
     * </p>
     */
    @Bean
    public AsyncTaskRabbitMqInitializer asyncTaskRabbitMqInitializer(
            org.springframework.amqp.rabbit.core.RabbitAdmin asyncTaskRabbitAdmin,
            AsyncTaskHandlerRegistry handlerRegistry,
            AsyncTaskProperties properties) {
        // Declaration runs inside the initializer's constructor, so it happens while this bean is
        // created. An exception from any declaration propagates out of the constructor and fails
        // bean creation.
        return new AsyncTaskRabbitMqInitializer(asyncTaskRabbitAdmin, handlerRegistry, properties);
    }

    /**
     * 为每种已注册的任务类型创建监听器容器。
     * <p>
     * 启动 SimpleMessageListenerContainer 以消费每种任务类型的队列消息。
     * </p>
     */
    @Bean
    public List<SimpleMessageListenerContainer> asyncTaskListenerContainers(
            ConnectionFactory connectionFactory,
            RabbitMqAsyncTaskDispatcher dispatcher,
            AsyncTaskHandlerRegistry handlerRegistry,
            AsyncTaskProperties properties,
            RabbitMqTaskConfig taskConfig) {
        // With an empty handler registry the loop body never runs and an empty list is returned,
        // so no queue is consumed.
        List<SimpleMessageListenerContainer> containers = new ArrayList<>();
        // One listener instance serves every container. Its only field is the dispatcher, so
        // concurrent consumers share it without any per-message state.
        AsyncTaskMessageListener listener = new AsyncTaskMessageListener(dispatcher);

        for (String taskType : handlerRegistry.getHandlerMap().keySet()) {
            // Must match the name createQueue declares, e.g. the queue prefix plus type 'email'. A
            // mismatch leaves the container listening on a queue that no binding fills.
            String queueName = taskConfig.resolveQueue(taskType);

            SimpleMessageListenerContainer container = new SimpleMessageListenerContainer();
            container.setConnectionFactory(connectionFactory);
            container.setQueueNames(queueName);
            container.setMessageListener(listener);
            container.setPrefetchCount(properties.getRabbitmq().getPrefetchCount());
            container.setConcurrentConsumers(properties.getRabbitmq().getConcurrentConsumers());
            container.setMaxConcurrentConsumers(properties.getRabbitmq().getMaxConcurrentConsumers());
            // MANUAL is required because AsyncTaskMessageListener calls basicAck and basicNack
            // itself. Under automatic acknowledgement the container would also acknowledge the
            // same delivery.
            container.setAcknowledgeMode(org.springframework.amqp.core.AcknowledgeMode.MANUAL);
            // Started by hand because containers kept in a plain list are not lifecycle-managed
            // beans. asyncTaskListenerContainersStopper below is the matching shutdown.
            container.start();
            containers.add(container);
            log.info("[RabbitMQ-AsyncTask] Started listener container for queue={}", queueName);
        }

        return containers;
    }

    /**
     * 应用关闭时停止上面的监听器容器。
     * <p>
     * 容器只在列表中、不是单独的 Bean，不受 Spring 生命周期管理，故在销毁时由此停止。
     * </p>
     */
    @Bean
    public DisposableBean asyncTaskListenerContainersStopper(
            @Qualifier("asyncTaskListenerContainers") List<SimpleMessageListenerContainer> containers) {
        // The qualifier selects the list bean by its name instead of letting Spring collect
        // individual SimpleMessageListenerContainer beans into a list. Each container started
        // above is stopped when the context is destroyed.
        return () -> containers.forEach(SimpleMessageListenerContainer::stop);
    }

    /**
     * 在应用启动时声明所有 RabbitMQ 基础设施的初始化器。
     * <p>
     * 对每种已注册的任务类型声明交换机、队列和绑定，
     * 以及可选的死信基础设施。
     * </p>
     */
    public static class AsyncTaskRabbitMqInitializer {

        private static final Logger log = LoggerFactory.getLogger(AsyncTaskRabbitMqInitializer.class);

        public AsyncTaskRabbitMqInitializer(org.springframework.amqp.rabbit.core.RabbitAdmin rabbitAdmin,
                                            AsyncTaskHandlerRegistry handlerRegistry,
                                            AsyncTaskProperties properties) {
            // A fresh RabbitMqTaskConfig built from the same properties gives the same names as
            // the rabbitMqTaskConfig bean used by the containers.
            RabbitMqTaskConfig taskConfig = new RabbitMqTaskConfig(properties);

            for (String taskType : handlerRegistry.getHandlerMap().keySet()) {
                declareInfrastructure(rabbitAdmin, taskConfig, taskType, properties);
            }

            log.info("[RabbitMQ-AsyncTask] Infrastructure initialized for {} task types",
                    handlerRegistry.getHandlerMap().size());
        }

        private void declareInfrastructure(org.springframework.amqp.rabbit.core.RabbitAdmin admin,
                                           RabbitMqTaskConfig config,
                                           String taskType,
                                           AsyncTaskProperties properties) {
            // Declare exchange
            org.springframework.amqp.core.DirectExchange exchange =
                    config.createExchange(taskType);
            // Order matters: exchange, then queue, then binding. The binding refers to both by
            // name, and the broker rejects a binding whose exchange or queue does not exist.
            admin.declareExchange(exchange);
            log.info("[RabbitMQ-Init] Declared exchange: {}", exchange.getName());

            // Declare queue
            org.springframework.amqp.core.Queue queue = config.createQueue(taskType);
            // When dead letters are enabled, this queue already carries x-dead-letter-exchange and
            // x-dead-letter-routing-key arguments naming the exchange declared below.
            admin.declareQueue(queue);
            log.info("[RabbitMQ-Init] Declared queue: {}", queue.getName());

            // Declare binding
            org.springframework.amqp.core.Binding binding =
                    config.createBinding(exchange, queue, taskType);
            admin.declareBinding(binding);
            log.info("[RabbitMQ-Init] Declared binding: {} -> {}", queue.getName(), exchange.getName());

            // Declare dead letter infrastructure if enabled
            if (properties.getRabbitmq().isEnableDeadLetter()) {
                org.springframework.amqp.core.DirectExchange dlx =
                        config.createDeadLetterExchange(taskType);
                admin.declareExchange(dlx);
                log.info("[RabbitMQ-Init] Declared dead letter exchange: {}", dlx.getName());

                org.springframework.amqp.core.Queue dlq =
                        config.createDeadLetterQueue(taskType);
                admin.declareQueue(dlq);
                log.info("[RabbitMQ-Init] Declared dead letter queue: {}", dlq.getName());

                org.springframework.amqp.core.Binding dlxBinding =
                        config.createDeadLetterBinding(dlx, dlq, taskType);
                admin.declareBinding(dlxBinding);
                log.info("[RabbitMQ-Init] Declared dead letter binding: {} -> {}", dlq.getName(), dlx.getName());
            }
        }
    }
}
