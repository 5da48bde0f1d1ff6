/*
 * Decides whether the parameters go into the query string or the body.
 */
package com.ralreria.android.cache;

/**
 * 请求方式。get的参数拼在url上，post的参数放在请求体中
 */
public enum ResMethod {
	get, post
}
