/*
 * Plain holder for one watch's details. HttpResultParser.parseDeviceInfo fills it, and
 * CurDeviceInfo copies its fields, turning nulls into "" and matching list entries by sn.
 */
package com.quarirex.vbaby.entity;

/**
 * 手表（宝贝）信息
 */
public class DeviceInfoBean {
	/**
	 * The key CurDeviceInfo uses to replace or remove list entries, so two beans with the same sn
	 * count as one watch.
	 */
	private String sn;
	private String nickName;
	private String headIcon;
	/**1 男孩，其他 女孩*/
	private int sex;
	/**手表的电话号码*/
	private String phoneNum;

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getHeadIcon() {
		return headIcon;
	}

	public void setHeadIcon(String headIcon) {
		this.headIcon = headIcon;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public String getPhoneNum() {
		return phoneNum;
	}

	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}
}
