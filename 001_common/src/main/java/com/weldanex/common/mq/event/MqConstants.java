/*
 * Names the exchanges and routing keys for document archived and generated messages, plus two
 * action codes for syncing or deleting an index; the private constructor blocks instantiation.
 */
package com.weldanex.common.mq.event;

/**
 * MQ 交换机/路由键常量
 */
public class MqConstants {

    private MqConstants() {
    }

    public static final String DOC_ARCHIVED_EXCHANGE = "doc.archived.exchange";
    public static final String DOC_ARCHIVED_ROUTING_KEY = "doc.archived";

    public static final String DOC_GENERATED_EXCHANGE = "doc.generated.exchange";
    public static final String DOC_GENERATED_ROUTING_KEY = "doc.generated";

    public static final String ACTION_SYNC_INDEX = "SYNC_INDEX";
    public static final String ACTION_DELETE_INDEX = "DELETE_INDEX";
}
