/*
 * Plain data holder for one call record, with public fields only.
 */
package com.quarirex.vbaby.entity;

/**
 * 通话记录
 */
public class CallRecordsBean {
	public String name;
	public String phone;
	public String createTime;
	public String address;
	/**通话时长（秒）*/
	public int callTime;
	/**1 呼入，其他 呼出*/
	public int status;
}
