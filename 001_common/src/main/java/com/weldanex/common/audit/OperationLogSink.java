/*
 * Receives each assembled OperationLogRecord from OperLogAspect; implementations decide where it
 * goes.
 */
package com.weldanex.common.audit;

/**
 * 操作日志持久化扩展点。
 */
@FunctionalInterface
public interface OperationLogSink {

    void save(OperationLogRecord record);
}
