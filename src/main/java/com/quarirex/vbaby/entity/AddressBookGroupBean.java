package com.quarirex.vbaby.entity;

/**
 * 通讯录分组：家人、白名单、好友
 */
public class AddressBookGroupBean {
	public String title;
	/**分组说明*/
	public String content;
	/**当前条数，与子列表长度一致*/
	public String count;
	/**最多条数*/
	public int MaxSize;
	/**达到上限时的提示*/
	public String warning;
}
