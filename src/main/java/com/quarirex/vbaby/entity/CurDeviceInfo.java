package com.quarirex.vbaby.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 当前选中的手表，以及已加载过的手表列表
 */
public class CurDeviceInfo {
	private static CurDeviceInfo instance;

	private List<DeviceInfoBean> deviceList = new ArrayList<DeviceInfoBean>();
	private String sn = "";
	private String headIconPath = "";
	private int sex;
	private String phoneNum = "";
	private String nickName = "";

	public static synchronized CurDeviceInfo getInstance() {
		if (instance == null) {
			instance = new CurDeviceInfo();
		}
		return instance;
	}

	/**
	 * Makes the bean the current watch and puts it in the list, replacing an entry with the same sn.
	 */
	public void initData(DeviceInfoBean bean) {
		if (bean == null) {
			return;
		}
		sn = notNull(bean.getSn());
		headIconPath = notNull(bean.getHeadIcon());
		sex = bean.getSex();
		phoneNum = notNull(bean.getPhoneNum());
		nickName = notNull(bean.getNickName());
		for (int i = 0; i < deviceList.size(); i++) {
			if (sn.equals(deviceList.get(i).getSn())) {
				deviceList.set(i, bean);
				return;
			}
		}
		deviceList.add(bean);
	}

	/**
	 * Removes the watch. If it was the current one, the first remaining watch becomes current, or
	 * the fields are cleared when none is left.
	 */
	public void delDevice(String sn) {
		for (int i = deviceList.size() - 1; i >= 0; i--) {
			String s = deviceList.get(i).getSn();
			if (s != null && s.equals(sn)) {
				deviceList.remove(i);
			}
		}
		if (this.sn.equals(sn)) {
			if (deviceList.size() > 0) {
				initData(deviceList.get(0));
			} else {
				this.sn = "";
				headIconPath = "";
				sex = 0;
				phoneNum = "";
				nickName = "";
			}
		}
	}

	public List<DeviceInfoBean> getDeviceList() {
		return deviceList;
	}

	/**空字符串表示还没有缓存手表*/
	public String getSn() {
		return sn;
	}

	public String getHeadIconPath() {
		return headIconPath;
	}

	public int getSex() {
		return sex;
	}

	public String getPhoneNum() {
		return phoneNum;
	}

	public String getNickName() {
		return nickName;
	}

	private static String notNull(String s) {
		return s == null ? "" : s;
	}
}
