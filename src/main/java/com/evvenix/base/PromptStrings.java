/*
 * Fixed user-facing prompt texts, held as string constants so every screen that references them
 * shows identical wording.
 */
package com.evvenix.base;

/**
 * 统一提示字符串
 */
public class PromptStrings {
    /**
     * 定义提示信息
     */
    public static final String MSG_NO_NETWORK = "未检测到网络连接";
    public static final String MSG_LOADING = "数据加载中，请耐心等待";
    public static final String MSG_LOAD_FAILED = "数据加载失败，请重试";
    public static final String MSG_EMPTY_DATA = "数据为空";
    public static final String MSG_NO_UPDATE ="暂时没有更新";
    public static final String MSG_REACHED_END = "已经到最后咯";
}
