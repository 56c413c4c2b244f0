/*
 * Backend choice; the auto-configuration matches THREAD_POOL by its exact name.
 */
package com.weldanex.common.async;

/**
 * 异步任务分发模式
 */
public enum AsyncTaskMode {
    RABBITMQ,
    THREAD_POOL
}
