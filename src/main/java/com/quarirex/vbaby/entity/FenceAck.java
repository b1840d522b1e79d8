/*
 * The result of a fence query, as built by HttpResultParser.paserSearchFence.
 */
package com.quarirex.vbaby.entity;

import java.util.List;

/**
 * 查询安全区域的结果
 */
public class FenceAck {
	/**0 成功*/
	public int retCode;
	public List<FenceInfo> data;
}
