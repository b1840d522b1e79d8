package com.quarirex.vbaby.entity;

import java.util.HashMap;

/**
 * 告警类型表
 */
public class WearnSetsInfo {
	/**告警类型（字符串形式）到名称*/
	public HashMap<String, String> data = new HashMap<String, String>();
}
