/*
 * One alarm reminder as built by parseRemindSet: openFlag comes from the JSON key "isopen", the
 * other fields from keys of the same name.
 */
package com.quarirex.vbaby.entity;

import java.io.Serializable;

/**
 * 闹钟提醒
 */
public class RemindSetBean implements Serializable {
	private static final long serialVersionUID = 1L;

	public String id;
	/**HH:mm*/
	public String alerttime;
	/**7 位，从周一起每天一位，'0' 表示当天响*/
	public String alertdate;
	public String remark;
	/**"1" 开启，"2" 关闭*/
	public String openFlag;
}
