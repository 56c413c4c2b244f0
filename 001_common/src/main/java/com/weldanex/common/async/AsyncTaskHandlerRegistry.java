/*
 * Keeps a task-type-to-handler map, filled once from the constructor list and open to later
 * register calls. A later handler with the same type replaces the earlier one, with a warning. A
 * ConcurrentHashMap lets lookups and late registrations run on different threads.
 */
package com.weldanex.common.async;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

/**
 * 异步任务处理器注册表
 * <p>
 * 通过Spring容器自动发现所有{@link AsyncTaskHandler}实现类，
 * 以taskType为key建立注册表，消费者/线程池执行器通过此注册表分发任务。
 */
@Slf4j
@Component
public class AsyncTaskHandlerRegistry {

    /**
     * ConcurrentHashMap rejects null keys, so register throws NullPointerException for a handler
     * whose getTaskType is null, and so do getHandler(null) and hasHandler(null).
     */
    private final Map<String, AsyncTaskHandler> handlerMap = new ConcurrentHashMap<>();

    public AsyncTaskHandlerRegistry(List<AsyncTaskHandler> handlers) {
        // A null list leaves the registry empty rather than failing.
        if (handlers != null) {
            for (AsyncTaskHandler handler : handlers) {
                register(handler);
            }
        }
    }

    /**
     * 注册处理器
     *
     * @param handler 处理器
     */
    public void register(AsyncTaskHandler handler) {
        String taskType = handler.getTaskType();
        if (handlerMap.containsKey(taskType)) {
            log.warn("Duplicate AsyncTaskHandler for taskType={}, overwriting previous registration", taskType);
        }
        handlerMap.put(taskType, handler);
        log.info("Registered AsyncTaskHandler: taskType={}, handlerClass={}",
                taskType, handler.getClass().getSimpleName());
    }

    /**
     * 根据taskType获取处理器
     *
     * @param taskType 任务类型
     * @return 处理器，未找到返回null
     */
    public AsyncTaskHandler getHandler(String taskType) {
        return handlerMap.get(taskType);
    }

    /**
     * 判断是否支持指定taskType
     */
    public boolean hasHandler(String taskType) {
        return handlerMap.containsKey(taskType);
    }

    /**
     * 获取所有已注册的处理器映射（不可变拷贝）
     */
    public Map<String, AsyncTaskHandler> getHandlerMap() {
        // Map.copyOf returns an unmodifiable snapshot, so later registrations do not appear in
        // maps already returned.
        return Map.copyOf(handlerMap);
    }
}
