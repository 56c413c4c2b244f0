package com.weldanex.common.mq;

import java.util.Map;

/**
 * 消息消费者抽象接口
 */
public interface MessageConsumer {

    /**
     * 消费消息
     */
    void consume(String queueName, Map<String, Object> message);

    /**
     * 获取监听的队列名称
     */
    String getQueueName();
}
