package com.weldanex.common.mq;

import java.util.Map;

/**
 * 消息生产者抽象接口
 */
public interface MessageProducer {

    /**
     * 发送消息到指定交换机和路由键
     */
    void send(String exchange, String routingKey, Object message);

    /**
     * 发送延迟消息
     */
    void sendWithDelay(String exchange, String routingKey, Object message, long delayMs);

    /**
     * 发送带自定义头部的消息
     */
    void send(String exchange, String routingKey, Object message, Map<String, Object> headers);
}
