/*
 * Plain holder for the phone's own position, read field by field.
 */
package com.quarirex.vbaby.entity;

/**
 * 手机自身的定位结果
 */
public class LocationInfo {
	public String city;
	public String addr;
	/**精度（米）*/
	public float radius;
	public double lat;
	public double lon;
}
