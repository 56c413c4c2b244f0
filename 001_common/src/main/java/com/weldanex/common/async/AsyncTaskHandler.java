package com.weldanex.common.async;

/**
 * 异步任务处理器接口
 * <p>
 * 每种任务类型对应一个Handler实现，由Spring容器自动注册。
 * 业务方实现此接口并注册为Spring Bean即可注册一种新的异步任务类型。
 */
public interface AsyncTaskHandler {

    /**
     * 返回此处理器处理的任务类型
     * 必须与业务方创建AsyncTask时指定的taskType一致
     *
     * @return taskType标识
     */
    String getTaskType();

    /**
     * 处理异步任务
     *
     * @param task 任务对象
     * @return 处理结果
     */
    AsyncTaskResult handle(AsyncTask task);
}
