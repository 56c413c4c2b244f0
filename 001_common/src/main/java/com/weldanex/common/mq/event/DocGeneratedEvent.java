/*
 * Carries a generated document's id, its source fields as a map and a timestamp, with Lombok
 * accessors, constructors and builder, but no action field.
 */
package com.weldanex.common.mq.event;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.Map;

/**
 * 文档生成事件
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class DocGeneratedEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private String docId;
    private Map<String, Object> sourceData;
    private Long timestamp;
}
