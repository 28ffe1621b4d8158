package com.zennetix.regradar.controller;

/**
 * 提供任务环境
 */
public interface Task<T> {

    /**
     * DATA_ERROR means the server rejected the request or the response could not be used.
     * NET_ERROR means the request itself failed.
     */
    public static final int DATA_ERROR = 1;
    public static final int NET_ERROR = 2;

    /**
     * 任务失败
     *
     * @param errCode 错误代码
     * @param summary 错误概述
     */
    void onTaskFaild(int errCode, String summary);

    /**
     * 任务结束
     */
    void onTaskFinish();

    /**
     * 任务启动
     */
    void onTaskStart();

    /**
     * 任务成功
     */
    void onTaskSucceed(T result);
}
