/*
 * Serializable so it can be passed between screens; paserSearchFence fills each field from the
 * JSON key of the same name.
 */
package com.quarirex.vbaby.entity;

import java.io.Serializable;

/**
 * 安全区域的基本信息，在界面之间传递
 */
public class FenceBaseInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	/**-1 表示本地占位，尚未保存*/
	public int fenceId;
	/**半径（米）*/
	public int radius;
	public int mindType;
	/**名称，如“家”“学校”*/
	public String desc;
	public double lat;
	public double lon;
	public String baidu_address;
}
