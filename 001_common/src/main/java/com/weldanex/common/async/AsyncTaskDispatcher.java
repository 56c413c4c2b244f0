package com.weldanex.common.async;

import java.util.List;

/**
 * 异步任务分发器接口
 * <p>
 * 定义统一的任务发布契约，支持多种后端实现（RabbitMQ、本地线程池）。
 * 通过配置 {@code med.async.mode} 切换实现。
 */
public interface AsyncTaskDispatcher {

    /**
     * 分发异步任务
     *
     * @param task 任务对象
     */
    void dispatch(AsyncTask task);

    /**
     * 批量分发异步任务
     *
     * @param tasks 任务列表
     */
    void dispatch(List<AsyncTask> tasks);

    /**
     * 获取当前分发模式
     */
    AsyncTaskMode getMode();
}
