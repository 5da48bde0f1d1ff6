/*
 * Resource kinds; the type also starts every cache file name.
 */
package com.ralreria.android.cache;

/**
 * 请求资源类型，决定缓存时长、下载优先级和数据转换方式
 */
public enum ResType {
	api, raw, image, unknow
}
