/*
 * Provides three comparators: request parameters by name, cache records by expiry, and cache
 * records by most recent access.
 */
package com.ralreria.android.cache;

import java.util.Comparator;

import org.apache.http.NameValuePair;

public class ListSortor {
	// 定义order list内容排序器
	static class PostListSortor implements Comparator<NameValuePair> {

		private int orderStyle;

		@Override
		public int compare(NameValuePair object1, NameValuePair object2) {
			// Names are compared with String.compareTo; an orderStyle of -1 negates the result for
			// descending order, and any other value keeps it ascending.
			int result = object1.getName().compareTo(object2.getName());
			// -1 为降序
			result = orderStyle == -1 ? -result : result;
			return result;
		}

		PostListSortor(int orderStyle) {
			this.orderStyle = orderStyle;
		}
	}

	// 缓存过期排序器
	static class CacheExpiredSortor implements Comparator<CacheInfo> {
		@Override
		public int compare(CacheInfo object1, CacheInfo object2) {
			// Expiry is updateTime plus expires, so records that expire sooner sort first; the
			// long difference is reduced to its sign instead of being cast to int.
			long value1 = object1.updateTime + object1.expires;
			long value2 = object2.updateTime + object2.expires;
			long diff = value1 - value2;
			return diff > 0 ? 1 : diff == 0 ? 0 : -1;
		}
	}
	
	// 缓存访问时间排序器(最近访问在前)
	static class CacheAccessSortor implements Comparator<CacheInfo> {
		@Override
		public int compare(CacheInfo object1, CacheInfo object2) {
			long value1 = object1.accessTime;
			long value2 = object2.accessTime;
			long diff = value1 - value2;
			// The sign is reversed, so the larger accessTime, the most recent, sorts first.
			return diff < 0 ? 1 : diff > 0 ? -1 : 0;
		}
	}
}
