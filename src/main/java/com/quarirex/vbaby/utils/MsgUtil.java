package com.quarirex.vbaby.utils;

import com.quarirex.vbaby.entity.WearnSetsInfo;

/**
 * 告警消息类型
 */
public class MsgUtil {
	/**告警类型表的缓存，null 表示还没有加载*/
	public static WearnSetsInfo categoryInfo;

	/**类型表里没有该类型时的名称*/
	private static final String DEFAULT_NAME = "Alert";

	/**
	 * The name of the alert type in the table. A table that has entries is also kept as the cache.
	 */
	public static String getMsgCategoryName(int msgType, WearnSetsInfo info) {
		String name = null;
		if (info != null && info.data != null && !info.data.isEmpty()) {
			if (categoryInfo == null) {
				categoryInfo = info;
			}
			name = info.data.get(String.valueOf(msgType));
		}
		return name == null || name.length() == 0 ? DEFAULT_NAME : name;
	}
}
