package com.quarirex.vbaby.entity;

import com.baidu.mapapi.model.LatLng;

/**
 * 安全区域
 */
public class FenceInfo {
	public FenceBaseInfo baseInfo = new FenceBaseInfo();
	/**由 baseInfo 的经纬度得到*/
	public LatLng ll;
}
