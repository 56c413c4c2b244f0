/*
 * Carries an archived document's id, an action string, its source fields as a map and a timestamp;
 * Lombok adds accessors, constructors and a builder.
 */
package com.weldanex.common.mq.event;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.Map;

/**
 * 文档归档事件
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class DocArchivedEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private String docId;
    private String action;
    private Map<String, Object> sourceData;
    private Long timestamp;
}
